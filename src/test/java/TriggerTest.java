import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// Trigger areas: the first shipped level that has one, its first area and the group it wakes
public class TriggerTest {
    private static StageMap s;
    private static Actor[] group;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        s = GameDriver.stage();
        int level = 0, best = 0; // a level whose first area wakes a group, best one with an AwardSprite it registers
        for (int l = 1; l <= StageMap.groups; l++) {
            s.loadStage(l);
            int score = s.mapTG == null ? 0 : Arrays.stream(s.tGroup[s.tgs[0]]).anyMatch(TriggerTest::registered) ? 2 : 1;
            if (score > best) {
                best = score;
                level = l;
            }
        }
        assertTrue("a level with a trigger area", level > 0);
        GameDriver.playLevel(level);
        GameCanvas.hidden = true; // the test runs the game's ticks itself
        GameDriver.sleep(200);
        group = s.tGroup[s.tgs[0] & 0x7FFF];
    }

    // The hero in the middle of the first area for a tick of the game
    private static void enter() {
        short[] area = s.mapTG[0];
        s.hero.posX = area[0] + area[2] / 2 << 16;
        s.hero.posY = area[1] + area[3] / 2 << 16;
        GameDriver.screen().update(GameCanvas.keyState);
    }

    private static boolean tracked(Actor a) {
        return Arrays.asList(GameScreen.trackedActors).contains(a);
    }

    // An AwardSprite that the trigger registers (6-9, 36, 37), a sign that wakes itself (12-19)
    private static boolean kind(Actor a, int from, int to) {
        return a.actorType == 7 && a.subType >= from && a.subType <= to;
    }

    private static boolean registered(Actor a) {
        return kind(a, 6, 9) || kind(a, 36, 37);
    }

    private static void assertWoken() {
        assertTrue((s.tgs[0] & 0x8000) != 0);
        for (Actor a : group) {
            assertTrue(a.actorType + "/" + a.subType + " woken", a.active);
            assertEquals(a.actorType + "/" + a.subType + " tracked", registered(a), tracked(a));
        }
    }

    @Test
    public void areaWakesItsGroupOnce() {
        s.hero.respawn();
        assertEquals(0, s.tgs[0] & 0x8000);
        for (Actor a : group) {
            assertFalse(a.active);
        }
        enter();
        assertWoken();
        for (Actor a : group) {
            if (!kind(a, 12, 19)) {
                a.deactivate();
            }
        }
        enter();
        for (Actor a : group) {
            assertTrue("not woken twice", kind(a, 12, 19) || !a.active);
        }
    }

    @Test
    public void respawnResetsTheArea() {
        enter();
        s.hero.respawn();
        assertEquals(0, s.tgs[0] & 0x8000);
        for (Actor a : group) {
            assertFalse(a.active);
            assertFalse(tracked(a));
        }
        enter();
        assertWoken();
    }
}
