/*
 * Parses per-sprite animation data with loadSprite and draws it through the SoundGameCanvas clip
 * helpers. In the stored data, the first header byte of an animation counts its frames, and the
 * low six bits of the second header byte count the image pieces in each frame. Each piece names a
 * rectangle in partRects and holds signed x and y offsets. The frames of all of a sprite's
 * animations sit in flat arrays (partFrames, frameDurations), and sumSpriteParts gives the index
 * where an animation starts. Looping playback keeps counters per sprite and animation in
 * currentFrames and frameTicks, while four slots filled by addSprite play an animation once and
 * then free themselves.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws animated sprites.
 */
public class SpriteAnimator
{
    /**
     * Six bytes per rectangle: 16-bit x and y stored low byte first, then unsigned width and
     * height.
     */
    public static byte[][] partRects = null;

    /**
     * Two bytes per animation: its frame count, then a header holding the piece count in its low
     * six bits, 0x40 for a flag byte per piece, and 0x80 for no stored durations.
     */
    public static byte[][] frameHeaders = null;

    /**
     * One byte array per frame across all animations, four bytes per piece.
     */
    public static byte[][][] partFrames = null;

    /**
     * Ticks each frame stays on screen, indexed like partFrames.
     */
    public static byte[][] frameDurations = null;

    public static byte[][] partCounts = null;

    public static Image[] spriteImages = null;

    public static byte playerFrame = 0;
    
    public static byte playerFrameTicks = 0;

    /**
     * Frame now shown for each sprite and animation in looping playback.
     */
    public static byte[][] currentFrames = null;
    
    public static byte[][] frameTicks = null;

    public static byte playerAnim = -1;
    
    public static byte playerState = -1;

    public static byte playerDirection = 2;

    public static int playerX = -1;
    
    public static int playerY = -1;

    public static int stateTicks = 0;

    public static boolean loopAnim = false;
    
    /**
     * A value of -1 marks a free slot. The array starts as zeros, so clearSprites must run before
     * the first addSprite, or every slot looks taken.
     */
    public static byte[] slotSprite = new byte[4];
    
    public static byte[] slotAnim = new byte[4];
    
    public static int[] slotX = new int[4];
    
    public static int[] slotY = new int[4];
    
    public static byte[] slotFrame = new byte[4];
    
    public static short[] slotTicks = new short[4];

    /**
     * Camera position subtracted from slot positions in drawAllSprites.
     */
    public static int offsetX = 0;

    public static int offsetY = 0;
    
    public static int screenWidth = 0;
    
    public static int screenHeight = 0;
    
    public static int mapPixelWidth = 0;
    
    public static int mapPixelHeight = 0;
    
    public static Random random = null;

    /**
     * Constructs a new SpriteAnimator.
     */
    public SpriteAnimator()
    {
        // Copies the size already stored by SoundGameCanvas, so that canvas must be constructed
        // first.
        updateScreenSize();
        
        random = new Random();
    }

    public static void updateScreenSize()
    {
        screenWidth = SoundGameCanvas.screenWidth;
        screenHeight = SoundGameCanvas.screenHeight;
    }
    
    protected static final void freeSprite(int index)
    {
        partRects[index] = null;
        partFrames[index] = null;
        frameHeaders[index] = null;
        frameDurations[index] = null;
        spriteImages[index] = null;
        
        // System.gc only asks the VM to collect the dropped arrays. The sprite must be loaded
        // again before it is drawn.
        System.gc();
    }
    
    protected static void addSprite(byte spriteIndex, byte animIndex, int xPos, int yPos)
    {
        // Uses the first free slot; when all four are busy, the request is dropped silently.
        for (int i = 0; i < slotSprite.length; i++)
        {
            if (slotSprite[i] == -1)
            {
                slotSprite[i] = spriteIndex;
                slotAnim[i] = animIndex;
                slotFrame[i] = 0;
                slotTicks[i] = 0;
                slotX[i] = xPos;
                slotY[i] = yPos;
                
                break;
            }
        }
    }

    protected static void clearSprites()
    {
        for (int i = 0; i < slotSprite.length; i++)
            slotSprite[i] = -1;
    }
    
