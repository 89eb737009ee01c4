import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BossTest {
    static final boolean[] fired = new boolean[11];
    static Player2 hero;
    static Boss boss;

    static void play(int level) {
        if (boss == null) {
            GameDriver.playLevel(level);
        } else {
            GameDriver.switchLevel(level);
        }
        hero = GameDriver.stage().hero;
        boss = GameDriver.stage().enemy;
        Arrays.fill(fired, false);
        assertEquals(boss.maxHealth, boss.health);
        assertBar();
    }

    // The health bar as the boss's draw paints it: red over health / maxHealth of its 60 px (the border covers the first)
    static void assertBar() {
        StageMap stage = GameDriver.stage();
        Image image = Image.createImage(stage.viewWidth, stage.viewHeight);
        boss.draw(image.getGraphics());
        int[] row = new int[60];
        image.getRGB(row, 0, 60, stage.viewWidth - 70, stage.viewHeight - 14, 60, 1);
        int red = 0;
        for (int px : row) {
            red += px == 0xFFAA0000 ? 1 : 0;
        }
        assertEquals(60 * boss.health / boss.maxHealth, red + 1);
    }

    // Stands where the combo item nearest the boss at its height (48 px away or more) lies, facing the boss, and charges
    static void charge() {
        AwardItem spot = null;
        int top = (boss.posY >> 16) + boss.hitBox[1];
        for (Actor a : GameDriver.stage().objects) {
            int away = Math.abs(a.posX - boss.posX) >> 16, y = a.posY >> 16;
            if (a.actorType == 2 && a.subType == 4 && a.state == 0 && y >= top && y <= top + boss.hitBox[3] && away >= 48
                    && (spot == null || away < Math.abs(spot.posX - boss.posX) >> 16)) {
                spot = (AwardItem) a;
            }
        }
        assertNotNull(spot);
        AwardItem item = spot;
        assertTrue(GameDriver.until(() -> item.updating && boss.state != 6, 6000));
        int way = boss.posX < spot.posX ? -1 : 1;
        GameDriver.put((spot.posX >> 16) - 12 * way, spot.posY >> 16);
        assertTrue(GameDriver.until(() -> hero.state == 1 && hero.combo == 20, 1000));
        GameDriver.press(way == 1 ? GameDriver.RIGHT : GameDriver.LEFT);
        bark();
    }

    // Holds 0 until the special charge is full and lets the bark wave go, which spends the combo (again after a hit
    // that broke the charge or came before the wave)
    static void bark() {
        boolean charged = false;
        for (int i = 0; i < 3 && !charged; i++) {
            GameDriver.until(() -> hero.state == 1, 2000);
            charged = GameDriver.holdUntil(GameDriver.KEY_0, () -> hero.state == 21, 3000) && GameDriver.until(() -> hero.combo == 0, 500);
        }
        assertTrue(charged);
    }

    // The bark wave hits the boss for 25; its bar shows it
    static void hit(int health) {
        assertTrue(GameDriver.until(() -> boss.health == health - 25, 4000));
        assertBar();
    }

    @Test
    public void barsAttacksAndBarkWaveDamageThenBeatenBossDropsTheUpgrade() {
        GameDriver.start();
        Thread watcher = new Thread(() -> {
            for (;; GameDriver.sleep(5)) {
                Background[] shrapnel = GameDriver.stage().shrapnel;
                for (int i = 0; shrapnel != null && i < shrapnel.length; i++) {
                    fired[shrapnel[i].subType] = true;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        GameDriver.toMenu();

        play(8);
        assertTrue(GameDriver.until(() -> fired[5], 10000));
        charge();
        hit(80);

        play(12);
        AwardItem combo = (AwardItem) GameDriver.find(2, 4);
        assertTrue(GameDriver.until(() -> combo.updating, 1500));
        GameDriver.put(combo.posX >> 16, combo.posY >> 16);
        assertTrue(GameDriver.until(() -> hero.combo == 20, 1000));
        StageMap stage = GameDriver.stage();
        // on the map's last pixel the hero is in its right third: the hands are drawn there
        int edge = stage.widthTiles - 1, row = 1;
        while (GameDriver.flags(edge, row) == 0 || GameDriver.flags(edge, row - 1) != 0) {
            row++;
        }
        GameDriver.put(stage.pixelWidth - 1, row * 16);
        assertTrue(GameDriver.until(() -> hero.state == 1 && boss.poseIndex == Boss.leftHandOffsets.length - 1, 1000));
        assertBar();
        int hand = (boss.posY >> 16) + Boss.leftHandOffsets[0][1], floor = stage.widthTiles;
        while (stage.tiles[floor] == 0 || stage.tiles[floor - stage.widthTiles] != 0 || Math.abs(floor / stage.widthTiles * 16 - hand) > 8) {
            floor++;
        }
        GameDriver.put(floor % stage.widthTiles * 16 + 8, floor / stage.widthTiles * 16);
        assertTrue(GameDriver.until(() -> hero.state == 1, 1000));
        GameDriver.press(GameDriver.RIGHT);
        boss.leftSpawnTimer = boss.cooldownTimer = 1; // the rollers come after 7 s, the hands after 30 s
        assertTrue(GameDriver.until(() -> fired[7] && fired[9], 1000));
        bark();
        hit(200);

        play(4);
        assertTrue(GameDriver.until(() -> fired[2], 5000));
        charge();
        hit(50);
        charge();
        AwardItem upgrade = (AwardItem) GameDriver.find(2, 5);
        assertTrue(GameDriver.until(() -> upgrade.active && upgrade.subType2 == 0, 8000));
        assertEquals(7, boss.state);
        int max = hero.maxHealth;
        GameDriver.mark();
        GameDriver.put(upgrade.posX >> 16, upgrade.posY >> 16);
        GameDriver.must(26);
        assertEquals(max + 20, hero.maxHealth);
        assertEquals(hero.maxHealth, hero.health);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(4);
        GameDriver.trail(2, 26, 4);
    }
}
