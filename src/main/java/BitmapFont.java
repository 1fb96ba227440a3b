/*
 * Draws and measures text from a sorted table of glyph sprites or, when no table is set, from the
 * platform's default font. buildGlyphTable installs a table and unpacks it in place once, so that
 * each glyph's character code sits in xAdvance. findGlyph binary-searches that field, and the
 * width, leading-offset and drawing methods all use the same lookup. A few fixed entries of the
 * table also carry font-wide values: height in entry 0, baseline in entry 1 and the advance for a
 * missing glyph in entry 2. A static one-char buffer lets the single-character methods reuse the
 * array-based ones.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font built from a set of frame sprites, falling back to the
 * system font when no glyph set is loaded.
 */
public class BitmapFont
{
 

    /**
     * Static, so every instance shares it, and each charWidth or drawChar call overwrites index 0.
     */
    private static char[] charBuffer;
    private Font systemFont;
    private int gap;
    private FrameSprite[] glyphs;

    public BitmapFont()
    {
        // Face, style and size 0 are the MIDP system, plain and medium values; every method falls
        // back to this font while glyphs is null.
        this.systemFont = Font.getFont(0, 0, 0);
        this.gap = 1;
    }

    public void buildGlyphTable(FrameSprite frames[])
    {
        this.glyphs = frames;

        // a value of 255 in frame 3 marks a table whose metrics are not yet unpacked
        if ((glyphs == null) || (frames[3].extra != 255))
        {
            // Returns when there is no table or it is already unpacked, so passing the same array
            // again changes nothing.
            return;
        }

        // Clearing the marker before the loop makes the in-place unpacking happen at most once per
        // array.
        frames[3].extra = 0;

        // A running total: each glyph stores the step from the previous code, high byte in offsetX
        // and low byte in offsetY. For example, steps 0/65 then 0/1 give codes 65 and 66.
        short charCode = 0;
        for (int i = 0; i < frames.length; i++)
        {
            FrameSprite cf = frames[i];

            charCode += (cf.offsetX << 8) + (cf.offsetY & 0xff);
            // The steps are read before these overwrites; the real draw offsets then move from
            // xAdvance/yAdvance into offsetX/offsetY, and xAdvance takes the code.
            cf.offsetX = cf.xAdvance;
            cf.offsetY = cf.yAdvance;
            cf.xAdvance = charCode;
        }
    }

    /**
     * Binary search on the unpacked codes, which only works if the codes ascend in table order; an
     * example is 3 glyphs where mid starts at 1.
     */
    public FrameSprite findGlyph(char ch)
    {
        if (glyphs != null)
        {
            int min = 0;
            int max = glyphs.length - 1;

            while (min <= max)
            {
                int mid = (min + max) >> 1;
                char ch_mid = (char) glyphs[mid].xAdvance;

                if (ch_mid < ch)
                {
                    min = mid + 1;
                }
                else if (ch_mid <= ch)
                {
                    // Reached only when the mid code equals ch.
                    return glyphs[mid];
                }
                else
                {
                    max = mid - 1;
                }
            }
        }
        // Null means there is no table or no glyph for ch; callers then advance by glyphs[2].extra
        // instead.
        return null;
    }

    public int getBaselinePosition()
    {
        int baseline_position = 0;

        if (glyphs != null)
        {
            baseline_position = glyphs[1].extra;
        }
        else if (systemFont != null)
        {
            baseline_position = systemFont.getBaselinePosition();
        }
        return baseline_position;
    }

    public boolean hasGlyphs()
    {
        // False whenever no table is loaded, because getSpecialMetric then yields 0; drawChars
        // uses this to choose between advance width and ink width.
        return getSpecialMetric() != 0;
    }

    private int getSpecialMetric()
    {
        short h = 0;

        if (glyphs != null)
        {
            h = glyphs[6].extra;
        }
        return h;
    }

    public int getHeight()
    {
        int h = 0;

        if (glyphs != null)
        {
            h = glyphs[0].extra;
        }
        else if (systemFont != null)
        {
            h = systemFont.getHeight();
        }
        return h;
    }

