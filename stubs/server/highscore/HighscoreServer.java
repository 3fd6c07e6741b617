package highscore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's highscore server, not the real one: it listens on 127.0.0.1 on the
 * given port and answers the game's score upload (CrankCanvas.uploadScore) on any path. It keeps
 * every score it is sent while it runs.
 *
 * Request body, 16 bytes: LE int client id, byte 3, three initials, LE int score, LE int time.
 * Reply: LE int length N, then N bytes: status byte (0 accepted, 1 refused), LE int rank of this
 * score among those kept, LE int number of scores kept.
 *
 * Run: java stubs/server/highscore/HighscoreServer.java 8765
 */
public class HighscoreServer implements HttpHandler
{
    private final List<Integer> scores = new ArrayList<Integer>();

    public static HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HighscoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]));
        System.out.println("Highscore server on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange)
    {
        try
        {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int value;

            while ((value = in.read()) != -1)
                body.write(value);

            byte[] request = body.toByteArray();
            byte[] reply;

            if (request.length == 16 && request[4] == 3)
                reply = accept(readInt(request, 8));
            else
                reply = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };

            byte[] response = new byte[4 + reply.length];
            writeInt(response, 0, reply.length);
            System.arraycopy(reply, 0, response, 4, reply.length);

            exchange.sendResponseHeaders(200, response.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response);
            out.close();
        }
        catch (Exception e)
        {
            exchange.close();
        }
    }

    private synchronized byte[] accept(int score)
    {
        scores.add(Integer.valueOf(score));

        int rank = 1;

        for (int i = 0; i < scores.size(); i++)
            if (scores.get(i).intValue() > score)
                rank++;

        byte[] reply = new byte[9];
        writeInt(reply, 1, rank);
        writeInt(reply, 5, scores.size());
        System.out.println("Score " + score + ": rank " + rank + " of " + scores.size());
        return reply;
    }

    private static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    private static void writeInt(byte[] data, int pos, int value)
    {
        for (int i = 0; i < 4; i++)
            data[pos + i] = (byte)(value >> (i * 8));
    }
}
