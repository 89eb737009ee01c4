/*
 * Resumes from a save at group groups − 1, then finishes that level and level groups. FIRE then
 * leads to state 24, which pages through texts 108 to 110, and to state 22 with the ending
 * credits. SOFT_RIGHT returns to the main menu (6).
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EndingTest {
    @Test
    public void lastLevelThenEndingCreditsAndMenu() throws Exception {
        GameDriver.start();
        GameDriver.save(StageMap.groups - 1);
        GameDriver.toMenu();
        GameDriver.select(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toPlay();
        GameDriver.finishLevel();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toPlay();
        assertEquals(StageMap.groups, StageMap.level);
        GameDriver.finishLevel();
        GameDriver.mark();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(24);
        List<String> expected = Arrays.asList(GameScreen.getText(108), GameScreen.getText(109), GameScreen.getText(110));
        assertEquals(expected, GameDriver.pages());
        GameDriver.must(22);
        assertTrue(GameScreen.endingCredits);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.must(6);
        GameDriver.trail(4, 25, 24, 0, 22, 6);
    }
}
