import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Where it has no glyph art it draws with the system font it is handed.
 */
public class Font2 {
    public Font2(Image image, DataInputStream data, Font baseFont, int style, int color) throws IOException {
    }

    public static int getBorderSize() {
        return 0;
    }

    public static void drawBorder(Graphics g, int x, int y, int width, int height) {
    }

    public int getHeight() {
        return 0;
    }

    public int getLineHeight() {
        return 0;
    }

    public int charWidth(char c) {
        return 0;
    }

    public int stringWidth(String text) {
        return 0;
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    public void drawScrolling(Graphics g, String text, int x, int y, int anchor, int width, int offset) {
    }
}
