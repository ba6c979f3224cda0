import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game of the maze.
 */
public class MazeMode extends GameMode {
    public static int[][] firstVariantGoals = new int[6][6];
    public static int[][] secondVariantGoals = new int[6][6];
    public static int secondVariantLimit;
    public static int[][][] variantTargets = new int[3][6][1];
    public static int[] tipKeys = {0};
    public static Menu pauseMenu = new Menu();
    public static boolean hudHidden;

    public void activate() {
    }

    public void loadStep(int step) {
    }

    public void resetProgress() {
    }

    public void loadExtras() {
    }

    public void paintScene(Graphics g) {
    }

    public void save(DataOutputStream out) {
    }

    public void load(DataInputStream in) {
    }

    public void setLevel(int level) {
    }

    public int getLevel() {
        return 0;
    }

    public int getBestScore(int variant) {
        return 0;
    }

    public void selectVariant(int variant) {
    }

    public void restart() {
    }

    public int getLoadSteps() {
        return 1;
    }

    public int[] getStats() {
        return new int[5];
    }

    public String getSummary() {
        return "";
    }

    public int tick(int msec) {
        return 0;
    }
}
