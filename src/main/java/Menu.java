import javax.microedition.lcdui.Graphics;

/**
 * The list that a game shows over play. The statics describe the one open now.
 */
public class Menu {
    public static boolean open;
    public static int top;
    public static int height;

    public void keyEvent(int keyCode, int type) {
    }

    public void pointerEvent(int x, int y, int type) {
    }

    public void update(int delta) {
    }

    public void paint(Graphics g) {
    }
}
