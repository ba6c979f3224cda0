/*
 * Runs a mobile game whose state sits in static fields: handleKey and handlePointer route input by
 * mode, update advances the current mode at most once per 25 ms, and paint draws it. Each change
 * of mode or menu screen goes through setPending, which either stores the target for
 * applyPendingState and applyPendingScreen at the start of the next update or first runs a loading
 * task in mode 0, one runLoadStep per frame. Mode 1 shows indexed MenuScreen menus and mode 3 runs
 * the chosen GameMode. Sixty stages in worlds of ten, coins and play time persist in record "g",
 * settings in record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The public instance methods are the entry points: createScreen, handleKey, handlePointer,
 * update, paint, onStateChange, getMenuItems and formatNumber. Everything they touch is static, so
 * all of them and every helper share one game state.
 */
public class DCChips extends GameBase {
    /**
     * Mode that applyPendingState switches to on the next update; -1 means nothing is pending, and
     * applyPendingState sets it back to -1 after each switch.
     */
    private static int pendingState;
    /**
     * Current mode read by update, paint and both input handlers: 0 loading, 1 menu screens, 2
     * splash wait, 3 game, 5 score board, 6 extras, 7 info panel, 8 firework intro, 9 about text,
     * 10 in-game menu.
     */
    public static int mode;
    /**
     * Loading task run in mode 0, taken from the low byte of the setPending flags; stepCount gives
     * its length and runLoadStep its work.
     */
    private static int loadTask;
    /**
     * Index of the next loading step, reset to 0 when mode 0 is applied and compared with
     * stepCount after each step.
     */
    private static int step;
    /**
     * Mode and screen to apply once the loading task ends; runLoadStep hands them back to
     * setPending without the task byte.
     */
    private static int parkedState;
    private static int parkedScreen;
    /**
     * Flags of the latest setPending: the low byte is a loading task, 0x100 saves progress, 0x200
     * saves settings and 0x400 ends the screen transition at once. Each high bit is cleared once
     * it has been acted on.
     */
    private static int flags;
    /**
     * Menu screens by index in 25 slots, some left null (0 and 6 exist only with several
     * languages); parentScreen gives the screen that button 5 goes back to.
     */
    private static MenuScreen[] screens;
    private static int[] parentScreen;
    /**
     * Screen to show on the next applyPendingScreen while mode is 1, or -1 for none.
     */
    private static int nextScreen;
    public static int currentScreen;
    /**
     * One full turn in 256 entries with values scaled to about plus or minus 65536; filled by
     * buildSineTable and read through sineLookup and cosineLookup.
     */
    private static int[] sineTable;
    /**
     * Rows of the carousel on screen 18: the twelve menuItems rows plus the world entry at 12. All
     * are true, so each wrap loop in the key and pointer handlers stops after one step.
     */
    private static final boolean[] levelEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * String ids used both for the title of each stats card by cursorIndex 0 to 5 and for the
     * favourite mode by mode number 1 to 5.
     */
    private static final int[] achievementKeys = {33, 36, 23, 16, 39, 43};
    // string id, game mode, variant
    private static final int[][] menuItems = {{76, 1, 2}, {74, 1, 0}, {75, 1, 1}, {77, 5, 3}, {78, 4, 0}, {79, 4, 1},
            {80, 4, 2}, {86, 3, 1}, {84, 2, 3}, {81, 2, 0}, {82, 2, 1}, {83, 2, 2}};
    /**
     * Bit i is set once menuItems row i has been started; bits 0 to 9 are read by
     * checkTimeMilestones and by stage kind 13.
     */
    private static int playedMask;
    /**
     * Set through setAllLevelsDone and saved with progress; together with purchased it decides
     * isUnlocked for rows 10 and 11.
     */
    private static boolean allLevelsDone;
    private static GameMode classicMode;
    private static GameMode mazeMode;
    private static GameMode arcadeMode;
    private static GameMode puzzleMode;
    private static GameMode bonusMode;
    /**
     * Mode of the last entered row, used by the game, the in-game menu and loading tasks 4 and 5.
     */
    private static GameMode activeMode;
    /**
     * Screen to go to after a yes on confirmation screen 23 or 24.
     */
    private static int confirmTarget;
    /**
     * Carousel row on screen 18, 0 to 12 where 12 is the world entry; while a game runs it is the
     * row being played.
     */
    private static int currentLevel;
    /**
     * Row that slides out during a carousel move; equal to currentLevel when no slide is running.
     */
    private static int previousLevel;
    /**
     * Stage index 0 to 59 shown on screen 15, and the stage it slides from; cursorLevel stays
     * inside the current world and off rewarded stages.
     */
    private static int cursorLevel;
    private static int selectedLevel;
    /**
     * World 0 to 6 shown on screen 21, and the one sliding out.
     */
    private static int currentGroup;
    private static int previousGroup;
    /**
     * Stage 0 to 59 shown on screen 22 within currentGroup, and the one sliding out.
     */
    private static int cursorSlot;
    private static int previousSlot;
    /**
     * Two MenuScreen text cards: cursorSprite holds the entry now selected and selectedSprite the
     * entry sliding out; updateSlotCard fills both.
     */
    private static MenuScreen cursorSprite;
    private static MenuScreen selectedSprite;
    /**
     * Milliseconds since the last slide began; at 1000 or more no slide is drawn and advanceSlide
     * stops adding to it.
     */
    private static int animTime;
    /**
     * Ever growing time in ms that drives the wave of drawn titles.
     */
    private static int elapsedTime;
    /**
     * True when the move went forward, so the new entry enters from the right and the old one
     * leaves to the left.
     */
    private static boolean slideLeft;
    private static final int[] boardFrames;
    private static final int[] tileFrames;
    private static final int[] worldFrames;
    private static final int[] optionFrames;
    private static AnimSprite boardSprite;
    private static AnimSprite tileSprite;
    private static AnimSprite leftArrowSprite;
    private static AnimSprite rightArrowSprite;
    private static AnimSprite menuSprite;
    private static AnimSprite selectorSprite;
    private static AnimSprite optionSprite;
    /**
     * Index 0 to 5 on screen 14, where 0 is the overall stats and 1 to 5 a mode; selectedIndex is
     * the one sliding out.
     */
    private static int cursorIndex;
    private static int selectedIndex;
    /**
     * Text of each screen 14 entry, rebuilt by buildSummaryText whenever that screen is entered
     * from another one.
     */
    private static String[] summaries = new String[6];
    /**
     * Shared MenuScreen for popups, hints, stage rewards and the level text during loading task 4.
     */
    private static MenuScreen messageScreen;
    /**
     * While true the message box takes all key and pointer input, and update does no mode work, so
     * pending states and screens wait until it closes.
     */
    public static boolean inMessage;
    /**
     * Top-left corner where paint draws the message box.
     */
    private static int messageX;
    private static int messageY;
    /**
     * Position passed to counterSprite.paint while messageDelay is above 0; showHint sets both
     * from its last two arguments, and a positive messageDelay makes update return right after
     * advancing the counter sprite.
     */
    private static int messageDelay;
    private static int messageOffset;
    private static AnimSprite counterSprite;
    /**
     * Bitmap fonts made in loadAssets; a failing font stream leaves that font and the ones after
     * it null.
     */
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmall;
    public static BitmapFont fontText;
    public static final Font baseFont;
    /**
     * iconSprites[i] is built from iconIndexes[i] in loadAssets and used as menu item icons.
     */
    private static AnimSprite[] iconSprites;
    private static final int[] iconIndexes;
    /**
     * Only slot 0 is used, holding the splash image until the splash wait ends.
     */
    private static Image[] frameImages;
    /**
     * Nonzero ends the splash or about wait and the firework intro early; presses set it.
     */
    private static int skipFlags;
    /**
     * Both come from Platform in createBaseScreens.
     */
    private static ScoreBoard scoreBoard;
    private static InfoPanel infoPanel;
    /**
     * When true the info panel closes to screen 1 instead of the main menu; it is set when the
     * panel opens at first start.
     */
    private static boolean returnToMenu;
    /**
     * Time in ms spent in the current wait mode.
     */
    private static int waitCounter;
    /**
     * settingFlags[0] is the menu tune state, [1] is 1 once saved settings were read or property 7
     * exists, and [2] is 1 while settings have unsaved changes.
     */
    private static int[] settingFlags;
    /**
     * Set when the info panel returns 4; saveSettings then leaves Platform.setPersistent false.
     */
    private static boolean gameOverFlag;
    private static AnimSprite bannerSprite;
    private static Image bannerImage;
    private static Image[] shopImages;
    /**
     * Makes the next entry into mode 3 keep the running game instead of restarting it;
     * applyPendingState clears it there.
     */
    private static boolean resumeFlag;
    /**
     * Mode active when the in-game menu opened, so closing it knows whether to resume a game.
     */
    private static int prevMode;
    private static int idleTime;
    private static int milestoneTimer;
    /**
     * Counted play time in ms, saved with progress and compared against timeMilestones.
     */
    private static int playTime;
    /**
     * World being played, 0 to 5, or 6 once all six worlds have no open stage left; getWorld
     * clamps it to 5 for table lookups.
     */
    private static int worldIndex;
    /**
     * Once true, rows 10 and 11 open, coin totals are no longer submitted, and saveProgress skips
     * record "g".
     */
    public static boolean purchased;
    /**
     * Holds the last key codes as described in handleKey; playSound compares it every frame.
     */
    private static int cheatCode;
    /**
     * Set by onStateChange(0) except during a level load; the next update outside mode 0 then
     * opens the pause screen if a game runs.
     */
    private static boolean pausePending;
    private static long now;
    /**
     * Time of the last processed frame; update measures each frame from it.
     */
    private static long lastTick;
    /**
     * Coins on hand, 0 to 9999999; coinsEarned and coinsSpent are running totals shown in the
     * stats text.
     */
    private static int coinsLeft;
    private static int coinsEarned;
    private static int coinsSpent;
    /**
     * One sprite per world; index 6 is used after the last world.
     */
    private static AnimSprite[] worldSprites;
    /**
     * String ids of the world names, index 6 after the last world.
     */
    private static final int[] worldNameKeys;
    /**
     * Rows of {stage index, coinsEarned needed}.
     */
    private static final int[][] coinMilestones;
    /**
     * Rows of {stage index, playTime in ms needed}.
     */
    private static final int[][] timeMilestones;
    /**
     * Row i is stage i as {string id of its text, kind}; the kind selects getStageMask and
     * getStageName.
     */
    private static final int[][] stageTable;
    /**
     * Coins paid for a rewarded stage, by worldIndex.
     */
    private static final int[] stageRewards;
    /**
     * Status of each stage: 0 before unlock, 1 unlocked, 2 rewarded; countOpenStages counts
     * anything below 2.
     */
    private static int[] stageStatus;
    /**
     * Intro phase 0 to 6 and ms spent in it; updateIntro ends the intro once phase 6 is reached.
     */
    private static int introPhase;
    private static int introTime;
    /**
     * Leftover ms toward the next 50 ms particle step, and ms toward the next rocket launch.
     */
    private static int introStepTime;
    private static int introLaunchTime;
    /**
     * Vertical position of the intro banner.
     */
    private static int introBannerY;
    /**
     * Length of each intro phase in ms.
     */
    private static final int[] introPhaseDurations;
    // offsets of the values of one firework particle
    private static int fieldX;
    private static int fieldY;
    private static int fieldVx;
    private static int fieldVy;
    private static int fieldFrame;
    private static int fieldAge;
    private static int fieldState;
    private static int fieldCount;
    /**
     * Values of the state slot; only particles in stateActive are drawn.
     */
    private static int stateIdle;
    private static int stateActive;
    /**
     * Positions and speeds in fireworks carry 8 fraction bits, so 256 is one pixel and a shift
     * right by fixedShift gives pixels.
     */
    private static int fixedShift;
    /**
     * 60 particles of fieldCount ints each, particle i starting at i times fieldCount; null
     * outside the intro.
     */
    private static int[] fireworks;
    /**
     * Particles launched so far, which is also the next free slot, from 0 to 60.
     */
    private static int fireworkCount;
    /**
     * Particle sprite of the intro; its size also sets the start points of the bursts.
     */
    public static AnimSprite rocketSprite;
    private static AnimSprite trailSprite;
    /**
     * String ids by hint index, with one shown flag per index in messageShown.
     */
    private static final int[] hintKeys;
    private static final boolean[] messageShown;
    /**
     * Two sprite sets for the falling background effects, each with an optional shadow sprite.
     */
    private static AnimSprite[] effectSprites;
    private static AnimSprite[] effectShadows;
    /**
     * Next effect slot to overwrite, and ms since the last spawn.
     */
    private static int effectIndex;
    private static int effectTimer;
    private static final int[][] effects;

    static {
        boardFrames = new int[]{458781, 458802, 458800, 458788, 458790, 458768, 458798, 458806, 458779, 458795, 458808, 458804,
                458817};
        tileFrames = new int[]{1048577, 1048592, 983077, 1048586, 1048588, 1048582, 983080, 1048580, 983079, 1048584, 1048579,
                983074, 1048590};
        worldFrames = new int[]{458824, 458821, 458823, 458822, 458825, 458819, 1114115};
        optionFrames = new int[]{1048592, 1048592, 1048584, 1048580, 1048588, 1048586};
        inMessage = false;
        messageX = 0;
        messageY = 0;
        messageDelay = 0;
        messageOffset = 0;
        fontLarge = null;
        fontSmall = null;
        fontText = null;
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        iconIndexes = new int[]{65580, 65624, 65578, 65598, 65596, 65587, 65606, 65590, 65620, 65612, 65592, 65618, 65582,
                65602, 65589, 65626, 65610, 65598, 65598};
        settingFlags = new int[3];
        gameOverFlag = false;
        purchased = false;
        // Five coin goals from 10000 to 500000 earned coins, each unlocking one stage in a
        // different world: 18, 29, 39, 49 and 58.
        coinMilestones = new int[][]{{18, 10000}, {29, 50000}, {39, 100000}, {49, 250000}, {58, 500000}};
        // Play time goals of one, two, three and five hours unlock stages 28, 38, 48 and 59.
        timeMilestones = new int[][]{{28, 3600000}, {38, 7200000}, {48, 10800000}, {59, 18000000}};
        // Sixty rows in stage order, ten per world: rows 10w to 10w + 9 belong to world w.
        stageTable = new int[][]{{266, 1}, {267, 1}, {268, 2}, {269, 2}, {270, 3}, {271, 3}, {272, 4}, {273, 4}, {274, 5},
                {275, 13}, {276, 1}, {277, 6}, {278, 2}, {279, 2}, {280, 3}, {281, 3}, {282, 8}, {283, 4}, {284, 0},
                {285, 5}, {286, 1}, {287, 9}, {288, 7}, {289, 2}, {290, 3}, {291, 3}, {292, 4}, {293, 10}, {294, 0},
                {295, 0}, {296, 1}, {297, 11}, {298, 2}, {299, 2}, {300, 3}, {301, 3}, {302, 4}, {303, 4}, {304, 0},
                {305, 0}, {306, 1}, {307, 1}, {308, 2}, {309, 14}, {310, 3}, {311, 3}, {312, 4}, {313, 4}, {314, 0},
                {315, 0}, {316, 1}, {317, 6}, {318, 12}, {319, 2}, {320, 3}, {321, 3}, {322, 8}, {323, 4}, {324, 0},
                {325, 0}};
        // Six rewards by world: world 0 pays 100 per stage and world 5 pays 5000.
        stageRewards = new int[]{100, 300, 500, 1000, 2500, 5000};
        stageStatus = new int[60];
        worldNameKeys = new int[]{337, 338, 339, 340, 341, 342, 343};
        introTime = 0;
        introStepTime = 0;
        introLaunchTime = 0;
        introBannerY = 0;
        // The last entry is never waited on, as updateIntro stops once phase 6 is reached; phases
        // 0 to 5 add up to 9300 ms.
        introPhaseDurations = new int[]{1300, 400, 600, 1000, 2500, 3500, 0};
        fieldX = 0;
        fieldY = 1;
        fieldVx = 2;
        fieldVy = 3;
        fieldFrame = 4;
        fieldAge = 5;
        fieldState = 6;
        fieldCount = 7;
        stateIdle = 0;
        stateActive = 1;
        fixedShift = 8;
        fireworkCount = 0;
        hintKeys = new int[]{201, 202, 203, 194, 365, 195, 366, 196, 197, 198, 199, 200, 215, 365, 216, 217, 218, 219, 366,
                159, 365, 160, 366, 161, 162, 163, 164, 165, 166, 167, 168, 169, 138, 365, 139, 140, 143, 144, 145, 141,
                142, -1, 146, 147, 148, 149, 204, 205, 206, 207, 208, 209, 102};
        // One entry per hintKeys index, 53 in all, saved and loaded with the settings.
        messageShown = new boolean[53];
        // Twenty effect slots of six values each, laid out as described at clearEffects.
        effects = new int[20][6];
    }

