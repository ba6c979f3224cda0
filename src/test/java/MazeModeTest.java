import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class MazeModeTest {
    private MazeMode maze;

    /** Back to the main menu, with every hint marked shown. */
    @Before
    public void toMainMenu() {
        Host.start();
        Arrays.fill((boolean[]) Host.get("messageShown"), true);
        maze = (MazeMode) Host.get("mazeMode");
        Host.toMainMenu();
    }

    /** Row 8, practice, on the touch pad: the exit stays shut until the last chip is taken. */
    @Test
    public void row8PracticePassedByTaps() {
        Host.enterRow(8);
        assertEquals(2, TouchPad.mode);
        assertTrue(MazeMode.hudHidden);
        int coins = DCChips.getCoins();
        int wins = maze.getStats()[2];
        tap(TouchPad.fireX + 5, TouchPad.fireY + 5);
        assertEquals(2, GameMode.state);
        int exit = maze.cells.length - 1;
        synchronized (GameBase.getInstance()) {
            for (int i = 0; i < maze.cells.length; i++) {
                maze.cells[i] &= ~16;
            }
            maze.chips = 1;
        }
        walk(exit, true);
        assertEquals(2, GameMode.state);
        maze.cells[0] |= 16;
        walk(0, true);
        walk(exit, true);
        assertEquals(3, GameMode.state);
        assertEquals(wins + 1, maze.getStats()[2]);
        assertEquals(coins, DCChips.getCoins());
        Host.play("a new practice maze", () -> GameMode.state == 1 && DCChips.mode == 3);
        // Key * shows the pause menu over the maze; fire returns to play.
        Host.key(42);
        Host.until("the pause menu", () -> DCChips.mode == 10 && Menu.open, 2000);
        Host.key(53);
        Host.until("play again", () -> DCChips.mode == 3 && !Menu.open, 2000);
    }

    /** Row 9, the last level passed for a bet: a tap on the betting bar's fire bets and presses
     * nothing on the pad, so one tap on the pad's fire starts; the chips pay, a stage opens, rows 10
     * and 11 open. */
    @Test
    public void row9LastLevelPassed() {
        maze.setLevel(10);
        Host.enterRow(9);
        int coins = DCChips.getCoins();
        tap(GameMode.getSlotX(4), GameMode.getSlotY(4));
        assertEquals(1, GameMode.state);
        int bet = coins - DCChips.getCoins();
        tap(TouchPad.fireX + 5, TouchPad.fireY + 5);
        assertEquals(2, GameMode.state);
        collectAndLeave();
        // Each chip pays the bet; a stage reward of 100 may come on top.
        int won = bet * maze.chips - bet;
        assertEquals(bet * maze.chips, maze.getBestScore(0));
        assertTrue(DCChips.getCoins() - coins >= won && (DCChips.getCoins() - coins - won) % 100 == 0);
        assertTrue((Boolean) Host.get("allLevelsDone"));
        assertEquals(10, maze.getLevel());
        assertTrue(Arrays.stream((int[]) Host.get("stageStatus"), 0, 10).sum() > 0);
        Host.play("the next bet", () -> GameMode.state == 0);
    }

    /** Row 10, the time trial: both mazes of world 1 passed in time win the world reward once,
     * and the round's pay is its best; back in play by Main menu, No and Continue, a new try
     * waits and nothing is paid again. */
    @Test
    public void row10GoalMet() {
        Host.set(DCChips.class, "allLevelsDone", true);
        Host.enterRow(10);
        hold(53);
        collectAndLeave();
        collectAndLeave();
        Host.play("the world reward", () -> Host.screenIs(19));
        assertEquals(2 * maze.chips * GameMode.chipValues[0], maze.getBestScore(1));
        // Every stage marked rewarded meanwhile: no stage reward adds coins.
        int[] stages = (int[]) Host.get("stageStatus");
        int[] kept = stages.clone();
        Arrays.fill(stages, 2);
        int coins = DCChips.getCoins();
        Host.command(13);
        Host.until("the leave question", () -> Host.screenIs(23), 5000);
        Host.command(7);
        Host.until("the pause screen", () -> Host.screenIs(4), 5000);
        MenuScreen pause = ((MenuScreen[]) Host.get("screens"))[4];
        for (int i = 0; i < 9 && pause.selection != 0; i++) {
            Host.key(50);
        }
        Host.key(53);
        Host.frames(30);
        assertEquals(coins, DCChips.getCoins());
        assertEquals(1, GameMode.state);
        System.arraycopy(kept, 0, stages, 0, stages.length);
    }

    /** Row 11, the dark maze: one bump too many misses the goal, back to the level select. */
    @Test
    public void row11GoalMissed() {
        Host.set(DCChips.class, "allLevelsDone", true);
        Host.enterRow(11);
        hold(53);
        // The start cell's top side is always a wall: the ninth bump misses.
        for (int i = 0; i <= MazeMode.secondVariantGoals[0][4]; i++) {
            assertEquals(2, GameMode.state);
            hold(50);
        }
        assertEquals(3, GameMode.state);
        Host.play("the level select", () -> Host.screenIs(18));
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
                int[] reach = route(m.cells, 0, m.columns);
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

    /** Time out on a level loses the bet and bets again; coins below the least bet end the game. */
    @Test
    public void clockAndCoinsEndLevels() {
        Host.enterRow(9);
        int coins = DCChips.getCoins();
        hold(53);
        hold(53);
        assertEquals(2, GameMode.state);
        maze.timeLeft = 1;
        Host.until("time up", () -> GameMode.state == 3, 2000);
        assertTrue(DCChips.getCoins() < coins);
        Host.play("the next bet", () -> GameMode.state == 0);
        Host.set(DCChips.class, "coinsLeft", 0);
        Host.play("the level select", () -> Host.screenIs(18));
        Host.set(DCChips.class, "coinsLeft", coins);
    }

    /** Walks onto every chip and then onto the exit. */
    private void collectAndLeave() {
        for (int i = 0; i < maze.cells.length; i++) {
            if ((maze.cells[i] & 16) != 0) {
                walk(i, false);
            }
        }
        walk(maze.cells.length - 1, false);
    }

    /** Walks to the target by keys or by taps on the pad. */
    private void walk(int target, boolean taps) {
        int[] cells = maze.cells;
        int[] way = route(cells, target, maze.columns);
        int[][] pad = {{115, 36}, {214, 154}, {115, 284}, {26, 154}};
        while (maze.position != target && maze.cells == cells) {
            if (DCChips.inMessage) {
                Host.key(53);
                continue;
            }
            int from = maze.position;
            int side = 0;
            int[] next = {from - maze.columns, from + 1, from + maze.columns, from - 1};
            while ((cells[from] & 1 << side) == 0 || way[next[side]] != way[from] - 1) {
                side++;
            }
            if (taps) {
                tap(pad[side][0], pad[side][1]);
            } else {
                hold(new int[]{50, 54, 56, 52}[side]);
            }
            assertTrue("a step from " + from, maze.position != from || maze.cells != cells || DCChips.inMessage);
        }
    }

    /** The distance of every cell from the start; -1 where it is not reached. */
    private static int[] route(int[] cells, int start, int columns) {
        int[] way = new int[cells.length];
        Arrays.fill(way, -1);
        int[] queue = new int[cells.length];
        int tail = 1;
        queue[0] = start;
        way[start] = 0;
        for (int head = 0; head < tail; head++) {
            int cell = queue[head];
            int[] next = {cell - columns, cell + 1, cell + columns, cell - 1};
            for (int side = 0; side < 4; side++) {
                if ((cells[cell] & 1 << side) != 0 && way[next[side]] < 0) {
                    way[next[side]] = way[cell] + 1;
                    queue[tail++] = next[side];
                }
            }
        }
        return way;
    }

    /** Presses and releases a key, each seen by a frame of play. */
    private static void hold(int key) {
        Host.press(key);
        played();
        Host.release(key);
        played();
    }

    private static void tap(int x, int y) {
        GameBase.canvas.pointerPressed(x, y);
        played();
        GameBase.canvas.pointerReleased(x, y);
        played();
    }

    private static void played() {
        Host.until("a frame of play", () -> !GameMode.inputPending || DCChips.inMessage || DCChips.mode != 3, 2000);
    }
}
