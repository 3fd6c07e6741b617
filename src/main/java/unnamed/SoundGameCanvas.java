/*
 * Provides an abstract full-screen canvas whose static fields hold the screen size, key input and
 * sound state for the game. keyPressed turns game actions and raw key codes into one bit value in
 * keyState and heldKeys. It then watches for two presses of the same value within 350 time units
 * and treats them as a double tap; it reads currentTime, which no method of this class assigns.
 * The drawing helpers either clip to a destination rectangle and draw the whole image shifted, or
 * use drawRegion with a transform when a flip is asked for. Sound clips are stored with
 * allocSoundData and storeSoundData, and playSound closes any open player before creating a new
 * MIDI player from the stored bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundGameCanvas extends Canvas
{
    /**
     * playSound only ever passes the first entry, so every stored clip must be MIDI data.
     */
    static final String[] soundMimeTypes = new String [] { "audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq" };
    
    /**
     * Holds -1 whenever no player is open; stopSound resets it, and so does a playSound that
     * throws.
     */
    static byte playingIndex = -1;
    
    /**
     * playSound returns at once while this is false, which is its starting value.
     */
    static boolean soundEnabled = false;
    
    /**
     * Level handed to VolumeControl; the volume methods move it in steps of 10, so from 60 it
     * stays between 10 and 100.
     */
    static short volume = 60;

    /**
     * Stays null until allocSoundData runs; playSound reads its length.
     */
    static byte[][] soundData = null;

    static Player player = null;

    static VolumeControl volumeControl = null;

    /**
     * Bit value of the last key: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 to 1024 for the other
     * keys, 0 for ignored keys or a swallowed repeat, and -1 before any press.
     */
    static int keyState = -1;

    /**
     * Copy of keyState while a key is down; keyReleased sets it back to -1, so it shows whether a
     * key is still held.
     */
    static int heldKeys = -1;

    static int lastKeyCode = -1;

    /**
     * Time that the tap logic compares against its 350 and 300 limits.
     */
    static long currentTime = -1L;

    /**
     * Time of the pending first tap, or -1 when no tap is pending.
     */
    static long firstTapTime = -1L;

    static long secondTapTime = -1L;

    static int firstTapKey = -1;

    static int secondTapKey = -1;

    /**
     * Once true, keyPressed returns before detecting any further double tap.
     */
    static boolean doubleTapped = false;

    /**
     * Time of the detected double tap's second press; within 300 units of it, another press of the
     * same value is swallowed.
     */
    static long doubleTapTime = -1L;

    /**
     * For each sprite and frame, entries 0 and 1 are the x and y offsets that drawFrame reads as
     * unsigned bytes.
     */
    static short[][][] frameData = null;

    static Image[] spriteImages = null;

    static int screenWidth = 0;
    
    static int screenHeight = 0;

    static int halfWidth = 0;
    
    static int halfHeight = 0;
    
    /**
     * Constructs a new SoundGameCanvas, with initial configuration.
     */
    public SoundGameCanvas()
    {
        //Place the game in full-screen mode.
        setFullScreenMode(true);
        
        //Sets the default screen size.
        screenWidth = getWidth();
        screenHeight = getHeight();

        // A shift right by one halves the size; for example, a width of 176 gives 88.
        halfWidth    = screenWidth >> 1;
        halfHeight   = screenHeight >> 1;
    }

    public void keyPressed(int keyCode)
    {
        // Game actions are mapped first. The raw key-code switch below overrides them, and a key
        // matched by neither keeps the previous value.
        switch (getGameAction(keyCode))
        {
        case FIRE:
            keyState = 16;
            break;
        case LEFT:
            keyState = 1;
            break;
        case RIGHT:
            keyState = 2;
            break;
        case UP:
            keyState = 4;
            break;
        case DOWN:
            keyState = 8;
            break;
        }

        switch (keyCode)
        {
        // The first group of codes gives 512 and the second gives 256.
        case -107:
        case -7:
        case 7:
            keyState = 512;
            break;
        case -106:
        case -6:
        case 6:
            keyState = 256;
            break;
        // 35 and 42 are the MIDP codes for '#' and '*'. The digit codes 48 to 57 map '2', '4',
        // '5', '6' and '8' to the same bits as up, left, fire, right and down.
        case 35:
            keyState = 1024;
            break;
        case 42:
            keyState = 64;
            break;
        case 48:
            keyState = 128;
            break;
        case 50:
            keyState = 4;
            break;
        case 52:
            keyState = 1;
            break;
        case 53:
            keyState = 16;
            break;
        case 54:
            keyState = 2;
            break;
        case 55:
            keyState = 32;
            break;
        case 56:
            keyState = 8;
            break;
        // '1', '3' and '9' clear keyState to 0.
        case 49:
        case 51:
        case 57:
            keyState = 0;
            break;
        }

        heldKeys = keyState;
        lastKeyCode = keyCode;
        
        // A first tap older than 350 is forgotten before this press is recorded.
        if ((firstTapTime != -1L) && (currentTime - firstTapTime > 350L))
        {
            firstTapTime = -1L;
            secondTapTime = -1L;
        }

        // While a double tap is recent, a press of the same value as its second tap is cleared and
        // returned from early, so it is not recorded as a new tap.
        if (doubleTapTime != -1L)
        {
            if (currentTime - doubleTapTime > 300L)
            {
                doubleTapTime = -1L;
                firstTapTime = -1L;
                secondTapTime = -1L;
            }
            else if (keyState == secondTapKey)
            {
                keyState = 0;
                heldKeys  = 0;
                return;
            }
        }

        // The press becomes the second tap if a first tap is pending, and the first tap otherwise.
        if (firstTapTime != -1L)
        {
            secondTapTime = currentTime;
            secondTapKey = keyState;
        }
        else
        {
            firstTapTime = currentTime;
            firstTapKey = keyState;
        }

        if ((doubleTapped) || (secondTapTime == -1L) || (firstTapTime == -1L) || (secondTapKey != firstTapKey) || (secondTapTime - firstTapTime >= 350L))
            return;

        doubleTapped = true;
        doubleTapTime = secondTapTime;
        
        // Clearing both times makes the next press start a new tap sequence.
        firstTapTime = -1L;
        secondTapTime = -1L;
    }

    public void keyReleased(int keyCode)
    {
        // Only heldKeys is reset here; keyState keeps the last pressed value.
        heldKeys = -1;
    }
    
    public void paint(Graphics g) { }
    
    /**
     * Draws a region of a sprite image, shifted by the frame's stored offset.
     */
    public static final void drawFrame(Graphics g, Image spriteImage, int spriteIndex, int frameIndex, int xPos, int yPos, int rectX, int rectY, int rectWidth, int rectHeight, boolean flipX, boolean flipY)
    {
        // Masking with 0xFF makes each offset 0 to 255.
        int offsetX = (frameData[spriteIndex][frameIndex][0] & 0xFF);
        int offsetY = (frameData[spriteIndex][frameIndex][1] & 0xFF);
        
        // The flipped path clips to the whole screen and lets drawRegion cut out the source
        // rectangle.
        if ((flipX) || (flipY))
        {
            resetClip(g);
            
            int flipMode = Sprite.TRANS_NONE;
            
            // A horizontal flip skips the x offset. Combining TRANS_MIRROR with
            // TRANS_MIRROR_ROT180 by OR gives TRANS_ROT180, which is both flips at once.
            if (flipX)
                flipMode = Sprite.TRANS_MIRROR;
            else
                rectX -= offsetX;

            if (flipY)
                flipMode |= Sprite.TRANS_MIRROR_ROT180;
            else
                rectY -= offsetY;
            
            g.drawRegion(spriteImage, rectX, rectY, rectWidth, rectHeight, flipMode, xPos, yPos, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // With the clip on the destination rectangle, the whole image is drawn shifted so that
            // the source point (rectX+offsetX, rectY+offsetY) lands on (xPos, yPos). For example,
            // xPos 40, rectX 16 and offsetX 2 draw the image at x 22.
            setClipRect(g, xPos, yPos, rectWidth, rectHeight);
            g.drawImage(spriteImage, xPos - rectX - offsetX, yPos - rectY - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws a Image region.
     */
    public static final void drawImageRegion(Graphics g, Image image, int xPos, int yPos, int rectX, int rectY, int rectWidth, int rectHeight, boolean flipX, boolean flipY)
    {
        // Works like drawFrame without the stored frame offsets.
        if ((flipX) || (flipY))
        {
            resetClip(g);
            
            int flipMode = Sprite.TRANS_NONE;
            
            if (flipX)
                flipMode = Sprite.TRANS_MIRROR;

            if (flipY)
                flipMode |= Sprite.TRANS_MIRROR_ROT180;
            
            g.drawRegion(image, rectX, rectY, rectWidth, rectHeight, flipMode, xPos, yPos, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            setClipRect(g, xPos, yPos, rectWidth, rectHeight);
            g.drawImage(image, xPos - rectX, yPos - rectY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Sets the clip rectangle.
     */
    public static final void setClipRect(Graphics g, int xPos, int yPos, int width, int height)
    {
        g.setClip(xPos, yPos, width, height);
        // Intersecting with the screen trims the clip. For example, x -10 with width 30 leaves a
        // visible span from 0 to 20.
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets the clip rectangle to screen width/height.
     */
    public static final void resetClip(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }
    
    protected static void allocSoundData(int soundCount)
    {
        // Replaces the whole table, so any clips stored earlier are dropped.
        soundData = new byte[soundCount][];
    }
    
    public static void storeSoundData(byte[] soundBytes, int index)
    {
        try
        {
            // An index out of range, or a table not yet allocated, throws; the catch swallows it
            // and nothing is stored.
            soundData[index] = soundBytes;
        }
        catch (Exception e) { }
    }

    public final void playSound(byte soundIndex, boolean repeat)
    {
        if ((!soundEnabled) || (soundIndex >= soundData.length))
            return;
        
        // Closing the previous player first keeps at most one player open.
        stopSound();
        
        if (soundData[soundIndex] != null)
        {
            try
            {
                // This is set before creation so that the catch can undo it if the player fails.
                playingIndex = soundIndex;
                
                player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), soundMimeTypes[0]);
                player.realize();
                player.prefetch();
                
                // The control is looked up only after realize and prefetch.
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                
                if (volumeControl != null)
                    volumeControl.setLevel(volume);
                
                // A loop count of -1 makes the player repeat until it is closed.
                if (repeat)
                    player.setLoopCount(-1);
                
                player.start();
            }
            catch (Exception e) { playingIndex = -1; }
        }
    }

    public static void stopSound()
    {
        try
        {
            if (player != null)
            {
                // playingIndex is reset only when a player existed.
                player.close();
                
                player = null;
                playingIndex = -1;
            }
        }
        catch (Exception e) { }
    }

    public static byte getPlayingIndex()
    {
        return playingIndex;
    }

    public final void increaseVolume()
    {
        // The equality guard is enough because steps of 10 from 60 always reach exactly 100.
        if (volume != 100)
        {
            volume += 10;
            applyVolume();
        }
    }
    
    private static void applyVolume()
    {
        if ((playingIndex != -1) && (player != null))
        {
            // The control is fetched again from the current player, so a change made before any
            // sound plays takes effect at the next playSound.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            
            if (volumeControl != null)
                volumeControl.setLevel(volume);
        }
    }

    public final void decreaseVolume()
    {
        if (volume != 10)
        {
            volume -= 10;
            applyVolume();
        }
    }

    public static void setSoundEnabled(boolean value)
    {
        soundEnabled = value;
    }

    public static boolean isSoundEnabled()
    {
        return soundEnabled;
    }
}
