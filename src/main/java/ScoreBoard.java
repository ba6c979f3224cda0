import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score panel: the best five runs' coins earned, kept in record "h" (a count, the
 * scores, best first, then the score submitted last), shown as a text page. Back, fire or a tap
 * closes it. The stand-in panels in stubs/ use the same page.
 */
public class ScoreBoard {
    private int[] scores;
    /**
     * The score submitted last, the current run's total.
     */
    private int last;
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
        page.setCommand(5, 1);
        page.setSize(Platform.getWidth(), Platform.getHeight());
        closed = false;
        shown = false;
    }

    /**
     * Keeps values[0] among the best five scores. DCChips submits the coins earned so far after
     * every payout, so a score above the one submitted last is the same run's new total and takes
     * its place; a lower one, after a progress reset, is a new run. For example {500, 200} with
     * 200 submitted last: 300 gives {500, 300}, then 100 gives {500, 300, 100}. A run that has
     * earned nothing is not listed, though it is still the run submitted last: 0 leaves
     * {500, 300, 100}, and a 50 after it is a new entry.
     */
    public void submitScore(int board, int[] values, String name) {
        load();
        int[] list = new int[scores.length + 1];
        int n = 0;
        boolean replaced = values[0] < last;
        for (int i = 0; i < scores.length; i++) {
            if (!replaced && scores[i] == last) {
                replaced = true;
            } else {
                list[n++] = scores[i];
            }
        }
        int i = n++;
        for (; i > 0 && list[i - 1] < values[0]; i--) {
            list[i] = list[i - 1];
        }
        list[i] = values[0];
        while (n > 0 && list[n - 1] == 0) {
            n--;
        }
        last = values[0];
        scores = new int[Math.min(n, 5)];
        System.arraycopy(list, 0, scores, 0, scores.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(scores.length);
            for (i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
            }
            out.writeInt(last);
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
                last = in.readInt();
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
