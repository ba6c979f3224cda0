import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static services of the phone: screen, texts, resources, records, sound, vibration and soft keys.
 */
public class Platform {
    private static Hashtable texts;
    private static Hashtable artSizes;
    private static int languageIndex;
    private static boolean persistent = true;
    private static Player player;
    private static int soundLevel;
    private static int vibration;
    /**
     * Commands by id.
     */
    private static Command[] commands = new Command[28];
    /**
     * The command ids on the left and right soft key, -1 for none.
     */
    private static int[] softKeys = {-1, -1};
    /**
     * Codes of the keys held down now, as Integers.
     */
    private static Vector held = new Vector();
    /**
     * Command types by the game's type number: 0 ok, 1 screen, 2 back, 3 exit, 4 help.
     */
    private static final int[] commandTypes = {Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.HELP};

    public static int getWidth() {
        return GameBase.canvas.getWidth();
    }

    public static int getHeight() {
        return GameBase.canvas.getHeight();
    }

    /**
     * Gives the text of a string id, or "" when the texts have none. The two characters \n stay as
     * they are: the widgets break the line there.
     */
    public static String getString(int id) {
        if (texts == null) {
            setLanguage(0, getLanguages()[languageIndex][1]);
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Fills the placeholders {0}, {1} ... with values[0], values[1] ...; for example "{0} of {1}"
     * with {"3", "10"} gives "3 of 10". Other braces stay as they are.
     */
    public static String format(String text, String[] values) {
        StringBuffer out = new StringBuffer();
        int end;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' && (end = text.indexOf('}', i)) > i + 1) {
                try {
                    out.append(values[Integer.parseInt(text.substring(i + 1, end))]);
                    i = end;
                    continue;
                } catch (RuntimeException e) {}
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Rows of {name, code}. There is one language, so DCChips shows no language screens.
     */
    public static String[][] getLanguages() {
        return new String[][]{{"English", "en"}};
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }

    /**
     * Loads the texts of a language from /lang/CODE.txt: lines of id=text, # starts a comment.
     */
    public static void setLanguage(int index, String code) {
        texts = new Hashtable();
        String[] lines = readLines("/lang/" + code + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int split = lines[i].indexOf('=');
            if (split > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, split).trim()), lines[i].substring(split + 1));
            }
        }
    }

    /**
     * Gives the fields of an art id's line in /art.txt after the id, {width, height, frames, ...}
     * (AnimSprite reads the fields after those), or null when it is not listed. Lines are "0xID
     * width height frames ...", # starts a comment. The art itself is missing, so images and
     * sprites are blank placeholders of that size. Example: "0x7005a 24 24 29 12 12" gives
     * {24, 24, 29, 12, 12} for 458842.
     */
    public static int[] getArtSize(int id) {
        if (artSizes == null) {
            artSizes = new Hashtable();
            String[] lines = readLines("/art.txt");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i] + " ";
                int[] v = new int[line.length()];
                int n = 0;
                for (int start = 0, end; (end = line.indexOf(' ', start)) >= 0; start = end + 1) {
                    if (end > start) {
                        String field = line.substring(start, end);
                        v[n] = n == 0 ? Integer.parseInt(field.substring(2), 16) : Integer.parseInt(field);
                        n++;
                    }
                }
                int[] fields = new int[n - 1];
                System.arraycopy(v, 1, fields, 0, n - 1);
                artSizes.put(new Integer(v[0]), fields);
            }
        }
        return (int[]) artSizes.get(new Integer(id));
    }

    public static Image loadImage(int id) {
        int[] size = getArtSize(id);
        return size == null ? null : Image.createImage(size[0], size[1]);
    }

    /**
     * Opens the resource /res/ID, the id in decimal; for example 65549 is a font's data.
     */
    public static DataInputStream openStream(int id) {
        InputStream in = Platform.class.getResourceAsStream("/res/" + id);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Gives the lines of a UTF-8 resource, trimmed, without empty lines and # comments.
     */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = Platform.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
            }
        } catch (Exception e) {}
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Writes a record of that name, unless records are switched off by setPersistent(false).
     */
    public static void saveRecord(String name, byte[] data) {
        if (!persistent) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads a record written by saveRecord, or gives null when there is none.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void setPersistent(boolean flag) {
        persistent = flag;
    }

    /**
     * Plays the sound /res/ID, a WAV file, when the sound is on; loops -1 repeats it until
     * stopSound. Where the phone cannot play, the game goes on silently: on a machine without an
     * audio line the emulator's player throws IllegalArgumentException.
     */
    public static void startSound(int id, int loops) {
        stopSound();
        if (soundLevel > 0) {
            try {
                player = Manager.createPlayer(Platform.class.getResourceAsStream("/res/" + id), "audio/x-wav");
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {}
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    public static int getVibration() {
        return vibration;
    }

    public static void setVibration(int level) {
        vibration = level;
    }

    /**
     * Vibrates for 200 ms per count when vibration is on; the id names the effect, and every
     * effect feels the same here.
     */
    public static void startVibration(int id, int count) {
        if (vibration > 0) {
            Display.getDisplay(GameBase.getInstance()).vibrate(200 * count);
        }
    }

    /**
     * Makes soft command id, labelled with text textId; type is 0 ok, 1 screen, 2 back, 3 exit or
     * 4 help.
     */
    public static void defineCommand(int commandId, int textId, int type) {
        commands[commandId] = new Command(getString(textId), commandTypes[type], 1);
    }

    /**
     * Puts a command on a soft key: side 0 is the left, positive key and 1 the right, back key.
     * When its side is taken and the other is free, it goes there, so that two commands set on
     * one side (pause and labels in play) both stay reachable.
     */
    public static void setSoftKey(int commandId, int side) {
        if (commandId < 0 || softKeys[0] == commandId || softKeys[1] == commandId) {
            return;
        }
        if (softKeys[side] >= 0 && softKeys[1 - side] < 0) {
            side = 1 - side;
        }
        if (softKeys[side] >= 0) {
            GameBase.canvas.removeCommand(commands[softKeys[side]]);
        }
        softKeys[side] = commandId;
        GameBase.canvas.addCommand(commands[commandId]);
    }

    public static void clearSoftKeys() {
        for (int side = 0; side < 2; side++) {
            if (softKeys[side] >= 0) {
                GameBase.canvas.removeCommand(commands[softKeys[side]]);
                softKeys[side] = -1;
            }
        }
    }

    static int getCommandId(Command command) {
        int id = commands.length - 1;
        while (id >= 0 && commands[id] != command) {
            id--;
        }
        return id;
    }

    /**
     * Gives the command on the soft key that a key code (-6 left, -7 right) or a tap (x, y) on a
     * drawn label hits, or -1. A full-screen canvas in the emulator shows no commands, so
     * paintSoftKeys draws their labels in the bottom corners.
     */
    static int getSoftKey(int keyCode, int x, int y) {
        int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (y >= labelTop()) {
            side = x < labelWidth(0) ? 0 : x >= getWidth() - labelWidth(1) ? 1 : side;
        }
        return side < 0 ? -1 : softKeys[side];
    }

    static void paintSoftKeys(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < 2; i++) {
            int width = labelWidth(i);
            if (width > 0) {
                int x = i == 0 ? 0 : getWidth() - width;
                g.setColor(0x202040);
                g.fillRect(x, labelTop(), width, getHeight() - labelTop());
                g.setColor(0xffffff);
                g.drawString(commands[softKeys[i]].getLabel(), x + 4, labelTop() + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static int labelWidth(int side) {
        return softKeys[side] < 0 ? 0 : Font.getDefaultFont().stringWidth(commands[softKeys[side]].getLabel()) + 8;
    }

    private static int labelTop() {
        return getHeight() - Font.getDefaultFont().getHeight() - 4;
    }

    static void holdKey(int keyCode, boolean down) {
        Integer key = new Integer(keyCode);
        held.removeElement(key);
        if (down) {
            held.addElement(key);
        }
    }

    /**
     * Sends a release for every key still held, for example when a screen opens over play.
     */
    public static void releaseKeys() {
        while (!held.isEmpty()) {
            Integer key = (Integer) held.lastElement();
            held.removeElement(key);
            GameBase.getInstance().handleKey(key.intValue(), 1);
        }
    }

    /**
     * Turns a key code into the digit key's code: up '2' (50), down '8' (56), left '4' (52), right
     * '6' (54), fire '5' (53). Other codes stay as they are, '*' is 42.
     */
    public static int getGameKey(int keyCode) {
        int action = 0;
        try {
            action = GameBase.canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.DOWN:
                return 56;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.FIRE:
                return 53;
            default:
                return keyCode;
        }
    }

    /**
     * Gives the MIDlet's application property "DCChips-N" (from the jad), or null when it is not
     * set; for example DCChips-5 turns the extras on.
     */
    public static String getProperty(int index) {
        return GameBase.getInstance().getAppProperty("DCChips-" + index);
    }

    public static ScoreBoard createScoreBoard() {
        return new ScoreBoard();
    }

    public static InfoPanel createInfoPanel() {
        return new InfoPanel();
    }
}
