/*
 * Runs level 1 tick by tick and checks three hero rules: damage with blink immunity and knockback
 * by direction, death once the view leaves him, and a retry from the checkpoint he took. With the
 * canvas hidden, only tick's explicit updates advance the game. fresh puts each test back at a
 * known start, because all the tests share one stage and one hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The hero hurt, fallen out of the view and retried at the checkpoint, in the first level
public class DamageTest {
    private static StageMap s;
    private static Player2 hero;

    @BeforeClass
    public static void start() {
        GameDriver.startInLevel(1);
        GameCanvas.hidden = true; // the test runs the game's ticks itself
        GameDriver.sleep(200);
        s = GameDriver.stage();
        hero = s.hero;
    }

    private static void tick(int n) {
        while (n-- > 0) {
            // The current key state is passed in, so a key set with GameDriver.down counts on the
            // next tick.
            GameDriver.screen().update(GameCanvas.keyState);
        }
    }

    // Back in play, alive, at the start or the checkpoint, the blink after the respawn over
    private static void fresh() {
        hero.respawn();
        hero.blinkTimer = 0;
        GameScreen.setState(2);
    }

    @Test
    public void damageHurtsBlinksAndKnocksBack() {
        fresh();
        int health = hero.health;
        // Direction −1 knocks him left. The hit also starts 30 ticks of blink, and any hit during
        // the blink changes nothing.
        hero.takeDamage(10, -1);
        assertEquals(health - 10, hero.health);
        assertEquals(12, hero.state);
        assertEquals(30, hero.blinkTimer);
        assertTrue("knocked left", hero.velocityX < 0);
        hero.takeDamage(10, 1);
        assertEquals("no damage while blinking", health - 10, hero.health);
        assertTrue(hero.velocityX < 0);
        hero.blinkTimer = 0;
        hero.takeDamage(10, 1);
        assertEquals(health - 20, hero.health);
        assertTrue("knocked right", hero.velocityX > 0);
    }

    @Test
    public void fallingOutOfTheViewKills() {
        fresh();
        tick(2);
        assertTrue(hero.alive);
        s.cameraY = s.targetY = (hero.posY >> 16) - s.viewHeight - 100; // the view left far above him
        tick(1);
        assertEquals(11, hero.state);
    }

    @Test
    public void retryStartsAtTheCheckpoint() {
        fresh();
        Actor checkpoint = null;
        for (Actor a : s.objects) {
            if (a.actorType == 2 && a.subType == 1 && checkpoint == null) {
                checkpoint = a;
            }
        }
        hero.posX = checkpoint.posX;
        hero.posY = checkpoint.posY;
        tick(2);
        assertEquals("checkpoint taken", checkpoint.posX, hero.checkpointX);
        int y = hero.checkpointY, retries = GameScreen.retries;
        hero.posX = hero.spawnX;
        hero.posY = hero.spawnY;
        // Taking his whole health kills him at the spawn point, so the retry has to move him back
        // to the checkpoint rather than leave him there.
        hero.takeDamage(hero.health, 1);
        // Capped at 100 ticks, so a death that never comes fails the assert instead of looping
        // forever.
        for (int i = 0; i < 100 && GameScreen.state == 2; i++) {
            tick(1);
        }
        assertEquals("retry question", 18, GameScreen.state);
        GameDriver.down(GameDriver.FIRE);
        tick(1);
        GameDriver.up(GameDriver.FIRE);
        assertEquals(2, GameScreen.state);
        assertEquals(checkpoint.posX, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals(hero.maxHealth, hero.health);
        assertEquals(retries + 1, GameScreen.retries);
    }
}
