import javax.microedition.lcdui.Graphics;

/**
 * The game of five-card draw video poker. The player bets, gets five cards, holds any of them
 * and draws once; the final hand is paid by the variant's pay table as the bet times its
 * multiplier. Rows 4, 5 and 6 of the carousel are variants 0 (jacks or better), 1 (deuces wild)
 * and 2 (joker poker, a 53-card deck with one wild joker).
 */
public class PuzzleMode extends GameMode {
    /**
     * The phases of a hand, kept in GameMode.state: betting, holding, and the result on show.
     */
    static final int BET = 0;
    static final int HOLD = 1;
    static final int RESULT = 2;

    /**
     * The hand categories that rank returns, which index the pay tables and name texts 430 to
     * 444: 0 nothing, 1 high pair, 2 two pair, 3 three of a kind, 4 straight, 5 flush, 6 full
     * house, 7 four of a kind, 8 straight flush, 9 natural royal flush, 10 five of a kind, 11
     * wild royal flush, 12 four deuces, 13 four aces and 14 four 2s, 3s or 4s (the last two only
     * in BonusMode).
     */
    static final int FOUR_OF_A_KIND = 7;

    /**
     * Multipliers per category, one row per variant. Example: a full house (6) in jacks or
     * better pays 9 times the bet, so a bet of 5 adds 45 coins.
     */
    private static final int[][] PAYS = {
        {0, 1, 2, 3, 4, 6, 9, 25, 50, 250, 0, 0, 0, 0, 0},
        {0, 0, 0, 1, 2, 2, 3, 5, 9, 250, 15, 25, 200, 0, 0},
        {0, 1, 1, 2, 3, 5, 7, 20, 50, 250, 200, 100, 0, 0, 0}
    };
    // The high pair that pays: jacks or better, but kings or better in joker poker.
    private static final int[] PAIR_MINIMUM = {11, 11, 13, 11};
    // The hint that explains each variant's rule.
    private static final int[] VARIANT_HINTS = {36, 37, 38, 49};

    // Moments at which a hint may show; hints maps each to a hint number, -1 for none.
    static final int HINT_INTRO = 0;
    static final int HINT_BET = 1;
    static final int HINT_HOLD = 2;
    static final int HINT_DRAW = 3;
    static final int HINT_WIN = 4;
    static final int HINT_LOSS = 5;
    static final int HINT_BIG = 6;
    static final int HINT_LOW = 7;
    static final int HINT_LEVEL = 8;
    static final int HINT_RULES = 9;

    private static final int WINS_PER_LEVEL = 20;
    private static final int MAX_LEVEL = 8;
    private static final int MESSAGE_TIME = 2500;
    private static final int CARD_Y = 196;
    private static final int CARD_GAP = 6;
    private static final int CARD_LEFT = 240 - 5 * CARD_WIDTH - 4 * CARD_GAP >> 1;

    // The hand in play is shared, like the rest of GameMode's play state.
    static int[] hand = new int[5];
    static boolean[] held = new boolean[5];
    static int cursor;
    static boolean dealt;
    static int bet;
    static int result;
    private static int timer;
    private static boolean levelUp;

    protected int[] hints = {32, 33, 34, 35, 39, 40, 42, 43, 44, 45};
    // The value of the largest group of the hand last ranked (aces 14). Example: 7 for 7-7-7-K-2.
    protected int rankValue;
    // The paying categories of the variant, highest pay first, as the pay table lists them.
    private int[] order;

    public PuzzleMode() {
        rulesKey = 40;
    }

    /**
     * The variant's multipliers, indexed by the categories of rank.
     */
    protected int[] pays() {
        return PAYS[variant];
    }

