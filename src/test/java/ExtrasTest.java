/*
 * From the main menu, item 5 and two FIREs reach state 21, whose help pages must hold texts 139 to
 * 146, and one more FIRE leaves frameCount at 1. SOFT_RIGHT, DOWN, FIRE reach state 22, whose
 * lines must show the built JAD's version with no % left; two SOFT_RIGHTs then return to the main
 * menu (6).
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ExtrasTest {
    @Test
    public void helpPagesAndCreditsWithVersion() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.mark();
        GameDriver.select(5);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.must(21);
        String help = String.join("", GameScreen.helpPages).replace('^', ' ');
        for (int topic = 139; topic <= 146; topic++) {
            assertTrue(help.contains(GameScreen.getText(topic)));
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameScreen.frameCount);
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.must(22);
        String version = null;
        for (String line : Files.readAllLines(Paths.get("target/bolt.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                // 15 is the length of "MIDlet-Version:", so only the value is kept.
                version = line.substring(15).trim();
            }
        }
        String credits = GameDriver.joined(GameScreen.dialogLines);
        assertTrue(credits, credits.contains(version) && !credits.contains("%"));
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        GameDriver.must(6);
        GameDriver.trail(6, 30, 21, 30, 22, 30, 6);
    }
}
