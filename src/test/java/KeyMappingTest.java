/*
 * Runs in name order: a_ needs the splash still shown and hides the canvas so no tick reads
 * keyState between a press and its check, then shows it again for b_. b_ moves to the main menu
 * and types a key sequence broken by a 9, after which the cheat must still be off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// GameCanvas.keyPressed/keyReleased: the keypad codes and their keyState bits; a wrong key in the menu combination
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyMappingTest {
    // code, bit
    private static final int[][] KEYS = { { -1, 2 }, { -2, 128 }, { -5, 8 }, { -6, 32 }, { -20, 256 }, { -21, 1024 },
            { -22, 2048 }, { '0', 512 }, { '1', 1 }, { '2', 2 }, { '3', 4 }, { '4', 128 }, { '5', 256 }, { '6', 8 },
            { '7', 64 }, { '8', 32 }, { '9', 16 }, { '*', 4096 }, { '#', 8192 } };

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    @Test
    public void a_eachCodeSetsAndClearsItsBit() {
        GameCanvas.hidden = true; // the splash waits: no tick reads the keys
        GameDriver.sleep(200);
        for (int[] key : KEYS) {
            // clearKeys starts each code from keyState 0, so the bit asserted is that code's
            // alone; codes may share one, as UP and '2' both set 2.
            GameCanvas.clearKeys();
            GMIDlet.gameCanvas.keyPressed(key[0]);
            assertEquals("pressed " + key[0], key[1], GameCanvas.keyState);
            GMIDlet.gameCanvas.keyReleased(key[0]);
            assertEquals("released " + key[0], 0, GameCanvas.keyState);
        }
        GameCanvas.hidden = false;
    }

    @Test
    public void b_wrongKeyStartsTheCombinationOver() {
        GameDriver.toMenu();
        GameDriver.press('*', '#', '3', '6', '6');
        GameDriver.press('9');
        GameDriver.press('7', '2', '8', '7', '#');
        assertFalse(GameCanvas.cheatActivated);
    }
}
