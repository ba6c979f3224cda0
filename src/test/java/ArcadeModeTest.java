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
     * Starts a round at the largest bet with these cards on top, checks that the bet was paid, and
     * returns it.
     */
    private static int deal(int[] cards) {
        Host.play("phase 0", () -> GameMode.state == 0);
        ((GameMode) Host.get("activeMode")).loadStep(0);
        GameMode.applySwaps(cards);
        Host.key(UP);
        int bet = GameMode.getCredits();
        int coins = DCChips.getCoins();
        Host.key(FIRE);
        Host.play("phase 1", () -> GameMode.state == 1);
        assertEquals(coins - bet, DCChips.getCoins());
        return bet;
    }

    private static int pot() {
        return ((Integer) Host.get(ArcadeMode.class, "pot")).intValue();
    }

    @Test
    public void guessesWinOnTheRightSidePushOnAnEqualRankAndLoseOnTheWrongSide() {
        // 5, 9, 3, 3, ace, 2: up wins, down wins, up pushes, up wins since aces are high, up loses.
        int bet = deal(new int[]{0, 5, 0, 9, 0, 3, 1, 3, 0, 1, 0, 2});
        int coins = DCChips.getCoins();
        Host.key(UP);
        assertEquals(2 * bet, pot());
        Host.key(DOWN);
        assertEquals(4 * bet, pot());
        Host.key(UP);
        assertEquals(4 * bet, pot());
        Host.key(UP);
        assertEquals(8 * bet, pot());
        Host.key(UP);
        assertEquals(0, pot());
        Host.play("phase 0", () -> GameMode.state == 0);
        assertEquals(coins, DCChips.getCoins());
    }

    @Test
    public void fiveRightGuessesInARowCelebrateAndOpenAStageAndFireCollects() {
        int bet = deal(new int[]{3, 2, 3, 4, 3, 6, 3, 8, 3, 10, 3, 12});
        int[] stages = (int[]) Host.get("stageStatus");
        int open = opened(stages);
        for (int i = 0; i < 4; i++) {
            Host.key(UP);
        }
        assertEquals(1, GameMode.state);
        Host.key(UP);
        assertEquals(9, GameMode.state);
        assertEquals(open + 1, opened(stages));
        // After the celebration play goes on with the pot of five doublings.
        Host.play("phase 1", () -> GameMode.state == 1);
        assertEquals(32 * bet, pot());
        // Fire collects the pot and ends the round (tick 2); a new one starts at betting. Every
        // stage marked rewarded: no stage reward adds coins meanwhile.
        Arrays.fill(stages, 2);
        int coins = DCChips.getCoins();
        Host.key(FIRE);
        Host.play("phase 0", () -> GameMode.state == 0);
        assertEquals(coins + 32 * bet, DCChips.getCoins());
    }

    private static int opened(int[] stages) {
        int n = 0;
        for (int i = 0; i < stages.length; i++) {
            n += stages[i] == 0 ? 0 : 1;
        }
        return n;
    }
}
