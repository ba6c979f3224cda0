/**
 * Video poker with the bonus pay table: jacks or better, where four of a kind pays by its rank.
 * Row 3 of the carousel is its variant 3.
 */
public class BonusMode extends PuzzleMode {
    /**
     * Multipliers per category of PuzzleMode.rank, with four aces (13) and four 2s, 3s or 4s
     * (14) apart from the other fours (7). Example: four aces at a bet of 5 add 400 coins.
     */
    private static final int[] BONUS_PAYS = {0, 1, 2, 3, 4, 5, 8, 25, 50, 250, 0, 0, 0, 80, 40};

    public BonusMode() {
        rulesKey = 44;
        hints = new int[]{46, 47, 48, -1, 50, -1, -1, -1, -1, 51};
    }

    protected int[] pays() {
        return BONUS_PAYS;
    }

    public int rank(int[] cards) {
        int category = super.rank(cards);
        if (category == FOUR_OF_A_KIND && (rankValue == 14 || rankValue <= 4)) {
            return rankValue == 14 ? 13 : 14;
        }
        return category;
    }
}
