/*
 * Starts with the language at place 1, de, and checks the current language code, five texts
 * against that language's text file and the bolt_g record {1, 1}; then changes the language from
 * main menu item 4 and checks the same for en with record {0, 1}.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {
    // Text id of /text__<lang>.txt as RESOURCES.md gives the format
    static String text(String lang, int id) throws Exception {
        DataInputStream in = new DataInputStream(LanguageTest.class.getResourceAsStream("/text__" + lang + ".txt"));
        String text = null;
        // Reads the strings in order, skipping a short before string 0 and string 8; id 4 reads
        // five strings after one short.
        for (int n = 0; n <= id; n++) {
            if (n == 0 || n == 8) {
                in.readShort();
            }
            text = in.readUTF();
        }
        in.close();
        return text;
    }

    static void assertLanguage(String lang, int index) throws Exception {
        assertEquals(lang, GameCanvas.languages[GameCanvas.currentLanguage]);
        for (int id : new int[] { 4, 32, 118, 120, 159 }) {
            assertEquals(text(lang, id), GameScreen.getText(id));
        }
        assertArrayEquals(new byte[] { (byte) index, 1 }, GameDriver.record("bolt_g"));
    }

    @Test
    public void chosenAtStartAndChangedInOptions() throws Exception {
        GameDriver.start();
        GameDriver.toMenu(1, false);
        assertEquals(2, GameCanvas.languageCount);
        assertLanguage("de", 1);
        GameDriver.select(4);
        GameDriver.press(GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.must(31);
        assertLanguage("en", 0);
    }
}
