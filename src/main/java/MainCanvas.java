/*
 * Runs the game as one canvas. Each stepGame call checks the screen width, calls runFrame and
 * turns polled keys into the heldKeys and pressedKeys bitmasks; runFrame only does work once 62 ms
 * have passed. The int state picks what a frame does: 0 steps a loader, 1 runs the boot screens, 2
 * drives the current menu and 3 the current scene. startLoading and cancelLoading pass through
 * state 0 and back. Alongside sit fixed-point maths with 8 fraction bits and 256 angle steps per
 * turn, palette-swapped PNG loading, a player sprite cache, and random simulation of match
 * statistics and cup rounds.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class MainCanvas extends MusicPlayer implements LookupTables {

    public boolean dirty = false;

    /**
     * Time left before stageDeadline when hideGame paused the game; runFrame adds it to the new
     * frame time on resume.
     */
    private long pauseOffset;

    /**
     * Set by showGame during the timed splash stages so the next frame restarts the splash timer
     * from pauseOffset.
     */
    private boolean resumeFlag;

    /**
     * Set by startMinigame; nothing in this class clears it.
     */
    public static boolean minigameStarted;

    /**
     * Replaced by the Num-Hi-Scores application property when that is present.
     */
    public static int numHiScores = 5;

    /**
     * True only when Split-Hi-Scores is "true" and more than one score is kept.
     */
    public static boolean splitHiScores = false;

    /**
     * Whether the width was not 240 on the last step; visibility changes are reported only when
     * this flips.
     */
    private boolean wrongSize;

    /**
     * Blocks new key presses while the width is wrong; releases still go through, so held bits can
     * still be cleared.
     */
    private boolean offScreen;

    private boolean hidden;

    private boolean active;

    /**
     * CRC-32 lookup table, built on first use by crc32.
     */
    static int[] crcTable;

    MIDlet midlet;

    Display display;

    Graphics graphics;

    /**
     * 240 by 302 off-screen image that frames are drawn into and paintGame copies to the screen.
     */
    Image backBuffer;

    public static String catalogUrl = null;

    /**
     * True only when the catalog property is present and not empty.
     */
    public static boolean catalogEnabled = false;

    MenuScreens menuScreen;

    /**
     * Scene that gets input and is painted in state 3; a stadium scene is built here during the
     * startup load.
     */
    StadiumScene currentMode;

    boolean singlePlayer;

    int rewardLevel;

    boolean showModeHint;

    MessagePanel hud;

    /**
     * Saved settings, language code, cup progress and team table; created in the first load step,
     * so it is null before that.
     */
    TourneyStore prefs;

    Random random;

    long freeMemStart;

    /**
     * Top-level mode: 0 loading, 1 boot screens, 2 menus, 3 a playing scene.
     */
    int state;

    /**
     * State to return to when loading ends; set by startLoading and reset to -1 by cancelLoading.
     */
    int previousState;

    /**
     * State seen on the previous frame, compared with state to fire onStateExited and
     * onStateEntered.
     */
    int lastState;

    /**
     * Boot step: 0 language list, 1 sound question, 3 and 4 timed splash screens, 5 once the main
     * menu is opened.
     */
    int bootStage;

    /**
     * How many keys of the hidden six-key sequence have been entered in boot stage 1.
     */
    int hatmanStep;

    /**
     * -1 until the first game, 0 to 8 for minigames 'A' to 'I', 9 for a match; it indexes
     * GameConstants.frameCounts.
     */
    int mode;

    int frameCount;

    /**
     * Counts pumpLoadingFrame calls during a load; reset by startLoading.
     */
    int idleTicks;

    /**
     * Frame count for the scene being loaded, or -1 for the startup load.
     */
    int loadTarget;

    /**
     * 1-based row in the language list during boot stage 0.
     */
    int selectedLang = 1;

    /**
     * 0 for the startup load stepped by runLoadStep, 1 for a scene load stepped by the scene's
     * loadAssets.
     */
    int loadType;

    /**
     * Step counter of the current load; -1 before the first updateLoading call.
     */
    int loadStep;

    /**
     * Flips between 0 and 1 on each scene-loading paint to swap the prompt's font.
     */
    int loadAnimFrame;

    /**
     * Index of the tip string shown while a scene loads, 217 to 219.
     */
    int loadTextIndex;

    /**
     * strings[1] while loading; strings[13] once a scene load has finished and waits for a key.
     */
    String loadText;

    /**
     * Clock reading from the previous runFrame call; frameDelta is measured against it before a
     * new reading is taken.
     */
    long nowMillis;

    long frameDelta;

    /**
     * Time at which the current timed boot splash ends.
     */
    long stageDeadline;

    /**
     * End of the visible half of the blinking prompt in drawMessageAt.
     */
    long messageUntil;

    /**
     * Earliest time pumpLoadingFrame may repaint again.
     */
    long nextRepaint;

    /**
     * Time of the last accepted frame; this is the time handed to handleInput.
     */
    static long frameTime;

    /**
     * Milliseconds spent in handleInput on the last frame; maxDrawTime keeps the largest.
     */
    public static long drawTime;

    /**
     * Start time of paintFrame, replaced by its duration once painting ends.
     */
    public static long frameStart;

    public static long serviceTime;

    public static long maxDrawTime;

    public static long maxFrameTime;

    boolean running;

    /**
     * Set by hideGame and cleared by showGame; while set, runFrame only sleeps.
     */
    boolean paused;

    boolean justResumed;

    boolean scenePaused;

    boolean drawnOnce;

    boolean loadDone;

    TextRenderer fontSmall;

    TextRenderer fontLarge;

    TextRenderer fontTitle;

    TextRenderer fontMenu;

    TextRenderer fontSelected;

    TextRenderer fontLight;

    TextRenderer fontDefault;

    Image splashImage;

    /**
     * Frame index into softKeys for each soft key; 7 leaves a key blank, and 8 also blanks the
     * left key.
     */
    byte leftSoftKey;

    byte rightSoftKey;

    Animation softKeys;

    boolean dataReset;

    public static String[] strings;

    /**
     * Sprite cache indexed by size (0 small, 1 normal, 2 large), then action * 8 + direction for
     * 19 actions, then colour slot 0 to 7, where slot 7 holds sheets without a palette swap.
     */
    PlayerSprite[][][] playerSprites = new PlayerSprite[3][152][8];

    TripleCounter playerTeam;

    TripleCounter opponentTeam;

    /**
     * Team table indexes of the remaining cup pairings, taken in pairs; the player's pairing is at
     * the front.
     */
    Vector cupQueue = new Vector();

    String language;

    /**
     * Two-letter code that skips the language menu, from Force-Locale or from a single-entry
     * language list.
     */
    String forcedLocale;

    Sprite[] ballSprites = new Sprite[3];

    Animation loadingBounce;

    Animation playerIdleShadow;

    Animation playerIdleSmShadow;

    Image loadingBackground;

    /**
     * Banner position in fixed point, or null when no banner is shown.
     */
    TweenPoint slideBanner;

    String version;

    static Vector bannerList = new Vector();

    static Vector messageList = new Vector();

    boolean auxFlag;

    long loadStartTime;

    /**
     * Image names in resource order; createImage adds the index to 1224.
     */
    public static String[] imageNames;

    public static String[] paletteNames;

    public static String[] animNames;

    /**
     * Set by the first paintLoading call; until then a hide event also stops sound, ends the run
     * and destroys the menus.
     */
    boolean loaded = false;

    Vector langList;

    boolean redraw;

    // Each name resource is a newline-separated list; carriage returns are skipped.
    static {
        // Only text ended by a line feed becomes an entry, and an entry's position in imageNames
        // is the offset createImage adds to its base resource.
        byte imageListData[] = SpriteLoader.getRawBytes(1464);
        StringBuffer buffer = new StringBuffer();
        // Scratch array shared by all three lists, so each list may hold at most 250 lines.
        String lines[] = new String[250];
        int i = 0;
        for(int j = 0; j < imageListData.length; j++)
            if(imageListData[j] == 10 || imageListData[j] == 13) {
                if(imageListData[j] == 10) {
                    lines[i] = buffer.toString();
                    buffer.delete(0, buffer.length());
                    i++;
                }
            }
            else {
                buffer.append((char)imageListData[j]);
            }

        // Copies exactly i entries, so the array length equals the number of lines read.
        imageNames = new String[i];
        for(int k = 0; k < i; k++)
            imageNames[k] = lines[k];

        // The same StringBuffer is reused; it is emptied at each line feed.
        byte paletteListData[] = SpriteLoader.getRawBytes(1463);
        i = 0;
        for(int l = 0; l < paletteListData.length; l++)
            if(paletteListData[l] == 10 || paletteListData[l] == 13) {
                if(paletteListData[l] == 10) {
                    lines[i] = buffer.toString();
                    buffer.delete(0, buffer.length());
                    i++;
                }
            }
            else {
                buffer.append((char)paletteListData[l]);
            }

        paletteNames = new String[i];
        for(int i1 = 0; i1 < i; i1++)
            paletteNames[i1] = lines[i1];

        byte animListData[] = SpriteLoader.getRawBytes(1462);
        i = 0;
        for(int j1 = 0; j1 < animListData.length; j1++)
            if(animListData[j1] == 10 || animListData[j1] == 13) {
                if(animListData[j1] == 10) {
                    lines[i] = buffer.toString();
                    buffer.delete(0, buffer.length());
                    i++;
                }
            }
            else {
                buffer.append((char)animListData[j1]);
            }

        animNames = new String[i];
        for(int k1 = 0; k1 < i; k1++)
            animNames[k1] = lines[k1];

    }

    /**
     * Converts a whole number to fixed point with 8 fraction bits: toFixed(3) is 768.
     */
    static int toFixed(int i) {
        return i <<= 8;
    }

    /**
     * Drops the 8 fraction bits; the arithmetic shift rounds toward negative infinity, so
     * fromFixed(-1) is -1.
     */
    static int fromFixed(int i) {
        return i >>= 8;
    }

    /**
     * Fixed-point product done in long, so larger operands do not overflow before the shift.
     */
    static long mulFixed(long l, long l1) {
        return l1 * l >> 8;
    }

    /**
     * Fixed-point product in int: 384 (1.5) times 512 (2.0) is 196608, shifted down to 768 (3.0);
     * the raw product must fit in 32 bits.
     */
    static int mulFixedInt(int i, int j) {
        return j * i >> 8;
    }

    /**
     * Fixed-point quotient: (768 << 8) / 512 is 384, so 3.0 / 2.0 gives 1.5; j must not be zero.
     */
    static int divFixed(int i, int j) {
        return (i << 8) / j;
    }

    static long divFixedLong(long l, long l1) {
        return (l << 8) / l1;
    }

    // Newton iteration on 8.8 fixed point values.
    static int sqrtFixed(int i) {
        // Takes a whole number and returns its square root in fixed point. For 16, l is 4096, the
        // first guess is 2176, and the steps give 1328, 1058, then 1024 (4.0), where it stays.
        long l = (long)i << 8;
        long l1 = l + 256L >> 1;
        for(int j = 0; j < 8; j++)
            l1 = l1 + divFixedLong(l, l1) >> 1;

        return (int)l1;
    }

    /**
     * Returns the index, 0 to 63, of the tanTable entry nearest to |i|, a fixed-point ratio, as an
     * angle within a quarter turn of 64 steps. The scan stops at the first entry farther away than
     * the one before, so it relies on the table rising.
     */
    static int angleIndex(int i) {
        int j = 0;
        int k = 0x7fffffff;
        int l = Math.abs(i);
        for(int i1 = 0; i1 < 64; i1++) {
            int j1 = Math.abs(l - tanTable[i1]);
            if(j1 >= k)
                break;
            k = j1;
            j = i1;
        }

        return j;
    }

    /**
     * Angles use 256 steps per turn; masking with 0xff wraps any int, so -1 reads entry 255.
     */
    static int sinFixed(int i) {
        return sineTable[0xff & i];
    }

    /**
     * Cosine is read as the sine a quarter turn (64 steps) ahead: cosFixed(0) reads sineTable[64].
     */
    static int cosFixed(int i) {
        return sineTable[0xff & 64 - i];
    }

    /**
     * Direction from one point to another in 256-step units, with screen y growing downward.
     * Straight up gives 64, straight down 192 and equal points 0. Otherwise the quarter-turn index
     * of |dy| / |dx| is moved into its quadrant: up-right gives 256 minus it, up-left 128 plus it,
     * down-left 128 minus it, and down-right keeps it.
     */
    static int angleBetween(TweenPoint from, TweenPoint to) {
        int fromX = from.x;
        int fromY = from.y;
        int toX = to.x;
        int toY = to.y;
        int dx = Math.abs(fromX - toX);
        if(dx == 0)
            if(toY > fromY)
                return 192;
            else
            if(toY < fromY)
                return 64;
            else
                return 0;
        int angle = angleIndex(divFixed(Math.abs(fromY - toY), dx));
        if(toX >= fromX && toY <= fromY)
            angle = 256 - angle;
        else
        if(toX < fromX && toY <= fromY)
            angle += 128;
        else
        if(toX < fromX && toY > fromY)
            angle = 128 - angle;
        // The mask turns 256, from a target level and to the right, into 0.
        return angle & 0xff;
    }

    /**
     * Same quadrant mapping as angleBetween for a vector (i, j); a zero i gives 192 when j >= 0
     * and 64 otherwise, so (0, 0) gives 192.
     */
    static int angleOf(int i, int j) {
        if(i != 0) {
            int k = angleIndex(divFixed(j, i));
            if(i > 0 && j <= 0)
                k = 256 - k;
            else
            if(i < 0 && j <= 0)
                k += 128;
            else
            if(i < 0 && j > 0)
                k = 128 - k;
            return 0xff & k;
        }
        return j >= 0 ? 192 : 64;
    }

    /**
     * Keeps j within i to k: clamp(0, 300, 240) is 240 and clamp(0, -5, 240) is 0.
     */
    static int clamp(int i, int j, int k) {
        return Math.min(k, Math.max(i, j));
    }

    /**
     * Tests contact of two bodies on the x-z plane using whole-unit distance. Contact is reported
     * when that distance is below twice i plus j, so i = 3 and j = 4 give contact under 10. With
     * flag set, bounce changes the first body only.
     */
    static boolean collide(Body3D body, Body3D other, int i, int j, boolean flag) {
        boolean flag1 = false;
        int k = i + j;
        int l = fromFixed(body.x - other.x);
        int i1 = fromFixed(body.z - other.z);
        int j1 = l * l + i1 * i1;
        int k1 = fromFixed(sqrtFixed(j1));
        if(k1 - k < i) {
            flag1 = true;
            if(flag)
                bounce(body, other, i, j, j1, l, i1);
        }
        return flag1;
    }

    /**
     * Splits velocities along the unit normal from other to body and along its tangent, then gives
     * body the other body's normal component plus its own tangential one; other is left unchanged.
     * k is the squared whole-unit distance, and l and i1 are the whole-unit offsets.
     */
    static void bounce(Body3D body, Body3D other, int i, int j, int k, int l, int i1) {
        int j1 = body.vx;
        int k1 = body.vz;
        int l1 = other.vx;
        int i2 = other.vz;
        int j2 = sqrtFixed(k);
        // When the centres coincide the normal is zero, so both projections, and with them the new
        // velocity, come out as zero.
        int k2 = j2 == 0 ? 0 : divFixed(toFixed(l), j2);
        int l2 = j2 == 0 ? 0 : divFixed(toFixed(i1), j2);
        int i3 = l2;
        int j3 = -i3;
        int k3 = k2;
        int l3 = mulFixedInt(l1, k2) + mulFixedInt(i2, l2);
        int i4 = mulFixedInt(j1, j3) + mulFixedInt(k1, k3);
        body.vx = mulFixedInt(l3, k2) + mulFixedInt(i4, j3);
        body.vz = mulFixedInt(l3, l2) + mulFixedInt(i4, k3);
        // Push the first body out of the overlap, away from the midpoint.
        int j4 = 1 + (i + j >> 1);
        int k4 = body.x + other.x >> 1;
        int l4 = body.z + other.z >> 1;
        int i5 = fromFixed(body.x);
        int j5 = fromFixed(body.z);
        int k5 = fromFixed(other.x);
        int l5 = fromFixed(other.z);
        // Adding 128, half a turn, flips the direction so the offset from the midpoint points from
        // other toward body.
        int i6 = angleBetween(new TweenPoint(i5, j5), new TweenPoint(k5, l5));
        i6 += 128;
        body.x = k4 + j4 * cosFixed(i6);
        body.z = l4 + j4 * sinFixed(i6);
    }

    /**
     * Draws one horizontal line per row, blending each RGB channel linearly from c0 at the top.
     * Row r of h gets c0 + r * (c1 - c0) / h, so the bottom row stops one step short of c1: black
     * to 0xff0000 over 4 rows gives red 0, 63, 127 and 191. Lines span x to x + w inclusive, and h
     * <= 0 draws nothing, so the division never runs with zero.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c0, int c1) {
        int i = y;
        int j = y + h;
        int k = c0 >> 16 & 0xff;
        int l = c0 >> 8 & 0xff;
        int i1 = c0 & 0xff;
        int j1 = c1 >> 16 & 0xff;
        int k1 = c1 >> 8 & 0xff;
        int l1 = c1 & 0xff;
        int i2 = j - y;
        for(y = i; y < j; y++) {
            // The addition happens before the shift, which puts the blended red in bits 16 to 23.
            int j2 = k + ((y - i) * (j1 - k)) / i2 << 16;
            int k2 = l + ((y - i) * (k1 - l)) / i2 << 8;
            int l2 = i1 + ((y - i) * (l1 - i1)) / i2;
            g.setColor(j2 | k2 | l2);
            g.drawLine(x, y, x + w, y);
        }

    }

    /**
     * Accepts the five two-letter codes that have string resources, plus "menu"; null gives false.
     */
    static boolean isSupportedLanguage(String s) {
        if(s == null)
            return false;
        return s.equals("en") || s.equals("fr") || s.equals("it") || s.equals("de") ||
               s.equals("es") ||
               s.equals("menu");
    }

    /**
     * Looks up name + ".png1" in imageNames, ignoring case, and loads resource 1224 plus its
     * index; a name not in the list leaves the index at 0. A garbage collection runs first, and up
     * to 10 attempts are made while getImage returns null.
     */
    public static Image createImage(String s) {
        System.gc();
        Image image = null;
        int i = 0;
        String s1 = (new StringBuffer()).append(s).append(".png1").toString();
        int j = 0;
        do {
            if(j >= 10)
                break;
            if(image != null)
                break;
            for(int k = 0; k < imageNames.length; k++)
                if(imageNames[k].equalsIgnoreCase(s1)) {
                    i = k;
                    break;
                }

            if(i == 0)
                System.out.println("");
            image = SpriteLoader.getImage(1224 + i);
            j++;
        } while(true);
        return image;
    }

    /**
     * Reads the resource twice: first byte by byte to count its length, then from a fresh stream
     * into an array of exactly that size. Any exception, or running out of memory, gives null.
     */
    static byte[] readResource(int i) {
        try {
            DataInputStream stream = SpriteLoader.openStream(i);
            int j = 0;
            do
                if(stream.read() == -1)
                    break;
            while(++j != 0);
            stream = null;
            stream = SpriteLoader.openStream(i);
            byte data[] = new byte[j];
            stream.readFully(data, 0, j);
            return data;
        }
        catch(Exception exception) {
            System.out.println(exception);
        }
        catch(OutOfMemoryError e) {
            return null;
        }
        return null;
    }

    // Rewrites the PLTE chunk of the PNG with the given colours and fixes its CRC.
    public static Image loadImageWithPalette(String s, int colors[]) {
        // With colours, finds the resource index as createImage does, reads the bytes, writes the
        // colours into the palette chunk and decodes the result. Without colours it defers to
        // createImage. Up to 10 attempts are made while the result is null.
        Image image = null;
        for(int i = 0; i < 10 && image == null; i++)
            if(colors != null) {
                System.gc();
                int j = 0;
                for(int l = 0; l < imageNames.length; l++)
                    if(imageNames[l].equalsIgnoreCase((new StringBuffer()).append(s).append(".png1").toString())) {
                        j = l;
                        break;
                    }

                int l = 1224 + j;
                System.gc();
                byte palInfo[] = SpriteLoader.loadPaletteChunk(l);
                System.out.println((new StringBuffer()).append("palInfo.length ").append(palInfo.length).toString());
                int k = 0;
                byte png[] = readResource(l);
                System.out.println((new StringBuffer()).append("data length ").append(png.length).append(" colarray length ").append(colors.length).toString());
                k = 0;
                // Finds the first match of the chunk type; the chunk's 4-byte big-endian length
                // sits just before it, so k marks the start of the chunk.
                for(int i1 = 0; i1 < png.length - 4; i1++)
                    if(png[i1 + 0] == 80 && png[i1 + 1] == 76 && png[i1 + 2] == 84 && png[i1 + 3] == 69) {
                        k = i1 - 4;
                        break;
                    }

                // Chunk data length from the big-endian length field; data starts 8 bytes after k
                // (length plus type), and the CRC follows the data.
                int j1 = ((png[k + 0] & 0xff) << 24) + ((png[k + 1] & 0xff) << 16) + ((png[k + 2] & 0xff) << 8) + (png[k + 3] & 0xff);
                int k1 = k + 8;
                int l1 = k1 + j1;
                // Each colour becomes three bytes, R, G and B, so a 16-colour palette fills 48
                // bytes; colors.length * 3 must not exceed the chunk length.
                for(int i2 = 0; i2 < colors.length; i2++) {
                    int j2 = k1 + 3 * i2;
                    int k2 = colors[i2];
                    png[j2++] = (byte)(k2 >> 16);
                    png[j2++] = (byte)(k2 >> 8);
                    png[j2++] = (byte)k2;
                }

                // The PNG CRC covers type and data, hence the start 4 bytes before the data and
                // the length plus 4. crc32 returns the register before its final inversion, so it
                // is inverted here and then stored big-endian.
                int l2 = ~crc32(png, k1 - 4, j1 + 4);
                png[l1 + 0] = (byte)(l2 >> 24);
                png[l1 + 1] = (byte)(l2 >> 16);
                png[l1 + 2] = (byte)(l2 >> 8);
                png[l1 + 3] = (byte)(l2 >> 0);
                image = decodeImage(png);
                if(image == null) {
                    System.gc();
                    System.out.println((new StringBuffer()).append("error: imageID: ").append(s).toString());
                }
            } else {
                image = createImage(s);
                if(image == null) {
                    System.gc();
                    System.out.println((new StringBuffer()).append("error: imageID: ").append(s).toString());
                }
            }

        return image;
    }

    /**
     * r is the radius: the bounding box is 2r wide and tall and centred on (x, y).
     */
    public static void fillCircle(Graphics g, int x, int y, int r) {
        g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    /**
     * Any exception while decoding gives null, which the callers above treat as a failed attempt.
     */
    static Image decodeImage(byte data[]) {
        Image image = null;
        try {
            image = SpriteLoader.createImage(data, 0, data.length);
        }
        catch(Exception e) {
            return null;
        }
        return image;
    }

    /**
     * Builds the standard reflected CRC-32 table for polynomial 0xedb88320, the one PNG uses.
     */
    static void initCrcTable() {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++) {
            int j = i;
            for(int k = 8; k > 0; k--)
                if((j & 1) == 1)
                    j = j >>> 1 ^ 0xedb88320;
                else
                    j >>>= 1;

            crcTable[i] = j;
        }

    }

    /**
     * Runs the table-driven CRC over length bytes from offset, starting from all ones; the caller
     * applies the final inversion. The & 0xff keeps sign-extended bytes inside the table's 256
     * entries.
     */
    static int crc32(byte data[], int offset, int length) {
        int pos = offset;
        int crc = 0xffffffff;
        if(crcTable == null)
            initCrcTable();
        for(; length-- != 0; crc = crcTable[(crc ^ data[pos++]) & 0xff] ^ crc >>> 8);
        return crc;
    }

    /**
     * Sleeps, then yields; an interruption only ends the wait early.
     */
    static void sleep(long l) {
        try {
            Thread.sleep(l);
            Thread.yield();
            return;
        }
        catch(Exception e) {
            return;
        }
    }

    /**
     * Starts inactive and not hidden; most set-up waits for onAppEvent(0).
     */
    MainCanvas(MIDlet midlet) {
        super(midlet);
        active = false;
        hidden = false;
    }

    /**
     * Puts the canvas in boot state 1 with both soft keys blank (7). mode starts at -1, so the
     * first startMinigame always clears the sprite cache.
     */
    void init() {
        System.gc();
        freeMemStart = Runtime.getRuntime().freeMemory();
        midlet = super.midlet;
        display = Display.getDisplay(midlet);
        running = true;
        state = 1;
        rightSoftKey = 7;
        leftSoftKey = 7;
        frameTime = System.currentTimeMillis();
        nowMillis = System.currentTimeMillis();
        mode = -1;
        random = new Random();
        playerTeam = new TripleCounter(this);
    }

    /**
     * Fills the nine slots of the sound player. The slot number is the id later given to
     * playSoundIfOn; slot 0 is the one started looped after the splash screens.
     */
    public void registerSounds() {
        super.sequencer = new SoundPlayer(this, 9);
        soundPlayer = (SoundPlayer)super.sequencer;
        super.sequencer.registerSound(0, 1458, -1, 0);
        super.sequencer.registerSound(1, 1459, -1, 0);
        super.sequencer.registerSound(2, 1460, 1, 0);
        super.sequencer.registerSound(3, 1456, 1, 0);
        super.sequencer.registerSound(4, 1453, 1, 0);
        super.sequencer.registerSound(5, 1454, 1, 0);
        super.sequencer.registerSound(6, 1457, 1, 0);
        super.sequencer.registerSound(7, 1461, 1, 0);
        super.sequencer.registerSound(8, 1455, -1, 0);
    }

    /**
     * Event 0 sets up the canvas and sounds. Event 1 pauses through hideGame and, if no loading
     * screen has been drawn yet, also stops sound, ends the run and destroys the menus. Event 2
     * resumes through showGame. Event 5 resumes sound only outside scenes, when the screen fits
     * and no scene is paused. Event 3 ends the run. Every event is then passed to the superclass.
     */
    public void onAppEvent(int eventId) {
        if(eventId == 0) {
            init();
            registerSounds();
        } else
        if(eventId == 1) {
            if(!loaded) {
                stop();
                running = false;
                MenuScreens.destroy();
                if(!wrongSize)
                    onVisibilityChange(3);
            }
            hideGame();
            hidden = false;
        } else
        if(eventId == 2)
            showGame();
        else
        if(eventId == 5) {
            if(!offScreen && !scenePaused && state != 3)
                resumeSoundIfOn();
        } else
        if(eventId == 3)
            running = false;
        super.onAppEvent(eventId);
    }

    /**
     * One tick: poll events, end the previous frame, check the width, run a frame, then forward at
     * most one press and one release. The layout is fixed at 240 pixels wide;
     * onVisibilityChange(1) fires when the width first stops matching and (2) when it matches
     * again.
     */
    public void stepGame() {
        pollEvents();
        endFrame();
        if(240 != getWidth()) {
            if(!wrongSize) {
                offScreen = true;
                onVisibilityChange(1);
            }
            wrongSize = true;
            offScreen = true;
        } else {
            if(wrongSize)
                onVisibilityChange(2);
            wrongSize = false;
            offScreen = false;
        }
        runFrame();
        handleKeyPress();
        handleKeyRelease();
    }

    /**
     * Checks the supported key codes in a fixed priority order and forwards only the first one
     * pressed, so two keys pressed on the same tick yield one event. Nothing is forwarded while
     * the width is wrong.
     */
    public void handleKeyPress() {
        int i = 0;
        if(offScreen)
            return;
        if(isKeyPressed((byte)27))
            i = 27;
        else
        if(isKeyPressed((byte)29))
            i = 29;
        else
        if(isKeyPressed((byte)8))
            i = 8;
        else
        if(isKeyPressed((byte)1))
            i = 1;
        else
        if(isKeyPressed((byte)6))
            i = 6;
        else
        if(isKeyPressed((byte)2))
            i = 2;
        else
        if(isKeyPressed((byte)5))
            i = 5;
        else
        if(isKeyPressed((byte)16))
            i = 16;
        else
        if(isKeyPressed((byte)17))
            i = 17;
        else
        if(isKeyPressed((byte)18))
            i = 18;
        else
        if(isKeyPressed((byte)19))
            i = 19;
        else
        if(isKeyPressed((byte)20))
            i = 20;
        else
        if(isKeyPressed((byte)21))
            i = 21;
        else
        if(isKeyPressed((byte)22))
            i = 22;
        else
        if(isKeyPressed((byte)23))
            i = 23;
        else
        if(isKeyPressed((byte)24))
            i = 24;
        else
        if(isKeyPressed((byte)25))
            i = 25;
        else
        if(isKeyPressed((byte)10))
            i = 10;
        else
        if(isKeyPressed((byte)3))
            i = 3;
        if(i != 0)
            pressKey(i);
    }

    /**
     * Same priority scan for releases, but without the width check, so bits set before the screen
     * changed are still cleared.
     */
    public void handleKeyRelease() {
        int i = 0;
        if(isKeyReleased((byte)27))
            i = 27;
        else
        if(isKeyReleased((byte)29))
            i = 29;
        else
        if(isKeyReleased((byte)8))
            i = 8;
        else
        if(isKeyReleased((byte)1))
            i = 1;
        else
        if(isKeyReleased((byte)6))
            i = 6;
        else
        if(isKeyReleased((byte)2))
            i = 2;
        else
        if(isKeyReleased((byte)5))
            i = 5;
        else
        if(isKeyReleased((byte)16))
            i = 16;
        else
        if(isKeyReleased((byte)17))
            i = 17;
        else
        if(isKeyReleased((byte)18))
            i = 18;
        else
        if(isKeyReleased((byte)19))
            i = 19;
        else
        if(isKeyReleased((byte)20))
            i = 20;
        else
        if(isKeyReleased((byte)21))
            i = 21;
        else
        if(isKeyReleased((byte)22))
            i = 22;
        else
        if(isKeyReleased((byte)23))
            i = 23;
        else
        if(isKeyReleased((byte)24))
            i = 24;
        else
        if(isKeyReleased((byte)25))
            i = 25;
        else
        if(isKeyReleased((byte)10))
            i = 10;
        else
        if(isKeyReleased((byte)3))
            i = 3;
        if(i != 0)
            releaseKey(i);
    }

    // Palettes are stored back to back as a count byte followed by RGB triples.
    int[] loadPalette(int i) {
        // Palette i is reached by skipping i earlier palettes: each count byte is read, then count
        // * 3 bytes are skipped. If palettes 0 and 1 hold 16 and 8 colours, palette 2 starts after
        // 2 + 48 + 24 bytes. Colours come back as 0xRRGGBB, and a read error returns null.
        try {
            DataInputStream stream = SpriteLoader.openStream(1066);
            for(int j = 0; j < i; j++)
                stream.skipBytes(stream.readUnsignedByte() * 3);

            int k = stream.readUnsignedByte();
            int palette[] = new int[k];
            for(int l = 0; l < k; l++)
                palette[l] = (stream.readUnsignedByte() << 16) + (stream.readUnsignedByte() << 8) + stream.readUnsignedByte();

            return palette;
        }
        catch(Exception exception) {
            System.out.println((new StringBuffer()).append("palette error: ").append(i).append(" ").append(exception).toString());
        }
        return null;
    }

    /**
     * On entering boot, a forced locale jumps straight to the sound question (stage 1). On
     * entering a scene, its lastTickMs is reset to -1 and the scene's own soft keys are shown.
     */
    void onStateEntered(int i) {
        switch(i) {
        case 1: // '\001'
            if(forcedLocale == null)
                bootStage = 0;
            else {
                System.out.println((new StringBuffer()).append("skip language menu. language: ").append((String)null).append(" locale: ").append(forcedLocale).append(" prefs.language: ").append(prefs.languageCode).toString());
                bootStage = 1;
                leftSoftKey = 1;
                rightSoftKey = 0;
            }
            // These run in both cases, so the left soft key ends up 1 either way.
            selectedLang = 1;
            leftSoftKey = 1;
            break;

        case 3: // '\003'
            currentMode.lastTickMs = -1L;
            leftSoftKey = currentMode.leftSoftKey;
            rightSoftKey = currentMode.rightSoftKey;
            break;
        }
    }

    /**
     * Leaving boot drops the reference to the splash image.
     */
    void onStateExited(int i) {
        switch(i) {
        case 1: // '\001'
            splashImage = null;
            break;
        }
    }

    /**
     * Scene pause applies only in state 3, where currentMode is the running scene.
     */
    void pauseSceneIfPlaying() {
        if(state == 3)
            currentMode.pauseScene();
    }

    void resumeSceneIfPaused() {
        if(scenePaused)
            currentMode.resumeScene();
    }

    // The body runs once per call; an early continue ends the pass.
    public void runFrame() {
        // Frames are paced to at least 62 ms. frameDelta compares the previous call's clock
        // reading with frameTime: with frameTime 1000 and a previous reading of 1070 the frame
        // runs and frameTime becomes 1070, while a reading of 1050 skips the frame.
        int i = 0;
        for(; i <= 0; i++) {
            if(paused) {
                // While paused nothing advances; the 40 ms sleep keeps the caller from spinning.
                sleep(40L);
                i = 0;
                continue;
            }
            if(justResumed)
                justResumed = false;
            // Graphics are set up lazily on the first unpaused frame, which also starts the
            // startup load.
            if(fontSmall == null)
                initGraphics();
            frameDelta = nowMillis - frameTime;
            nowMillis = System.currentTimeMillis();
            if(frameDelta < 62L) {
                i = 0;
                continue;
            }
            frameTime += frameDelta;
            // After a resume, frameTime jumps to now so the paused time is not counted, and the
            // splash deadline keeps the time it had left.
            if(resumeFlag) {
                frameTime = nowMillis;
                stageDeadline = frameTime + pauseOffset;
                resumeFlag = false;
            }
            frameCount++;
            // While loading, one load step runs per frame. A finished scene load draws itself and
            // takes input, so a key press can dismiss it. Keys are cleared on every loading frame.
            if(state == 0) {
                updateLoading();
                if(loadType == 1 && loadText.equals(strings[13])) {
                    paintLoading(graphics);
                    repaint();
                    serviceRepaints();
                    handleInput(pressedKeys, heldKeys, frameTime);
                }
                heldKeys = 0;
                pressedKeys = 0;
                i = 0;
                continue;
            }
            drawTime = System.currentTimeMillis();
            // handleInput may change state; the exit and entry hooks below then run before
            // painting, so the new state is set up first.
            handleInput(pressedKeys, heldKeys, frameTime);
            pressedKeys = 0;
            drawTime = System.currentTimeMillis() - drawTime;
            if(maxDrawTime < drawTime)
                maxDrawTime = drawTime;
            if(state != lastState) {
                onStateExited(lastState);
                onStateEntered(state);
                lastState = state;
            }
            paintFrame(graphics);
            serviceTime = System.currentTimeMillis();
            serviceTime = System.currentTimeMillis() - serviceTime;
        }
    }

    /**
     * loadStep is advanced before use, so the first step after startLoading is 0.
     */
    void updateLoading() {
        loadStep++;
        switch(loadType) {
        case 0: // '\0'
            runLoadStep();
            break;

        case 1: // '\001'
            currentMode.loadAssets(loadStep);
            break;
        }
    }

    /**
     * Saves the current state as the one to return to, enters state 0 and stops sound. A scene
     * load (type 1) shows a background with a random tip and hides both soft keys. The startup
     * load (type 0) shows a bouncing animation, created only once.
     */
    void startLoading(int i, int j) {
        loaded = false;
        System.out.println((new StringBuffer()).append("loading start: ").append(i).toString());
        previousState = state;
        state = 0;
        loadType = i;
        loadStep = -1;
        idleTicks = 0;
        loadTarget = j;
        stop();
        if(loadType == 1) {
            loadingBackground = createImage("loading_background");
            // Math.abs of a remainder by 3 is 0, 1 or 2, so the tip is one of strings 217 to 219.
            loadTextIndex = 217 + Math.abs(random.nextInt() % 3);
            loadText = strings[1];
            leftSoftKey = 7;
            rightSoftKey = 7;
        } else {
            if(loadingBounce == null) {
                loadingBounce = new Animation("loading_bounce");
                loadingBounce.reset();
                loadingBounce.lastFrame = 0;
                loadingBounce.loopMode = 2;
                loadingBounce.frameDelay = 116;
            }
        }
    }

    void startLoadingType(int i) {
        startLoading(i, -1);
    }

    /**
     * Long load steps call this to keep the loading screen moving; it repaints at most once per
     * 300 ms and does nothing outside state 0.
     */
    void pumpLoadingFrame() {
        if(state != 0)
            return;
        idleTicks++;
        if(nextRepaint < System.currentTimeMillis()) {
            nextRepaint = System.currentTimeMillis() + 300L;
            paintLoading(graphics);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * A scene load waits for the player: the prompt becomes strings[13], and loadStartTime records
     * when, so handleInput can dismiss it after 200 ms. The startup load returns to the previous
     * state at once.
     */
    void finishLoading() {
        if(loadType == 1) {
            loadText = strings[13];
            loadStartTime = frameTime;
        } else {
            cancelLoading();
        }
        loadDone = false;
    }

    /**
     * Returns to the saved state and clears both key masks, so the dismissing press does not reach
     * the next state; the loading images are dropped.
     */
    void cancelLoading() {
        state = previousState;
        previousState = -1;
        heldKeys = 0;
        pressedKeys = 0;
        loadingBounce = null;
        loadingBackground = null;
    }

    /**
     * Creates the 240 by 302 back buffer and its Graphics, the small font and the shared bitmap
     * font, then starts the startup load.
     */
    void initGraphics() {
        backBuffer = Image.createImage(240, 302);
        graphics = backBuffer.getGraphics();
        fontSmall = new TextRenderer(1, 2);
        TextRenderer.font = new BitmapFont();
        startLoadingType(0);
    }

    public void loadFonts() {
        TextRenderer.fontSet4 = SpriteLoader.loadSprites(2055);
        TextRenderer.fontSet2 = SpriteLoader.loadSprites(2048);
        TextRenderer.fontSet5 = SpriteLoader.loadSprites(2050);
        TextRenderer.fontSet6 = SpriteLoader.loadSprites(2049);
        TextRenderer.fontSet7 = SpriteLoader.loadSprites(2056);
        TextRenderer.fontSet3 = SpriteLoader.loadSprites(2054);
    }

    /**
     * Loads font sets 1, 8 and 9 only when they are missing; releaseFonts drops exactly these
     * three, so they can be loaded again later.
     */
    public void ensureFonts() {
        if(TextRenderer.fontSet1 == null)
            TextRenderer.fontSet1 = SpriteLoader.loadSprites(2051);
        if(TextRenderer.fontSet8 == null)
            TextRenderer.fontSet8 = SpriteLoader.loadSprites(2053);
        if(TextRenderer.fontSet9 == null)
            TextRenderer.fontSet9 = SpriteLoader.loadSprites(2052);
    }

    public void releaseFonts() {
        TextRenderer.fontSet1 = null;
        TextRenderer.fontSet8 = null;
        TextRenderer.fontSet9 = null;
    }

    /**
     * Startup load, one step per frame: settings and language, fonts, menu graphics, then menus
     * and players, then finishLoading, which returns to the state saved by startLoading.
     */
    void runLoadStep() {
        switch(loadStep) {
        case 0: // '\0'
            loadAppSettings();
            break;

        case 1: // '\001'
            initFonts();
            break;

        case 2: // '\002'
            menuScreen = MenuScreens.getInstance(this);
            menuScreen.loadGraphics();
            break;

        case 3: // '\003'
            initMenus();
            break;

        case 4: // '\004'
            finishLoading();
            break;
        }
    }

    /**
     * Reads application properties, loads saved preferences or resets them when loading fails,
     * saves them back, then picks the language and loads its strings. A Num-Hi-Scores value that
     * is not a number makes Integer.parseInt throw.
     */
    void loadAppSettings() {
        String s = midlet.getAppProperty("UNITYGAMECATALOG");
        // An empty catalog property counts as unset.
        if(s != null && !s.equals("")) {
            catalogEnabled = true;
            catalogUrl = s;
        } else {
            catalogEnabled = false;
            catalogUrl = s;
        }
        String s1 = midlet.getAppProperty("Num-Hi-Scores");
        if(s1 != null)
            numHiScores = Integer.parseInt(s1);
        String s2 = midlet.getAppProperty("Split-Hi-Scores");
        splitHiScores = s2 != null && s2.equals("true") && numHiScores > 1;
        prefs = new TourneyStore(this);
        if(!prefs.loadPrefs())
            prefs.reset();
        prefs.savePrefs();
        selectLanguage();
        prefs.populateTourneyVector();
        pumpLoadingFrame();
        version = midlet.getAppProperty("MIDlet-Version");
        System.out.println((new StringBuffer()).append("version: ").append(version).toString());
    }

    /**
     * Loads English strings but leaves the language code null, which makes boot stage 0 show the
     * language list.
     */
    void loadDefaultStrings() {
        loadStrings("en");
        prefs.languageCode = null;
    }

    /**
     * Maps a two-letter code to its string resource, ignoring case; any other code gives null.
     */
    public DataInputStream openLanguageStream(String s) {
        DataInputStream stream = null;
        if(s.equalsIgnoreCase("en"))
            stream = SpriteLoader.openStream(1062);
        else
        if(s.equalsIgnoreCase("fr"))
            stream = SpriteLoader.openStream(1064);
        else
        if(s.equalsIgnoreCase("it"))
            stream = SpriteLoader.openStream(1065);
        else
        if(s.equalsIgnoreCase("de"))
            stream = SpriteLoader.openStream(1061);
        else
        if(s.equalsIgnoreCase("es"))
            stream = SpriteLoader.openStream(1063);
        return stream;
    }

    /**
     * Reads 340 UTF strings. The table and language code are replaced only after all 340 are read,
     * so a failed read, including a null stream for an unknown code, keeps the previous table.
     * Loading is skipped when that language is already loaded.
     */
    void loadStrings(String s) {
        System.out.println((new StringBuffer()).append("loadStrings: ").append(s).toString());
        System.out.println((new StringBuffer()).append("prefs.language=").append(prefs.languageCode).toString());
        if(strings != null && prefs.languageCode != null && s.equals(prefs.languageCode)) {
            System.out.println("same language, do not load new strings");
            return;
        }
        try {
            DataInputStream stream = openLanguageStream(s);
            String table[] = new String[340];
            int i = Math.max(1, 34);
            for(int j = 0; j < 340; j++) {
                table[j] = stream.readUTF();
                // Every 34th string the loading screen gets a chance to repaint, 10 times in all.
                if(j % i == 0)
                    pumpLoadingFrame();
            }

            strings = table;
            prefs.languageCode = s;
        }
        catch(Exception exception) {
            System.out.println((new StringBuffer()).append("exception in LoadStrings(): ").append(exception.toString()).toString());
        }
    }

    /**
     * Splits the HO-LangList property at commas and trims each entry: "en-GB, fr-FR" gives en-GB
     * and fr-FR. Without the property the five default locales are used. A comma at position 0
     * stops the split after one empty entry.
     */
    public Vector readLanguageList() {
        Vector vector = new Vector();
        String s = midlet.getAppProperty("HO-LangList");
        if(s == null) {
            vector.addElement("en-GB");
            vector.addElement("fr-FR");
            vector.addElement("it-IT");
            vector.addElement("de-DE");
            vector.addElement("es-ES");
        } else {
            int i;
            do {
                i = s.indexOf(",");
                String s1 = null;
                if(i < 0)
                    s1 = s.substring(0).trim();
                else
                    s1 = s.substring(0, i).trim();
                vector.addElement(s1);
                if(i > 0)
                    s = s.substring(i + 1);
            } while(i > 0);
        }
        return vector;
    }

    /**
     * A single-entry language list forces that locale when Force-Locale is not set; in every other
     * case the stored language is cleared. A forced locale is cut to its first two letters in
     * lower case, so "fr-FR" gives "fr", and it becomes the language code.
     */
    void selectLanguage() {
        System.out.println((new StringBuffer()).append(" prefs.language1 =").append(prefs.languageCode).toString());
        forcedLocale = midlet.getAppProperty("Force-Locale");
        langList = readLanguageList();
        if(langList.size() == 1 && forcedLocale == null) {
            forcedLocale = (String)langList.elementAt(0);
        } else {
            prefs.languageCode = null;
            language = null;
        }
        System.out.println((new StringBuffer()).append(" prefs.language2 =").append(prefs.languageCode).toString());
        if(forcedLocale != null) {
            forcedLocale = forcedLocale.substring(0, 2).toLowerCase();
            prefs.languageCode = forcedLocale;
            System.out.println((new StringBuffer()).append("locale12=").append(forcedLocale).toString());
        }
        // Without a forced locale the code is null here, so the chain ends in loadDefaultStrings
        // and the language list is shown.
        if(isSupportedLanguage(prefs.languageCode)) {
            System.out.println((new StringBuffer()).append("prefs.language 1=").append(prefs.languageCode).toString());
            loadStrings(prefs.languageCode);
        } else
        if(isSupportedLanguage(forcedLocale))
            loadStrings(forcedLocale);
        else
        if(isSupportedLanguage(null))
            loadStrings(null);
        else
            loadDefaultStrings();
    }

    /**
     * Builds a stadium scene so currentMode holds a scene before any game starts, then the soft
     * keys, the HUD and the players, repainting the loading screen between each.
     */
    void initMenus() {
        pumpLoadingFrame();
        currentMode = new StadiumScene(this, false);
        pumpLoadingFrame();
        softKeys = new Animation("softkeys");
        pumpLoadingFrame();
        hud = new MessagePanel(this);
        pumpLoadingFrame();
        loadPlayers();
        pumpLoadingFrame();
    }

    /**
     * fontDefault shares the small font object rather than creating another.
     */
    void initFonts() {
        fontLarge = new TextRenderer(1, 4);
        pumpLoadingFrame();
        fontMenu = new TextRenderer(1, 6);
        pumpLoadingFrame();
        fontTitle = new TextRenderer(1, 7);
        pumpLoadingFrame();
        fontSelected = new TextRenderer(1, 5);
        pumpLoadingFrame();
        fontLight = new TextRenderer(0, 3);
        pumpLoadingFrame();
        fontDefault = fontSmall;
        loadFonts();
    }

    /**
     * Creates the small and large ball animations only once each, with 200 ms per frame and loop
     * mode 2.
     */
    void loadBallSprites() {
        if(ballSprites[0] == null) {
            ballSprites[0] = new Animation("ball_sm");
            ballSprites[0].frameDelay = 200;
            ballSprites[0].loopMode = 2;
        }
        if(ballSprites[1] == null) {
            ballSprites[1] = new Animation("ball_lg");
            ballSprites[1].frameDelay = 200;
            ballSprites[1].loopMode = 2;
        }
    }

    // Builds the sprite name from role, action, direction and size; colour 7 means no palette swap.
    void loadPlayerSprite(int size, int role, int action, int direction, int head, int colour) {
        // Example: size 0, role 1, action 1 and direction 3 build "player_run_ne_sm" and cache it
        // in slot [0][9][colour]. Role 2 selects goalie sheets, and size 1 adds no suffix.
        String s = "";
        if(role == 2)
            s = (new StringBuffer()).append(s).append("goalie_").toString();
        else
            s = (new StringBuffer()).append(s).append("player_").toString();
        switch(action) {
        default:
            break;

        case 0: // '\0'
            s = (new StringBuffer()).append(s).append("idle_").toString();
            break;

        case 1: // '\001'
            s = (new StringBuffer()).append(s).append("run_").toString();
            break;

        case 2: // '\002'
            s = (new StringBuffer()).append(s).append("kick_").toString();
            break;

        case 3: // '\003'
            s = (new StringBuffer()).append(s).append("dive_").toString();
            break;

        case 4: // '\004'
            s = (new StringBuffer()).append(s).append("trip_").toString();
            break;

        case 5: // '\005'
            s = (new StringBuffer()).append(s).append("headbump_").toString();
            break;

        case 6: // '\006'
            s = (new StringBuffer()).append(s).append("walk_").toString();
            break;

        case 7: // '\007'
            s = (new StringBuffer()).append(s).append("centergrab_").toString();
            break;

        case 8: // '\b'
            s = (new StringBuffer()).append(s).append("trick1_").toString();
            break;

        case 9: // '\t'
            s = (new StringBuffer()).append(s).append("trick2_").toString();
            break;

        case 10: // '\n'
            s = (new StringBuffer()).append(s).append("trick3_").toString();
            break;

        case 11: // '\013'
            s = (new StringBuffer()).append(s).append("trick4_").toString();
            break;

        case 14: // '\016'
            s = (new StringBuffer()).append(s).append("reaction_").toString();
            break;

        case 15: // '\017'
            s = (new StringBuffer()).append(s).append("pass_").toString();
            break;

        case 16: // '\020'
            s = (new StringBuffer()).append(s).append("wave_").toString();
            break;

        case 17: // '\021'
            s = (new StringBuffer()).append(s).append("slidetackle_").toString();
            break;

        case 18: // '\022'
            s = (new StringBuffer()).append(s).append("chestbump_").toString();
            break;
        }
        // Directions 4, 3 and 5 share the sheets of 0, 1 and 7: the case rewrites direction and
        // falls through, so the cache slot is the shared one too.
        switch(direction) {
        default:
            break;

        case 4: // '\004'
            direction = 0;
        case 0: // '\0'
            s = (new StringBuffer()).append(s).append("east").toString();
            break;

        case 3: // '\003'
            direction = 1;
        case 1: // '\001'
            s = (new StringBuffer()).append(s).append("ne").toString();
            break;

        case 6: // '\006'
            s = (new StringBuffer()).append(s).append("south").toString();
            break;

        case 5: // '\005'
            direction = 7;
        case 7: // '\007'
            s = (new StringBuffer()).append(s).append("se").toString();
            break;

        case 2: // '\002'
            s = (new StringBuffer()).append(s).append("north").toString();
            break;
        }
        if(size == 0)
            s = (new StringBuffer()).append(s).append("_sm").toString();
        else
        if(size == 2)
            s = (new StringBuffer()).append(s).append("_lg").toString();
        System.out.println((new StringBuffer()).append("loadplayer: ").append(s).toString());
        // A colour other than 7 loads palette 5 + colour for the sheet; each slot is loaded at
        // most once.
        if(colour != 7) {
            if(playerSprites[size][action * 8 + direction][colour] == null) {
                System.out.println((new StringBuffer()).append("palette is not null color: ").append(colour).toString());
                playerSprites[size][action * 8 + direction][colour] = new PlayerSprite(s, loadPalette(5 + colour));
                currentMode.frameTick = colour;
                loadPlayerHead(size, action, direction, head, colour, s);
                loadPlayerShadow(size, action, direction, colour, s);
            }
        } else
        if(playerSprites[size][action * 8 + direction][7] == null) {
            playerSprites[size][action * 8 + direction][7] = new PlayerSprite(s);
            loadPlayerHead(size, action, direction, head, colour, s);
            loadPlayerShadow(size, action, direction, colour, s);
        }
        System.out.println((new StringBuffer()).append("player loaded? ").append(playerSprites[size][action * 8 + direction][colour] == null ? "nope" : "yep").toString());
    }

    /**
     * Builds the head sheet name from one of four prefixes plus the body name from its first
     * underscore on, so "player_run_ne_sm" gives prefix + "_run_ne_sm". A head of -1 adds no head,
     * and values outside 0 to 3 use the prefix of 0. The body sprite must already be in its slot.
     */
    void loadPlayerHead(int size, int action, int direction, int head, int colour, String s) {
        System.out.println((new StringBuffer()).append("loadPlayerHead(head: ").append(head).append(" file: ").append(s).append(")").toString());
        if(head == -1)
            return;
        String s1 = null;
        switch(head) {
        case 0: // '\0'
            s1 = "neville";
            break;

        case 1: // '\001'
            s1 = "ronaldo";
            break;

        case 2: // '\002'
            s1 = "vidic";
            break;

        case 3: // '\003'
            s1 = "rooney";
            break;

        default:
            s1 = "neville";
            break;
        }
        String s2 = s.substring(s.indexOf('_'));
        String s3 = (new StringBuffer()).append(s1).append(s2).toString();
        playerSprites[size][action * 8 + direction][colour].headSheet = new Animation(s3);
    }

    /**
     * Actions 0, 1, 5, 6, 7, 14, 16 and 18 share one idle shadow per size class, small for size 0
     * and normal for sizes 1 and 2, each created once. Other actions load a shadow named after the
     * body sheet; the north kick without a size suffix uses the ne kick shadow.
     */
    void loadPlayerShadow(int size, int action, int direction, int colour, String s) {
        System.out.println((new StringBuffer()).append("loadPlayerShadow(file: ").append(s).append(")").toString());
        switch(action) {
        case 0: // '\0'
        case 1: // '\001'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 14: // '\016'
        case 16: // '\020'
        case 18: // '\022'
            if(size == 0) {
                if(playerIdleSmShadow == null)
                    playerIdleSmShadow = new Animation("player_idle_sm_shadow");
                playerSprites[size][action * 8 + direction][colour].shadowSheet = (Animation)playerIdleSmShadow.self();
            } else {
                if(playerIdleShadow == null)
                    playerIdleShadow = new Animation("player_idle_shadow");
                playerSprites[size][action * 8 + direction][colour].shadowSheet = (Animation)playerIdleShadow.self();
            }
            break;

        default:
            String s1;
            if(s.equalsIgnoreCase("player_kick_north"))
                s1 = "player_kick_ne";
            else
                s1 = s;
            playerSprites[size][action * 8 + direction][colour].shadowSheet = new Animation((new StringBuffer()).append(s1).append("_shadow").toString());
            break;
        }
    }

    /**
     * Drops every cached player sprite and all three ball slots, so the next game loads its own.
     */
    void clearSprites() {
        for(int i = 0; i < 3; i++) {
            ballSprites[i] = null;
            for(int j = 0; j < 152; j++)
                for(int k = 0; k < 8; k++)
                    playerSprites[i][j][k] = null;

        }

    }

    /**
     * When the width is not 240, paints a black screen with a two-line request to change the
     * screen, in the selected language when that is not English. Otherwise copies the back buffer;
     * before the buffer exists, the system Graphics is kept as the drawing target.
     */
    public void paintGame(Graphics g) {
        if(wrongSize || 240 != getWidth()) {
            int i = getWidth();
            int l = getHeight();
            g.setColor(0);
            g.fillRect(0, 0, i, l);
            g.setColor(0xffffff);
            if(prefs != null && prefs.languageCode != null && !prefs.languageCode.equals("en")) {
                System.out.println((new StringBuffer()).append(strings[286]).append(" ").append(strings[287]).toString());
                // Anchor 17 is horizontal centre plus top in MIDP, so the first line ends just
                // above the middle.
                g.drawString(strings[286], i >> 1, (l >> 1) - g.getFont().getHeight(), 17);
                g.drawString(strings[287], i >> 1, l >> 1, 17);
            } else {
                g.drawString("Please switch the screen", i >> 1, (l >> 1) - g.getFont().getHeight(), 17);
                g.drawString("to view this application", i >> 1, l >> 1, 17);
            }
            return;
        }
        if(backBuffer != null)
            g.drawImage(backBuffer, 0, 0, 20);
        else
            graphics = g;
        drawnOnce = false;
    }

    /**
     * Each key code sets one bit in heldKeys, which accumulates, while pressedKeys is replaced, so
     * handleInput sees a single new bit per frame. Codes 27 and -27 share one bit and 29 and -29
     * another; the boot screens read these two bits as the soft-key answers.
     */
    protected void pressKey(int i) {
        switch(i) {
        case 1: // '\001'
            heldKeys |= 2;
            pressedKeys = 2;
            break;

        case 5: // '\005'
            heldKeys |= 0x10;
            pressedKeys = 16;
            break;

        case 6: // '\006'
            heldKeys |= 4;
            pressedKeys = 4;
            break;

        case 2: // '\002'
            heldKeys |= 8;
            pressedKeys = 8;
            break;

        case 10: // '\n'
            heldKeys |= 0x80000;
            pressedKeys = 0x80000;
            break;

        case 8: // '\b'
            heldKeys |= 0x20;
            pressedKeys = 32;
            break;

        case 27: // '\033'
        case -27:
            heldKeys |= 0x20000;
            pressedKeys = 0x20000;
            break;

        case 29: // '\035'
        case -29:
            heldKeys |= 0x40000;
            pressedKeys = 0x40000;
            break;

        case 3: // '\003'
            heldKeys |= 0x100000;
            pressedKeys = 0x100000;
            break;

        case 16: // '\020'
            heldKeys |= 0x80;
            pressedKeys = 128;
            break;

        case 17: // '\021'
            heldKeys |= 0x100;
            pressedKeys = 256;
            break;

        case 18: // '\022'
            heldKeys |= 0x200;
            pressedKeys = 512;
            break;

        case 19: // '\023'
            heldKeys |= 0x400;
            pressedKeys = 1024;
            break;

        case 20: // '\024'
            heldKeys |= 0x800;
            pressedKeys = 2048;
            break;

        case 21: // '\025'
            heldKeys |= 0x1000;
            pressedKeys = 4096;
            break;

        case 22: // '\026'
            heldKeys |= 0x2000;
            pressedKeys = 8192;
            break;

        case 23: // '\027'
            heldKeys |= 0x4000;
            pressedKeys = 16384;
            break;

        case 24: // '\030'
            heldKeys |= 0x8000;
            pressedKeys = 32768;
            break;

        case 25: // '\031'
            heldKeys |= 0x10000;
            pressedKeys = 65536;
            break;
        }
    }

    /**
     * Passes to clearFlag the same bit that pressKey sets for each code; unknown codes do nothing.
     */
    protected void releaseKey(int i) {
        switch(i) {
        default:
            break;

        case 6: // '\006'
            clearFlag(4);
            break;

        case 1: // '\001'
            clearFlag(2);
            break;

        case 5: // '\005'
            clearFlag(16);
            break;

        case 2: // '\002'
            clearFlag(8);
            break;

        case 10: // '\n'
            clearFlag(0x80000);
            break;

        case 8: // '\b'
            clearFlag(32);
            break;

        case 27: // '\033'
        case -27:
            clearFlag(0x20000);
            break;

        case 29: // '\035'
        case -29:
            clearFlag(0x40000);
            break;

        case 3: // '\003'
            clearFlag(0x100000);
            break;

        case 16: // '\020'
            clearFlag(128);
            break;

        case 17: // '\021'
            clearFlag(256);
            break;

        case 18: // '\022'
            clearFlag(512);
            break;

        case 19: // '\023'
            clearFlag(1024);
            break;

        case 20: // '\024'
            clearFlag(2048);
            break;

        case 21: // '\025'
            clearFlag(4096);
            break;

        case 22: // '\026'
            clearFlag(8192);
            break;

        case 23: // '\027'
            clearFlag(16384);
            break;

        case 24: // '\030'
            clearFlag(32768);
            break;

        case 25: // '\031'
            clearFlag(65536);
            break;
        }
    }

    /**
     * Pauses once, pausing sound and keeping the time left until stageDeadline, so a resumed
     * splash keeps its remaining time.
     */
    protected void hideGame() {
        if(!paused) {
            paused = true;
            pauseSoundIfOn();
            pauseOffset = stageDeadline - frameTime;
            System.out.println("in hideeeeeeeeeeeeee");
            redraw = true;
        }
    }

    /**
     * Clears key state so keys held while hidden do not act, and pauses a running scene rather
     * than letting it resume straight into play. During timed splash stages (bootStage above 1) it
     * asks runFrame to restore the deadline.
     */
    protected void showGame() {
        if(paused) {
            paused = false;
            pressedKeys = 0;
            heldKeys = 0;
            redraw = true;
            pauseSceneIfPlaying();
            justResumed = true;
            if(state == 1 && bootStage > 1)
                resumeFlag = true;
        }
    }

    /**
     * Any current sound stops first, even when sound is turned off.
     */
    void playSoundIfOn(int sound, boolean looped) {
        stopSound();
        if(prefs.soundOn) {
            System.out.println((new StringBuffer()).append("PLAY SOUND : ").append(sound).toString());
            playSound(sound, looped);
        }
    }

    /**
     * Starts sound i only if it is not already the current one.
     */
    void playSoundIfChanged(int i) {
        if(super.currentSound != i)
            playSoundIfOn(i, false);
    }

    void stop() {
        stopSound();
    }

    /**
     * prefs is null before the first load step, so it is checked first.
     */
    void pauseSoundIfOn() {
        if(prefs != null && prefs.soundOn)
            pauseSound();
    }

    /**
     * prefs is null before the first load step, so it is checked first.
     */
    void resumeSoundIfOn() {
        if(prefs != null && prefs.soundOn)
            resumeSound();
    }

    void vibrateIfOn(int durationMs) {
        if(prefs.vibrateOn)
            vibrateFor(durationMs);
    }

    /**
     * Clears the 240 by 302 buffer and paints the part for the current state, then the HUD and
     * soft keys except while loading. In a scene other than Field, strings[14] is drawn near the
     * bottom while the HUD panel is sliding or the scene is in its state 0. The paint time goes to
     * frameStart and maxFrameTime.
     */
    void paintFrame(Graphics g) {
        frameStart = System.currentTimeMillis();
        g.setColor(0);
        g.fillRect(0, 0, 240, 302);
        switch(state) {
        case 1: // '\001'
            paintBootScreen(g);
            break;

        case 2: // '\002'
            menuScreen.currentMenu.paint(g);
            break;

        case 3: // '\003'
            currentMode.paintLayer(g);
            break;

        case 0: // '\0'
            if(loadType == 1)
                pumpLoadingFrame();
            break;
        }
        if(hud != null && state != 0)
            hud.paint(g);
        if(state != 0)
            paintSoftKeys(g);
        if(state == 3 && hud.visible &&
           (hud.panelX - hud.slideX > 0 ||
            currentMode.state == 0) && !(currentMode instanceof Field))
        {
            String s = strings[14];
            fontLarge.drawString(g, s, 85, 287, 20);
        }
        frameStart = System.currentTimeMillis() - frameStart;
        if(maxFrameTime < frameStart)
            maxFrameTime = frameStart;
    }

    /**
     * A scene load shows the background, the wrapped tip at the centre and the prompt, which swaps
     * fonts on each paint to blink. The startup load shows the bounce animation 3 pixels in from
     * the bottom-right corner and a white ball of radius 5 above it, raised by the offset for the
     * current frame.
     */
    void paintLoading(Graphics g) {
        if(!loaded)
            loaded = true;
        if(loadType == 1) {
            g.drawImage(loadingBackground, 0, 0, 20);
            fontTitle.drawChars(g, fontTitle.wrapText(strings[loadTextIndex], 210), 120, 151, 3);
            if(loadAnimFrame == 0)
                fontSmall.drawString(g, loadText, 120, 280, 3);
            else
            if(loadAnimFrame == 1)
                fontSelected.drawString(g, loadText, 120, 280, 3);
            if(++loadAnimFrame > 1)
                loadAnimFrame = 0;
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 302);
            loadingBounce.updateFrame(System.currentTimeMillis());
            int i = 240 - loadingBounce.width - 3;
            int j = 302 - loadingBounce.height - 3;
            loadingBounce.paint(g, i, j, 17);
            // Ball height above the bouncing figure for each animation frame.
            int offsets[] = new int[6];
            offsets[0] = 13;
            offsets[1] = 19;
            offsets[2] = 22;
            offsets[3] = 19;
            offsets[4] = 13;
            g.setColor(0xffffff);
            fillCircle(g, i, j - offsets[loadingBounce.frame], 5);
        }
    }

    /**
     * Draws the splash image centred, then either the language list in stage 0, only while no
     * language is set, or the sound question in stage 1.
     */
    void paintBootScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 302);
        if(splashImage != null)
            g.drawImage(splashImage, 120, 151, 3);
        if(bootStage == 0) {
            if(prefs.languageCode == null) {
                TextRenderer defaultFont = fontSmall;
                g.setColor(0xffffff);
                // Centres the list vertically as if it had five rows, the length of the default
                // list.
                int i = (302 - fontSmall.lineSpacing * 5) >> 1;
                int j = langList.size();
                for(int l = 0; l < j; l++) {
                    String s = (String)langList.elementAt(l);
                    // Locales without a built-in name show strings[3].
                    String s1 = strings[3];
                    if(s.equals("en-GB"))
                        s1 = "English";
                    if(s.equals("fr-FR"))
                        s1 = (new StringBuffer()).append("Fran").append('\347').append("ais").toString();
                    if(s.equals("it-IT"))
                        s1 = "Italiano";
                    if(s.equals("de-DE"))
                        s1 = "Deutsch";
                    if(s.equals("es-ES"))
                        s1 = (new StringBuffer()).append("Espa").append('\361').append("ol").toString();
                    // selectedLang is 1-based, hence l + 1; the selection image sits just left of
                    // the centred text.
                    if(l + 1 == selectedLang)
                        g.drawImage(menuScreen.selectImage, (240 - fontSmall.getTextWidth(s1) >> 1) - 4 - 3, i, 10);
                    TextRenderer itemFont = l + 1 == selectedLang ? fontSelected : fontSmall;
                    itemFont.drawString(g, s1, 120, i, 3);
                    i += fontSmall.lineSpacing;
                }

            }
        } else
        if(bootStage == 1) {
            int k = 151;
            fontSmall.drawString(g, (new StringBuffer()).append(strings[9]).append("?").toString(), 120, 151, 3);
            paintSoftKeys(g);
        }
    }

    /**
     * Draws a black bar with a grey top line when either soft key is visible, then each key frame.
     * On menu 5, screen kind 1, outside play and with no overlay, the left key hides for games
     * already trained (except item 74) and shows otherwise. The right key is hidden while a menu
     * overlay is open.
     */
    void paintSoftKeys(Graphics g) {
        int i = 15;
        int j = 0;
        int k = 0;
        int l = 0;
        if(leftSoftKey != 7 || rightSoftKey != 7) {
            g.setColor(0);
            g.fillRect(0, 302 - softKeys.height - 1, 240, softKeys.height + 1);
            g.setColor(0xcccccc);
            g.drawLine(0, 302 - softKeys.height - 2, 240, 302 - softKeys.height - 2);
        }
        if(menuScreen.currentMenu != null &&
           menuScreen.currentMenu.menuId == 5 &&
           menuScreen.currentMenu.screenKind == 1 &&
           !menuScreen.currentMenu.overlayActive && state != 3)
        {
            if(menuScreen.currentMenu.itemIds[menuScreen.currentMenu.selectedIndex] != 74 &&
               isTrainedGame(keyToIndex(menuScreen.currentMenu.itemIds[menuScreen.currentMenu.selectedIndex])))
                leftSoftKey = 7;
            else
            if(menuScreen.currentMenu.itemIds[menuScreen.currentMenu.selectedIndex] == 74 ||
               !isTrainedGame(keyToIndex(menuScreen.currentMenu.itemIds[menuScreen.currentMenu.selectedIndex])))
                leftSoftKey = 1;
        }
        if(leftSoftKey != 7 && leftSoftKey != 8)
            softKeys.paint(g, 0 + j, 302 - softKeys.height, leftSoftKey, 20);
        if(rightSoftKey != 7) {
            if(state == 2 && menuScreen.currentMenu.overlayActive);
            else
                softKeys.paint(g, (240 - softKeys.width) + k, 302 - softKeys.height, rightSoftKey, 20);
        }
    }

    /**
     * Draws five nested rounded rectangles, each 1 pixel further in, with grey falling from 153 to
     * 0 (153, 115, 77, 39, 0), so the edge is lightest and the inside black.
     */
    void fillRoundPanel(Graphics g, int i, int j, int k, int l) {
        int i1 = 16;
        int j1 = 0;
        do {
            if(j1 >= 5)
                break;
            int k1 = 153 - (j1 * 153) / 4;
            g.setColor(k1 | k1 << 8 | k1 << 16);
            g.fillRoundRect(i + j1, j + j1, (k - (j1 << 1)) - 1, l - (j1 << 1), i1, i1);
            j1++;
        } while(true);
    }

    /**
     * The banner starts at x 360, off the right edge of the 240-pixel screen, at the vertical
     * centre 151.
     */
    void initBanner() {
        slideBanner = new TweenPoint(360, 151);
    }

    void setBannerY(int i) {
        slideBanner = new TweenPoint(360, i);
    }

    /**
     * At 360 the banner starts an ease toward the screen centre and steps it while x is above 120.
     * After that it moves 40 pixels left per call until it passes -120 and is cleared.
     */
    void updateBanner(long l, int i) {
        if(slideBanner == null)
            return;
        if(fromFixed(slideBanner.x) > 120) {
            if(fromFixed(slideBanner.x) == 360)
                slideBanner.startEase(117, fromFixed(slideBanner.y), i);
            slideBanner.stepEase();
        } else
        if(fromFixed(slideBanner.x) > -120)
            slideBanner.x -= toFixed(40);
        else
            slideBanner = null;
    }

    /**
     * True when no banner exists or it has moved past -120.
     */
    boolean isBannerGone() {
        if(slideBanner == null)
            return true;
        if(fromFixed(slideBanner.x) < -120)
            return true;
        else
            return false;
    }

    /**
     * Pads the text by 15 pixels on each side in a rounded panel centred on the banner position.
     */
    void drawBanner(Graphics g, String s) {
        if(slideBanner == null)
            return;
        int i = fontSmall.getTextWidth(s);
        int j = fontSmall.getTextHeight(s.toCharArray());
        int k = i + 30;
        int l = j + 30;
        int i1 = fromFixed(slideBanner.x) - (k >> 1);
        int j1 = fromFixed(slideBanner.y) - (l >> 1);
        fillRoundPanel(g, i1, j1, k, l);
        fontSmall.drawString(g, s, i1 + (k >> 1), j1 + (l >> 1), 3);
    }

    void drawMessage(Graphics g, TextRenderer font) {
        drawMessageAt(g, font, 280);
    }

    // Blinks the message: shown for 800 ms, then hidden for 800 ms.
    void drawMessageAt(Graphics g, TextRenderer font, int i) {
        // With messageUntil at 1000, the text shows until 1000 and stays hidden until 1800; the
        // next call after that shows it until 800 ms later.
        long l = System.currentTimeMillis();
        if(messageUntil > l) {
            font.drawString(g, strings[13], 120, i, 3);
        } else
        if(messageUntil < l - 800L)
            messageUntil = l + 800L;
    }

    /**
     * The startup load takes no input. If the HUD consumes the input, the menu or scene sees no
     * keys this frame. A finished scene load is dismissed by bits 0x1020 (codes 8 or 21), but only
     * 200 ms or more after it finished.
     */
    void handleInput(int pressedKeys, int heldKeys, long time) {
        if(state == 0 && loadType != 1)
            return;
        if(hud != null && hud.update(pressedKeys, heldKeys, time)) {
            pressedKeys = heldKeys = 0;
        }
        switch(state) {
        case 0: // '\0' 0x00
            if(time - loadStartTime >= 200L &&
               loadType == 1 && (pressedKeys & 0x1020) != 0 &&
               loadText.equals(strings[13]))
            {
                cancelLoading();
            }
            break;

        case 1: // '\001' 0x1
            handleBootInput(pressedKeys, heldKeys, time);
            break;

        case 2: // '\002' 0x2
            menuScreen.currentMenu.handleKey(pressedKeys, heldKeys, time);
            break;

        case 3: // '\003' 0x3
            currentMode.updateLayer(pressedKeys, heldKeys, time);
            break;
        }
    }

    /**
     * Stage 0 picks a language and stage 1 asks about sound. Stages 3 and 4 each show a splash for
     * 3100 ms, and the end of stage 4 clears the splash, starts sound 0 looped if sound is on and
     * opens menu 1.
     */
    void handleBootInput(int pressedKeys, int heldKeys, long time) {
        if(bootStage == 0 && forcedLocale != null)
            return;
        switch(bootStage) {
        case 3: // '\003'
            if(stageDeadline < time) {
                bootStage++;
                stageDeadline = time + 3100L;
                splashImage = createImage("babalogo");
                return;
            }
            break;

        case 2: // '\002'
            if(stageDeadline < time) {
                bootStage++;
                stageDeadline = time + 3100L;
                splashImage = createImage("manchester_splash");
                return;
            }
            break;

        case 4: // '\004'
            if(stageDeadline < time) {
                bootStage++;
                stageDeadline = time + 3100L;
                splashImage = null;
                selectedLang = 0;
                leftSoftKey = 1;
                if(prefs.soundOn) {
                    System.out.println((new StringBuffer()).append("prefs.sound:  ").append(prefs.soundOn).toString());
                    playSoundIfOn(0, true);
                }
                menuScreen.resetToMenu(1);
            }
            break;

        case 1: // '\001'
            // Bit 0x20000 turns sound on and 0x40000 turns it off; either answer moves on to the
            // first splash.
            if(pressedKeys == 0x20000 || pressedKeys == 0x40000) {
                prefs.soundOn = pressedKeys != 0x40000;
                prefs.savePrefs();
                hud.hide();
                bootStage = 3;
                stageDeadline = time + 3100L;
                splashImage = createImage("jump_logo");
                leftSoftKey = 7;
                rightSoftKey = 7;
                return;
            }
            // A wrong key does not reset the hidden sequence; it only waits for the next expected
            // key.
            if(hatmanStep < 6 && pressedKeys == LookupTables.hatmanKeys[hatmanStep]) {
                hatmanStep++;
                if(hatmanStep == 6)
                    hud.showMessage("HATMAN!!!");
            }
            break;

        case 0: // '\0'
            // Confirm keys or bit 0x20000 pick the highlighted language; "de-DE" loads "de".
            if((pressedKeys & 0x1020) != 0 || pressedKeys == 0x20000) {
                leftSoftKey = 1;
                rightSoftKey = 0;
                bootStage++;
                loadStrings(((String)langList.elementAt(selectedLang - 1)).substring(0, 2).toLowerCase());
                prefs.savePrefs();
                selectedLang = 0;
                System.out.println((new StringBuffer()).append(" fire on lang prefs.language=").append(prefs.languageCode).toString());
                return;
            }
            // Up from row 1 wraps to the last row, and down from the last row wraps to 1.
            if((pressedKeys & 0x202) != 0) {
                selectedLang--;
                if(selectedLang <= 0)
                    selectedLang = langList.size();
            } else
            if((pressedKeys & 0x8004) != 0) {
                selectedLang++;
                if(selectedLang > langList.size())
                    selectedLang = 1;
            }
            break;
        }
    }

    /**
     * Training is done once playedCount reaches the count for the current level.
     */
    boolean isTrainingDone() {
        if(prefs.playedCount >= trainingsPerRound[getLevel()])
            return true;
        else
            return false;
    }

    /**
     * id is a letter code, 'A' to 'I', mapped to modes 0 to 8, and a different game from last time
     * clears the sprite cache. Setting state 3 before startLoading makes 3 the saved state, so
     * dismissing the loading screen enters the scene.
     */
    void startMinigame(short id, boolean flag, int i) {
        if(mode != id - 65) {
            System.out.println("not the same minigame. unloadResources");
            clearSprites();
            hud.clearPlayerStrip();
            System.gc();
        }
        singlePlayer = flag;
        rewardLevel = i;
        switch(id) {
        case 65: // 'A'
            mode = 0;
            currentMode = new PenaltyShotScreen(this, flag);
            break;

        case 66: // 'B'
            mode = 1;
            currentMode = new GameScreen(this, flag);
            break;

        case 67: // 'C'
            mode = 2;
            currentMode = new PowerMeterScreen(this, flag);
            break;

        case 68: // 'D'
            mode = 3;
            currentMode = new DuelScene(this, flag);
            break;

        case 69: // 'E'
            mode = 4;
            currentMode = new GameScene(this, flag);
            break;

        case 70: // 'F'
            mode = 5;
            currentMode = new DodgeGameScreen(this, flag);
            break;

        case 71: // 'G'
            mode = 6;
            currentMode = new BounceScreen(this, flag);
            break;

        case 72: // 'H'
            mode = 7;
            currentMode = new RunScene(this, flag);
            break;

        case 73: // 'I'
            mode = 8;
            currentMode = new EnduranceScreen(this, flag);
            break;
        }
        minigameStarted = true;
        currentMode.rewardLevel = i;
        state = 3;
        startLoading(1, GameConstants.frameCounts[mode]);
    }

    /**
     * Works like startMinigame for the match scene, mode 9, always with playerTeam as the home
     * side.
     */
    void startMatch(TripleCounter home, TripleCounter away) {
        clearSprites();
        hud.clearPlayerStrip();
        System.gc();
        mode = 9;
        currentMode = new Field(this, playerTeam, away, 0);
        state = 3;
        startLoading(1, GameConstants.frameCounts[mode]);
    }

    /**
     * home wins ties.
     */
    void assignPossession(TripleCounter home, TripleCounter away) {
        home.won = home.total() >= away.total();
        away.won = !home.won;
    }

    /**
     * The winner scores 1 or 2 and the loser fewer, since the absolute remainder stays below the
     * winner's goals: a winner on 2 leaves the loser 0 or 1. When totals differ by more than 1,
     * comparisons of values[1] and values[0] plus half of values[2] can take a goal from the loser
     * and add one to the winner, up to 3.
     */
    void setupMatchStats(TripleCounter home, TripleCounter away) {
        TripleCounter leader = home.won ? home : away;
        TripleCounter trailer = home.won ? away : home;
        leader.goals = Math.abs(random.nextInt() % 2) + 1;
        trailer.goals = Math.abs(random.nextInt() % leader.goals);
        if(leader.total() - trailer.total() > 1) {
            int i = leader.values[2] >> 1;
            int j = trailer.values[2] >> 1;
            if(leader.values[1] + i >= trailer.values[0] + j &&
               trailer.goals > 0)
                trailer.goals--;
            if(leader.values[0] + i >= trailer.values[1] + j &&
               leader.goals < 3)
                leader.goals++;
        }
        // Shots are the goals plus 1 or 2.
        home.shots = Math.abs(random.nextInt() % 2) + 1 + home.goals;
        away.shots = Math.abs(random.nextInt() % 2) + 1 + away.goals;
        home.corners = Math.abs(Math.abs(random.nextInt() % 7) + (home.values[0] - away.values[1]));
        away.corners = Math.abs(Math.abs(random.nextInt() % 7) + (away.values[0] - home.values[1]));
        home.fouls = 1;
        if(away.values[0] - home.values[1] > 2)
            home.fouls += Math.abs(home.values[1] - away.values[0] + Math.abs(random.nextInt() % 4));
        else
            home.fouls += Math.abs(random.nextInt() % 2);
        away.fouls = 1;
        if(home.values[0] - away.values[1] > 2)
            away.fouls += Math.abs(away.values[1] - home.values[0] + Math.abs(random.nextInt() % 4));
        else
            away.fouls += Math.abs(random.nextInt() % 2);
        // Possession moves 2 points per point of difference in values[0] + values[2]: 10 against 7
        // gives 56 to 44.
        home.possession = 50 + ((home.values[0] + home.values[2]) - (away.values[0] + away.values[2])) * 2;
        away.possession = 100 - home.possession;
    }

    // Resolves queued pairings two at a time from the end of the queue.
    void populateCupStandings() {
        // The queue must hold an even count. Afterwards the standings are refreshed, the next
        // team's stats set and everything saved.
        System.out.println("populateCupStandings");
        while(!cupQueue.isEmpty()) {
            resolveCupMatch(((Integer)cupQueue.elementAt(cupQueue.size() - 1)).intValue(), ((Integer)cupQueue.elementAt(cupQueue.size() - 2)).intValue());
            cupQueue.removeElementAt(cupQueue.size() - 1);
            cupQueue.removeElementAt(cupQueue.size() - 1);
        }

        prefs.populateTourneyVector();
        prefs.setNextTeamStats();
        prefs.savePrefs();
        System.out.println("<--populateCupStandings");
    }

    /**
     * Each strength gets noise from -9 to 9, since the remainder keeps its sign. The loser's
     * teamTable flag is set to 0, and ties go to second.
     */
    void resolveCupMatch(int first, int second) {
        int firstStrength = teamStrengths[prefs.teamTable[first][0]];
        int secondStrength = teamStrengths[prefs.teamTable[second][0]];
        if(firstStrength + random.nextInt() % 10 > secondStrength + random.nextInt() % 10)
            prefs.teamTable[second][1] = 0;
        else
            prefs.teamTable[first][1] = 0;
    }

    /**
     * A win in round 3 resets the team and advances. An earlier win moves to the next round: it
     * drops the player's queue entry, knocks out the opponent now at the front and resolves the
     * other pairings. The team's values are then backed up, and a loss restores the last backup.
     */
    void endMatch() {
        System.out.println((new StringBuffer()).append("endManchesterSimulation() match: ").append(prefs.cupRound).toString());
        prefs.resetTraining();
        if(playerTeam.won) {
            if(isFinalRound()) {
                playerTeam.reset();
                prefs.advance();
                prefs.clearMarks();
            } else {
                prefs.cupRound++;
                cupQueue.removeElementAt(0);
                int i = ((Integer)cupQueue.firstElement()).intValue();
                prefs.teamTable[i][1] = 0;
                cupQueue.removeElementAt(0);
                populateCupStandings();
            }
            playerTeam.backup = playerTeam.copyValues();
        } else {
            playerTeam.restore();
        }
        prefs.savePrefs();
    }

    /**
     * Level 3 with marked 1 uses strings[64]; level 3 otherwise fills strings[63] with strings[175
     * + j]; lower levels fill strings[62] with strings[178 + level].
     */
    String buildStatusText() {
        String s = "";
        int i = prefs.findMarked(false);
        int j = prefs.findMarked(true);
        String s1;
        if(i == 3) {
            if(j == 1)
                s1 = strings[64];
            else
                s1 = replaceFormat(strings[63], strings[175 + j]);
        } else {
            s1 = replaceFormat(strings[62], strings[178 + i]);
        }
        return s1;
    }

    int getLevel() {
        return prefs.findMarked(false);
    }

    /**
     * Round 3 is the last cup round.
     */
    boolean isFinalRound() {
        if(prefs.cupRound == 3)
            return true;
        else
            return false;
    }

    boolean isChampionRound() {
        if(isFinalRound() && prefs.findMarked(true) == 1 && prefs.findMarked(false) == 3)
            return true;
        else
            return false;
    }

    /**
     * Only indexes 0 to 8 are checked, and only against the first four playedModes entries.
     */
    boolean isTrainedGame(int gameIndex) {
        boolean flag = false;
        if(gameIndex >= 0 && gameIndex < 9) {
            for(int j = 0; j < 4; j++)
                if(prefs.playedModes[j] == gameIndex)
                    return true;

        }
        return flag;
    }

    boolean isTrainedGameId(short id) {
        return isTrainedGame(keyToIndex(id));
    }

    /**
     * 'A' maps to 0 and 'I' to 8.
     */
    int keyToIndex(short id) {
        return id - 65;
    }

    /**
     * True once all six keys of the hidden sequence have been entered.
     */
    boolean isHatmanCheatOn() {
        return hatmanStep >= 6;
    }

    // Replaces the first "%x" placeholder that is not followed by a space.
    static String replaceFormat(String s, String s1) {
        // Removes that '%' and the character after it, then inserts s1: ("Level %s done", "2")
        // gives "Level 2 done". Text without any '%' comes back unchanged.
        String s2 = new String(s);
        int j = -1;
        j = s.indexOf('%');
        if(j != -1) {
            for(; j < s.length() - 1 && s.charAt(j + 1) == ' '; j = s.indexOf('%', j + 1));
            String s3 = s.substring(j);
            s3 = s3.substring(2);
            s3 = (new StringBuffer()).append(s1).append(s3).toString();
            s2 = (new StringBuffer()).append(s.substring(0, j)).append(s3).toString();
        }
        return s2;
    }

}
