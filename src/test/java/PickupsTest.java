/*
 * Drives the hero in level 1 by placing him with GameDriver.put. A bone adds score and combo, and
 * a checkpoint restores full health and becomes the respawn point. A walker and spikes each take
 * 10 health and push him away, a pad launches him upward, and a fall into a pit kills him so that
 * fire respawns him at the checkpoint. In level 3 the combo item's countdown is measured with and
 * without the slow-motion item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PickupsTest {
    static Player2 hero;

    static void take(Actor item) {
        // Positions are 16.16 fixed point, so >> 16 gives the pixel that put takes.
        GameDriver.put(item.posX >> 16, item.posY >> 16);
    }

    // A hit of 10 while the key is held (0: none): the hero hurt (12), pushed the given way, blinking until it ends
    static void hurt(int health, int way, int key) {
        if (key != 0) {
            GameDriver.down(key);
        }
        // Waits up to 1.5 s for state 12 and releases the key before the assertion, so a missed
        // hit does not leave the key held.
        boolean hit = GameDriver.until(() -> hero.state == 12, 1500);
        GameDriver.up(key);
        assertTrue(hit);
        assertEquals(health - 10, hero.health);
        assertEquals(way, Integer.signum(hero.velocityX));
        assertTrue(hero.blinkTimer > 20);
        // Both the blinking and state 12 must be over within 2.5 s.
        assertTrue(GameDriver.until(() -> hero.blinkTimer == 0 && hero.state == 1, 2500));
    }

    @Test
    public void pickupsHazardsCheckpointAndSlowMotion() {
        GameDriver.startInLevel(1);
        StageMap stage = GameDriver.stage();
        hero = stage.hero;
        Actor bone = GameDriver.find(2, 0);
        take(bone);
        assertTrue(GameDriver.until(() -> !bone.visible, 1000));
        assertEquals(1, hero.score);
        assertEquals(1, hero.combo);

        Actor checkpoint = GameDriver.find(2, 1);
        hero.health = 30;
        take(checkpoint);
        assertTrue(GameDriver.until(() -> hero.checkpointX == checkpoint.posX, 1000));
        assertEquals(hero.maxHealth, hero.health);

        Actor walker = GameDriver.find(1, 1);
        assertTrue(GameDriver.until(() -> hero.blinkTimer == 0, 2000));
        // Placed 12 px right of the walker, so the push is to the right (+1).
        GameDriver.put((walker.posX >> 16) + 12, walker.posY >> 16);
        hurt(hero.maxHealth, 1, 0);
        int spikes = 0;
        // Tiles are scanned in row-major order for the first one whose flags have bit 8 set, the
        // spike tile.
        while ((stage.tileFlags[stage.tiles[spikes] & 0xFF] & 8) == 0) {
            spikes++;
        }
        // Column is index % width and row is index / width. The hero stands 10 px left of that
        // tile, one row lower, and walks right into it, so he is pushed left. E.g. index 130 in a
        // map 100 wide gives column 30, row 1, and a put at (470, 32).
        GameDriver.put((spikes % stage.widthTiles) * 16 - 10, (spikes / stage.widthTiles + 1) * 16);
        hurt(hero.maxHealth - 10, -1, GameDriver.RIGHT);

        Actor pad = GameDriver.find(6, 0);
        GameDriver.put(pad.posX >> 16, (pad.posY >> 16) + 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        int y = hero.posY;
        // Up is held while he stands on the pad until the pad reaches state 4. He must then rise
        // more than 90 px within a second.
        assertTrue(GameDriver.holdUntil(GameDriver.UP, () -> pad.state == 4, 1000));
        assertTrue(GameDriver.until(() -> hero.posY < y - (90 << 16), 1000));

        int pit = 0;
        // Finds the first column that is empty in every row. A non-zero tile moves on to the next
        // column, and r = -1 restarts the row scan at 0 after r++.
        for (int r = 0; r < stage.heightTiles; r++) {
            if (stage.tiles[r * stage.widthTiles + pit] != 0) {
                pit++;
                r = -1;
            }
        }
        GameDriver.mark();
        // Dropped in the middle of that column at y 0, he falls through the level to state 18 and
        // is no longer alive.
        GameDriver.put(pit * 16 + 8, 0);
        GameDriver.must(18);
        assertFalse(hero.alive);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(2);
        GameDriver.trail(2, 18, 2);
        assertEquals(checkpoint.posX, hero.posX);

        GameDriver.switchLevel(3);
        stage = GameDriver.stage();
        hero = stage.hero;
        AwardItem combo = (AwardItem) GameDriver.find(2, 4);
        // The combo item must be updating before it is taken.
        assertTrue(GameDriver.until(() -> combo.updating, 1500));
        take(combo);
        assertTrue(GameDriver.until(() -> !combo.visible, 1000));
        assertEquals(20, hero.combo);
        int normal = countdown(combo);
        AwardItem slow = (AwardItem) GameDriver.find(2, 6);
        take(slow);
        assertTrue(GameDriver.until(() -> AwardItem.collected, 1000));
        assertTrue(stage.animate);
        int slowed = countdown(combo);
        // Slow motion must cut the count to under a third: a normal count of 20 allows 6 at most.
        assertTrue(normal + " " + slowed, slowed * 3 < normal);
        slow.subType2 = 10; // it would last 15 s
        // Once the effect ends, animate is off and the countdown is back within 2 of the normal
        // count.
        assertTrue(GameDriver.until(() -> !AwardItem.collected, 2000));
        assertFalse(stage.animate);
        assertEquals(normal, countdown(combo), 2);
    }

    // How far the hidden combo item counts down to its return in twenty ticks of play (a second)
    static int countdown(AwardItem combo) {
        // subType2 is read before and after twenty play ticks. The wait gives up after a second of
        // real time, so a stalled game yields a smaller count.
        int ticks = GameScreen.playTicks + 20, before = combo.subType2;
        GameDriver.until(() -> GameScreen.playTicks >= ticks, 1000);
        return before - combo.subType2;
    }
}
