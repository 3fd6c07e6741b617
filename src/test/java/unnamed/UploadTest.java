package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import highscore.HighscoreServer;

public class UploadTest
{
    /** A game ending on a new top score, up to the upload offer. */
    private static void topScore(int score) throws Exception
    {
        Game.choose(25);
        Game.waitFor(5, 12);
        Game.lose(score);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitFor(6, 38);
        assertEquals(0, CrankCanvas.highscoreSlot);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 60);
    }

    /** Uploads from the offer; returns the result text id, the rank and the number of players, back on the after-game menu. */
    private static int[] upload() throws Exception
    {
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the upload", 10000, () -> CrankCanvas.uploadState == 1);
        int[] result = { CrankCanvas.uploadResult, CrankCanvas.rank, CrankCanvas.totalPlayers };
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(6, 18);
        return result;
    }

    @Test
    public void rankFromServerNoServerAndDecline() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        HttpServer server = HighscoreServer.start(port);

        Game.start("Server-URL", "127.0.0.1:" + port + "/score");
        Game.toMainMenu();
        Game.play();
        Game.lose(0);
        Game.press(Game.FIRE);
        Game.waitFor(6, 18);

        topScore(2000);
        assertArrayEquals(new int[] { 64, 1, 1 }, upload());
        topScore(3000);
        assertArrayEquals(new int[] { 64, 1, 2 }, upload());

        // With the server stopped, the upload shows text 65.
        server.stop(0);
        topScore(4000);
        assertEquals(65, upload()[0]);

        // Declining goes to the after-game menu.
        topScore(5000);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(6, 18);
        assertEquals(-1, CrankCanvas.uploadState);
    }
}