    /**
     * Sets up the shared engine before the five modes are built, then sets coinsLeft to its
     * starting 1000, which loadGame in loading task 3 may replace.
     */
    private static final void createModes() {
        GameMode.initEngine();
        classicMode = new ClassicMode();
        mazeMode = new MazeMode();
        arcadeMode = new ArcadeMode();
        puzzleMode = new PuzzleMode();
        bonusMode = new BonusMode();
        initScores();
    }

    public final MenuScreen createScreen() {
        return new MenuScreen();
    }

    /**
     * Common setup of the message box and the two slide cards; it uses fontLarge and fontSmall, so
     * loadAssets must have made them first.
     */
    private static void configureMenu(MenuScreen menu) {
        menu.init(1, 2, 1);
        menu.setLayout(1);
        menu.spacing = 4;
        menu.setFonts(fontLarge, fontSmall, fontSmall);
    }

    /**
     * Opens the modal message box with text in the given box. Item 0 gets the text and item 1 is
     * cleared, so no text left there by showMessageWithIcon shows below it.
     */
    public static void showPopup(String text, int x, int y, int width, int height) {
        inMessage = true;
        Platform.clearSoftKeys();
        messageScreen.setItem(0, 1, text, null, 0);
        messageScreen.clearItem(1);
        // Zeroing messageDelay keeps the counter sprite hidden; showHint sets it after this call
        // when it wants the counter.
        messageDelay = 0;
        messageOffset = 0;
        messageX = x;
        messageY = y;
        messageScreen.setSize(width, height);
        messageScreen.reset();
        Platform.setSoftKey(1, 0);
    }

    /**
     * Type 0 events carry a key code that Platform.getGameKey maps (52 steps back, 54 forward, 53
     * selects), and type 3 events carry a command index in keyCode. While a message is open only
     * the message box sees input.
     */
    public final void handleKey(int keyCode, int type) {
        if (inMessage) {
            // Command 1 or the select key closes the message. A game is reactivated or the current
            // menu screen reset, the clock restarts so the reading time is not one long frame, and
            // milestoneTimer 5000 runs the milestone check on the next game frame.
            if (type == 3 && keyCode == 1 || type == 0 && Platform.getGameKey(keyCode) == 53) {
                inMessage = false;
                Platform.clearSoftKeys();
                if (mode == 3) {
                    activeMode.activate();
                } else if (mode == 1) {
                    screens[currentScreen].reset();
                }
                resetClock();
                milestoneTimer = 5000;
            } else {
                messageScreen.keyEvent(keyCode, type);
            }
        } else {
            switch (mode) {
                case 1:
                    {
                        // The first menu input arms the menu tune, which then starts on the next
                        // screen change.
                        if (settingFlags[0] == 0) {
                            settingFlags[0] = 1;
                        }
                        // The screen sees the event before the carousel handling below, which only
                        // reads the key.
                        screens[currentScreen].keyEvent(keyCode, type);
                        int key = 0;
                        if (type == 0) {
                            key = Platform.getGameKey(keyCode);
                        }
                        // Screen 18 steps through rows 0 to 12 with wraparound: back from 0 gives
                        // 12 and forward from 12 gives 0. Re-queuing the same screen reruns its
                        // setup in applyPendingScreen, and animTime 0 starts the slide.
                        if (currentScreen == 18) {
                            if (type == 0 && (key == 52 || key == 54)) {
                                previousLevel = currentLevel;
                                if (key == 52) {
                                    do {
                                        currentLevel--;
                                        if (currentLevel < 0) {
                                            currentLevel = 12;
                                        }
                                    } while (!levelEnabled[currentLevel]);
                                } else {
                                    do {
                                        currentLevel++;
                                        if (currentLevel > 12) {
                                            currentLevel = 0;
                                        }
                                    } while (!levelEnabled[currentLevel]);
                                }
                                slideLeft = key == 54;
                                queueScreen(18, 0);
                                animTime = 0;
                            }
                            // Command 0 or select: the world entry opens stage screen 15, any
                            // other row starts that level.
                            if (type == 3 && keyCode == 0 || type == 0 && key == 53) {
                                if (currentLevel == 12) {
                                    queueScreen(15, 0);
                                    animTime = 0;
                                } else {
                                    enterLevel(currentLevel);
                                }
                            }
                        } else if (currentScreen == 15) {
                            cursorSprite.keyEvent(keyCode, type);
                            // Past the last world there is no stage to move to or start.
                            if (worldIndex > 5) {
                                break;
                            }
                            // Moving needs at least two open stages, since setCursorLevel skips
                            // rewarded ones and a single stage would slide onto itself.
                            if (countOpenStages() > 1 && type == 0 && (key == 52 || key == 54)) {
                                selectedLevel = cursorLevel;
                                setCursorLevel(key == 54, true);
                                queueScreen(15, 0);
                                animTime = 0;
                            }
                            if (type == 3 && keyCode == 0 || type == 0 && key == 53) {
                                // Picks a random row among those the stage allows. Kind 1 gives
                                // mask 120, bits 3 to 6, so a draw of 5 is taken and a draw of 8
                                // repeats. Every mask from getStageMask has a bit set, so the loop
                                // ends, and bits 10 and 11 appear only while those rows are
                                // unlocked, so enterLevel never ignores the pick.
                                int mask = getStageMask(cursorLevel);
                                int level;
                                do {
                                    level = Math.abs(GameMode.random.nextInt()) % menuItems.length;
                                } while ((mask & 1 << level) == 0);
                                enterLevel(level);
                            }
                        } else if (currentScreen == 22) {
                            // Screen 22 moves within the ten stages of currentGroup: in group 2,
                            // back from 20 gives 29 and forward from 29 gives 20.
                            cursorSprite.keyEvent(keyCode, type);
                            // Group 6 has no stages to move through.
                            if (currentGroup > 5) {
                                break;
                            }
                            if (type == 0 && (key == 52 || key == 54)) {
                                previousSlot = cursorSlot;
                                if (key == 52) {
                                    cursorSlot--;
                                    if (cursorSlot < currentGroup * 10) {
                                        cursorSlot = currentGroup * 10 + 10 - 1;
                                    }
                                } else {
                                    cursorSlot++;
                                    if (cursorSlot >= (currentGroup + 1) * 10) {
                                        cursorSlot = currentGroup * 10;
                                    }
                                }
                                slideLeft = key == 54;
                                queueScreen(22, 0);
                                animTime = 0;
                            }
                        } else if (currentScreen == 21) {
                            if (type == 0 && (key == 52 || key == 54)) {
                                previousGroup = currentGroup;
                                if (key == 52) {
                                    currentGroup--;
                                    if (currentGroup < 0) {
                                        currentGroup = 6;
                                    }
                                } else {
                                    currentGroup++;
                                    if (currentGroup >= 7) {
                                        currentGroup = 0;
                                    }
                                }
                                slideLeft = key == 54;
                                queueScreen(21, 0);
                                animTime = 0;
                            }
                            if ((type == 3 && keyCode == 0 || type == 0 && key == 53) && worldIndex >= currentGroup) {
                                queueScreen(22, 0);
                            }
                        } else if (currentScreen == 14) {
                            cursorSprite.keyEvent(keyCode, type);
                            if (type == 0 && (key == 52 || key == 54)) {
                                selectedIndex = cursorIndex;
                                if (key == 52) {
                                    do {
                                        cursorIndex--;
                                        if (cursorIndex < 0) {
                                            cursorIndex = 5;
                                        }
                                    } while (cursorIndex != 0 && modeFor(cursorIndex) == null);
                                } else {
                                    do {
                                        cursorIndex++;
                                        if (cursorIndex >= 6) {
                                            cursorIndex = 0;
                                        }
                                    } while (cursorIndex != 0 && modeFor(cursorIndex) == null);
                                }
                                slideLeft = key == 54;
                                queueScreen(14, 0);
                                animTime = 0;
                            }
                        }
                        // On the language list each change of selection applies that language as a
                        // preview; applyPendingState later sets back the stored one.
                        if (currentScreen == 0) {
                            int index = screens[currentScreen].selection;
                            Platform.setLanguage(0, Platform.getLanguages()[index][1]);
                        }
                        break;
                    }
                // Any press ends the splash or about wait on the check that follows.
                case 2:
                case 9:
                    if (type == 0) {
                        skipFlags = 16;
                    }
                    updateWait(mode);
                    break;
                // Raw key code 42 opens the in-game menu (mode 10), and command 9 opens the pause
                // screen.
                case 3:
                    idleTime = 0;
                    GameMode.keyEvent(type, keyCode);
                    if (type == 0 && keyCode == 42) {
                        queueState(10, 0);
                    }
                    if (type == 3 && keyCode == 9) {
                        Platform.releaseKeys();
                        openPauseScreen();
                    }
                    break;
                case 5:
                    scoreBoard.keyEvent(keyCode, type);
                    break;
                case 6:
                    if (Platform.getProperty(5) != null) {
                        ExtrasScreen.keyEvent(keyCode, type);
                    }
                    break;
                case 7:
                    infoPanel.keyEvent(keyCode, type);
                    break;
                // A command or the select key sets bit 0 of skipFlags, which ends the intro on its
                // next update.
                case 8:
                    if (type != 3 && (type != 0 || Platform.getGameKey(keyCode) != 53)) {
                        break;
                    }
                    skipFlags |= 1;
                    break;
                // Command 1 or select closes the in-game menu: back to the game without restart
                // when it was opened from mode 3, else to the pause screen. Other input goes to
                // the maze pause menu or to the engine.
                case 10:
                    if (type == 3 && keyCode == 1 || type == 0 && Platform.getGameKey(keyCode) == 53) {
                        if (prevMode == 3) {
                            resumeFlag = true;
                            queueState(3, 0);
                            break;
                        }
                        queueScreen(4, 0);
                        break;
                    }
                    if (activeMode == mazeMode) {
                        MazeMode.pauseMenu.keyEvent(keyCode, type);
                        break;
                    }
                    GameMode.keyEvent(type, keyCode);
                    break;
                default:
                    break;
            }
        }
        if (type == 0) {
            // the last eight key codes, four bits each
            cheatCode <<= 4;
            cheatCode |= keyCode & 0xf;
        }
    }

    /**
     * Sets mode to 3 directly before queueing the in-game menu, so applyPendingState records 3 in
     * prevMode and closing the menu resumes the game.
     */
    public static void openGameMenu(int keyCode, int type) {
        if (type == 0) {
            if (keyCode != 42) {
                return;
            }
            mode = 3;
            queueState(10, 0);
        }
    }

    /**
     * When the last eight key codes match the fixed value while purchased is still false, sets
     * purchased and shows string 73 over the whole screen; the code is cleared so it acts once.
     */
    private static void playSound() {
        if (cheatCode == 1988452962 && !purchased) {
            cheatCode = 0;
            purchased = true;
            showPopup(Platform.getString(73), 0, 0, Platform.getWidth(), Platform.getHeight());
        }
    }

    /**
     * State 2 restarts the clock and starts loading task 1; state 0 stops sound and sets
     * pausePending except while task 4 loads in mode 0; state 1 restarts the clock and the engine
     * slot states; state 5 opens the info panel mode.
     */
    public final void onStateChange(int newState) {
        if (newState == 2) {
            resetClock();
            loadTask = 1;
            queueState(0, 0);
            return;
        }
        if (newState == 0) {
            Platform.stopSound();
            settingFlags[0] = 0;
            MenuScreen.resetInput();
            if (mode == 0 && loadTask == 4) {
                pausePending = false;
                return;
            }
            // The request is served by the first update outside mode 0, and only if a game runs
            // then.
            pausePending = true;
            return;
        }
        if (newState == 1) {
            resetClock();
            GameMode.resetSlotStates();
            return;
        }
        if (newState == 5) {
            queueState(7, 0);
        }
    }

    /**
     * Only while a game runs and no message is open; flag 1024 calls finishTransition on the pause
     * screen at once.
     */
    private static final void openPauseScreen() {
        if (mode == 3 && !inMessage) {
            queueScreen(4, 1024);
        }
    }

    public final String[][] getMenuItems() {
        return new String[][]{{Platform.getString(72)}};
    }

    public final String formatNumber(int value) {
        return Integer.toString(value);
    }

    public final void update(int delta) {
        // Checked before the 25 ms gate, so a pause request is served even when this call runs no
        // frame.
        if (pausePending && mode != 0) {
            openPauseScreen();
            pausePending = false;
        }
        now = System.currentTimeMillis();
        int frame;
        // Calls less than 25 ms after the last frame return without moving lastTick, so the time
        // adds up: calls every 10 ms run a frame on every third call with frame 30.
        if ((frame = (int) (now - lastTick)) < 25) {
            return;
        }
        lastTick = now;
        // While a message is open only the message box, and with a positive messageDelay the
        // counter sprite, advance.
        if (inMessage) {
            messageScreen.update(frame);
            if (messageDelay > 0) {
                counterSprite.update(frame);
                return;
            }
        } else {
            // State before screen: queueScreen sets mode 1 and a screen, so mode becomes 1 here
            // and the screen applies in the same frame.
            applyPendingState();
            applyPendingScreen();
            playSound();
            switch (mode) {
                case 0:
                    runLoadStep();
                    break;
                case 1:
                    processEvents();
                    if (currentScreen == 18 || currentScreen == 15 || currentScreen == 14 || currentScreen == 21 || currentScreen == 22) {
                        advanceSlide(frame);
                    }
                    // On the main menu a drop is added on about 70 percent of frames, at a random
                    // x inside the middle three quarters of the width and a y from 0 to
                    // contentTop.
                    if (currentScreen == 2) {
                        GameMode.updateParticles(frame);
                        int range = screens[2].contentTop + 1;
                        int width = Platform.getWidth();
                        int margin = Platform.getWidth() >> 3;
                        for (int i = 0; i < 1; i++) {
                            if (Math.abs(GameMode.random.nextInt() % 100) < 70) {
                                GameMode.addDrop(margin + Math.abs(GameMode.random.nextInt()) % (width - 2 * margin), Math.abs(GameMode.random.nextInt()) % range);
                            }
                        }
                    }
                    break;
                case 2:
                case 9:
                    updateWait(mode);
                    break;
                case 3:
                    // idleTime counts the time since the last key or pointer input. Play time,
                    // the game's and playTime, only grows while the player touched the game within
                    // the last 10 seconds.
                    idleTime += frame;
                    if (idleTime < 10000) {
                        playTime += frame;
                        activeMode.addPlayTime(frame);
                    }
                    milestoneTimer += frame;
                    // Milestones and stage rewards are checked every 5 seconds. Other code sets
                    // milestoneTimer to 5000 to force a check on the next frame.
                    if (milestoneTimer >= 5000) {
                        checkTimeMilestones();
                        rewardStage();
                        milestoneTimer = 0;
                    }
                    // Engine and mode time is capped at 200 ms per frame. Tick result 1 opens
                    // screen 19 and saves progress, 3 returns to the level select without a
                    // confirm, and 2 saves and restarts the game, since resumeFlag is false there.
                    if (!inMessage) {
                        int capped;
                        GameMode.updateObjects(capped = Math.min(frame, 200));
                        int result = activeMode.tick(capped);
                        GameMode.clearInput();
                        if (result == 1) {
                            queueScreen(19, 256);
                        } else if (result == 3) {
                            enterScreen(18, false);
                        } else if (result == 2) {
                            queueState(3, 256);
                        }
                        GameMode.updateWaves(capped);
                    }
                    break;
                case 5:
                    // The score board returns 1 when it closes.
                    if (scoreBoard.update(frame) == 1) {
                        queueScreen(2, 0);
                    }
                    break;
                case 6:
                    if (Platform.getProperty(5) != null && ExtrasScreen.update(frame) != 0) {
                        queueScreen(2, 0);
                    }
                    break;
                case 7:
                    {
                        int result;
                        // The info panel returns nonzero on close, and 4 also sets gameOverFlag
                        // before going back to screen 1 or the main menu.
                        if ((result = infoPanel.update(frame)) != 0) {
                            if (result == 4) {
                                gameOverFlag = true;
                            }
                            if (returnToMenu) {
                                queueScreen(1, 0);
                            } else {
                                queueScreen(2, 0);
                            }
                            returnToMenu = false;
                        }
                        break;
                    }
                case 8:
                    updateIntro(frame);
                    break;
                case 10:
                    if (activeMode == mazeMode) {
                        MazeMode.pauseMenu.update(frame);
                        break;
                    }
                    activeMode.updateMenu(frame);
                    break;
                default:
                    break;
            }
            // Background effects run in the listed modes: a new one every 500 ms, then all of them
            // move.
            if (effectSprites != null && (mode == 1 || mode == 4 || mode == 6 || mode == 5 || mode == 7)) {
                effectTimer += frame;
                if (effectTimer > 500) {
                    spawnEffect();
                    effectTimer = 0;
                }
                updateEffects(frame);
            }
        }
    }

