/*
 * With level 5 saved, the main menu's second item is Continue (text 33). Choosing it passes
 * through the load states to play (2) in level 5 at row 1, column 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void mainMenuResumesTheSavedLevel() throws Exception {
        GameDriver.start();
        GameDriver.save(5);
        GameDriver.toMenu();
        assertEquals("Continue shown", 33, GameScreen.mainMenuItems[1]);
        GameDriver.select(1);
        GameDriver.mark();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toPlay();
        GameDriver.trail(6, 25, 24, 10, 1, 11, 2);
        assertEquals(5, StageMap.level);
        assertEquals(1, GameDriver.stage().row);
        assertEquals(0, GameDriver.stage().col);
    }
}
