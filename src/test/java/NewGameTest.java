/*
 * With a save at progress 3, a new game first asks whether to overwrite it. Fire alone returns to
 * the menu with progress 3 kept. Up then fire goes on to the cutscene, its dialogue and play at
 * level 1, with the record reset to level 1 and progress 1.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NewGameTest {
    static String t(int id) {
        return GameScreen.getText(id);
    }

    @Test
    public void overwriteQuestionCutsceneDialogueToPlay() throws Exception {
        GameDriver.start();
        GameDriver.save(3);
        GameDriver.toMenu();
        GameDriver.mark();
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.must(6);
        assertEquals(3, StageMap.score);
        GameDriver.press(GameDriver.FIRE, GameDriver.UP, GameDriver.FIRE);
        GameDriver.must(24);
        // The pages the cutscene shows, the first one empty; two texts on one page are expected
        // joined with "|".
        List<String> expected = Arrays.asList("", t(84), t(85), t(36) + "|" + t(37), t(38) + "|" + t(39));
        assertEquals(expected, GameDriver.pages());
        GameDriver.must(11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(2);
        GameDriver.trail(6, 14, 6, 14, 25, 24, 10, 1, 11, 2);
        assertEquals(1, StageMap.level);
        assertNotNull(GameDriver.stage().hero);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1 }, GameDriver.record("bolt"));
    }
}
