/*
 * Saves progress at level 6 and opens the level select. It checks two groups, with four levels in
 * the first and two in the second, then plays level 6 from there, finishes it and goes back to the
 * main menu with the progress still at 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void levelsUpToProgressPlayedThenBackToMenu() throws Exception {
        GameDriver.start();
        GameDriver.save(6);
        GameDriver.toMenu();
        GameDriver.mark();
        GameDriver.select(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(7);
        assertEquals(2, GameScreen.groupCount);
        assertEquals(4, GameScreen.levelsInGroup);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameScreen.groupIndex);
        assertEquals(2, GameScreen.levelsInGroup);
        // With two levels in the group, three presses down leave selection 1, the group's second
        // level, which is level 6.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(1, GameScreen.selection);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toPlay();
        assertEquals(6, StageMap.level);
        GameDriver.finishLevel();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.must(6);
        GameDriver.trail(6, 7, 25, 24, 10, 1, 11, 2, 4, 0, 6);
        // Finishing level 6 leaves the progress at the saved 6, both in StageMap.score and in the
        // record.
        assertEquals(6, StageMap.score);
        assertArrayEquals(new byte[] { 0, 0, 0, 6, 0, 0, 0, 6 }, GameDriver.record("bolt"));
    }
}
