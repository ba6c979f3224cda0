import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Video poker: a hand on each carousel row through the real MIDlet, then the hand ranking and
 * the pay tables.
 */
public class PokerTest {
    private static final String RANKS = "A23456789TJQK";
    private static final String SUITS = "CDHS";

    /**
     * Cards as GameMode packs them (suit << 4 | rank), from "AS KS 2D X ..."; X is the joker.
     */
    private static int[] cards(String text) {
        String[] names = text.split(" ");
        int[] result = new int[5];
        for (int i = 0; i < 5; i++) {
            String n = names[i];
            result[i] = n.equals("X") ? 0 : SUITS.indexOf(n.charAt(1)) << 4 | (RANKS.indexOf(n.charAt(0)) + 1);
        }
        return result;
    }

    @Before
    public void toMainMenu() {
        Host.start();
        Host.toMainMenu();
    }

    /**
     * Enters the row and plays a hand: fire deals after the bet is spent, fire draws and the
     * hand is paid by the variant's table. A full play (a first hint given) also sees that hint
     * on entry, holds the card under the cursor with up (and frees it again) before the draw,
     * and with no coins left for the next hand goes back to the level select. A short
     * play (-1) has every hint marked shown and holds nothing.
     */
    private static void playRow(int row, int variant, int firstHint) {
        boolean full = firstHint >= 0;
        boolean[] shown = (boolean[]) Host.get("messageShown");
        java.util.Arrays.fill(shown, !full);
        Host.enterRow(row);
        if (full) {
            Host.until("the first hint", () -> DCChips.inMessage, 5000);
            assertTrue(shown[firstHint]);
            java.util.Arrays.fill(shown, true);
            Host.key(53);
        }
        PuzzleMode game = (PuzzleMode) Host.get("activeMode");
        assertEquals(variant, game.variant);
        // Every stage marked rewarded for the hand: no stage reward adds coins meanwhile.
        int[] stages = (int[]) Host.get("stageStatus");
        int[] kept = stages.clone();
        java.util.Arrays.fill(stages, 2);
        int coins = DCChips.getCoins();
        int bet = GameMode.getCredits();
        int hands = game.getStats()[1];
        Host.key(53);
        Host.until("the deal", () -> GameMode.state == PuzzleMode.HOLD, 3000);
        assertEquals(coins - bet, DCChips.getCoins());
        int first = PuzzleMode.hand[0];
        if (full) {
            Host.key(50);
            Host.key(54);
            Host.key(50);
            Host.key(50);
            assertTrue(PuzzleMode.held[0]);
            assertFalse(PuzzleMode.held[1]);
        }
        Host.key(53);
        Host.until("the result", () -> GameMode.state == PuzzleMode.RESULT, 3000);
        assertEquals(full, first == PuzzleMode.hand[0]);
        int pay = bet * game.pays()[game.rank(PuzzleMode.hand)];
        assertEquals(coins - bet + pay, DCChips.getCoins());
        assertEquals(hands + 1, game.getStats()[1]);
        System.arraycopy(kept, 0, stages, 0, stages.length);
        if (full) {
            // The next hand finds no coins: back to the level select.
            Host.set(DCChips.class, "coinsLeft", 0);
            Host.play("the level select", () -> Host.screenIs(18));
            Host.set(DCChips.class, "coinsLeft", coins);
        }
    }

    /**
     * Back at the main menu, enters the row and sees the variant that it plays.
     */
    private static void assertRowPlays(int row, int variant) {
        Host.toMainMenu();
        Host.enterRow(row);
        assertEquals(variant, ((PuzzleMode) Host.get("activeMode")).variant);
    }

    @Test
    public void rows3And4PlayBonusPokerAndJacksOrBetter() {
        playRow(3, 3, 46);
        assertRowPlays(4, 0);
    }

    @Test
    public void rows6And5PlayJokerPokerAndDeucesWild() {
        playRow(6, 2, 32);
        assertRowPlays(5, 1);
    }

