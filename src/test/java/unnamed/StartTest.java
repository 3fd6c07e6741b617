/*
 * Follows startup from the splash to the sound prompt, then checks what loading produced. That
 * covers the canvas as current screen, text drawing and wrapping in each font, the two MIDI tunes,
 * and the animation headers and images.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenLoadingThenSoundPrompt() throws Exception
    {
        Game.launch();
        // The canvas does not exist yet while the splash shows, because the splash creates it.
        Game.waitUntil("the splash", 1000, () -> Display.getDisplay(CrankMIDlet.midlet).getCurrent() instanceof SplashCanvas);
        assertTrue(CrankMIDlet.canvas == null);

        Game.waitFor(10, -1);
        // Once the sound prompt (state 10) is reached, the game canvas has replaced the splash and
        // loading is at 100.
        assertSame(CrankMIDlet.canvas, Display.getDisplay(CrankMIDlet.midlet).getCurrent());
        assertEquals(100, CrankCanvas.loadProgress);
        assertArrayEquals(CrankCanvas.soundIds, CrankCanvas.listItems);

        // Texts and fonts: every font-0 line and the three font-1 lines draw, the long texts wrap.
        assertTrue(FontRenderer.lineHeight((byte)0) > 0 && FontRenderer.lineHeight((byte)0) <= 9);
        assertTrue(FontRenderer.lineHeight((byte)1) > 0 && FontRenderer.lineHeight((byte)1) <= 6);
        // An off-screen 176x220 image, the headless screen size, gives drawText a Graphics to draw
        // on.
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int id = 0; id <= 68; id++)
            assertTrue("font 0 line " + id, FontRenderer.drawText(g, (byte)0, id, 0, 0, (byte)0) > 0);
        for (int id = 0; id <= 2; id++)
            assertTrue("font 1 line " + id, FontRenderer.drawText(g, (byte)1, id, 0, 0, (byte)0) > 0);
        for (int id = 0; id <= 20; id++)
            assertTrue("long text " + id, FontRenderer.splitLines((byte)2, id, 156).length > 0);
        // Every wrapped line, its first glyph counted, fits the wrap width.
        byte[][] lines = FontRenderer.wrapLines((byte)0, FontRenderer.mapBytes((byte)0, "Shoot the enemies and pick up the items before both gauges run down.".getBytes()), 112);
        for (int i = 0; i < lines.length; i++)
            assertTrue("wrapped line " + i, FontRenderer.measureWidth(lines[i], (byte)0) <= 112);

        // The two tunes are MIDI files.
        assertEquals(2, SoundGameCanvas.soundData.length);
        // Each tune's first four bytes are "MThd", the standard MIDI header chunk id.
        for (int i = 0; i < 2; i++)
            assertEquals("MThd", new String(SoundGameCanvas.soundData[i], 0, 4));

        // The player's 28 animations and the title's 10 pictures are loaded with their images.
        assertEquals(56, SpriteAnimator.frameHeaders[0].length);
        assertEquals(20, SpriteAnimator.frameHeaders[1].length);
        assertNotNull(SoundGameCanvas.spriteImages[3]);
    }
}
