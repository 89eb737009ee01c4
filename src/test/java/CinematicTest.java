/*
 * In level 5, walking right into the start trigger (actor 2, 7) moves the game to state 27 and
 * takes control from the hero. The test checks that the letterbox bars close to 16, that held keys
 * do not move him, and that after play (2) resumes he runs on his own (state 3). Placing him
 * before the stop trigger (2, 8) ends the highlight, reopens the bars and stops him, after which
 * LEFT moves him again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CinematicTest {
    @Test
    public void triggerClosesLetterboxShowsReadyAndRunsHeroUntilStop() {
        GameDriver.startInLevel(5);
        Player2 hero = GameDriver.stage().hero;
        Actor start = GameDriver.find(2, 7), stop = GameDriver.find(2, 8);
        GameDriver.put((start.posX >> 16) - 40, start.posY >> 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        GameDriver.mark();
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> GameScreen.state == 27, 2000));
        assertFalse(hero.controlEnabled);
        assertTrue(GameScreen.frameCount > 60); // the banner shows "ready" above 20, then "go"
        assertTrue(GameDriver.until(() -> StageMap.ldbx == 16, 3000)); // the bars close a pixel a tick
        int x = hero.posX;
        GameDriver.hold(GameDriver.RIGHT, 300);
        assertEquals(x, hero.posX);
        assertTrue(GameDriver.until(() -> GameScreen.state == 27 && GameScreen.frameCount <= 20, 10000)); // 80 ticks in all
        GameDriver.must(2);
        GameDriver.trail(2, 27, 2);
        assertTrue(StageMap.highlight && hero.controlEnabled);
        int running = hero.posX;
        GameDriver.hold(GameDriver.LEFT, 300);
        assertEquals(3, hero.state);
        // He gains more than 20 px to the right while LEFT is held, so the run ignores the
        // player's direction.
        assertTrue(hero.posX > running + (20 << 16));
        GameDriver.put((stop.posX >> 16) - 48, stop.posY >> 16);
        assertTrue(GameDriver.until(() -> !StageMap.highlight, 2000));
        assertTrue(GameDriver.until(() -> StageMap.ldbx == 0, 1000));
        assertTrue(GameDriver.until(() -> hero.state == 1 && hero.velocityX == 0, 1000));
        int stopped = hero.posX;
        GameDriver.sleep(200);
        assertEquals(stopped, hero.posX);
        assertTrue(GameDriver.holdUntil(GameDriver.LEFT, () -> hero.posX < stopped - (8 << 16), 1000));
    }
}
