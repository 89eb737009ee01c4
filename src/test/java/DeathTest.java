/*
 * Starts a new game and kills the hero twice through lastHit, then answers the retry question (18)
 * both ways. FIRE retries at the spawn point with full health and counts one retry. DOWN then FIRE
 * goes through state 0 to the main menu (6).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    // A hit that takes the hero's last health, once he no longer blinks: he dies (11) while play (2) goes on, then
    // the retry question (18)
    static void lastHit(Player2 hero) {
        assertTrue(GameDriver.until(() -> hero.blinkTimer == 0, 3000));
        GameDriver.mark();
        hero.takeDamage(hero.health, 1);
        for (int i = 0; i < 100 && hero.state != 11; i++) {
            GameDriver.sleep(10);
        }
        assertEquals(11, hero.state);
        assertFalse(hero.alive);
        GameDriver.must(18);
        assertTrue(GameScreen.frameCount >= 14 && GameScreen.frameCount <= 17);
    }

    @Test
    public void dyingThenRetryAtStartOrMainMenu() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.newGame();
        Player2 hero = GameDriver.stage().hero;
        lastHit(hero);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(2);
        GameDriver.trail(2, 18, 2);
        assertEquals(hero.spawnX, hero.posX);
        assertEquals(hero.spawnY, hero.posY);
        assertEquals(hero.maxHealth, hero.health);
        assertTrue(hero.alive);
        assertEquals(1, GameScreen.retries);
        lastHit(hero);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.must(6);
        // The trail lists every state since mark: play after the second death, the question, state
        // 0, then the menu.
        GameDriver.trail(2, 18, 0, 6);
    }
}
