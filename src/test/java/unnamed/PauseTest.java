package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void pauseResumeQuitAndHide() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.play();

        // The right soft key opens the pause menu and play stops.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 50);
        assertTrue(CrankCanvas.paused);
        assertArrayEquals(CrankCanvas.pauseIds, CrankCanvas.listItems);
        int frames = GameLevel.frameCounter;
        Thread.sleep(500);
        assertEquals(frames, GameLevel.frameCounter);

        Game.choose(22);
        Game.waitFor(5, 12);
        assertFalse(CrankCanvas.paused);

        // Quitting asks first: "no" goes back to the pause menu, "yes" to the main menu.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 50);
        Game.choose(21);
        Game.waitFor(6, 53);
        assertEquals(24, CrankCanvas.listItems[CrankCanvas.selectedIndex]);
        Game.press(Game.FIRE);
        Game.waitFor(6, 50);
        Game.choose(21);
        Game.waitFor(6, 53);
        Game.choose(23);
        Game.waitFor(4, 30);

        // Hiding the canvas in play, as a call would, opens the pause menu on return.
        Game.play();
        Display display = Display.getDisplay(CrankMIDlet.midlet);
        display.setCurrent(new Form("call"));
        Game.waitUntil("the canvas hidden", 3000, () -> CrankCanvas.hidden);
        display.setCurrent(CrankMIDlet.canvas);
        Game.waitFor(6, 50);
    }
}
