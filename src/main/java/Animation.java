import javax.microedition.lcdui.Graphics;

// A packed sheet that steps by its own clock; for a player it draws the
// shadow, the body and the head, frame by frame, from the same anchor.
class Animation extends PackedImage {

    int speed;

    int speedOffset;

    Animation headSheet;

    Animation shadowSheet;

    Animation() {
    }

    Animation(String name) {
        super(name);
    }

    Animation(String name, int[] palette) {
        super(name, palette);
    }

    // A copy of a shared player sheet, with its own frame and clock.
    Animation(PlayerSprite sheet) {
        sheet.copyInto(this);
    }

    void copyInto(Animation animation) {
        copyTo(animation);
        animation.simple = simple;
        animation.name = name;
        animation.srcPos = srcPos;
        animation.srcSize = srcSize;
        animation.anchor = anchor;
        animation.offset = offset;
        animation.speed = speed;
        animation.speedOffset = speedOffset;
        animation.headSheet = headSheet;
        animation.shadowSheet = shadowSheet;
    }

    public Sprite self() {
        Animation animation = new Animation();
        copyInto(animation);
        return animation;
    }

    void reset() {
        resetFrames();
    }

    void update(long now) {
        advanceFrame(now, frameDelay + speed + speedOffset);
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int seqFrame, int anchor, int transform) {
        drawLayer(shadowSheet, g, x, y, frame, seqFrame, anchor, transform);
        super.drawFrame(g, x, y, frame, seqFrame, anchor, transform);
        drawLayer(headSheet, g, x, y, frame, seqFrame, anchor, transform);
    }

    static void drawLayer(Animation layer, Graphics g, int x, int y, int frame, int seqFrame, int anchor, int transform) {
        if (layer != null && layer.frameTotal > 0 && layer.sequenceLength > 0) {
            layer.drawFrame(g, x, y, frame % layer.frameTotal, seqFrame % layer.sequenceLength, anchor, transform);
        }
    }
}
