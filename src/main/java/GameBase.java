import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base that DCChips extends: a full-screen Canvas and the frame loop.
 */
public abstract class GameBase extends MIDlet {
    public boolean quitRequested;

    public static GameBase getInstance() {
        return null;
    }

    public int getFrameTime() {
        return 0;
    }

    public void resetStall() {
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyCode, int type);

    public abstract void handlePointer(int x, int y, int type);

    public abstract void onStateChange(int newState);

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
