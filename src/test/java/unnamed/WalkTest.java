package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest
{
    @Test
    public void stepWallAndExits() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();

        // A step to the right moves him by whole 8-pixel steps, and the view follows.
        int x = SpriteAnimator.noIndexA;
        int camera = CrankCanvas.cameraX;
        Game.hold(Game.RIGHT, 500);
        assertTrue(SpriteAnimator.noIndexA > x);
        assertEquals(0, (SpriteAnimator.noIndexA - x) % 8);
        assertTrue(CrankCanvas.cameraX > camera);

        // Walking left, a wall stops him.
        Game.hold(Game.LEFT, 3000);
        int stop = SpriteAnimator.noIndexA;
        assertTrue(CrankCanvas.isBlocked(stop - 8, SpriteAnimator.noIndexB, false));
        Game.hold(Game.LEFT, 500);
        assertEquals(stop, SpriteAnimator.noIndexA);

        // Row 17 leaves map 0 on the left for map 2, and map 2 on the right back to map 0.
        Game.teleport(1, 17);
        Game.holdUntil(Game.LEFT, "map 2", () -> CrankCanvas.mapIndex == 2 && !CrankCanvas.loading);
        assertEquals(2, GameLevel.currentLevel);
        assertTrue(SpriteAnimator.noIndexA >= 544);
        Game.holdUntil(Game.RIGHT, "map 0", () -> CrankCanvas.mapIndex == 0 && !CrankCanvas.loading);
        assertTrue(SpriteAnimator.noIndexA < 48);
        assertEquals(17, SpriteAnimator.noIndexB >> 4);
    }
}
