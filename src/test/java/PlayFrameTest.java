import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The play frame that runs every game, on high-low (row 7) and blackjack (row 0).
 */
public class PlayFrameTest {
    private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    private static final int GREEN = 0x0C5A2A, GREY = 0x808080, LABEL = 13548188;

    /** Back to the main menu, with every hint marked shown. */
    @Before
    public void toMainMenu() {
        Host.start();
        Arrays.fill((boolean[]) Host.get("messageShown"), true);
        Host.toMainMenu();
    }

    /** A row set up for play, left with a save that reads back whole (record "g", every game's
     * part), entered again by the level text's soft key. */
    @Test
    public void aRowIsEnteredAndLeftWithASaveThatReadsBack() throws Exception {
        Host.enterRow(7);
        assertEquals(0, GameMode.state);
        assertArrayEquals(new int[]{9, 27}, (int[]) Host.get(Platform.class, "softKeys"));
        int[] slots = (int[]) Host.get(GameMode.class, "slotStates");
        assertArrayEquals(new int[]{9, 8, 3, 2, 21}, Arrays.stream(slots).map(s -> s & 255).toArray());
        Host.set(DCChips.class, "coinsLeft", 777);
        Host.key(FIRE);
        leave(18);
        byte[] record = Platform.loadRecord("g");
        assertEquals(777 - GameMode.getCredits(), savedCoins());
        synchronized (lock()) {
            Host.set(DCChips.class, "coinsLeft", 1);
            Host.set(DCChips.class, "worldIndex", 6);
            Arrays.fill((int[]) Host.get("stageStatus"), 1);
            ((GameMode) Host.get("arcadeMode")).resetProgress();
            call("loadGame");
            call("saveProgress");
        }
        assertArrayEquals(record, Platform.loadRecord("g"));
        Host.key(FIRE);
        Host.until("the level text", () -> DCChips.inMessage, 20000);
        Host.command(1);
        mode(3);
    }

    /** HUD and slot bar show, not in state 9; command 27 toggles labels; a message, its
     * particles and waves run their time. */
    @Test
    public void hudSlotsLabelsMessagesAndWavesShow() {
        Host.enterRow(7);
        Host.frames(20);
        int[] screen = paint();
        assertNotEquals(GREEN, screen[2 * 240 + 120]);
        assertEquals(GREY, screen[280 * 240 + 8]);
        assertFalse(has(screen, LABEL));
        Host.command(27);
        assertTrue(has(paint(), LABEL));
        Host.command(27);
        assertFalse(has(paint(), LABEL));
        synchronized (lock()) {
            GameMode.setState(9);
            screen = paint();
            GameMode.setState(0);
            GameMode.showMessage("Right!", 2000);
            GameMode.startWaves(1000);
        }
        assertEquals(GREEN, screen[2 * 240 + 120]);
        assertEquals(GREEN, screen[280 * 240 + 8]);
        Host.until("the waves", () -> flag("wavesActive"), 2000);
        paint();
        Host.frames(2);
        assertTrue(flag("msgVisible") && flag("particlesActive"));
        Host.until("the end", () -> !flag("msgVisible") && !flag("wavesActive"), 4000);
    }

    /** Bet keys and slot taps set the bet in the level's limits (1 to 10), a press shows its
     * slot pressed, a released '#' is no longer held, play time counts only within 10 s of an
     * input. */
    @Test
    public void betKeysAndSlotTapsSetTheBetAndPlayTimeCounts() {
        Host.enterRow(7);
        Host.key(DOWN);
        Host.key(RIGHT);
        assertEquals(2, GameMode.getCredits());
        Host.key(LEFT);
        assertEquals(1, GameMode.getCredits());
        tapSlot(2);
        assertEquals(10, GameMode.getCredits());
        Host.press(RIGHT);
        Host.frames(1);
        assertEquals(3, ((int[]) Host.get(GameMode.class, "slotStates"))[1] >> 16);
        Host.release(RIGHT);
        Host.key(35);
        assertFalse(GameMode.keyHashHeld);
        tapSlot(3);
        assertEquals(1, GameMode.getCredits());
        int played = ((GameMode) Host.get("activeMode")).getStats()[0];
        Host.frames(5);
        assertTrue(((GameMode) Host.get("activeMode")).getStats()[0] > played);
        Host.set(DCChips.class, "idleTime", 10000);
        Host.frames(2);
        Object idle = Host.get("playTime");
        Host.frames(5);
        assertEquals(idle, Host.get("playTime"));
    }

