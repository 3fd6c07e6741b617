package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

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

    /** Starts the MIDlet with the project's JAD, the given properties replaced, and waits for the sound prompt. */
    static void start(String... properties) throws Exception
    {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad(properties), "unnamed.CrankMIDlet" });
        waitFor(10, -1);
    }

    /** The project's JAD with some properties replaced, as a temporary copy. */
    static String jad(String... properties) throws Exception
    {
        if (properties.length == 0)
            return "unnamed.jad";

        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("unnamed.jad");
        jad.load(in);
        in.close();

        for (int i = 0; i < properties.length; i += 2)
            jad.setProperty(properties[i], properties[i + 1]);

        File copy = File.createTempFile("unnamed", ".jad");
        copy.deleteOnExit();
        FileOutputStream out = new FileOutputStream(copy);
        jad.store(out, null);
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
            Thread.sleep(300);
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

    /** Waits until CrankCanvas.state (and subState, unless -1) have the given values. */
    static void waitFor(int state, int subState) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;

        while (!(CrankCanvas.state == state && (subState == -1 || CrankCanvas.subState == subState)))
        {
            assertTrue("waiting for state " + state + "/" + subState + ", at " + CrankCanvas.state + "/" + CrankCanvas.subState, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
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
