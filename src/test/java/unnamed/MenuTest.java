package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void soundChoiceIntroTitleMainMenu() throws Exception
    {
        Game.start();

        // The first entry of the sound prompt turns sound on and starts the intro.
        Game.press(Game.FIRE);
        Game.waitFor(3, 70);
        assertTrue(SoundGameCanvas.isSoundEnabled());

        // Fire skips the intro's pictures to the title; fire on the title opens the main menu.
        Game.press(Game.FIRE);
        Game.waitFor(3, 71);
        assertTrue(CrankCanvas.fadeCounter < 90);
        Game.press(Game.FIRE);
        Game.waitFor(4, 30);
        assertArrayEquals(CrankCanvas.mainMenuIds, CrankCanvas.listItems);
        assertEquals(0, CrankCanvas.selectedIndex);

        Game.press(Game.DOWN);
        assertEquals(1, CrankCanvas.selectedIndex);
        Game.press(Game.UP, Game.UP);
        assertEquals(CrankCanvas.mainMenuIds.length - 1, CrankCanvas.selectedIndex);
    }
}
