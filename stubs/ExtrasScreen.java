import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the operator's catalogue of more content.
 */
public class ExtrasScreen {
    public static void setup(String[] titles, String[] prices, String[] texts, Image[] images) {
    }

    public static void keyEvent(int keyCode, int type) {
    }

    public static void pointerEvent(int x, int y, int type) {
    }

    public static int update(int delta) {
        return 0;
    }

    public static void paint(Graphics g) {
    }
}
