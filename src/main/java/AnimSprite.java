import javax.microedition.lcdui.Graphics;

/**
 * A sprite of one or more animations, each a run of frames.
 */
public class AnimSprite {
    public AnimSprite(short[] data, boolean animated) {
    }

    public static void initCache() {
    }

    public static short[] load(int[] ids) {
        return new short[8];
    }

    public short[] getData() {
        return null;
    }

    public int getDataOffset() {
        return 0;
    }

    public void setAnimation(int animation, int frame, boolean loop) {
    }

    public void setFrame(int frame) {
    }

    public int getFrameCount() {
        return 1;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameWidth() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public void update(int delta) {
    }

    public void paint(Graphics g, int x, int y) {
    }

    public void release() {
    }
}