    /**
     * Number of steps of the current loading task; task 4 asks the mode and unknown tasks get 2.
     * runLoadStep and drawLoading both depend on it.
     */
    private static final int stepCount() {
        switch (loadTask) {
            case 1:
            case 3:
                return 4;
            case 2:
                return 3;
            case 4:
                return activeMode.getLoadSteps();
            default:
                return 2;
        }
    }

    /**
     * Runs one step of loadTask per frame, so the bar advances one step per frame. When step
     * reaches stepCount the parked target is applied, or for task 1 the first screen is chosen.
     */
    private static final void runLoadStep() {
        int current = step;
        int steps = stepCount();
        switch (loadTask) {
            case 1:
                // Step 0 of task 1 does no work, so the first frame in mode 0 loads nothing.
                if (current == 0) {
                    break;
                }
                // Settings are read before strings and screens are made, so the stored language is
                // in place; the sine table is needed by the intro and by the title wave.
                if (current == 1) {
                    loadSplash();
                    loadSettings();
                    defineCommands();
                    buildSineTable();
                    loadAssets();
                    break;
                }
                if (current == 2) {
                    createModes();
                    break;
                }
                // createBaseScreens also makes scoreBoard and infoPanel, which the end of task 1
                // queries.
                if (current == 3) {
                    MenuScreen.loadResources();
                    createBaseScreens();
                }
                break;
            // Task 2 prepares the intro before mode 8 starts; updateWait queues it with flag 2.
            case 2:
                if (current == 1) {
                    initIntro();
                    loadIntroSprites();
                    break;
                }
                if (current == 2) {
                    resetFireworks();
                }
                break;
            // Task 3 builds everything the main menu needs. The saved game loads after createModes
            // in task 1, since each mode reads its own part of the record.
            case 3:
                if (current == 0) {
                    messageScreen = new MenuScreen();
                    configureMenu(messageScreen);
                    break;
                }
                if (current == 1) {
                    loadGame();
                    break;
                }
                if (current == 2) {
                    leftArrowSprite = new AnimSprite(AnimSprite.load(new int[]{458797}), true);
                    rightArrowSprite = new AnimSprite(AnimSprite.load(new int[]{458776}), true);
                    menuSprite = new AnimSprite(AnimSprite.load(new int[]{720902}), false);
                    loadMenuSprites();
                    selectorSprite = new AnimSprite(AnimSprite.load(new int[]{1114113}), true);
                    break;
                }
                if (current == 3) {
                    buildMenus();
                    loadEffects();
                }
                break;
            // Task 4 is the level load from enterLevel, task 5 the mode's extras after leaving a
            // game through enterScreen, and task 6 the rebuild after a language change.
            case 4:
                activeMode.loadStep(current);
                break;
            case 5:
                if (current == 1) {
                    activeMode.loadExtras();
                }
                break;
            case 6:
                if (current == 1) {
                    defineCommands();
                    buildMenus();
                }
                break;
            default:
                break;
        }
        // After the last step, task 1 picks the first screen itself and clears skipFlags.
        if (++step >= steps) {
            if (loadTask == 1) {
                // At first start with several languages and no saved settings, the language choice
                // comes first. Otherwise a pending infoPanel request is shown before the sound
                // question on screen 1.
                if (Platform.getLanguages().length > 1 && settingFlags[1] == 0) {
                    queueScreen(0, 0);
                } else if (infoPanel.request(2)) {
                    queueState(7, 0);
                    returnToMenu = true;
                } else {
                    queueScreen(1, 0);
                }
                skipFlags = 0;
                return;
            }
            // Reaching exactly the last step shows the level text and waits. update skips
            // runLoadStep while a message is open, so the next pass after dismissal runs once more
            // with step == steps, and only then sets the pending state.
            if (loadTask == 4 && step == steps) {
                inMessage = true;
                Platform.setSoftKey(1, 0);
                return;
            }
            // Clearing the low byte makes setPending apply the parked target directly instead of
            // loading again.
            setPending(parkedState, parkedScreen, flags & ~0xff);
        }
    }

    /**
     * Restarts frame timing so the next update measures from now; used after loads and dismissed
     * messages so their time does not count as one long frame.
     */
    public static final void resetClock() {
        GameBase.getInstance().resetStall();
        lastTick = System.currentTimeMillis();
    }

    // the low byte of the flags selects a loading task that runs before the state changes
    private static final void setPending(int state, int screen, int newFlags) {
        // flags is replaced, not merged, so the latest call decides which saves and which
        // transition happen.
        flags = newFlags;
        int task;
        if ((task = newFlags & 0xff) != 0) {
            // A nonzero task switches to loading mode 0 first. The real target is parked in
            // parkedState and parkedScreen, and runLoadStep passes it back here without the task
            // byte once the last step has run.
            pendingState = 0;
            loadTask = task;
            parkedState = state;
            parkedScreen = screen;
            return;
        }
        // Without a task the mode changes on the next applyPendingState. The screen index, -1 for
        // "no screen change", is applied by applyPendingScreen once the mode is 1.
        pendingState = state;
        nextScreen = screen;
    }

    private static final void queueState(int state, int newFlags) {
        // The -1 tells applyPendingScreen to keep the current menu screen.
        setPending(state, -1, newFlags);
    }

    /**
     * Shows a menu screen, always through mode 1, possibly after a loading task.
     */
    private static final void queueScreen(int screen, int newFlags) {
        setPending(1, screen, newFlags);
    }

    /**
     * Applies nextScreen once mode is 1: resets the screen, prepares its content, handles the menu
     * tune and the 0x400 flag, then clears nextScreen.
     */
    private static final void applyPendingScreen() {
        if (nextScreen != -1 && mode == 1) {
            // When the current world has no open stage left, the world advances before the level
            // select is shown. queueScreen rewrites nextScreen, so the read below picks up screen
            // 13, not 18. The still pending mode 1 then saves progress (flag 256) on the next
            // frame.
            if (nextScreen == 18 && countOpenStages() == 0 && worldIndex <= 5) {
                worldIndex++;
                queueScreen(13, 256);
            }
            int prev = currentScreen;
            currentScreen = nextScreen;
            // The stage screen's command 0 is hidden with -1 once worldIndex is 6.
            if (currentScreen == 15) {
                screens[15].setCommand(worldIndex == 6 ? -1 : 0, 0);
            }
            screens[currentScreen].reset();
            nextScreen = -1;
            switch (currentScreen) {
                case 13:
                    buildWorldScreen();
                    break;
                // Summaries are rebuilt only on entering from another screen, not on each move.
                // Entering also makes both indexes equal, and equal indexes set animTime to 1000,
                // so no slide is drawn.
                case 14:
                    if (prev != 14) {
                        buildSummaryText();
                    }
                    if (prev != 14) {
                        selectedIndex = cursorIndex;
                    }
                    if (selectedIndex == cursorIndex) {
                        animTime = 1000;
                    }
                    updateSlotCard(cursorSprite, cursorIndex);
                    updateSlotCard(selectedSprite, selectedIndex);
                    break;
                // After showing hint 52 the first time, this falls through to the shared code of
                // screen 22. setCursorLevel(true, false) moves the cursor only if it sits outside
                // the world or on a rewarded stage.
                case 15:
                    showHintCentered(52);
                case 22:
                    {
                        if (currentScreen == 15 && worldIndex <= 5) {
                            setCursorLevel(true, false);
                        } else if (currentScreen == 22 && currentGroup <= 5 && (cursorSlot < 10 * currentGroup || cursorSlot >= 10 * (currentGroup + 1))) {
                            cursorSlot = 10 * currentGroup;
                        }
                        int newIndex = currentScreen == 15 ? cursorLevel : cursorSlot;
                        int oldIndex = currentScreen == 15 ? selectedLevel : previousSlot;
                        // Coming from another screen there is nothing to slide from, so both cards
                        // show the same entry.
                        if (prev != currentScreen) {
                            oldIndex = newIndex;
                        }
                        if (oldIndex == newIndex) {
                            animTime = 1000;
                        }
                        updateSlotCard(cursorSprite, newIndex);
                        updateSlotCard(selectedSprite, oldIndex);
                        break;
                    }
                // Clears particles left from the main menu or the title sparks; a slide runs only
                // if the row changed.
                case 18:
                    GameMode.clearParticles();
                    if (prev != 18) {
                        previousLevel = currentLevel;
                    }
                    if (previousLevel != currentLevel) {
                        break;
                    }
                    animTime = 1000;
                    break;
                // Pays 500 coins times the world number each time screen 19 is applied, 1500 when
                // worldIndex is 2, and shows that amount.
                case 19:
                    addCoins(500 * (worldIndex + 1));
                    screens[19].setItem(0, 1, Platform.format(Platform.getString(90), new String[]{Integer.toString(500 * (worldIndex + 1))}), null, 0);
                    screens[19].setSize(Platform.getWidth(), Platform.getHeight());
                    break;
                case 21:
                    if (prev != 21) {
                        previousGroup = currentGroup;
                    }
                    if (previousGroup != currentGroup) {
                        break;
                    }
                    animTime = 1000;
                    break;
                default:
                    break;
            }
            // settingFlags[0] tracks the looped tune 65552: 0 means not yet started (the first menu
            // input sets 1), 1 means start on the next screen change, 2 means playing. Screens 4,
            // 5, 6 and 17 stop it, and screens 0 and 1 leave it as is.
            if (currentScreen != 1 && currentScreen != 0) {
                if (currentScreen != 4 && currentScreen != 5 && currentScreen != 6 && currentScreen != 17) {
                    if (settingFlags[0] == 1) {
                        Platform.startSound(65552, -1);
                        settingFlags[0] = 2;
                    }
                } else {
                    Platform.stopSound();
                    settingFlags[0] = 1;
                }
            }
            // Bit 0x400 ends the transition of the new screen at once and is then cleared.
            if ((flags & 0x400) != 0) {
                screens[currentScreen].finishTransition();
                flags &= ~0x400;
            }
            return;
        }
    }

    /**
     * Runs at the start of each update: -1 returns at once; otherwise it prepares the mode being
     * entered, sets mode, acts on the save flags and restarts the clock.
     */
    private static final void applyPendingState() {
        switch (pendingState) {
            case -1:
                return;
            // Entering loading resets step, silences the tune and arms it for the next menu; a
            // level load (task 4) fills the message box with the level text at 5/6 by 3/4 of the
            // screen.
            case 0:
                step = 0;
                Platform.clearSoftKeys();
                Platform.stopSound();
                settingFlags[0] = 1;
                if (loadTask == 4) {
                    String text = buildLevelText(currentLevel);
                    messageScreen.setItem(0, 1, text, null, 0);
                    messageScreen.clearItem(1);
                    messageScreen.setSize(Platform.getWidth() * 5 / 6, Platform.getHeight() * 3 / 4);
                    messageScreen.reset();
                }
                break;
            // Wait modes and the intro restart the wait counter and the skip flags; the intro also
            // starts sound 65573 with -1 as the menu tune does.
            case 2:
            case 8:
            case 9:
                waitCounter = 0;
                skipFlags = 0;
                if (pendingState == 8) {
                    Platform.startSound(65573, -1);
                }
                Platform.clearSoftKeys();
                break;
            // Entering a game silences the menu tune and arms it for the next menu screen.
            case 3:
                Platform.clearSoftKeys();
                settingFlags[0] = 1;
                Platform.stopSound();
                activeMode.activate();
                // A resume keeps the running game, and any other entry restarts it. milestoneTimer
                // 5000 forces a milestone check on the first frame.
                if (!resumeFlag) {
                    activeMode.restart();
                }
                idleTime = 0;
                milestoneTimer = 5000;
                resumeFlag = false;
                break;
            case 5:
                {
                    Platform.stopSound();
                    settingFlags[0] = 1;
                    Platform.clearSoftKeys();
                    scoreBoard.open(0);
                    break;
                }
            case 6:
                if (Platform.getProperty(5) != null) {
                    Platform.stopSound();
                    settingFlags[0] = 1;
                    Platform.clearSoftKeys();
                    showShopMenu();
                }
                break;
            case 7:
                Platform.stopSound();
                Platform.releaseKeys();
                break;
            // Keeps the mode the menu was opened from in prevMode, which the menu's close handling
            // reads.
            case 10:
                prevMode = mode;
                Platform.clearSoftKeys();
                Platform.setSoftKey(1, 0);
                activeMode.openMenu();
                break;
            default:
                break;
        }
        // While the language list is shown, any state change sets the language back to the stored
        // index, which undoes the preview unless action 100 already stored the pick.
        if (Platform.getLanguages().length > 1 && mode == 1 && currentScreen == 0) {
            Platform.setLanguage(0, Platform.getLanguages()[Platform.getLanguageIndex()][1]);
        }
        mode = pendingState;
        pendingState = -1;
        // Settings are saved before progress; saveProgress also writes the settings itself.
        if ((flags & 0x200) != 0) {
            saveSettings();
            flags &= ~0x200;
        }
        if ((flags & 0x100) != 0) {
            saveProgress();
            flags &= ~0x100;
        }
        System.gc();
        resetClock();
    }

    /**
     * Builds the text shown while a level loads. Row 12 gives the world name, the open stages and
     * 10 times (world + 1) minus the open ones: worldIndex 2 with 4 open gives 30 - 4 = 26.
     */
    private static final String buildLevelText(int level) {
        if (level == 12) {
            int open = countOpenStages();
            return Platform.format(Platform.getString(95),
                    new String[]{Platform.getString(worldNameKeys[worldIndex]), Integer.toString(open), Integer.toString(10 * (getWorld() + 1) - open)});
        }
        // Rows 10 and 11 show their goals for the clamped world once unlocked, else string 104.
        if (level == 10) {
            if (isUnlocked(level)) {
                int world = getWorld();
                return Platform.getString(menuItems[level][0]) + "\\n"
                        + Platform.format(Platform.getString(93),
                        new String[]{Integer.toString(MazeMode.firstVariantGoals[world][0]), Integer.toString(MazeMode.firstVariantGoals[world][4]),
                        Integer.toString(MazeMode.firstVariantGoals[world][5])});
            }
            return Platform.getString(menuItems[level][0]) + "\\n" + Platform.getString(104);
        }
        if (level == 11) {
            if (isUnlocked(level)) {
                int world = getWorld();
                return Platform.getString(menuItems[level][0]) + "\\n"
                        + Platform.format(Platform.getString(94),
                        new String[]{Integer.toString(MazeMode.secondVariantGoals[world][0]), Integer.toString(MazeMode.secondVariantGoals[world][4]),
                        Integer.toString(MazeMode.secondVariantLimit)});
            }
            return Platform.getString(menuItems[level][0]) + "\\n" + Platform.getString(104);
        }
        // Row 8 adds a random tip from MazeMode.tipKeys.
        if (level == 8) {
            String title = Platform.getString(menuItems[8][0]);
            return title + "\\n"
                    + Platform.getString(MazeMode.tipKeys[Math.abs(GameMode.random.nextInt()) % MazeMode.tipKeys.length]);
        }
        // Other rows show the title, the mode's level and the best score of the row's variant.
        return Platform.format(Platform.getString(92),
                new String[]{Platform.getString(menuItems[level][0]), Integer.toString(modeFor(menuItems[level][1]).getLevel()),
                Integer.toString(modeFor(menuItems[level][1]).getBestScore(menuItems[level][2]))});
    }

    /**
     * On the stage screen after the last world, or on group 6, only string 336 is shown.
     */
    private static final String buildStageText(int stage, boolean numbered) {
        if (currentScreen == 15 && worldIndex == 6 || currentScreen == 22 && currentGroup == 6) {
            return Platform.getString(336);
        }
        // Numbered cards count within the group: stage 23 in group 2 is number 4.
        String prefix = numbered
                ? Platform.format(Platform.getString(68), new String[]{Integer.toString(stage - currentGroup * 10 + 1)}) + " "
                : "";
        return prefix + getStageName(stage) + "\\n" + Platform.getString(stageTable[stage][0]);
    }

