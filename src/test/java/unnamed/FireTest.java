package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest
{
    private static int downed()
    {
        for (int i = 0; i < GameLevel.entities.length; i++)
            if (GameLevel.entityState[i][0] != 0 && GameLevel.entityState[i][3] == 0 && GameLevel.entityState[i][2] >= 4)
                return i;
        return -1;
    }

    @Test
    public void shotHitsEnemyAndEnemyShotCostsEnergy() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();
        Game.waitUntil("the first bonus step", 3000, () -> GameLevel.bonusMultiplier == 1);

        // Face up, then stand just below a type-2 enemy of map 0, which waits in mode 1.
        Game.press(Game.UP);
        int j = 0;
        while (!(GameLevel.entityState[j][0] == 2 && GameLevel.entityState[j][3] == 0 && GameLevel.entityState[j][2] == 1))
            j++;
        SpriteAnimator.playerX = GameLevel.entities[j][0];
        SpriteAnimator.playerY = GameLevel.entities[j][1] + 16;
        int score = GameLevel.score;
        Game.press(Game.FIRE);

        // The hit scores 50 and the enemy goes down; the other type-2 enemies give chase.
        Game.waitUntil("a hit", 2000, () -> downed() != -1);
        final int hit = downed();
        assertTrue(GameLevel.score >= score + 50);
        for (int i = 0; i < GameLevel.entities.length; i++)
            if (GameLevel.entityState[i][0] == 2 && GameLevel.entityState[i][3] == 0 && i != hit)
                assertTrue(GameLevel.entityState[i][2] == 2 || GameLevel.entityState[i][2] == 3);

        // Each enemy shot costs 6 energy.
        Game.waitUntil("an enemy's shot", 15000, () -> GameLevel.gauges[0] < 100);
        assertEquals(0, (100 - GameLevel.gauges[0]) % 6);

        // The downed enemy comes back later on one of map 0's respawn cells.
        Game.waitUntil("the enemy back", 40000, () -> {
            GameLevel.gauges[0] = 100;
            GameLevel.gauges[1] = 100;
            return GameLevel.entityState[hit][2] <= 2;
        });
        int cell = GameLevel.entities[hit][2];
        assertTrue("respawn cell " + cell, cell == 17 * 36 + 1 || cell == 36 + 17 || cell == 17 * 36 + 34);
    }
}
