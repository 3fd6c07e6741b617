package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest
{
    @Test
    public void pickUpScoresHealsComesBackAndBonusItemsAreLocked() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();
        Game.waitUntil("the first bonus step", 3000, () -> GameLevel.bonusMultiplier == 1);

        // Item 0 is a type-6 item on cell (11, 11) of map 0: 50 points and a heal of 50.
        assertEquals(6, GameLevel.itemTable[0][1]);
        GameLevel.gauges[1] = 30;
        int score = GameLevel.score;
        Game.teleport(10, 11);
        Game.holdUntil(Game.RIGHT, "the pick-up", () -> GameLevel.itemTable[0][4] != -1);
        long taken = System.currentTimeMillis();
        assertTrue(GameLevel.score >= score + 50);
        assertTrue(GameLevel.gauges[2] >= 80);
        // The respawn delay is 20 x bonus 1 x 10 updates.
        assertTrue(GameLevel.itemTable[0][4] > 150 && GameLevel.itemTable[0][4] <= 200);
        Game.waitUntil("the heal", 3000, () -> GameLevel.gauges[1] >= 70);

        // Off the cell, the item comes back after its delay of 200 updates.
        Game.teleport(7, 7);
        Game.waitUntil("the item back", 40000, () -> {
            GameLevel.gauges[1] = 100;
            return GameLevel.itemTable[0][4] == -1;
        });
        assertTrue(System.currentTimeMillis() - taken > 15000);

        // Item 12 is a type-8 item on cell (13, 35) of map 1, shown only once bonus slot 1 is unlocked.
        assertEquals(8, GameLevel.itemTable[12][1]);
        Game.teleport(17, 4);
        Game.holdUntil(Game.UP, "map 1", () -> CrankCanvas.mapIndex == 1 && !CrankCanvas.loading);
        Game.teleport(12, 35);
        Game.holdUntil(Game.RIGHT, "cell (14, 35)", () -> SpriteAnimator.playerX >> 4 >= 14);
        assertEquals(-1, GameLevel.itemTable[12][4]);

        CrankCanvas.slotUnlocked[1] = 1;
        Game.holdUntil(Game.LEFT, "the pick-up", () -> GameLevel.itemTable[12][4] != -1);
    }
}
