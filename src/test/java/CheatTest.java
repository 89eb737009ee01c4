/*
 * Checks the two ways to toggle the cheat. On the main menu the ten-key combo turns
 * GameCanvas.cheatActivated on, and entering it again turns it off. In state 22, reached through
 * menu item 5, the keys #, 5, 6, * turn it on. Then, back on the menu (6) and in a new game, key 7
 * moves play (2) straight to state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    @Test
    public void menuComboAndCreditsCodeThenSevenFinishesLevel() {
        GameDriver.start();
        GameDriver.toMenu();
        int[] combo = { GameDriver.STAR, GameDriver.HASH, GameDriver.KEY_3, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.KEY_7,
                GameDriver.UP, GameDriver.DOWN, GameDriver.KEY_7, GameDriver.HASH };
        GameDriver.press(combo);
        assertTrue(GameCanvas.cheatActivated);
        GameDriver.press(combo);
        assertFalse(GameCanvas.cheatActivated);
        GameDriver.select(5);
        GameDriver.press(GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.must(22);
        GameDriver.press(GameDriver.HASH, '5', '6', GameDriver.STAR);
        assertTrue(GameCanvas.cheatActivated);
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        GameDriver.must(6);
        GameDriver.newGame();
        GameDriver.mark();
        GameDriver.press(GameDriver.KEY_7);
        GameDriver.must(4);
        GameDriver.trail(2, 4);
    }
}
