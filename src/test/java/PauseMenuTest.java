import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void resumeHelpQuestionsAndRestart() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.newGame();
        GameDriver.mark();
        // Soft left opens the pause menu (5), and fire on its first item resumes play (2).
        GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.FIRE);
        GameDriver.must(2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.select(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(21);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Exit, Main menu and Restart level, each answered No
        for (int item : new int[] { 5, 4, 1 }) {
            GameDriver.select(item);
            GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
            GameDriver.must(5);
        }
        GameDriver.select(1);
        // Up before fire picks the other answer, so the level restarts through states 25 and 24.
        GameDriver.press(GameDriver.FIRE, GameDriver.UP, GameDriver.FIRE);
        GameDriver.must(24);
        assertEquals(1, StageMap.level);
        GameDriver.trail(2, 5, 2, 5, 21, 5, 15, 5, 16, 5, 17, 5, 17, 25, 24);
    }
}