    /**
     * Ranks five cards into one of the categories above. Jokers are wild, and so are deuces in
     * variant 1; a wild card counts as whatever makes the best hand. Example: in deuces wild
     * 2-2-9-9-K is four nines (7), and with the joker Joker-K-Q-J-10 of hearts is a wild royal
     * flush (11).
     */
    public int rank(int[] cards) {
        int[] counts = new int[15];
        int wild = 0;
        int min = 15;
        int max = 0;
        int suit = -1;
        boolean flush = true;
        for (int i = 0; i < 5; ++i) {
            int value = getCardValue(cards[i], true);
            if (isEmptyCard(cards[i]) || variant == 1 && value == 2) {
                ++wild;
                continue;
            }
            ++counts[value];
            min = Math.min(min, value);
            max = Math.max(max, value);
            if (suit != -1 && getSuit(cards[i]) != suit) {
                flush = false;
            }
            suit = getSuit(cards[i]);
        }
        // groups counts the distinct values; most is the largest group with the wild cards
        // added, and on a tie the higher value gives rankValue. low is the highest value below
        // the ace, for the straight from the ace to 5.
        int groups = 0;
        int most = 0;
        int low = 0;
        for (int value = 2; value <= 14; ++value) {
            if (counts[value] > 0) {
                ++groups;
                if (counts[value] + wild >= most) {
                    most = counts[value] + wild;
                    rankValue = value;
                }
                if (value < 14) {
                    low = value;
                }
            }
        }
        boolean straight = groups == 5 - wild && (max - min <= 4 || counts[14] > 0 && low <= 5);
        if (variant == 1 && wild == 4) {
            return 12;
        }
        if (straight && flush && min >= 10) {
            return wild == 0 ? 9 : 11;
        }
        if (most >= 5) {
            return 10;
        }
        if (straight && flush) {
            return 8;
        }
        if (most == 4) {
            return FOUR_OF_A_KIND;
        }
        if (most == 3 && groups == 2) {
            return 6;
        }
        if (flush) {
            return 5;
        }
        if (straight) {
            return 4;
        }
        if (most == 3) {
            return 3;
        }
        // With no group of three left, three values among the cards can only be two pairs.
        if (groups == 3) {
            return 2;
        }
        return most == 2 && rankValue >= PAIR_MINIMUM[variant] ? 1 : 0;
    }

    private String handName(int category) {
        // The high pair is named by the variant's minimum: "Jacks or better" or, in joker
        // poker, "Kings or better" (449).
        return Platform.getString(category == 1 && variant == 2 ? 449 : 430 + category);
    }

    private void hint(int moment) {
        if (hints[moment] >= 0) {
            DCChips.showHintCentered(hints[moment]);
        }
    }

    /**
     * Puts the slot bar of the current phase: the betting bar; move left, move right, hold and
     * draw while holding; continue while the result shows.
     */
    private void showSlots() {
        if (state == BET) {
            setSlotsPattern();
        } else if (state == HOLD) {
            setSlots(4, 5, 11, 28, 12);
        } else {
            setSlots(28, 28, 28, 28, 19);
        }
    }

    public void activate() {
        setPlaySoftKeys();
        setActive(true);
        setInteractive(true);
        showSlots();
    }

    /**
     * Nothing to load: deal builds the deck for every hand.
     */
    public void loadStep(int step) {
    }

