import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ClassicModeTest {
    private static final int FIRE = 53;
    private static final int RIGHT = 54;
    private static final int UP = 50;

    /** Cards of the given ranks, in turning suits (suit in bits 4-5, rank in bits 0-3). */
    private static int[] hand(int... ranks) {
        int[] cards = new int[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            cards[i] = (i & 3) << 4 | ranks[i];
        }
        return cards;
    }

    private static int value(int... ranks) {
        return ClassicMode.handValue(hand(ranks), ranks.length);
    }

    private static boolean soft(int... ranks) {
        return ClassicMode.isSoft(hand(ranks), ranks.length);
    }

    @Test
    public void handValuesCountAcesAsElevenWhileTheyFitAndFacesAsTen() {
        assertEquals(21, value(1, 13));
        assertEquals(20, value(11, 12));
        assertEquals(17, value(1, 6));
        assertTrue(soft(1, 6));
        // The ace falls back to 1 when 11 would bust: A, 6, 9 is a hard 16.
        assertEquals(16, value(1, 6, 9));
        assertFalse(soft(1, 6, 9));
        // Only one ace can count 11: A, A, 9 is a soft 21 and four aces a soft 14.
        assertEquals(21, value(1, 1, 9));
        assertEquals(14, value(1, 1, 1, 1));
        assertTrue(soft(1, 1, 1, 1));
        // Busts: K, Q, 5 is 25; A, K, Q, 2 is 23.
        assertEquals(25, value(13, 12, 5));
        assertEquals(23, value(1, 13, 12, 2));
        assertFalse(soft(10, 7));
    }

    @Test
    public void resultsPayTwiceForAWinTwoAndAHalfForABlackjackAndTheBetForAPush() {
        // Naturals: the player's pays 5/2, two of them push, and the dealer's beats a drawn 21.
        assertEquals(ClassicMode.BLACKJACK, ClassicMode.outcome(21, 20, true, false));
        assertEquals(ClassicMode.PUSH, ClassicMode.outcome(21, 21, true, true));
        assertEquals(ClassicMode.LOSS, ClassicMode.outcome(21, 21, false, true));
        // Totals, and busts: the player's loses even when the dealer busts too.
        assertEquals(ClassicMode.WIN, ClassicMode.outcome(20, 18, false, false));
        assertEquals(ClassicMode.WIN, ClassicMode.outcome(12, 23, false, false));
        assertEquals(ClassicMode.LOSS, ClassicMode.outcome(22, 23, false, false));
        assertEquals(ClassicMode.LOSS, ClassicMode.outcome(17, 19, false, false));
        assertEquals(ClassicMode.PUSH, ClassicMode.outcome(18, 18, false, false));

        assertEquals(0, ClassicMode.payout(ClassicMode.LOSS, 10));
        assertEquals(10, ClassicMode.payout(ClassicMode.PUSH, 10));
        assertEquals(20, ClassicMode.payout(ClassicMode.WIN, 10));
        assertEquals(25, ClassicMode.payout(ClassicMode.BLACKJACK, 10));
        assertEquals(2, ClassicMode.payout(ClassicMode.BLACKJACK, 1));
    }

    private static int state() {
        return (Integer) Host.get(GameMode.class, "state");
    }

    @Test
    public void aHandOfRowZeroTakesTheBetAndPaysTheResultAndTooFewCoinsLeave() throws IOException {
        Host.start();
        // Every hint marked shown and every stage rewarded: no box stops the hand and no stage
        // reward adds coins during it.
        java.util.Arrays.fill((boolean[]) Host.get("messageShown"), true);
        Host.enterRow(0);
        java.util.Arrays.fill((int[]) Host.get("stageStatus"), 2);
        int coins = (Integer) Host.get("coinsLeft");
        Host.key(UP);
        int bet = GameMode.getCredits();
        assertEquals(10, bet);
        // The shoe's next cards, dealt player, dealer, player, dealer: 10 and 8 against 10 and 7.
        synchronized (GameBase.getInstance()) {
            GameMode.applySwaps(new int[]{0, 10, 1, 10, 2, 8, 3, 7});
        }
        Host.key(FIRE);
        assertEquals(ClassicMode.PLAYER, state());
        assertEquals(coins - bet, (int) (Integer) Host.get("coinsLeft"));
        Host.key(RIGHT);
        Host.play("the hand's end", () -> state() == ClassicMode.RESULT);
        // The dealer stands on 17, and 18 wins twice the bet back.
        assertEquals(2, (int) (Integer) Host.get(ClassicMode.class, "dealerCount"));
        assertEquals(coins + bet, (int) (Integer) Host.get("coinsLeft"));
        GameMode mode = (GameMode) Host.get("classicMode");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] stats;
        synchronized (GameBase.getInstance()) {
            stats = mode.getStats().clone();
            mode.save(new DataOutputStream(bytes));
        }
        assertEquals(1, stats[1]);
        assertEquals(1, stats[2]);
        // The best score is the hand's whole payout.
        assertEquals(2 * bet, stats[3]);
        assertEquals(2, stats[4]);
        // The saved record reads back whole, and to its end, so the next game's record follows.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ClassicMode copy = new ClassicMode();
        copy.load(in);
        assertArrayEquals(stats, copy.getStats());
        assertEquals(2 * bet, copy.getBestScore(2));
        assertEquals(0, in.available());
        // Once the result has been seen, the next hand starts with the betting bar.
        Host.play("the next hand", () -> state() == ClassicMode.BET);
        // Coins below the minimum bet end the game after saying so: back to the menus.
        Host.set(DCChips.class, "coinsLeft", 0);
        Host.play("too few coins", () -> state() == ClassicMode.BROKE);
        Host.until("leaving the game", () -> DCChips.mode == 1, 10000);
    }
}
