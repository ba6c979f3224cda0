import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens outside the games, each driven from the main menu with keys, soft
 * commands and taps, and each back to the main menu at its end.
 */
public class ScreensTest {
    /**
     * Starts the MIDlet with application property 5 (the extras).
     */
    @BeforeClass
    public static void startWithExtras() {
        Host.launch("--propertiesjad", "extras.jad");
        Host.start();
    }

    /**
     * After a failed test, closes a message, pauses play with the left soft key or backs out with
     * the right one, so that one broken screen does not fail the tests after it.
     */
    @Before
    public void atMainMenu() {
        for (int i = 0; i < 8 && !Host.screenIs(2); i++) {
            Host.key(DCChips.inMessage ? 53 : DCChips.mode == 3 ? -6 : -7);
            Host.frames(20);
        }
        to("the main menu", 2);
    }

    /**
     * The carousel slides by keys and arrow taps, a locked row does not start, the
     * world card opens the stage screen, and a stage starts a row that it allows.
     */
    @Test
    public void playCarouselAndStages() throws Exception {
        tapItem(screen(2), 1);
        to("the play carousel", 18);
        // It opens on the row played last: right steps on to the world card.
        for (int i = 0; i < 13 && (Integer) Host.get("currentLevel") != 12; i++) {
            Host.key(54);
        }
        Host.key(52);
        Host.key(52);
        assertEquals(10, Host.get("currentLevel"));
        Host.key(53);
        Host.frames(10);
        assertTrue("row 10 is locked", Host.screenIs(18));
        Host.until("the slide's end", () -> (Integer) Host.get("animTime") >= 1000, 3000);
        Host.tap(230, 160);
        assertEquals(11, Host.get("currentLevel"));
        Host.key(54);
        Host.key(53);
        to("the stage screen", 15);
        if (DCChips.inMessage) {
            Host.key(53);
        }
        int stage = (Integer) Host.get("cursorLevel");
        Host.key(54);
        assertNotEquals(stage, Host.get("cursorLevel"));
        int mask = (Integer) call("getStageMask", (Integer) Host.get("cursorLevel"));
        Host.key(53);
        Host.until("the level text", () -> DCChips.inMessage && DCChips.mode == 0, 20000);
        assertTrue((mask & 1 << (Integer) Host.get("currentLevel")) != 0);
        Host.key(53);
        Host.until("play", () -> DCChips.mode == 3, 20000);
        for (int i = 0; i < 20 && DCChips.mode != 1; i++) {
            Host.key(DCChips.inMessage ? 53 : -6);
            Host.frames(10);
        }
        to("the pause screen", 4);
        Host.command(13);
    }

    /**
     * Worlds browse and wrap; a world not reached does not open; a reached one lists its
     * stages, which wrap within the world.
     */
    @Test
    public void worldsAndStageList() throws Exception {
        choose(2, 3);
        to("the worlds", 21);
        assertEquals(0, Host.get("currentGroup"));
        Host.key(52);
        assertEquals(6, Host.get("currentGroup"));
        Host.key(53);
        Host.frames(10);
        assertTrue("world 7 is not reached", Host.screenIs(21));
        Host.key(54);
        Host.command(0);
        to("the stage list", 22);
        Host.key(52);
        to("the stage list", 22);
        assertEquals(9, Host.get("cursorSlot"));
        assertTrue(text(Host.get("cursorSprite")).startsWith(Platform.format(Platform.getString(68), new String[]{"10"})));
        Host.command(5);
        to("the worlds", 21);
        Host.command(5);
    }

    /**
     * The totals card, then one card per game by keys and the arrow tap; back by a tap on
     * the soft key label.
     */
    @Test
    public void statisticsCards() throws Exception {
        choose(2, 2);
        to("the statistics", 14);
        String[] summaries = (String[]) Host.get("summaries");
        assertEquals(summaries[0], text(Host.get("cursorSprite")));
        Host.key(54);
        to("the statistics", 14);
        assertEquals(summaries[1], text(Host.get("cursorSprite")));
        Host.key(53);
        Host.until("the slide's end", () -> (Integer) Host.get("animTime") >= 1000, 3000);
        Host.tap(10, screen(14).contentTop + 40);
        Host.key(52);
        assertEquals(5, Host.get("cursorIndex"));
        Host.tap(235, 318);
        to("the main menu", 2);
    }

    /**
     * Rules, the maze's sub-list and Tips, each entry opening its page, each back
     * returning to the list it came from.
     */
    @Test
    public void helpPages() throws Exception {
        choose(2, 4);
        to("the help", 20);
        Host.key(53);
        to("the rules", 8);
        choose(8, 3);
        to("the maze rules", 10);
        tapItem(screen(10), 1);
        to("a rules page", 11);
        assertEquals(Platform.getString(26), field(screen(11), "title"));
        Host.key(50);
        Host.command(5);
        to("the maze rules", 10);
        Host.command(5);
        to("the rules", 8);
        Host.command(5);
        to("the help", 20);
        choose(20, 1);
        to("the tips", 9);
        Host.command(0);
        to("a tips page", 11);
        assertEquals(Platform.getString(33), field(screen(11), "title"));
        Host.command(5);
        to("the tips", 9);
        Host.command(5);
        to("the help", 20);
        Host.command(5);
    }

