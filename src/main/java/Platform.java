import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Static services of the phone: screen, texts, resources, records, sound, vibration and soft keys.
 */
public class Platform {
    public static int getWidth() {
        return 240;
    }

    public static int getHeight() {
        return 320;
    }

    public static String getString(int id) {
        return "";
    }

    public static String format(String text, String[] values) {
        return text;
    }

    public static String[][] getLanguages() {
        return new String[][]{{"English", "en"}};
    }

    public static int getLanguageIndex() {
        return 0;
    }

    public static void setLanguageIndex(int index) {
    }

    public static void setLanguage(int index, String code) {
    }

    /**
     * Gives {width, height, frames} of an art id from the art sizes file, or null when it is not
     * listed. The art itself is missing, so images and sprites are blank placeholders of that size.
     */
    public static int[] getArtSize(int id) {
        return null;
    }

    public static Image loadImage(int id) {
        return null;
    }

    public static DataInputStream openStream(int id) {
        return null;
    }

    public static void saveRecord(String name, byte[] data) {
    }

    public static byte[] loadRecord(String name) {
        return null;
    }

    public static void setPersistent(boolean persistent) {
    }

    public static void startSound(int id, int loops) {
    }

    public static void stopSound() {
    }

    public static int getSoundLevel() {
        return 0;
    }

    public static void setSoundLevel(int level) {
    }

    public static int getVibration() {
        return 0;
    }

    public static void setVibration(int level) {
    }

    public static void startVibration(int id, int count) {
    }

    public static void defineCommand(int commandId, int textId, int type) {
    }

    public static void setSoftKeys(int commandId, int side) {
    }

    public static void clearSoftKeys() {
    }

    public static void releaseKeys() {
    }

    public static int getGameKey(int keyCode) {
        return keyCode;
    }

    public static String getProperty(int index) {
        return null;
    }

    public static ScoreBoard createScoreBoard() {
        return new ScoreBoard();
    }

    public static InfoPanel createInfoPanel() {
        return new InfoPanel();
    }
}