    /** Pause releases keys; sound toggle (saved), rules and continue keep the round;
     * row 11 asks before leaving. */
    @Test
    public void pauseTogglesShowsTheRulesContinuesAndAsksOnRows10And11() {
        Host.enterRow(7);
        Host.key(FIRE);
        assertEquals(1, GameMode.state);
        Host.press(LEFT);
        Host.command(9);
        to(4);
        assertFalse(GameMode.leftHeld);
        Host.release(LEFT);
        choose(4);
        Host.key(RIGHT);
        assertEquals(1, Platform.getSoundLevel());
        choose(2);
        mode(10);
        Host.key(FIRE);
        to(4);
        choose(0);
        mode(3);
        assertEquals(1, GameMode.state);
        assertEquals(1, ByteBuffer.wrap(Platform.loadRecord("s")).getInt(0));
        Host.set(DCChips.class, "currentLevel", 11);
        leave(24);
        Host.command(7);
        to(4);
        Host.command(13);
        to(23);
        Host.command(2);
        to(2);
    }

    /** '*' and the menu tap open the rules, scrolled by keys and arrows; fire and back
     * return to the game. */
    @Test
    public void theRulesPanelOpensScrollsAndReturns() {
        Host.enterRow(0);
        Host.key(42);
        mode(10);
        paint();
        Host.press(DOWN);
        Host.frames(10);
        Host.release(DOWN);
        int scrolled = GameMode.scrollOffset;
        assertTrue(scrolled >= 10 && GameMode.scrollMax > scrolled);
        Host.tap(120, GameMode.panelTop - 10);
        assertTrue(GameMode.scrollOffset < scrolled);
        Host.key(FIRE);
        mode(3);
        Host.tap(55, 55);
        mode(10);
        Host.command(1);
        mode(3);
    }

    /** A random unlock with no locked stage returns; coins earned and play time unlock
     * stages paid with a message; a world with ten stages rewarded advances (screen 13) with a
     * save. */
    @Test
    public void stagesUnlockAndPayAndAWorldAdvances() throws Exception {
        Host.enterRow(7);
        int[] stages = (int[]) Host.get("stageStatus");
        synchronized (lock()) {
            // Every stage waits for its reward and none is locked: a random unlock draws none.
            Host.set(DCChips.class, "worldIndex", 1);
            Arrays.fill(stages, 1);
            Thread draw = new Thread(DCChips::unlockRandomStage);
            draw.setDaemon(true);
            draw.start();
            draw.join(2000);
            assertFalse("the draw ends", draw.isAlive());
            Arrays.fill(stages, 0);
            Host.set(DCChips.class, "coinsEarned", 9999);
            DCChips.addCoins(1);
        }
        assertEquals(1, stages[18]);
        int coins = DCChips.getCoins();
        Host.until("the stage's reward", () -> DCChips.inMessage, 2000);
        assertEquals(2, stages[18]);
        assertEquals(coins + 300, DCChips.getCoins());
        Host.key(FIRE);
        synchronized (lock()) {
            Host.set(DCChips.class, "worldIndex", 2);
            Host.set(DCChips.class, "playTime", 3600000 - 100);
        }
        Host.until("the play time's stage", () -> DCChips.inMessage && stages[28] == 2, 8000);
        assertEquals(coins + 800, DCChips.getCoins());
        Host.key(FIRE);
        synchronized (lock()) {
            Host.set(DCChips.class, "worldIndex", 3);
            Arrays.fill(stages, 30, 40, 2);
        }
        leave(13);
        assertEquals(4, Host.get("worldIndex"));
        Host.until("the save", () -> Platform.loadRecord("g")[16] == 4, 2000);
        Host.command(1);
        to(18);
    }

