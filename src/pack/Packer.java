/*
 * Builds the game's two resource containers from text sources. String tables, palettes, generated
 * flat-colour images with their frame tables, routes, MIDI sounds and three name lists are placed
 * in fixed slots of RP1's 441 entries, while RP2 gets nine empty entries. Each source is read
 * through records, each builder returns the bytes of one entry, and container writes the header of
 * sizes followed by all entries back to back. Slots left unfilled are written with size 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds RP1.rp and RP2.rp from the readable sources in src/pack, drawing placeholder art:
 * java Packer.java <source folder> <output folder>
 * Container (ResourceLoader.readIndex): u8 type 1 (u32 sizes), u16 count, sizes, a zero flag byte
 * per entry, s32 data length, the entries back to back. Entry index = id - 1024 (RP1), id - 2048 (RP2).
 */
public class Packer {

    static final String[] LANGUAGES = {"de", "en", "es", "fr", "it"};      // entries 1061-1065
    static final String[] SOUNDS = {"boo", "cheer", "end_theme", "kick", "ping", "theme",
            "training_theme", "victory", "whistle"};                          // entries 1453-1461

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // Fixed slots: 37 to 41 strings, 42 palettes, sheet tables from 47, images from 200,
        // routes at their id, sounds 429 to 437, name lists 438 to 440.
        byte[][] rp1 = new byte[441][];

        for (int i = 0; i < LANGUAGES.length; i++) {
            rp1[37 + i] = strings(src.resolve("strings/" + LANGUAGES[i] + ".txt"));
        }
        rp1[42] = palettes(records(src, "palettes.txt"));

        StringBuilder pngNames = new StringBuilder();
        StringBuilder pckNames = new StringBuilder();
        // Slots are handed out in file order, images.txt first, so reordering a source renumbers
        // entries; each sheet adds both a .pck and a .png1, and the name lists record that order.
        int png = 200;
        int pck = 47;
        for (String[] r : records(src, "images.txt")) {
            pngNames.append(r[0]).append(".png1\n");
            rp1[png++] = png(num(r[1]), num(r[2]), Integer.parseInt(r[3], 16));
        }
        for (String[] r : records(src, "sheets.txt")) {
            int frames = num(r[3]), sequences = num(r[4]);
            // More than 6 fields gives the sheet its own cell size (fields 6 and 7) and offset (8
            // and 9); otherwise its box (fields 1 and 2) is the cell with no offset. Field 5 is
            // the hex colour of the image, frames cells wide and sequences cells tall.
            boolean cell = r.length > 6;
            int w = num(r[cell ? 6 : 1]), h = num(r[cell ? 7 : 2]);
            pckNames.append(r[0]).append(".pck\n");
            rp1[pck++] = sheet(num(r[1]), num(r[2]), frames, sequences, w, h,
                    cell ? num(r[8]) : 0, cell ? num(r[9]) : 0);
            pngNames.append(r[0]).append(".png1\n");
            rp1[png++] = png(frames * w, sequences * h, Integer.parseInt(r[5], 16));
        }
        // Sheet tables must end before slot 200, where images begin, and images before slot 410.
        if (pck > 200 || png > 410) {
            throw new IllegalStateException("too many sheets or images");
        }

        List<String[]> routes = records(src, "routes.txt");
        // routes.txt comes in groups of 11 records: a header whose second field is the resource
        // id, then 10 runner lines.
        for (int i = 0; i < routes.size(); i += 11) {
            rp1[num(routes.get(i)[1]) - 1024] = route(routes.subList(i + 1, i + 11));
        }
        for (String[] r : records(src, "sounds.txt")) {
            // Slots follow the order of SOUNDS, not that of the file.
            rp1[429 + Arrays.asList(SOUNDS).indexOf(r[0])] = midi(r);
        }

        StringBuilder anims = new StringBuilder();
        for (String[] r : records(src, "anims.txt")) {
            anims.append(r[0]).append('\n');
        }
        rp1[438] = anims.toString().getBytes(StandardCharsets.US_ASCII);
        rp1[439] = pckNames.toString().getBytes(StandardCharsets.US_ASCII);
        rp1[440] = pngNames.toString().getBytes(StandardCharsets.US_ASCII);