    /**
     * Group 6 shows the final entry; others show the world name and either the count in remaining
     * or string 103 for a group not yet reached. For the current group with 3 open stages
     * remaining is 7; earlier groups show 10.
     */
    private static final String buildWorldText(int group) {
        String head;
        String tail;
        if (group == 6) {
            if (worldIndex == 6) {
                return Platform.getString(worldNameKeys[6]);
            }
            head = Platform.format(Platform.getString(68), new String[]{Integer.toString(7)}) + " ";
            tail = Platform.getString(69);
        } else {
            int remaining = 0;
            if (group < worldIndex) {
                remaining = 10;
            } else if (group == worldIndex) {
                remaining = 10 - countOpenStages();
            }
            head = Platform.format(Platform.getString(68), new String[]{Integer.toString(group + 1)}) + " "
                    + Platform.getString(worldNameKeys[group]) + "\\n";
            tail = worldIndex >= group ? remaining + Platform.getString(106) : Platform.getString(103);
        }
        return head + tail;
    }

    /**
     * Each action is tested in turn rather than in one chain. Codes 1 to 24 open that screen, 103
     * the score board, 104 the extras, 212 the info panel, 215 to 231 help pages, 232 and 233
     * leave the game or open the in-game menu. Flag 7 runs loading task 7, which does no work over
     * two steps.
     */
    private static final void handleAction(int action, int arg) {
        if (action > 0 && action < 25) {
            queueScreen(action, 1024);
        }
        if (action == 103) {
            queueState(5, 7);
        }
        if (Platform.getProperty(5) != null && action == 104) {
            queueState(6, 7);
        }
        if (action == 212) {
            infoPanel.request(4);
            queueState(7, 7);
        }
        // The toggle is applied at once, sample 65553 plays once, settings are marked unsaved and
        // both menus copy the new value.
        if (action == 106) {
            MenuScreen menu = screens[currentScreen];
            Platform.setSoundLevel(menu.getChoice(4));
            Platform.startSound(65553, 1);
            settingFlags[2] = 1;
            syncToggles();
        }
        if (action == 107) {
            MenuScreen menu = screens[currentScreen];
            Platform.setVibration(menu.getChoice(5));
            Platform.startVibration(65553, 1);
            settingFlags[2] = 1;
            syncToggles();
        }
        // Hints show again after this; the change is marked unsaved and a popup confirms it.
        if (action == 111) {
            resetHints();
            settingFlags[2] = 1;
            showPopup(Platform.getString(59), Platform.getWidth() >> 3, Platform.getHeight() >> 3, Platform.getWidth() * 3 / 4, Platform.getHeight() * 3 / 4);
        }
        if (Platform.getLanguages().length > 1) {
            // Action 100 comes from the first-start language list, before the menus exist, so
            // rebuilding the commands and base screens is enough; then the info panel or the sound
            // question follows as at the end of task 1.
            if (action == 100) {
                Platform.clearSoftKeys();
                Platform.setLanguageIndex(arg);
                defineCommands();
                createBaseScreens();
                if (infoPanel.request(2)) {
                    queueState(7, 0);
                    returnToMenu = true;
                } else {
                    queueScreen(1, 0);
                }
            }
            // From the options language list: task 6 rebuilds commands and menus in the new
            // language and 0x200 saves it; 518 is 0x206.
            if (action == 101) {
                Platform.clearSoftKeys();
                Platform.setLanguageIndex(arg);
                queueScreen(5, 518);
            }
        }
        // Resumes the paused game, saving settings only if they changed.
        if (action == 108) {
            resumeFlag = true;
            queueState(3, settingFlags[2] == 1 ? 512 : 0);
        }
        // Each help entry shows a title and text string pair on screen 11.
        if (action == 215) {
            showStageInfo(33, 34);
            return;
        }
        if (action == 216) {
            showStageInfo(16, 17);
            return;
        }
        if (action == 218) {
            showStageInfo(24, 25);
            return;
        }
        if (action == 219) {
            showStageInfo(31, 32);
            return;
        }
        if (action == 231) {
            showStageInfo(28, 29);
            return;
        }
        if (action == 230) {
            showStageInfo(26, 27);
            return;
        }
        if (action == 220) {
            showStageInfo(39, 40);
            return;
        }
        if (action == 221) {
            showStageInfo(43, 44);
            return;
        }
        if (action == 222) {
            showStageInfo(36, 37);
            return;
        }
        if (action == 217) {
            showStageInfo(19, 21);
            return;
        }
        if (action == 223) {
            showStageInfo(33, 35);
            return;
        }
        if (action == 224) {
            showStageInfo(16, 18);
            return;
        }
        if (action == 226) {
            showStageInfo(23, 30);
            return;
        }
        if (action == 227) {
            showStageInfo(39, 41);
            return;
        }
        if (action == 228) {
            showStageInfo(43, 49);
            return;
        }
        if (action == 229) {
            showStageInfo(36, 38);
            return;
        }
        if (action == 225) {
            showStageInfo(19, 22);
            return;
        }
        if (action == 232) {
            enterScreen(18, true);
            return;
        }
        if (action == 233) {
            queueState(10, 0);
        }
    }

    /**
     * Locked rows 10 and 11 are ignored. The level starts in mode 3 after loading task 4.
     */
    private static final void enterLevel(int index) {
        if (isUnlocked(index)) {
            // playedMask records every row ever started, not only won ones. checkTimeMilestones and
            // stage kind 13 read it.
            playedMask |= 1 << index;
            activeMode = modeFor(menuItems[index][1]);
            activeMode.selectVariant(menuItems[index][2]);
            GameMode.resetLayout();
            activeMode.setLevel(activeMode.getLevel());
            GameMode.setState(GameMode.getDefaultState());
            previousLevel = currentLevel;
            currentLevel = index;
            // Flag 4 runs loading task 4, whose step count comes from the mode. runLoadStep then
            // holds the level text on screen until it is dismissed.
            queueState(3, 4);
        }
    }

    /**
     * Screen 11 is shared by the help lists, so its back target is set here to the screen that
     * opened it.
     */
    private static final void showStageInfo(int title, int description) {
        parentScreen[11] = currentScreen;
        screens[11].setTitle(Platform.getString(title), null);
        screens[11].setItem(0, 1, Platform.getString(description), null, 0);
        screens[11].setSize(Platform.getWidth(), Platform.getHeight());
        queueScreen(11, 0);
    }

    /**
     * Button 5 goes to the parent screen and 13 leaves the game for the main menu; the switch
     * handles buttons of single screens.
     */
    private static final void handleMenuAction(int button) {
        if (button == 5) {
            // Leaving the pause or options screen with unsaved settings saves them with 0x200.
            int backFlags = currentScreen != 4 && currentScreen != 5 || settingFlags[2] != 1 ? 0 : 512;
            // Each screen's parent is set when it is built. Screen 11 gets its parent at show time
            // because several lists open it.
            queueScreen(parentScreen[currentScreen], backFlags);
        }
        if (button == 13) {
            enterScreen(2, true);
        }
        switch (currentScreen) {
            // On the first-start sound question, button 2 turns sound and vibration on at level 3
            // if off and any other turns both off; either way settings are saved when the splash
            // wait starts.
            case 1:
                if (button == 2) {
                    if (Platform.getSoundLevel() == 0) {
                        Platform.setSoundLevel(3);
                    }
                    if (Platform.getVibration() == 0) {
                        Platform.setVibration(3);
                    }
                    queueState(2, 512);
                } else {
                    if (Platform.getSoundLevel() != 0 || Platform.getVibration() != 0) {
                        Platform.setSoundLevel(0);
                        Platform.setVibration(0);
                    }
                    queueState(2, 512);
                }
                syncToggles();
                return;
            // Button 6 on the main menu opens the quit question.
            case 2:
                if (button == 6) {
                    queueScreen(3, 0);
                    return;
                }
                break;
            // Button 2 asks the base class to quit; any other returns to the main menu.
            case 3:
                if (button == 2) {
                    GameBase.getInstance().quitRequested = true;
                    return;
                }
                queueScreen(2, 1024);
                return;
            case 13:
                if (button == 1) {
                    queueScreen(18, 0);
                }
                break;
            // Button 2 wipes progress and saves the cleared state: 1280 is 0x400 with 0x100.
            case 17:
                if (button == 2) {
                    resetGame();
                    queueScreen(5, 1280);
                }
                if (button == 7) {
                    queueScreen(5, 0);
                    return;
                }
                break;
            // Screens 23 and 24 confirm leaving a row 10 or 11 game; no returns to the pause
            // screen.
            case 23:
                if (button == 2) {
                    enterScreen(confirmTarget, false);
                    return;
                }
                queueScreen(4, 1024);
                return;
            case 24:
                if (button == 2) {
                    enterScreen(confirmTarget, false);
                    return;
                }
                queueScreen(4, 1024);
                return;
            default:
                break;
        }
    }

    /**
     * result[0] is 1 for an item action with its argument and 0 for a command button.
     */
    private static final void processEvents() {
        int[] result;
        if ((result = screens[currentScreen].update(GameBase.getInstance().getFrameTime())) != null) {
            if (result[0] == 1) {
                handleAction(result[1], result[2]);
            }
            if (result[0] == 0) {
                handleMenuAction(result[1]);
            }
        }
    }

    /**
     * The splash waits 3000 ms and the about view 5000 ms unless skipped. The splash then drops
     * its image and starts the intro after task 2; the about view goes to the main menu after task
     * 3, since 1027 is 0x403.
     */
    private static final void updateWait(int state) {
        waitCounter += GameBase.getInstance().getFrameTime();
        if (waitCounter >= (state == 2 ? 3000 : 5000) || skipFlags != 0) {
            if (state == 2) {
                frameImages[0] = null;
                queueState(8, 2);
                return;
            }
            queueScreen(2, 1027);
        }
    }

    /**
     * Copies on or off into items 4 and 5 of the options and pause menus, whichever exist.
     */
    private static final void syncToggles() {
        int sound = Platform.getSoundLevel() == 0 ? 0 : 1;
        int vibration = Platform.getVibration() == 0 ? 0 : 1;
        MenuScreen menu;
        if ((menu = screens[5]) != null) {
            menu.setChoice(4, sound);
            menu.setChoice(5, vibration);
        }
        MenuScreen pauseMenu;
        // The pause screen is built with the menus, after the sound question at first start.
        if ((pauseMenu = screens[4]) != null) {
            pauseMenu.setChoice(4, sound);
            pauseMenu.setChoice(5, vibration);
        }
    }

    /**
     * Layout of record "s": sound level, vibration and, with several languages, the language index
     * as ints, then one byte per hint. loadSettings reads in the same order, so both must change
     * together. A write error still saves the shorter record.
     */
    private static final void saveSettings() {
        Platform.setPersistent(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(Platform.getSoundLevel());
            out.writeInt(Platform.getVibration());
            if (Platform.getLanguages().length > 1) {
                out.writeInt(Platform.getLanguageIndex());
            }
            for (int i = 0; i < messageShown.length; i++) {
                out.writeByte(messageShown[i] ? 1 : 0);
            }
        } catch (Exception e) {}
        Platform.saveRecord("s", bytes.toByteArray());
        settingFlags[2] = 0;
        Platform.setPersistent(!gameOverFlag);
    }

