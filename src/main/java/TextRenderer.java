/*
 * Lays out and draws text through the shared static BitmapFont, with one of nine glyph sets chosen
 * by mode. Text uses '|' as a line break. wrapText turns spaces into '|' to fit a width and caches
 * its last result. drawChars aligns each line, skips lines outside the clip and draws each char
 * through the font. Every drawing and measuring call first switches the shared font to this
 * renderer's defaultMode, and setMode returns early when the static currentMode already matches.
 * In modes 1, 2, 5, 6, 8 and 9, text is upper-cased before it is measured or drawn.
 */
import javax.microedition.lcdui.Graphics;

class TextRenderer {

    /**
     * Space advance, set per mode; charSpacing is added after every char and space, and
     * lineSpacing is font height plus 1.
     */
    int spaceWidth;
    int charSpacing, lineSpacing;
    /**
     * Input text, width and result of the last wrapText call, reused when both inputs repeat.
     */
    String lastText;
    char[] lastWrapped;
    int lastWidth;
    public static BitmapFont font;
    public static FrameSprite fontSet1[];
    public static FrameSprite fontSet2[];
    public static FrameSprite fontSet3[];
    public static FrameSprite fontSet4[];
    public static FrameSprite fontSet5[];
    public static FrameSprite fontSet6[];
    public static FrameSprite fontSet7[];
    public static FrameSprite fontSet8[];
    public static FrameSprite fontSet9[];
    /**
     * Static, so it records which set is loaded into the shared font for all renderers.
     */
    public static int currentMode = 0;
    // the colours of the font sets 1-9, for the system font that draws when a set is not loaded
    static final int[] systemFontColours = {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffd200, 0xffffff, 0xffffff, 0xffffff, 0xff5030};
    int defaultMode;
    int fontHeight;

    public TextRenderer(int fontSpacing, int defMode) {
        this.charSpacing = fontSpacing;

        defaultMode = defMode;
    }

    /**
     * A mode outside 1 to 9 leaves the loaded set and currentMode unchanged, but the height values
     * are still refreshed.
     */
    public void setMode(int mode) {
        if (currentMode == mode) {
            return;
        }
        switch (mode) {
            case 1:
                font.buildGlyphTable(fontSet1);
                spaceWidth = 1;
                currentMode = 1;
                break;
            case 2:
                font.buildGlyphTable(fontSet2);
                spaceWidth = 3;
                currentMode = 2;
                break;

            case 3:
                font.buildGlyphTable(fontSet3);
                spaceWidth = 5;
                currentMode = 3;
                break;
            case 4:
                font.buildGlyphTable(fontSet4);
                spaceWidth = 5;
                currentMode = 4;
                break;
            case 5:
                font.buildGlyphTable(fontSet5);
                spaceWidth = 3;
                currentMode = 5;
                break;
            case 6:
                font.buildGlyphTable(fontSet6);
                spaceWidth = 3;
                currentMode = 6;
                break;
            case 7:
                font.buildGlyphTable(fontSet7);
                spaceWidth = 5;
                currentMode = 7;
                break;
            case 8:
                font.buildGlyphTable(fontSet8);
                spaceWidth = 1;
                currentMode = 8;
                break;
            case 9:
                font.buildGlyphTable(fontSet9);
                spaceWidth = 1;
                currentMode = 9;
                break;
        }
        fontHeight = font.getHeight();
        lineSpacing = fontHeight + 1;
    }

    void drawString(Graphics g, String t, int x, int y, int align) {
        char[] text = t.toCharArray();
        drawChars(g, text, x, y, align);
    }

    void drawChar(Graphics g, char ch, int x, int y, int align) {
        char[] text = new char[1];

        text[0] = ch;
        drawChars(g, text, x, y, align);
    }

    void drawChars(Graphics g, char[] text, int x, int y, int align) {

        setMode(defaultMode);
        if (!font.hasGlyphs()) {
            g.setColor(systemFontColours[defaultMode]);
        }
        // Upper-cases the caller's array in place for the capitalised modes.
        text = capitalizeChars(text);
        lineSpacing = font.getHeight() + 1;
        int l = text.length;
        int cx = x;
        int cy = y;
        int start;


        start = 0;

        int oy = 0;

        if ((align & Graphics.VCENTER) != 0)
        {
            // Height is lineSpacing times (1 + number of '|'); 3 lines at spacing 10 give 30, so
            // VCENTER moves up 15.
            cy = y - (getTextHeight(text) >> 1);
        }
        else if ((align & Graphics.BOTTOM) != 0)
        {
           cy = y - getTextHeight(text);
        }
        else if ((align & Graphics.BASELINE) != 0)
        {
            cy = y - getTextHeight(text) + oy;
        }

        // skip lines that lie above the clip area
        for (start = 0; (cy + oy) < g.getClipY() && (start < l); start++) {
            // start ends just past the '|' that brought the line into the clip, so drawing begins
            // at that line's first char.
            if (text[start] == '|') {
                cy += lineSpacing;
            }
        }

        if ((align & Graphics.HCENTER) != 0) {
            // Each line is aligned separately, using the width up to its next '|'.
            cx = x - (measureFrom(text, start) >> 1);
        } else if ((align & Graphics.RIGHT) != 0) {
            cx = x - measureFrom(text, start);
        }


        int ccx, ccy, ccw, cch;
        ccx = g.getClipX();
        ccy = g.getClipY();
        ccw = g.getClipWidth();
        cch = g.getClipHeight();
        int cdx = ccx + ccw;
        int cdy = ccy + cch;

        for (int i = start; i < l; i++) {
            char c = text[i];

            if (c == '|') {
                cx = x;
                cy += lineSpacing;
                // Stops once a new line's top is below the clip bottom.
                if (cy > cdy) {
                    break;
                }
                if ((align & Graphics.HCENTER) != 0) {
                    cx = x - (measureFrom(text, i + 1) >> 1);
                } else if ((align & Graphics.RIGHT) != 0) {
                    cx = x - measureFrom(text, i + 1);
                }

                continue;
            }

            int cw = 0;

            if (c == ' ') {
                cw = spaceWidth;
            } else {
                if (cx < cdx)
                {
                    cw = 1;

                    if (cw >= 0) {
                        cw = font.charWidth(c);
                        // Draws only when the glyph overlaps the clip horizontally; a partly
                        // visible glyph at either edge is still drawn.
                        if ((cx > -cw) && ((cx + cw) > ccx)) {
                            font.drawChar(g, c, cx, cy + oy, Graphics.TOP | Graphics.LEFT);

                        }



                    }


                } else {
                    // past the right edge: skip the rest of this line
                    for (; i + 1 < l; i++) {

                        // Stops before the '|' so the next pass handles the line break.
                        if (text[i + 1] == '|') {
                            break;
                        }

                    }



                }

            }
            // Chars past the right edge add only charSpacing here, since cw stays 0.
            cx += cw + charSpacing;
        }
        // Puts back the clip that was read before drawing.
        g.setClip(ccx, ccy, ccw, cch);
    }

