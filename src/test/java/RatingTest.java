/*
 * Sets the time, items and retries, then paints the statistics screen once into a Graphics stub.
 * The stub keeps only the strings that match texts 19 to 23, so the test sees which rating is
 * drawn. The level is started first so that the stage, its hero and its targets exist.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

// The statistics screen (4): the rating GameScreen.paint draws from time, score and retries
public class RatingTest {
    @BeforeClass
    public static void start() {
        GameDriver.startInLevel(1);
        GameCanvas.hidden = true; // the test paints the screen itself
        GameDriver.sleep(200);
        // The statistics screen is set directly, so no end of level is played.
        GameScreen.setState(4);
    }

    // The rating text (19 .. 23, 20 points each) drawn by one paint of the statistics screen
    private static String ratingDrawn(int seconds, int items, int retries) {
        GameDriver.stage().hero.score = items;
        // 20 ticks of play make a second.
        GameScreen.playTicks = seconds * 20;
        GameScreen.retries = retries;
        GameScreen.timer = 20; // the rating blinks: shown while timer % 50 > 10
        List<String> drawn = new ArrayList<String>();
        GameDriver.screen().paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                // Only these five texts are kept, so exactly one rating must be drawn per paint.
                for (int id = 19; id <= 23; id++) {
                    if (text.equals(GameScreen.getText(id))) {
                        drawn.add(text);
                    }
                }
            }
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void setClip(int x, int y, int w, int h) {}
        });
        assertEquals(1, drawn.size());
        return drawn.get(0);
    }

    @Test
    public void ratingPicksItsShareOfTheTexts() {
        int level = StageMap.level;
        // Ten times the level's time and retry targets, with no items, gives the lowest rating,
        // text 19.
        assertEquals(GameScreen.getText(19), ratingDrawn(10 * Formation.timeTarget[level], 0, 10 * Formation.retryTarget[level]));
        // At 20 points a text, 60 points gives 19 + 60 / 20 = 22, and collecting every object
        // gives 90, so 19 + 4 = 23.
        assertEquals(GameScreen.getText(22), ratingDrawn(5, 1, 0)); // 25 + 35
        assertEquals(GameScreen.getText(23), ratingDrawn(5, GameDriver.stage().objsLength, 0)); // 25 + 30 + 35
    }
}
