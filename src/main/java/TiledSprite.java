/*
 * Draws one cell of a sprite-sheet image by clipping to a cell-sized rectangle and offsetting the
 * whole image. The frame index picks the column and the sequence index the row. Alignment bits
 * shift the cell before the clip is applied, and the caller's clip is restored afterwards.
 */
import javax.microedition.lcdui.Graphics;

// A sprite that draws a single cell of a grid sprite sheet: the frame
// index picks the column and the sequence index picks the row.
class TiledSprite extends Sprite {

    TiledSprite() {
    }

    TiledSprite(String assetKey, int columns, int rows) {
        super(assetKey);
        setGrid(columns, rows);
    }

    // Returns a copy of this sprite.
    Sprite self() {
        TiledSprite sprite = new TiledSprite();
        copyTo(sprite);
        return sprite;
    }

    void setGrid(int columns, int rows) {
        layer = new TweenPoint(0, 0);
        frameTotal = columns;
        sequenceLength = rows;
        // Cell size; the image is assumed to divide evenly into columns by rows.
        width = image.getWidth() / columns;
        height = image.getHeight() / rows;
        resetFrames();
    }

    void paint(Graphics g, int x, int y, int align) {
        paint(g, x, y, frame, seqFrame, align);
    }

    void paint(Graphics g, int x, int y, int frameIndex, int align) {
        paint(g, x, y, frameIndex, seqFrame, align);
    }

    void paint(Graphics g, int x, int y, int frameIndex, int seqIndex, int align) {
        if (!visible || frameIndex < 0 || seqIndex < 0) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Bit 1 centres horizontally and bit 8 right-aligns; bit 2 centres vertically and bit 32
        // bottom-aligns.
        if ((align & 1) != 0) {
            x -= width >> 1;
        } else if ((align & 8) != 0) {
            x -= width - 1;
        }
        if ((align & 2) != 0) {
            y -= height >> 1;
        } else if ((align & 32) != 0) {
            y -= height - 1;
        }

        g.clipRect(x, y, width, height);
        // Shifting the image left and up by whole cells places the wanted cell inside the clip. 20
        // is TOP|LEFT.
        g.drawImage(image, x - width * frameIndex, y - height * seqIndex, 20);
        // Restores the caller's clip, since clipRect only narrows it.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
