import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game of blackjack.
 */
public class ClassicMode extends GameMode {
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
