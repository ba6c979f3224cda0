import javax.microedition.lcdui.Graphics;

/**
 * The on-screen direction pad. Mode 2 shows it.
 */
public class TouchPad {
    public static int mode;
    public static AnimSprite upButton;
    public static AnimSprite downButton;
    public static AnimSprite leftButton;
    public static AnimSprite rightButton;
    public static int fireX;
    public static int fireY;

    public static void paint(Graphics g) {
    }
}
