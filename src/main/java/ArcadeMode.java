import javax.microedition.lcdui.Graphics;

/**
 * The game of high-low. A bet buys the pot and a first card; up guesses that the next card ranks
 * higher, down that it ranks lower, aces high. A right guess doubles the pot, a wrong one loses
 * it, an equal rank leaves it as it is, and once a guess was right fire collects it. Five right
 * guesses in a row play a celebration and open a stage.
 * The phase is GameMode's shared state: 0 betting, 1 guessing, 2 round over and 3 out of coins
 * while their message shows, 9 the celebration.
 */
public class ArcadeMode extends GameMode {
    /**
     * How long a round's last message shows before tick ends the round, and how long the
     * celebration lasts.
     */
    private static final int MESSAGE_MS = 1500;
    private static final int CELEBRATION_MS = 3000;
    private int tableMin;
    private static int bet;
    private static int pot;
    private static int streak;
    /**
     * The card to guess from and the one before it, or -1 while none is shown.
     */
    private static int card = -1;
    private static int previousCard = -1;
    private static int cardsLeft;
    private static int timer;

    public ArcadeMode() {
        rulesKey = 17;
    }

    public void activate() {
        setPlaySoftKeys();
        setActive(true);
        setInteractive(true);
        showSlots();
    }

    /**
     * Betting shows the betting bar; guessing shows higher and lower, and collect once the pot
     * has grown past the bet; the end of a round and the celebration show none.
     */
    private static void showSlots() {
        if (state == 0) {
            setSlotsPattern();
        } else if (state == 1) {
            setSlots(28, 28, 13, 14, pot > bet ? 15 : 28);
        } else {
            setSlots(28, 28, 28, 28, 28);
        }
    }

    /**
     * The deck is built when the game is entered and again only once it is used up, so a round
     * may start from the cards the last one left.
     */
    public void loadStep(int step) {
        newDeck();
    }

    private static void newDeck() {
        buildDeck(0, 1);
        shuffleDeck();
        cardsLeft = cardCount;
    }

    private static int drawNext() {
        if (cardsLeft == 0) {
            newDeck();
        }
        cardsLeft--;
        return readNextCard();
    }

    /**
     * Leaving to the level select stops the celebration's waves, which would otherwise go on over
     * the next game.
     */
    public void loadExtras() {
        stopWaves();
    }

    /**
     * The previous card lies left of the current one and the deck right of it, with the prompt
     * above and the pot and streak below.
     */
    public void paintScene(Graphics g) {
        g.setColor(0x0C5A2A);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth - CARD_WIDTH >> 1;
        int y = 110;
        drawCard(g, 0, x + 60, y, true);
        if (previousCard >= 0) {
            drawCard(g, previousCard, x - 60, y, false);
        }
        BitmapFont font = DCChips.fontText;
        if (state < 2) {
            font.drawString(g, Platform.getString(state == 0 ? 458 : 459), screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
        }
        if (card >= 0) {
            drawCard(g, card, x, y, false);
            font.drawString(g, Platform.format(Platform.getString(455), new String[]{Integer.toString(pot), Integer.toString(streak)}),
                    screenWidth >> 1, y + CARD_HEIGHT + 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Level n allows bets from chipValues[(n - 1) / 2] to chipValues[n + 1]: level 1 bets 1 to
     * 10, level 3 bets 5 to 50, level 8 bets 25 to 10000.
     */
    public void setLevel(int level) {
        tableMin = chipValues[(level - 1) >> 1];
        setMinBet(tableMin);
        setMaxBet(chipValues[level + 1]);
    }

    /**
     * One level per five wins, from 1 up to 8.
     */
    public int getLevel() {
        return Math.min(1 + stats[2] / 5, 8);
    }

    /**
     * A new round starts at betting, with limits for the level that the last win may have raised
     * and a bet the coins can pay.
     */
    public void restart() {
        setLevel(getLevel());
        setCredits(Math.min(getCredits(), DCChips.getCoins()));
        setState(0);
        card = previousCard = -1;
        pot = streak = 0;
        showSlots();
    }

    public String getSummary() {
        return Platform.format(Platform.getString(457), new String[]{Integer.toString(stats[1]), Integer.toString(stats[2]),
                Integer.toString(stats[3]), Integer.toString(getLevel()), Integer.toString(stats[0] / 60000)});
    }

    /**
     * Returns 2 once a round's result has been seen, 3 once the coins cannot cover the minimum
     * bet (after saying so), else 0. A press is read once: up or down count only in the tick of
     * their key event, and fire is cleared after every tick.
     */
    public int tick(int msec) {
        timer += msec;
        switch (state) {
            case 0:
                if (DCChips.getCoins() < tableMin) {
                    showMessageOnce(Platform.format(Platform.getString(460), new String[]{Integer.toString(tableMin)}), MESSAGE_MS);
                    endRound(3);
                    break;
                }
                DCChips.showHintCentered(19);
                DCChips.showHintCentered(20);
                DCChips.showHintCentered(22);
                if (updateBet()) {
                    bet = pot = getCredits();
                    DCChips.spendCoins(bet);
                    stats[1]++;
                    card = drawNext();
                    setState(1);
                    showSlots();
                    DCChips.showHintCentered(21);
                }
                break;
            case 1:
                if (getCardValue(card, true) == 8) {
                    DCChips.showHintCentered(31);
                }
                if (fireHeld && pot > bet) {
                    collect();
                } else if (inputPending && (upHeld || downHeld)) {
                    guess(upHeld);
                }
                break;
            case 2:
            case 3:
                if (timer > MESSAGE_MS) {
                    return state;
                }
                break;
            case 9:
                if (timer > CELEBRATION_MS) {
                    setState(1);
                    showSlots();
                    DCChips.showHintCentered(27);
                }
                break;
        }
        return 0;
    }

    /**
     * Draws the next card and settles the guess. Example: from a 9, a guess of lower wins on a 5,
     * loses on a queen or an ace, and pushes on another 9.
     */
    private void guess(boolean higher) {
        previousCard = card;
        card = drawNext();
        int difference = getCardValue(card, true) - getCardValue(previousCard, true);
        if (difference == 0) {
            showMessage(Platform.getString(451), MESSAGE_MS);
            DCChips.showHintCentered(25);
        } else if (difference > 0 == higher) {
            pot *= 2;
            streak++;
            if (streak == 5) {
                setState(9);
                timer = 0;
                startWaves(CELEBRATION_MS);
                showMessage(Platform.getString(454), CELEBRATION_MS);
                DCChips.unlockRandomStage();
            } else {
                showMessage(Platform.format(Platform.getString(450), new String[]{Integer.toString(pot)}), MESSAGE_MS);
                DCChips.showHintCentered(23);
                if (streak == 2) {
                    DCChips.showHintCentered(30);
                }
            }
        } else {
            pot = streak = 0;
            showMessage(Platform.getString(452), MESSAGE_MS);
            endRound(2);
            DCChips.showHintCentered(24);
        }
        showSlots();
    }

    private void collect() {
        int level = getLevel();
        DCChips.addCoins(pot);
        stats[2]++;
        showMessage(Platform.format(Platform.getString(453), new String[]{Integer.toString(pot)}), MESSAGE_MS);
        endRound(2);
        DCChips.showHintCentered(26);
        if (addBest(pot)) {
            DCChips.showHintCentered(29);
        }
        if (getLevel() > level) {
            DCChips.showHintCentered(28);
        }
    }

    private static void endRound(int phase) {
        setState(phase);
        timer = 0;
        showSlots();
    }
}
