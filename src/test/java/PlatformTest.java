import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void formatFillsNumberedPlaceholders() {
        assertEquals("3 of 10, 3 left", Platform.format("{0} of {1}, {0} left", new String[]{"3", "10"}));
        assertEquals("{x} {} {5 a", Platform.format("{x} {} {5 a", new String[]{"3"}));
        assertEquals("{1}", Platform.format("{1}", new String[]{"3"}));
    }

    /**
     * Every id=text line of the texts file gives its text, the two characters \n kept; comments
     * and unknown ids give nothing.
     */
    @Test
    public void textsComeFromTheLanguageFile() throws Exception {
        int count = 0;
        BufferedReader file = new BufferedReader(new InputStreamReader(Platform.class.getResourceAsStream("/lang/en.txt"), "UTF-8"));
        for (String line; (line = file.readLine()) != null; ) {
            line = line.trim();
            if (!line.startsWith("#") && line.contains("=")) {
                int split = line.indexOf('=');
                assertEquals(line, line.substring(split + 1), Platform.getString(Integer.parseInt(line.substring(0, split).trim())));
                count++;
            }
        }
        assertTrue(count > 0);
        assertEquals("", Platform.getString(99999));
    }

    @Test
    public void recordsAreKeptReplacedAndSwitchedOff() {
        assertNull(Platform.loadRecord("t"));
        Platform.saveRecord("t", new byte[]{1, 2});
        Platform.saveRecord("t", new byte[]{3});
        assertArrayEquals(new byte[]{3}, Platform.loadRecord("t"));
        Platform.setPersistent(false);
        Platform.saveRecord("t", new byte[]{4});
        Platform.setPersistent(true);
        assertArrayEquals(new byte[]{3}, Platform.loadRecord("t"));
    }

    /**
     * The answer to the sound question (no) is saved in record "s", and a second start reads the
     * record back: loadSettings takes the levels and hint flags it holds.
     */
    @Test
    public void settingsRecordIsReadBack() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("s")));
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(1);
        out.write(new byte[53]);
        byte[] record = bytes.toByteArray();
        record[8] = 1;
        Platform.saveRecord("s", record);
        Method load = DCChips.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        synchronized (GameBase.getInstance()) {
            load.invoke(null);
        }
        assertEquals(2, Platform.getSoundLevel());
        assertEquals(1, Platform.getVibration());
        assertTrue(((boolean[]) Host.get("messageShown"))[0]);
    }

    /**
     * The high-score panel keeps the best five runs, best first, in record "h": a higher score
     * than the last is that run's new total, a lower one a new run.
     */
    @Test
    public void scoreBoardKeepsTheBestFiveRuns() throws Exception {
        ScoreBoard board = new ScoreBoard();
        for (int score : new int[]{100, 300, 50, 200, 150, 400, 20, 30, 10}) {
            board.submitScore(0, new int[]{score}, null);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("h")));
        int[] kept = new int[in.readInt()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = in.readInt();
        }
        assertArrayEquals(new int[]{400, 300, 200, 30, 10}, kept);
    }

    /**
     * The emulator's direction and fire keys turn into the digit keys; other codes stay.
     */
    @Test
    public void gameKeysBecomeDigitKeys() {
        int[] codes = {-1, -2, -3, -4, -5, 42, 50, 49};
        int[] keys = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            keys[i] = Platform.getGameKey(codes[i]);
        }
        assertArrayEquals(new int[]{50, 56, 52, 54, 53, 42, 50, 49}, keys);
    }

    /**
     * Two commands put on one side (pause and labels in play) land on both soft keys, and each is
     * reached by its key (-6, -7) and by a tap on its label in the bottom corner.
     */
    @Test
    public void softKeysKeepTwoCommandsOnOneSideReachable() {
        synchronized (GameBase.getInstance()) {
            Platform.clearSoftKeys();
            Platform.setSoftKey(9, 0);
            Platform.setSoftKey(27, 0);
            assertEquals(9, Platform.getSoftKey(-6, -1, -1));
            assertEquals(27, Platform.getSoftKey(-7, -1, -1));
            assertEquals(9, Platform.getSoftKey(0, 2, 318));
            assertEquals(27, Platform.getSoftKey(0, 237, 318));
            assertEquals(-1, Platform.getSoftKey(0, 120, 318));
            assertEquals(-1, Platform.getSoftKey(53, -1, -1));
        }
    }
}
