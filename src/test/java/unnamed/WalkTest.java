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
        int x = SpriteAnimator.playerX;
        int camera = CrankCanvas.cameraX;
        Game.hold(Game.RIGHT, 500);
        assertTrue(SpriteAnimator.playerX > x);
        assertEquals(0, (SpriteAnimator.playerX - x) % 8);
        assertTrue(CrankCanvas.cameraX > camera);

        // Walking left, a wall stops him.
        Game.hold(Game.LEFT, 3000);
        int stop = SpriteAnimator.playerX;
        assertTrue(CrankCanvas.isBlocked(stop - 8, SpriteAnimator.playerY, false));
        Game.hold(Game.LEFT, 500);
        assertEquals(stop, SpriteAnimator.playerX);

        // Row 17 leaves map 0 on the left for map 2, and map 2 on the right back to map 0.
        Game.teleport(1, 17);
        Game.holdUntil(Game.LEFT, "map 2", () -> CrankCanvas.mapIndex == 2 && !CrankCanvas.loading);
        assertEquals(2, GameLevel.currentLevel);
        assertTrue(SpriteAnimator.playerX >= 544);
        Game.holdUntil(Game.RIGHT, "map 0", () -> CrankCanvas.mapIndex == 0 && !CrankCanvas.loading);
        assertTrue(SpriteAnimator.playerX < 48);
        assertEquals(17, SpriteAnimator.playerY >> 4);
    }
}
