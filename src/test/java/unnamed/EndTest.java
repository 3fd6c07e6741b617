package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest
{
    @Test
    public void emptyGaugesLoseAndTheBossWins() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();

        // With gauge 1 empty, gauge 0 drains; both empty end the game behind the closing wipe.
        GameLevel.gauges[1] = 0;
        GameLevel.gauges[0] = 3;
        Game.waitFor(6, 56);
        assertFalse(CrankCanvas.hasMedal);
        assertFalse(CrankCanvas.wipeEnabled);
        // The lost picture (pf9) shows for 20 frames once the spiral has closed.
        Game.waitUntil("the lost picture", 10000, () -> CrankCanvas.mapReady && CrankCanvas.countdown > 0);
        assertEquals(4, SpriteAnimator.frameHeaders[1].length);
        long shown = System.currentTimeMillis();
        Game.waitFor(6, 57);
        assertTrue(System.currentTimeMillis() - shown > 1000);

        // A new game; on map 2 the boss (type 3) meets the player: the won picture.
        Game.press(Game.FIRE);
        Game.waitFor(6, 18);
        Game.choose(25);
        Game.waitFor(5, 12);
        Game.teleport(1, 17);
        Game.holdUntil(Game.LEFT, "map 2", () -> CrankCanvas.mapIndex == 2 && !CrankCanvas.loading);
        int boss = 0;
        while (!(GameLevel.entityState[boss][0] == 3 && GameLevel.entityState[boss][3] == 2))
            boss++;
        GameLevel.entities[boss][0] = (32 << 4) + 8;
        GameLevel.entities[boss][1] = (17 << 4) + 8;
        GameLevel.entities[boss][2] = 17 * 36 + 32;
        while (CrankCanvas.state == 5)
            Game.press(Game.FIRE);
        Game.waitFor(6, 56);
        assertTrue(CrankCanvas.hasMedal);
        Game.waitFor(6, 57);
    }
}