    public static boolean isPointInRect(int xPos, int yPos, int rectX, int rectY, int rectWidth, int rectHeight)
    {
        // The width and height arguments are compared as right and bottom edge coordinates,
        // inclusive. For example, point (10,5) is inside (0,0,10,10) and point (11,5) is not.
        if ((xPos >= rectX) && (xPos <= rectWidth) && (yPos >= rectY) && (yPos <= rectHeight))
            return true;
        
        return false;
    }

    public static boolean rectsIntersect(int rectX, int rectY, int rectWidth, int rectHeight, int otherX, int otherY, int otherWidth, int otherHeight)
    {
        // Edges are compared inclusively, so rectangles that only touch count as intersecting; the
        // third and fourth values of each rectangle act as far edges.
        if ((rectWidth >= otherX) && (otherWidth >= rectX) && (rectHeight >= otherY) && (otherHeight >= rectY))
            return true;
        
        return false;
    }

    /**
     * The outer tables (frameHeaders, partCounts, currentFrames, frameTicks, frameDurations,
     * partFrames, partRects) must already have a slot for spriteIndex. Data that is too short or
     * malformed throws, and the catch leaves the sprite partly filled.
     */
    protected static final void loadSprite(int spriteIndex, byte[] data)
    {
        int dataIndex = 0;
        
        int framesPointer = 0;
        int headersPointer = 0;  

        try
        {
            dataIndex++;
            
            int animCount = data[0] & 0xFF;
            
            frameHeaders[spriteIndex] = new byte[animCount * 2];
            partCounts[spriteIndex] = new byte[animCount];
            
            currentFrames[spriteIndex] = new byte[animCount];
            frameTicks[spriteIndex] = new byte[animCount];

            // First pass counts parts, second pass allocates and copies the frame data.
            for (int i = 0; i < 2; i++)
            {
                // Both passes walk the same bytes from index 1, so they end at the same place and
                // the rectangle table is read after the second pass.
                dataIndex = 1;
                
                if (i == 1)
                {
                    // Totals the frames of all animations to size the flat arrays. For example,
                    // animations with 2 and 3 frames give 5 entries, and the second animation
                    // starts at 2.
                    int animParts = sumSpriteParts(spriteIndex, -1, true);
                    
                    frameDurations[spriteIndex] = new byte[animParts];
                    partFrames[spriteIndex] = new byte[animParts][];
                }
                
                for (int j = 0; j < animCount; j++)
                {
                    byte partCount = data[dataIndex++];
                    
                    frameHeaders[spriteIndex][(j * 2) + 0] = partCount;
                    
                    byte headerData = data[dataIndex++];
                    
                    frameHeaders[spriteIndex][(j * 2) + 1] = headerData;
                    
                    int frameCount = headerData & 0x3F;
                    
                    if (i == 0)
                        partCounts[spriteIndex][j] = partCount;

                    // This is where animation j starts in the flat arrays; it relies on partCounts
                    // having been filled in the first pass.
                    int parts = sumSpriteParts(spriteIndex, j, false);
                    
                    for (int k = 0; k < partCount; k++)
                    {
                        if (i == 1)
                            partFrames[spriteIndex][(sumSpriteParts(spriteIndex, j, false) + k)] = new byte[frameCount * 4];
                        
                        // A clear 0x80 bit means each frame stores a duration byte; a set bit
                        // gives every frame a duration of 1 without reading a byte.
                        if ((headerData & 0x80) == 0)
                        {
                            if (i == 1)
                                frameDurations[spriteIndex][(parts + k)] = data[dataIndex++];
                            else
                                dataIndex++;
                        }
                        else if (i == 1)
                            frameDurations[spriteIndex][(parts + k)] = 1;
                        
                        for (int l = 0; l < frameCount; l++)
                        {
                            // With 0x40 each piece takes four bytes; without it, three bytes fill
                            // slots 0 to 2 and slot 3 stays zero.
                            if ((headerData & 0x40) == 64)
                            {
                                if (i == 1)
                                {
                                    for (int m = 0; m < 4; m++)
                                        partFrames[spriteIndex][(parts + k)][(l * 4) + m] = data[dataIndex++];
                                }
                                else
                                    dataIndex += 4;
                            }
                            else if (i == 1)
                            {
                                for (int m = 0; m < 3; m++)
                                    partFrames[spriteIndex][(parts + k)][(l * 4) + m] = data[dataIndex++];
                            }
                            else
                                dataIndex += 3;
                        }
                    }
                }
            }

            // The rectangle count is read as unsigned, so it can go up to 255 with six bytes each.
            int totalRects = data[dataIndex++] & 0xFF;
            
            partRects[spriteIndex] = new byte[totalRects * 6];
            
            for (int i = 0; i < totalRects; i++)
                for (int j = 0; j < 6; j++)
                    partRects[spriteIndex][(i * 6) + j] = data[dataIndex++];
        }
        catch (Exception e) { }
    }

