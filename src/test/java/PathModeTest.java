import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprite2Controller on its path in the three modes: 0 stop at the end, 1 ping-pong, 2 back to the start
public class PathModeTest {
    private static final int[][] DIRS = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };
    private static StageMap s;

    @BeforeClass
    public static void start() {
        GameDriver.start();
        GameCanvas.hidden = true; // the splash waits while the test loads the levels and moves their platforms
        GameDriver.sleep(200);
        s = GameDriver.stage();
    }

    // The first moving platform with a path in this mode in the shipped levels
    private static Sprite2Controller platform(int mode) throws Exception {
        for (int level = 1; level <= StageMap.groups; level++) {
            s.loadStage(level);
            for (int i = 0; s.enemies != null && i < s.enemies.length; i++) {
                Sprite2Controller p = s.enemies[i];
                if (p.pathLength > 0 && p.movementMode == mode && p.maxSpeed > 0) {
                    if (!p.active) { // in a trigger group: woken as its area does
                        p.setPathIndex(0);
                        p.activate();
                    }
                    return p;
                }
            }
        }
        throw new AssertionError("no platform in mode " + mode);
    }

    // How far the platform is from a point at the end of the first n segments of its path, in px
    private static int from(Sprite2Controller p, int n) {
        int x = p.initialX >> 16, y = p.initialY >> 16;
        for (int k = 0; k < n; k++) {
            x += DIRS[p.pathData[2 * k]][0] * p.pathData[2 * k + 1];
            y += DIRS[p.pathData[2 * k]][1] * p.pathData[2 * k + 1];
        }
        return Math.max(Math.abs((p.posX >> 16) - x), Math.abs((p.posY >> 16) - y));
    }

    @Test
    public void modeZeroStopsAtTheEnd() throws Exception {
        Sprite2Controller p = platform(0);
        for (int i = 0; i < 3000 && (p.velX != 0 || p.velY != 0); i++) {
            p.update();
        }
        assertEquals(0, p.velX);
        assertEquals(0, p.velY);
        int x = p.posX, y = p.posY;
        p.update();
        assertEquals(x, p.posX);
        assertEquals(y, p.posY);
        assertTrue("at the end of its path", from(p, p.pathLength) <= p.pathLength * (p.maxSpeed >> 16));
    }

    @Test
    public void modeOneTurnsBack() throws Exception {
        Sprite2Controller p = platform(1);
        for (int i = 0; i < 3000 && p.forward; i++) {
            p.update();
        }
        assertFalse(p.forward);
        assertTrue("at the end", from(p, p.pathLength) <= p.pathLength * (p.maxSpeed >> 16) + (p.maxSpeed >> 16));
        int[] last = DIRS[p.pathData[2 * p.pathLength - 2]];
        assertTrue("moving back", p.velX * last[0] + p.velY * last[1] < 0);
        for (int i = 0; i < 3000 && !p.forward; i++) {
            p.update();
        }
        assertTrue(p.forward);
        assertTrue("back at the start", from(p, 0) <= 2 * p.pathLength * (p.maxSpeed >> 16) + (p.maxSpeed >> 16));
    }

    @Test
    public void modeTwoReturnsToItsStart() throws Exception {
        Sprite2Controller p = platform(2);
        boolean away = false, back = false;
        for (int i = 0; i < 3000 && !back; i++) {
            p.update();
            away |= from(p, 0) > 16;
            back = away && p.posX - p.velX == p.initialX && p.posY - p.velY == p.initialY;
        }
        assertTrue(back);
        assertEquals(0, p.pathIndex);
    }
}
