import javax.microedition.lcdui.Graphics;

/**
 * The game of blackjack. The player bets, gets two cards against the dealer's two (one face
 * down), then hits, stands or doubles; the dealer draws to 17. A win pays twice the bet back, a
 * blackjack two and a half times and a push returns the bet. Rows 0, 1 and 2 of the carousel
 * are variants 2, 0 and 1, which play with 4, 1 and 2 decks.
 */
public class ClassicMode extends GameMode {
    /**
     * The phases of a hand, kept in GameMode.state: betting, the player's turn, the dealer's
     * turn, the result on show, and too few coins for the minimum bet.
     */
    static final int BET = 0;
    static final int PLAYER = 1;
    static final int DEALER = 2;
    static final int RESULT = 3;
    static final int BROKE = 4;

    /**
     * The results of a hand, which are also the rows of the payout: a loss pays nothing, a push
     * returns the bet, a win pays twice and a blackjack two and a half times the bet back.
     */
    static final int LOSS = 0;
    static final int PUSH = 1;
    static final int WIN = 2;
    static final int BLACKJACK = 3;

    private static final int[] DECKS = {1, 2, 4};
    // The shoe is shuffled again before a hand when fewer cards remain than one hand can ever
    // use. Below 21 the player holds at most 18 cards (four decks: 16 aces and two 2s make 20)
    // and hits once more, so 19; the dealer, who stands on a soft 17, ends with at most 12 (six
    // aces, a 6, four aces and one more). Sharing the shoe's aces, both hands stay below 30.
    private static final int RESHUFFLE_AT = 30;
    private static final int WINS_PER_LEVEL = 10;
    private static final int MAX_LEVEL = 8;
    private static final int DEALER_STEP = 600;
    private static final int MESSAGE_TIME = 2500;
    private static final int RESULT_HINT_TIME = 1200;
    private static final int TABLE_COLOR = 0x0A6030;

    // The hand in play is shared, like the rest of GameMode's play state.
    private static int[] playerCards = new int[19];
    private static int[] dealerCards = new int[12];
    private static int playerCount;
    private static int dealerCount;
    private static boolean holeHidden;
    private static int bet;
    private static int dealt;
    private static int timer;
    private static int resultHint;
    private static boolean levelHint;

    private int tableMin;

    public ClassicMode() {
        rulesKey = 37;
    }

    /**
     * The hand's total with every ace counted as 1 and every face card as 10.
     */
    private static int hardValue(int[] cards, int count) {
        int total = 0;
        for (int i = 0; i < count; ++i) {
            total += Math.min(getRank(cards[i]), 10);
        }
        return total;
    }

    /**
     * The hand's total with one ace counted as 11 when that does not pass 21. Example: A, 6 is
     * 17 (soft); A, 6, 9 is 16; K, Q, 5 is 25, a bust.
     */
    static int handValue(int[] cards, int count) {
        int total = hardValue(cards, count);
        for (int i = 0; i < count; ++i) {
            if (getRank(cards[i]) == 1) {
                return total <= 11 ? total + 10 : total;
            }
        }
        return total;
    }

    /**
     * A soft hand counts an ace as 11, so one more card cannot bust it.
     */
    static boolean isSoft(int[] cards, int count) {
        return handValue(cards, count) != hardValue(cards, count);
    }

    /**
     * The result for the player's total against the dealer's, where a natural is 21 in the first
     * two cards. A natural beats any other 21, two naturals push, a bust always loses, and a
     * dealer's bust wins for a player who stood.
     */
    static int outcome(int player, int dealer, boolean playerNatural, boolean dealerNatural) {
        if (playerNatural) {
            return dealerNatural ? PUSH : BLACKJACK;
        }
        if (dealerNatural || player > 21) {
            return LOSS;
        }
        if (dealer > 21 || player > dealer) {
            return WIN;
        }
        return player == dealer ? PUSH : LOSS;
    }

    /**
     * The coins handed back for a result. Example: a bet of 10 gets 0, 10, 20 or 25; a
     * blackjack on an odd bet rounds down, so a bet of 1 gets 2.
     */
    static int payout(int result, int stake) {
        switch (result) {
            case PUSH:
                return stake;
            case WIN:
                return 2 * stake;
            case BLACKJACK:
                return stake * 5 / 2;
            default:
                return 0;
        }
    }

    private static int nextCard() {
        ++dealt;
        return readNextCard();
    }

    private void shuffleShoe() {
        buildDeck(0, DECKS[variant]);
        shuffleDeck();
        dealt = 0;
    }