    public final void drawSprite(Graphics g, int currentSprite, int currentAnim, int spriteIndex, int animIndex, int xPos, int yPos, int frameIndex)
    {
        // Draws from SoundGameCanvas.spriteImages[currentSprite] through drawFrame, which also
        // applies that canvas's frame offsets for currentSprite and currentAnim.
        drawSpritePart(g, currentSprite, currentAnim, spriteIndex, animIndex, xPos, yPos, frameIndex, true);
    }
    
    public final void drawSpriteStatic(Graphics g, int spriteIndex, int animIndex, int xPos, int yPos, int frameIndex)
    {
        // Passing -1 selects drawImageRegion with this class's image for spriteIndex, without the
        // frame offsets.
        drawSpritePart(g, -1, -1, spriteIndex, animIndex, xPos, yPos, frameIndex, false);
    }
    
    private static void drawSpritePart(Graphics g, int currentSprite, int currentAnim, int spriteIndex, int animIndex, int xPos, int yPos, int frameIndex, boolean usingSprite)
    {
        try
        {
            int frameCount = frameHeaders[spriteIndex][(animIndex * 2) + 1] & 0x3F;
            // When the 0x40 bit is set, each piece begins with a flag byte, and the rectangle
            // index and offsets shift one place later.
            int flagsCount = (frameHeaders[spriteIndex][(animIndex * 2) + 1] & 0x40) == 64 ? 1 : 0;

            for (int i = 0; i < frameCount; i++)
            {
                int flagsCtrl = 0;
                boolean flipX = false;
                boolean flipY = false;

                if (flagsCount != 0)
                {
                    // Bit 0 of the flag byte flips x and bit 1 flips y. The second read also
                    // advances flagsCtrl past the flag byte.
                    if ((partFrames[spriteIndex][(sumSpriteParts(spriteIndex, animIndex, false) + frameIndex)][(i * 4) + 0] & 0x1) == 1)
                        flipX = true;

                    if ((partFrames[spriteIndex][(sumSpriteParts(spriteIndex, animIndex, false) + frameIndex)][(i * 4) + flagsCtrl++] & 0x2) == 2)
                        flipY = true;
                }

                int rectIndex = partFrames[spriteIndex][(sumSpriteParts(spriteIndex, animIndex, false) + frameIndex)][(i * 4) + flagsCtrl++] & 0xFF;

                // A rectangle index beyond the table is skipped. For example, with 3 rectangles
                // (18 bytes), index 3 gives 18, which is more than 17.
                if (rectIndex * 6 > partRects[spriteIndex].length - 1)
                    continue;

                // The offsets are signed bytes and are subtracted from the position, so positive
                // values move the piece up and left.
                int offX = partFrames[spriteIndex][(sumSpriteParts(spriteIndex, animIndex, false) + frameIndex)][(i * 4) + flagsCtrl++];
                int offY = partFrames[spriteIndex][(sumSpriteParts(spriteIndex, animIndex, false) + frameIndex)][(i * 4) + flagsCtrl];

                // Coordinates are little-endian, so bytes 0x10 and 0x01 give 16 + 256 = 272.
                int rectX = (partRects[spriteIndex][(rectIndex * 6) + 0] & 0xFF) + ((partRects[spriteIndex][(rectIndex * 6) + 1] & 0xFF) << 8);
                int rectY = (partRects[spriteIndex][(rectIndex * 6) + 2] & 0xFF) + ((partRects[spriteIndex][(rectIndex * 6) + 3] & 0xFF) << 8);
                int rectWidth = partRects[spriteIndex][(rectIndex * 6) + 4] & 0xFF;
                int rectHeight = partRects[spriteIndex][(rectIndex * 6) + 5] & 0xFF;

                if (usingSprite)
                    SoundGameCanvas.drawFrame(g, SoundGameCanvas.spriteImages[currentSprite], currentSprite, currentAnim, xPos - offX, yPos - offY, rectX, rectY, rectWidth, rectHeight, flipX, flipY);
                else
                    SoundGameCanvas.drawImageRegion(g, spriteImages[spriteIndex], xPos - offX, yPos - offY, rectX, rectY, rectWidth, rectHeight, flipX, flipY);
            }
        }
        catch (Exception e) { }
    }

