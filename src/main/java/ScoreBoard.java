import javax.microedition.lcdui.Graphics;

/**
 * The high-score panel: the best submitted scores, kept in a record.
 */
public class ScoreBoard {
    public void open(int board) {
    }

    public void submitScore(int board, int[] values, String name) {
    }

    public void keyEvent(int keyCode, int type) {
    }

    public void pointerEvent(int x, int y, int type) {
    }

    public int update(int delta) {
        return 0;
    }

    public void paint(Graphics g) {
    }
}