    /**
     * The pay table fills the top, with each pay at the current bet and the row of the result
     * lit; the five cards sit below it, held ones marked HELD and the cursor framed.
     */
    public void paintScene(Graphics g) {
        g.setColor(0x0A5030);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(DCChips.baseFont);
        int lineHeight = DCChips.baseFont.getHeight();
        int[] pays = pays();
        for (int i = 0; i < order.length; ++i) {
            int y = 20 + i * lineHeight;
            g.setColor(state >= RESULT && order[i] == result ? 0xFFE000 : 0xFFFFFF);
            g.drawString(handName(order[i]), 10, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(pays[order[i]] * getCredits()), screenWidth - 10, y, Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < 5; ++i) {
            int x = CARD_LEFT + i * (CARD_WIDTH + CARD_GAP);
            drawCard(g, hand[i], x, CARD_Y, !dealt);
            g.setColor(0xFFE000);
            if (held[i]) {
                g.drawString(Platform.getString(448), x + (CARD_WIDTH >> 1), CARD_Y - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (state == HOLD && i == cursor) {
                g.drawRect(x - 2, CARD_Y - 2, CARD_WIDTH + 4, CARD_HEIGHT + 4);
                g.drawRect(x - 3, CARD_Y - 3, CARD_WIDTH + 6, CARD_HEIGHT + 6);
            }
        }
    }

    /**
     * Turns the level into the table limits. Example: level 1 bets 1 to 5, level 4 bets 5 to
     * 50, level 8 bets 10 to 5000.
     */
    public void setLevel(int level) {
        this.level = level;
        setMinBet(chipValues[(level - 1) / 3]);
        setMaxBet(chipValues[level]);
        setCredits(getCredits());
    }

    /**
     * Also sorts the variant's paying categories by pay for the table on screen; on equal pay
     * the higher category comes first. Example: deuces wild lists the flush before the
     * straight, both paying 2.
     */
    public void selectVariant(int variant) {
        super.selectVariant(variant);
        dealt = false;
        int[] pays = pays();
        order = new int[0];
        for (int category = pays.length - 1; category > 0; --category) {
            if (pays[category] > 0) {
                int[] longer = new int[order.length + 1];
                int i = order.length;
                while (i > 0 && pays[order[i - 1]] < pays[category]) {
                    longer[i] = order[i - 1];
                    --i;
                }
                System.arraycopy(order, 0, longer, 0, i);
                longer[i] = category;
                order = longer;
            }
        }
    }

    /**
     * A new hand starts with the betting bar, the last hand still on show; the bet comes down
     * to the coins left when it can.
     */
    public void restart() {
        setState(BET);
        for (int i = 0; i < 5; ++i) {
            held[i] = false;
        }
        setCredits(Math.min(getCredits(), DCChips.getCoins()));
        showSlots();
    }

    public String getSummary() {
        return Platform.format(Platform.getString(446), new String[]{Integer.toString(stats[1]), Integer.toString(stats[2]),
                Integer.toString(stats[3]), Platform.getString(stats[4] == 3 ? 77 : 78 + stats[4]), Integer.toString(stats[0] / 60000)});
    }

    private void deal() {
        bet = getCredits();
        DCChips.spendCoins(bet);
        buildDeck(variant == 2 ? 1 : 0, 1);
        shuffleDeck();
        for (int i = 0; i < 5; ++i) {
            hand[i] = readNextCard();
        }
        cursor = 0;
        dealt = true;
        setState(HOLD);
        showSlots();
    }

    /**
     * Replaces the cards not held, then ranks and pays the hand. Four of a kind or better opens
     * a stage and sets off the waves; enough wins raise the level and with it the table limits.
     */
    private void draw() {
        for (int i = 0; i < 5; ++i) {
            if (!held[i]) {
                hand[i] = readNextCard();
            }
        }
        result = rank(hand);
        int pay = bet * pays()[result];
        ++stats[1];
        String text = Platform.getString(430);
        if (pay > 0) {
            DCChips.addCoins(pay);
            addBest(pay);
            ++stats[2];
            text = Platform.format(Platform.getString(445), new String[]{handName(result), Integer.toString(pay)});
        }
        if (result >= FOUR_OF_A_KIND) {
            DCChips.unlockRandomStage();
            startWaves(MESSAGE_TIME);
        }
        levelUp = Math.min(MAX_LEVEL, 1 + stats[2] / WINS_PER_LEVEL) > level;
        if (levelUp) {
            setLevel(level + 1);
            text += "\\n" + Platform.format(Platform.getString(447), new String[]{Integer.toString(level), Integer.toString(chipValues[level])});
        }
        showMessage(text, MESSAGE_TIME);
        timer = 0;
        setState(RESULT);
        showSlots();
    }

    /**
     * Betting: fire deals once the coins cover the bet, else 3. Holding: left and right move the
     * cursor, up holds or frees its card, fire draws. The result shows until its message has
     * run (fire cuts it short after half a second) and its hints are closed, then 2 ends the
     * hand.
     */
    public int tick(int msec) {
        // A tap on a card, read once: while holding it moves the cursor there and holds or
        // frees that card. Example: a tap at x 120, y 220 is on card 2. 5 means no card.
        int tapped = tapX < CARD_LEFT || tapY < CARD_Y || tapY >= CARD_Y + CARD_HEIGHT ? 5 : (tapX - CARD_LEFT) / (CARD_WIDTH + CARD_GAP);
        tapX = -1;
        switch (state) {
            case BET:
                hint(HINT_INTRO);
                hint(HINT_BET);
                if (stats[1] > 0) {
                    hint(HINT_RULES);
                }
                if (DCChips.getCoins() < getCredits()) {
                    return 3;
                }
                if (DCChips.getCoins() < 5 * getCredits()) {
                    hint(HINT_LOW);
                }
                if (updateBet()) {
                    deal();
                }
                break;
            case HOLD:
                hint(HINT_HOLD);
                hint(HINT_DRAW);
                DCChips.showHintCentered(VARIANT_HINTS[variant]);
                if (tapped < 5) {
                    cursor = tapped;
                    held[cursor] = !held[cursor];
                }
                if (inputPending) {
                    if (leftHeld || rightHeld) {
                        cursor = (cursor + (leftHeld ? 4 : 1)) % 5;
                    }
                    if (upHeld) {
                        held[cursor] = !held[cursor];
                    }
                    if (fireHeld) {
                        draw();
                    }
                }
                break;
            case RESULT:
                timer += msec;
                if (timer >= MESSAGE_TIME || fireHeld && timer >= 500) {
                    // The result's hints come once its message has been seen, and the hand
                    // ends only when no hint box is open.
                    if (result >= FOUR_OF_A_KIND) {
                        hint(HINT_BIG);
                    }
                    if (levelUp) {
                        hint(HINT_LEVEL);
                    }
                    hint(pays()[result] > 0 ? HINT_WIN : HINT_LOSS);
                    if (!DCChips.inMessage) {
                        return 2;
                    }
                }
                break;
        }
        return 0;
    }
}
