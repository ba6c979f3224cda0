import javax.microedition.lcdui.Graphics;

/**
 * The maze (mode 2; carousel rows 8, 9, 10 and 11 are variants 3, 0, 1 and 2). The player walks
 * from the top-left cell, collects every chip, and so opens the exit in the bottom-right cell.
 * Variant 0 is ten levels of growing mazes played for a bet against the clock; each chip pays the
 * bet when the exit is reached. Variant 1 is the time trial: the world's mazes in a row against one
 * clock. Variant 2 is the dark maze: only cells near the player show, and the player may bump
 * into walls only so often. Meeting a world's goal in 1 or 2 wins the world reward; their chips pay
 * chipValues[world] each. Variant 3 is practice: no bet, clock or pay.
 */
public class MazeMode extends GameMode {
    // Phases, kept in GameMode.state: betting (variant 0 only), the maze shown before fire starts
    // it, walking, and the result shown before the round ends.
    private static final int BET = 0;
    private static final int READY = 1;
    private static final int WALK = 2;
    private static final int END = 3;
    // Bits of a cell: an open side (1 up, 2 right, 4 down, 8 left), a chip, and visited while the
    // maze is dug.
    private static final int CHIP = 16;
    private static final int SEEN = 32;
    // The step from a cell to its neighbour, by side: up, right, down, left.
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};
    // A held direction steps once every STEP_MS.
    private static final int STEP_MS = 160;
    // The rules page and the row name of each variant. The help list (screen 10) gives titles 24,
    // 26, 28 and 31 to pages 25, 27, 29 and 32 in the carousel's order, rows 8 to 11, so variant 3
    // (row 8) has page 25 and variant 0 (row 9) page 27.
    private static final int[] RULES = {27, 29, 32, 25};
    private static final int[] NAMES = {81, 82, 83, 84};
    /*
     * A maze row is {chips per maze, columns, rows, extra openings, limit, mazes}. The limit is
     * seconds on the clock in variants 0 and 1 (one clock for all the mazes of a time trial) and
     * wall bumps allowed in variant 2. Extra openings are walls knocked out after digging, which
     * make loops.
     */
    private static final int[][] LEVELS = {{2, 4, 5, 1, 30, 1}, {2, 5, 6, 1, 35, 1}, {3, 5, 7, 2, 40, 1}, {3, 6, 7, 2, 45, 1},
            {4, 6, 8, 2, 50, 1}, {4, 7, 9, 3, 55, 1}, {5, 7, 10, 3, 60, 1}, {5, 8, 10, 3, 65, 1}, {6, 8, 11, 4, 70, 1},
            {6, 9, 12, 4, 80, 1}};
    private static final int[] PRACTICE = {3, 6, 8, 2, 0, 1};
    public static int[][] firstVariantGoals = {{3, 5, 6, 2, 60, 2}, {3, 6, 7, 2, 75, 2}, {4, 6, 8, 3, 110, 3},
            {4, 7, 9, 3, 130, 3}, {5, 8, 10, 4, 150, 3}, {5, 9, 12, 4, 230, 4}};
    public static int[][] secondVariantGoals = {{2, 5, 6, 1, 8, 1}, {3, 6, 7, 1, 7, 1}, {3, 6, 8, 2, 6, 1},
            {4, 7, 9, 2, 5, 1}, {4, 8, 10, 3, 4, 1}, {5, 9, 12, 3, 3, 1}};
    /**
     * How many cells around the player the dark maze shows, across and down.
     */
    public static int secondVariantLimit = 2;
    /**
     * The maze rows by variant: the levels by level - 1, the two challenges by world. Column 0,
     * the chips per maze, is the target the carousel shows for rows 10 and 11.
     */
    public static int[][][] variantTargets = {LEVELS, firstVariantGoals, secondVariantGoals};
    public static int[] tipKeys = {482, 483, 484, 485};
    public static Menu pauseMenu = new Menu();
    /**
     * True while the maze fills the screen, from the first view of a maze to the result.
     */
    public static boolean hudHidden;
    int[] cells;
    int columns;
    private int rows;
    int position;
    int chips;
    int collected;
    private int mazeIndex;
    int timeLeft;
    private int bumps;
    private int bet;
    private boolean passed;
    private int endTimer;
    private int moveTimer;
    private int heldSide = -1;
    private boolean touch;

    public void activate() {
        setPlaySoftKeys();
        setInteractive(true);
        pauseMenu.close();
        touch = GameBase.canvas.hasPointerEvents();
        setPhase(state);
    }

    public void loadStep(int step) {
        TouchPad.load();
    }

    /**
     * Runs on leaving the game (task 5): the pad and the hidden HUD belong to the maze alone.
     */
    public void loadExtras() {
        hudHidden = false;
        TouchPad.mode = 0;
        pauseMenu.close();
    }

    public void openMenu() {
        pauseMenu.show(Platform.getString(NAMES[variant]), Platform.getString(rulesKey));
    }

    public void paintMenu(Graphics g) {
        paintScene(g);
        pauseMenu.paint(g);
    }

    public void paintScene(Graphics g) {
        int width = screenWidth;
        g.setColor(0x103018);
        g.fillRect(0, 0, width, screenHeight);
        BitmapFont font = DCChips.fontText;
        if (state == BET) {
            int[] row = getRow();
            String text = Platform.format(Platform.getString(486), new String[]{Integer.toString(level), Integer.toString(LEVELS.length),
                    Integer.toString(row[0]), Integer.toString(row[4])});
            String[] lines = MenuScreen.wrapText(text, font, width - 20);
            for (int i = 0; i < lines.length; ++i) {
                font.drawString(g, lines[i], width >> 1, 60 + i * font.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // The status line: chips, then the clock or the bumps, and the maze of a time trial. Before
        // the start it asks for fire.
        int[] row = getRow();
        String status = Platform.format(Platform.getString(477), new String[]{Integer.toString(collected), Integer.toString(chips)});
        if (variant == 2) {
            status += "  " + Platform.format(Platform.getString(479), new String[]{Integer.toString(bumps), Integer.toString(row[4])});
        } else if (row[4] > 0) {
            status += "  " + Platform.format(Platform.getString(478), new String[]{Integer.toString((timeLeft + 999) / 1000)});
        }
        if (row[5] > 1) {
            status += "  " + Platform.format(Platform.getString(480), new String[]{Integer.toString(mazeIndex + 1), Integer.toString(row[5])});
        }
        if (state == READY) {
            status = Platform.getString(476);
        }
        font.drawString(g, status, width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        // With the pad the maze keeps clear of its buttons: 46 px at the sides, 56 at top and bottom.
        int left = touch ? 46 : 4;
        int top = touch ? 56 : 20;
        int size = Math.min((width - 2 * left) / columns, (screenHeight - top - (touch ? 56 : 4)) / rows);
        left = width - size * columns >> 1;
        // The dark maze shows the cells within reach of the player until the result shows it all.
        int reach = variant == 2 && state != END ? secondVariantLimit : 99;
        for (int i = 0; i < cells.length; ++i) {
            int cx = i % columns;
            int cy = i / columns;
            int x = left + cx * size;
            int y = top + cy * size;
            if (Math.abs(cx - position % columns) > reach || Math.abs(cy - position / columns) > reach) {
                g.setColor(0);
                g.fillRect(x, y, size, size);
                continue;
            }
            if (i == cells.length - 1) {
                // The exit: grey while shut, green once every chip is in.
                g.setColor(collected == chips ? 0x20C040 : 0x606060);
                g.fillRect(x + 2, y + 2, size - 3, size - 3);
            }
            if ((cells[i] & CHIP) != 0) {
                g.setColor(0xD02020);
                g.fillArc(x + 3, y + 3, size - 6, size - 6, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(x + 4, y + 4, size - 8, size - 8, 0, 360);
            }
            if (i == position) {
                g.setColor(0x60B0FF);
                g.fillArc(x + 2, y + 2, size - 4, size - 4, 0, 360);
            }
            g.setColor(0xE0C060);
            for (int side = 0; side < 4; ++side) {
                if ((cells[i] & 1 << side) == 0) {
                    // A side's wall runs from one corner of the cell to the next, clockwise from
                    // the top left.
                    int x1 = x + (side == 1 || side == 2 ? size : 0);
                    int y1 = y + (side >= 2 ? size : 0);
                    g.drawLine(x1, y1, x1 + DX[(side + 1) % 4] * size, y1 + DY[(side + 1) % 4] * size);
                }
            }
        }
        // Under the pause menu the pad would cover its title.
        if (TouchPad.mode == 2 && !Menu.open) {
            TouchPad.paint(g);
        }
    }

    /**
     * The bet limits grow with the level: level 1 bets 1 to 10, level 10 bets 25 to 100.
     */
    public void setLevel(int level) {
        this.level = level;
        int index = (level - 1) / 3;
        setMinBet(chipValues[index]);
        setMaxBet(chipValues[index + 2]);
        setCredits(getCredits());
    }

    public void selectVariant(int variant) {
        super.selectVariant(variant);
        rulesKey = RULES[variant];
    }

    public void restart() {
        setLevel(level);
        setCredits(Math.min(getCredits(), DCChips.getCoins()));
        mazeIndex = 0;
        bumps = 0;
        timeLeft = getRow()[4] * 1000;
        if (variant == 0) {
            setPhase(BET);
        } else {
            buildMaze();
            setPhase(READY);
        }
    }

    public String getSummary() {
        return Platform.format(Platform.getString(470), new String[]{Integer.toString(stats[1]), Integer.toString(stats[2]),
                Integer.toString(stats[3]), Integer.toString(level), Integer.toString(LEVELS.length), Integer.toString(stats[0] / 60000)});
    }

    public int tick(int msec) {
        switch (state) {
            case BET:
                DCChips.showHintCentered(13);
                if (DCChips.getCoins() < chipValues[(level - 1) / 3]) {
                    return 3;
                }
                if (updateBet()) {
                    bet = getCredits();
                    DCChips.spendCoins(bet);
                    buildMaze();
                    setPhase(READY);
                }
                return 0;
            case READY:
                // Only the first hint not yet shown opens; the next waits for a later frame.
                DCChips.showHintCentered(12);
                if (variant != 3) {
                    DCChips.showHintCentered(variant == 2 ? 17 : 16);
                }
                DCChips.showHintCentered(18);
                if (fireHeld) {
                    setPhase(WALK);
                }
                return 0;
            case WALK:
                walk(msec);
                return 0;
            default:
                // The result shows for 3 s; after the first 0.5 s fire skips the rest.
                endTimer -= msec;
                if (endTimer <= 0 || fireHeld && endTimer < 2500) {
                    if (variant == 1 || variant == 2) {
                        // A challenge reports its result once: a new try waits behind it, so a
                        // resume after the reward screen (main menu, No, Continue) pays nothing.
                        int result = passed ? 1 : 3;
                        restart();
                        return result;
                    }
                    return 2;
                }
                return 0;
        }
    }

    /**
     * Moves one cell at once when a direction is pressed, then one every STEP_MS while it is held.
     * The clock runs in variants 0 and 1. In variant 2 a press into a wall is a bump; holding on
     * against it adds no more.
     */
    private void walk(int msec) {
        int limit = getRow()[4];
        if (variant < 2 && limit > 0) {
            timeLeft -= msec;
            if (timeLeft <= 0) {
                timeLeft = 0;
                finish(false, Platform.getString(473));
                return;
            }
        }
        int side = upHeld ? 0 : rightHeld ? 1 : downHeld ? 2 : leftHeld ? 3 : -1;
        boolean fresh = side != heldSide;
        heldSide = side;
        moveTimer -= msec;
        if (side == -1 || !fresh && moveTimer > 0) {
            return;
        }
        moveTimer = STEP_MS;
        if (!move(side) && fresh && variant == 2 && ++bumps > limit) {
            finish(false, Platform.getString(474));
        }
    }

    /**
     * Steps through an open side and picks up a chip there. The last chip opens the exit; stepping
     * onto the open exit passes the maze, which pays its chips. Returns false at a wall.
     */
    private boolean move(int side) {
        if ((cells[position] & 1 << side) == 0) {
            return false;
        }
        position += DX[side] + DY[side] * columns;
        if ((cells[position] & CHIP) != 0) {
            cells[position] &= ~CHIP;
            Platform.startSound(65554, 1);
            if (++collected == chips) {
                showMessage(Platform.getString(472), 2000);
                DCChips.showHintCentered(14);
            }
        }
        if (position == cells.length - 1 && collected == chips) {
            int pay = chips * (variant == 0 ? bet : variant == 3 ? 0 : chipValues[DCChips.getWorld()]);
            DCChips.addCoins(pay);
            // A score is the round's pay: every maze of a time trial pays the same, so after the
            // second of two mazes that pay 3 each the round has paid 6.
            addBest(pay * (mazeIndex + 1));
            String text = pay > 0 ? " +" + pay : "";
            if (mazeIndex + 1 < getRow()[5]) {
                ++mazeIndex;
                // A time trial goes on into its next maze on the same clock.
                buildMaze();
                showMessage(Platform.getString(471) + text, 1500);
                return true;
            }
            if (variant != 3) {
                DCChips.unlockRandomStage();
            }
            text = Platform.getString(variant == 1 || variant == 2 ? 475 : 471) + text;
            if (variant == 0) {
                if (level == LEVELS.length) {
                    DCChips.setAllLevelsDone();
                    text = Platform.getString(481);
                } else {
                    ++level;
                    DCChips.showHintCentered(15);
                }
            }
            finish(true, text);
        }
        return true;
    }

    private void finish(boolean won, String text) {
        passed = won;
        ++stats[1];
        if (won) {
            ++stats[2];
            startWaves(1500);
        }
        showMessage(text, 2500);
        endTimer = 3000;
        setPhase(END);
    }

    /**
     * Digs a maze of the current row from GameMode.random: a depth-first walk from the top-left
     * cell opens a side into an unvisited neighbour, or steps back when there is none, until it
     * is back at the start. That reaches every cell. Extra openings then make loops, and the chips
     * go on distinct cells other than the start and the exit.
     */
    void buildMaze() {
        int[] row = getRow();
        columns = row[1];
        rows = row[2];
        cells = new int[columns * rows];
        int[] path = new int[cells.length];
        int depth = 0;
        cells[0] = SEEN;
        int[] choices = new int[4];
        while (depth >= 0) {
            int cell = path[depth];
            int count = 0;
            for (int side = 0; side < 4; ++side) {
                int next = neighbour(cell, side);
                if (next >= 0 && (cells[next] & SEEN) == 0) {
                    choices[count++] = side;
                }
            }
            if (count == 0) {
                --depth;
                continue;
            }
            int side = choices[Math.abs(random.nextInt()) % count];
            int next = neighbour(cell, side);
            cells[cell] |= 1 << side;
            // The neighbour's matching side is two sides further round: up pairs with down.
            cells[next] |= SEEN | 1 << (side + 2) % 4;
            path[++depth] = next;
        }
        for (int i = 0; i < row[3]; ++i) {
            int cell = Math.abs(random.nextInt()) % cells.length;
            int side = Math.abs(random.nextInt()) % 4;
            int next = neighbour(cell, side);
            if (next >= 0) {
                cells[cell] |= 1 << side;
                cells[next] |= 1 << (side + 2) % 4;
            }
        }
        chips = row[0];
        for (int placed = 0; placed < chips; ) {
            int cell = Math.abs(random.nextInt()) % cells.length;
            if (cell != 0 && cell != cells.length - 1 && (cells[cell] & CHIP) == 0) {
                cells[cell] |= CHIP;
                ++placed;
            }
        }
        position = 0;
        collected = 0;
    }

    private int neighbour(int cell, int side) {
        int x = cell % columns + DX[side];
        int y = cell / columns + DY[side];
        return x < 0 || y < 0 || x >= columns || y >= rows ? -1 : y * columns + x;
    }

    private int[] getRow() {
        return variant == 3 ? PRACTICE : variantTargets[variant][variant == 0 ? level - 1 : DCChips.getWorld()];
    }

    /**
     * Enters a phase. Whenever a maze is on screen the HUD hides, its slots take no taps and the
     * pad shows on touch screens; betting shows the betting bar.
     */
    private void setPhase(int phase) {
        state = phase;
        hudHidden = phase != BET;
        setActive(!hudHidden);
        TouchPad.mode = touch && hudHidden ? 2 : 0;
        if (!hudHidden) {
            setSlotsPattern();
        }
    }
}
