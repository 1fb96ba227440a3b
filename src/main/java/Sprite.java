import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The base of every drawn sheet: one image cut into frameTotal columns of
// sequenceLength rows, and the timing that steps through them.
// Loop modes: 0 stopped, 1 play to lastFrame (repeatsLeft times, -1 for ever),
// 2 loop over the whole sheet, 3 ping-pong.
abstract class Sprite {

    Image image;

    int width;

    int height;

    int frameTotal;

    int sequenceLength;

    int frame;

    int seqFrame;

    boolean ready;

    boolean visible = true;

    int firstFrame;

    int frameEnd;

    int lastFrame;

    int firstSequence;

    int lastSequence;

    int frameDelay = 100;

    int loopMode = 1;

    int repeatsLeft = -1;

    int direction = 1;

    long lastTime;

    boolean flipped;

    boolean paused;

    Body3D position;

    TweenPoint layer;

    int flags = 20;

    Sprite() {
    }

    Sprite(String name) {
        image = MainCanvas.createImage(name);
    }

    Sprite(String name, int[] palette) {
        image = MainCanvas.loadImageWithPalette(name, palette);
    }

    abstract Sprite self();

    abstract void paint(Graphics g, int x, int y, int anchor);

    abstract void paint(Graphics g, int x, int y, int frame, int anchor);

    abstract void paint(Graphics g, int x, int y, int frame, int seqFrame, int anchor);

    void copyTo(Sprite sprite) {
        sprite.image = image;
        sprite.width = width;
        sprite.height = height;
        sprite.frameTotal = frameTotal;
        sprite.sequenceLength = sequenceLength;
        sprite.frame = frame;
        sprite.seqFrame = seqFrame;
        sprite.ready = ready;
        sprite.visible = visible;
        sprite.firstFrame = firstFrame;
        sprite.frameEnd = frameEnd;
        sprite.lastFrame = lastFrame;
        sprite.firstSequence = firstSequence;
        sprite.lastSequence = lastSequence;
        sprite.frameDelay = frameDelay;
        sprite.loopMode = loopMode;
        sprite.repeatsLeft = repeatsLeft;
        sprite.direction = direction;
        sprite.lastTime = lastTime;
        sprite.flipped = flipped;
        sprite.paused = paused;
        sprite.position = position;
        sprite.layer = layer;
        sprite.flags = flags;
    }

    void resetFrames() {
        frame = firstFrame = 0;
        frameEnd = lastFrame = frameTotal - 1;
        seqFrame = firstSequence = 0;
        lastSequence = sequenceLength - 1;
        direction = 1;
    }

    void setFrameRange(int first, int last) {
        frame = firstFrame = first;
        lastFrame = last;
    }

    void setSequenceRange(int first, int last) {
        seqFrame = firstSequence = first;
        lastSequence = last;
    }

    void reverseDirection() {
        direction = -direction;
    }

    int getHeight() {
        return height;
    }

    void updateFrame(long now) {
        advanceFrame(now, frameDelay);
    }

    void advanceFrame(long now, int delay) {
        if (isDue(now, delay)) {
            frame = step(frame, firstFrame, loopMode == 2 ? frameEnd : lastFrame);
        }
    }

    void updateSequence(long now) {
        if (isDue(now, frameDelay)) {
            seqFrame = step(seqFrame, firstSequence, lastSequence);
        }
    }

    // True once delay ms have passed since the last step (lastTime may lie ahead).
    boolean isDue(long now, int delay) {
        if (loopMode == 0 || now - lastTime < delay) {
            return false;
        }
        lastTime = now;
        return true;
    }

    // The index after current, up to last (down to first when reversed), so a
    // frame before first still plays on (a knocked cone, RunScene); at an end a
    // repeat is spent.
    int step(int current, int first, int last) {
        int next = current + direction;
        if (direction > 0 ? next <= last : next >= first) {
            return next;
        }
        if (repeatsLeft > 0 && --repeatsLeft == 0) {
            loopMode = 0;
        }
        if (loopMode == 0) {
            return current;
        }
        if (loopMode == 3) {
            direction = -direction;
            next = current + direction;
            return next < first || next > last ? current : next;
        }
        return direction > 0 ? first : last;
    }
}