    /**
     * The toggles applied and saved, a hint shown over play shown again, and reset
     * progress asked, refused, then done and saved.
     */
    @Test
    public void options() throws Exception {
        boolean[] shown = (boolean[]) Host.get("messageShown");
        Arrays.fill(shown, true);
        shown[19] = false;
        hint19OverHighLow();
        choose(2, 6);
        to("the options", 5);
        assertEquals(0, Platform.getSoundLevel());
        Host.key(53);
        assertEquals(1, Platform.getSoundLevel());
        Host.key(56);
        Host.key(54);
        assertEquals(1, Platform.getVibration());
        choose(5, 7);
        assertTrue(DCChips.inMessage);
        Host.key(53);
        Host.command(5);
        to("the main menu", 2);
        hint19OverHighLow();
        choose(2, 6);
        to("the options", 5);
        choose(5, 8);
        to("the reset question", 17);
        Host.key(53);
        Host.command(7);
        to("the options", 5);
        Host.set(DCChips.class, "coinsLeft", 5);
        choose(5, 8);
        to("the reset question", 17);
        Host.command(2);
        to("the options", 5);
        assertEquals(1000, DCChips.getCoins());
        DataInputStream game = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("g")));
        game.readInt();
        assertEquals(1000, game.readInt());
        Host.command(5);
        to("the main menu", 2);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("s")));
        assertEquals(1, settings.readInt());
        assertEquals(1, settings.readInt());
    }

    /**
     * About shows its page, and no on the quit question returns.
     */
    @Test
    public void aboutAndQuitQuestion() {
        choose(2, 9);
        to("the about page", 12);
        Host.key(53);
        Host.frames(10);
        assertTrue(Host.screenIs(12));
        Host.command(5);
        to("the main menu", 2);
        Host.command(6);
        to("the quit question", 3);
        Host.command(7);
    }

    /**
     * Each run's coins earned are listed best first, a run that has earned nothing is
     * not, and a board made anew, as after a restart, reads the list back; back returns.
     */
    @Test
    public void highScores() throws Exception {
        synchronized (GameBase.getInstance()) {
            Platform.saveRecord("h", new byte[0]);
            Host.set(DCChips.class, "scoreBoard", new ScoreBoard());
            // A run of 250, one after a reset that grows from 100 to 400, then one of nothing.
            Host.set(DCChips.class, "coinsEarned", 0);
            DCChips.addCoins(250);
            Host.set(DCChips.class, "coinsEarned", 0);
            DCChips.addCoins(100);
            DCChips.addCoins(300);
            Host.set(DCChips.class, "coinsEarned", 0);
            DCChips.addCoins(0);
        }
        String list = Platform.format(Platform.getString(502), new String[]{"1", "400"}) + "\\n"
                + Platform.format(Platform.getString(502), new String[]{"2", "250"});
        choose(2, 5);
        Host.until("the high scores", () -> DCChips.mode == 5, 5000);
        assertEquals(list, text(field(Host.get("scoreBoard"), "page")));
        ScoreBoard anew = new ScoreBoard();
        anew.open(0);
        assertEquals(list, text(field(anew, "page")));
        Host.command(5);
    }

    /**
     * The info panel closes with a tap, and the extras with back.
     */
    @Test
    public void infoPanelAndExtras() {
        choose(2, 0);
        Host.until("the info panel", () -> DCChips.mode == 7, 5000);
        Host.tap(120, 160);
        to("the main menu", 2);
        choose(2, 7);
        Host.until("the extras", () -> DCChips.mode == 6, 5000);
        Host.command(5);
    }

    /**
     * Enters high-low (row 7), sees hint 19 show over play, closes it and leaves to the main menu.
     */
    private static void hint19OverHighLow() {
        boolean[] shown = (boolean[]) Host.get("messageShown");
        Host.enterRow(7);
        Host.until("hint 19 over play", () -> DCChips.inMessage && shown[19] && DCChips.mode == 3, 2000);
        Host.key(53);
        Host.toMainMenu();
    }

    private static void to(String what, int screen) {
        Host.until(what, () -> Host.screenIs(screen), 20000);
    }

    private static MenuScreen screen(int n) {
        return ((MenuScreen[]) Host.get("screens"))[n];
    }

    /**
     * Moves the selection of a list with down, then fires it.
     */
    private static void choose(int screen, int item) {
        MenuScreen menu = screen(screen);
        for (int i = 0; i < 12 && menu.selection != item; i++) {
            Host.key(56);
        }
        assertEquals(item, menu.selection);
        Host.key(53);
    }

    /**
     * Taps the middle of a list item, as MenuScreen lays it out.
     */
    private static void tapItem(MenuScreen menu, int item) throws Exception {
        int top = menu.contentTop + menu.spacing + 4 - (Integer) field(menu, "scroll");
        Host.tap(120, top + ((int[]) field(menu, "itemY"))[item] + ((int[]) field(menu, "itemHeight"))[item] / 2);
    }

    private static String text(Object menu) throws Exception {
        return ((String[]) field(menu, "texts"))[0];
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(String name, int arg) throws Exception {
        Method m = DCChips.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }
}