    char[] capitalizeString(String text) {
        char chars[] = text.toCharArray();
        if ((currentMode == 2) || (currentMode == 6) || (currentMode == 5) || (currentMode == 1) || (currentMode == 9) || (currentMode == 8)) {
            for (int i = chars.length - 1; i >= 0; i--) {
                // Code 223 is left unchanged; all other chars are upper-cased in the capitalised
                // modes.
                if (chars[i] != 223) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
            }
        }
        return chars;
    }

    char[] capitalizeChars(char[] chars) {
        if ((currentMode == 2) || (currentMode == 6) || (currentMode == 5) || (currentMode == 1) || (currentMode == 9) || (currentMode == 8)) {
            for (int i = chars.length - 1; i >= 0; i--) {
                if (chars[i] != 223) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
            }
        } else {
            System.out.println("Not Required caps");
        }
        return chars;
    }

    char[] wrapText(String str, int w) {
        setMode(defaultMode);
        // The cache ignores mode, which is safe here only because setMode always uses the fixed
        // defaultMode; a hit returns the same array instance as the last call.
        if (!str.equals(lastText) || lastWidth != w) {
            int l = str.length();
            int chw = 0;
            char s[] = capitalizeString(str);
            for (int i = 0; i < l; i++) {
                int cw = 0;
                if (s[i] == ' ') {
                    int start = i + 1;
                    if (start < l) {
                        // Measures the word after this space, stopping early once the line would
                        // pass w.
                        while ((s[start] != ' ') && (s[start] != '|') && (chw + cw) <= w) {
                            cw += (font.charWidth(s[start]) + charSpacing);
                            start++;
                            if (start >= l) {
                                break;
                            }
                        }
                    }
                    // Breaks greedily: with w 100, line width 80, next word 20, space 3 and
                    // spacing 1, the total is 104, so this space becomes '|'.
                    if ((chw + cw + this.spaceWidth + charSpacing) > w) {
                        s[i] = '|';
                    } else {
                        chw += (this.spaceWidth + charSpacing);
                    }
                }
                if ((s[i] != '|') && (s[i] != ' ')) {
                    chw += (font.charWidth(s[i]) + charSpacing);
                } else {
                    if (s[i] == '|') {
                        // Both inserted and existing '|' start the next line at width 0.
                        chw = 0;
                    }
                }

            }
            lastText = str;
            lastWrapped = s;
            lastWidth = w;
            return s;
        }
        return lastWrapped;
    }

    /**
     * Width from start to the next '|' or the end, including the spacing after the last char; it
     * also upper-cases txt in place.
     */
    int measureFrom(char[] txt, int start) {
        setMode(defaultMode);
        txt = capitalizeChars(txt);
        int w = 0;
        int cw = 0;

        for (int i = start; i < txt.length; i++) {
            char c = txt[i];
            if (c == ' ') {
                cw = spaceWidth;
            } else {
                if (c == '|') {
                    break;
                }
                cw = font.charWidth(c);
            }
            w += cw + charSpacing;
        }
        return w;
    }

    public int getTextWidth(String string) {
        setMode(defaultMode);
        char[] text = capitalizeString(string);
        String temp_str = new String(text);
        int max = 0;
        max = measureFrom(temp_str.toCharArray(), 0);
        // Measures the first line, then the line after each '|', and keeps the widest.
        for (int index = temp_str.indexOf('|'); (index >= 0) && (index < temp_str.length()); index = temp_str.indexOf('|', index + 1)) {
            max = Math.max(max, measureFrom(temp_str.toCharArray(), index + 1));
        }
        return max;

    }

    int getTextHeight(char[] text) {
        setMode(defaultMode);
        int l = text.length;
        int h = lineSpacing;

        for (int i = 0; i < l; i++) {
            if (text[i] == '|') {
                h += lineSpacing;
            }
        }
        return h;
    }
}
