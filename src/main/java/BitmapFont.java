import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. The glyph art is missing, so it draws with the system font it is handed, in its
 * own colour. Its data stream holds three bytes: the system font size (Font.SIZE_SMALL 8,
 * SIZE_MEDIUM 0 or SIZE_LARGE 16), style bits added to the base font's (Font.STYLE_BOLD 1) and
 * the pixels between lines. Example: {16, 1, 2} is a large bold font with lines 2 px apart.
 */
public class BitmapFont {
    private Font font;
    private int color;
    private int gap;

    /**
     * A color of -1 gives black, which reads on the light slot labels that such a font draws.
     */
    public BitmapFont(Image image, DataInputStream data, Font baseFont, int style, int color) throws IOException {
        int size = data.readByte();
        font = Font.getFont(baseFont.getFace(), baseFont.getStyle() | style | data.readByte(), size);
        gap = data.readByte();
        this.color = color == -1 ? 0 : color;
    }

    public static int getBorderSize() {
        return 3;
    }

    /**
     * Draws a border of getBorderSize() px just outside the box (x, y, width, height): a light line
     * between two dark ones.
     */
    public static void drawBorder(Graphics g, int x, int y, int width, int height) {
        for (int i = 1; i <= 3; i++) {
            g.setColor(i == 2 ? 0xFFE080 : 0x805000);
            g.drawRect(x - i, y - i, width + 2 * i - 1, height + 2 * i - 1);
        }
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int getLineHeight() {
        return font.getHeight() + gap;
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    /**
     * The anchor is an lcdui anchor, e.g. 36 (BOTTOM | LEFT).
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text in the strip from x to x + width. Text that fits is placed in the strip by the
     * anchor's LEFT, HCENTER or RIGHT bit. Wider text is clipped to the strip and scrolls from
     * its start to its end at 1 px per 30 ms of offset, waiting 600 ms at each end, then starts
     * over. Example: text 20 px too wide shows its start until offset 600 and its end from 1200
     * to 1800.
     */
    public void drawScrolling(Graphics g, String text, int x, int y, int anchor, int width, int offset) {
        int extra = stringWidth(text) - width;
        int left = x;
        if (extra > 0) {
            left -= Math.min(Math.max(offset / 30 % (extra + 40) - 20, 0), extra);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            left -= extra >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= extra;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, clipY, width, clipHeight);
        drawString(g, text, left, y, anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
