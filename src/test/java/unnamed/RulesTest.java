package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void bonusStepsAndSpeedMode() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();

        // The bonus multiplier steps up after 1 second, then each time 120 seconds more have passed.
        Game.waitUntil("the first bonus step", 3000, () -> GameLevel.bonusMultiplier == 1);
        GameLevel.frameCounter = 1195;
        Game.waitUntil("the second bonus step", 3000, () -> GameLevel.bonusMultiplier == 2);
        assertTrue(CrankCanvas.bonusShown);
        Thread.sleep(1000);
        assertEquals(2, GameLevel.bonusMultiplier);

        // Speed mode while the energy gauge is empty and health is left: steps of 16 pixels.
        GameLevel.gauges[0] = 0;
        Game.waitUntil("speed mode", 2000, () -> GameLevel.speedShift == 1);
        int x = SpriteAnimator.playerX;
        Game.hold(Game.RIGHT, 250);
        assertTrue(SpriteAnimator.playerX > x);
        assertEquals(0, (SpriteAnimator.playerX - x) % 16);
        GameLevel.gauges[0] = 50;
        Game.waitUntil("normal speed", 2000, () -> GameLevel.speedShift == 0);
    }
}