    /** Tick results: 2 restarts the round with a save, 1 pays the world reward (screen 19). */
    @Test
    public void tickResultsRestartWithASaveOrPayTheWorldReward() {
        Host.enterRow(7);
        tick(2, 500);
        Host.until("a save", () -> savedCoins() == 500, 2000);
        assertEquals(3, DCChips.mode);
        Host.set(DCChips.class, "worldIndex", 2);
        tick(1, 700);
        to(19);
        assertEquals(2200, DCChips.getCoins());
    }

    /** Hiding and showing the app in play opens the pause screen; held keys are let go. */
    @Test
    public void hidingDuringPlayOpensThePauseScreen() {
        Host.enterRow(7);
        Host.press(UP);
        Host.frames(2);
        GameBase.canvas.hideNotify();
        GameBase.canvas.showNotify();
        to(4);
        choose(0);
        mode(3);
        assertFalse(GameMode.upHeld);
        Host.release(UP);
    }

    /** A hint shows over play once. */
    @Test
    public void aHintShowsOnceOverPlay() {
        ((boolean[]) Host.get("messageShown"))[19] = false;
        Host.enterRow(7);
        Host.until("hint 19", () -> DCChips.inMessage, 2000);
        assertEquals(3, DCChips.mode);
        Host.command(1);
        Host.frames(20);
        assertFalse(DCChips.inMessage);
    }

    private static Object lock() {
        return GameBase.getInstance();
    }

    private static void mode(int mode) {
        Host.until("mode " + mode, () -> DCChips.mode == mode, 5000);
    }

    private static void to(int screen) {
        Host.until("screen " + screen, () -> Host.screenIs(screen), 20000);
    }

    /** Leaves play by the pause screen's "choose game" for the screen that follows. */
    private static void leave(int screen) {
        Host.command(9);
        to(4);
        choose(1);
        to(screen);
    }

    /** Selects a pause screen entry, and fires it unless it is a toggle. */
    private static void choose(int item) {
        MenuScreen menu = ((MenuScreen[]) Host.get("screens"))[4];
        for (int i = 0; i < 9 && menu.selection != item; i++) {
            Host.key(menu.selection < item ? DOWN : UP);
        }
        if (item < 3) {
            Host.key(FIRE);
        }
    }

    private static void tapSlot(int slot) {
        int x, y;
        synchronized (lock()) {
            x = GameMode.getSlotX(slot);
            y = GameMode.getSlotY(slot);
        }
        Host.tap(x, y);
    }

    /** Sets the coins and plays on with high-low whose every tick gives result. */
    private static void tick(int result, int coins) {
        synchronized (lock()) {
            Host.set(DCChips.class, "coinsLeft", coins);
            Host.set(DCChips.class, "activeMode", new ArcadeMode() {
                public int tick(int msec) {
                    return result;
                }
            });
        }
    }

    /** The screen as DCChips paints it, as 0xRRGGBB pixels. */
    private static int[] paint() {
        Image image = Image.createImage(240, 320);
        int[] pixels = new int[240 * 320];
        synchronized (lock()) {
            ((DCChips) GameBase.getInstance()).paint(image.getGraphics());
        }
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return Arrays.stream(pixels).map(p -> p & 0xFFFFFF).toArray();
    }

    private static boolean has(int[] pixels, int color) {
        return Arrays.stream(pixels).anyMatch(p -> p == color);
    }

    private static boolean flag(String name) {
        return (Boolean) Host.get(GameMode.class, name);
    }

    /** The coins in record "g", or -1 before the first save. */
    private static int savedCoins() {
        byte[] record = Platform.loadRecord("g");
        return record == null ? -1 : ByteBuffer.wrap(record).getInt(4);
    }

    private static void call(String name) throws Exception {
        Method m = DCChips.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }
}
