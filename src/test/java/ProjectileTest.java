/*
 * Uses the first slot of StageMap.shrapnel as a projectile in level 1 and advances it with its own
 * update calls. It checks that computeTrajectory rejects a far target and aims a thrown projectile
 * through a near one. A projectile flying out of the level must free and unregister its slot, and
 * one that hits a solid tile must break. Shooters and bosses in levels 2 to 4 must launch nothing
 * when every slot is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// Background: thrown trajectories, flight, the hit and the freed slot, in the first level
public class ProjectileTest {
    private static StageMap s;

    @BeforeClass
    public static void start() {
        GameDriver.startInLevel(1);
        GameCanvas.hidden = true; // the test moves the projectiles itself
        GameDriver.sleep(200);
        s = GameDriver.stage();
    }

    // The first empty cell for which the test holds: {column, row}
    private static int[] find(java.util.function.BiPredicate<Integer, Integer> test) {
        // Rows from the top, columns left to right; a cell counts as empty when its flags are 0.
        for (int r = 0; r < s.heightTiles; r++) {
            for (int c = 0; c < s.widthTiles; c++) {
                if (GameDriver.flags(c, r) == 0 && test.test(c, r)) {
                    return new int[] { c, r };
                }
            }
        }
        throw new AssertionError("no such place in level " + StageMap.level);
    }

    private static Background launch(int type, int[] cell, int dir) {
        // The effects are cleared, then slot 0 is launched at the cell's centre: cell (3, 5) gives
        // (56, 88).
        s.deactivateEffects();
        Background p = s.shrapnel[0];
        p.launch((short) type, cell[0] * 16 + 8, cell[1] * 16 + 8, dir);
        return p;
    }

    // With every slot taken (by hands, which stay), a firing shooter or boss launches nothing and ends its attack
    @Test
    public void firingWithEverySlotTakenLaunchesNothing() throws Exception {
        try {
            for (int level : new int[] { 2, 3, 4 }) {
                s.loadStage(level);
                GameScreen.spriteBank.load();
                for (Background slot : s.shrapnel) {
                    // Each slot is launched as subtype 9 at (0, 0), so none is free.
                    slot.launch((short) 9, 0, 0, 1);
                }
                for (Actor a : s.objects) {
                    // && binds before ||, so this is a HumanEnemy other than subtypes 1 and 5, or
                    // any Boss.
                    if (a instanceof HumanEnemy && a.subType != 1 && a.subType != 5 || a instanceof Boss) {
                        a.activate();
                        int firing = a instanceof Boss ? Boss.ATTACKING2 : 3;
                        a.setState(firing);
                        // Each gets at most 200 updates to leave its firing state.
                        for (int i = 0; i < 200 && a.state == firing; i++) {
                            a.update();
                        }
                        assertTrue(a.subType + " still firing", a.state != firing);
                    }
                }
                // No slot may have been taken over by a new projectile.
                for (Background slot : s.shrapnel) {
                    assertEquals(9, slot.subType);
                }
            }
        } finally {
            // Level 1 is loaded again even when an assertion fails, because the other tests work
            // on it.
            s.loadStage(1);
        }
    }

    @Test
    public void thrownProjectilePassesAReachableTarget() {
        int[] from = find((c, r) -> GameDriver.empty(c, r - 2, c + 4, r));
        // The target is 64 px to the right: cell (3, 5) gives fx 56, fy 88 and tx 120.
        int fx = from[0] * 16 + 8, fy = from[1] * 16 + 8, tx = fx + 64;
        // thrown from a hand at (fx, fy) at the middle of a body at (tx, fy): the feet given are below them
        int thrower = fy + Background.launchHeights[3], target = fy + 14;
        // + binds before <<, so fx + 200 << 16 is (fx + 200) << 16, a target 200 px away that must
        // be out of reach.
        assertFalse("too far", Background.computeTrajectory(3, fx + 200 << 16, target << 16, fx << 16, thrower << 16));
        assertTrue(Background.computeTrajectory(3, tx << 16, target << 16, fx << 16, thrower << 16));
        Background p = launch(3, from, 1);
        // A true result leaves the launch velocities in the static trajectoryVelX and
        // trajectoryVelY, which are copied onto the projectile.
        p.velX = Background.trajectoryVelX;
        p.velY = Background.trajectoryVelY;
        int closest = Integer.MAX_VALUE;
        // At most 40 ticks, or until it hits (state 5). closest is the distance in px along x plus
        // along y to (tx, fy), and it must come down to 3 or less.
        for (int i = 0; i < 40 && p.state != 5; i++) {
            p.update();
            closest = Math.min(closest, Math.abs((p.posX >> 16) - tx) + Math.abs((p.posY >> 16) - fy));
        }
        assertTrue("passes within " + closest + " px", closest <= 3);
        s.deactivateEffects();
    }

    @Test
    public void flightEndsLeavingTheLevelAndUnregisters() {
        // The row is open from column 0 up to c, with c at least 2, so a projectile flying left
        // meets nothing before it leaves the level.
        int[] from = find((c, r) -> c >= 2 && GameDriver.empty(0, r, c, r));
        Background p = launch(1, from, -1);
        s.registerSprite(p);
        assertTrue(Arrays.asList(GameScreen.trackedActors).contains(p));
        p.update();
        // From the cell centre c * 16 + 8, one update moves it 6 px left to c * 16 + 2.
        assertEquals("6 px a tick to the left", from[0] * 16 + 2, p.posX >> 16);
        assertEquals(from[1] * 16 + 8, p.posY >> 16);
        // Up to 100 updates for subType to drop to 0, the free slot. Freeing also removes it from
        // trackedActors.
        for (int i = 0; i < 100 && p.subType != 0; i++) {
            p.update();
        }
        assertEquals("slot free", 0, p.subType);
        assertFalse(Arrays.asList(GameScreen.trackedActors).contains(p));
    }

    @Test
    public void hitOnASolidTileBreaksAndFreesTheSlot() {
        // A cell whose right neighbour has flag bit 2, which this test expects a projectile to
        // hit.
        int[] from = find((c, r) -> GameDriver.flags(c + 1, r) > 0 && (GameDriver.flags(c + 1, r) & 2) != 0);
        Background p = launch(1, from, 1);
        for (int i = 0; i < 10 && p.state != 5; i++) {
            p.update();
        }
        // On the hit (state 5) it stops updating, drops its hit box and stops moving, but keeps
        // its slot until the break is over.
        assertEquals("hit", 5, p.state);
        assertFalse(p.updating);
        assertNull(p.cachedHitBox);
        assertEquals(0, p.velX);
        assertTrue(p.subType != 0);
        for (int i = 0; i < 100 && p.subType != 0; i++) {
            p.update();
        }
        assertEquals("slot free after the break", 0, p.subType);
    }
}
