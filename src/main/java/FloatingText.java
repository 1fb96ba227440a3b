/*
 * Shows a short floating message in one of two ways. In modes with a speech layer, each character
 * sits on its own animated sprite strip at a world position that is drawn relative to the camera.
 * In other modes the text goes to the game's shared banner. update advances the animation and
 * clears active once the last strip is hidden or the banner is gone, and paint draws only while
 * active. The constructor does not set position, yet both methods read it in speech-layer mode.
 */
import javax.microedition.lcdui.Graphics;

class FloatingText {

    MainCanvas game;
    char[] text;
    Sprite[] strips;
    Body3D position;
    int stripWidthTotal;
    boolean active;
    boolean lastStripDone;
    final StadiumScene owner;

    FloatingText(StadiumScene stadiumScene, MainCanvas mainCanvas, String string, Sprite[] sprites) {
        this.owner = stadiumScene;
        game = mainCanvas;
        text = string.toCharArray();
        active = true;
        if (mainCanvas.currentMode.hasSpeechLayer()) {
            strips = sprites;
            // Assumes every strip is as wide as the first.
            stripWidthTotal = strips[0].width * strips.length;
        } else {
            // The banner path keeps no strips, so strips stays null there.
            mainCanvas.setBannerY(260);
        }
    }

    void paint(Graphics g) {
        if (active) {


            if (game.currentMode.hasSpeechLayer()) {
                // World coordinates are fixed-point and converted to pixels before the camera
                // offset is subtracted.
                int i = MainCanvas.fromFixed(position.x) - MainCanvas.fromFixed(game.currentMode.cameraPos.x);
                int iy = MainCanvas.fromFixed(position.y) - MainCanvas.fromFixed(game.currentMode.cameraPos.y);

                int n = strips.length;
                int w = strips[0].width;

                // text is indexed by strip number, so it needs at least as many chars as there are
                // strips. Spaces draw nothing but still advance by one strip width.
                for (int t = 0; t < n; t++) {
                    if (text[t] != ' ') {
                        strips[t].paint(g, i, iy, Graphics.BOTTOM | Graphics.HCENTER);

                        if (strips[t].visible) {
                            // The letter appears only in a strip's last two frames; with frameEnd
                            // 10 that means frames 9 and 10.
                            if (strips[t].frame > strips[t].frameEnd - 2) {
                                game.fontLight.drawChar(g, text[t], i, iy - 0, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                    i += w;
                }
            } else {
                game.drawBanner(g, new String(text));
            }
        }
    }

    void update(long pn) {
        if (active) {

            if (game.currentMode.hasSpeechLayer()) {
                position.step();

                int t;
                int n = strips.length;

                // Animation continues while lastStripDone is false or the last strip has not yet
                // reached its final two frames.
                if (!lastStripDone || (strips[n - 1].frame <= strips[n - 1].frameEnd - 2)) {
                    for (t = 0; t < n; t++) {
                        strips[t].updateFrame(pn);

                        // The first time a strip hits frameEnd, its lastTime is pushed 2000 past
                        // pn and it is marked flipped. On any other pass, a strip with loopMode 0
                        // is hidden.
                        if ((!strips[t].flipped) && (strips[t].frame == strips[t].frameEnd)) {
                            strips[t].lastTime = pn + 2000;
                            strips[t].flipped = true;
                        } else if (strips[t].loopMode == 0) {
                            strips[t].visible = false;
                        }
                    }
                }
                if (!strips[n - 1].visible) {
                    active = false;
                }
            } else {
                // The check runs before updateBanner, so deactivation comes on the update after
                // the banner reports it is gone.
                if (game.isBannerGone()) {
                    active = false;
                }

                game.updateBanner(pn, 5);
            }
        }
    }
}
