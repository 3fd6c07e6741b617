/*
 * Starts map 0 from the main menu (text 15) and watches the spiral reveal run until play (5/12).
 * It then checks map 0's size, the start cell, the gauges and that sprite images are loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void mapZeroLoadsRevealRunsPlayBegins() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(15);

        // The reveal uncovers map 0 six spiral cells a frame, then play begins.
        Game.waitFor(5, 56);
        assertTrue(CrankCanvas.wipeEnabled);
        int cells = CrankCanvas.wipeCount;
        // wipeCount falls as cells are uncovered, so any drop shows the reveal advancing.
        Game.waitUntil("the reveal to run", 2000, () -> CrankCanvas.wipeCount < cells);
        Game.waitFor(5, 12);
        assertTrue(CrankCanvas.wipeCount < -6);

        assertEquals(0, CrankCanvas.mapIndex);
        assertEquals(36, CrankCanvas.mapWidth);
        assertEquals(38, CrankCanvas.mapHeight);
        // Shifting right by 4 turns a pixel position into a 16-pixel cell: 120 >> 4 = 7.
        assertEquals(7, SpriteAnimator.playerX >> 4);
        assertEquals(7, SpriteAnimator.playerY >> 4);
        assertEquals(100, GameLevel.gauges[0]);
        assertTrue(GameLevel.gauges[1] > 90);
        assertTrue(SoundGameCanvas.spriteImages[0] != null && SoundGameCanvas.spriteImages[6] != null);
    }
}
