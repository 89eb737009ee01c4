/*
 * With sound on, hiding the canvas in the main menu stops the sound, and showing it restarts sound
 * 1 once the loop clears resuming. In play, hiding moves to state 5 without sound; FIRE while
 * hidden changes nothing and playTicks stay, and after showing only FIRE returns to play (2) with
 * the level's music.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hiddenStopsSoundAndPausesPlayShownResumes() {
        GameDriver.start();
        GameDriver.toMenu(0, true);
        GameCanvas canvas = GMIDlet.gameCanvas;
        canvas.hideNotify();
        GameDriver.assertSound(-1);
        canvas.showNotify();
        GameDriver.until(() -> !canvas.resuming, 3000); // the game's next loop resumes
        GameDriver.assertSound(1);
        GameDriver.newGame();
        GameDriver.mark();
        canvas.hideNotify();
        assertEquals(5, GameScreen.state);
        GameDriver.assertSound(-1);
        int ticks = GameScreen.playTicks;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameScreen.state);
        canvas.showNotify();
        GameDriver.until(() -> !canvas.resuming, 3000); // the game's next loop resumes
        GameDriver.assertSound(-1);
        assertEquals(ticks, GameScreen.playTicks);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(2);
        GameDriver.assertSound(Formation.levelMusic[1]);
        GameDriver.trail(2, 5, 2);
    }
}
