/*
 * Static helpers that load sprite sets and images through one shared ResourceLoader. parseSprites
 * reads a header with a field-presence mask and a sprite count, works out each field's byte width,
 * then reads a column-ordered table and passes each sprite's ten values to FrameSprite.readFields.
 * The palette helpers walk PNG chunks to find the palette data: one copies it out, the other swaps
 * it in place. flags, fieldSizes, fieldValues and paletteOffset are static and reused by every
 * call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteLoader
{
	private SpriteLoader()
	{
	}

	static boolean[] flags;
	static byte[] fieldSizes;
	static short[] fieldValues;
	private static final ResourceLoader loader = new ResourceLoader();
	private static char spriteId;
	private static int paletteOffset;

	public static FrameSprite[] loadSprites(int i)
	{
		return loadSpriteData(i, null);
	}

	public static FrameSprite[] loadSpriteData(int i, byte data[])
	{
		DataInputStream stream = openStream(i);
		return parseSprites(i, data, stream, null);
	}

	private static FrameSprite[] parseSprites(int i, byte data[], DataInputStream stream,
	                                          DataInputStream imageStream)
	{
		FrameSprite sprites[];
		try
		{
			// Combines the stream's id with the top six bits of i.
			spriteId = (char)(stream.readChar() | i & 0xfc00);
			stream.readByte();
			short length = stream.readShort();
			// Two more chars (four bytes) are read before the table, which is sized length − 4.
			byte table[] = new byte[length - 4];
			char fieldMask = stream.readChar();
			char countWord = stream.readChar();
			stream.readFully(table);
			// Allocated on the first parse and reused afterwards.
			if (flags == null)
			{
				prepare();
				flags = new boolean[20];
				fieldSizes = new byte[10];
				fieldValues = new short[10];
			}
			// The top four bits of countWord become flags 16 to 19; the low 12 bits are the sprite
			// count, at most 4095.
			int bit = 32768;
			for (int k = 0; k < 4; k++)
			{
				flags[16 + k] = (countWord & bit) != 0;
				bit >>= 1;
			}
			int count = countWord & 0xfff;
			// A clear bit in fieldMask sets the flag.
			for (int l = 0; l < 16; l++)
				flags[l] = ((fieldMask >> l) & 1) == 0;
			int extIndex = 5;
			int slot = 0;
			// Group 0 has 2 fields and groups 1 and 2 have 4 each, filling all 10 slots. A
			// disabled group leaves its fields absent; otherwise each field uses the next flag
			// from index 5 to choose two bytes or one. For example, flags 0 and 6 set with flag 5
			// clear give field 0 one byte and field 1 two bytes.
			for (int group = 0; group < 3; group++)
			{
				int groupSize = group != 0 ? 4 : 2;
				// 0 = field absent, 1 = one byte, 2 = two bytes
				for (int n = 0; n < groupSize; n++)
					fieldSizes[slot++] = flags[group] ? flags[extIndex++] ? (byte)2 : (byte)1 : 0;

			}

			prepare();
			sprites = new FrameSprite[count];
			for (int s = 0; s < count; s++)
				sprites[s] = new FrameSprite();

			FrameSprite.loadImages(sprites, spriteId, data, imageStream);
			for (int s = 0; s < count; s++)
			{
				// Each field is a column of count entries. s << shift jumps to sprite s's entry,
				// and (count − s) << shift then reaches the next column. For count 3 and s 1, with
				// widths 1 then 2: read byte 1, move to 3, jump to 5, read bytes 5 and 6, move to
				// 9.
				int offset = 0;
				for (int field = 0; field < fieldValues.length; field++)
				{
					int value = 0;
					int shift = fieldSizes[field] - 1;
					if (shift >= 0)
					{
						offset += s << shift;
						if (shift == 0)
						{
							value = table[offset];
							// One-byte fields 0, 1, 6 and 7 stay signed; the others become 0 to
							// 255.
							if (field > 1 && field != 6 && field != 7)
								value &= 0xff;
						}
						else
						{
							// Two-byte fields are big-endian.
							value = (table[offset] & 0xff) << 8 | table[offset + 1] & 0xff;
						}
						offset += count - s << shift;
					}
					fieldValues[field] = (short)value;
				}

				sprites[s].readFields(fieldValues);
			}

		}
		catch (Exception exception)
		{
			sprites = null;
		}
		return sprites;
	}

	public static Image createImage(byte data[], int offset, int length)
	{
		prepare();
		Image image = Image.createImage(data, offset, length);
		prepare();
		return image;
	}

	public static Image getImage(int i)
	{
		return loadImage(i, null);
	}

	public static Image loadImage(int i, byte palette[])
	{
		return loader.loadImage(i, palette);
	}

	/**
	 * Exchanges the palette bytes in data with those in palette, so the array ends up holding the
	 * replaced bytes and a second call restores them. Read errors are ignored.
	 */
	public static void swapPalette(byte data[], int offset, byte palette[])
	{
		if (palette != null)
		{
			DataInputStream stream = newStream(data, offset, data.length - offset);
			try
			{
				int j = findPaletteChunk(stream);
				if (j != -1)
				{
					int k = 0;
					int l = offset + paletteOffset;
					while (k < palette.length)
					{
						byte saved = data[l];
						data[l++] = palette[k];
						palette[k++] = saved;
					}
				}
			}
			catch (Exception exception) { }
		}
	}

	public static byte[] loadPaletteChunk(int i)
	{
		return readPaletteChunk(i, openStream(i));
	}

	/**
	 * Reads the chunk data plus the 4-byte CRC after it; returns null when no palette chunk
	 * precedes the end chunk.
	 */
	private static byte[] readPaletteChunk(int i, DataInputStream stream)
	{
		byte bytes[] = null;
		try
		{
			int j = findPaletteChunk(stream);
			if (j >= 0)
			{
				bytes = new byte[j + 4];
				stream.readFully(bytes);
			}
		}
		catch (Exception exception) { }
		return bytes;
	}

	/**
	 * Skips the 8-byte signature. paletteOffset counts bytes up to the current chunk's data; each
	 * skip passes data plus CRC. For example, a first chunk of length 13 leaves 33, so the next
	 * chunk's data starts at 41. Returns the palette length, or −1.
	 */
	private static int findPaletteChunk(DataInputStream stream)
			throws IOException
	{
		stream.skipBytes(8);
		paletteOffset = 8;
		int i = -1;
		do
		{
			int length = stream.readInt();
			int tag = stream.readInt();
			paletteOffset += 8;
			// PLTE chunk
			if (1347179589 == tag)
			{
				i = length;
				break;
			}
			// IEND chunk
			if (1229278788 == tag)
				break;
			stream.skipBytes(length + 4);
			paletteOffset += length + 4;
		} while (true);
		return i;
	}

	public static byte[] getRawBytes(int i)
	{
		return loader.readEntry(i);
	}

	/**
	 * Marks the start where supported so callers can reset to it.
	 */
	public static DataInputStream openStream(int i)
	{
		DataInputStream stream = loader.openStream(i);
		if (stream.markSupported())
			stream.mark(0);
		return stream;
	}

	public static byte getFlag(int i)
	{
		return loader.flagOf(i);
	}

	public static void flushCache()
	{
		loader.reset();
	}

	public static void prepare()
	{
	}

	public static DataInputStream newStream(byte data[], int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

}
