/*
 * Listens to the emulator's messages and opens the main menu's portal item twice. The first time
 * it is left with the right soft key. The second time fire confirms it, and the emulator then
 * reports a request to open GameCanvas.portalUrl. The game must still take input afterwards.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    @Test
    public void portalItemAsksThenHandsTheAddressToThePhone() {
        // A copy-on-write list, as the listener may be called on a thread other than the test's
        // while the loop below reads it.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        GameDriver.start();
        GameDriver.toMenu();
        assertEquals(GameScreen.getText(1), GameScreen.extraItemLabel);
        GameDriver.mark();
        GameDriver.select(3);
        GameDriver.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        GameDriver.must(6);
        GameDriver.select(3);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.must(6);
        // Waits up to 50 × 20 ms, a second, for the first message.
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            GameDriver.sleep(20);
        }
        assertNotNull(GameCanvas.portalUrl);
        assertEquals("[MIDlet requests that the device handle the following URL: " + GameCanvas.portalUrl + "]", messages.toString());
        GameDriver.trail(6, 19, 6, 19, 6);
        // Up to five presses down must move the selection off item 0, which shows the menu still
        // reacts.
        for (int i = 0; i < 5 && GameScreen.selection == 0; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertNotEquals("the game goes on after the portal", 0, GameScreen.selection);
    }
}