    private static boolean canDouble() {
        return state == PLAYER && playerCount == 2 && DCChips.getCoins() >= bet;
    }

    /**
     * Puts the actions of the current phase on the slot bar: the bet keys while betting, then
     * hit on fire, stand on right and double on up (only while the coins cover it), and continue
     * on fire while a result shows.
     */
    private static void showSlots() {
        switch (state) {
            case BET:
                setSlotsPattern();
                break;
            case PLAYER:
                setSlots(28, 7, canDouble() ? 10 : 28, 28, 6);
                break;
            case RESULT:
                setSlots(28, 28, 28, 28, 19);
                break;
            default:
                setSlots(28, 28, 28, 28, 28);
                break;
        }
    }

    public void activate() {
        setPlaySoftKeys();
        setActive(true);
        setInteractive(true);
        showSlots();
    }

    public void loadStep(int step) {
        shuffleShoe();
    }

    private static void paintHand(Graphics g, int[] cards, int count, int y, boolean hideSecond) {
        // Cards overlap once a row would not fit. Example: 2 cards sit 44 px apart, 6 cards 36.
        int step = count < 2 ? 0 : Math.min(CARD_WIDTH + 4, (screenWidth - 20 - CARD_WIDTH) / (count - 1));
        int x = screenWidth - (step * (count - 1) + CARD_WIDTH) >> 1;
        for (int i = 0; i < count; ++i) {
            drawCard(g, cards[i], x + i * step, y, hideSecond && i == 1);
        }
    }

