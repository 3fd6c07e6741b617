/*
 * Forces three losses against the default table to check where a new score lands, which initials
 * are kept and what s0 then holds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitialsTest
{
    /**
     * Builds a String from the three initial bytes stored for one table entry.
     */
    private static String name(int slot)
    {
        return new String(CrankCanvas.highscoreNames[slot]);
    }

    @Test
    public void newHighscoreTakesItsPlaceAndIsSaved() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();

        // 900 goes between 1000 and 850; the initials are B, A and, one below A, 9.
        Game.lose(900);
        assertTrue(CrankCanvas.newHighscore);
        Game.press(Game.UP, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitFor(6, 38);
        // The slot index is 0-based: 900 is below 1000 and above 850, so it takes index 1.
        assertEquals(1, CrankCanvas.highscoreSlot);
        assertArrayEquals(new int[] { 1000, 900, 850, 700, 550 }, CrankCanvas.highscores);
        assertEquals("BA9", name(1));
        assertEquals("MSS", name(2));

        // s0 holds the five scores, the five times and the initials.
        byte[] s0 = Game.record(0);
        // 55 = 20 bytes of scores + 20 of times + 15 of initials.
        assertEquals(55, s0.length);
        assertArrayEquals(CrankCanvas.highscores, FontRenderer.bytesToInts(java.util.Arrays.copyOfRange(s0, 0, 20)));
        assertArrayEquals(CrankCanvas.highscoreTimes, FontRenderer.bytesToInts(java.util.Arrays.copyOfRange(s0, 20, 40)));
        // The initials are stored in table order, three bytes per entry, so "BA9" fills bytes
        // 43–45.
        assertEquals("DAGBA9MSSODDPIX", new String(s0, 40, 15));

        // A score equal to an entry goes under it.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 18);
        Game.choose(25);
        Game.waitFor(5, 12);
        Game.lose(850);
        // Three fires accept the starting letter A for each initial, giving "AAA".
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitFor(6, 38);
        // 850 ties entry 2 and goes below it at index 3, which pushes 700 down and 550 off the
        // table.
        assertEquals(3, CrankCanvas.highscoreSlot);
        assertArrayEquals(new int[] { 1000, 900, 850, 850, 700 }, CrankCanvas.highscores);
        assertEquals("MSS", name(2));
        assertEquals("AAA", name(3));

        // A score not above the fifth asks for no initials.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 18);
        Game.choose(25);
        Game.waitFor(5, 12);
        Game.lose(700);
        // 700 only equals the fifth entry, so no initials are asked for and the table stays as it
        // was.
        assertFalse(CrankCanvas.newHighscore);
        Game.press(Game.FIRE);
        Game.waitFor(6, 18);
        assertArrayEquals(new int[] { 1000, 900, 850, 850, 700 }, CrankCanvas.highscores);
    }
}
