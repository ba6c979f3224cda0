import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score panel: the best five distinct scores submitted, kept in record "h" (a count,
 * then the scores, best first), shown as a text page. Back, fire or a tap closes it. The stand-in
 * panels in stubs/ use the same page.
 */
public class ScoreBoard {
    private int[] scores;
    private MenuScreen page;
    private boolean closed;
    private boolean shown;

    /**
     * Opens the list of the given board; there is one board, 0, the coins earned.
     */
    public void open(int board) {
        load();
        String text = scores.length == 0 ? Platform.getString(501) : "";
        for (int i = 0; i < scores.length; i++) {
            text += (i == 0 ? "" : "\\n") + Platform.format(Platform.getString(502), new String[]{Integer.toString(i + 1), Integer.toString(scores[i])});
        }
        show(Platform.getString(500), text);
    }

    /**
     * Builds the text page with a back command. It puts the command on the soft keys at its
     * first update, after any loading screen that comes between has cleared them.
     */
    void show(String title, String text) {
        page = new MenuScreen();
        page.init(1, 1, 0);
        page.setTitle(title, null);
        page.setItem(0, 1, text, null, 0);
        page.setProperty(5, 1);
        page.setSize(Platform.getWidth(), Platform.getHeight());
        closed = false;
        shown = false;
    }

    /**
     * Keeps values[0] among the best five distinct scores; for example 300 submitted to {500,
     * 200} gives {500, 300, 200}, and 200 again changes nothing.
     */
    public void submitScore(int board, int[] values, String name) {
        load();
        int[] list = new int[scores.length + 1];
        int i = scores.length;
        System.arraycopy(scores, 0, list, 0, i);
        for (; i > 0 && list[i - 1] < values[0]; i--) {
            list[i] = list[i - 1];
        }
        if (i > 0 && list[i - 1] == values[0]) {
            return;
        }
        list[i] = values[0];
        scores = new int[Math.min(list.length, 5)];
        System.arraycopy(list, 0, scores, 0, scores.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(scores.length);
            for (i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
            }
        } catch (Exception e) {}
        Platform.saveRecord("h", bytes.toByteArray());
    }

    private void load() {
        if (scores == null) {
            byte[] data = Platform.loadRecord("h");
            scores = new int[0];
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int[] list = new int[in.readInt()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = in.readInt();
                }
                scores = list;
            } catch (Exception e) {}
        }
    }

    public void keyEvent(int keyCode, int type) {
        if (type == 0 && Platform.getGameKey(keyCode) == 53) {
            closed = true;
        }
        page.keyEvent(keyCode, type);
    }

    public void pointerEvent(int x, int y, int type) {
        if (type == 0) {
            closed = true;
        }
    }

    /**
     * Gives 1 once the page is closed, else 0.
     */
    public int update(int delta) {
        if (!shown) {
            shown = true;
            page.reset();
        }
        if (page.update(delta) != null) {
            closed = true;
        }
        return closed ? 1 : 0;
    }

    public void paint(Graphics g) {
        page.paint(g, 0, 0);
    }
}