    protected final void drawAllSprites(Graphics g, int currentSprite, int currentAnim)
    {
        for (int i = 0; i < slotSprite.length; i++)
        {
            if (slotSprite[i] != -1)
            {
                // Positions are turned into screen positions by subtracting the camera offset.
                drawSprite(g, currentSprite, currentAnim, slotSprite[i], slotAnim[i], slotX[i] - offsetX, slotY[i] - offsetY, slotFrame[i]);

                slotTicks[i]++;

                // After a frame has shown for its duration, the slot moves to the next frame. Once
                // the frame count is reached, the slot is freed. For example, 3 frames of 2 ticks
                // each stay visible for 6 calls.
                if (slotTicks[i] >= frameDurations[slotSprite[i]][sumSpriteParts(slotSprite[i], slotAnim[i], false) + slotFrame[i]])
                {
                    slotFrame[i]++;
                    slotTicks[i] = 0;

                    if (slotFrame[i] >= frameHeaders[slotSprite[i]][slotAnim[i] << 1])
                        slotSprite[i] = -1;
                }
            }
        }
    }
    
    public final void drawSpriteAnimated(Graphics g, int currentSprite, int currentAnim, int spriteIndex, int animIndex, int xPos, int yPos)
    {
        drawSpriteAnimFrame(g, currentSprite, currentAnim, spriteIndex, animIndex, xPos, yPos, true);
    }

    private final void drawSpriteAnimFrame(Graphics g, int currentSprite, int currentAnim, int spriteIndex, int animIndex, int xPos, int yPos, boolean usingSprite)
    {
        try
        {
            if (usingSprite)
                drawSprite(g, currentSprite, currentAnim, spriteIndex, animIndex, xPos, yPos, currentFrames[spriteIndex][animIndex]);
            else
                drawSpriteStatic(g, spriteIndex, animIndex, xPos, yPos, currentFrames[spriteIndex][animIndex]);
            
            frameTicks[spriteIndex][animIndex]++;

            // The tick counter must land exactly on the duration to advance; when the last frame
            // advances, it wraps to 0, so this playback loops.
            if (frameTicks[spriteIndex][animIndex] == frameDurations[spriteIndex][sumSpriteParts(spriteIndex, animIndex, false) + currentFrames[spriteIndex][animIndex]])
            {
                currentFrames[spriteIndex][animIndex]++;
                frameTicks[spriteIndex][animIndex] = 0;

                if (currentFrames[spriteIndex][animIndex] == frameHeaders[spriteIndex][(animIndex * 2) + 0])
                    currentFrames[spriteIndex][animIndex] = 0;
            }
        }
        catch (Exception e) { }
    }
    
    /**
     * Sums the frame counts of the first `amount` animations, or of all of them when whole is
     * true, giving a start index into the flat arrays. For example, counts {2,3,4} give 5 for
     * amount 2 and 9 when whole. A sprite index past the table returns 0.
     */
    public static final int sumSpriteParts(int spriteIndex, int amount, boolean whole)
    {
        int partCounter = 0;
        
        if (spriteIndex < partCounts.length)
            for (int i = 0, j = whole ? partCounts[spriteIndex].length : amount; i < j; i++)
                partCounter += partCounts[spriteIndex][i];
        
        return partCounter;
    }
}
