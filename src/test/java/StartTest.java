import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLanguageSoundIntroTitleToMainMenu() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.trail(8, 0, 29, 13, 9, 20, 6);
        List<Integer> items = new ArrayList<Integer>();
        for (int item : GameScreen.mainMenuItems) {
            if ((item & 0x4000) == 0) {
                items.add(item);
            }
        }
        // New game, Select level, the portal item, Options, Extras; no Continue without a saved game
        assertEquals(Arrays.asList(32, 34, 160, 2, 6), items);
        assertEquals("English", GameScreen.getText(4));
        assertNotNull(GameScreen.titleImage);
    }
}
