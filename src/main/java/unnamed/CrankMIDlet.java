package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first start shows the splash, which then creates the game
 * canvas (createCanvas) and sets it going (startCanvas); later starts leave pause and resume to
 * the canvas's showNotify and hideNotify.
 */
public class CrankMIDlet extends MIDlet
{
    static CrankMIDlet midlet = null;

    static CrankCanvas canvas = null;

    // The splash picture, stored the way SplashCanvas.loadSplashImage turns it back
    byte[] splashData = null;

    public CrankMIDlet()
    {
        midlet = this;
    }

    protected void startApp()
    {
        if (splashData != null)
            return;

        try
        {
            InputStream stream = getClass().getResourceAsStream("splash.dat");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int value;

            while ((value = stream.read()) != -1)
                data.write(value);

            stream.close();
            splashData = data.toByteArray();
        }
        catch (Exception e)
        {
            splashData = new byte[0];
        }

        new SplashCanvas(this);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        SoundGameCanvas.stopSound();
    }

    void createCanvas()
    {
        canvas = new CrankCanvas();
    }

    void startCanvas()
    {
        canvas.start();
    }
}
