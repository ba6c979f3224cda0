import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base that DCChips extends: a full-screen Canvas and the frame loop. The loop thread
 * calls update and repaints about every 26 ms; keys, soft commands, taps and hide/show reach the
 * game on the event thread. Both hold the MIDlet's lock, so the game sees one event at a time.
 */
public abstract class GameBase extends MIDlet implements Runnable, CommandListener {
    private static GameBase instance;
    /**
     * The one screen. Package-level so that the tests can drive its real input methods.
     */
    static Screen canvas;
    /**
     * Set by the game to quit: the loop ends and the MIDlet is destroyed.
     */
    public boolean quitRequested;
    private Thread loop;
    private boolean hidden;
    private boolean labelTapped;
    private long frameStart;
    private int frameTime;

    protected GameBase() {
        instance = this;
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        canvas.setCommandListener(this);
    }

    public static GameBase getInstance() {
        return instance;
    }

    /**
     * Gives the length of the last frame in ms.
     */
    public int getFrameTime() {
        return frameTime;
    }

    /**
     * Restarts the frame clock, so that the next frame does not count a stall (loading, time in the
     * background) as one huge frame.
     */
    public void resetStall() {
        frameStart = System.currentTimeMillis();
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    /**
     * Type 0 is a key press, 1 a release and 3 a soft command, whose id comes as the key code.
     */
    public abstract void handleKey(int keyCode, int type);

    /**
     * Type 0 is a press and 1 a release.
     */
    public abstract void handlePointer(int x, int y, int type);

    /**
     * 2 once at the first start, 0 when the app is hidden and 1 when it shows again.
     */
    public abstract void onStateChange(int newState);

    public void run() {
        resetStall();
        while (!quitRequested) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                frameTime = (int) (now - frameStart);
                frameStart = now;
                update(frameTime);
            }
            // Repainting outside the lock lets the event thread paint and deliver keys meanwhile.
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(Math.max(1, 26 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * A command chosen where the phone shows them itself goes on as handleKey(commandId, 3).
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        handleKey(Platform.getCommandId(command), 3);
    }

    /**
     * Passes a key press (type 0) or release (1) on. The soft keys (-6 left, -7 right) fire the
     * command they carry when pressed, as handleKey(commandId, 3).
     */
    synchronized void key(int keyCode, int type) {
        int command = Platform.getSoftKey(keyCode, -1, -1);
        if (command < 0) {
            Platform.holdKey(keyCode, type == 0);
            handleKey(keyCode, type);
        } else if (type == 0) {
            handleKey(command, 3);
        }
    }

    /**
     * Passes a tap's press (type 0) or release (1) on. A tap on a drawn soft key label fires its
     * command instead, and then its release goes nowhere.
     */
    synchronized void pointer(int x, int y, int type) {
        int command = Platform.getSoftKey(0, x, y);
        if (type == 0) {
            labelTapped = command >= 0;
            if (labelTapped) {
                handleKey(command, 3);
            }
        }
        if (!labelTapped) {
            handlePointer(x, y, type);
        }
    }

    /**
     * The first start begins the loop; a later one comes back from pauseApp and shows the game
     * again.
     */
    protected void startApp() {
        if (loop != null) {
            canvas.showNotify();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            synchronized (this) {
                onStateChange(2);
            }
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * The phone pauses the MIDlet when it hides it (the emulator does when minimized).
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        quitRequested = true;
        Platform.stopSound();
    }

    /**
     * The full-screen canvas: it paints the game and its soft key labels, and passes input on.
     */
    class Screen extends Canvas {
        protected void paint(Graphics g) {
            synchronized (GameBase.this) {
                GameBase.this.paint(g);
                Platform.paintSoftKeys(g);
            }
        }

        public void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        /**
         * A held key repeats as further presses, so holding a bet key keeps changing the bet.
         */
        public void keyRepeated(int keyCode) {
            if (Platform.getSoftKey(keyCode, -1, -1) < 0) {
                key(keyCode, 0);
            }
        }

        public void keyReleased(int keyCode) {
            key(keyCode, 1);
        }

        public void pointerPressed(int x, int y) {
            pointer(x, y, 0);
        }

        public void pointerReleased(int x, int y) {
            pointer(x, y, 1);
        }

        protected void hideNotify() {
            hidden = true;
            synchronized (GameBase.this) {
                onStateChange(0);
            }
        }

        protected void showNotify() {
            // The first show comes with the start, which sends 2 instead.
            if (hidden) {
                hidden = false;
                synchronized (GameBase.this) {
                    onStateChange(1);
                }
            }
        }
    }
}
