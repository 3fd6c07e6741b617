package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundVolumeHelpAndAbout() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(18);
        Game.waitFor(4, 33);

        // Settings: the first row turns sound on and off.
        Game.choose(27);
        Game.waitFor(4, 35);
        assertFalse(SoundGameCanvas.isSoundEnabled());
        Game.press(Game.FIRE);
        assertTrue(SoundGameCanvas.isSoundEnabled());
        Game.press(Game.FIRE);
        assertFalse(SoundGameCanvas.isSoundEnabled());

        // Volume: left raises, right lowers, fire keeps it in s2.
        Game.choose(59);
        Game.waitFor(4, 43);
        int volume = SoundGameCanvas.volume;
        Game.press(Game.LEFT, Game.LEFT, Game.RIGHT);
        assertEquals(volume + 10, SoundGameCanvas.volume);
        Game.press(Game.FIRE);
        Game.waitFor(4, 35);
        assertEquals(volume + 10, FontRenderer.bytesToInts(Game.record(2))[0]);
        Game.choose(26);
        Game.waitFor(4, 33);

        // Help: nine pages, turned with up and down, no further than the first and the last.
        Game.choose(16);
        Game.waitFor(4, 31);
        Game.press(Game.UP);
        assertEquals(0, CrankCanvas.pageIndex);
        byte[][] first = CrankCanvas.textLines;
        Game.press(Game.DOWN);
        assertEquals(1, CrankCanvas.pageIndex);
        assertFalse(java.util.Arrays.deepEquals(first, CrankCanvas.textLines));
        for (int i = 0; i < 8; i++)
            Game.press(Game.DOWN);
        assertEquals(8, CrankCanvas.pageIndex);
        Game.press(Game.FIRE);
        Game.waitFor(4, 33);

        // About: the first page's second line is "V" and the JAD's MIDlet-Version.
        Game.choose(17);
        Game.waitFor(4, 32);
        Thread.sleep(300);
        assertEquals("1.0.0", CrankCanvas.version);
        assertArrayEquals(FontRenderer.mapBytes((byte)1, "V1.0.0".getBytes()), CrankCanvas.textLines[1]);
        Game.press(Game.DOWN);
        assertEquals(1, CrankCanvas.pageIndex);
        Game.press(Game.FIRE);
        Game.waitFor(4, 33);
    }
}
