import javax.microedition.lcdui.Graphics;

/**
 * The list that a game shows over play: a title and a page of text in a box, scrolled with up and
 * down or by holding a tap on its top or bottom arrow. The statics describe the one open now, as
 * GameMode.pointerEvent reads them: it turns a touch in the middle 40 px of the box's top or
 * bottom 40 px into an up or down event.
 */
public class Menu {
    public static boolean open;
    public static int top;
    public static int height;
    private String title;
    private String[] lines;
    private int scroll;
    private int scrollMax;
    // -1 scrolls up, 1 down, 0 stands.
    private int direction;

    /**
     * Opens the box with the title above it and the text wrapped inside it. On a 240 x 320 screen
     * the box runs from y 40 to 280, 16 px in from each side.
     */
    public void show(String title, String text) {
        this.title = title;
        lines = MenuScreen.wrapText(text, DCChips.fontText, GameMode.screenWidth - 40);
        open = true;
        top = 40;
        height = GameMode.screenHeight - 80;
        scroll = 0;
        direction = 0;
        scrollMax = Math.max(0, lines.length * DCChips.fontText.getLineHeight() - (height - 40));
    }

    public void close() {
        open = false;
    }

    public void keyEvent(int keyCode, int type) {
        GameMode.keyEvent(type, keyCode);
    }

    public void pointerEvent(int x, int y, int type) {
        GameMode.pointerEvent(x, y, type, false);
    }

    /**
     * Keys and arrow taps both arrive as GameMode's last event: a press of up or down starts the
     * scroll, 8 px per 64 ms, and any release of them stops it.
     */
    public void update(int delta) {
        if (GameMode.inputPending) {
            GameMode.inputPending = false;
            int key = Platform.getGameKey(GameMode.eventKey);
            if (key == 50 || key == 56) {
                direction = GameMode.eventType != 0 ? 0 : key == 50 ? -1 : 1;
            }
        }
        scroll = Math.max(0, Math.min(scrollMax, scroll + direction * delta / 8));
    }

    public void paint(Graphics g) {
        int width = GameMode.screenWidth;
        int lineHeight = DCChips.fontText.getLineHeight();
        g.setColor(0x102040);
        g.fillRect(16, top, width - 32, height);
        BitmapFont.drawBorder(g, 16, top, width - 32, height);
        DCChips.fontText.drawString(g, title, width >> 1, top - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(16, top + 20, width - 32, height - 40);
        for (int i = 0; i < lines.length; ++i) {
            DCChips.fontText.drawString(g, lines[i], 20, top + 20 - scroll + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, width, GameMode.screenHeight);
        // The arrows show only where more text lies, as on the rules panel.
        g.setColor(0xFFFFFF);
        int x = width >> 1;
        if (scroll > 0) {
            g.fillTriangle(x - 8, top + 16, x + 8, top + 16, x, top + 6);
        }
        if (scroll < scrollMax) {
            int bottom = top + height;
            g.fillTriangle(x - 8, bottom - 16, x + 8, bottom - 16, x, bottom - 6);
        }
    }
}
