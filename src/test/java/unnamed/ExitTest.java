/*
 * From the main menu, the exit entry opens a confirmation (4/34). Fire on its preselected entry
 * goes back, and choosing text 23 ends the game thread within five seconds.
 */
package unnamed;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void noGoesBackYesEndsTheMidlet() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(19);
        Game.waitFor(4, 34);
        Game.press(Game.FIRE);
        Game.waitFor(4, 30);

        Game.choose(19);
        Game.waitFor(4, 34);
        Game.choose(23);
        Game.waitUntil("the game loop to end", 5000, () -> !CrankCanvas.gameThread.isAlive());
    }
}
