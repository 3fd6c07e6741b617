/*
 * Saves records s0, s1 and s2 while the splash shows, then checks that the loaded high scores,
 * unlocks and volume match them. It then resets the table from extras, first declining and then
 * confirming.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighscoresTest
{
    @Test
    public void recordsReadBackThenResetWithConfirmation() throws Exception
    {
        // The records a previous run left, in place before the game loads them.
        Game.launch();
        // The s0 layout is 55 bytes: five 4-byte scores (0–19), five 4-byte times (20–39) and five
        // three-letter initials (40–54). For example, "CCC" sits at bytes 46–48 for entry 2.
        byte[] s0 = new byte[55];
        System.arraycopy(FontRenderer.intsToBytes(new int[] { 5000, 4000, 3000, 2000, 1000 }), 0, s0, 0, 20);
        System.arraycopy(FontRenderer.intsToBytes(new int[] { 50, 40, 30, 20, 10 }), 0, s0, 20, 20);
        System.arraycopy("AAABBBCCCDDDEEE".getBytes(), 0, s0, 40, 15);
        Game.saveRecord(0, s0);
        // s1 holds one byte per bonus slot, so here only slot 2 is unlocked.
        Game.saveRecord(1, new byte[] { 0, 0, 1, 0, 0 });
        // s2 holds a single int, the volume, which is read back as 30.
        Game.saveRecord(2, FontRenderer.intsToBytes(new int[] { 30 }));
        // The sound prompt (state 10) appears only after loading, so every record has been read by
        // then.
        Game.waitFor(10, -1);

        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, CrankCanvas.highscores);
        assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, CrankCanvas.highscoreTimes);
        assertEquals("CCC", new String(CrankCanvas.highscoreNames[2]));
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0 }, CrankCanvas.slotUnlocked);
        assertEquals(30, SoundGameCanvas.volume);

        // The table from extras; the left soft key offers a reset, "no" keeps it.
        Game.toMainMenu();
        Game.choose(34);
        Game.waitFor(4, 40);
        Game.choose(32);
        Game.waitFor(4, 38);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, 34);
        assertTrue(CrankCanvas.confirmMode);
        // The confirmation opens with text 24 preselected, so a bare fire declines.
        assertEquals(24, CrankCanvas.listItems[CrankCanvas.selectedIndex]);
        Game.press(Game.FIRE);
        Game.waitFor(4, 38);
        assertEquals(5000, CrankCanvas.highscores[0]);

        // "yes" restores and saves the default table.
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, 34);
        Game.choose(23);
        Game.waitFor(4, 38);
        // The default table falls by 150 per entry, from 1000 down to 400.
        assertArrayEquals(new int[] { 1000, 850, 700, 550, 400 }, CrankCanvas.highscores);
        assertEquals("DAG", new String(CrankCanvas.highscoreNames[0]));
        // The first 20 bytes of the saved s0 decode back to the same five scores.
        assertArrayEquals(CrankCanvas.highscores, FontRenderer.bytesToInts(java.util.Arrays.copyOfRange(Game.record(0), 0, 20)));

        // The right soft key leaves the table for the extras list (4/40).
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, 40);
    }
}