    /**
     * Sound and vibration default to 3 before reading, so missing or short data keeps the defaults
     * for what was not read. settingFlags[1] marks that settings exist, which skips the
     * first-start language list.
     */
    private static final void loadSettings() {
        byte[] data = Platform.loadRecord("s");
        Platform.setSoundLevel(3);
        Platform.setVibration(3);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Platform.setSoundLevel(in.readInt());
                Platform.setVibration(in.readInt());
                if (Platform.getLanguages().length > 1) {
                    Platform.setLanguageIndex(in.readInt());
                }
                for (int i = 0; i < messageShown.length; i++) {
                    messageShown[i] = in.readByte() == 1;
                }
            } catch (Exception e) {}
            settingFlags[1] = 1;
        }
        if (Platform.getProperty(7) != null) {
            settingFlags[1] = 1;
        }
    }

    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                drawLoading(g);
                break;
            case 1:
                screens[currentScreen].paint(g, 0, 0);
                if (currentScreen == 18 || currentScreen == 14 || currentScreen == 15 || currentScreen == 21 || currentScreen == 22) {
                    if (currentScreen == 18 || currentScreen == 14 || currentScreen == 21) {
                        drawTransition(g);
                    }
                    if (currentScreen == 15 || currentScreen == 22) {
                        drawGroupHeader(g);
                    }
                }
                if (currentScreen == 2) {
                    GameMode.paintParticles(g);
                }
                break;
            case 2:
                drawSplash(g);
                break;
            case 3:
                activeMode.paintBackground(g);
                activeMode.paintScene(g);
                // The HUD is left out while MazeMode hides it or ArcadeMode.state is 9.
                if (mode != 10 && !MazeMode.hudHidden && ArcadeMode.state != 9) {
                    activeMode.paintHud(g);
                }
                GameMode.drawMessage(g);
                GameMode.drawWaves(g);
                break;
            case 5:
                scoreBoard.paint(g);
                break;
            case 6:
                if (Platform.getProperty(5) != null) {
                    drawBackground(g);
                    ExtrasScreen.paint(g);
                }
                break;
            case 7:
                infoPanel.paint(g);
                break;
            case 8:
                drawEffects(g);
                break;
            case 9:
                drawAbout(g);
                break;
            case 10:
                activeMode.paintMenu(g);
                break;
            default:
                break;
        }
        // The loading view draws the message box itself during task 4, so it is skipped in mode 0.
        if (inMessage && mode != 0) {
            messageScreen.paint(g, messageX, messageY);
            if (messageDelay > 0) {
                counterSprite.paint(g, messageDelay, messageOffset);
            }
        }
    }

    /**
     * On 240 by 320 the bar is 120 by 10 at (60, 155); at step 2 of 4 the fill is (120 - 4) * 2 /
     * 4 = 58 wide. Tasks 1 and 2 draw black on white, the others white on black.
     */
    private static final void drawLoading(Graphics g) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int barWidth = width >> 1;
        int barHeight = Math.max(height >> 5, 6);
        int barX = width - barWidth >> 1;
        int barY = height - barHeight >> 1;
        int progress = Math.min(step, stepCount());
        if (loadTask == 7) {
            progress = 1;
        }
        int bg;
        int stroke;
        if (loadTask != 1 && loadTask != 2) {
            bg = 0;
            stroke = 16777215;
        } else {
            bg = 16777215;
            stroke = 0;
        }
        g.setColor(bg);
        g.fillRect(0, 0, width, height);
        if (loadTask != 1) {
            // During a level load the text box is drawn and the bar moves near the bottom; once
            // all steps ran the bar is hidden and only the text waits for dismissal.
            if (loadTask == 4) {
                messageScreen.paint(g, width * 1 / 12, height * 1 / 12);
                if (progress == stepCount()) {
                    return;
                }
                barY = height * 11 / 12;
            }
            g.setColor(stroke);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(bg);
            g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            g.setColor(stroke);
            g.fillRect(barX + 2, barY + 2, (barWidth - 4) * progress / stepCount(), barHeight - 4);
            return;
        }
        g.setColor(stroke);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(bg);
        g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
        g.setColor(stroke);
        g.fillRect(barX + 2, barY + 2, (barWidth - 4) * progress / stepCount(), barHeight - 4);
    }

    private static final void drawSplash(Graphics g) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        if (frameImages[0] != null) {
            g.drawImage(frameImages[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static final void drawAbout(Graphics g) {
        screens[7].paint(g, 0, 0);
    }

    /**
     * Called again after a language change so the commands take the strings of the new language.
     */
    private static final void defineCommands() {
        Platform.defineCommand(0, 377, 0);
        Platform.defineCommand(1, 376, 0);
        Platform.defineCommand(2, 378, 0);
        Platform.defineCommand(3, 379, 1);
        Platform.defineCommand(5, 381, 2);
        Platform.defineCommand(6, 382, 3);
        Platform.defineCommand(7, 390, 2);
        Platform.defineCommand(8, 391, 4);
        Platform.loadImage(65537);
        Platform.defineCommand(9, 392, 2);
        Platform.defineCommand(11, 394, 2);
        Platform.defineCommand(12, 396, 0);
        Platform.defineCommand(13, 367, 2);
        Platform.defineCommand(10, 393, 0);
        Platform.loadImage(65538);
        Platform.defineCommand(27, 383, 0);
        Platform.defineCommand(14, 397, 0);
    }

    private static final void loadSplash() {
        frameImages = new Image[2];
        frameImages[0] = Platform.loadImage(65536);
    }

    /**
     * Each icon sprite is built from its own frame twice and the frame of iconIndexes[5]. A failed
     * font stream ends the font loading, leaving the later fonts null.
     */
    private static final void loadAssets() {
        try {
            AnimSprite.initCache();
        } catch (Exception e) {}
        bannerSprite = new AnimSprite(AnimSprite.load(new int[]{458767}), true);
        bannerImage = Platform.loadImage(65542);
        iconSprites = new AnimSprite[iconIndexes.length];
        for (int i = 0; i < iconIndexes.length; i++) {
            iconSprites[i] = new AnimSprite(AnimSprite.load(new int[]{iconIndexes[i], iconIndexes[i], iconIndexes[5]}), false);
        }
        try {
            DataInputStream ds = Platform.openStream(65549);
            fontLarge = new BitmapFont(Platform.loadImage(65548), ds, baseFont, 0, 16777215);
            DataInputStream ds1 = Platform.openStream(65551);
            fontSmall = new BitmapFont(Platform.loadImage(65550), ds1, baseFont, 0, -1);
            DataInputStream ds2 = Platform.openStream(65547);
            fontText = new BitmapFont(Platform.loadImage(65546), ds2, baseFont, 0, 16777215);
        } catch (IOException e) {}
        MenuScreen.setDefaultFonts(fontText, fontLarge, fontLarge);
        MenuScreen.setDefaultImage(Platform.loadImage(65539));
        counterSprite = new AnimSprite(AnimSprite.load(new int[]{458765}), true);
    }

    /**
     * Builds the menu screens for loading tasks 3 and 6 and sets each screen's parent. Main menu
     * items send the actions handled by handleAction, and their slot 0 exists only when the info
     * panel offers a label.
     */
    private static final void buildMenus() {
        screens[2] = new MenuScreen();
        screens[2].init(0, 11, 0);
        screens[2].setHeader(null, bannerSprite, 1);
        screens[2].setCommand(0, 0);
        screens[2].setCommand(6, 1);
        String text;
        // The first main menu entry exists only when infoPanel offers a label.
        if ((text = infoPanel.getMenuLabel()) != null) {
            screens[2].setSpriteItem(0, 0, text, iconSprites[2], 212);
        }
        screens[2].setSpriteItem(1, 0, Platform.getString(4), iconSprites[10], 18);
        screens[2].setSpriteItem(2, 0, Platform.getString(42), iconSprites[18], 14);
        screens[2].setSpriteItem(3, 0, Platform.getString(52), iconSprites[3], 21);
        screens[2].setSpriteItem(4, 0, Platform.getString(15), iconSprites[3], 20);
        screens[2].setSpriteItem(5, 0, Platform.getString(3), iconSprites[7], 103);
        screens[2].setSpriteItem(6, 0, Platform.getString(7), iconSprites[13], 5);
        if (Platform.getProperty(5) != null) {
            screens[2].setSpriteItem(7, 0, Platform.getString(401), iconSprites[2], 104);
        }
        screens[2].setSpriteItem(9, 0, Platform.getString(53), iconSprites[0], 12);
        screens[2].setSize(Platform.getWidth(), Platform.getHeight());
        screens[18] = new MenuScreen();
        parentScreen[18] = 2;
        screens[18].init(1, 1, 1);
        screens[18].setTitle(Platform.getString(87), null);
        screens[18].setItem(0, 1, "", null, 0);
        // The two slide cards shared by screens 14, 15 and 22.
        cursorSprite = new MenuScreen();
        configureMenu(cursorSprite);
        selectedSprite = new MenuScreen();
        configureMenu(selectedSprite);
        cursorSprite.spacing = 0;
        selectedSprite.spacing = 0;
        screens[18].setCommand(0, 0);
        screens[18].setCommand(5, 1);
        screens[18].setSize(Platform.getWidth(), Platform.getHeight());
        // The level select starts on the world entry and the group browser on the current world.
        currentLevel = 12;
        screens[14] = new MenuScreen();
        parentScreen[14] = 2;
        screens[14].init(1, 1, 0);
        screens[14].setTitle(Platform.getString(50), null);
        screens[14].setItem(0, 1, "", null, 0);
        screens[14].setCommand(5, 1);
        screens[14].setSize(Platform.getWidth(), Platform.getHeight());
        screens[15] = new MenuScreen();
        parentScreen[15] = 18;
        screens[15].init(1, 1, 1);
        screens[15].setTitle(Platform.getString(51), null);
        screens[15].setItem(0, 1, "", null, 0);
        screens[15].setCommand(5, 1);
        screens[15].setSize(Platform.getWidth(), Platform.getHeight());
        screens[13] = new MenuScreen();
        parentScreen[13] = 18;
        screens[13].init(1, 2, 1);
        screens[13].setTitle(Platform.getString(60), null);
        screens[13].setFonts(null, fontText, null);
        screens[13].setCommand(1, 0);
        screens[21] = new MenuScreen();
        parentScreen[21] = 2;
        screens[21].init(1, 1, 1);
        screens[21].setTitle(Platform.getString(51), null);
        screens[21].setItem(0, 1, "", null, 0);
        screens[21].setCommand(0, 0);
        screens[21].setCommand(5, 1);
        screens[21].setSize(Platform.getWidth(), Platform.getHeight());
        currentGroup = worldIndex;
        screens[22] = new MenuScreen();
        parentScreen[22] = 21;
        screens[22].init(1, 1, 1);
        screens[22].setTitle(Platform.getString(51), null);
        screens[22].setItem(0, 1, "", null, 0);
        screens[22].setCommand(5, 1);
        screens[22].setSize(Platform.getWidth(), Platform.getHeight());
        screens[20] = new MenuScreen();
        parentScreen[20] = 2;
        screens[20].init(0, 2, 0);
        screens[20].setTitle(Platform.getString(15), null);
        screens[20].setSpriteItem(0, 0, Platform.getString(13), iconSprites[3], 8);
        screens[20].setSpriteItem(1, 0, Platform.getString(14), iconSprites[3], 9);
        screens[20].setCommand(0, 0);
        screens[20].setCommand(5, 1);
        screens[20].setSize(Platform.getWidth(), Platform.getHeight());
        screens[8] = new MenuScreen();
        parentScreen[8] = 20;
        screens[8].init(0, 7, 0);
        screens[8].setTitle(Platform.getString(13), null);
        screens[8].setSpriteItem(0, 0, Platform.getString(33), iconSprites[3], 215);
        screens[8].setSpriteItem(1, 0, Platform.getString(16), iconSprites[3], 216);
        screens[8].setSpriteItem(2, 0, Platform.getString(19), iconSprites[3], 217);
        screens[8].setSpriteItem(3, 0, Platform.getString(23), iconSprites[3], 10);
        screens[8].setSpriteItem(4, 0, Platform.getString(39), iconSprites[3], 220);
        screens[8].setSpriteItem(5, 0, Platform.getString(43), iconSprites[3], 221);
        screens[8].setSpriteItem(6, 0, Platform.getString(36), iconSprites[3], 222);
        screens[8].setCommand(0, 0);
        screens[8].setCommand(5, 1);
        screens[8].setSize(Platform.getWidth(), Platform.getHeight());
        screens[9] = new MenuScreen();
        parentScreen[9] = 20;
        screens[9].init(0, 7, 0);
        screens[9].setTitle(Platform.getString(14), null);
        screens[9].setSpriteItem(0, 0, Platform.getString(33), iconSprites[3], 223);
        screens[9].setSpriteItem(1, 0, Platform.getString(16), iconSprites[3], 224);
        screens[9].setSpriteItem(2, 0, Platform.getString(19), iconSprites[3], 225);
        screens[9].setSpriteItem(3, 0, Platform.getString(23), iconSprites[3], 226);
        screens[9].setSpriteItem(4, 0, Platform.getString(39), iconSprites[3], 227);
        screens[9].setSpriteItem(5, 0, Platform.getString(43), iconSprites[3], 228);
        screens[9].setSpriteItem(6, 0, Platform.getString(36), iconSprites[3], 229);
        screens[9].setCommand(0, 0);
        screens[9].setCommand(5, 1);
        screens[9].setSize(Platform.getWidth(), Platform.getHeight());
        screens[10] = new MenuScreen();
        parentScreen[10] = 8;
        screens[10].init(0, 4, 0);
        screens[10].setTitle(Platform.getString(23), null);
        screens[10].setSpriteItem(0, 0, Platform.getString(24), iconSprites[3], 218);
        screens[10].setSpriteItem(1, 0, Platform.getString(26), iconSprites[3], 230);
        screens[10].setSpriteItem(2, 0, Platform.getString(28), iconSprites[3], 231);
        screens[10].setSpriteItem(3, 0, Platform.getString(31), iconSprites[3], 219);
        screens[10].setCommand(0, 0);
        screens[10].setCommand(5, 1);
        screens[10].setSize(Platform.getWidth(), Platform.getHeight());
        // Screen 11 gets its title, text and parent from showStageInfo.
        screens[11] = new MenuScreen();
        screens[11].init(1, 1, 0);
        screens[11].setCommand(5, 1);
        screens[12] = new MenuScreen();
        parentScreen[12] = 2;
        screens[12].init(1, 4, 0);
        screens[12].setTitle(Platform.getString(53), null);
        if (Platform.getProperty(10) == null) {
            screens[12].setItem(0, 1, Platform.getString(54), null, 0);
        } else {
            screens[12].setItem(0, 1, Platform.getString(55), null, 0);
        }
        screens[12].setItem(2, 1, Platform.getString(56), null, 0);
        screens[12].setCommand(5, 1);
        screens[12].setSize(Platform.getWidth(), Platform.getHeight());
        // Screens 3, 23 and 24 are yes or no questions with commands 2 and 7.
        screens[3] = new MenuScreen();
        screens[3].init(1, 1, 3);
        screens[3].setTitle(Platform.getString(370), null);
        screens[3].setCommand(2, 0);
        screens[3].setCommand(7, 1);
        screens[3].setItem(0, 1, Platform.getString(57), null, 0);
        screens[3].setSize(Platform.getWidth(), Platform.getHeight());
        screens[23] = new MenuScreen();
        screens[23].init(1, 1, 3);
        screens[23].setTitle(Platform.getString(370), null);
        screens[23].setCommand(2, 0);
        screens[23].setCommand(7, 1);
        screens[23].setItem(0, 1, Platform.getString(11), null, 0);
        screens[23].setSize(Platform.getWidth(), Platform.getHeight());
        screens[24] = new MenuScreen();
        screens[24].init(1, 1, 3);
        screens[24].setTitle(Platform.getString(370), null);
        screens[24].setCommand(2, 0);
        screens[24].setCommand(7, 1);
        screens[24].setItem(0, 1, Platform.getString(12), null, 0);
        screens[24].setSize(Platform.getWidth(), Platform.getHeight());
        // The pause screen offers resume (108), the level select (232) and the in-game menu (233),
        // plus the sound and vibration toggles.
        screens[4] = new MenuScreen();
        parentScreen[4] = 2;
        screens[4].init(0, 9, 0);
        screens[4].setTitle(Platform.getString(5), null);
        screens[4].setCommand(0, 0);
        screens[4].setCommand(13, 1);
        screens[4].setSpriteItem(0, 0, Platform.getString(6), iconSprites[10], 108);
        screens[4].setSpriteItem(1, 0, Platform.getString(87), iconSprites[10], 232);
        screens[4].setSpriteItem(2, 0, Platform.getString(88), iconSprites[10], 233);
        addToggles(screens[4]);
        screens[4].setSize(Platform.getWidth(), Platform.getHeight());
        screens[5] = new MenuScreen();
        parentScreen[5] = 2;
        screens[5].init(0, 10, 0);
        screens[5].setTitle(Platform.getString(7), null);
        screens[5].setCommand(0, 0);
        screens[5].setCommand(5, 1);
        addToggles(screens[5]);
        screens[5].setSpriteItem(7, 0, Platform.getString(58), iconSprites[17], 111);
        screens[5].setSpriteItem(8, 0, Platform.getString(8), iconSprites[11], 17);
        if (Platform.getLanguages().length > 1) {
            screens[5].setSpriteItem(9, 0, Platform.getString(10), iconSprites[4], 6);
        }
        screens[5].setSize(Platform.getWidth(), Platform.getHeight());
        screens[17] = new MenuScreen();
        screens[17].init(1, 1, 0);
        screens[17].setTitle(Platform.getString(8), null);
        screens[17].setCommand(2, 0);
        screens[17].setCommand(7, 1);
        screens[17].setItem(0, 1, Platform.getString(9), null, 0);
        screens[17].setSize(Platform.getWidth(), Platform.getHeight());
        screens[19] = new MenuScreen();
        screens[19].init(1, 1, 0);
        screens[19].setTitle(Platform.getString(89), null);
        screens[19].setCommand(13, 1);
        // Exists only with several languages; each item sends action 101.
        if (Platform.getLanguages().length > 1) {
            String[][] items = Platform.getLanguages();
            screens[6] = new MenuScreen();
            parentScreen[6] = 5;
            screens[6].init(0, items.length, 0);
            screens[6].setTitle(Platform.getString(10), null);
            screens[6].setCommand(0, 0);
            screens[6].setCommand(5, 1);
            for (int i = 0; i < items.length; i++) {
                screens[6].setSpriteItem(i, 0, items[i][0], iconSprites[4], 101);
            }
            screens[6].setSize(Platform.getWidth(), Platform.getHeight());
        }
        Platform.clearSoftKeys();
    }

    /**
     * Shop images are loaded on first use and kept.
     */
    private static final void showShopMenu() {
        String[] titles = {Platform.getString(62), Platform.getString(63), Platform.getString(64), Platform.getString(401)};
        String[] texts = {Platform.getString(65), Platform.getString(66), Platform.getString(67), Platform.getString(399)};
        if (shopImages == null) {
            shopImages = new Image[]{Platform.loadImage(65543), Platform.loadImage(65544), Platform.loadImage(65545), null};
        }
        ExtrasScreen.setup(titles, null, texts, shopImages);
    }

    /**
     * Clears progress, hints and coin totals and sets coins back to 1000; purchased and the
     * settings stay as they are.
     */
    private static final void resetGame() {
        playTime = 0;
        initScores();
        coinsEarned = 0;
        coinsSpent = 0;
        resetHints();
        worldIndex = 0;
        playedMask = 0;
        for (int i = 0; i < stageStatus.length; i++) {
            stageStatus[i] = 0;
        }
        allLevelsDone = false;
        for (int i = 1; i < 6; i++) {
            if (modeFor(i) != null) {
                modeFor(i).resetProgress();
            }
        }
    }

    /**
     * Layout of record "g": play time, coins on hand, earned and spent as ints, the world as a
     * byte, playedMask as an int, 60 status bytes, the all-done byte, then each existing mode's
     * own data in order 1 to 5. loadGame must read exactly this order. Settings are written in any
     * case; the game record is skipped while purchased.
     */
    private static final void saveProgress() {
        saveSettings();
        if (!purchased) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(playTime);
                out.writeInt(coinsLeft);
                out.writeInt(coinsEarned);
                out.writeInt(coinsSpent);
                out.writeByte(worldIndex);
                out.writeInt(playedMask);
                for (int i = 0; i < stageStatus.length; i++) {
                    out.writeByte(stageStatus[i]);
                }
                out.writeByte(allLevelsDone ? 1 : 0);
                for (int i = 1; i < 6; i++) {
                    if (modeFor(i) != null) {
                        modeFor(i).save(out);
                    }
                }
            } catch (IOException e) {}
            Platform.saveRecord("g", bytes.toByteArray());
        }
    }

    /**
     * Reads record "g" in the order saveProgress writes it. On a read error the fields already
     * read keep their new values and the rest keep their old ones.
     */
    private static final void loadGame() {
        byte[] data;
        if ((data = Platform.loadRecord("g")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                playTime = in.readInt();
                coinsLeft = in.readInt();
                coinsEarned = in.readInt();
                coinsSpent = in.readInt();
                worldIndex = in.readByte();
                playedMask = in.readInt();
                for (int i = 0; i < stageStatus.length; i++) {
                    stageStatus[i] = in.readByte();
                }
                allLevelsDone = in.readByte() == 1;
                for (int i = 1; i < 6; i++) {
                    if (modeFor(i) != null) {
                        modeFor(i).load(in);
                    }
                }
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    private static final void buildSummaryText() {
        summaries[0] = buildStatsText();
        for (int i = 1; i < 6; i++) {
            if (modeFor(i) != null) {
                summaries[i] = modeFor(i).getSummary();
            }
        }
    }

    /**
     * Sums time, games and wins over the modes. The best score names the menuItems row with the
     * same mode and variant, so mode 4 with stats[4] 2 is row 6; ties keep the earlier mode since
     * both tests use a strict greater than.
     */
    private static final String buildStatsText() {
        int totalTime = 0;
        int totalGames = 0;
        int totalWins = 0;
        int bestScore = 0;
        int bestLevel = 0;
        int longestTime = 0;
        int favouriteMode = -1;
        for (int i = 1; i < 6; i++) {
            if (modeFor(i) != null) {
                int[] stats = modeFor(i).getStats();
                totalTime += stats[0];
                totalGames += stats[1];
                totalWins += stats[2];
                if (stats[3] > bestScore) {
                    bestScore = stats[3];
                    switch (i) {
                        case 1:
                            if (stats[4] == 0) {
                                bestLevel = 1;
                                break;
                            }
                            if (stats[4] == 1) {
                                bestLevel = 2;
                                break;
                            }
                            if (stats[4] == 2) {
                                bestLevel = 0;
                            }
                            break;
                        case 2:
                            bestLevel = 9;
                            break;
                        case 3:
                            bestLevel = 7;
                            break;
                        case 4:
                            if (stats[4] == 0) {
                                bestLevel = 4;
                                break;
                            }
                            if (stats[4] == 2) {
                                bestLevel = 6;
                                break;
                            }
                            if (stats[4] == 1) {
                                bestLevel = 5;
                            }
                            break;
                        case 5:
                            bestLevel = 3;
                            break;
                        default:
                            break;
                    }
                }
                if (stats[0] > longestTime) {
                    longestTime = stats[0];
                    favouriteMode = i;
                }
            }
        }
        // With no score at all string 20 names the row. 5430000 ms gives 1 hour and 30 minutes,
        // and 7 wins in 9 games give 77 percent.
        int levelKey = bestScore == 0 ? 20 : menuItems[bestLevel][0];
        int seconds = totalTime / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds - hours * 3600) / 60;
        return Platform.format(Platform.getString(96),
                new String[]{Integer.toString(coinsEarned), Integer.toString(hours), Integer.toString(minutes), Integer.toString(totalGames),
                Integer.toString(bestScore), Platform.getString(levelKey), Integer.toString(coinsSpent), Integer.toString(totalGames == 0 ? 0 : 100 * totalWins / totalGames),
                Platform.getString(favouriteMode == -1 ? 20 : achievementKeys[favouriteMode])});
    }

    private static final void buildWorldScreen() {
        screens[13].setSpriteItem(0, 1, null, worldSprites[worldIndex], 0);
        screens[13].setItem(1, 1, worldIndex == 6 ? Platform.getString(335) : Platform.format(Platform.getString(61), new String[]{Platform.getString(worldNameKeys[worldIndex])}), null, 0);
        screens[13].setSize(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Items 4 and 5 are the sound and vibration toggles with actions 106 and 107, starting from
     * the current platform values.
     */
    private static final void addToggles(MenuScreen menu) {
        menu.setToggleItem(4, Platform.getString(373), iconSprites[9], new String[]{Platform.getString(369), Platform.getString(368)}, null, 106);
        menu.setChoice(4, Platform.getSoundLevel() == 0 ? 0 : 1);
        menu.setToggleItem(5, Platform.getString(371), iconSprites[14], new String[]{Platform.getString(369), Platform.getString(368)}, null, 107);
        menu.setChoice(5, Platform.getVibration() == 0 ? 0 : 1);
    }

    /**
     * Makes new screen and parent arrays, so any screens built before are dropped, then the
     * language list (only with several languages), screen 7, the question on screen 1, the score
     * board and the info panel.
     */
    private static final void createBaseScreens() {
        screens = new MenuScreen[25];
        parentScreen = new int[25];
        if (Platform.getLanguages().length > 1) {
            String[][] items = Platform.getLanguages();
            screens[0] = new MenuScreen();
            screens[0].init(0, items.length, 3);
            screens[0].setCommand(0, 0);
            screens[0].setLayout(1);
            screens[0].setFonts(fontSmall, fontSmall, fontSmall);
            for (int i = 0; i < items.length; i++) {
                screens[0].setSpriteItem(i, 0, items[i][0], null, 100);
            }
            screens[0].setSize(Platform.getWidth(), Platform.getHeight());
        }
        screens[7] = new MenuScreen();
        screens[7].init(1, 1, 3);
        screens[7].setItem(0, 1, Platform.getString(2), null, 0);
        screens[7].setFonts(fontText, fontText, fontText);
        screens[7].setSize(Platform.getWidth(), Platform.getHeight());
        screens[1] = new MenuScreen();
        screens[1].init(1, 2, 3);
        screens[1].setCommand(2, 0);
        screens[1].setCommand(7, 1);
        Image[] data = {bannerImage};
        screens[1].setItem(0, 1, null, data, 0);
        screens[1].setItem(1, 1, Platform.getString(375), null, 0);
        screens[1].setLayout(1);
        screens[1].setFonts(fontSmall, fontSmall, fontSmall);
        screens[1].setSize(Platform.getWidth(), Platform.getHeight());
        scoreBoard = Platform.createScoreBoard();
        infoPanel = Platform.createInfoPanel();
    }

    /**
     * Leaving a row 10 or 11 game with confirm first asks on screen 23 for the main menu or 24
     * otherwise. Else currentLevel returns to the row held before the game, 12 after a stage game,
     * and the target opens after task 5 with progress saved (0x105).
     */
    private static final void enterScreen(int target, boolean confirm) {
        if (confirm && (currentLevel == 11 || currentLevel == 10)) {
            confirmTarget = target;
            if (confirmTarget == 2) {
                queueScreen(23, 0);
                return;
            }
            queueScreen(24, 0);
            return;
        }
        // settingFlags[2] is set by any change in the options and cleared by saveSettings, so it
        // marks unsaved settings.
        int saveFlag = settingFlags[2] == 1 ? 512 : 0;
        currentLevel = previousLevel;
        queueScreen(target, 0x105 | saveFlag);
    }

    private static final GameMode modeFor(int type) {
        switch (type) {
            case 1:
                return classicMode;
            case 2:
                return mazeMode;
            case 3:
                return arcadeMode;
            case 4:
                return puzzleMode;
            case 5:
                return bonusMode;
            default:
                return null;
        }
    }

    private static void initScores() {
        coinsLeft = 1000;
    }

    /**
     * Coins on hand stop at 9999999: with 9999500 on hand, adding 1000 adds 499, and only that
     * counts as earned. The earned total is submitted and the coin goals checked.
     */
    public static void addCoins(int amount) {
        int added = Math.min(amount, 9999999 - coinsLeft);
        coinsLeft += added;
        coinsEarned += added;
        if (!purchased) {
            scoreBoard.submitScore(0, new int[]{coinsEarned}, null);
        }
        checkCoinMilestones();
    }

    /**
     * Takes at most what is on hand, so coinsLeft never drops below 0: spending 300 of 200 spends
     * 200.
     */
    public static void spendCoins(int amount) {
        int spent = Math.min(coinsLeft, amount);
        coinsLeft -= spent;
        coinsSpent += spent;
    }

    public static int getCoins() {
        return coinsLeft;
    }

    /**
     * Clamps to 5 so tables with six worlds can be indexed after the last world.
     */
    public static final int getWorld() {
        return Math.min(worldIndex, 5);
    }

    public static final boolean isMaxWorld() {
        if (worldIndex > 5) {
            return true;
        }
        return false;
    }

    /**
     * World 1 covers stages 10 to 19; with 3 rewarded it has 7 open. After the last world it is 0.
     */
    private static final int countOpenStages() {
        if (worldIndex > 5) {
            return 0;
        }
        int open = 0;
        for (int i = worldIndex * 10; i < (worldIndex + 1) * 10; i++) {
            if (stageStatus[i] < 2) {
                open++;
            }
        }
        return open;
    }

    /**
     * With move, steps one stage, then keeps stepping the same way, wrapping over all 60, until it
     * sits on an unrewarded stage of the current world: forward from 19 in world 1 runs to 59,
     * wraps to 0 and stops at the first open one from 10. The loop needs such a stage to end.
     */
    private static final void setCursorLevel(boolean forward, boolean move) {
        if (move) {
            slideLeft = forward;
            if (forward) {
                cursorLevel++;
            } else {
                cursorLevel--;
            }
        }
        while (cursorLevel < worldIndex * 10 || cursorLevel >= (worldIndex + 1) * 10 || stageStatus[cursorLevel] == 2) {
            if (forward) {
                cursorLevel++;
                if (cursorLevel >= stageTable.length) {
                    cursorLevel = 0;
                }
                continue;
            }
            cursorLevel--;
            if (cursorLevel < 0) {
                cursorLevel = stageTable.length - 1;
            }
        }
    }

    public static final void unlockRandomStage() {
        // The draw below needs a locked stage. Stages unlocked but not yet rewarded count as open,
        // and they are rewarded one per check, so a world can have open stages and none locked.
        boolean locked = false;
        // The loop condition checks worldIndex, so after the last world nothing counts as locked
        // and no draw is made.
        for (int i = worldIndex * 10; worldIndex <= 5 && i < worldIndex * 10 + 10; i++) {
            locked |= stageStatus[i] == 0;
        }
        if (!locked) {
            return;
        }
        int stage;
        // Draws among the ten stages of the world until one is locked; the check above makes sure
        // one is.
        do {
            stage = Math.abs(GameMode.random.nextInt()) % 10 + worldIndex * 10;
        } while (stageStatus[stage] != 0);
        unlockStage(stage);
    }

    public static final void unlockStage(int stage) {
        // Only locked stages change, so repeated unlocks of the same stage, as the milestone
        // checks do every five seconds, have no effect. Setting milestoneTimer to 5000 forces the
        // reward check on the next game frame.
        if (stageStatus[stage] == 0) {
            MenuScreen.resetInput();
            stageStatus[stage] = 1;
            milestoneTimer = 5000;
        }
    }

    public static final void setAllLevelsDone() {
        allLevelsDone = true;
    }

    public static final boolean isAllLevelsDone() {
        return allLevelsDone;
    }

    /**
     * Only rows 10 and 11 can be locked.
     */
    private static final boolean isUnlocked(int level) {
        if (level != 10 && level != 11 || allLevelsDone || purchased) {
            return true;
        }
        return false;
    }

    /**
     * Goals already met unlock their stage again on each call, which unlockStage ignores. A stage
     * of a later world stays at 1 until that world is current, since rewardStage scans only the
     * current world.
     */
    private static final void checkCoinMilestones() {
        for (int i = 0; i < coinMilestones.length; i++) {
            if (coinsEarned >= coinMilestones[i][1]) {
                unlockStage(coinMilestones[i][0]);
            }
        }
    }

    private static final void checkTimeMilestones() {
        for (int i = 0; i < timeMilestones.length; i++) {
            // playTime is counted in ms, so 3600000 is one hour of counted play.
            if (playTime >= timeMilestones[i][1]) {
                unlockStage(timeMilestones[i][0]);
            }
        }
        // Every one of rows 0 to 9 having been started unlocks stage 9.
        if ((playedMask & 0x3ff) == 1023) {
            unlockStage(9);
        }
    }

    /**
     * Pays at most one stage per call, the lowest unlocked one of the current world, so several
     * unlocks are paid on successive checks five seconds apart. The coins paid may unlock more
     * stages through the coin goals.
     */
    private static final void rewardStage() {
        if (worldIndex > 5) {
            return;
        }
        for (int i = worldIndex * 10; i < (worldIndex + 1) * 10; i++) {
            if (stageStatus[i] == 1) {
                stageStatus[i] = 2;
                showMessageWithIcon(Platform.format(Platform.getString(334), new String[]{Platform.getString(stageTable[i][0]), Integer.toString(stageRewards[worldIndex])}), worldSprites[worldIndex]);
                addCoins(stageRewards[worldIndex]);
                return;
            }
        }
    }

    public static void showMessageWithIcon(String text, AnimSprite icon) {
        inMessage = true;
        Platform.clearSoftKeys();
        if (icon != null) {
            messageScreen.setSpriteItem(0, 1, null, icon, 0);
        } else {
            messageScreen.clearItem(0);
        }
        messageScreen.setItem(1, 1, text, null, 0);
        messageDelay = 0;
        messageOffset = 0;
        messageX = Platform.getWidth() >> 3;
        messageY = Platform.getHeight() >> 3;
        messageScreen.setSize(Platform.getWidth() * 3 / 4, Platform.getHeight() * 3 / 4);
        messageScreen.reset();
        Platform.setSoftKey(1, 0);
    }

    // bit mask of the levels a stage may start
    private static final int getStageMask(int stage) {
        // 120 is rows 3 to 6, 112 rows 4 to 6, 7 rows 0 to 2 and 1023 rows 0 to 9. Kinds 8 and 10
        // fall back to rows 0 to 9 while row 11 or 10 is locked, and kind 13 takes the rows not
        // yet started, or all ten once each has been.
        switch (stageTable[stage][1]) {
            case 1:
                return 120;
            case 2:
                return 7;
            case 3:
                return 128;
            case 4:
                return 512;
            case 5:
                return 256;
            case 6:
                return 112;
            case 7:
                return 2;
            case 8:
                return isUnlocked(11) ? 2048 : 1023;
            case 9:
                return 8;
            case 10:
                return isUnlocked(10) ? 1024 : 1023;
            case 11:
                return 64;
            case 12:
                return 4;
            case 13:
                if ((playedMask & 0x3ff) == 1023) {
                    break;
                }
                return ~playedMask & 0x3ff;
            case 14:
                return 1;
            default:
                break;
        }
        return 1023;
    }

    /**
     * Several kinds share a name string; kinds 0, 5 and 13 use 326.
     */
    private static final String getStageName(int stage) {
        int key;
        switch (stageTable[stage][1]) {
            case 1:
            case 6:
            case 9:
            case 11:
                key = 327;
                break;
            case 2:
            case 7:
            case 12:
            case 14:
                key = 328;
                break;
            case 3:
                key = 330;
                break;
            case 4:
            case 8:
            case 10:
                key = 329;
                break;
            default:
                key = 326;
                break;
        }
        return Platform.getString(key);
    }

    /**
     * Allocates room for 60 particles; the counters restart here and in resetFireworks.
     */
    private static final void initIntro() {
        introTime = 0;
        introPhase = 0;
        fireworks = new int[60 * fieldCount];
        rocketSprite = new AnimSprite(AnimSprite.load(new int[]{458809}), true);
    }

    /**
     * The banner starts just below the bottom edge.
     */
    private static final void loadIntroSprites() {
        trailSprite = new AnimSprite(AnimSprite.load(new int[]{458813}), true);
        introBannerY = Platform.getHeight() + bannerSprite.getOffsetY() + 4;
    }

    /**
     * Marks all slots idle and resets the count, so launches start again at slot 0.
     */
    private static final void resetFireworks() {
        fireworkCount = 0;
        for (int i = 0; i < 60; i++) {
            int base = i * fieldCount;
            fireworks[base + fieldState] = stateIdle;
        }
    }

    /**
     * Each call adds delta, may enter the next phase, launches rockets from phase 3 every 100 ms,
     * and moves all particles in fixed 50 ms steps. At most six steps run per call and the rest is
     * dropped: a delta of 400 runs six steps. A skip or phase 6 ends the intro and opens the main
     * menu after task 3.
     */
    private static final void updateIntro(int delta) {
        introTime += delta;
        if (skipFlags == 0 && introPhase != 6) {
            int steps = 0;
            if (introTime > introPhaseDurations[introPhase]) {
                nextIntroPhase();
            }
            // The two bursts fill 40 slots, so launchRocket fills the last 20.
            if (introPhase >= 3 && fireworkCount < 60) {
                introLaunchTime += delta;
                while (introLaunchTime > 100 && fireworkCount < 60) {
                    launchRocket();
                    introLaunchTime -= 100;
                }
            }
            introStepTime += delta;
            while (introStepTime > 50) {
                for (int i = 0; i < 60; i++) {
                    int base = i * fieldCount;
                    fireworks[base + fieldX] += fireworks[base + fieldVx];
                    fireworks[base + fieldY] += fireworks[base + fieldVy];
                    fireworks[base + fieldAge]++;
                }
                int height = Platform.getHeight();
                // During phase 4 the banner moves linearly from below the screen to the middle
                // over 2500 ms.
                if (introPhase == 4) {
                    int startY = height + bannerSprite.getOffsetY() + 4;
                    introBannerY = startY + ((height - bannerSprite.getHeight() >> 1) - startY) * introTime / introPhaseDurations[4];
                }
                if (introPhase >= 4) {
                    int range = bannerSprite.getHeight() + 1;
                    int width = Platform.getWidth();
                    int margin = Platform.getWidth() >> 3;
                    for (int i = 0; i < 4; i++) {
                        GameMode.addSpark(margin + Math.abs(GameMode.random.nextInt()) % (width - 2 * margin), introBannerY + Math.abs(GameMode.random.nextInt()) % range);
                    }
                }
                introStepTime -= 50;
                if (++steps > 5) {
                    introStepTime = 0;
                    break;
                }
            }
            GameMode.updateWaves(delta);
            GameMode.updateParticles(delta);
            return;
        }
        // Setting fireworks to null makes drawEffects only clear the screen.
        GameMode.clearParticles();
        GameMode.stopWaves();
        Platform.stopSound();
        queueScreen(2, 1027);
        fireworks = null;
    }

    /**
     * Phase 1 fires a burst from just past the bottom-right corner at 100 to 130 degrees, up and
     * to the left; phase 2 from just past the bottom-left at 50 to 80 degrees. Phase 5 snaps the
     * banner to the middle and starts waves for 10000 ms.
     */
    private static final void nextIntroPhase() {
        introTime = 0;
        introPhase++;
        switch (introPhase) {
            case 1:
                launchBurst(100, 130, Platform.getWidth() + rocketSprite.getWidth(), Platform.getHeight() + rocketSprite.getHeight());
                return;
            case 2:
                launchBurst(50, 80, -rocketSprite.getWidth(), Platform.getHeight() + rocketSprite.getHeight());
                return;
            case 3:
                return;
            case 5:
                introBannerY = Platform.getHeight() - bannerSprite.getHeight() >> 1;
                GameMode.startWaves(10000);
                break;
            default:
                break;
        }
    }

    /**
     * trailSprite is drawn for every active particle in a first pass and rocketSprite in a second,
     * so each rocket sits above every trail; rockets inside the screen also leave sparks.
     */
    private static final void drawEffects(Graphics g) {
        if (introTime < 10000) {
            int width = Platform.getWidth();
            int height = Platform.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (fireworks == null) {
                return;
            }
            for (int i = 0; i < 60; i++) {
                int base = i * fieldCount;
                if (fireworks[base + fieldState] == stateActive) {
                    int x = fireworks[base + fieldX] >> fixedShift;
                    int y = fireworks[base + fieldY] >> fixedShift;
                    trailSprite.setFrame(fireworks[base + fieldFrame]);
                    trailSprite.paint(g, x, y);
                }
            }
            for (int i = 0; i < 60; i++) {
                int base = i * fieldCount;
                if (fireworks[base + fieldState] == stateActive) {
                    int x = fireworks[base + fieldX] >> fixedShift;
                    int y = fireworks[base + fieldY] >> fixedShift;
                    rocketSprite.setFrame(fireworks[base + fieldFrame]);
                    rocketSprite.paint(g, x, y);
                    if (x > 0 && x < Platform.getWidth() && y > 0) {
                        GameMode.addSpark(x, y);
                    }
                }
            }
            GameMode.drawWaves(g);
            if (introPhase >= 4) {
                bannerSprite.paint(g, width >> 1, introBannerY);
            }
            GameMode.paintParticles(g);
        }
    }

    // angles in degrees; positions and speeds are fixed point
    private static final void launchBurst(int minAngle, int maxAngle, int x, int y) {
        for (int i = 0; i < 20; i++) {
            int angle;
            int frame;
            if ((angle = minAngle + Math.abs(GameMode.random.nextInt() % (maxAngle - minAngle))) <= 90) {
                frame = (90 - angle) / 18;
            } else {
                frame = 19 - (angle - 90) / 18;
            }
            int speed = 8 + Math.abs(GameMode.random.nextInt() % 4) << fixedShift;
            int direction = angle * 256 / 360;
            int base = (fireworkCount + i) * fieldCount;
            fireworks[base + fieldX] = x << fixedShift;
            fireworks[base + fieldY] = y << fixedShift;
            fireworks[base + fieldVx] = cosineLookup(direction) * speed >> 16;
            fireworks[base + fieldVy] = -(sineLookup(direction) * speed >> 16);
            fireworks[base + fieldFrame] = frame;
            fireworks[base + fieldAge] = 0;
            fireworks[base + fieldState] = stateActive;
            fireworkCount++;
        }
    }

    /**
     * Rockets rise straight up 10 pixels per step from the bottom edge; the column is
     * fireworkCount % 10, so launches 40 to 59 fill the ten columns twice.
     */
    private static final void launchRocket() {
        int speed = 10 << fixedShift;
        int x = fireworkCount % 10 * (Platform.getWidth() / 10) + (rocketSprite.getFrameWidth() >> 1);
        int base = fireworkCount * fieldCount;
        fireworks[base + fieldX] = x << fixedShift;
        fireworks[base + fieldY] = Platform.getHeight() << fixedShift;
        fireworks[base + fieldVx] = 0;
        fireworks[base + fieldVy] = -speed;
        fireworks[base + fieldFrame] = 0;
        fireworks[base + fieldAge] = 0;
        fireworks[base + fieldState] = stateActive;
        fireworkCount++;
    }

    /**
     * Shows each hint once and only when no message is open; held and queued input are cleared so
     * the key that led here does not act again. messageDelay and messageOffset must be set after
     * showPopup, which zeroes them.
     */
    public static void showHint(int hint, int x, int y, int width, int height, int iconX, int iconY) {
        if (!messageShown[hint] && !inMessage) {
            GameMode.clearHeld();
            GameMode.clearInput();
            showPopup(Platform.getString(hintKeys[hint]), x, y, width, height);
            messageDelay = iconX;
            messageOffset = iconY;
            messageShown[hint] = true;
        }
    }

    public static void markHintShown(int hint) {
        messageShown[hint] = true;
    }

    /**
     * A box 5/6 of the width, centered, 20 pixels down and 2/3 as high: 200 wide at x 20 on a 240
     * wide screen.
     */
    public static void showHintCentered(int hint) {
        if (messageShown[hint]) {
            return;
        }
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int boxWidth = width * 5 / 6;
        showHint(hint, width - boxWidth >> 1, 20, boxWidth, height * 2 / 3, 0, 0);
    }

    /**
     * Clears every shown flag, so each hint can appear again.
     */
    private static final void resetHints() {
        for (int i = 0; i < messageShown.length; i++) {
            messageShown[i] = false;
        }
    }

    private static final void loadMenuSprites() {
        worldSprites = new AnimSprite[worldFrames.length];
        for (int i = 0; i < worldFrames.length; i++) {
            worldSprites[i] = new AnimSprite(AnimSprite.load(new int[]{worldFrames[i]}), true);
        }
        boardSprite = new AnimSprite(AnimSprite.load(boardFrames), false);
        tileSprite = new AnimSprite(AnimSprite.load(tileFrames), false);
        optionSprite = new AnimSprite(AnimSprite.load(optionFrames), false);
    }

    /**
     * Moves animTime toward 1000; once there, the old entry is set equal to the new one and both
     * cards refreshed, so drawing stops sliding and animTime stays until a new move resets it.
     */
    private static final void advanceSlide(int delta) {
        leftArrowSprite.update(delta);
        rightArrowSprite.update(delta);
        cursorSprite.update(delta);
        elapsedTime += delta;
        GameMode.updateParticles(delta);
        if (currentScreen == 18 && animTime >= 1000) {
            if (currentLevel != previousLevel) {
                previousLevel = currentLevel;
            }
            return;
        }
        if (currentScreen == 15 && animTime >= 1000) {
            if (cursorLevel != selectedLevel) {
                selectedLevel = cursorLevel;
                updateSlotCard(cursorSprite, cursorLevel);
                updateSlotCard(selectedSprite, selectedLevel);
            }
            return;
        }
        if (currentScreen == 22 && animTime >= 1000) {
            if (cursorSlot != previousSlot) {
                previousSlot = cursorSlot;
                updateSlotCard(cursorSprite, cursorSlot);
                updateSlotCard(selectedSprite, previousSlot);
            }
            return;
        }
        if (currentScreen == 21 && animTime >= 1000) {
            if (currentGroup != previousGroup) {
                previousGroup = currentGroup;
            }
            return;
        }
        if (currentScreen == 14 && animTime >= 1000) {
            if (cursorIndex != selectedIndex) {
                selectedIndex = cursorIndex;
                updateSlotCard(cursorSprite, cursorIndex);
                updateSlotCard(selectedSprite, selectedIndex);
            }
            return;
        }
        animTime += delta;
    }

    /**
     * Stage cards are capped to the height left below the world sprite and the card sprite's
     * offset.
     */
    private static final void updateSlotCard(MenuScreen card, int index) {
        switch (currentScreen) {
            case 14:
                card.setItem(0, 1, summaries[index], null, 0);
                card.setSize(menuWidth(), Math.min(menuHeight(), Platform.getHeight() >> 1));
                break;
            case 15:
            case 22:
                {
                    int used = screens[currentScreen].contentTop + 4 + worldSprites[currentScreen == 15 ? worldIndex : currentGroup].getHeight() + menuSprite.getOffsetY();
                    card.setItem(0, 1, buildStageText(index, currentScreen == 22), null, 0);
                    card.setSize(menuWidth(), Math.min(menuHeight(), Platform.getHeight() - used));
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Entries 4 and 5 of menuSprite's current frame data give the card width and height.
     */
    public static int menuWidth() {
        return menuSprite.getFrameData()[menuSprite.getFrameOffset() + 4];
    }

    public static int menuHeight() {
        return menuSprite.getFrameData()[menuSprite.getFrameOffset() + 5];
    }

    /**
     * Slide example: width 240 and animTime 250 give delta 60; moving forward the new entry is at
     * 240 + 120 - 60 = 300 heading to the center 120, and the old one at 120 - 60 = 60 heading to
     * -120. The arrows show only when nothing slides.
     */
    private static final void drawTransition(Graphics g) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int offsetY;
        int y2 = (offsetY = screens[currentScreen].contentTop) + (boardSprite.getHeight() >> 1);
        int cur;
        int prev;
        int y3;
        if (currentScreen == 14) {
            cur = cursorIndex;
            prev = selectedIndex;
            y3 = offsetY + (optionSprite.getHeight() >> 1);
        } else if (currentScreen == 21) {
            cur = currentGroup;
            prev = previousGroup;
            y3 = height >> 1;
        } else {
            cur = currentLevel;
            prev = previousLevel;
            y3 = height >> 1;
        }
        if (animTime < 1000 && cur != prev) {
            int delta = width * animTime / 1000;
            int leftPosOut = width + (width >> 1) - delta;
            int leftPosIn = (width >> 1) - delta;
            int rightPosOut = -(width >> 1) + delta;
            int rightPosIn = (width >> 1) + delta;
            if (currentScreen == 18) {
                boardSprite.setAnimation(currentLevel, 0, false);
                boardSprite.paint(g, slideLeft ? leftPosOut : rightPosOut, offsetY);
                if (currentLevel == 12) {
                    worldSprites[worldIndex].paint(g, slideLeft ? leftPosOut : rightPosOut, y2);
                } else {
                    // Locked rows draw tile animation 12 instead of their own.
                    tileSprite.setAnimation(isUnlocked(currentLevel) ? currentLevel : 12, 0, false);
                    tileSprite.paint(g, slideLeft ? leftPosOut : rightPosOut, y2);
                }
                boardSprite.setAnimation(previousLevel, 0, false);
                boardSprite.paint(g, slideLeft ? leftPosIn : rightPosIn, offsetY);
                if (previousLevel == 12) {
                    worldSprites[worldIndex].paint(g, slideLeft ? leftPosIn : rightPosIn, y2);
                } else {
                    tileSprite.setAnimation(isUnlocked(previousLevel) ? previousLevel : 12, 0, false);
                    tileSprite.paint(g, slideLeft ? leftPosIn : rightPosIn, y2);
                }
            } else if (currentScreen == 14) {
                if (cursorIndex == 0) {
                    worldSprites[worldIndex].paint(g, slideLeft ? leftPosOut : rightPosOut, y3);
                } else {
                    optionSprite.setAnimation(cursorIndex, 0, false);
                    optionSprite.paint(g, slideLeft ? leftPosOut : rightPosOut, y3);
                }
                if (selectedIndex == 0) {
                    worldSprites[worldIndex].paint(g, slideLeft ? leftPosIn : rightPosIn, y3);
                } else {
                    optionSprite.setAnimation(selectedIndex, 0, false);
                    optionSprite.paint(g, slideLeft ? leftPosIn : rightPosIn, y3);
                }
            } else if (currentScreen == 21) {
                boardSprite.setAnimation(currentGroup + 6, 0, false);
                boardSprite.paint(g, slideLeft ? leftPosOut : rightPosOut, offsetY);
                if (worldIndex >= currentGroup) {
                    worldSprites[currentGroup].paint(g, slideLeft ? leftPosOut : rightPosOut, y2);
                } else {
                    tileSprite.setAnimation(12, 0, false);
                    tileSprite.paint(g, slideLeft ? leftPosOut : rightPosOut, y2);
                }
                boardSprite.setAnimation(previousGroup + 6, 0, false);
                boardSprite.paint(g, slideLeft ? leftPosIn : rightPosIn, offsetY);
                if (worldIndex >= previousGroup) {
                    worldSprites[previousGroup].paint(g, slideLeft ? leftPosIn : rightPosIn, y2);
                } else {
                    tileSprite.setAnimation(12, 0, false);
                    tileSprite.paint(g, slideLeft ? leftPosIn : rightPosIn, y2);
                }
            }
        } else {
            if (currentScreen == 18) {
                boardSprite.setAnimation(currentLevel, 0, false);
                boardSprite.paint(g, width >> 1, offsetY);
                if (currentLevel == 12) {
                    worldSprites[worldIndex].paint(g, width >> 1, y2);
                } else {
                    tileSprite.setAnimation(isUnlocked(currentLevel) ? currentLevel : 12, 0, false);
                    tileSprite.paint(g, width >> 1, y2);
                }
            } else if (currentScreen == 14) {
                if (cursorIndex == 0) {
                    worldSprites[worldIndex].paint(g, width >> 1, y3);
                } else {
                    optionSprite.setAnimation(cursorIndex, 0, false);
                    optionSprite.paint(g, width >> 1, y3);
                }
            } else if (currentScreen == 21) {
                boardSprite.setAnimation(currentGroup + 6, 0, false);
                boardSprite.paint(g, width >> 1, offsetY);
                if (worldIndex >= currentGroup) {
                    worldSprites[currentGroup].paint(g, width >> 1, y2);
                } else {
                    tileSprite.setAnimation(12, 0, false);
                    tileSprite.paint(g, width >> 1, y2);
                }
            }
            leftArrowSprite.paint(g, leftArrowSprite.getWidth(), y3);
            rightArrowSprite.paint(g, width - leftArrowSprite.getWidth(), y3);
        }
        // Screen 18 adds its title with sparks, 21 the world text, and 14 the summary card with
        // its title.
        if (currentScreen == 18) {
            drawLevelTitle(g, (height - worldSprites[0].getHeight() >> 1) - 3 * fontText.getLineHeight() - 4);
            return;
        }
        if (currentScreen == 21) {
            drawWrapped(g, buildWorldText(currentGroup), (height - worldSprites[0].getHeight() >> 1) - 3 * fontText.getLineHeight() - 4, elapsedTime, false);
            return;
        }
        drawSlidingCard(g, Platform.getWidth() - menuWidth() >> 1, height >> 1, 1000);
        drawWrapped(g, Platform.getString(achievementKeys[cursorIndex]), (height >> 1) - fontText.getLineHeight(), elapsedTime, false);
    }

    /**
     * Draws the world sprite, the stage card row and the world name; the arrows appear only when
     * idle and when more than one target exists.
     */
    private static final void drawGroupHeader(Graphics g) {
        int width = Platform.getWidth();
        int y = Platform.getHeight();
        int offset = currentScreen == 15 ? worldIndex : currentGroup;
        int offsetYValue = screens[currentScreen].contentTop + 4;
        worldSprites[offset].paint(g, width >> 1, offsetYValue + worldSprites[offset].getOffsetY());
        int cardY = offsetYValue + (worldSprites[offset].getHeight() + menuSprite.getOffsetY());
        drawSpriteRow(g, Platform.getWidth() - menuWidth() >> 1, cardY, 1000);
        if (animTime >= 1000 && (currentScreen == 22 || countOpenStages() > 1)) {
            leftArrowSprite.paint(g, leftArrowSprite.getWidth(), y >> 1);
            rightArrowSprite.paint(g, width - rightArrowSprite.getWidth(), y >> 1);
        }
        drawWrapped(g, Platform.getString(worldNameKeys[offset]), screens[currentScreen].contentTop + worldSprites[offset].getHeight() + 8, elapsedTime, false);
    }

    /**
     * Splits the duration in thirds: the old card stays, then sinks to the bottom edge, then the
     * new card rises back to offsetY. At animTime 500 of 1000 the old card has sunk about half
     * way; at 1000 or more the new card sits in place.
     */
    private static final void drawSlidingCard(Graphics g, int offsetX, int offsetY, int duration) {
        int distance = Platform.getHeight() - offsetY;
        int shift = 0;
        MenuScreen activeMenu = cursorSprite;
        if (animTime < duration / 3) {
            shift = 0;
            activeMenu = selectedSprite;
        } else if (animTime >= duration / 3 && animTime < duration * 2 / 3) {
            shift = distance * (animTime - duration / 3) / (duration / 3);
            activeMenu = selectedSprite;
        } else if (animTime >= duration * 2 / 3 && animTime < duration) {
            shift = distance * (duration - animTime) / (duration / 3);
        }
        drawSpriteSet(g, activeMenu, offsetX, offsetY + shift, false);
    }

    /**
     * The flag is true for rewarded stages, which get selectorSprite drawn at the card's center.
     */
    private static final void drawSpriteSet(Graphics g, MenuScreen sprite, int offsetX, int offsetY, boolean locked) {
        menuSprite.paint(g, offsetX, offsetY);
        if (locked) {
            selectorSprite.paint(g, offsetX + (menuWidth() >> 1), offsetY + (menuHeight() >> 1));
        }
        sprite.paint(g, offsetX, offsetY);
    }

    /**
     * Row 12 lists the world and its finished count; rows 10 and 11 add their target or the locked
     * text.
     */
    private static final void drawLevelTitle(Graphics g, int offsetY) {
        String text;
        if (currentLevel == 12) {
            int open = countOpenStages();
            text = Platform.getString(51) + "\\n"
                    + Platform.format(Platform.getString(107), new String[]{Platform.getString(worldNameKeys[worldIndex]), Integer.toString(worldIndex + 1)});
            if (worldIndex < 6) {
                text = text + "\\n" + (10 - open) + Platform.getString(106);
            }
        } else {
            text = Platform.getString(menuItems[currentLevel][0]);
        }
        if (currentLevel == 10 || currentLevel == 11) {
            if (isUnlocked(currentLevel)) {
                int variant = 2;
                if (currentLevel == 10) {
                    variant = 1;
                }
                // Row 10 reads variant 1 and row 11 variant 2 of the target table.
                int target = MazeMode.variantTargets[variant][getWorld()][0];
                text = text + "\\n" + Platform.format(Platform.getString(105), new String[]{Integer.toString(target)});
            } else {
                text = text + "\\n" + Platform.getString(104);
            }
        }
        drawWrapped(g, text, offsetY, elapsedTime, true);
    }

    /**
     * Wraps to the width minus two arrow widths and centers each line. Each character moves up or
     * down by the table value shifted right 13, about 8 pixels, with the phase advancing one entry
     * per 16 ms and two entries per character, so a full wave takes 4096 ms. The boolean parameter
     * mode, not the field, adds a spark per character and paints the particles.
     */
    public static final void drawWrapped(Graphics g, String string, int offsetY, int elapsedTime, boolean mode) {
        String[] words = MenuScreen.wrapText(string, fontText, Platform.getWidth() - 2 * leftArrowSprite.getWidth());
        for (int j = 0; j < words.length; j++) {
            String line = words[j];
            int offsetX = Platform.getWidth() - fontText.stringWidth(line) >> 1;
            for (int i = 0; i < line.length(); i++) {
                int wave = sineLookup((elapsedTime >> 4) + (i << 1)) >> 13;
                fontText.drawChar(g, line.charAt(i), offsetX, offsetY + wave, Graphics.TOP | Graphics.LEFT);
                if (mode) {
                    GameMode.addSpark(Math.abs(GameMode.random.nextInt()) % (Platform.getWidth() * 3 / 4) + (Platform.getWidth() >> 3),
                            offsetY + wave * Math.abs(GameMode.random.nextInt()) % (Platform.getHeight() >> 3) + (Platform.getHeight() >> 4));
                }
                offsetX += fontText.charWidth(line.charAt(i));
            }
            offsetY += fontText.getLineHeight();
        }
        if (mode) {
            GameMode.paintParticles(g);
        }
    }

    /**
     * Group 6 shows one fixed card. Sliding forward, the new card enters from the right while the
     * old one leaves to the left; backward it is the other way round.
     */
    private static final void drawSpriteRow(Graphics g, int offsetX, int offsetY, int secs) {
        int index = currentScreen == 15 ? cursorLevel : cursorSlot;
        int index2 = currentScreen == 15 ? selectedLevel : previousSlot;
        if ((currentScreen == 15 ? worldIndex : currentGroup) == 6) {
            drawSpriteSet(g, cursorSprite, offsetX, offsetY, false);
            return;
        }
        int width;
        int delta = (width = Platform.getWidth()) * animTime / secs;
        if (animTime < secs && index != index2) {
            if (slideLeft) {
                drawSpriteSet(g, cursorSprite, offsetX + width - delta, offsetY, stageStatus[index] == 2);
                drawSpriteSet(g, selectedSprite, offsetX - delta, offsetY, stageStatus[index2] == 2);
                return;
            }
            drawSpriteSet(g, cursorSprite, offsetX - width + delta, offsetY, stageStatus[index] == 2);
            drawSpriteSet(g, selectedSprite, offsetX + delta, offsetY, stageStatus[index2] == 2);
            return;
        }
        drawSpriteSet(g, cursorSprite, offsetX, offsetY, stageStatus[index] == 2);
    }

    /**
     * The gradient colors switch once worldIndex passes 5; the background effects are drawn on
     * top.
     */
    public static void drawBackground(Graphics g) {
        MenuScreen.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), isMaxWorld() ? 16771361 : 4921856, isMaxWorld() ? 13731072 : 14944007, 2);
        drawEffectSprites(g);
    }

    /**
     * Overwrites slots in turn, so the oldest effect gives way. Values are in thousandths of a
     * pixel: x speed -39 to 39 and y speed 40 to 59 per ms, so 40 to 59 pixels per second
     * downward, starting one sprite height above the top.
     */
    private static final void spawnEffect() {
        int x = Math.abs(GameMode.random.nextInt()) % Platform.getWidth();
        effects[effectIndex][2] = x * 1000;
        effects[effectIndex][3] = effectSprites[0].getHeight() * -1000;
        effects[effectIndex][0] = GameMode.random.nextInt() % 40;
        effects[effectIndex][1] = Math.abs(GameMode.random.nextInt()) % 20 + 40;
        effects[effectIndex][5] = isMaxWorld() ? 1 : 0;
        effectIndex = (effectIndex + 1) % 20;
    }

    /**
     * Set 1 has no shadow sprite.
     */
    private static final void loadEffects() {
        effectSprites = new AnimSprite[2];
        effectSprites[0] = new AnimSprite(AnimSprite.load(new int[]{458809}), true);
        effectSprites[1] = new AnimSprite(AnimSprite.load(new int[]{1114117}), true);
        effectShadows = new AnimSprite[2];
        effectShadows[0] = new AnimSprite(AnimSprite.load(new int[]{458813}), true);
        effectShadows[1] = null;
        clearEffects();
    }

    // an effect holds x speed, y speed, x, y, age and sprite set (-1 when unused)
    private static final void clearEffects() {
        for (int i = 0; i < 20; i++) {
            effects[i][5] = -1;
        }
    }

    /**
     * An effect frees its slot once it passes 1.2 times the screen height.
     */
    private static final void updateEffects(int delta) {
        for (int i = 0; i < 20; i++) {
            if (effects[i][5] != -1) {
                effects[i][4] += delta;
                effects[i][2] += effects[i][0] * delta;
                effects[i][3] += effects[i][1] * delta;
                if (effects[i][3] > Platform.getHeight() * 1200) {
                    effects[i][5] = -1;
                }
            }
        }
    }

    /**
     * Shadows go first so every sprite sits above every shadow; the frame advances every 100 ms of
     * age.
     */
    private static final void drawEffectSprites(Graphics g) {
        if (effectSprites == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            AnimSprite shadow;
            if (effects[i][5] != -1 && (shadow = effectShadows[effects[i][5]]) != null) {
                shadow.setFrame(effects[i][4] / 100 % shadow.getFrameCount());
                shadow.paint(g, effects[i][2] / 1000, effects[i][3] / 1000);
            }
        }
        for (int i = 0; i < 20; i++) {
            if (effects[i][5] != -1) {
                AnimSprite sprite = effectSprites[effects[i][5]];
                sprite.setFrame(effects[i][4] / 100 % sprite.getFrameCount());
                sprite.paint(g, effects[i][2] / 1000, effects[i][3] / 1000);
            }
        }
    }

    /**
     * Rotates a vector in 128 steps of 804/32768 radians, about pi/128, so the first half holds
     * sine over half a turn at a 32768 scale, stored doubled to about 65536. The second half is
     * the negated first half.
     */
    public static void buildSineTable() {
        int sine = 0;
        int cosine = 32768;
        sineTable = new int[256];
        for (int i = 0; i < 128; i++) {
            sineTable[i] = sine << 1;
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        for (int i = 128; i < 256; i++) {
            sineTable[i] = -sineTable[i - 128];
        }
    }

    /**
     * Angles are in 256ths of a turn; masking with 0xff wraps any int, so -1 reads entry 255.
     */
    public static final int sineLookup(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * Reads a quarter turn ahead of sine.
     */
    public static final int cosineLookup(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    /**
     * Press hit areas: the left arrow spans x 0 to its width plus 10, the right one the same from
     * the right edge, both within its height plus 10 around the middle, or around the option
     * sprite center on screen 14. They count only on a press (type 0) and when no slide runs.
     */
    public final void handlePointer(int x, int y, int type) {
        if (inMessage) {
            messageScreen.pointerEvent(x, y, type);
            return;
        }
        switch (mode) {
            case 1:
                {
                    if (settingFlags[0] == 0) {
                        settingFlags[0] = 1;
                    }
                    screens[currentScreen].pointerEvent(x, y, type);
                    if (currentScreen == 0) {
                        int index = screens[currentScreen].selection;
                        Platform.setLanguage(0, Platform.getLanguages()[index][1]);
                    }
                    // The arrows are loaded with the menus, after the sound question at first start.
                    if (leftArrowSprite == null) {
                        break;
                    }
                    int h = Platform.getHeight();
                    int w = Platform.getWidth();
                    int w2 = leftArrowSprite.getWidth();
                    int h2 = leftArrowSprite.getHeight();
                    boolean arrowLeft = false;
                    boolean arrowRight = false;
                    if (type == 0) {
                        if (currentScreen != 15 && currentScreen != 22) {
                            if (currentScreen != 21 && currentScreen != 18) {
                                if (currentScreen == 14 && animTime >= 1000) {
                                    int center = screens[currentScreen].contentTop + (optionSprite.getHeight() >> 1);
                                    if (x >= 0 && x <= w2 + 10 && y >= center - (h2 >> 1) - 10
                                            && y <= center + (h2 >> 1) + 10) {
                                        arrowLeft = true;
                                    }
                                    if (x >= w - w2 - 10 && x <= w && y >= center - (h2 >> 1) - 10
                                            && y <= center + (h2 >> 1) + 10) {
                                        arrowRight = true;
                                    }
                                }
                            } else if (animTime >= 1000) {
                                if (x >= 0 && x <= w2 + 10 && y >= (h - h2 >> 1) - 10 && y <= (h + h2 >> 1) + 10) {
                                    arrowLeft = true;
                                }
                                if (x >= w - w2 - 10 && x <= w && y >= (h - h2 >> 1) - 10
                                        && y <= (h + h2 >> 1) + 10) {
                                    arrowRight = true;
                                }
                            }
                        } else if (animTime >= 1000 && (currentScreen == 22 || countOpenStages() > 1)) {
                            if (x >= 0 && x <= w2 + 10 && y >= (h - h2 >> 1) - 10 && y <= (h + h2 >> 1) + 10) {
                                arrowLeft = true;
                            }
                            if (x >= w - w2 - 10 && x <= w && y >= (h - h2 >> 1) - 10
                                    && y <= (h + h2 >> 1) + 10) {
                                arrowRight = true;
                            }
                        }
                    }
                    // Each screen mirrors its key handling, with the arrow hits in place of game
                    // keys 52 and 54.
                    if (currentScreen == 18) {
                        if (!arrowLeft && !arrowRight) {
                            break;
                        }
                        previousLevel = currentLevel;
                        if (arrowLeft) {
                            do {
                                currentLevel--;
                                if (currentLevel < 0) {
                                    currentLevel = 12;
                                }
                            } while (!levelEnabled[currentLevel]);
                        } else {
                            do {
                                currentLevel++;
                                if (currentLevel > 12) {
                                    currentLevel = 0;
                                }
                            } while (!levelEnabled[currentLevel]);
                        }
                        slideLeft = arrowRight;
                        queueScreen(18, 0);
                        animTime = 0;
                        return;
                    }
                    if (currentScreen == 15) {
                        cursorSprite.pointerEvent(x, y, type);
                        if (worldIndex > 5) {
                            return;
                        }
                        if (countOpenStages() > 1 && (arrowLeft || arrowRight)) {
                            selectedLevel = cursorLevel;
                            setCursorLevel(arrowRight, true);
                            queueScreen(15, 0);
                            animTime = 0;
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 22) {
                        cursorSprite.pointerEvent(x, y, type);
                        if (currentGroup > 5) {
                            return;
                        }
                        if (!arrowLeft && !arrowRight) {
                            break;
                        }
                        previousSlot = cursorSlot;
                        if (arrowLeft) {
                            cursorSlot--;
                            if (cursorSlot < currentGroup * 10) {
                                cursorSlot = currentGroup * 10 + 10 - 1;
                            }
                        } else {
                            cursorSlot++;
                            if (cursorSlot >= (currentGroup + 1) * 10) {
                                cursorSlot = currentGroup * 10;
                            }
                        }
                        slideLeft = arrowRight;
                        queueScreen(22, 0);
                        animTime = 0;
                        return;
                    }
                    if (currentScreen == 21) {
                        if (!arrowLeft && !arrowRight) {
                            break;
                        }
                        previousGroup = currentGroup;
                        if (arrowLeft) {
                            currentGroup--;
                            if (currentGroup < 0) {
                                currentGroup = 6;
                            }
                        } else {
                            currentGroup++;
                            if (currentGroup >= 7) {
                                currentGroup = 0;
                            }
                        }
                        slideLeft = arrowRight;
                        queueScreen(21, 0);
                        animTime = 0;
                        return;
                    }
                    if (currentScreen == 14) {
                        cursorSprite.pointerEvent(x, y, type);
                        if (!arrowLeft && !arrowRight) {
                            break;
                        }
                        selectedIndex = cursorIndex;
                        if (arrowLeft) {
                            do {
                                cursorIndex--;
                                if (cursorIndex < 0) {
                                    cursorIndex = 5;
                                }
                            } while (cursorIndex != 0 && modeFor(cursorIndex) == null);
                        } else {
                            do {
                                cursorIndex++;
                                if (cursorIndex >= 6) {
                                    cursorIndex = 0;
                                }
                            } while (cursorIndex != 0 && modeFor(cursorIndex) == null);
                        }
                        slideLeft = arrowRight;
                        queueScreen(14, 0);
                        animTime = 0;
                        return;
                    }
                    break;
                }
            // A press ends the splash or about wait.
            case 2:
            case 9:
                if (type == 0) {
                    skipFlags = 16;
                }
                updateWait(mode);
                return;
            case 3:
                idleTime = 0;
                GameMode.pointerEvent(x, y, type, false);
                return;
            case 4:
                return;
            case 5:
                scoreBoard.pointerEvent(x, y, type);
                return;
            case 6:
                if (Platform.getProperty(5) != null) {
                    ExtrasScreen.pointerEvent(x, y, type);
                    return;
                }
                break;
            case 7:
                infoPanel.pointerEvent(x, y, type);
                break;
            // A press sets bit 0 of skipFlags, ending the intro.
            case 8:
                if (type == 0) {
                    skipFlags |= 1;
                    return;
                }
                break;
            case 10:
                if (activeMode == mazeMode) {
                    MazeMode.pauseMenu.pointerEvent(x, y, type);
                    return;
                }
                GameMode.pointerEvent(x, y, type, true);
                return;
            default:
                break;
        }
    }
}
