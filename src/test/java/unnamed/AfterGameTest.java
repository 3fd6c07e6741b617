/*
 * Runs two forced losses from map 0 and checks the lists that follow. After the first loss it
 * restarts play and checks the player's start cell and gauge 0. After the second it goes back to
 * the main menu list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AfterGameTest
{
    @Test
    public void playAgainAndMainMenu() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();
        Game.hold(Game.RIGHT, 300);
        // A score of 0 is not above the table's fifth entry, so no initials are asked for and one
        // fire leads from the score screen to the list.
        Game.lose(0);
        Game.press(Game.FIRE);
        Game.waitFor(6, 18);
        assertArrayEquals(CrankCanvas.loseIds, CrankCanvas.listItems);

        // Play again starts over on map 0's start cell with full gauges.
        Game.choose(25);
        Game.waitFor(5, 12);
        // (7 << 4) + 8 is 120, the centre pixel of cell 7 with 16-pixel cells.
        assertEquals((7 << 4) + 8, SpriteAnimator.playerX);
        assertEquals((7 << 4) + 8, SpriteAnimator.playerY);
        assertEquals(100, GameLevel.gauges[0]);
        assertTrue(GameLevel.score < 100);

        Game.lose(0);
        Game.press(Game.FIRE);
        Game.waitFor(6, 18);
        Game.choose(21);
        Game.waitFor(4, 30);
        assertArrayEquals(CrankCanvas.mainMenuIds, CrankCanvas.listItems);
    }
}
