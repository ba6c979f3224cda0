import javax.microedition.lcdui.Graphics;

/**
 * The on-screen direction pad of touch screens. Mode 2 shows it; GameMode.pointerEvent then
 * turns a touch on a button into that key's press and the lift into its release. The buttons sit
 * where GameMode.pointerEvent tests for them: up at the top middle, down at the bottom middle,
 * left and right at the middle of the sides, and fire in the box from fireX - 5, fireY - 5 to
 * fireX + 20, fireY + 20. Frame 0 of a button is its normal art and frame 1 its pressed art.
 */
public class TouchPad {
    public static int mode;
    public static AnimSprite upButton;
    public static AnimSprite downButton;
    public static AnimSprite leftButton;
    public static AnimSprite rightButton;
    public static int fireX;
    public static int fireY;

    public static void load() {
        if (upButton == null) {
            // Art entries 0x100060 to 0x100063 of art.txt: up, down, left and right.
            upButton = new AnimSprite(AnimSprite.load(new int[]{0x100060}), false);
            downButton = new AnimSprite(AnimSprite.load(new int[]{0x100061}), false);
            leftButton = new AnimSprite(AnimSprite.load(new int[]{0x100062}), false);
            rightButton = new AnimSprite(AnimSprite.load(new int[]{0x100063}), false);
        }
        // Fire sits in the bottom right corner, above the soft key labels.
        fireX = GameMode.screenWidth - 34;
        fireY = GameMode.screenHeight - 64;
    }

    /**
     * The art is a blank placeholder, so each button is drawn by code in its art's size: a box
     * with an arrow, lit while GameMode.selectedButton holds its key.
     */
    public static void paint(Graphics g) {
        int w = GameMode.screenWidth;
        int h = GameMode.screenHeight;
        int side = h / 2 + 10 - leftButton.getHeight() / 2;
        drawButton(g, upButton, w / 2 - 5, upButton.getHeight() / 2 + 20, 0, 50);
        drawButton(g, downButton, w / 2 - 5, h - downButton.getHeight() / 2 - 20, 2, 56);
        drawButton(g, leftButton, leftButton.getWidth() / 2 + 10, side, 3, 52);
        drawButton(g, rightButton, w - rightButton.getWidth() / 2 - 10, side, 1, 54);
        g.setColor(GameMode.selectedButton == 53 ? 0xFFE040 : 0xC09020);
        g.fillArc(fireX, fireY, 16, 16, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawArc(fireX, fireY, 16, 16, 0, 360);
    }

    /**
     * Draws a button centred on x, y with an arrow pointing in direction 0 up, 1 right, 2 down or
     * 3 left.
     */
    private static void drawButton(Graphics g, AnimSprite button, int x, int y, int direction, int key) {
        int r = button.getWidth() / 2;
        g.setColor(GameMode.selectedButton == key ? 0x80C0FF : 0x305080);
        g.fillRoundRect(x - r, y - r, 2 * r, 2 * r, 8, 8);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x - r, y - r, 2 * r, 2 * r, 8, 8);
        int a = r / 2;
        int[] dx = {0, a, 0, -a};
        int[] dy = {-a, 0, a, 0};
        // The tip lies a half radius out in the direction, and the base a half radius back.
        g.fillTriangle(x + dx[direction], y + dy[direction], x - dx[direction] - dy[direction], y - dy[direction] + dx[direction],
                x - dx[direction] + dy[direction], y - dy[direction] - dx[direction]);
    }
}
