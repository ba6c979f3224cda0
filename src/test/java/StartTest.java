/*
 * Drives one launch of the MIDlet from the first prompt to its end, checking the settings chosen
 * at start, the main menu's texts in order, and that quitting needs a yes after a no has returned
 * to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * Loading, the sound question answered yes, splash and intro skipped by a key,
     * the main menu and its entries, and the quit question: no returns, yes ends the MIDlet.
     */
    @Test
    public void startsToTheMainMenuAndQuits() throws Exception {
        Host.launch();
        // Command 2 answers the sound question yes, which the splash then shows as sound level and
        // vibration both at 3.
        Host.command(2);
        Host.until("the splash", () -> DCChips.mode == 2, 5000);
        assertEquals(3, Platform.getSoundLevel());
        assertEquals(3, Platform.getVibration());
        Host.key(53);
        // The one-second bound shows that key 53 skips the splash rather than waiting it out.
        Host.until("the splash skipped", () -> DCChips.mode != 2, 1000);
        Host.until("the intro", () -> DCChips.mode == 8, 5000);
        Host.key(53);
        Host.until("the intro skipped", () -> DCChips.mode != 8, 1000);
        Host.until("the main menu", () -> Host.screenIs(2), 20000);
        Field texts = MenuScreen.class.getDeclaredField("texts");
        texts.setAccessible(true);
        String[] entries = (String[]) texts.get(((MenuScreen[]) Host.get("screens"))[2]);
        // String ids of the ten main-menu entries in order; -1 marks an entry whose text must be
        // null, and no entry may be empty.
        int[] ids = {503, 4, 42, 52, 15, 3, 7, -1, -1, 53};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i] < 0 ? null : Platform.getString(ids[i]), entries[i]);
            assertNotEquals("", entries[i]);
        }

        Host.command(6);
        Host.until("the quit question", () -> Host.screenIs(3), 5000);
        Host.command(7);
        Host.until("the main menu again", () -> Host.screenIs(2), 5000);
        Host.command(6);
        Host.until("the quit question again", () -> Host.screenIs(3), 5000);
        // Taken before the yes, since afterwards MIDletBridge reports another current MIDlet;
        // quitRequested is read from this instance.
        GameBase game = GameBase.getInstance();
        Host.command(2);
        Host.until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        assertEquals(true, game.quitRequested);
    }
}
