import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// WrappedText.wrapLines and getTextHeight with the game's text font
public class WrappedTextTest {
    private static WrappedText font;

    @BeforeClass
    public static void start() {
        GameDriver.start();
        GameDriver.must(29); // the splash ends by itself; the texts are loaded
        font = GameScreen.textFont;
    }

    private static String[] wrap(String text, int width) {
        return font.wrapLines(text, width);
    }

    @Test
    public void breaksAtSpacesWithinTheWidth() {
        int width = font.measureWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd", "e" }, wrap("aaa bbb ccc ddd e", width));
        assertEquals(3 * font.getFontHeight(), font.getTextHeight("aaa bbb ccc ddd e", width));
    }

    @Test
    public void caretForcesABreak() {
        assertArrayEquals(new String[] { "aaa", "bbb ccc" }, wrap("aaa^bbb ccc", 1000));
    }

    @Test
    public void emptyLineBetweenTwoCarets() {
        assertArrayEquals(new String[] { "aaa", "", "bbb" }, wrap("aaa^^bbb", 1000));
        assertEquals(3 * font.getFontHeight(), font.getTextHeight("aaa^^bbb", 1000));
    }

    @Test
    public void longWordStandsAlone() {
        int width = font.measureWidth("verylongword") / 2;
        assertArrayEquals(new String[] { "a b", "verylongword" }, wrap("a b verylongword", width));
    }
}
