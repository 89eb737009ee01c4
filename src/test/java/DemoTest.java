/*
 * In demo mode with the level limit set to 1, finishing level 1 and pressing FIRE stops at state
 * 23 instead of the next level. SOFT_RIGHT there ends the MIDlet, and the trail lists every state
 * from the start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest {
    @Test
    public void noticeLevelLimitAndDemoEnd() {
        GameDriver.start();
        GameCanvas.demoMode = true;
        GameDriver.toMenu();
        assertTrue(GameScreen.demoLimited);
        GameScreen.demoLevelLimit = 1;
        GameDriver.newGame();
        GameDriver.finishLevel();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(23);
        assertEquals(1, StageMap.level);
        GameDriver.down(GameDriver.SOFT_RIGHT);
        GameDriver.assertEnded();
        GameDriver.trail(8, 0, 29, 28, 13, 9, 20, 6, 25, 24, 10, 1, 11, 2, 4, 23);
    }
}
