/*
 * Places the hero with put near enemies in level 3 and then level 5, finding each by actor type
 * and subtype, and waits for its reaction. It covers a triggered hazard group, a bouncer, a
 * launcher, a thrower's type 2 projectile, a crumbling pair that kills him, a sign, a moving
 * platform and a homing flyer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class EnemiesTest {
    static Player2 hero;

    static boolean near(Actor a, int px) {
        // Shifting px left by 16 turns pixels into the 16.16 fixed point that posX and posY use.
        return Math.abs(a.posX - hero.posX) < px << 16 && Math.abs(a.posY - hero.posY) < px << 16;
    }

    @Test
    public void shooterHazardsBouncerLauncherCrumblingThenSignPlatformAndHoming() {
        GameDriver.startInLevel(3);
        StageMap stage = GameDriver.stage();
        hero = stage.hero;
        short[] area = stage.mapTG[0];
        Actor[] group = stage.tGroup[stage.tgs[0]];
        // He stands 12 px left of the first trigger area, so walking right enters it and the
        // hidden group appears.
        GameDriver.put(area[0] - 12, area[1]);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        assertFalse(group[0].visible);
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> group[0].visible, 1000));
        for (Actor hazard : group) {
            assertTrue(Arrays.asList(GameScreen.trackedActors).contains(hazard));
            // Triggered hazards start beyond the right edge of the view and are tracked.
            assertTrue(hazard.posX >> 16 > stage.cameraX + stage.viewWidth);
        }
        int from = group[0].posX;
        GameDriver.put((group[0].posX >> 16) - 40, group[0].posY >> 16);
        assertTrue(GameDriver.until(() -> hero.state == 12, 1500));
        // A hazard that reached him and hurt him (state 12) drops out of the tracked list.
        assertTrue(group[0].posX < from && near(group[0], 24));
        assertFalse(Arrays.asList(GameScreen.trackedActors).contains(group[0]));

        Actor bouncer = GameDriver.find(3, 3);
        assertTrue(GameDriver.until(() -> hero.blinkTimer == 0, 2000));
        GameDriver.put(bouncer.posX >> 16, (bouncer.posY >> 16) - 40);
        assertTrue(GameDriver.until(() -> bouncer.state == 4, 2000));
        assertTrue(GameDriver.until(() -> hero.posY < bouncer.posY - (100 << 16), 1000));

        Actor launcher = GameDriver.find(7, 0);
        GameDriver.put((launcher.posX >> 16) - 20, launcher.posY >> 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        assertTrue(GameDriver.holdUntil(GameDriver.RIGHT, () -> !hero.visible, 2000));
        assertTrue(GameDriver.until(() -> hero.visible, 2000));
        // The launcher hides him, then throws him at least 60 px right and 60 px up, still rising.
        assertTrue(hero.posX >= launcher.posX + (60 << 16) && hero.posY < launcher.posY - (60 << 16) && hero.velocityY < 0);

        assertTrue(GameDriver.until(() -> {
            for (Background shot : stage.shrapnel) {
                if (shot.subType == 2 && shot.velX != 0) {
                    return true;
                }
            }
            return false;
        }, 5000));

        Actor pair = GameDriver.find(3, 7);
        GameDriver.put(pair.posX >> 16, (pair.posY >> 16) - 30);
        assertTrue(GameDriver.until(() -> pair.state == 1 && hero.riderIndex >= 0, 2000));
        // The pair crumbles (state 5) under its rider and he ends in state 7, which leads to the
        // retry question; FIRE returns to play.
        assertTrue(GameDriver.until(() -> pair.state == 5 && hero.state == 7, 3000));
        GameDriver.must(18);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(2);

        GameDriver.switchLevel(5);
        StageMap desert = GameDriver.stage();
        hero = desert.hero;
        Actor sign = GameDriver.find(7, 18);
        GameDriver.put((sign.posX >> 16) + 60, sign.posY >> 16);
        assertTrue(GameDriver.until(() -> !sign.visible, 1000));
        assertTrue(GameDriver.holdUntil(GameDriver.LEFT, () -> sign.visible, 2000));

        Actor platform = GameDriver.find(3, 13);
        GameDriver.put(platform.posX >> 16, (platform.posY >> 16) - 30);
        assertTrue(GameDriver.until(() -> hero.riderIndex >= 0 && hero.state == 1, 2000));
        int x = hero.posX, offset = hero.posX - platform.posX;
        // Riding: he moves more than 8 px but stays within 2 px of his offset on the platform.
        assertTrue(GameDriver.until(() -> Math.abs(hero.posX - x) > 8 << 16 && Math.abs(hero.posX - platform.posX - offset) <= 2 << 16, 1000));

        Actor flyer = GameDriver.find(9, 0);
        int height = flyer.posY;
        GameDriver.put((flyer.posX >> 16) - 30, flyer.posY >> 16);
        assertTrue(GameDriver.until(() -> flyer.state == 4, 1000));
        assertTrue(GameDriver.until(() -> hero.state == 12, 4000));
        // The flyer dived: it hurt him and ends within 24 px of him, more than 40 px below its
        // starting height.
        assertTrue(near(flyer, 24) && hero.posY - height > 40 << 16);
    }
}
