import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FrameWork extends MIDlet {

    static MainCanvas gameCanvas;
    static Display display;
    boolean started;

    public FrameWork() {
        super();
    }

    /**
     * The first start builds the canvas and shows it. Later starts only call showNotify on the
     * existing canvas.
     */
    protected void startApp() {
        if (gameCanvas != null && started == true) {
            if (gameCanvas != null) {
                gameCanvas.showNotify();
            } else if (started) {
                display.setCurrent(gameCanvas);
            }
        } else {
            gameCanvas = new MainCanvas(this);
            display = Display.getDisplay(this);
            started = true;

            display.setCurrent(gameCanvas);
        }
    }

    protected void pauseApp() {
        // Assumes startApp has already created the canvas.
        gameCanvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {

        MenuScreens.destroy();

        if (gameCanvas != null) {
            gameCanvas.onVisibilityChange(3);
            // Clearing the canvas makes the next startApp build a new one, even though started
            // stays true.
            gameCanvas = null;
        }
    }

    /**
     * Draws the region of an image specified by src_x, src_y, width, and height
     * on the destination graphics g at the x_dest, y_dest point, anchored top-left.
     *
     * @param	g	The destination Graphics context.
     * @param	image	The source Image.
     * @param	src_x	The x position of the source rectangle.
     * @param	src_y	The y position of the source rectangle.
     * @param	x_dest	The x position of the destination point.
     * @param	y_dest	The y position of the destination point.
     * @param	width	The width of the source rectangle.
     * @param	height	The height of the source rectangle.
     * @param	transform	The type of transform for transforming the
     * source region. One of NONE, FLIP_HORIZONTAL, FLIP_VERTICAL,
     * FLIP_HORIZONTAL_VERTICAL, ROTATE_90, ROTATE_180, ROTATE_270.
     */
    public static void drawImageRegion(Graphics g, Image image, int src_x, int src_y, int x_dest, int y_dest, int width, int height, int transform) {
        // Only reorders the arguments for Graphics.drawRegion, with a fixed top-left anchor.
        g.drawRegion(image, src_x, src_y, width, height, transform, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);

    }
}
