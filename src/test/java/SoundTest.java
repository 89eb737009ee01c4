/*
 * Follows which sound plays. The menu sound (1) plays after the start and stops while the options'
 * sound setting is changed. The level's music plays in a new game and is silent in the pause menu.
 * After the pause menu's sound item is changed, play resumes once silent and once with the music
 * again.
 */
import org.junit.Test;

public class SoundTest {
    @Test
    public void startQuestionOptionsAndPauseMenu() {
        GameDriver.start();
        GameDriver.toMenu(0, true);
        GameDriver.assertSound(1);
        GameDriver.select(4);
        // Fire twice on item 4 reaches screen 31 with no sound; one more fire brings sound 1 back.
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.must(31);
        GameDriver.assertSound(-1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertSound(1);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.newGame();
        GameDriver.assertSound(Formation.levelMusic[1]);
        // Each round changes pause item 2 again: play resumes silent the first time and with the
        // level's music the second.
        for (int sound : new int[] { -1, Formation.levelMusic[1] }) {
            GameDriver.press(GameDriver.SOFT_LEFT);
            GameDriver.must(5);
            GameDriver.assertSound(-1);
            GameDriver.select(2);
            GameDriver.press(GameDriver.FIRE, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
            GameDriver.must(2);
            GameDriver.assertSound(sound);
        }
    }
}
