import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * High-low (row 7) played with keys through the real MIDlet. Each test lays the cards it needs,
 * as {suit, rank} pairs, on top of a fresh deck, so every guess is known to be right or wrong.
 */
public class ArcadeModeTest {
    private static final int UP = 50;
    private static final int DOWN = 56;
    private static final int FIRE = 53;

    @BeforeClass
    public static void enterHighLow() {
        Host.start();
        // Every hint counts as seen, so no hint box stops play.
        Arrays.fill((boolean[]) Host.get("messageShown"), true);
        Host.enterRow(7);
    }

    /**
     * Waits for a phase of the shared state, closing any message box (a stage's reward) on the way.
     */
    private static void waitFor(int phase) {
        for (int i = 0; i < 300 && GameMode.state != phase; i++) {
            if (DCChips.inMessage) {
                Host.key(FIRE);
            } else {
                Host.frames(1);
            }
        }
        assertEquals(phase, GameMode.state);
    }

    /**
     * Holds a key for a couple of frames: the game reads the held flags in its tick, and a release
     * within the same frame would clear them before it.
     */
    private static void push(int keyCode) {
        Host.press(keyCode);
        Host.frames(2);
        Host.release(keyCode);
        Host.frames(2);
    }

    /**
     * Starts a round at the largest bet with these cards on top, checks that the bet was paid, and
     * returns it.
     */
    private static int deal(int[] cards) {
        waitFor(0);
        ((GameMode) Host.get("activeMode")).loadStep(0);
        GameMode.applySwaps(cards);
        push(UP);
        int bet = GameMode.getCredits();
        int coins = DCChips.getCoins();
        push(FIRE);
        waitFor(1);
        assertEquals(coins - bet, DCChips.getCoins());
        return bet;
    }

    private static int pot() {
        return ((Integer) Host.get(ArcadeMode.class, "pot")).intValue();
    }

    @Test
    public void aRightGuessDoublesThePotAndFireCollectsIt() {
        int coins = DCChips.getCoins();
        int bet = deal(new int[]{2, 5, 2, 9});
        push(UP);
        assertEquals(2 * bet, pot());
        push(FIRE);
        // The round ends (tick 2) and a new one starts at betting.
        waitFor(0);
        assertEquals(coins + bet, DCChips.getCoins());
    }

    @Test
    public void guessesWinOnTheRightSidePushOnAnEqualRankAndLoseOnTheWrongSide() {
        // 5, 9, 3, 3, ace, 2: up wins, down wins, up pushes, up wins since aces are high, up loses.
        int bet = deal(new int[]{0, 5, 0, 9, 0, 3, 1, 3, 0, 1, 0, 2});
        int coins = DCChips.getCoins();
        push(UP);
        assertEquals(2 * bet, pot());
        push(DOWN);
        assertEquals(4 * bet, pot());
        push(UP);
        assertEquals(4 * bet, pot());
        push(UP);
        assertEquals(8 * bet, pot());
        push(UP);
        assertEquals(0, pot());
        waitFor(0);
        assertEquals(coins, DCChips.getCoins());
    }

    @Test
    public void fiveRightGuessesInARowCelebrateAndOpenAStage() {
        int bet = deal(new int[]{3, 2, 3, 4, 3, 6, 3, 8, 3, 10, 3, 12});
        int[] stages = (int[]) Host.get("stageStatus");
        int open = opened(stages);
        for (int i = 0; i < 4; i++) {
            push(UP);
        }
        assertEquals(1, GameMode.state);
        push(UP);
        assertEquals(9, GameMode.state);
        assertEquals(open + 1, opened(stages));
        // After the celebration play goes on with the pot of five doublings.
        waitFor(1);
        assertEquals(32 * bet, pot());
        // Collecting ends the round, so the next test starts at betting.
        push(FIRE);
    }

    private static int opened(int[] stages) {
        int n = 0;
        for (int i = 0; i < stages.length; i++) {
            n += stages[i] == 0 ? 0 : 1;
        }
        return n;
    }
}
