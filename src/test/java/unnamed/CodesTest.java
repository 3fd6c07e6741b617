/*
 * Checks that a correct code marks bonus slot 0 unlocked both in memory and in record store s1,
 * and that a wrong code changes neither.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodesTest
{
    /**
     * Opens code entry (text 33, screen 4/39) from the extras list and types the digits as the key
     * codes of their characters. The right soft key submits them, and the helper returns once
     * CrankCanvas.codeEntered is set.
     */
    private static void enterCode(int... digits) throws Exception
    {
        Game.choose(33);
        Game.waitFor(4, 39);
        Game.press(digits);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the code checked", 2000, () -> CrankCanvas.codeEntered);
    }

    @Test
    public void rightCodeUnlocksWrongCodeDoesNot() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(34);
        Game.waitFor(4, 40);

        // 2719 unlocks slot 0, and s1 keeps it.
        enterCode('2', '7', '1', '9');
        assertArrayEquals(new byte[] { '2', '7', '1', '9' }, CrankCanvas.codeDigits);
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, CrankCanvas.slotUnlocked);
        // Record 1 of store s1 holds one byte per bonus slot, the same five values as
        // slotUnlocked.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, Game.record(1));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, 40);

        // A wrong code unlocks nothing.
        enterCode('1', '3', '3', '1');
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, CrankCanvas.slotUnlocked);
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, Game.record(1));
        // After a rejected code the canvas stays on the entry screen, sub-state 39.
        assertTrue(CrankCanvas.subState == 39);
    }
}
