import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads packed resource files "/RP{n}.rp": an index of entry sizes and
 * flags, optionally followed by the entries' data. An entry id carries its
 * file number above bit 10 and its entry index in the low 10 bits.
 */
public class ResourceLoader {
/**
 * Static, so every loader instance shares one current file, while sizes, flags and data belong to
 * each instance.
 */
protected static int currentChunk = -1;
/** whether the data section following the index is read */
protected boolean readsData;
/** whether entries come from the loaded data section instead of part files */
protected boolean inMemory;
/** per-entry sizes */
protected int[] sizes;
/** data section of the current file */
protected byte[] data;
/** per-entry flag bytes */
protected byte[] flags;
/** reusable filename builder, cleared between uses */
private static StringBuffer pathBuffer = new StringBuffer(8);

/**
 * Loads entry index as an Image; the palette is swapped into the entry's
 * data for the duration of the decode.
 */
public Image loadImage(int index, byte[] palette) {
	selectChunk(index);
	// Entry id 0x0C05 is file 3, entry 5; a file holds at most 1024 entries.
	index &= 0x3FF;
	byte[] data = dataOf(index);
	int offset = offsetOf(index);
	SpriteLoader.swapPalette(data, offset, palette);
	Image image = SpriteLoader.createImage(data, offset, sizes[index]);
	// The second swap restores the entry, which matters when data is the shared in-memory section.
	SpriteLoader.swapPalette(data, offset, palette);
	return image;
}

/**
 * Returns entry index as a fresh array of its exact length, reading it from
 * its part file if the data section is not loaded.
 */
public byte[] readEntry(int index) {
	selectChunk(index);
	index &= 0x3FF;
	SpriteLoader.prepare();
	byte[] buf = new byte[sizes[index]];
	// Copied so the caller never holds the shared section.
	if (inMemory) System.arraycopy(data, offsetOf(index), buf, 0, buf.length);
	else readInto(index, buf);
	return buf;
}

/** Reads entry index from its part file straight into the given buffer. */
protected void readInto(int index, byte[] buf) {
	DataInputStream stream = openResource(chunkPath(currentChunk, index));
	try {
		stream.readFully(buf, 0, buf.length);
	} catch (Exception e) {
		throw new RuntimeException(e.toString());
	} finally
	{
		try { stream.close(); } catch (Exception ignore) {}
	}
}

/** Returns a stream over the packed entry. */
public DataInputStream openStream(int index) {
	selectChunk(index);
	index &= 0x3FF;
	return SpriteLoader.newStream(dataOf(index), offsetOf(index), sizes[index]);
}

/** Byte offset of the given entry within the current data section. */
public int offsetOf(int index) {
	selectChunk(index);
	index &= 0x3FF;
	int offset = 0;
	// The offset is the sum of all earlier sizes. Without the in-memory section it stays 0,
	// because dataOf then returns the entry alone.
	if (inMemory) for (--index; index >= 0; index--) offset += sizes[index];
	return offset;
}

/** Returns the flags of the given entry. */
public byte flagOf(int index) {
	selectChunk(index);
	return flags[index &= 0x3FF];
}

/** Returns the packed data for an entry. When inMemory this is the whole
 *  data section and offsetOf must be added; otherwise it is the entry
 *  alone, read from its part file. */
public byte[] dataOf(int index) {
	selectChunk(index);
	return inMemory ? data : readEntry(index);
}

/**
 * Makes the file holding the given entry current, dropping the previous one
 * first.
 */
public void selectChunk(int index) {
	int chunk = index >> 10;
	// Ids below 1024 never trigger a load and use whatever file is current.
	if (chunk != 0 && chunk != currentChunk) {
		reset();
		// Skips negative ids, whose shifted file number is negative.
		if (chunk > 0) {
			try {
				SpriteLoader.prepare();
				DataInputStream stream = openChunk(chunk);
				if (stream != null) {
					try {
						readIndex(stream);
					} finally
					{
						stream.close();
					}
				}
				SpriteLoader.prepare();
				SpriteLoader.prepare();
			} catch (Exception ignore) {
				// Load failures are ignored.
			}
			// Must come after readIndex, which sets currentChunk to 0. A failed load still marks
			// the file current, so it is not retried while sizes stays null.
			currentChunk = chunk;
		}
	}
}

/** Subclass hook for clearing additional loaded data, called on reset. */
void onReset() {}

/**
 * Reads a file's index and stores it, unless the file is invalid. The index
 * starts with the type byte (0 = two-byte sizes, 1 = four-byte sizes).
 */
public boolean readIndex(DataInputStream stream) {
	reset();
	currentChunk = 0;
	try {
		// Shift binds looser than plus, so this is (1 + bit) << 1: 2 or 4 bytes per size.
		int byteCount = 1 + (stream.read() & 0x01) << 1;
		int nbytes = byteCount * stream.readUnsignedShort();
		byte[] buffer = new byte[nbytes];
		stream.readFully(buffer);

		// nbytes is reused as the entry count.
		sizes = new int[nbytes /= byteCount];
		for (int i = 0, index = 0; i < nbytes; i++)
		for (int shift = byteCount - 1; shift >= 0; shift--) sizes[i] |= (0xFF & buffer[index++]) << (shift << 3);
		flags = new byte[nbytes];
		stream.readFully(flags);
		if (readsData) {
			data = new byte[stream.readInt()];
			stream.readFully(data);
		}
		return true;
	} catch (Exception e) {
		// A bad file leaves the loader reset instead of half-filled.
		reset();
		return false;
	}
}

/** Makes the loader pristine, discarding loaded data. */
public void reset() {
	sizes = null;
	flags = null;
	data = null;
	currentChunk = -1;
	onReset();
	SpriteLoader.prepare();
}

/** Opens a packaged resource by path, or null if it does not exist. */
public DataInputStream openResource(String path) {
	InputStream stream = this.getClass().getResourceAsStream(path);
	return stream != null ? new DataInputStream(stream) : null;
}

/** Opens the file with the given number, with its data section loaded
 *  into memory. Null means no such resource. */
public DataInputStream openChunk(int chunk) {
	// These must be set before readIndex runs so that it also reads the data section.
	inMemory = true;
	readsData = true;
	return openResource(chunkPath(chunk, -1));
}

/** Builds the resource path for chunk index, optionally one named entry. */
protected String chunkPath(int chunk, int entry) {
	return buildPath(chunk, entry, null);
}

/** Builds "/RP{chunk}[part{entry}].{ext}"; entry == -1 omits the part and
 *  ext == null means "rp". */
protected String buildPath(int chunk, int entry, String ext) {
	// One buffer is shared by all loaders; each call returns its own String.
	pathBuffer.setLength(0);
	pathBuffer.append('/').append("RP");
	BaseMidlet.appendInt(pathBuffer, chunk);
	if (entry != -1) {
		pathBuffer.append("part");
		BaseMidlet.appendInt(pathBuffer, entry);
	}
	// For example "/RP3.rp" for a whole file, or "/RP3part5.rp" for entry 5.
	pathBuffer.append('.').append(ext != null ? ext : "rp");
	return pathBuffer.toString();
}
}
