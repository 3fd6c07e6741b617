/*
 * Goes from extras into the community screens with System.out captured. There it types a name on
 * the on-screen keyboard, then the player's own number and a friend's number. It checks that the
 * message sent is printed and a result text is shown, and that the change-name entry opens an
 * empty keyboard again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class CommunityTest
{
    /**
     * Reads CrankCanvas's private nameInput through reflection. get(null) works only because the
     * field is static, and its toString gives the text typed so far.
     */
    private static String typed() throws Exception
    {
        Field field = CrankCanvas.class.getDeclaredField("nameInput");
        field.setAccessible(true);
        return field.get(null).toString();
    }

    @Test
    public void nameNumberFriendThenChangeName() throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // An auto-flushing stream, so everything printed is already in the buffer when the test
        // reads it.
        System.setOut(new PrintStream(output, true));
        try
        {
            Game.start();
            Game.toMainMenu();
            Game.choose(34);
            Game.waitFor(4, 40);
            assertArrayEquals(CrankCanvas.communityExtrasIds, CrankCanvas.listItems);
            Game.choose(54);
            Game.waitFor(4, 42);
            Game.choose(46);
            Game.waitFor(4, 41);

            // A name on the on-screen keyboard: A, then B one key to the right.
            Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
            assertEquals("AB", typed());
            Game.press(Game.SOFT_RIGHT);
            // The right soft key accepts the entry and leaves the input empty for the next field.
            assertEquals("", typed());

            // The player's own number, with 1s and 3s, then a friend's number.
            Game.press('0', '1', '3', '1', '2', '3', '4', '5', '6', '7');
            assertEquals("0131234567", typed());
            Game.press(Game.SOFT_RIGHT);
            assertEquals("", typed());
            // A friend's number of fewer than ten digits is sent too.
            Game.press('5', '5', '5', '1', '2', '3', '4');
            Game.press(Game.SOFT_RIGHT);
            // Waits until the shown lines equal text 58 in font 0, wrapped to the screen width
            // less 20.
            Game.waitUntil("text 58", 3000, () -> CrankCanvas.textLines != null
                    && java.util.Arrays.deepEquals(FontRenderer.splitLines((byte)0, 58, SoundGameCanvas.screenWidth - 20), CrankCanvas.textLines));
            String message = output.toString();
            // The console must carry the friend's number, the typed name in lower case and 1000.
            assertTrue(message, message.contains("5551234") && message.contains("ab") && message.contains("1000"));

            // Change name opens the keyboard again.
            Game.press(Game.SOFT_LEFT);
            Game.waitFor(4, 42);
            Game.choose(55);
            Game.waitFor(4, 41);
            Game.press(Game.FIRE);
            // A single fire types one character, so a length of 1 shows the keyboard started
            // empty.
            assertEquals(1, typed().length());
        }
        finally
        {
            // The console is restored even when an assertion fails, so later output in the same
            // JVM is not swallowed.
            System.setOut(console);
        }
    }
}
