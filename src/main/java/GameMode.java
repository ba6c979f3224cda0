/*
 * Holds the shared engine for card and casino game modes, plus the per-game record that each
 * subclass keeps. keyEvent and pointerEvent turn key and touch input into held flags, pending
 * events and slot-bar press animations. updateObjects advances the slot, message and particle
 * timers once per frame, and the paint methods draw the slot bar, HUD, messages, particles, waves,
 * rules panel and cards from that shared static state. Decks live four cards to an int in
 * cardStore, built by buildDeck, shuffled, and dealt through readNextCard. initEngine must run
 * before resetLayout or any painting, since it creates the sprites and the particles array those
 * calls read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameMode {

    /**
     * One slot per control: slot 0 answers left, 1 right, 2 up, 3 down and 4 fire, as
     * setSlotFromKey maps them.
     */
    public static final int SLOTS = 5;
    
    /**
     * Filled by initEngine; the panel, HUD, tile and message layouts are measured from these.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * resetLayout sets panelX so a 240-pixel-wide area is centred, and panelY to 16, just below
     * the top bar; drawTiles paints the panel art there.
     */
    public static int panelX;
    public static int panelY;
    /**
     * keyEvent sets this on every event, and pointerEvent sets it when a tap lands on a menu arrow
     * zone, a slot or a pad button; only clearInput clears it, and updateBet does nothing while it
     * is false.
     */
    public static boolean inputPending;
    /**
     * The direction flags follow presses and releases; a press clears the opposite direction, so
     * left and right, or up and down, are never both set by one key.
     */
    public static boolean leftHeld; 
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    /**
     * Set only by a type 3 key event, with lastKey holding that event's raw, unmapped key code.
     */
    public static boolean actionPending;
    /**
     * Where the last tap went down, for games that take taps outside the slot bar; the game sets
     * tapX back to -1 once it has read it.
     */
    public static int tapX = -1;
    /**
     * Set together with tapX, on a touch down while the slot bar is active and interactive.
     */
    public static int tapY;
    public static int lastKey;
    /**
     * eventType and eventKey keep the last raw key event as it arrived, before Platform.getGameKey
     * maps it; pointerEvent writes the mapped codes 50 and 56 here directly.
     */
    public static int eventType;
    public static int eventKey;
    public static boolean key1Held;
    public static boolean key3Held;
    public static boolean key7Held;
    public static boolean key9Held;
    public static boolean keyHashHeld;
    /**
     * Created anew by each initEngine call and painted at (50, 50) by paintBackground.
     */
    public static AnimSprite backgroundSprite;
    /**
     * Shared by shuffling, particles, messages and waves; updateObjects draws one value each frame
     * so the sequence keeps moving between uses.
     */
    public static Random random = new Random();
    /**
     * credits is the current bet shown at the HUD's right. setCredits keeps it between minBet and
     * maxBet, and it starts at minBet, which is 1.
     */
    private static int maxBet = 5;
    private static int minBet = 1;
    private static int credits = minBet;
    /**
     * -1 means the HUD shows credits; any other value is shown in its place.
     */
    private static int creditsOverride = -1;
    /**
     * Counts milliseconds while left or right is held, not idle time; updateBet uses it to speed
     * up bet steps, and each key release or tap lift sets it back to 0.
     */
    private static int idleTicks;
    /**
     * Lets one hold play a single bet sound; releases and resetSlotStates clear it.
     */
    private static boolean betSoundPlayed;
    /**
     * 57 ints give room for 228 one-byte cards, so copies times (52 + mask) in buildDeck must stay
     * within 228; four decks with two jokers each use 216.
     */
    public static final int[] cardStore = new int[57];
    /**
     * Card 0 of a word sits in its top byte and card 3 in its lowest byte.
     */
    public static final int[] bitShifts = {24, 16, 8, 0};
    public static final int[] bitMasks = {255, 255, 255, 255};
    /**
     * buildDeck sets cardCount to the number of cards written, and the find methods search only
     * below it.
     */
    public static int cardCount;
    /**
     * Index of the next card readNextCard deals; buildDeck sets it back to 0.
     */
    private static int readIndex;
    /**
     * Ten chip denominations in rising order.
     */
    public static int[] chipValues = {1, 5, 10, 25, 50, 100, 500, 1000, 5000, 10000};
    private static AnimSprite cardSprite;
    private static AnimSprite digitSprite;
    private static AnimSprite highlightSprite;
    /**
     * Toggled by a type 3 event with key 27 and cleared when the slot bar is deactivated; while
     * set, drawSlots labels each shown icon.
     */
    private static boolean infoVisible;
    /**
     * String ids indexed by slot icon number, so icons 0 to 27 each have a label; icon 28 is the
     * blank, and drawSlots never labels a blank slot.
     */
    public static final int[] labelKeys = {
        108, 109, 110, 111, 112, 113, 114, 116, 117, 118, 119, 123, 122, 120, 137, 124,
        125, 126, 127, 128, 130, 131, 129, 133, 115, 134, 135, 136
    };
    /**
     * Milliseconds since each slot's current animation began; FLIP_DURATION or more means the
     * animation has finished.
     */
    private static int[] slotTimers = new int[SLOTS];
    private static int[] slotStates = new int[SLOTS];
    /**
     * Set by initSprites to 44 and 48 pixels above the bottom; every slot is drawn, and its tap
     * box found, relative to this point.
     */
    private static int baseX;
    private static int baseY;
    /**
     * Gates key-down slot presses, tap handling and labels; key releases still reach
     * setSlotFromKey when this is false, so a pressed slot can return to rest.
     */
    private static boolean interactive;
    /**
     * When false, paintHud skips the slot bar and pointerEvent ignores slot taps.
     */
    private static boolean active;
    private static boolean panelVisible;
    private static boolean topBarVisible = true;
    public static AnimSprite arrowSprite;
    /**
     * Milliseconds fed to the label scroller; setSlot, setActive and the info toggle set it back
     * to 0 so labels restart from their start.
     */
    private static int animCounter;
    /**
     * The five icons last given to setSlots.
     */
    private static int[] slotIds = new int[SLOTS];
    public static AnimSprite particleSprite;
    /**
     * Ring cursor over the PARTICLE_COUNT entries; addDrop and addSpark move it on even when the
     * entry is still alive and nothing is written.
     */
    private static int particleIndex = 0;
    /**
     * PARTICLE_COUNT records of PARTICLE_FIELDS ints: x and y with PARTICLE_UNIT_BITS fraction
     * bits, vx, vy, remaining life in ms, and starting life.
     */
    private static int[] particles;
    /**
     * Recomputed by each updateParticles call, so paintParticles can skip the loop when every
     * particle is dead.
     */
    private static boolean particlesActive = false;
    /**
     * msgTimer counts ms since showMessage and drives fade and scroll; msgOffset drives the wave
     * phase; msgStyle is one of the three MSG_STYLE values; msgDuration is the length in ms.
     */
    private static int msgTimer = 0;
    private static int msgOffset = 0;
    private static int msgStyle = 0;
    private static int msgDuration = 0;
    /**
     * When false, drawMessage paints no particles and drawMessageText adds no drops.
     */
    private static boolean msgAnimating = true;
    private static boolean msgVisible = false;
    /**
     * Wrapped message lines, each with one space added after wrapping.
     */
    private static String[] msgLines;
    /**
     * Four waves of 40 particles; each particle takes two ints, a position with 8 fraction bits
     * and then its velocity.
     */
    private static int[][] waveX = new int[4][80];
    private static int[][] waveY = new int[4][80];
    private static boolean[] waveActive = new boolean[4];
    /**
     * waveLife counts down in ms for each wave, and waveMaxLife keeps the life it was spawned
     * with, so drawWaves can pick a frame from the ratio.
     */
    private static int[] waveLife = new int[4];
    private static int[] waveMaxLife = new int[4];
    private static boolean wavesActive = false;
    /**
     * Remaining ms in which updateWaves keeps spawning; below 0, updateWaves stops at once.
     */
    private static int waveTimer = 0;
    /**
     * scrollOffset is the rules page's pixel scroll, kept within 0 and scrollMax; textOffset feeds
     * the title scroller.
     */
    public static int scrollOffset = 0;
    public static int scrollMax = 0;
    public static int textOffset;
    public static boolean scrollable = false;
    /**
     * Panel rectangle set by layoutPanel and used by drawPanel, paintMenu and the arrow hit tests.
     */
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    public static int panelLeft = 0;
    public static int panelTop = 0;
    /**
     * Digit code of the on-screen pad button now held, or -1 when none is.
     */
    public static int selectedButton = -1;    
    /**
     * The phase of the game being played, shared by all games. Each game numbers its own phases
     * from the default, 0; state 9 is a celebration, during which DCChips hides the HUD.
     */
    public static int state;
    /**
     * The string id of the game's rules page, which paintMenu shows.
     */
    protected int rulesKey;
    /**
     * The game's own record, kept per instance since BonusMode and PuzzleMode share a class tree:
     * stats are {play ms, games, wins, best score, variant of the best score}, where a score is
     * the whole payout of one round (what DCChips.addCoins got), so DCChips can compare stats[3]
     * across games; bestScores holds the best per variant. Example: a blackjack win on a bet of
     * 10 scores 20. level is kept for games whose level does not come from their wins.
     */
    protected int[] stats = new int[5];
    protected int[] bestScores = new int[4];
    /**
     * Index into bestScores, so it must stay within 0 to 3.
     */
    protected int variant;
    protected int level = 1;
    /**
     * Size in pixels of a card drawn by drawCard.
     */
    public static final int CARD_WIDTH = 40;
    public static final int CARD_HEIGHT = 56;
    // Rank 1 is the ace, 11 to 13 the jack, queen and king; suits 0 to 3 are clubs, diamonds,
    // hearts and spades.
    private static final String[] CARD_RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    private static final String[] CARD_SUITS = {"C", "D", "H", "S"};

    public static void setState(int newState) {
        state = newState;
    }

    /**
     * The phase each game begins in, matching the default value of state.
     */
    public static int getDefaultState() {
        return 0;
    }

    public abstract void activate();

    /**
     * Runs one step of loading task 4, from 0 to getLoadSteps() - 1, before the game is entered,
     * and once more with getLoadSteps() when the level text is closed.
     */
    public abstract void loadStep(int step);

    /**
     * Clears the game's stats, best scores and level when the progress is reset.
     */
    public void resetProgress() {
        // Fresh arrays replace the old ones, so an array taken earlier from getStats keeps the old
        // values.
        stats = new int[5];
        bestScores = new int[4];
        level = 1;
    }

    public void loadExtras() {
    }

    /**
     * stats[0] is an int of milliseconds and can hold just under 25 days of play.
     */
    public void addPlayTime(int msec) {
        stats[0] += msec;
    }

    /**
     * Counts a round's payout towards the variant's best and the game's best, and tells whether
     * the game's best rose.
     */
    protected boolean addBest(int score) {
        // Only a strict rise counts as a new game best. Example: with bestScores[variant] 30 and
        // stats[3] 50, a score of 40 lifts the variant best to 40 but returns false.
        bestScores[variant] = Math.max(bestScores[variant], score);
        if (score > stats[3]) {
            stats[3] = score;
            stats[4] = variant;
            return true;
        }
        return false;
    }
    
    /**
     * Order per frame: one random draw, then slot timers and the bet hold counter, then the
     * message timer and particles; waves are not advanced here, but by updateWaves.
     */
    public static void updateObjects(int msec) {
        random.nextInt();
        advanceAnim(msec);
        advanceTimers(msec);
    }

    public abstract void paintScene(Graphics g);

    /**
     * Writes stats, bestScores and level; load reads them back in the same order.
     */
    public void save(DataOutputStream out) {
        // Writes ten ints, 40 bytes. An IOException ends the write without notice, so a stream may
        // hold fewer.
        try {
            for (int i = 0; i < 5; ++i) {
                out.writeInt(stats[i]);
            }
            for (int i = 0; i < 4; ++i) {
                out.writeInt(bestScores[i]);
            }
            out.writeInt(level);
        } catch (IOException e) {
        }
    }

    /**
     * Must read in save's order. If a read fails, the values read so far are kept and the rest
     * keep what they held before.
     */
    public void load(DataInputStream in) {
        try {
            for (int i = 0; i < 5; ++i) {
                stats[i] = in.readInt();
            }
            for (int i = 0; i < 4; ++i) {
                bestScores[i] = in.readInt();
            }
            level = in.readInt();
        } catch (IOException e) {
        }
    }

    public abstract void setLevel(int level);

    public int getLevel() {
        return level;
    }

    public int getBestScore(int variant) {
        return bestScores[variant];
    }

    public void selectVariant(int variant) {
        this.variant = variant;
    }

    public abstract void restart();
    
    /**
     * One step by default, so loadStep runs with 0 before entry and with 1 when the level text
     * closes.
     */
    public int getLoadSteps() {
        return 1;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public int[] getStats() {
        return stats;
    }

    public abstract String getSummary();

    public abstract int tick(int msec);

    /**
     * Releases the sprite's resources; a null sprite is skipped.
     */
    public static final void dispose(AnimSprite sprite) {
        if (sprite != null) {
            sprite.release();
        }
    }
    
    /**
     * A game that returns true here has drawHud show getBonus in place of the coin count.
     */
    public boolean isSpecial() {
        return false;
    }
    
    public int getBonus() {
        return 0;
    }

    /**
     * The slot bar is drawn first so the HUD text lies over it; each part has its own switch,
     * active and panelVisible.
     */
    public final void paintHud(Graphics g) {
        if (active) {
            drawSlots(g);
        }
        if (panelVisible) {
            drawHud(g);
        }
    }

    public void setPlaySoftKeys() {
        Platform.setSoftKey(9, 0);
        Platform.setSoftKey(27, 0);
    }
    
    /**
     * Screen size must come first, since initSprites sets baseY from screenHeight. The particle
     * sprite is created only once and kept across calls. Each particle starts with life -1000 so
     * all are dead.
     */
    public static void initEngine() {
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        initSprites();
        if (particleSprite == null) {
            particleSprite = new AnimSprite(AnimSprite.load(new int[]{0xB001C}), true);
        }
        particles = new int[PARTICLE_COUNT * PARTICLE_FIELDS];
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            particles[i * PARTICLE_FIELDS + 4] = -1000;
        }
        backgroundSprite = new AnimSprite(AnimSprite.load(new int[]{0x110018}), true);
    }

    /**
     * Type 0 is a press and type 1 a release; both are mapped by Platform.getGameKey before the
     * switches. Type 3 is an action event whose key is kept raw.
     */
    public static void keyEvent(int type, int key) {
        eventType = type;
        eventKey = key;
        inputPending = true;
        if (type == 0) {
            // After Platform.getGameKey the codes are digit characters: '2' up, '8' down, '4' left,
            // '6' right, '5' fire.
            switch (key = Platform.getGameKey(key)) {
                // Digit keys 1, 3, 7, 9 and # have their own held flags, apart from the direction
                // and fire flags.
                case 49:
                    key1Held = true;
                    break;
                case 51:
                    key3Held = true;
                    break;
                case 55:
                    key7Held = true;
                    break;
                case 57:
                    key9Held = true;
                    break;
                case 35:
                    keyHashHeld = true;
                    break;
            }
            switch (key) {
                case 50: 
                    upHeld = true;
                    downHeld = false;
                    break;
                case 56: 
                    downHeld = true;   
                    upHeld = false;
                    break;
                case 52: 
                    leftHeld = true;
                    rightHeld = false;
                    break;
                case 54: 
                    rightHeld = true;
                    leftHeld = false;
                    break;
                case 53:
                    fireHeld = true;
                    break;
            }
            // Key-down moves a slot into its pressed look only while the bar is interactive.
            if (interactive) {
                setSlotFromKey(key, false);
            } 
        } else if (type == 1) {
            switch (key = Platform.getGameKey(key)) {
                case 35:
                    keyHashHeld = false;
                    break;
                case 49:
                    key1Held = false;
                    break;
                case 51:
                    key3Held = false;
                    break;
                case 55:
                    key7Held = false;
                    break;
                case 57:
                    key9Held = false;
                    break;
            }
            switch (key) {
                case 50: upHeld = false;
                    break;
                case 56: downHeld = false;
                    break;
                case 52: leftHeld = false;
                    break;
                case 54: rightHeld = false;
                    break;
                case 53:
                    fireHeld = false;
                    break;
            }    
            // Runs whatever the interactive flag says, so a slot pressed before interactivity was
            // turned off still slides back on release.
            setSlotFromKey(key, true);

            // A release restarts bet acceleration and lets the next hold play its sound again.
            idleTicks = 0;
            betSoundPlayed = false;
        }
        // Not tied to the press and release flags: it sets actionPending and lastKey for the game
        // to read.
        if (type == 3) {
            actionPending = true;
            lastKey = key;
            if (key == 27) {
                // Toggling also restarts animCounter, so the labels scroll from their start.
                infoVisible = !infoVisible;
                animCounter = 0;
            }
        }
    }

    /**
     * Puts the shared UI back to its start: slot bar off and hidden at once, HUD and top bar
     * shown, minimum bet 1, no override, message hidden, particles cleared. initEngine must run
     * first, since clearParticles indexes the particles array. Example: screen width 320 gives
     * panelX (320 - 240) >> 1 = 40.
     */
    public static void resetLayout() {
        setActive(false);
        setPanelVisible(true);
        setTopBarVisible(true);
        resetSlots();
        setMinBet(1);
        setCreditsOverride(-1);
        hideMessage();
        clearParticles();
        panelX = screenWidth - 240 >> 1;
        panelY = 16;
    }
    
    /**
     * Keeps the direction flags; clearHeld clears those too.
     */
    public static void clearInput() {
        inputPending = false;
        actionPending = false;
        fireHeld = false;
    }
    
    public static void clearHeld() {
        clearInput();
        leftHeld = rightHeld = upHeld = downHeld = false;
    }

    public static int getCredits() {
        return credits;
    }

    /**
     * Clamps to the bet range and returns the stored value; the coin balance is not checked.
     * Example: with minBet 1 and maxBet 5, 9 becomes 5 and 0 becomes 1.
     */
    public static int setCredits(int newCredits) {
        return credits = Math.max(minBet, Math.min(maxBet, newCredits));
    }
    
    /**
     * Returns true only when input is pending and fire is held, meaning the bet is confirmed; the
     * confirm sound plays only if credits is above 0. inputPending is never cleared here, so each
     * call made while it stays set applies another step.
     */
    public static boolean updateBet() {
        if (!inputPending) {
            return false;
        }
        if (fireHeld) {
            if (credits > 0) {
                Platform.startSound(65554, 1);
            }
            return true;
        }
        if (leftHeld || rightHeld) {
            // The step grows with the length of the hold. Example: after 1500 ms of holding right,
            // credits 7 with maxBet 500 and 1000 coins becomes 17; after 3000 ms the step is 100.
            int delta = 1;
            if(idleTicks > 3000)
                delta = 100;
            else if(idleTicks > 1000)
                delta = 10;
            if(leftHeld) {
                credits -= delta;
                credits = Math.max(credits, minBet);
                if(!betSoundPlayed) {
                    Platform.startSound(65559, 1);
                    betSoundPlayed = true;
                }
            }
            if(rightHeld) {
                credits += delta;
                // Raising is capped by both maxBet and the coins the player has, while lowering
                // stops only at minBet.
                credits = Math.min(Math.min(credits, maxBet), DCChips.getCoins());
                if(!betSoundPlayed) {
                    Platform.startSound(65562, 1);
                    betSoundPlayed = true;
                }
            }
        }
        // Up jumps straight to the most the player can bet, and down to minBet.
        if(upHeld) {
            credits = Math.min(maxBet, DCChips.getCoins());
            if(!betSoundPlayed) {
                Platform.startSound(65562, 1);
                betSoundPlayed = true;
            }
        }
        if(downHeld) {
            credits = minBet;
            if(!betSoundPlayed) {
                Platform.startSound(65559, 1);
                betSoundPlayed = true;
            }
        }
        return false;
    }

    public static final void setMinBet(int newMinBet) {
        minBet = newMinBet;
    }

    public static final void setMaxBet(int newMaxBet) {
        maxBet = newMaxBet;
    }

    public static final void setCreditsOverride(int credits) {
        creditsOverride = credits;
    }

    /**
     * The top bar is a 16-pixel gradient with a black line on its last row. Coins of 100000 or
     * more are shown in thousands, rounded down: 123456 shows as 123K. The bet, or
     * creditsOverride, is right-aligned on the same baseline.
     */
    private final void drawHud(Graphics g) {
        BitmapFont font;
        if (topBarVisible) {
            MenuScreen.fillGradient(g, 0, 0, screenWidth, 16, 0, 2960685, 2);
            g.setColor(0);
            g.drawLine(0, 15, screenWidth, 15);
        }
        font = DCChips.fontText;
        int coins = isSpecial() ? getBonus() : DCChips.getCoins();
        font.drawString(g, Platform.format(Platform.getString(70), new String[]{coins >= 100000 ? Integer.toString(coins / 1000) + "K" : Integer.toString(coins)}), 1, 16, Graphics.BOTTOM | Graphics.LEFT);
        font.drawString(g, Integer.toString(creditsOverride == -1 ? credits : creditsOverride),
               (screenWidth - 1), 16, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Suit goes in bits 4 and 5 and rank in bits 0 to 3; suit 2 with rank 12 packs to 32 | 12 =
     * 44.
     */
    private static int packCard(int suit, int rank) {
        return (suit & 3) << 4 | rank & 15;
    }
    
    /**
     * Rank 0 is the card buildDeck adds mask times per copy, which drawCard shows as the joker.
     */
    public static boolean isEmptyCard(int card) {
        return getRank(card) == 0;
    }
    
    public static boolean isAce(int card) {
        return getRank(card) == 1;
    }

    public static int getSuit(int packedCard) {
        return packedCard >> 4 & 3;
    }

    public static int getRank(int packedCard) {
        return packedCard & 15;
    }
    
    /**
     * With aceHigh an ace scores 14 and ranks above every king; otherwise the value is the rank,
     * and 0 for a joker.
     */
    public static int getCardValue(int packedCard, boolean aceHigh) {
        int rank = packedCard & 15;
        return (aceHigh && rank == 1) ? 14 : rank;
    }

    // Cards are stored four per int, one byte each.
    public static int readCard(int index) {
        // Example: index 6 gives word 1 and sub-index 2, shift 8, so the card sits in bits 8 to 15
        // of cardStore[1]. The mask after the signed shift keeps the top byte's sign from
        // spreading.
        int wordIndex = index / 4;
        int subIndex = index % 4;
        int shift = bitShifts[subIndex];
        int mask = bitMasks[subIndex];
        return cardStore[wordIndex] >> shift & mask;
    }

    public static int readNextCard() {
        // Deals in deck order from readIndex; buildDeck sets readIndex back to 0.
        return readCard(readIndex++);
    }

    private static void writeCard(int index, int packedCard) {
        int wordIndex = index / 4;
        int subIndex = index % 4;
        int shift = bitShifts[subIndex];
        int mask = bitMasks[subIndex];
        // Clears only this card's byte, so the other three cards in the word are kept.
        int clearMask = ~(mask << shift);
        cardStore[wordIndex] = cardStore[wordIndex] & clearMask 
                               | (packedCard & mask) << shift;
    }

    /**
     * Matches rank alone, any suit, from startIndex up to cardCount; -1 when none is found, so a
     * caller can search again from foundIndex + 1.
     */
    public static int findCardFrom(int rank, int startIndex) {
        int foundIndex = -1;
        for (int i = startIndex; i < cardCount; ++i) {
            if (rank == getRank(readCard(i))) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Needs suit and rank to match; with several decks it returns the lowest index of the copies.
     */
    public static int findCard(int suit, int rank) {
        int foundIndex = -1;
        int target = packCard(suit, rank);
        for (int i = 0; i < cardCount; ++i) {
            if (target == readCard(i)) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    public static void swapCards(int indexA, int indexB) {
        // An index of -1 from a failed search makes the swap do nothing.
        if (indexA != -1 && indexB != -1) {
            int cardA = readCard(indexA);
            int cardB = readCard(indexB);
            writeCard(indexB, cardA);
            writeCard(indexA, cardB);
        }
    }

    /**
     * Each copy writes 52 cards, suit by suit from ace to king, then mask rank-0 cards with suits
     * 0 up to mask - 1; suits above 3 wrap through packCard's mask. Example: mask 2 with one copy
     * gives 54 cards, with jokers at 52 and 53.
     */
    public static void buildDeck(int mask, int copies) {
        cardCount = 0;
        readIndex = 0;

        for (int copy = 0; copy < copies; ++copy) {
            for (int suit = 0; suit <= 3; ++suit) {
                for (int rank = 1; rank <= 13; ++rank) {
                    writeCard(cardCount, packCard(suit, rank));
                    ++cardCount;
                }
            }
            for (int nullSuit = 0; nullSuit < mask; ++nullSuit) {
                writeCard(cardCount, packCard(nullSuit, 0));
                ++cardCount;
            }
        }
    }

    public static void shuffleDeck() {
        int i = 0;
        int remaining = cardCount;
        while (i < cardCount) {
            // Swaps position i with a random one from i to the end, so each card is settled once
            // and never touched again; remaining is the count not yet settled.
            swapCards(i, i + Math.abs(random.nextInt()) % remaining);
            ++i;
            --remaining;
        }
    }

    /**
     * Reads the array as suit and rank pairs and moves the card of pair k to position k, which
     * sets the top of the deck. Example: {3, 1, 2, 12} puts the ace of spades at 0 and the queen
     * of hearts at 1.
     */
    public static void applySwaps(int[] swaps) {
        for (int i = 0; i < swaps.length; i += 2) {
            int indexA = findCard(swaps[i], swaps[i + 1]);
            swapCards(indexA, i / 2);
        }
    }

    /**
     * Animation 1 holds border pieces: frames 0, 1 and 2 are the top-left, top edge and top-right,
     * and 3, 4 and 5 the bottom row. Edge tiles start one tile in from the left; at width 240 with
     * 16-pixel tiles, cols is 15 and they sit at 16 to 240. Last, animation 0 is painted at
     * panelX, panelY.
     */
    public static final void drawTiles(Graphics g, AnimSprite tile) {
        int cols;
        if (tile == null) {
            return;
        }
        tile.setAnimation(1, 0, false);
        int tileWidth = tile.getWidth();
        cols = screenWidth / tileWidth;
        for (int i = 1; i <= cols; ++i) {
            tile.setFrame(1);
            tile.paint(g, i * tileWidth, 0);
            tile.setFrame(4);
            tile.paint(g, i * tileWidth, screenHeight);
        }
        tile.setFrame(0);
        tile.paint(g, 0, 0);
        tile.setFrame(2);
        tile.paint(g, screenWidth - tileWidth, 0);
        tile.setFrame(3);
        tile.paint(g, 0, screenHeight);
        tile.setFrame(5);
        tile.paint(g, screenWidth - tileWidth, screenHeight);
        tile.setAnimation(0, 0, false);
        tile.paint(g, panelX, panelY);
    }

    private static final int SLOT_ANIM_DISABLED = 0;
    private static final int SLOT_ANIM_SLIDE_IN = 1;
    private static final int SLOT_ANIM_FLIP = 2;
    private static final int SLOT_ANIM_PRESSED = 3;
    private static final int SLOT_FIELD_MASK = 0x000000FF;

    private static final int ANIM_SHIFT = 16;
    private static final int PREVIOUS_SHIFT = 8;
    private static final int FLIP_DURATION = 500;
    private static final int HALF_FADE = 250;
    private static final int BLANK_SLOT_ID = 28;

    /**
     * How far, in pixels, a slot moves when it slides or flips.
     */
    private static final int SWIPE_DISTANCE = 16;

    /**
     * Digit codes after Platform.getGameKey, as keyEvent uses them.
     */
    private static final int DIR_LEFT = 52;
    private static final int DIR_RIGHT = 54;
    private static final int DIR_UP = 50;
    private static final int DIR_DOWN = 56;

    private static final int PARTICLE_COUNT = 20;
    private static final int PARTICLE_FIELDS = 6;
    private static final int PARTICLE_FIELD_VX = 2;
    private static final int PARTICLE_FIELD_VY = 3;
    private static final int PARTICLE_FIELD_LIFE_MAX = 5;
    /**
     * Particle positions keep 8 fraction bits, so 256 units make one pixel.
     */
    private static final int PARTICLE_UNIT_BITS = 8;

    private static final int MSG_STYLE_WAVE_HORIZONTAL = 0;
    private static final int MSG_STYLE_WAVE_DIAGONAL = 1;
    private static final int MSG_STYLE_WAVE_VERTICAL = 2;

    // Slot state packs the current icon (bits 0-7), the previous icon (bits 8-15) and the animation (bits 16-23).
    private static void setSlotField(int slot, int shift, int value) {
        slotStates[slot] = slotStates[slot] & ~(SLOT_FIELD_MASK << shift) | (value & SLOT_FIELD_MASK) << shift; 
    }

    /**
     * Reads one 8-bit field; shift 0 gives the current icon.
     */
    private static int getSlotField(int slot, int shift) {
        return slotStates[slot] >> shift & SLOT_FIELD_MASK;
    }

    /**
     * Each slot is drawn at its anim offset, then its icon, then, with info on, a label box. Slot
     * 0 moves right and 1 left, 2 down and 3 up, and slot 4 does not move.
     */
    private static final void drawSlots(Graphics g) {
        for (int slot = 0; slot < SLOTS; ++slot) {
            int offset = 0;
            int offsetX = 0;
            int offsetY = 0;
            int anim = getSlotField(slot, ANIM_SHIFT);
            switch (anim) {  
                // SLIDE_IN falls through. Its offset starts at 16 and shrinks to 0 over
                // FLIP_DURATION, while DISABLED grows from 0 to 16. At 250 ms both sit at 8.
                case SLOT_ANIM_SLIDE_IN:
                    offset = SWIPE_DISTANCE;
                case SLOT_ANIM_DISABLED:
                    offset = Math.abs(offset - SWIPE_DISTANCE * Math.min(slotTimers[slot], FLIP_DURATION) / FLIP_DURATION);
                    break; 
                // A flip moves out to 16 over 250 ms and back to 0 by 500 ms; at 375 ms the offset
                // is 16 - 16 * 125 / 250 = 8.
                case SLOT_ANIM_FLIP:
                    if (slotTimers[slot] < HALF_FADE) {
                        offset = SWIPE_DISTANCE * slotTimers[slot] / HALF_FADE;
                    } else {
                        offset = Math.max(SWIPE_DISTANCE - SWIPE_DISTANCE * (slotTimers[slot] - HALF_FADE) / HALF_FADE, 0); 
                    }
                    break;
                default:
                    break;
            }
            switch (slot) {
                case 0:
                    offsetX = offset;
                    break;
                case 1:
                    offsetX = -offset;
                    break;
                case 2:
                    offsetY = offset;
                    break;
                case 3:
                    offsetY = -offset;
                    break;
            }
            // Even frames are the normal slot art, and odd frames the pressed art shown while
            // PRESSED.
            int frame = 2 * slot + (anim == SLOT_ANIM_PRESSED ? 1 : 0);
            cardSprite.setFrame(frame);
            cardSprite.paint(g, baseX + offsetX, baseY + offsetY);
            // No icon for a blank slot or a disabled fire slot; other disabled slots keep their
            // icon until the 500 ms slide-out ends.
            if (getSlotField(slot, 0) != BLANK_SLOT_ID && !(slot == 4 && anim == SLOT_ANIM_DISABLED)
                && ((slotTimers[slot] < FLIP_DURATION) || (anim != SLOT_ANIM_DISABLED))) {
                // During the first half of a flip the old icon is drawn, and the new one from the
                // midpoint on, so the face changes at the far point of the swing.
                int d = anim != SLOT_ANIM_FLIP || slotTimers[slot] >= HALF_FADE 
                         ? getSlotField(slot, 0) : getSlotField(slot, PREVIOUS_SHIFT);
                digitSprite.setFrame(d);
                digitSprite.paint(g, baseX + getSlotOffsetX(frame) + offsetX, baseY + getSlotOffsetY(frame) + offsetY);
                // Labels need info on, an interactive bar, and a slot that is pressed or past its
                // flip midpoint, and not disabled.
                if (infoVisible && interactive && (anim == SLOT_ANIM_PRESSED || slotTimers[slot] >= HALF_FADE) && anim != SLOT_ANIM_DISABLED) {
                    highlightSprite.setFrame(slot);
                    highlightSprite.paint(g, baseX + offsetX, baseY + offsetY);
                    String label = Platform.getString(labelKeys[d]);
                    // The "WW" pads the box past the text; the width is then capped so the box
                    // ends 2 pixels before the screen edge.
                    int labelWidth = DCChips.fontSmall.stringWidth(label + "WW");
                    int labelHeight = DCChips.fontSmall.getHeight();
                    short[] artBoxes = highlightSprite.getFrameData();
                    int artX = baseX + offsetX + artBoxes[highlightSprite.getFrameOffset() + 2];
                    int artY = baseY + offsetY + artBoxes[highlightSprite.getFrameOffset() + 3];
                    int boxWidth = Math.min(labelWidth, screenWidth - artX - 2);
                    g.setColor(13548188);
                    g.fillRect(artX, artY - labelHeight, boxWidth, labelHeight);
                    g.setColor(0);
                    g.drawRect(artX, artY - labelHeight, boxWidth, labelHeight);
                    DCChips.fontSmall.drawScrolling(g, label, artX + 2, artY, Graphics.BOTTOM | Graphics.HCENTER, boxWidth - 4, animCounter);
                }
            }
        }
    }

    /**
     * idleTicks grows only while left or right is held, which updateBet reads as hold length.
     */
    private static final void advanceAnim(int dt) {
        animCounter += dt;
        for (int i = 0; i < SLOTS; ++i) {
            slotTimers[i] += dt;
        }
        if (leftHeld || rightHeld) {
            idleTicks += dt;
        }
    }

    /**
     * Maps direction or fire codes to slot indices and ignores any other key and any disabled
     * slot.
     */
    private static final void setSlotFromKey(int key, boolean keyUp) {
        int index = 0;
        switch (key) {
            case DIR_RIGHT:
                index = 1;
                break;
            case DIR_LEFT:
                index = 0;
                break;
            case 53:
                index = 4;
                break;
            case DIR_UP:
                index = 2;
                break;
            case DIR_DOWN:
                index = 3;
                break;
            default:
                return;
        }
        if (getSlotField(index, ANIM_SHIFT) == SLOT_ANIM_DISABLED) {
            return;
        }
        if (keyUp) {
            // A release moves a pressed slot to SLIDE_IN with its timer already at FLIP_DURATION,
            // which gives offset 0, so it returns to rest at once with no motion.
            if (getSlotField(index, ANIM_SHIFT) == SLOT_ANIM_PRESSED) {
                setSlotField(index, ANIM_SHIFT, SLOT_ANIM_SLIDE_IN);
                slotTimers[index] = FLIP_DURATION;
            }
        } else {
            setSlotField(index, ANIM_SHIFT, SLOT_ANIM_PRESSED);
            slotTimers[index] = 0;
        }
    }

    public static final void setInteractive(boolean isInteractive) {
        interactive = isInteractive;
    }

    /**
     * Turning the bar on or off also clears all held input; turning it off hides the labels too.
     */
    public static final void setActive(boolean isActive) {
        animCounter = 0;
        GameMode.active = isActive;
        if (!isActive) {
            infoVisible = false;
        }
        clearHeld();
    }

    public static final void setTopBarVisible(boolean visible) {
        topBarVisible = visible;
    }

    public static final void setPanelVisible(boolean visible) {
        panelVisible = visible;
    }

    /**
     * A changed icon on an enabled slot flips, keeping the old icon for the first half; a disabled
     * slot slides in with the new icon. Setting the icon it already shows does nothing beyond the
     * animCounter reset.
     */
    public static final void setSlot(int slot, int icon) {
        animCounter = 0;
        if (getSlotField(slot, ANIM_SHIFT) != SLOT_ANIM_DISABLED) {
            if (getSlotField(slot, 0) == icon) {
                return;
            }
            setSlotField(slot, ANIM_SHIFT, SLOT_ANIM_FLIP);
            setSlotField(slot, PREVIOUS_SHIFT, getSlotField(slot, 0));
        } else {
            setSlotField(slot, ANIM_SHIFT, SLOT_ANIM_SLIDE_IN);
        }
        setSlotField(slot, 0, icon);
        slotTimers[slot] = 0;
    }

    /**
     * Does nothing when the slot is already in the requested state; a change restarts the timer so
     * the slide plays.
     */
    public static final void setSlotEnabled(int slot, boolean enabled) {
        if (enabled) {
            if (getSlotField(slot, ANIM_SHIFT) != SLOT_ANIM_DISABLED) {
                return;
            }
            setSlotField(slot, ANIM_SHIFT, SLOT_ANIM_SLIDE_IN);
        } else {
            if (getSlotField(slot, ANIM_SHIFT) == SLOT_ANIM_DISABLED) {
                return;
            }
            setSlotField(slot, ANIM_SHIFT, SLOT_ANIM_DISABLED);
        }
        slotTimers[slot] = 0;
    }

    /**
     * Icon BLANK_SLOT_ID disables a slot; any other icon goes through setSlot, which also enables
     * a disabled slot.
     */
    public static final void setSlots(int slot1, int slot2, int slot3, int slot4, int slot5) {
        slotIds[0] = slot1;
        slotIds[1] = slot2;
        slotIds[2] = slot3;
        slotIds[3] = slot4;
        slotIds[4] = slot5;
        for (int i = 0; i < SLOTS; ++i) {
            if (slotIds[i] == BLANK_SLOT_ID) {
                setSlotEnabled(i, false);
            } else {
                setSlot(i, slotIds[i]);
            }
        }
    }

    private static final void initSprites() {
        // Animations 2 and 3 of arrowSprite are the up and down scroll arrows that drawPanel and
        // pointerEvent use.
        arrowSprite = new AnimSprite(AnimSprite.load(new int[]{0x10050, 0x10040, 0x10048, 0x10056}), false);
        cardSprite = new AnimSprite(AnimSprite.load(new int[]{0x70050}), false);
        digitSprite = new AnimSprite(AnimSprite.load(new int[]{0x7005A}), false);
        highlightSprite = new AnimSprite(AnimSprite.load(new int[]{0x80024}), false);
        baseX = 44;
        // Example: a screen 320 high puts the slot bar's origin at (44, 272).
        baseY = screenHeight - 48;
    }

    /**
     * Reads the x of the frame's box at getFrameOffset() + 2; as a side effect, cardSprite is left
     * on that frame.
     */
    private static final int getSlotOffsetX(int frame) {
        cardSprite.setFrame(frame);
        short[] frameData = cardSprite.getFrameData();
        return frameData[cardSprite.getFrameOffset() + 2];
    }

    private static final int getSlotOffsetY(int frame) {
        cardSprite.setFrame(frame);
        short[] frameData = cardSprite.getFrameData();
        return frameData[cardSprite.getFrameOffset() + 3];
    }

    /**
     * Uses the even, unpressed frame, so the tap box stays put while a slot is pressed.
     */
    public static final int getSlotX(int slot) {
        return baseX + getSlotOffsetX(2 * slot);
    }

    public static final int getSlotY(int slot) {
        return baseY + getSlotOffsetY(2 * slot);
    }

    /**
     * Timers set to FLIP_DURATION make every slot count as already slid out, so the bar vanishes
     * without animating.
     */
    public static final void resetSlots() {
        for (int i = 0; i < SLOTS; ++i) {
            setSlotEnabled(i, false);
            slotTimers[i] = FLIP_DURATION;
        }
    }

    public static final void resetSlotTimers() {
        for (int i = 0; i < SLOTS; ++i) {
            slotTimers[i] = FLIP_DURATION;
        }
        resetSlotStates();
    }

    /**
     * Sends a release for each of the five controls, so any pressed slot returns to rest; the bet
     * hold counter and sound flag restart as well.
     */
    public static final void resetSlotStates() {
        setSlotFromKey(DIR_DOWN, true);
        setSlotFromKey(DIR_UP, true);
        setSlotFromKey(DIR_LEFT, true);
        setSlotFromKey(DIR_RIGHT, true);
        setSlotFromKey(53, true);
        idleTicks = 0;
        betSoundPlayed = false;
    }

    /**
     * Icons 9, 8, 3, 2 and 21 for the five slots.
     */
    public static final void setSlotsPattern() {
        setSlots(9, 8, 3, 2, 21);
    }
    
    public static final void setSlotsBlank() {
        // Disables the four direction slots and leaves the fire slot showing icon 21.
        setSlots(BLANK_SLOT_ID, BLANK_SLOT_ID, BLANK_SLOT_ID, BLANK_SLOT_ID, 21);
    }
    
    public static final void addDrop(int x, int y) {  
        int base = particleIndex * PARTICLE_FIELDS;
        // Writes only when the ring entry is dead; a live entry makes this call add nothing,
        // though the cursor still moves on.
        if (particles[base + 4] <= 0) {
            particles[base + 0] = x << PARTICLE_UNIT_BITS;
            particles[base + 1] = y << PARTICLE_UNIT_BITS;
            // vx falls within -126 to 126 and vy within 501 to 1099, in 1/256 pixel per update, so
            // a drop drifts a little sideways and falls 2 to 4 pixels per update; life runs 151 to
            // 349 ms.
            particles[base + PARTICLE_FIELD_VX] = random.nextInt() % 127;
            particles[base + PARTICLE_FIELD_VY] = 800 + random.nextInt() % 300;
            particles[base + 4] = 250 + random.nextInt() % 100;
            particles[base + PARTICLE_FIELD_LIFE_MAX] = particles[base + 4];
        }
        particleIndex++;
        particleIndex %= PARTICLE_COUNT;
    }

    public static final void addSpark(int x, int y) { 
        int base = particleIndex * PARTICLE_FIELDS;
        if (particles[base + 4] <= 0) {
            particles[base + 0] = x * 256;
            particles[base + 1] = y * 256;
            particles[base + PARTICLE_FIELD_VX] = 0;
            particles[base + PARTICLE_FIELD_VY] = 0;
            // A spark never moves, and lives 501 to 699 ms.
            particles[base + 4] = 600 + random.nextInt() % 100;
            particles[base + PARTICLE_FIELD_LIFE_MAX] = particles[base + 4];
        }
        particleIndex++;
        particleIndex %= PARTICLE_COUNT;
    }

    /**
     * Life is taken from every entry, dead ones too, so dead lives keep falling below 0. Velocity
     * is added once per call, whatever dt is.
     */
    public static final void updateParticles(int dt) {
        particlesActive = false;
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            int base = i * PARTICLE_FIELDS;
            particles[base + 4] -= dt;
            if (particles[base + 4] <= 0) {
                continue;
            }
            particlesActive = true;
            particles[base] += particles[base + PARTICLE_FIELD_VX];
            particles[base + 1] += particles[base + PARTICLE_FIELD_VY];
        }
    }

    public static final void paintParticles(Graphics g) {
        if (!particlesActive) {
            return;
        }
        int frames = particleSprite.getFrameCount();
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            int base = i * PARTICLE_FIELDS;
            int life;
            if ((life = particles[base + 4]) <= 0) {
                continue;
            }
            int maxLife = particles[base + PARTICLE_FIELD_LIFE_MAX];
            int px = particles[base] >> PARTICLE_UNIT_BITS;
            int py = particles[base + 1] >> PARTICLE_UNIT_BITS;
            // Young particles show frame 0 and ageing moves them toward the last frame. Example: 5
            // frames with 100 of 300 ms left gives 4 - 4 * 100 / 300 = 3.
            int frame = Math.max(frames - 1 - (frames - 1) * life / maxLife, 0);
            particleSprite.setFrame(frame);
            particleSprite.paint(g, px, py);
        }
    }

    public static final void hideMessage() {
        msgVisible = false;
    }

    public static final void clearParticles() {
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            // Life -1 marks each entry free for addDrop and addSpark.
            particles[i * PARTICLE_FIELDS + 4] = -1;
        }
        particlesActive = false;
    }

    /**
     * Lines wrap to the screen width less 4 pixels. The space added to each line counts in its
     * width but not in the characters drawn one by one. The style is picked at random each call;
     * duration must be at least 2, since drawMessage divides by half of it.
     */
    public static final void showMessage(String text, int duration) {
        msgLines = MenuScreen.wrapText(text, DCChips.fontText, screenWidth - 4);
        for (int i = 0; i < msgLines.length; ++i) {
            msgLines[i] = msgLines[i] + " ";
        }
        msgOffset = 0;
        msgTimer = 0;
        msgVisible = true;
        msgStyle = Math.abs(random.nextInt() % 3);
        msgDuration = duration;
        msgAnimating = true;
    }

    public static final void showMessageOnce(String text, int duration) {
        showMessage(text, duration);
        // Shows the message without drops or particle painting.
        msgAnimating = false;
    }

    /**
     * sub is a 16.16 amplitude from 0 to 65536 that scales the wobble. The diagonal and vertical
     * styles move the whole line as one, with its horizontal shift from the slower phase scaled by
     * sub, and scatter drops over the line. The horizontal style draws each character with its own
     * phase.
     */
    private static final void drawMessageText(Graphics g, String text, int sub, int chars, int width, int left, int top) {
        int cos = 0;
        int sin = 0;
        if (msgStyle == MSG_STYLE_WAVE_DIAGONAL) {
            sin = (DCChips.sineLookup(msgOffset >> 4) >> 12) * sub >> 16;
            cos = DCChips.sineLookup(msgOffset >> 3) >> 11;
            DCChips.fontText.drawString(g, text, left + sin, top + cos, Graphics.TOP | Graphics.LEFT);
            if (msgAnimating) {
                for (int i = 0; i < 5; ++i) {
                    addDrop(left + sin + Math.abs(random.nextInt() % (width + 1)), top + cos + random.nextInt() % 3);
                }
            }
        } else if (msgStyle == MSG_STYLE_WAVE_VERTICAL) {
            sin = (DCChips.sineLookup(msgOffset >> 4) >> 13) * sub >> 16;
            cos = DCChips.sineLookup(msgOffset >> 3) >> 12;
            DCChips.fontText.drawString(g, text, left + sin, top + cos, Graphics.TOP | Graphics.LEFT);
            if (msgAnimating) {
                // Drops spread over the line width plus a margin that grows with sub; width 240 at
                // full amplitude gives 1 + 60 = 61 pixels.
                int spread = 1 + ((Platform.getWidth() >> 2) * sub >> 16);
                for (int i = 0; i < 8; ++i) {
                    addDrop(left + sin + Math.abs(random.nextInt() % (width + spread)), top + cos + random.nextInt() % spread);
                }
            }
        } else {
            for (int i = 0; i < chars; ++i) {
                char c = text.charAt(i);
                switch (msgStyle) {
                    case MSG_STYLE_WAVE_HORIZONTAL: 
                        // Each character's phase is shifted by its index, so the line ripples
                        // instead of moving as one.
                        sin = DCChips.sineLookup((msgOffset >> 4) + i) >> 12;
                        cos = DCChips.sineLookup((msgOffset >> 3) + (i << 1)) >> 10;
                        cos = cos * sub >> 16;
                        break;
                    default:
                        break;
                }
                sin = sin * sub >> 16;
                DCChips.fontText.drawString(g, c + "", left + sin, top + cos, Graphics.TOP | Graphics.LEFT);
                if (msgAnimating) {
                    addDrop(left + sin, top + cos);
                }
                left += DCChips.fontText.charWidth(c);
            }
        }
    }

    public static final void drawMessage(Graphics g) {
        // Also skips a message whose timer is still below 0.
        if (!msgVisible || msgTimer < 0) {
            return;
        }
        int screenHeight = Platform.getHeight();
        int screenWidth = Platform.getWidth();
        if (msgAnimating) {
            paintParticles(g);
        }
        int progress = msgDuration / 2;
        int startY = 0;
        int sub;
        // Amplitude falls from full to 0 over the first half and rises back over the second; the
        // diagonal style uses the inverse. Example: duration 2000 at 500 ms gives 65536 - 65536 *
        // 500 / 1000 = 32768.
        if (msgTimer < progress) {
            sub = 65536 - 65536 * msgTimer / progress;
        } else {
            sub = 65536 * (msgTimer - progress) / progress;
        }
        switch (msgStyle) {
            case MSG_STYLE_WAVE_DIAGONAL: 
                sub = 65536 - sub;
        }
        // Text scrolls from 15 pixels below the screen to 15 above it over the duration; height
        // 320 at 1000 of 2000 ms gives 335 - 350 / 2 = 160. The vertical style stays at 35% of the
        // screen width instead.
        startY = screenHeight + 15 - (screenHeight + 30) * msgTimer / msgDuration;
        if (msgStyle == MSG_STYLE_WAVE_VERTICAL) {
            startY = screenWidth * 35 / 100;
        }
        int lineHeight = DCChips.fontText.getHeight();
        for (int i = 0; i < msgLines.length; ++i) {
            // Leaves out the space that showMessage added.
            int chars = msgLines[i].length() - 1;
            int width = DCChips.fontText.stringWidth(msgLines[i]);
            drawMessageText(g, msgLines[i], sub, chars, width, (screenWidth - width) >> 1, startY);
            startY += lineHeight;
        }
    }

    private static final void advanceTimers(int dt) {
        msgTimer += dt;
        msgOffset += dt;
        // Hides the message once its time has passed; the particles keep running on their own
        // lives.
        if (msgTimer > msgDuration) {
            msgVisible = false;
        }
        updateParticles(dt);
    }

    /**
     * All four waves start inactive with lives of 300 to 599 ms; updateWaves spawns each when its
     * life runs out, so they start at staggered times.
     */
    public static void startWaves(int duration) {
        waveTimer = duration;
        for (int i = 0; i < 4; ++i) {
            waveActive[i] = false;
            waveLife[i] = 300 + Math.abs(random.nextInt() % 300);
        }
    }

    public static void stopWaves() {
        for (int i = 0; i < 4; ++i) {
            waveActive[i] = false;
        }
        wavesActive = false;
        // A timer below 0 makes updateWaves return at once, and drawWaves then draws nothing.
        waveTimer = -1;
    }

    public static void spawnWave(int wave, int originX, int originY) {
        // A spawned wave lives 500 to 1199 ms.
        waveLife[wave] = 500 + Math.abs(random.nextInt() % 700);
        waveMaxLife[wave] = waveLife[wave];
        // Pattern 0 is an even ring with a speed per particle of 325 to 1723; pattern 1 is a
        // tighter ring sharing a radius of 1500 to 1699 plus up to 99; pattern 2 has random angles
        // and speeds of 1024 to 1723.
        int pattern = Math.abs(random.nextInt() % 3);
        if (pattern == 0) {
            for (int i = 0; i < 40; ++i) {
                int base = i << 1;
                // Spaces the 40 particles evenly over angles 0 to 255 of the lookup.
                int angle = 256 * i / 40;
                int speedJitter = 1024 + random.nextInt() % 700;
                int vx = DCChips.sineLookup(angle) * speedJitter;
                int vy = DCChips.cosineLookup(angle) * speedJitter;
                waveX[wave][base] = originX << 8;
                waveY[wave][base] = originY << 8;
                waveX[wave][base + 1] = vx >> 10;
                waveY[wave][base + 1] = vy >> 10;
            }
        }
        if (pattern == 1) {
            int radius = 1500 + Math.abs(random.nextInt()) % 200;
            for (int i = 0; i < 40; ++i) {
                int base = i << 1;
                int angle = 256 * i / 40;
                int jitter = radius + Math.abs(random.nextInt() % 100);
                int vx = DCChips.sineLookup(angle) * jitter;
                int vy = DCChips.cosineLookup(angle) * jitter;
                waveX[wave][base] = originX << 8;
                waveY[wave][base] = originY << 8;
                waveX[wave][base + 1] = vx >> 10;
                waveY[wave][base + 1] = vy >> 10;
            }
        }
        if (pattern == 2) {
            for (int i = 0; i < 40; ++i) {
                int base = i << 1;
                int angle = Math.abs(random.nextInt()) % 256;
                int speed = 1024 + Math.abs(random.nextInt()) % 700;
                int vx = DCChips.sineLookup(angle) * speed;
                int vy = DCChips.cosineLookup(angle) * speed;
                waveX[wave][base] = originX << 8;
                waveY[wave][base] = originY << 8;
                waveX[wave][base + 1] = vx >> 10;
                waveY[wave][base + 1] = vy >> 10;
            }
        }
        waveActive[wave] = true;
    }

    /**
     * wavesActive is rebuilt each call. Waves respawn while waveTimer is above 0; once it is over,
     * running waves keep moving but no new ones start.
     */
    public static void updateWaves(int dt) {
        waveTimer -= dt;
        if (waveTimer < 0) {
            wavesActive = false;
            return;
        }
        wavesActive = false;
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        if (waveTimer > 0) {
            for (int i = 0; i < 4; ++i) {
                if (waveLife[i] <= 0) {
                    // Origins fall between half and three quarters of the screen width, in the
                    // upper half of the screen.
                    spawnWave(i, (screenWidth >> 1) + Math.abs(random.nextInt()) % (screenWidth >> 2), (screenHeight >> 1) - Math.abs(Math.abs(random.nextInt()) % (screenHeight >> 1)));
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            // Lives count down even for inactive waves, which is what makes a stopped wave due to
            // respawn.
            waveLife[i] -= dt;
            if (!waveActive[i]) {
                continue;
            }
            wavesActive = true;
            for (int j = 0; j < 40; ++j) {
                int base2 = j << 1;
                waveX[i][base2] += waveX[i][base2 + 1] * dt >> 16 << 4;
                // The extra 150 units, about 0.6 pixel, pull every particle down on each update.
                waveY[i][base2] += (waveY[i][base2 + 1] * dt >> 16 << 4) + 150;
            }
        }
    }

    public static void drawWaves(Graphics g) {
        if (!wavesActive) {
            return;
        }
        int maxFrame = particleSprite.getFrameCount() - 1;
        for (int i = 0; i < 4; ++i) {
            if (!waveActive[i]) {
                continue;
            }
            for (int j = 0; j < 40; ++j) {
                int base = j << 1;
                int px = waveX[i][base] >> 8;
                int py = waveY[i][base] >> 8;
                // Frame goes from 0 at spawn toward maxFrame as the wave's life runs out.
                int frame = maxFrame - maxFrame * waveLife[i] / waveMaxLife[i];
                particleSprite.setFrame(frame);
                particleSprite.paint(g, px, py);
            }
        }
    }

    /**
     * The side margin is a sixteenth of the width: 240 gives panelLeft 15 and panelWidth 210. The
     * top margin leaves room for the title line, the border and, when scrolling, an arrow, and the
     * bottom margin matches it.
     */
    public static void layoutPanel(boolean scrollEnabled) {
        panelLeft = screenWidth >> 4;
        scrollable = scrollEnabled;
        arrowSprite.setAnimation(2, 0, false);
        panelTop = DCChips.fontText.getHeight() + 2 + BitmapFont.getBorderSize() + (scrollEnabled ? arrowSprite.getHeight() + 4 : 0);
        panelWidth = screenWidth - 2 * panelLeft;
        panelHeight = screenHeight - 2 * panelTop;
    }

    public static void drawPanel(Graphics g, int panelColor) {
        // With scrolling, the panel is widened up and down by the arrow room, so the arrows sit
        // inside the border, outside the text area.
        int arrowSize = scrollable ? arrowSprite.getHeight() + 4 : 0;
        MenuScreen.fillGradient(g, 0, 0, screenWidth, screenHeight, 4921856, 14944007, 2);
        g.setColor(panelColor);
        g.fillRect(panelLeft, panelTop - arrowSize, panelWidth, panelHeight + 2 * arrowSize);
        BitmapFont.drawBorder(g, panelLeft, panelTop - arrowSize, panelWidth, panelHeight + 2 * arrowSize);
        DCChips.fontText.drawScrolling(g, Platform.getString(88), 1, DCChips.fontText.getHeight(), Graphics.BOTTOM | Graphics.HCENTER, screenWidth - 2, textOffset);
        if (scrollable) {
            // Each arrow shows only when there is more page to scroll in its direction.
            if (scrollOffset > 0) {
                arrowSprite.setAnimation(2, 0, false);
                arrowSprite.paint(g, screenWidth >> 1, panelTop - (arrowSprite.getHeight() >> 1) - 1);
            }
            if (scrollOffset < scrollMax) {
                arrowSprite.setAnimation(3, 0, false);
                arrowSprite.paint(g, screenWidth >> 1, screenHeight - panelTop + (arrowSprite.getHeight() >> 1) + 1);
            }
        }
    }

    /**
     * The rules panel of the in-game menu: the page rulesKey names, wrapped to the panel and
     * scrolled by scrollOffset. scrollMax is set here, once the page's height is known.
     */
    public void paintMenu(Graphics g) {
        drawPanel(g, 0);
        String[] lines = MenuScreen.wrapText(Platform.getString(rulesKey), DCChips.fontText, panelWidth - 8);
        int lineHeight = DCChips.fontText.getLineHeight();
        // Example: 30 lines of 12 pixels in a 250-pixel panel give scrollMax 360 - 250 = 110; a
        // page shorter than the panel gives 0.
        scrollMax = Math.max(0, lines.length * lineHeight - panelHeight);
        // Clips lines that are scrolled out of view, and then restores the full-screen clip for
        // what is painted after.
        g.setClip(panelLeft, panelTop, panelWidth, panelHeight);
        for (int i = 0; i < lines.length; ++i) {
            DCChips.fontText.drawString(g, lines[i], panelLeft + 4, panelTop - scrollOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Cards are drawn by code, since the card art is a blank placeholder: a white card with its
     * rank over its suit letter, red for diamonds and hearts, or a patterned back when faceDown.
     * A rank-0 card is the joker. Example: card 44 (suit 2, rank 12) shows "Q" over "H" in red.
     */
    public static final void drawCard(Graphics g, int card, int x, int y, boolean faceDown) {
        g.setColor(faceDown ? 0x2040A0 : 0xFFFFFF);
        g.fillRoundRect(x, y, CARD_WIDTH, CARD_HEIGHT, 6, 6);
        g.setColor(0);
        g.drawRoundRect(x, y, CARD_WIDTH, CARD_HEIGHT, 6, 6);
        if (faceDown) {
            g.setColor(0xFFFFFF);
            g.drawRect(x + 4, y + 4, CARD_WIDTH - 8, CARD_HEIGHT - 8);
            return;
        }
        int rank = getRank(card);
        int suit = getSuit(card);
        g.setColor(suit == 1 || suit == 2 ? 0xD00000 : 0);
        g.setFont(DCChips.baseFont);
        g.drawString(rank == 0 ? "*" : CARD_RANKS[rank], x + (CARD_WIDTH >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(rank == 0 ? "J" : CARD_SUITS[suit], x + (CARD_WIDTH >> 1), y + CARD_HEIGHT - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Moves 2 pixels per call while up or down is held, clamped by the scrollMax that paintMenu
     * last set.
     */
    public void updateMenu(int dt) {
        textOffset += dt;
        if (downHeld) {
            scrollOffset += 2;
        }
        if (upHeld) {
            scrollOffset -= 2;
        }
        scrollOffset = Math.max(0, scrollOffset);
        scrollOffset = Math.min(scrollMax, scrollOffset);
    }

    public void openMenu() {
        textOffset = 0;
        scrollOffset = 0;
        // The true argument reserves room for the scroll arrows.
        layoutPanel(true);
    }

    public void paintBackground(Graphics g) {
        backgroundSprite.paint(g, 50, 50);
    }

    /**
     * Event type 0 is a touch down and 1 a lift. Taps are tested, in order, against the menu's up
     * and down zones, then the rules arrows or slots, then the on-screen pad, and last the corner
     * menu button.
     */
    public static final void pointerEvent(int x, int y, int eventType, boolean isOverlayMode) {
        // A 40-pixel-wide column at the screen centre, in the top or bottom 40 pixels of the open
        // menu, is read as up (50) or down (56); only a touch down with the menu open counts as a
        // press, and every other case is stored as a release.
        if (eventType == 0 && Menu.open) {
            if(x <= (screenWidth >> 1) + 20 && x >= (screenWidth >> 1) - 20) {
                if(y < Menu.top + 40 && y >= Menu.top) {
                    GameMode.eventType = 0;
                    eventKey = 50;
                    inputPending = true;
                } else if(y < Menu.top + Menu.height && y >= Menu.top + Menu.height - 40) {
                    GameMode.eventType = 0;
                    eventKey = 56;
                    inputPending = true;
                }
            }
        } else {
            if(x <= (screenWidth >> 1) + 20 && x >= (screenWidth >> 1) - 20) {
                if(y < Menu.top + 40 && y >= Menu.top) {
                    GameMode.eventType = 1;
                    eventKey = 50;
                    inputPending = true;
                } else if(y < Menu.top + Menu.height && y >= Menu.top + Menu.height - 40) {
                    GameMode.eventType = 1;
                    eventKey = 56;
                    inputPending = true;
                }
            }
        }
        if (isOverlayMode) {
            // The arrow taps set up or down held flags, which updateMenu reads to scroll; any lift
            // clears both.
            if (scrollable) {
                if (eventType == 0) {
                    if((scrollOffset > 0)) {
                        arrowSprite.setAnimation(2, 0, false);
                        if((x >= (screenWidth - arrowSprite.getWidth() >> 1))
                        && (x <= (screenWidth + arrowSprite.getWidth() >> 1))
                        && (y >= panelTop - arrowSprite.getHeight())
                        && (y <= panelTop)) {
                            upHeld = true;
                        }
                    }
                    if ((scrollOffset < scrollMax)) {
                        arrowSprite.setAnimation(3, 0, false);
                        if((x >= (screenWidth - arrowSprite.getWidth() >> 1))
                        && (x <= (screenWidth + arrowSprite.getWidth() >> 1))
                        && (y >= (screenHeight - panelTop))
                        && (y <= (screenHeight - panelTop) + arrowSprite.getHeight())) {
                            downHeld = true;
                        }
                    }
                } else if (eventType == 1) {
                    upHeld = false;
                    downHeld = false;
                }
            }
        } else {
            if (active) {
                if ((eventType == 0) && interactive) {
                    tapX = x;
                    tapY = y;
                    // Slots are tested from fire down to slot 0 within 16 pixels of each anchor,
                    // and the first hit wins; slots that drawSlots leaves blank are skipped.
                    for (int i = SLOTS - 1; i >= 0; --i) {
                        int anim = getSlotField(i, ANIM_SHIFT);
                        if ((getSlotField(i, 0) == BLANK_SLOT_ID)
                               || (i == 4 && anim == SLOT_ANIM_DISABLED)
                               || ((slotTimers[i] >= FLIP_DURATION)
                               && (anim == SLOT_ANIM_DISABLED))) {
                            continue;
                        }
                        if((x >= getSlotX(i) - 16)
                        && (x <= getSlotX(i) + 16)
                        && (y >= getSlotY(i) - 16)
                        && (y <= getSlotY(i) + 16)) {
                            inputPending = true;
                            // A tap acts like pressing that slot's key: the opposite direction is
                            // cleared and the slot shows pressed.
                            switch (i) {
                                case 0:
                                    leftHeld = true;
                                    rightHeld = false;
                                    setSlotFromKey(52, false);
                                    break;
                                case 1:
                                    rightHeld = true;
                                    leftHeld = false;
                                    setSlotFromKey(54, false);
                                    break;
                                case 2:
                                    upHeld = true;
                                    downHeld = false;
                                    setSlotFromKey(50, false);
                                    break;
                                case 3:
                                    downHeld = true;
                                    upHeld = false;
                                    setSlotFromKey(56, false);
                                    break;
                                case 4:
                                    fireHeld = true;
                                    setSlotFromKey(53, false);
                            }
                            break;
                        }
                    }
                } else if (eventType == 1) {
                    // A lift releases every slot and all held input, and restarts bet
                    // acceleration.
                    clearHeld();
                    resetSlotStates();

                    idleTicks = 0;
                    betSoundPlayed = false;
                }
            }
        }
        // On-screen direction pad.
        if (TouchPad.mode == 2) {
            // One on-screen button at a time, pressed by a touch down only: a lift with no button
            // pressed, such as that of the tap that placed the bet, presses nothing. Lifting sends
            // the release for the pressed button through keyEvent and restores every arrow frame.
            if (eventType == 1 && selectedButton != -1) {
                keyEvent(1, selectedButton);
                selectedButton = -1;
                TouchPad.upButton.setFrame(0);
                TouchPad.downButton.setFrame(0);
                TouchPad.leftButton.setFrame(0);
                TouchPad.rightButton.setFrame(0);
            } else if (eventType == 0 && selectedButton == -1) {
                // The up button spans from 20 pixels below the top and sits 5 pixels left of the
                // centre; left and right sit 10 pixels in from their edges, at mid height; down
                // ends 20 pixels above the bottom.
                if (x >= screenWidth / 2 - 5 - TouchPad.upButton.getWidth() / 2 && x <= screenWidth / 2 - 5 + TouchPad.upButton.getWidth() / 2 &&
                y >= TouchPad.upButton.getHeight() / 2 + 20 - TouchPad.upButton.getHeight() / 2 && y <= TouchPad.upButton.getHeight() / 2 + 20 + TouchPad.upButton.getHeight() / 2) {
                    selectedButton = 50;
                    TouchPad.upButton.setFrame(1);
                } else if (x >= TouchPad.leftButton.getWidth() / 2 + 10 - TouchPad.leftButton.getWidth() / 2 && x <= TouchPad.leftButton.getWidth() / 2 + 10 + TouchPad.leftButton.getWidth() / 2 &&
                           y >= screenHeight / 2 - TouchPad.leftButton.getHeight() / 2 + 10 - TouchPad.leftButton.getHeight() / 2 && y <= screenHeight / 2 - TouchPad.leftButton.getHeight() / 2 + 10 + TouchPad.leftButton.getHeight() / 2) {
                    selectedButton = 52;
                    TouchPad.leftButton.setFrame(1);
                } else if (x >= screenWidth - TouchPad.rightButton.getWidth() / 2 - 10 - TouchPad.rightButton.getWidth() / 2 && x <= screenWidth - TouchPad.rightButton.getWidth() / 2 - 10 + TouchPad.rightButton.getWidth() / 2 &&
                           y >= screenHeight / 2 - TouchPad.rightButton.getHeight() / 2 + 10 - TouchPad.rightButton.getHeight() / 2 && y <= screenHeight / 2 - TouchPad.rightButton.getHeight() / 2 + 10 + TouchPad.rightButton.getHeight() / 2) {
                    selectedButton = 54;
                    TouchPad.rightButton.setFrame(1);
                } else if (x >= screenWidth / 2 - 5 - TouchPad.downButton.getWidth() / 2 && x <= screenWidth / 2 - 5 + TouchPad.downButton.getWidth() / 2 &&
                           y >= screenHeight - TouchPad.downButton.getHeight() / 2 - 20 - TouchPad.downButton.getHeight() / 2 && y <= screenHeight - TouchPad.downButton.getHeight() / 2 - 20 + TouchPad.downButton.getHeight() / 2) {
                    selectedButton = 56;
                    TouchPad.downButton.setFrame(1);
                } else if (x >= TouchPad.fireX - 5 && x <= TouchPad.fireX + 20 && y >= TouchPad.fireY - 5 && y <= TouchPad.fireY + 20) {
                    selectedButton = 53;
                }
                if (selectedButton != -1) {
                    // Sends the press through keyEvent, so held flags and slot feedback update as
                    // for a key.
                    keyEvent(0, selectedButton);
                }
            }
        }
        // The 25-pixel square from (45, 45) to (70, 70) opens the game menu when no menu is open
        // and TouchPad.mode is not 9.
        if (x >= 45 && x <= 70 && y >= 45 && y <= 70 && !Menu.open && TouchPad.mode != 9) {
            DCChips.openGameMenu(42, 0);
        }
    }
}
