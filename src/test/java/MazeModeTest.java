import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class MazeModeTest {
    // Key codes by side: up, right, down, left.
    private static final int[] KEYS = {50, 54, 56, 52};
    private MazeMode maze;

    /**
     * Starts at the main menu with every hint already shown, so that only the game's own messages
     * open over play.
     */
    @Before
    public void toMainMenu() {
        Host.start();
        Arrays.fill((boolean[]) Host.get("messageShown"), true);
        maze = (MazeMode) Host.get("modeTwo");
        // The left soft key continues a message, pauses play and answers yes to leaving a
        // challenge; the right one goes back or to the main menu.
        for (int i = 0; i < 40 && !Host.screenIs(2); i++) {
            Host.key(DCChips.mode != 1 || DCChips.inMessage || Host.screenIs(23) ? -6 : -7);
            Host.frames(10);
        }
    }

    /** Row 8, practice, on the touch pad: the exit stays shut until the chip is taken. */
    @Test
    public void row8PracticePassedByTaps() {
        Host.enterRow(8);
        assertEquals(2, TouchPad.mode);
        assertTrue(MazeMode.hudHidden);
        int coins = DCChips.getCoins();
        int wins = maze.getStats()[2];
        tap(TouchPad.fireX + 5, TouchPad.fireY + 5);
        Host.until("walking", () -> GameMode.state == 2, 2000);
        // The maze is left with one chip, on a cell off the way to the exit.
        int exit = maze.cells.length - 1;
        synchronized (GameBase.getInstance()) {
            int[] way = route(maze.cells, 0, exit, maze.columns);
            for (int i = 0; i < maze.cells.length; i++) {
                maze.cells[i] &= ~16;
            }
            int chip = 1;
            while (way[chip] >= 0 || chip == exit) {
                chip++;
            }
            maze.cells[chip] |= 16;
            maze.chips = 1;
        }
        walk(exit, true);
        assertEquals(2, GameMode.state);
        int chip = 0;
        while ((maze.cells[chip] & 16) == 0) {
            chip++;
        }
        walk(chip, true);
        walk(exit, true);
        assertEquals(3, GameMode.state);
        assertEquals(wins + 1, maze.getStats()[2]);
        assertEquals(coins, DCChips.getCoins());
        await("a new practice maze", () -> GameMode.state == 1 && DCChips.mode == 3);

        // The pause menu (mode 10) shows the rules over the maze and scrolls; fire returns.
        Host.key(42);
        Host.until("the pause menu", () -> DCChips.mode == 10 && Menu.open, 2000);
        Host.key(53);
        Host.until("play again", () -> DCChips.mode == 3 && !Menu.open, 2000);
    }

    /** Row 9, the last level passed for a bet: the chips pay, a stage opens, rows 10 and 11 open. */
    @Test
    public void row9LastLevelPassed() {
        maze.setLevel(10);
        Host.enterRow(9);
        int coins = DCChips.getCoins();
        hold(53);
        Host.until("the maze", () -> GameMode.state == 1, 2000);
        int bet = coins - DCChips.getCoins();
        hold(53);
        collectAndLeave();
        // The chips pay the bet each; a stage reward of 100 may come on top.
        int won = bet * maze.chips - bet;
        assertEquals(bet * maze.chips, maze.getBestScore(0));
        assertTrue(DCChips.getCoins() - coins >= won && (DCChips.getCoins() - coins - won) % 100 == 0);
        assertTrue((Boolean) Host.get("allLevelsDone"));
        assertEquals(10, maze.getLevel());
        int[] stages = (int[]) Host.get("stageStatus");
        assertTrue(stages[0] + stages[1] + stages[2] + stages[3] + stages[4] + stages[5] + stages[6] + stages[7] + stages[8] + stages[9] > 0);
        await("the next bet", () -> GameMode.state == 0);
        assertTrue(!MazeMode.hudHidden);
    }

    /** Row 10, the time trial: both mazes of world 1 passed in time win the world reward. */
    @Test
    public void row10GoalMet() {
        Host.set(DCChips.class, "allLevelsDone", true);
        Host.enterRow(10);
        hold(53);
        collectAndLeave();
        collectAndLeave();
        await("the world reward", () -> Host.screenIs(19));
        assertEquals(0, TouchPad.mode);
        assertTrue(!MazeMode.hudHidden);
    }

    /** Row 11, the dark maze: one bump too many misses the goal, back to the level select. */
    @Test
    public void row11GoalMissed() {
        Host.set(DCChips.class, "allLevelsDone", true);
        Host.enterRow(11);
        hold(53);
        for (int i = 0; i <= MazeMode.secondVariantGoals[0][4]; i++) {
            // The start cell's top side is always a wall.
            hold(50);
        }
        await("the level select", () -> Host.screenIs(18));
    }

    /** Every maze of every table reaches all its cells, with its chips off the start and exit. */
    @Test
    public void mazesReachEveryCell() {
        MazeMode m = new MazeMode();
        for (int variant = 0; variant < 4; variant++) {
            for (int row = 0; row < 10; row++) {
                m.selectVariant(variant);
                m.setLevel(row + 1);
                Host.set(DCChips.class, "worldIndex", Math.min(row, 5));
                m.buildMaze();
                int[] reach = route(m.cells, 0, -1, m.columns);
                int chips = 0;
                for (int i = 0; i < m.cells.length; i++) {
                    assertTrue(reach[i] >= 0);
                    chips += m.cells[i] >> 4 & 1;
                }
                assertEquals(m.chips, chips);
                assertEquals(0, (m.cells[0] | m.cells[m.cells.length - 1]) & 16);
            }
        }
        Host.set(DCChips.class, "worldIndex", 0);
    }

    /** The clock: running out loses the bet of a level and misses a time trial; no coins, no bet. */
    @Test
    public void clockAndCoinsEndRounds() {
        Host.enterRow(9);
        int coins = DCChips.getCoins();
        hold(53);
        hold(53);
        Host.until("walking", () -> GameMode.state == 2, 2000);
        maze.timeLeft = 1;
        Host.until("time up", () -> GameMode.state == 3, 2000);
        assertTrue(DCChips.getCoins() < coins);
        await("the next bet", () -> GameMode.state == 0);
        Host.set(DCChips.class, "coinsLeft", 0);
        await("the level select", () -> Host.screenIs(18));
        Host.set(DCChips.class, "coinsLeft", coins);

        Host.command(5);
        Host.set(DCChips.class, "allLevelsDone", true);
        Host.enterRow(10);
        hold(53);
        Host.until("walking", () -> GameMode.state == 2, 2000);
        maze.timeLeft = 1;
        await("the level select", () -> Host.screenIs(18));
    }

    /**
     * Walks to every chip, nearest first, and then onto the exit.
     */
    private void collectAndLeave() {
        Host.until("walking", () -> GameMode.state == 2, 3000);
        while (maze.collected < maze.chips) {
            int[] way = route(maze.cells, maze.position, -1, maze.columns);
            int chip = -1;
            for (int i = 0; i < way.length; i++) {
                if ((maze.cells[i] & 16) != 0 && (chip < 0 || way[i] < way[chip])) {
                    chip = i;
                }
            }
            walk(chip, false);
        }
        walk(maze.cells.length - 1, false);
    }

    /**
     * Walks from the player's cell to the target by keys or by taps on the pad.
     */
    private void walk(int target, boolean taps) {
        int[] cells = maze.cells;
        int[] way = route(cells, target, -1, maze.columns);
        // A time trial's next maze replaces the cells as the exit is reached.
        while (maze.position != target && maze.cells == cells) {
            if (DCChips.inMessage) {
                Host.key(53);
            }
            int from = maze.position;
            for (int side = 0; side < 4; side++) {
                int next = from + (side == 1 ? 1 : side == 3 ? -1 : side == 2 ? maze.columns : -maze.columns);
                if ((maze.cells[from] & 1 << side) != 0 && way[next] == way[from] - 1) {
                    if (taps) {
                        int w = 240;
                        int[][] pad = {{w / 2 - 5, 36}, {w - 26, 154}, {w / 2 - 5, 284}, {26, 154}};
                        tap(pad[side][0], pad[side][1]);
                    } else {
                        hold(KEYS[side]);
                    }
                    break;
                }
            }
            assertTrue("a step from " + from + " msg " + DCChips.inMessage + " state " + GameMode.state + " mode " + DCChips.mode + " pos " + maze.position, maze.position != from || maze.cells != cells);
        }
    }

    /**
     * The distance of every cell from the start through open sides; -1 where it is not reached.
     */
    private static int[] route(int[] cells, int start, int stop, int columns) {
        int[] way = new int[cells.length];
        Arrays.fill(way, -1);
        int[] queue = new int[cells.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        way[start] = 0;
        while (head < tail && queue[head] != stop) {
            int cell = queue[head++];
            int[] next = {cell - columns, cell + 1, cell + columns, cell - 1};
            for (int side = 0; side < 4; side++) {
                if ((cells[cell] & 1 << side) != 0 && way[next[side]] < 0) {
                    way[next[side]] = way[cell] + 1;
                    queue[tail++] = next[side];
                }
            }
        }
        if (stop >= 0) {
            // Only the cells on the way back from stop are kept.
            int[] path = new int[cells.length];
            Arrays.fill(path, -1);
            for (int cell = stop; cell != start; ) {
                path[cell] = way[cell];
                int[] next = {cell - columns, cell + 1, cell + columns, cell - 1};
                for (int side = 0; side < 4; side++) {
                    if ((cells[cell] & 1 << side) != 0 && way[next[side]] == way[cell] - 1) {
                        cell = next[side];
                        break;
                    }
                }
            }
            path[start] = 0;
            return path;
        }
        return way;
    }

    /**
     * Waits up to 10 s for c, continuing any message box (a stage reward) meanwhile.
     */
    private static void await(String what, BooleanSupplier c) {
        for (int i = 0; i < 40 && !c.getAsBoolean(); i++) {
            Host.frames(10);
            if (DCChips.inMessage) {
                Host.key(53);
            }
        }
        Host.until(what, c, 0);
    }

    private static void hold(int key) {
        Host.press(key);
        Host.frames(2);
        Host.release(key);
        Host.frames(1);
    }

    private static void tap(int x, int y) {
        GameBase.canvas.pointerPressed(x, y);
        Host.frames(2);
        GameBase.canvas.pointerReleased(x, y);
        Host.frames(1);
    }
}
