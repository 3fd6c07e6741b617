/*
 * Shows a full-screen splash image decoded from the MIDlet's splashData, then hands control to the
 * game. The constructor decodes the image, starts a thread and makes this canvas current. run
 * sleeps for a time parsed from a decoded string, then asks the MIDlet to create and start its
 * canvas. Any failure, or a missing image when painting, ends the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable
{
    private CrankMIDlet midlet;
    
    private String decodeKey;
        
    private int centerX;
    
    private int centerY;
    
    private Image splashImage;
    
    /**
     * Built at class load by passing each literal through toXorChars and then decodeString. The
     * first entry supplies the digits for decoding the splash bytes; the second is parsed as the
     * sleep time.
     */
    private static final String[] encodedStrings = new String[]
    {
        decodeString(toXorChars("I\tm")), decodeString(toXorChars("O\nlZ"))
    };
    
    public SplashCanvas(CrankMIDlet gameMIDlet)
    {
        // This key must hold at least three digit characters, because loadSplashImage parses its
        // characters 0 to 2.
        decodeKey = encodedStrings[0];
        
        setFullScreenMode(true);
        
        midlet = gameMIDlet;
        
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        
        splashImage = loadSplashImage();
        
        // The thread is started before setCurrent; the sleep in run keeps the splash on screen.
        new Thread(this).start();
        
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    protected void paint(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // A null image means decoding failed, so painting ends the MIDlet.
        if (splashImage != null)
            g.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        else
            exitMidlet();
    }
    
    private Image loadSplashImage()
    {
        byte[] splashData;
        Image splashImage = null;
        
        try
        {
            splashData = midlet.splashData;
            
            byte[] dataCopy = new byte[splashData.length];
            
            for (int i = 0; i < dataCopy.length; i++)
            {
                // Each byte is inverted, then reduced by the key's second digit, and raised by one
                // when its index modulo the first digit equals the third digit.
                byte currentByte = (byte)~splashData[i];
                
                currentByte -= digitValue(decodeKey.charAt(1));
                
                if ((i % digitValue(decodeKey.charAt(0))) == digitValue(decodeKey.charAt(2)))
                    currentByte++;
                
                dataCopy[i] = currentByte;
            }
            
            // Bad image data makes createImage throw, which the catch turns into an exit.
            splashImage = Image.createImage(dataCopy, 0, dataCopy.length);
        }
        catch (Exception e)
        {
            exitMidlet();
        }
        
        return splashImage;
    }
    
    private int digitValue(char digit)
    {
        // A non-digit character throws NumberFormatException, which the callers catch.
        return Integer.parseInt(String.valueOf(digit));
    }
    
    private void exitMidlet()
    {
        midlet.notifyDestroyed();
    }
    
    public void run()
    {
        try
        {
            // Any failure in sleeping or starting the game ends the MIDlet.
            Thread.sleep(Long.parseLong(encodedStrings[1]));
            
            midlet.createCanvas();
            midlet.startCanvas();
        }
        catch (Exception e)
        {
            exitMidlet();
        }
    }
    
    private static char[] toXorChars(String str)
	{
        char[] strChars = str.toCharArray();
        
		// Only strings shorter than two characters have their first character XORed with '!'; both
		// literals here are longer and pass through unchanged.
		if (strChars.length < 2)
			strChars[0] ^= '!';
        
		return strChars;
	}
	
	private static String decodeString(char[] encodedChars)
	{
        char[] xChars = encodedChars;
        
        // Each character is XORed with a key that repeats every five positions. The work is done
        // in place, so the array passed in is changed.
        for (int i = 0, j = xChars.length; i < j; i++)
        {
        	char c = xChars[i];
        	int decKey;
        	
            switch (i % 5)
            {
        	case 0:
        		decKey = 126;
        		break;
        	case 1:
        		decKey = 58;
        		break;
            case 2:
            	decKey = 92;
            	break;
            case 3:
                decKey = 106;
                break;
            default:
            	decKey = 33;
            	break;
            }
        	xChars[i] = (char)(c ^ decKey);
        }
        
        return new String(xChars);
	}
}
