import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and text-page widget behind every screen, the message box and the cards.
 */
public class MenuScreen {
    public int spacing;
    public int selection;
    public int contentTop;

    public static void resetInput() {
    }

    public static void loadResources() {
    }

    public static void setDefaultFonts(Font2 text, Font2 title, Font2 item) {
    }

    public static void setDefaultImage(Image image) {
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int direction) {
    }

    public static String[] wrapText(String text, Font2 font, int width) {
        return new String[]{text};
    }

    public void init(int kind, int count, int style) {
    }

    public void setLayout(int layout) {
    }

    public void setFonts(Font2 title, Font2 item, Font2 selected) {
    }

    public void setHeader(String text, AnimSprite sprite, int align) {
    }

    public void setTitle(String text, Image image) {
    }

    public void setItem(int index, int kind, String text, Image[] images, int action) {
    }

    public void setSpriteItem(int index, int kind, String text, AnimSprite sprite, int action) {
    }

    public void setToggleItem(int index, String text, AnimSprite sprite, String[] choices, Image[] images, int action) {
    }

    public void setChoice(int index, int choice) {
    }

    public int getChoice(int index) {
        return 0;
    }

    public void clearItem(int index) {
    }

    public void setProperty(int commandId, int side) {
    }

    public void setSize(int width, int height) {
    }

    public void reset() {
    }

    public void finishTransition() {
    }

    public void keyEvent(int keyCode, int type) {
    }

    public void pointerEvent(int x, int y, int type) {
    }

    public int[] update(int delta) {
        return null;
    }

    public void paint(Graphics g, int x, int y) {
    }
}
