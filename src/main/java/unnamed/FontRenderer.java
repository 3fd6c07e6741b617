package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FontRenderer
{
	// Character code to glyph index table for each font
	// All entries are initially -1 and are filled from the glyph tables
	private static byte[][] charIndex = null;
	
	// Glyph location information for each character
	private static byte[][][] glyphInfo = null; // glyphInfo[k][m][0] = char x pos, [1] = char y pos, [2] high nibble = char width, low nibble = char height
	private static byte[][] fontMetrics = null; // fontMetrics[k][0] = font height, [1] = char spacing
	
	// spaceIndex[k] is the glyph index of the space character (ASCII 32) in font k
	private static byte[] spaceIndex = null;
	
	// Text lines for each font, already mapped to glyph indexes
	private static byte[][] primaryLines = null;
	private static byte[][] secondaryLines = null;
	private static byte[][] tertiaryLines = null;
	
	// Glyph data for each font
	private static Image[] glyphImages = null;
	
	// ---
	
	private FontRenderer()
	{
	}
	
	// ---
	
	public static final void loadFonts()
	{
		// The glyph tables must be built before any lines are decoded, because mapBytes reads
		// charIndex.
		initGlyphTables();
		
		byte[][][] fontPack = readPack("/pf0");
		primaryLines = decodeLineTable(fontPack[0][1], (byte)0);
		secondaryLines = decodeLineTable(fontPack[1][1], (byte)1);
		tertiaryLines = decodeLineTable(fontPack[2][1], (byte)1);
	}
	
	// ---
	
	public static final byte[][][] readPack(String packName)
	{
		// array[entry][info (0), body (1)]
		byte[][][] packData = null;
		
		try
		{
			InputStream packStream = " ".getClass().getResourceAsStream(packName);
			
			// The count is held as a signed byte, so a pack may hold at most 127 entries.
			byte entryCount = (byte)packStream.read();
			byte[] fieldBytes = null;
			int[] entryLengths = new int[entryCount];
			packData = new byte[entryCount][2][];
			
			for (int k = 0; k < entryCount; k++)
			{
				fieldBytes = new byte[1];
				for (int m = 0; m < 3; m++)
				{
					// Each length is 3 bytes, little endian. The bytes 0x10 0x02 0x00 give 0x0210,
					// which is 528.
					entryLengths[k] |= (packStream.read() & 0xFF) << m * 8;
				}
				fieldBytes[0] = (byte)packStream.read();
				
				packData[k][0] = fieldBytes;
			}
			
			fieldBytes = null;
			
			// Read the entry bodies
			for (int k = 0; k < entryCount; k++)
			{
				fieldBytes = new byte[entryLengths[k]];
				packStream.read(fieldBytes);
				packData[k][1] = fieldBytes;
				
				// Decrypt
				for (int m = 0; m < packData[k][1].length; m++)
				{
					// Every body byte is XORed with 0x59, so pack files must be stored XORed with
					// the same value. Applying it twice gives back the stored byte, and this holds
					// for the glyph table as well as the image data.
					packData[k][1][m] ^= 0x59;
				}
			}
			packStream.close();
		}
		catch (Exception e)
		{
		}
		// Null is returned if the resource is absent or any read throws, and callers index the
		// result directly.
		return packData;
	}
	
	// ---
	
	private static final void initGlyphTables()
	{
		byte[][][] fontPack = readPack("/pf1");
		
		// Load all fonts
		glyphImages = new Image[fontPack.length-1];
		
		byte[] fontStream = null;
		int streamPos = 0;
		
		try
		{
			for (int k = 0; k < glyphImages.length; k++)
			{
				// Entry 0 of the pack is the glyph table, so image k comes from entry k+1.
				glyphImages[k] = Image.createImage(fontPack[k+1][1], 0, fontPack[k+1][1].length);
			}
			
			fontStream = fontPack[0][1];
			
			int fontNum = fontStream[streamPos++];
			
			// Convert font glyph tables to class variables
			glyphInfo = new byte[fontNum][][];
			// 256 slots cover every unsigned byte value a text byte can take.
			charIndex = new byte[fontNum][256];
			
			fontMetrics = new byte[fontNum][];
			
			spaceIndex = new byte[fontNum];
			
			int glyphNum;
			byte[] indexList;
			for (int k = 0; k < fontNum; k++)
			{
				// Metrics parsing
				fontMetrics[k] = new byte[5];
				fontMetrics[k][0] = fontStream[streamPos++];
				fontMetrics[k][1] = fontStream[streamPos++];
				
				// Glyph parsing
				glyphNum = fontStream[streamPos++];
				glyphInfo[k] = new byte[glyphNum][3];
				
				indexList = new byte[glyphNum];
				
				for (int m = 0; m < glyphNum; m++)
				{
					glyphInfo[k][m][0] = fontStream[streamPos++];
					glyphInfo[k][m][1] = fontStream[streamPos++];
					glyphInfo[k][m][2] = fontStream[streamPos++];
					
					indexList[m] = fontStream[streamPos++];
				}
				
				// Every slot is reset to -1 before mapping. Characters with no glyph then map to
				// -1, which the drawing, measuring and wrapping code all skip.
				for (int m = 0; m < charIndex[k].length; m++)
				{
					charIndex[k][m] = -1;
				}
				
				// The counter is a byte, so a font can have at most 127 glyphs.
				for (byte m = 0; m < glyphNum; m++)
				{
					charIndex[k][indexList[m] & 0xFF] = m;
					// If a font has no space glyph, spaceIndex stays 0, and glyph 0 then acts as
					// the break point in wrapLines.
					if (indexList[m] == 32)
					{
						spaceIndex[k] = m; // ASCII space
					}
					
					// Map lower case letters to the same glyphs as their upper case equivalents
					if ((indexList[m] & 0xFF) > 64 && (indexList[m] & 0xFF) < 91)
					{
						// Upper case codes 65 to 90 also fill the slot 32 higher, so 'A' at 65
						// serves 'a' at 97. A lowercase glyph of its own only survives if it comes
						// later in the table than its upper case letter.
						charIndex[k][(indexList[m] & 0xFF) + 32] = m;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Reassign the character index table
		setCharIndex(charIndex);
	}

	// ---
	
	private static final byte[][] decodeLineTable(byte[] stringStream, byte fontNum)
	{
		byte[][] stringList = null;
		
		try
		{
			Vector tempString = new Vector();
			StringBuffer temp = new StringBuffer();
			
			for (int k = 0; k < stringStream.length; k++)
			{
				// carriage return followed by new line ends a line
				if ((stringStream[k] & 0xFF) == '\r' && (stringStream[k+1] & 0xFF) == '\n')
				{
					tempString.addElement(temp.toString());
					temp.setLength(0);
					k++;
				}
				else temp.append((char)(stringStream[k] & 0xFF));
			}
			
			stringList = new byte[tempString.size()][];
			
			for (int k = 0; k < stringList.length; k++)
			{
				// Characters above 127 go through the platform default encoding, so only ASCII is
				// sure to keep one byte per character.
				stringList[k] = mapBytes(fontNum, ((String)tempString.elementAt(k)).getBytes());
			}
		}
		catch (Exception e)
		{
		}
		
		return stringList;
	}
	
	// ---
	
	// Set the character-to-glyph index table
	private static void setCharIndex(byte[][] charIndices)
	{
		charIndex = charIndices;
	}
	
	// ---
	
	public static final byte[] mapBytes(byte fontNum, byte[] logicalTextLine)
	{
		if (logicalTextLine == null) return null;
		
		byte[] physicalTextLine = new byte[logicalTextLine.length];

		for (int k = 0; k < logicalTextLine.length; k++)
		{
			// A backslash marks a line break and is kept as is
			physicalTextLine[k] = (logicalTextLine[k] == '\\') ? logicalTextLine[k] : charIndex[fontNum][logicalTextLine[k] & 0xFF];
		}

		return physicalTextLine;
	}
	
	// ---
	// ---
	
	/**
	 * Draws a stored text line on screen.
	 
	 * @param g          Graphics to draw to.
	 * @param fontNum    Font number.
	 * @param lineNum    Index of the line in the font's line table.
	 * @param x          X coordinate.
	 * @param y          Top Y coordinate.
	 * @param alignment  1 centres the text on x, 2 right-aligns it to x, anything else left-aligns it.
	 
	 * @return           Width of the drawn text in pixels.
	*/
	public static final int drawText(Graphics g, byte fontNum, int lineNum, int x, int y, byte alignment)
	{
		if (fontNum == 0) return drawTextLine(g, fontNum, 0, primaryLines[lineNum], x, y, alignment);
		else if (fontNum == 1) return drawTextLine(g, fontNum, 0, secondaryLines[lineNum], x, y, alignment);
		else return drawTextLine(g, fontNum, 0, tertiaryLines[lineNum], x, y, alignment); // any other font
	}
	
	// ---
	
	// Draws a line of glyphs clipped to the whole screen
	public static final int drawTextLine(Graphics g, byte fontNum, int lineNum, byte[] lineOfString, int x, int y, byte alignment)
	{
		return renderGlyphs(g, fontNum, lineOfString, x, y, alignment, 0, 0, SoundGameCanvas.screenWidth, SoundGameCanvas.screenHeight);
	}
	
	// ---
	
	// ---
	
	public static final int drawTextClipped(Graphics g, byte fontNum, int lineNum, int x, int y, byte alignment, int x1, int y1, int x2, int y2)
	{
		if (fontNum == 0) return renderGlyphs(g, fontNum, primaryLines[lineNum], x, y, alignment, x1, y1, x2, y2);
		else if (fontNum == 1) return renderGlyphs(g, fontNum, secondaryLines[lineNum], x, y, alignment, x1, y1, x2, y2);
		else return renderGlyphs(g, fontNum, tertiaryLines[lineNum], x, y, alignment, x1, y1, x2, y2); // any other font
	}
	
	// ---
	
	// ---
	
	public static final void setTextPosition(int lineNum, int lineWrapWidth, int yPos, byte fontNum)
	{
		// The split lines are discarded
		splitLines(fontNum, lineNum, lineWrapWidth);
	}
	
	// ---

	public static final int[] bytesToInts(byte[] byteArray)
	{
		// Converting byte arrays to int arrays
		int[] intArray = new int[byteArray.length >> 2];

		for (int i = 0; i < (byteArray.length >> 2); i++)
		{
			for (int k = 0; k < 4; k++)
			{
				// Little endian: {1,0,0,0,2,1,0,0} gives {1, 258}. Trailing bytes beyond a
				// multiple of 4 are ignored.
				intArray[i] += (byteArray[i*4 + k] & 0xFF) << k * 8;
			}
		}

		return intArray;
	}
	
	// ---
	
	public static final byte[] intsToBytes(int[] intArray)
	{
		// Converting int arrays to byte arrays
		byte[] byteArray = new byte[intArray.length * 4];
		
		for (int i = 0; i < intArray.length; i++)
		{
			for (int k = 0; k < 4; k++)
			{
				// This is the inverse of bytesToInts: 258 gives 2,1,0,0.
				byteArray[i*4 + k] = (byte)((intArray[i] >> k * 8) & 0xFF);
			}
		}
		
		return byteArray;
	}

	// ---
	
	// ---
	

	/*
	 * Render the glyphs of text to the Graphics passed.
	 
	 * @param g          Graphics for drawing the image to screen.
	 * @param fontNum    Which font to use for glyphs.
	 * @param glyphs     Byte array of glyph indexes.
	 * @param x          X coordinate to start drawing.
	 * @param y          Y coordinate to start drawing.
	 * @param alignment  1 centres the text on x, 2 right-aligns it to x.
	 * @param xMin       Left edge of the clip area.
	 * @param yMin       Top edge of the clip area.
	 * @param xMax       Right edge of the clip area.
	 * @param yMax       Bottom edge of the clip area.
	 
	 * @return           Width of the text in pixels.
	*/
	public static final int renderGlyphs(Graphics g, byte fontNum, byte[] glyphs, int x, int y, int alignment, int xMin, int yMin, int xMax, int yMax)
	{
		int xPos = 0, yPos = 0, xNext = 0, yNext = 0;
		
		int setX = 0, setY = 0;

		// Glyph information
		int width = 0, height = 0;

		int oldX = 0, oldY = 0, oldRight = 0, oldBottom = 0;

		int glyphWidth = measureWidth(glyphs, fontNum);

		// The width includes the spacing after the last glyph. With three 5 pixel glyphs and
		// spacing 1 it is 18, so centring moves x left by 9.
		if (alignment == 1) x = x - (glyphWidth >> 1);
		else if (alignment == 2) x = x - glyphWidth;
		
		for (int k = 0; k < glyphs.length; k++)
		{
			// Unmapped glyphs neither draw nor move x.
			if (glyphs[k] == -1) continue; // undefined glyph
			xPos = glyphInfo[fontNum][glyphs[k]][0] & 0xFF;
			yPos = glyphInfo[fontNum][glyphs[k]][1] & 0xFF;
			xNext = (glyphInfo[fontNum][glyphs[k]][2] & 0xF0) >> 4;
			yNext = glyphInfo[fontNum][glyphs[k]][2] & 0x0F;

			{
				// Don't draw if outside the boundaries
				if (x > xMax ||
					x + xNext < xMin ||
					y > yMax ||
					y + yNext < yMin) {} // leave undrawn
				else
				{
					// Clip parts within bounds if slightly outside
					int clipX;
					int clipWidth;
					if ((x < xMin) && (x + xNext < xMax))
					{
						clipX = xMin;
						clipWidth = xNext - (xMin - x);
					}
					else if ((x > xMin-1) && (x + xNext > xMax))
					{
						clipX = x;
						clipWidth = xMax - x;
					}
					else
					{
						clipX = x;
						clipWidth = xNext;
					}

					if ((y < yMin) && (y + yNext < yMax))
					{
						SoundGameCanvas.setClipRect(g, clipX, yMin, clipWidth, yNext - (yMin - y));
					}
					else if ((y > yMin-1) && (y + yNext > yMax))
					{
						SoundGameCanvas.setClipRect(g, clipX, y, clipWidth, yMax - y);
					}
					else SoundGameCanvas.setClipRect(g, clipX, y, clipWidth, yNext);

					// The whole atlas is drawn, shifted so that this glyph's cell lands at x, y.
					// The clip set just above limits the drawing to that cell, so it must be set
					// first.
					g.drawImage(glyphImages[fontNum], x - xPos, y - yPos, Graphics.LEFT | Graphics.TOP);
				}

				// x moves on even for glyphs left undrawn, so clipped glyphs still take up their
				// space.
				x += xNext + fontMetrics[fontNum][1]; // letter spacing
			}
		}

		// The clip is reset to the full screen, not to what the caller had set.
		SoundGameCanvas.resetClip(g);

		return glyphWidth;
	}

	// ---
	
	public static final int measureWidth(byte[] glyphs, byte fontNum)
	{
		int glyphWidth = 0;
		for (int k = 0; k < glyphs.length; k++)
		{
			try
			{
				if (glyphs[k] == -1) continue;
				
				// A glyph index outside the font's table is caught and adds nothing to the width.
				glyphWidth += ((glyphInfo[fontNum][glyphs[k]][2] & 0xF0) >> 4) + fontMetrics[fontNum][1]; // letter spacing
			}
			catch (Exception e) {}
		}
		
		return glyphWidth;
	}
	
	// ---

	public static final int lineHeight(byte fontNum)
	{
		if (fontNum < fontMetrics.length) return fontMetrics[fontNum][0];
		else return 0;
	}
	
	// ---
	
	// ---
	

	/*
	 * Method to split a stored line of glyph numbers based on a maximum line width.
	 
	 * @param fontNum        Visual font number
	 * @param lineNum        Index of the line in the font's line table
	 * @param lineWrapWidth  Maximum line width to be drawn.
	*/
	public static final byte[][] splitLines(byte fontNum, int lineNum, int lineWrapWidth)
	{
		if (fontNum == 0) return wrapLines(fontNum, primaryLines[lineNum], lineWrapWidth);
		else if (fontNum == 1) return wrapLines(fontNum, secondaryLines[lineNum], lineWrapWidth);
		else return wrapLines(fontNum, tertiaryLines[lineNum], lineWrapWidth);
	}
	
	// ---
	
	public static final byte[][] wrapLines(byte fontNum, byte[] glyphs, int lineWrapWidth)
	{
		int width = 0, lineNum = 0;
		byte[][] decomposedText = null;
		
		// Split words by spaces and start a new line when the width
		// would exceed lineWrapWidth
		int lineStart = 0;
		int charCount = 0;
		
		// Tertiary lines were mapped with font 1's table in loadFonts, so font 2 is measured with
		// font 1's metrics and space glyph.
		if (fontNum == 2) fontNum = 1;
		
		try
		{
			// The first pass only counts lines to size decomposedText, and the second fills them.
			// Both passes must make the same breaks, or the second pass writes past the array.
			for (int k = 0; k < 2; k++) // first pass counts the lines, second pass fills them
			{
				// Split and get line length
				lineStart = 0;
				lineNum = 0;
				for (int n = 0; n < glyphs.length; n++)
				{
					if (glyphs[n] != -1 && glyphs[n] != '\\')
					{
						// Widths are the high nibble of the third byte, so a glyph is at most 15
						// pixels wide.
						width += ((glyphInfo[fontNum][glyphs[n]][2] & 0xF0) >> 4) + fontMetrics[fontNum][1]; // letter spacing
					}

					if (width > lineWrapWidth || glyphs[n] == '\\' || n == glyphs.length - 1)
					{
						boolean wordBreak = true; // Break word at whitespace and lose the whitespace
						
						if (glyphs[n] == '\\') charCount = n;
						else
						{
							if (n != glyphs.length - 1) // not end of string
							{
								charCount = n - 1;
								// The search runs back from the glyph before n for a space after
								// the line start. The glyph that overflowed starts the next line.
								while (charCount > lineStart) // look for a space
								{
									if (glyphs[charCount] == spaceIndex[fontNum]) break;

									charCount--;
								}

								if (glyphs[charCount] != spaceIndex[fontNum])
								{
									wordBreak = false; // no space to drop
								}

								if (charCount == lineStart)
								{
									charCount = n - 1; // no earlier space, cut before the current glyph
								}
							}
							else
							{
								// At the end of the text, the last glyph is kept in the line.
								charCount = n + 1;
							}
						}
						if (k == 1) // second pass: copy the line
						{
							// Skipped -1 and backslash positions keep the array default of 0 in
							// the copied line.
							decomposedText[lineNum] = new byte[charCount - lineStart];
							
							for (int b = lineStart; b < charCount; b++)
							{
								if (glyphs[b] == -1 || glyphs[b] == '\\') continue;
								decomposedText[lineNum][b - lineStart] = glyphs[b];
							}
						}

						lineNum++; // Increment for which line number has been split
						width = 0;

						lineStart = wordBreak ? charCount + 1 : charCount; // Dont use the space character
						n = lineStart - 1; // the loop's increment continues from lineStart
					}
				}

				if (k == 0) decomposedText = new byte[lineNum][];
			}

			return decomposedText;
		}
		catch (Exception e)
		{

		}
		return decomposedText;
	}
	
	// ---
	
	public static final byte[] loadRecord(int recordNumber)
	{
		byte[] recordData = null;
		
		try
		{
			// Open RecordStore
			RecordStore recordStore = RecordStore.openRecordStore("s" + recordNumber, false);

			recordData = recordStore.getRecord(1);

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
		
		return recordData;
	}
	
	public static final void saveRecord(byte[] recordData, int recordNumber)
	{
		try
		{
			// Deleting first means the new store gives its first record id 1 again, which
			// loadRecord reads.
			RecordStore.deleteRecordStore("s" + recordNumber);
		}
		catch (Exception e) {}
		
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("s" + recordNumber, true);

			recordStore.addRecord(recordData, 0, recordData.length);

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	// Utilised only when rendering bitmap images
	// Buffered bit array data sent at a time to decoder,
	// otherwise left null
	private static byte[] bitBuffer = null;

	// Current bit position in the pixel buffer
	private static int bitOffset = 0;

	// Number of pixels decoded so far
	private static int pixelsDecoded = 0;

	private static final void setBitBuffer(byte[] buffer)
	{
		bitBuffer = buffer;
	}

	private static final byte readBits(int position, int numBits)
	{
		// Bits are read least significant first. For position 13 and 5 bits, the index is 1, pos
		// is 5 and invPos is 3. The top 3 bits of byte 1 become the low bits, and the low 2 bits
		// of byte 2 are shifted up by 3. numBits must be 8 or less, because the result is cut to a
		// byte.
		int index = position >> 3;
		int pos = position & 7;
		int invPos = 8 - pos;

		// Value spans two bytes
		if (pos + numBits > 8)
		{
			return (byte)(
				// Initial bits, upper bits...
				(((bitBuffer[index] & 0xFF) >> pos) |
				((bitBuffer[index + 1] & 0xFF) &
				// ...masked bits
				((1 << (numBits - invPos)) - 1)) << invPos));
		}
		else // Only read from one byte
		{
			return (byte)(
				((bitBuffer[index] & 0xFF) >> pos) &
				((1 << numBits) - 1));
		}
	}

	private static final void clearBitBuffer()
	{
		// No more references, dereference [bitBuffer]...
		bitBuffer = null;
		// ...and request garbage collection
		System.gc();
	}
	
	// ---

	public static final void drawBitmap(Graphics g, int xPosition, int yPosition, byte[] paletteBitBuffer, byte[] pixelBitBuffer, int scale)
	{
		int[] imageStats = readHeader(paletteBitBuffer, pixelBitBuffer);

		if (scale < 1)
		{
			// scale is the number of rows decoded and drawn per block.
			scale = imageStats[4]; // Draw the whole image in one block
		}

		byte[] palette = unpackSamples(imageStats, paletteBitBuffer);

		// With a width of 40 and a scale of 4, each block is 160 pixels.
		int blockSize = scale * imageStats[3];

		int[] pixels = null;

		// Truly decoded pixels
		pixelsDecoded = 0;

		// Bit offset including header
		bitOffset = 24;

		g.setColor(0);
		// Transparent pixels show this black fill, not what was drawn before.
		g.fillRect(xPosition, yPosition, imageStats[3], imageStats[4]);

		// ---------------------------------------------------
		for (int k = 0; k < imageStats[4]; k += scale)
		{
			pixels = decodePixels(palette, imageStats, pixelBitBuffer, blockSize);

			{
				// Alpha is only processed when a transparent index is set, and 255 means none.
				g.drawRGB(pixels, 0, imageStats[3], xPosition, yPosition + k, imageStats[3], scale, (imageStats[1] != 255));
			}
		}
		// ---------------------------------------------------

		clearBitBuffer();
		palette = null;
	}

	// ---
	
	// ---

	private static final int[] decodePixels(byte[] palette, int[] imageStats, byte[] pixelBitBuffer, int numPixels)
	{
		int[] pixels = null;

		try
		{
			setBitBuffer(pixelBitBuffer);

			pixels = new int[numPixels];

			int totalPixels = imageStats[3] * imageStats[4];

			// Write back local pixels, without overflowing
			for (int pixelsWritten = 0; pixelsDecoded < totalPixels && pixelsWritten < numPixels; pixelsWritten++)
			{
				int colourIndex = readBits(bitOffset, imageStats[2]) & 0xFF;

				bitOffset += imageStats[2];

				// Only the transparent index gets alpha 0, and every other index is opaque.
				pixels[pixelsWritten] = (colourIndex != imageStats[1]) ? 0xFF << 24 : 0;
				pixels[pixelsWritten] |= (palette[colourIndex * 3 + 0] & 0xFF) << 16;
				pixels[pixelsWritten] |= (palette[colourIndex * 3 + 1] & 0xFF) << 8;
				pixels[pixelsWritten] |= palette[colourIndex * 3 + 2] & 0xFF;

				pixelsDecoded++;
			}
		}
		catch (Exception e) {}
		
		return pixels;
	}

	// ---
	
	// ---

	private static final int[] readHeader(byte[] paletteBitBuffer, byte[] pixelBitBuffer)
	{
		int[] imageStats = null;

		try
		{
			imageStats = new int[5];

			setBitBuffer(paletteBitBuffer);

			// Number of palette colours
			imageStats[0] = readBits( 0, 8) & 0xFF;
			// Transparent colour index (255 means no transparency)
			imageStats[1] = readBits( 8, 8) & 0xFF;

			setBitBuffer(pixelBitBuffer);
			
			// Bits per pixel and dimensions
			imageStats[2] = readBits( 0, 8) & 0xFF;
			imageStats[3] = readBits( 8, 8) & 0xFF;
			imageStats[4] = readBits(16, 8) & 0xFF;

			clearBitBuffer();
		}
		catch (Exception e) { }
		
		return imageStats;
	}

	// ---
	
	// ---

	private static final byte[] unpackSamples(int[] imageStats, byte[] paletteBitBuffer)
	{
		setBitBuffer(paletteBitBuffer);
		
		// Each palette entry is a colour triplet
		byte[] colourSamples = new byte[imageStats[0] * 3];

		// Reconstruct colors into 24bit form (byte alignment size)
		int k = 16;
		for (int i = 0; i < colourSamples.length; i++)
		{
			// Palette data starts at bit 16, after the count and transparent index, with 5 bits
			// per component. Shifting by 3 maps 31 to 248.
			colourSamples[i] = (byte)(readBits(k, 5) << 3); // 5bit to 8bit color
			k += 5;
		}

		clearBitBuffer();
		
		return colourSamples;
	}
	
	// ---

	public static int responseLength = 0;
	/**
	 * Both counters are reset at the start of every httpPost. After a complete read, bytesReceived
	 * equals responseLength.
	 */
	public static int bytesReceived = 0;
	
	// ---
	
	// ---

	private static void resetCounters()
	{
		responseLength = 0;
		bytesReceived = 0;
	}

	// ---
	
	// ---


	// Reads up to 2048 bytes; the returned array is trimmed to the bytes actually read
	private static byte[] readByteChunk(InputStream inputStream) throws Exception
	{
		int byteBufferLen = 0;

		byteBufferLen = inputStream.available();
		// available() may report 0, so a full 2048 byte read is then tried.
		if (byteBufferLen > 2048 || byteBufferLen < 1) byteBufferLen = 2048;

		byte[] chunkBuffer = new byte[byteBufferLen];

		try
		{
			int bytesRead;
			// End of stream throws here. A response cut short of its announced length therefore
			// leaves httpPost returning null.
			if ((bytesRead = inputStream.read(chunkBuffer)) >= 0)
			{
				if (bytesRead != byteBufferLen)
				{
					byteBufferLen = bytesRead; // fewer bytes read than requested
					
					byte[] newBuffer = new byte[byteBufferLen];

					// Reallocate to narrow incoming stream downwards
					for (int k = 0; k < newBuffer.length; k++) newBuffer[k] = chunkBuffer[k];
					chunkBuffer = newBuffer;
				}

				return chunkBuffer;
			}
			else throw new Exception("readByteChunk(): no bytes read");
		}
		catch (Exception e)
		{
			throw new Exception("readByteChunk(): " + e);
		}
	}

	// ---
	
	// ---

	// Read one byte from the stream
	private static byte readByte(InputStream inputStream) throws Exception
	{
		int b;
		try
		{
			if ((b = inputStream.read()) < 0) throw new Exception("readByte(): No byte read");
		}
		catch (Exception e) { throw new Exception("readByte(): Error during byte reading"); }

		return (byte)b;
	}

	// ---
	
	// ---

	public static final byte[] httpPost(String url, byte[] postData)
	{
		HttpConnection c = null;
		InputStream is   = null;
		OutputStream os  = null;
		
		resetCounters();
		
		byte[] response = null;
		try
		{
			c = (HttpConnection)Connector.open(url);
			System.out.println("Connecting to: " + url);

			c.setRequestMethod(HttpConnection.POST);

			// Request properties must be set while the connection is still in setup, before the
			// body is written.
			c.setRequestProperty("Content-Length", String.valueOf(postData.length));

			System.out.println("Request Data Length: " + postData.length);
			System.out.println("Request Data: " + new String(postData));

			// Send the data as the post body
			os = c.openOutputStream();
			os.write(postData);

			System.out.println("Sent request. Waiting for response.");

			// Read some data from the http input stream
			is = c.openInputStream();

			System.out.println("Stream open");
			
			/////////////////////////////////////////////////////////////////////////////////////////////////
			// First four bytes of response data are the length of data to be received (little endian)
			responseLength = (readByte(is) & 0xFF) +
							 ((readByte(is) & 0xFF) << 8)
							+((readByte(is) & 0xFF) << 16)
							+((readByte(is) & 0xFF) << 24);

			// Length of response and received bytes
			System.out.println("Response Length: " + responseLength);
			
			////////////////////////
			if (responseLength > 0)
			{
				// Buffer grows with the data actually received
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				
				// General byte stream
				while (bytesReceived < responseLength)
				{
					byte[] recordPacket = readByteChunk(is);

					// Copy new data appended to old, up to the announced length
					int copyLength = Math.min(recordPacket.length, responseLength - bytesReceived);
					received.write(recordPacket, 0, copyLength);
					
					bytesReceived += copyLength;
				}
				
				// A length of zero or less leaves the response null.
				response = received.toByteArray();
			}
			////////////////////////
		}
		catch (Exception e)
		{
			System.out.println("httpRequest(): " + e);
		}

		// Clean up
		try
		{
			if (is != null) is.close();
			if (os != null) os.close();
			if (c != null) c.close();
		}
		catch (Exception e) {}

		return response;
	}
}
