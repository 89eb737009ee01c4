/*
 * Plays the first level to its goal by holding the hero on the first AwardItem of subtype 3. It
 * then checks the end of the level: its sound, the statistics screen with a play timer that no
 * longer runs, the save record, and the move to level 2 after fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelCompleteTest {
    @Test
    public void bannerStatisticsSaveAndNextLevel() throws Exception {
        GameDriver.start();
        GameDriver.toMenu(0, true);
        GameDriver.newGame();
        StageMap stage = GameDriver.stage();
        Actor goal = null;
        for (Actor actor : stage.objects) {
            if (goal == null && actor instanceof AwardItem && actor.subType == 3) {
                goal = actor;
            }
        }
        assertNotNull("level 1 ends at a goal (AwardItem 3)", goal);
        GameDriver.mark();
        // The hero is put on the goal every 50 ms for up to 20 rounds, about a second, and the
        // loop stops as soon as the screen leaves state 2, which is play.
        for (int i = 0; i < 20 && GameScreen.state == 2; i++) {
            stage.hero.posX = goal.posX;
            stage.hero.posY = goal.posY;
            GameDriver.sleep(50);
        }
        GameDriver.must(26);
        GameDriver.sleep(200);
        GameDriver.assertSound(2);
        GameDriver.must(4);
        GameDriver.trail(2, 26, 4);
        int ticks = GameScreen.playTicks;
        assertTrue(ticks > 0);
        assertEquals(0, GameScreen.retries);
        GameDriver.sleep(300);
        // 300 ms later the tick count has not changed, so play time does not run on while the
        // statistics are shown.
        assertEquals(ticks, GameScreen.playTicks);
        // Two four-byte numbers, level then progress; both are 1 after the first level.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1 }, GameDriver.record("bolt"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(24);
        GameDriver.trail(4, 25, 24);
        assertEquals(2, StageMap.level);
        // After fire the record holds level 2 and progress 2.
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 0, 0, 0, 2 }, GameDriver.record("bolt"));
    }
}