        Files.createDirectories(out);
        Files.write(out.resolve("RP1.rp"), container(rp1));
        Files.write(out.resolve("RP2.rp"), container(new byte[9][]));   // fonts: empty, system font
    }

    /** The non-empty lines of a source file that are not comments, split at spaces. */
    static List<String[]> records(Path src, String name) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name))) {
            // Only lines with # in the first column are dropped; an indented # line is kept.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.trim().split("\\s+"));
            }
        }
        return records;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static byte[] container(byte[][] entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Example: entries of 3 bytes and null give 01, 0002, 00000003, 00000000, two zero flags,
        // 00000003, then the 3 bytes.
        o.writeByte(1);
        o.writeShort(entries.length);
        for (byte[] e : entries) {
            o.writeInt(e == null ? 0 : e.length);
            data.write(e == null ? new byte[0] : e);
        }
        o.write(new byte[entries.length]);
        o.writeInt(data.size());
        data.writeTo(o);
        return bytes.toByteArray();
    }

    /** 340 lines, each written with writeUTF; the text is kept verbatim. */
    static byte[] strings(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Limit -1 keeps empty lines and a final empty piece after a trailing newline, which count
        // then drops: "a\nb\n" gives a, b and an empty piece and counts 2.
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        if (count != 340) {
            throw new IllegalStateException(file + ": " + count + " lines, not 340");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (int i = 0; i < 340; i++) {
            // writeUTF prefixes each line with its encoded length in two bytes.
            o.writeUTF(lines[i]);
        }
        return bytes.toByteArray();
    }

    /** Records 0..highest id, each u8 n then n RGB triples. */
    static byte[] palettes(List<String[]> records) {
        // Ids absent from the file are filled with a one-field placeholder, written as a count of
        // zero; a repeated id keeps its last record. The 17-field limit is the id plus 16 colours.
        List<String[]> byId = new ArrayList<>();
        for (String[] r : records) {
            while (byId.size() <= num(r[0])) {
                byId.add(new String[] {""});
            }
            if (r.length > 17) {
                throw new IllegalStateException("palette " + r[0] + " has more than 16 colours");
            }
            byId.set(num(r[0]), r);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String[] r : byId) {
            o.write(r.length - 1);
            for (int i = 1; i < r.length; i++) {
                int rgb = Integer.parseInt(r[i], 16);
                // write keeps the low 8 bits, so the shifts emit red, green and blue in turn.
                o.write(rgb >> 16);
                o.write(rgb >> 8);
                o.write(rgb);
            }
        }
        return o.toByteArray();
    }

    /** A .pck frame table: the box, then per sequence and frame its cell in the grid. */
    static byte[] sheet(int boxW, int boxH, int frames, int sequences, int w, int h, int offX, int offY)
            throws IOException {
        // Frame f of sequence s sits at (f × w, s × h) with size w × h, so the generated frames ×
        // w by sequences × h image covers every cell. Counts and cell sizes are single bytes, and
        // the offset is written y before x.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(boxW);
        o.writeShort(boxH);
        o.writeByte(frames);
        o.writeByte(sequences);
        for (int s = 0; s < sequences; s++) {
            for (int f = 0; f < frames; f++) {
                o.writeShort(f * w);
                o.writeShort(s * h);
                o.writeByte(w);
                o.writeByte(h);
                o.writeShort(offY);
                o.writeShort(offX);
            }
        }
        return bytes.toByteArray();
    }

    /** A flat-colour 8-bit indexed PNG; PLTE entry 0 is the colour, the other 63 black. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", header.toByteArray());
        // 192 bytes are 64 RGB entries; every pixel uses index 0, so only the first shows.
        byte[] plte = new byte[192];
        plte[0] = (byte) (rgb >> 16);
        plte[1] = (byte) (rgb >> 8);
        plte[2] = (byte) rgb;
        chunk(o, "PLTE", plte);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            z.write(new byte[(width + 1) * height]);   // filter byte 0 and index 0 on every row
        }
        chunk(o, "IDAT", pixels.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Chunk layout: length, type, data, then the CRC32 of type and data; the int cast keeps the
     * checksum's low 32 bits.
     */
    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] tag = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(tag);
        crc.update(data);
        o.writeInt(data.length);
        o.write(tag);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** s8 set count 3: set 0 empty, set 1 home runners, set 2 away runners; node s16 x, s16 y, u8 action. */
    static byte[] route(List<String[]> runners) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Set 0 has no runners; the 10 runner lines form two sets of 5, each preceded by its
        // count.
        o.writeByte(3);
        o.writeByte(0);
        for (int i = 0; i < 10; i++) {
            if (i % 5 == 0) {
                o.writeByte(5);
            }
            o.writeByte(runners.get(i).length);
            for (String node : runners.get(i)) {
                // A node is x,y or x,y,action; appending ",0" supplies action 0 when it is absent,
                // and only the first three fields are read, so "12,-5" becomes 12, -5, 0.
                String[] v = (node + ",0").split(",");
                o.writeShort(num(v[0]));
                o.writeShort(num(v[1]));
                o.writeByte(num(v[2]));
            }
        }
        return bytes.toByteArray();
    }

    /** A type-0 MIDI file, 96 ticks a quarter note: tempo, program, then the notes one after another. */
    static byte[] midi(String[] r) throws IOException {
        // A negative program plays the notes on channel 9 with no program change. Field 2 is beats
        // per minute: 120 gives a tempo of 500000 microseconds per quarter.
        int program = num(r[1]);
        int channel = program < 0 ? 9 : 0;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int tempo = 60000000 / num(r[2]);
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        if (program >= 0) {
            track.write(new byte[] {0, (byte) (0xC0 | channel), (byte) program});
        }
        int delay = 0;
        for (int i = 3; i < r.length; i++) {
            String[] note = r[i].split(":");
            // Lengths are in sixteenths, 24 ticks each at 96 per quarter; "-" rests only add to
            // the delay before the next note.
            int ticks = num(note[1]) * 24;
            if (note[0].equals("-")) {
                delay += ticks;
                continue;
            }
            int octave = note[0].charAt(note[0].length() - 1) - '0';
            // Octave o starts at key 12(o+1) and the letter's place in the spaced string is its
            // semitone, so C4 is 60, A4 is 69 and C#4 is 61.
            int key = 12 * (octave + 1) + "C D EF G A B".indexOf(note[0].charAt(0)) + (note[0].indexOf('#') > 0 ? 1 : 0);
            varLength(track, delay);
            track.write(new byte[] {(byte) (0x90 | channel), (byte) key, 100});
            varLength(track, ticks);
            track.write(new byte[] {(byte) (0x80 | channel), (byte) key, 0});
            delay = 0;
        }
        // Any trailing rest becomes the delta before the end-of-track event.
        varLength(track, delay);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("MThd");
        // Header: length 6, format 0, one track, 96 ticks per quarter.
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(track.size());
        track.writeTo(o);
        return bytes.toByteArray();
    }

    /**
     * MIDI variable-length number: 7 bits per byte, top bit set on all but the last, up to four
     * bytes. 200 stops the search at shift 7, then writes 0x81 and 0x48.
     */
    static void varLength(ByteArrayOutputStream o, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            o.write(0x80 | (value >> shift) & 0x7F);
        }
        o.write(value & 0x7F);
    }
}