    public int charWidth(char ch)
    {
        ensureCharBuffer(1);
        charBuffer[0] = ch;
        return stringWidth(charBuffer, 0, 1);
    }

    public int stringWidth(char str[], int offset, int len)
    {
        int w = 0;

        if (glyphs != null)
        {
            // The loop moves offset itself up to offset+len. Each char adds its glyph's flags as
            // its advance, so two glyphs with advances 6 and 7 give 13.
            for (int j = len + offset; offset < j; offset++)
            {
                FrameSprite cf = findGlyph(str[offset]);
                w += cf != null ? cf.flags : (glyphs[2]).extra;
            }
        }
        else if ((len != 0) && (systemFont != null))
        {
            w = systemFont.charsWidth(str, offset, len);
        }
        return w;
    }

    private int getLeadingOffset(char str[], int offset)
    {
        short offset_x = 0;

        // Gives 0 when no table is loaded, when offset is past the array, or when the glyph is
        // missing.
        if ((glyphs == null) || (offset >= str.length))
        {
            return offset_x;
        }

        FrameSprite cf = findGlyph(str[offset]);

        if (cf != null)
        {
            offset_x = cf.offsetX;
        }
        return offset_x;
    }

    /**
     * Unlike stringWidth, this measures ink extent: the result is the right edge of the last found
     * glyph, not the summed advance.
     */
    private int measureTextWidth(char str[], int offset, int len, int leadingOffset)
    {
        if (glyphs != null)
        {
            int curOfs = 0;
            int minOfs = 0;

            for (int j = len + offset; offset < j; offset++)
            {
                char ch = str[offset];
                FrameSprite cf = findGlyph(ch);
                if (cf != null)
                {
                    // Right edge is pen position plus draw offset plus width; with the pen at 10,
                    // offsetX 1 and width 5, the edge is 16.
                    minOfs = curOfs + (cf.offsetX + cf.width);
                    curOfs += cf.flags;
                }
                else
                {
                    curOfs += glyphs[2].extra;
                }
            }
            if (leadingOffset < 0)
            {
                // A negative first-glyph offset means ink starts left of the pen, so its size is
                // added; an offset of -2 adds 2.
                minOfs -= leadingOffset;
            }
            return minOfs;
        }
        else
        {
            return stringWidth(str, offset, len);
        }
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor)
    {
        ensureCharBuffer(1);
        charBuffer[0] = ch;
        drawChars(g, charBuffer, 0, 1, x, y, anchor);
    }

    public void drawChars(Graphics g, char str[], int offset, int len, int x, int y, int anchor)
    {
        // 64 and 32 are the MIDP BASELINE and BOTTOM anchors, which move y up to the top of the
        // text.
        if ((anchor & 64) != 0)
        {
            y -= getBaselinePosition();
        }
        else if ((anchor & 32) != 0)
        {
            y -= getHeight();
        }

        // 9 covers HCENTER (1) and RIGHT (8). The shift by anchor&1 halves the width only for
        // HCENTER: a width of 40 moves x by 20 when centred and by 40 when right-aligned.
        if ((anchor & 9) != 0)
        {
            int off_x = getLeadingOffset(str, offset);
            x -= (hasGlyphs() ? stringWidth(str, offset, len) : measureTextWidth(str, offset, len, off_x)) >> (anchor & 1);
        }

        if (glyphs != null)
        {
            for (int j = len + offset; offset < j; offset++)
            {
                FrameSprite cf = findGlyph(str[offset]);

                if (cf != null)
                {
                    cf.draw(g, x, y, 0);
                    x += cf.flags;
                }
                else
                {
                    x += glyphs[2].extra;
                }
            }
        }
        else if ((len != 0) && (systemFont != null))
        {
            // Sets the font only when it differs, so repeated draws skip the call.
            if (g.getFont() != systemFont)
            {
                g.setFont(systemFont);
            }
            // x and y are already adjusted for the anchor, so the draw is pinned top-left.
            g.drawChars(str, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void ensureCharBuffer(int size)
    {
        // The buffer only grows and is never shrunk.
        if ((charBuffer == null) || (charBuffer.length < size))
        {
            charBuffer = new char[size];
        }
    }
}