    private static void assertRanks(PuzzleMode mode, int variant, Object[] expected) {
        mode.selectVariant(variant);
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(variant + ": " + expected[i], ((Integer) expected[i + 1]).intValue(), mode.rank(cards((String) expected[i])));
        }
    }

    @Test
    public void ranksEveryHandWithoutWildCards() {
        assertRanks(new PuzzleMode(), 0, new Object[]{
            "AS KS QS JS TS", 9, "9H KH QH JH TH", 8, "AD 2D 3D 4D 5D", 8, "7C 7D 7H 7S 2C", 7,
            "7C 7D 7H 2S 2C", 6, "2H 9H JH 4H KH", 5, "AC 2D 3H 4S 5C", 4, "TC JD QH KS AC", 4,
            "QC KD AH 2S 3C", 0, "5C 5D 5H 9S KC", 3, "5C 5D 9H 9S KC", 2, "JC JD 3H 9S KC", 1,
            "TC TD 3H 9S KC", 0, "2C 4D 6H 8S TC", 0});
    }

    @Test
    public void deucesAndTheJokerStandForAnyCard() {
        assertRanks(new PuzzleMode(), 1, new Object[]{
            "2C 2D 2H 2S 9C", 12, "AS KS QS JS TS", 9, "AS KS 2H JS TS", 11, "9C 9D 2H 2S 9S", 10,
            "9H 8H 2C 6H 5H", 8, "9C 9D 2H 2S KC", 7, "9C 9D KH KS 2C", 6, "2H 9H JH 4H KH", 5,
            "2C 3D 4H 6S 7C", 4, "2C 2D 5H JS KC", 3, "2C 5D 9H JS KC", 1, "KC KD 3H 9S 7C", 1});
        assertRanks(new PuzzleMode(), 2, new Object[]{
            "X KH QH JH TH", 11, "AH KH QH JH TH", 9, "X 9C 9D 9H 9S", 10, "X AH 3H 4H 5H", 8,
            "X 8C 8D 8H 3S", 7, "X 8C 8D 3H 3S", 6, "X 2H 6H 9H JH", 5, "X 2C 3D 4H 6S", 4,
            "X 7C 7D 3H KS", 3, "X 3C 5D 9H KS", 1, "X 3C 5D 9H QS", 0, "JC JD 3H 9S 7C", 0,
            "2C 2D 3H 3S 7C", 2, "2C 2D 2H 2S 3C", 7});
        // The joker is the one rank-0 card of the deck that variant 2 builds.
        GameMode.buildDeck(1, 1);
        assertEquals(53, GameMode.cardCount);
        assertEquals(0, GameMode.readCard(52));
    }

    @Test
    public void payTablesPayTheBetTimesTheirNumber() {
        PuzzleMode poker = new PuzzleMode();
        BonusMode bonus = new BonusMode();
        bonus.selectVariant(3);
        String[] hands = {"JC JD 3H 9S KC", "5C 5D 9H 9S KC", "7C 7D 7H 3S 3C", "7C 7D 7H 7S 9C",
            "AC AD AH AS 9C", "3C 3D 3H 3S 9C", "AS KS QS JS TS", "KC KD 3H 9S 7C"};
        int[][] pays = {
            {1, 2, 9, 25, 25, 25, 250, 1},
            {0, 0, 3, 5, 5, 5, 250, 0},
            {0, 1, 7, 20, 20, 20, 250, 1}};
        for (int variant = 0; variant < 3; variant++) {
            poker.selectVariant(variant);
            for (int i = 0; i < hands.length; i++) {
                assertEquals(variant + ": " + hands[i], pays[variant][i], poker.pays()[poker.rank(cards(hands[i]))]);
            }
        }
        int[] bonusPays = {1, 2, 8, 25, 80, 40, 250, 1};
        for (int i = 0; i < hands.length; i++) {
            assertEquals("bonus: " + hands[i], bonusPays[i], bonus.pays()[bonus.rank(cards(hands[i]))]);
        }
    }
}
