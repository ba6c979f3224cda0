import javax.microedition.lcdui.Graphics;

/**
 * A sprite of one or more animations, each a run of frames. The art is missing, so a frame is a
 * blank box of the size art.txt gives, drawn as a thin outline so that layouts can be seen.
 */
public class AnimSprite {
    private short[] data;
    private boolean animated;
    private boolean loop;
    private int animation;
    private int frame;
    private int time;
    private int offset;

    public AnimSprite(short[] data, boolean animated) {
        this.data = data;
        this.animated = animated;
        setAnimation(0, 0, true);
    }

    /**
     * Platform reads art.txt on first use, so there is nothing more to cache.
     */
    public static void initCache() {
    }

    /**
     * Builds the data of a sprite whose animation a is art id ids[a]. Entries 2a and 2a + 1 give
     * animation a's first frame record and its frame count. A frame record is six shorts: the
     * anchor ax, ay, the frame's position x, y, its width and its height; paint(g, px, py) draws
     * the frame box from (px + x - ax, py + y - ay). Example: one centred 24 x 24 frame is
     * {2, 1, 12, 12, 0, 0, 24, 24}.
     */
    public static short[] load(int[] ids) {
        int index = 2 * ids.length;
        for (int a = 0; a < ids.length; a++) {
            index += 6 * Platform.getArtSize(ids[a])[2];
        }
        short[] data = new short[index];
        index = 2 * ids.length;
        for (int a = 0; a < ids.length; a++) {
            int[] f = Platform.getArtSize(ids[a]);
            data[2 * a] = (short) index;
            data[2 * a + 1] = (short) f[2];
            for (int i = 0; i < f[2]; i++) {
                data[index++] = (short) field(f, 3);
                data[index++] = (short) field(f, 4);
                data[index++] = (short) field(f, 5 + 2 * i);
                data[index++] = (short) field(f, 6 + 2 * i);
                data[index++] = (short) f[0];
                data[index++] = (short) f[1];
            }
        }
        return data;
    }

    private static int field(int[] fields, int index) {
        return index < fields.length ? fields[index] : 0;
    }

    public short[] getFrameData() {
        return data;
    }

    /**
     * The index of the current frame's record in getFrameData().
     */
    public int getFrameOffset() {
        return offset;
    }

    /**
     * Shows the given frame of an animation. A looping animation starts over after its last frame;
     * one that does not loop stays on its last frame.
     */
    public void setAnimation(int animation, int frame, boolean loop) {
        this.animation = animation;
        this.loop = loop;
        setFrame(frame);
    }

    /**
     * Frame numbers wrap at the frame count, so frame 21 of a 20-frame animation is frame 1.
     */
    public void setFrame(int frame) {
        this.frame = frame % getFrameCount();
        time = 0;
        offset = data[2 * animation] + 6 * this.frame;
    }

    public int getFrameCount() {
        return data[2 * animation + 1];
    }

    public int getWidth() {
        return data[offset + 4];
    }

    public int getHeight() {
        return data[offset + 5];
    }

    public int getFrameWidth() {
        return getWidth();
    }

    /**
     * How far below the frame's top paint's point lies: 40 for a centred frame 80 high, 0 for
     * one hung from its top edge.
     */
    public int getOffsetY() {
        return data[offset + 1] - data[offset + 3];
    }

    /**
     * An animated sprite shows each frame for 100 ms.
     */
    public void update(int delta) {
        if (animated && (time += delta) >= 100 && (loop || frame < getFrameCount() - 1)) {
            setFrame(frame + 1);
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0x808080);
        g.drawRect(x + data[offset + 2] - data[offset], y + data[offset + 3] - data[offset + 1], getWidth() - 1, getHeight() - 1);
    }

    /**
     * Blank art holds nothing to free.
     */
    public void release() {
    }
}
