import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone operator's catalogue of more content, shown only when application
 * property 5 is set. No catalogue exists here: it lists the titles and texts that setup hands
 * it on a plain text page (ScoreBoard's) that back, fire or a tap leaves. Nothing can be bought.
 */
public class ExtrasScreen {
    private static ScoreBoard page = new ScoreBoard();

    public static void setup(String[] titles, String[] prices, String[] texts, Image[] images) {
        String list = "";
        for (int i = 0; i < titles.length; i++) {
            list += titles[i] + "\\n" + texts[i] + "\\n\\n";
        }
        page.show(Platform.getString(401), list + Platform.getString(505));
    }

    public static void keyEvent(int keyCode, int type) {
        page.keyEvent(keyCode, type);
    }

    public static void pointerEvent(int x, int y, int type) {
        page.pointerEvent(x, y, type);
    }

    /**
     * Gives 1 once the list is left, else 0.
     */
    public static int update(int delta) {
        return page.update(delta);
    }

    public static void paint(Graphics g) {
        page.paint(g);
    }
}
