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

    // The height of the lines as drawText spaces them: the game's text font has 2 px between lines
    private static int lines(int n) {
        return n * (font.getFontHeight() + 2);
    }

    @Test
    public void breaksAtSpacesWithinTheWidth() {
        int width = font.measureWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd", "e" }, wrap("aaa bbb ccc ddd e", width));
        assertEquals(lines(3), font.getTextHeight("aaa bbb ccc ddd e", width));
    }

    @Test
    public void caretForcesABreak() {
        assertArrayEquals(new String[] { "aaa", "bbb ccc" }, wrap("aaa^bbb ccc", 1000));
        assertArrayEquals(new String[] { "aaa", "" }, wrap("aaa^ ^", 1000));
    }

    @Test
    public void emptyLineBetweenTwoCarets() {
        assertArrayEquals(new String[] { "aaa", "", "bbb" }, wrap("aaa^^bbb", 1000));
        assertEquals(lines(3), font.getTextHeight("aaa^^bbb", 1000));
    }

    @Test
    public void longWordStandsAlone() {
        int width = font.measureWidth("verylongword") / 2;
        assertArrayEquals(new String[] { "a b", "verylongword" }, wrap("a b verylongword", width));
        assertArrayEquals(new String[] { "verylongword", "a" }, wrap("verylongword a", width));
    }
}
