/*
 * From the main menu, SOFT_RIGHT opens the exit question (15), and FIRE returns to the menu (6)
 * with the MIDlet still running. SOFT_RIGHT, UP and FIRE then confirm the exit and end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void confirmedFromMainMenuEndsTheMidlet() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.mark();
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.FIRE);
        GameDriver.must(6);
        assertTrue(GameCanvas.running);
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.UP);
        GameDriver.down(GameDriver.FIRE);
        GameDriver.assertEnded();
        GameDriver.trail(6, 15, 6, 15);
    }
}
