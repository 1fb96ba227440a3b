import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One frame of a sprite sheet, read from a packed short[10] record:
// 0: offX, 1: offY, 2: srcX, 3: srcY,
// 4: w, 5: h, 6: xAdvance, 7: yAdvance,
// 8: flags (low 15 bits) + flip bit (bit 15), 9: extra
public class FrameSprite extends BaseSprite {
  // ── Per-frame fields ──────────────────────────────────────────────
  public short offsetX;
  public short offsetY;
  public short width;
  public short height;
  public short xAdvance;
  public short yAdvance;
  public short flags;
  public short extra;
  public byte flipBits;
  // Source rectangle origin inside the sheet image.
  short srcX;
  short srcY;

  // The sheet image, shared by every frame in the same file.
  Image image;
  // Not read anywhere in this class.
  private static int scrambleKey = 55524;

  // Draws this frame at (x, y). Bits 1 and 2 of transform mirror the offset
  // and transform is passed on to drawRegion.
  public void draw(Graphics g, int x, int y, int transform) {
    // Bit 2 mirrors x and bit 1 mirrors y. For example, offsetX -10 with width 30 gives x - 20, so
    // the box spans x-20..x+10, the mirror of x-10..x+20.
    int drawX = x + ((transform & 2) == 0 ? offsetX : -(offsetX + width));
    int drawY = y + ((transform & 1) == 0 ? offsetY : -(offsetY + height));
    short w2 = width;
    short h2 = height;
    // Frames with zero or negative size draw nothing.
    if (w2 <= 0 || h2 <= 0) {
      return;
    }
    // 20 is Graphics.TOP | LEFT, so drawX and drawY are the top-left corner.
    g.drawRegion(image, srcX, srcY, w2, h2, transform, drawX, drawY, 20);
  }

  // Binds every frame in frames to the same sheet image.
  static void loadImages(FrameSprite[] frames, int imageId,
          byte[] palette, DataInputStream dis) {
    Image img = SpriteLoader.loadImage(imageId, palette);
    for (int i = 0; i < frames.length; i++) {
      frames[i].image = img;
    }
  }

  // Reads one packed short[10] frame record.
  void readFields(short[] v) {
    offsetX  = v[0];
    offsetY  = v[1];
    srcX     = v[2];
    srcY     = v[3];
    width     = v[4];
    height     = v[5];
    xAdvance  = v[6];
    yAdvance  = v[7];
    flags    = (short)(v[8] & 0x7fff);
    extra        = v[9];
    // v[8] is sign-extended before >>> 15, so a set bit 15 yields 0x1FFFF and the byte cast makes
    // flipBits -1, not 1. A clear bit gives 0.
    flipBits     = (byte)(v[8] >>> 15);
  }

  FrameSprite() {}
}