    public void paintScene(Graphics g) {
        g.setColor(TABLE_COLOR);
        g.fillRect(0, 0, screenWidth, screenHeight);
        BitmapFont font = DCChips.fontText;
        int centre = screenWidth >> 1;
        if (state == BET || state == BROKE) {
            font.drawString(g, Platform.getString(421), centre, screenHeight * 2 / 5, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The dealer's total shows once the hole card is turned.
        String dealer = Platform.getString(418);
        if (!holeHidden) {
            dealer = Platform.format(Platform.getString(419), new String[]{dealer, Integer.toString(handValue(dealerCards, dealerCount))});
        }
        font.drawString(g, dealer, centre, 22, Graphics.TOP | Graphics.HCENTER);
        paintHand(g, dealerCards, dealerCount, 24 + font.getLineHeight(), holeHidden);
        int y = 40 + font.getLineHeight() + CARD_HEIGHT;
        font.drawString(g, Platform.format(Platform.getString(419), new String[]{Platform.getString(420),
                Integer.toString(handValue(playerCards, playerCount))}), centre, y, Graphics.TOP | Graphics.HCENTER);
        paintHand(g, playerCards, playerCount, y + 2 + font.getLineHeight(), false);
    }

    /**
     * Turns the level into the table limits. Example: level 1 bets 1 to 10, level 4 bets 5 to
     * 100, level 8 bets 10 to 10000.
     */
    public void setLevel(int level) {
        tableMin = chipValues[(level - 1) / 3];
        setMinBet(tableMin);
        setMaxBet(chipValues[level + 1]);
        setCredits(getCredits());
    }

    /**
     * The level grows by one every ten wins. Example: 25 wins is level 3.
     */
    public int getLevel() {
        return Math.min(MAX_LEVEL, 1 + stats[2] / WINS_PER_LEVEL);
    }

    public void restart() {
        setState(BET);
        playerCount = dealerCount = 0;
        timer = 0;
        setCreditsOverride(-1);
        setLevel(getLevel());
        setCredits(Math.min(getCredits(), DCChips.getCoins()));
        showSlots();
    }

    public String getSummary() {
        return Platform.format(Platform.getString(417), new String[]{Integer.toString(stats[1]), Integer.toString(stats[2]),
                Integer.toString(stats[3]), Integer.toString(getLevel()), Integer.toString(stats[0] / 60000)});
    }

    /**
     * Takes the bet and deals two cards each, the dealer's second face down. A natural on either
     * side ends the hand at once.
     */
    private void deal() {
        if (cardCount - dealt < RESHUFFLE_AT) {
            shuffleShoe();
            showMessageOnce(Platform.getString(422), 1200);
        }
        bet = getCredits();
        DCChips.spendCoins(bet);
        playerCount = dealerCount = 0;
        for (int i = 0; i < 2; ++i) {
            playerCards[playerCount++] = nextCard();
            dealerCards[dealerCount++] = nextCard();
        }
        holeHidden = true;
        setState(PLAYER);
        if (handValue(playerCards, 2) == 21 || handValue(dealerCards, 2) == 21) {
            settle();
        }
    }

    /**
     * Ends the player's turn: the dealer plays unless the player has bust.
     */
    private void stand() {
        if (handValue(playerCards, playerCount) > 21) {
            settle();
        } else {
            setState(DEALER);
            timer = 0;
        }
    }

    /**
     * Turns the hole card, pays the result and shows it.
     */
    private void settle() {
        holeHidden = false;
        int player = handValue(playerCards, playerCount);
        int dealer = handValue(dealerCards, dealerCount);
        int result = outcome(player, dealer, playerCount == 2 && player == 21, dealerCount == 2 && dealer == 21);
        int paid = payout(result, bet);
        int level = getLevel();
        DCChips.addCoins(paid);
        addBest(paid);
        ++stats[1];
        String text;
        if (result == LOSS) {
            text = Platform.format(Platform.getString(player > 21 ? 414 : 413), new String[]{Integer.toString(bet)});
        } else if (result == PUSH) {
            text = Platform.format(Platform.getString(412), new String[]{Integer.toString(bet)});
        } else {
            ++stats[2];
            text = Platform.format(Platform.getString(result == BLACKJACK ? 411 : dealer > 21 ? 415 : 410), new String[]{Integer.toString(paid - bet)});
        }
        if (result == BLACKJACK) {
            startWaves(MESSAGE_TIME);
            DCChips.unlockRandomStage();
        }
        if (getLevel() > level) {
            setLevel(getLevel());
            text = text + " " + Platform.format(Platform.getString(416), new String[]{Integer.toString(getLevel()),
                    Integer.toString(tableMin), Integer.toString(chipValues[getLevel() + 1])});
        }
        showMessage(text, MESSAGE_TIME);
        setState(RESULT);
        timer = 0;
        showSlots();
        resultHint = result == BLACKJACK ? 8 : result == PUSH ? 9 : player > 21 ? 7 : -1;
        levelHint = getLevel() > level;
    }

    /**
     * Returns 2 once a hand's result has been seen, 3 once the coins cannot cover the minimum
     * bet (after saying so), else 0.
     */
    public int tick(int msec) {
        timer += msec;
        switch (state) {
            case BET:
                if (DCChips.getCoins() < tableMin) {
                    showMessageOnce(Platform.format(Platform.getString(423), new String[]{Integer.toString(tableMin)}), MESSAGE_TIME);
                    setState(BROKE);
                    timer = 0;
                    showSlots();
                    break;
                }
                DCChips.showHintCentered(0);
                DCChips.showHintCentered(4);
                DCChips.showHintCentered(6);
                if (updateBet()) {
                    deal();
                    showSlots();
                }
                break;
            case PLAYER:
                DCChips.showHintCentered(1);
                DCChips.showHintCentered(2);
                if (canDouble()) {
                    DCChips.showHintCentered(3);
                }
                if (isSoft(playerCards, playerCount)) {
                    DCChips.showHintCentered(10);
                }
                if (!inputPending) {
                    break;
                }
                if (fireHeld) {
                    playerCards[playerCount++] = nextCard();
                    // A total of 21 or more ends the turn by itself.
                    if (handValue(playerCards, playerCount) >= 21) {
                        stand();
                    }
                } else if (rightHeld) {
                    stand();
                } else if (upHeld && canDouble()) {
                    DCChips.spendCoins(bet);
                    bet *= 2;
                    setCreditsOverride(bet);
                    playerCards[playerCount++] = nextCard();
                    stand();
                }
                showSlots();
                break;
            case DEALER:
                DCChips.showHintCentered(5);
                if (timer >= DEALER_STEP) {
                    timer = 0;
                    if (holeHidden) {
                        holeHidden = false;
                    } else if (handValue(dealerCards, dealerCount) < 17) {
                        dealerCards[dealerCount++] = nextCard();
                    } else {
                        settle();
                    }
                }
                break;
            case RESULT:
                // The hand's hints wait until its cards and message have been seen a while.
                if (timer >= RESULT_HINT_TIME) {
                    if (resultHint >= 0) {
                        DCChips.showHintCentered(resultHint);
                    }
                    if (levelHint) {
                        DCChips.showHintCentered(11);
                    }
                }
                if (timer >= MESSAGE_TIME || fireHeld && timer > 500) {
                    return 2;
                }
                break;
            case BROKE:
                if (timer >= MESSAGE_TIME) {
                    return 3;
                }
                break;
        }
        return 0;
    }
}
