/*
 * Loads a frame table for a sprite sheet from a numbered resource stream and draws single frames
 * out of the inherited image. loadImage turns the name into a resource number and passes the
 * stream to readImage, which parses a header and then one record per frame. setValue and getValue
 * pack two 16-bit fields into each int of the srcPos, srcSize and offset tables, indexed by
 * sequence and frame. drawFrame aligns a box using the anchor bits and adds the frame's offset. It
 * then either clips the whole sheet down to the frame, or calls drawRegion when a transform is
 * given.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class PackedImage extends Sprite
{
  /**
   * When true, readImage expects no offset shorts in each frame record, so the freshly allocated
   * offset table stays all zero.
   */
  public boolean simple;
  
  /**
   * Source x in the high 16 bits, source y in the low 16 bits.
   */
  int[] srcPos;
  /**
   * Frame width in the high half, frame height in the low half.
   */
  public int[] srcSize;
  public int[] anchor;
  /**
   * The first offset read is kept in the high half and drawFrame applies it vertically; the second
   * is kept in the low half and applied horizontally.
   */
  int[] offset;
  
  String name;
  
  public PackedImage() {}
  
  public PackedImage(String name)
  {
    super(name);
    simple = false;
    loadImage(name);
  }
  
  public PackedImage(String name, boolean simple)
  {
    super(name);
    this.simple = simple;
    loadImage(name);
  }
  
  public PackedImage(String name, int[] palette)
  {
    super(name, palette);
    simple = false;
    loadImage(name);
  }
  
  public PackedImage(String name, int[] palette, boolean simple)
  {
    super(name, palette);
    this.simple = simple;
    loadImage(name);
  }
  
  /**
   * Builds a copy whose four per-frame tables are fresh arrays, so frame data changed on the copy
   * does not reach this instance.
   */
  public Sprite self()
  {
    PackedImage temp = new PackedImage();
    copyTo(temp);
    
    temp.ready = ready;
    temp.simple = simple;
    
    int size = frameTotal * sequenceLength;
    
    temp.srcPos = new int[size];
    temp.srcSize = new int[size];
    temp.anchor = new int[size];
    temp.offset = new int[size];
    
    System.arraycopy(srcPos, 0, temp.srcPos, 0, size);
    System.arraycopy(srcSize, 0, temp.srcSize, 0, size);
    System.arraycopy(anchor, 0, temp.anchor, 0, size);
    System.arraycopy(offset, 0, temp.offset, 0, size);
    
    return temp;
  }
  
  /**
   * Sets name and ready even when reading fails; ready then depends only on whether a positive
   * width and height were parsed.
   */
  public void loadImage(String name)
  {
    try
    {
      System.gc();
      
      DataInputStream input = null;
      
      int fileID = 0;
      
      // The name is matched case-insensitively with a ".pck" suffix; with no match fileID stays 0
      // and resource 1071 is opened.
      for (int i = 0; i < MainCanvas.paletteNames.length; i++)
      {
        if (MainCanvas.paletteNames[i].equalsIgnoreCase(name + ".pck"))
        {
          fileID = i;
          
          break;
        }
      }
      
      // packed image resources are numbered from 1071 in the order of the name table
      input = SpriteLoader.openStream(1071 + fileID);
      
      System.out.println("fileID...." + (1071 + fileID));
      
      readImage(input);
    }
    catch (Exception e)
    {
      System.out.println("packed image error: " + name + " " + e);
    }
    
    this.name = name;
    ready = true;
    
    // Checked again here because an exception before the header was read leaves width and height
    // as they were.
    if ((width <= 0) || (height <= 0)) {
      ready = false;
    }
    
    resetFrames();
  }
  
  /**
   * Layout is a 6-byte header (width, height as shorts; frame count, sequence count as bytes),
   * then per frame x and y shorts, w and h bytes, and two offset shorts unless simple. For
   * example, 3 frames by 2 sequences gives 6 records of 10 bytes each. Read errors are swallowed,
   * so the tables keep whatever was filled before the failure.
   */
  public void readImage(DataInputStream input)
  {
    try
    {
      width = input.readUnsignedShort();
      height = input.readUnsignedShort();
      ready = true;
      
      if ((width <= 0) || (height <= 0)) {
        ready = false;
      }
      frameTotal = input.readUnsignedByte();
      sequenceLength = input.readUnsignedByte();
      
      int size = frameTotal * sequenceLength;
      
      srcPos = new int[size];
      srcSize = new int[size];
      anchor = new int[size];
      offset = new int[size];
      
      // Records are stored sequence by sequence, matching the index frameTotal * sequence +
      // subFrame used by setValue.
      for (int i = 0; i < sequenceLength; i++)
      {
        for (int j = 0; j < frameTotal; j++)
        {
          setValue(0, i, j, input.readUnsignedShort());
          setValue(1, i, j, input.readUnsignedShort());
          setValue(2, i, j, input.readUnsignedByte());
          setValue(3, i, j, input.readUnsignedByte());
          
          if (!simple)
          {
            setValue(4, i, j, input.readUnsignedShort());
            setValue(5, i, j, input.readUnsignedShort());
          }
        }
      }
    }
    catch (Exception e) {}
  }
  
  // each array entry packs two 16-bit values: even types use the high half, odd types the low half
  public void setValue(int type, int sequence, int subFrame, int value)
  {
    // With frameTotal 3, sequence 1 and subFrame 2 the slot is 5. value must fit in 16 bits, or a
    // low-half write spills into the high half.
    int index = frameTotal * sequence + subFrame;
    
    switch (type)
    {
    case 0: 
      // Clearing the half first lets a field be overwritten. For example, setValue(0, ...) with
      // 300 and then setValue(1, ...) with 40 gives 0x012C0028.
      srcPos[index] &= 0xFFFF;
      srcPos[index] |= value << 16;
      break;
    case 1: 
      srcPos[index] &= 0xFFFF0000;
      srcPos[index] |= value;
      break;
    case 2: 
      srcSize[index] &= 0xFFFF;
      srcSize[index] |= value << 16;
      break;
    case 3: 
      srcSize[index] &= 0xFFFF0000;
      srcSize[index] |= value;
      break;
    case 4: 
      offset[index] &= 0xFFFF;
      offset[index] |= value << 16;
      break;
    case 5: 
      offset[index] &= 0xFFFF0000;
      offset[index] |= value;
    }
  }
  
  public int getValue(int type, int sequence, int subFrame)
  {
    int val = 0;
    int index = frameTotal * sequence + subFrame;
    
    switch (type)
    {
    case 0: 
      // The mask after the shift drops the sign bits that >> copies in when the high field is
      // 0x8000 or more.
      val = srcPos[index] >> 16 & 0xFFFF;
      break;
    case 1: 
      val = srcPos[index] & 0xFFFF;
      break;
    case 2: 
      val = srcSize[index] >> 16 & 0xFFFF;
      break;
    case 3: 
      val = srcSize[index] & 0xFFFF;
      break;
    case 4: 
      val = offset[index] >> 16 & 0xFFFF;
      break;
    case 5: 
      val = offset[index] & 0xFFFF;
    }
    
    return val;
  }
  
  /**
   * Uses the sprite's current frame and seqFrame fields with no transform.
   */
  public void paint(Graphics gc, int x, int y, int anchor)
  {
    drawFrame(gc, x, y, frame, seqFrame, anchor, 0);
  }
  
  /**
   * Draws the given frame in the sprite's current seqFrame.
   */
  public void paint(Graphics gc, int x, int y, int frame, int anchor)
  {
    drawFrame(gc, x, y, frame, seqFrame, anchor, 0);
  }
  
  public void paint(Graphics gc, int x, int y, int frame, int seqFrame, int anchor)
  {
    drawFrame(gc, x, y, frame, seqFrame, anchor, 0);
  }
  
  /**
   * Draws nothing when the sprite is not visible or an index is negative. The clip is saved first
   * and restored at the end, because the untransformed path narrows it.
   */
  public void drawFrame(Graphics gc, int x, int y, int frame, int seqFrame, int anchor, int transform)
  {
    if ((visible) && (frame >= 0) && (seqFrame >= 0))
    {
      int savedClipX = gc.getClipX();
      int savedClipY = gc.getClipY();
      int savedClipW = gc.getClipWidth();
      int savedClipH = gc.getClipHeight();
      
      int xx = x;
      int yy = y;
      int ww = getValue(2, seqFrame, frame);
      int hh = getValue(3, seqFrame, frame);
      
      // When ready, anchoring uses the whole header size instead of the frame size, so every frame
      // lines up against one common box.
      if (ready)
      {
        ww = width;
        hh = height;
      }
      
      // These are the Graphics anchor bits HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32. Right and
      // bottom place x on the last pixel, so with ww 40 and x 100 the box starts at 61.
      if ((anchor & 0x1) != 0) {
        xx = x - (ww >> 1);
      } else if ((anchor & 0x8) != 0) {
        xx = x - (ww - 1);
      }
      if ((anchor & 0x2) != 0) {
        yy = y - (hh >> 1);
      } else if ((anchor & 0x20) != 0) {
        yy = y - (hh - 1);
      }
      if (transform != 0)
      {
        // Offsets here come straight from the frame, with the low half applied horizontally, as in
        // the plain path below.
        int w = getValue(2, seqFrame, frame);
        int h = getValue(3, seqFrame, frame);
        int srcX = getValue(0, seqFrame, frame);
        int srcY = getValue(1, seqFrame, frame);
        int offX = getValue(5, seqFrame, frame);
        int offY = getValue(4, seqFrame, frame);
        
        if (ready)
        {
          // mirrored frames take their horizontal offset from the other side
          if (transform == 2) {
            // For example, with ww 40, w 10 and offX 5, the mirrored offset is 40 - 15 = 25.
            offX = ww - (w + offX);
          }
        }
        else
        {
          offX = 0;
          offY = 0;
        }
        
        // Anchor 20 is TOP | LEFT, since xx and yy are already the box's top-left corner.
        gc.drawRegion(image, srcX, srcY, w, h, transform, xx + offX, yy + offY, 20);
      }
      else
      {
        int newx = xx + getValue(5, seqFrame, frame);
        int newy = yy + getValue(4, seqFrame, frame);
        
        // clipRect intersects with the current clip. Drawing the whole sheet shifted by the source
        // position then leaves only the frame's pixels visible at newx, newy.
        gc.clipRect(newx, newy, getValue(2, seqFrame, frame), getValue(3, seqFrame, frame));
        gc.drawImage(image, newx - getValue(0, seqFrame, frame), newy - getValue(1, seqFrame, frame), 20);
      }
      
      gc.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
  }
}
