/*
 * Runs the hero through level 2. Running right scrolls the camera, down crouches and shows
 * portrait 1, right while crouched crawls, and up stands again. Up, 3 and 1 jump straight, right
 * and left. Fire then dashes him into a crate. With the combo set to 20, holding 0 fires a wave
 * along the ground. Finally, the first tile flagged 4 that isSolid accepts on a side is used to
 * hang from a ledge, climb up and drop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    static Player2 hero;

    // Jumps with the key: the hero rises 40 px or more and lands again; returns how far across he went
    static int jump(int key) {
        int y = hero.posY, x = hero.posX;
        assertTrue(GameDriver.holdUntil(key, () -> hero.posY < y - (40 << 16), 1500));
        assertTrue(GameDriver.until(() -> hero.state == 1, 2000));
        // Positive means right, in 16.16 fixed point.
        return hero.posX - x;
    }

    @Test
    public void runCrawlJumpDashBarkWaveAndLedge() {
        GameDriver.startInLevel(2);
        StageMap stage = GameDriver.stage();
        GameScreen screen = GameDriver.screen();
        hero = stage.hero;
        int x = hero.posX;
        // Right is held until he runs (state 3) and is more than 100 px past where he was.
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> hero.state == 3 && hero.posX > x + (100 << 16), 3000));
        // sx is his x on screen, his world pixel less cameraX; it must lie inside the view, and
        // the camera must have moved.
        int sx = (hero.posX >> 16) - stage.cameraX;
        assertTrue(stage.cameraX > 0 && sx > 0 && sx < stage.viewWidth);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, hero.state);
        assertEquals(1, screen.shownPortrait);
        int crouched = hero.posX;
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> hero.state == 4 && hero.posX > crouched + (8 << 16), 1500));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, hero.state);
        assertEquals(0, screen.shownPortrait);
        // Up alone leaves x unchanged; 3 goes right and 1 goes left.
        assertEquals(0, jump(GameDriver.UP));
        assertTrue(jump(GameDriver.KEY_3) > 0);
        assertTrue(jump(GameDriver.KEY_1) < 0);

        AwardSprite crate = (AwardSprite) GameDriver.find(7, 33);
        // Placed 60 px behind the crate on the side he faces from: facing 1 with the crate at x
        // 400 puts him at 340.
        GameDriver.put((crate.posX >> 16) - 60 * hero.facing, crate.posY >> 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        GameDriver.press(GameDriver.FIRE);
        // Shift binds lower than *, so this is (facing * 8) << 16, a dash of 8 px a tick the way
        // he faces.
        assertTrue(GameDriver.until(() -> hero.state == 16 && hero.velocityX == hero.facing * 8 << 16, 1000));
        assertTrue(GameDriver.until(() -> crate.state == 4 && !crate.updating, 1000));
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));

        // A tap of 0 with no combo leaves the wave off.
        GameDriver.press(GameDriver.KEY_0);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        assertFalse(hero.waveActive);
        hero.combo = 20;
        hero.score = 7;
        assertTrue(GameDriver.until(() -> screen.shownPower == 20 && screen.shownScore == 7 && screen.shownHealth == hero.health, 500));
        // Holding 0 with a full combo reaches state 21, starts the wave and spends the combo.
        assertTrue(GameDriver.holdUntil(GameDriver.KEY_0, () -> hero.state == 21, 3000));
        assertTrue(hero.waveActive);
        assertEquals(0, hero.combo);
        int feet = hero.posY >> 16;
        Background[] shot = { null };
        assertTrue(GameDriver.until(() -> {
            for (Background b : stage.bullets) {
                // A bullet of subtype 1 moving 6 px a tick the way he faces, within 15 px of his
                // feet in height. It must get more than 40 px away from him.
                if (b.subType == 1 && b.velX == hero.facing * 6 << 16 && Math.abs((b.posY >> 16) - feet) <= 15) {
                    shot[0] = b;
                }
            }
            return shot[0] != null && Math.abs(shot[0].posX - hero.posX) > 40 << 16;
        }, 1000));
        assertTrue(GameDriver.until(() -> screen.shownPower == 0, 500));

        // Every cell and both sides are scanned, and the first match is tried; the test ends
        // there.
        for (int r = 0; r < stage.heightTiles; r++) {
            for (int c = 0; c < stage.widthTiles; c++) {
                for (int side = -1; side <= 1; side += 2) {
                    if ((stage.tileFlags[stage.tiles[r * stage.widthTiles + c] & 0xFF] & 4) != 0 && stage.isSolid(c, r, side)) {
                        ledge(c, r, side);
                        return;
                    }
                }
            }
        }
        fail("no ledge corner");
    }

    // Walks off the ledge corner (its open side away from side): hangs, climbs back with up, hangs again and drops with down
    static void ledge(int c, int r, int side) {
        // He walks away from side, so when he hangs (state 9) he must have turned back to face
        // side.
        int key = side == 1 ? GameDriver.LEFT : GameDriver.RIGHT;
        GameDriver.put(c * 16 + 8, r * 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        assertTrue(GameDriver.holdUntil(key, () -> hero.state == 9, 1500));
        assertEquals(side, hero.facing);
        GameDriver.press(GameDriver.UP);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        // Climbing up puts his feet on the tile's top edge, r * 16.
        assertEquals(r * 16, hero.posY >> 16);
        assertTrue(GameDriver.holdUntil(key, () -> hero.state == 9, 1500));
        GameDriver.press(GameDriver.DOWN);
        assertTrue(GameDriver.until(() -> hero.state == 1, 2000));
        assertTrue(hero.posY >> 16 > r * 16);
        // >> 20 is >> 16 and then / 16, the tile column. The row is that of the pixel above his
        // feet, and its flags must be 0.
        assertEquals("he drops in the open", 0, GameDriver.flags(hero.posX >> 20, (hero.posY >> 16) - 1 >> 4));
    }
}
