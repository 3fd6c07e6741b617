package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (a 176x220 screen) and plays it through
 * the canvas's own key handlers. The game is static: one start per JVM.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game()
    {
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet with the project's JAD, the given properties replaced; returns while the splash shows. */
    static void launch(String... properties) throws Exception
    {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad(properties), "unnamed.CrankMIDlet" });
    }

    /** Starts the MIDlet and waits for the sound prompt. */
    static void start(String... properties) throws Exception
    {
        launch(properties);
        waitFor(10, -1);
    }

    /** The project's JAD with some properties replaced, as a temporary copy. */
    static String jad(String... properties) throws Exception
    {
        if (properties.length == 0)
            return "unnamed.jad";

        StringBuffer jad = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader("unnamed.jad"));
        String line;

        while ((line = in.readLine()) != null)
        {
            for (int i = 0; i < properties.length; i += 2)
                if (line.startsWith(properties[i] + ":"))
                    line = properties[i] + ": " + properties[i + 1];

            jad.append(line).append('\n');
        }

        in.close();
        File copy = File.createTempFile("unnamed", ".jad");
        copy.deleteOnExit();
        FileWriter out = new FileWriter(copy);
        out.write(jad.toString());
        out.close();
        return copy.getPath();
    }

    /** Presses and releases a key, then waits long enough that the next press is not a double press. */
    static void press(int... keys) throws Exception
    {
        for (int i = 0; i < keys.length; i++)
        {
            CrankMIDlet.canvas.keyPressed(keys[i]);
            Thread.sleep(150);
            CrankMIDlet.canvas.keyReleased(keys[i]);
            Thread.sleep(350);
        }
    }

    /** Holds a key for the given time. */
    static void hold(int key, long millis) throws Exception
    {
        CrankMIDlet.canvas.keyPressed(key);
        Thread.sleep(millis);
        CrankMIDlet.canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** Holds a key until the check holds. */
    static void holdUntil(int key, String what, Check check) throws Exception
    {
        CrankMIDlet.canvas.keyPressed(key);
        try
        {
            waitUntil(what, 10000, check);
        }
        finally
        {
            CrankMIDlet.canvas.keyReleased(key);
        }
        Thread.sleep(300);
    }

    /** Waits until CrankCanvas.state (and subState, unless -1) have the given values. */
    static void waitFor(final int state, final int subState) throws Exception
    {
        waitUntil("state " + state + "/" + subState, 20000, () -> CrankCanvas.state == state && (subState == -1 || CrankCanvas.subState == subState));
    }

    static void waitUntil(String what, long millis, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + millis;

        while (!check.ok())
        {
            assertTrue("waiting for " + what + ", at state " + CrankCanvas.state + "/" + CrankCanvas.subState, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Puts the player on the centre of a cell of the current map. */
    static void teleport(int cellX, int cellY)
    {
        SpriteAnimator.playerX = (cellX << 4) + 8;
        SpriteAnimator.playerY = (cellY << 4) + 8;
    }

    /** Ends the game in play by emptying both gauges, and waits for the score screen. */
    static void lose(int score) throws Exception
    {
        GameLevel.gauges[1] = 0;
        GameLevel.gauges[0] = 0;
        waitFor(6, 56);
        // The update that ended the game finishes before the score is set.
        Thread.sleep(300);
        GameLevel.score = score;
        waitFor(6, 57);
    }

    /** From the sound prompt to the main menu: sound off, the intro skipped, the title left with fire. */
    static void toMainMenu() throws Exception
    {
        press(DOWN, FIRE);
        waitFor(3, 70);
        press(FIRE);
        waitFor(3, 71);
        press(FIRE);
        waitFor(4, 30);
    }

    /** Selects the list entry showing the given text id and chooses it. */
    static void choose(int textId) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;

        while (CrankCanvas.listItems[CrankCanvas.selectedIndex] != textId)
        {
            assertTrue("no entry " + textId, System.currentTimeMillis() < end);
            press(DOWN);
        }

        press(FIRE);
    }

    /** From the main menu into play on map 0, past the reveal. */
    static void play() throws Exception
    {
        choose(15);
        waitFor(5, 12);
    }

    static byte[] record(int number) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("s" + number, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void saveRecord(int number, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("s" + number, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
