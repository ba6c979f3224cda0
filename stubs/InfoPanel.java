import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the operator's information page service.
 */
public class InfoPanel {
    public boolean request(int kind) {
        return false;
    }

    public String getMenuLabel() {
        return null;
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
