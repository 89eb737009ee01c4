import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator headless, in this JVM and class loader, and plays it with
 * the codes GameCanvas.keyPressed reads. The game ticks every 50 ms, slower on a busy machine:
 * a key is held for three ticks so that the game sees it, and the waits in play count its
 * ticks. A watcher keeps the trail of GameScreen states.
 */
public final class GameDriver {
    public static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', STAR = '*', HASH = '#';
    private static final List<Integer> trail = new ArrayList<Integer>();
    private static int last = -1;

    public static void start() {
        Headless.main(new String[] { "--appclassloader", "system", "GMIDlet", "--propertiesjad", "target/bolt.jad" });
        waitFor(8, 10000);
        Thread watcher = new Thread() {
            public void run() {
                for (;; GameDriver.sleep(1)) {
                    sample();
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void sample() {
        synchronized (trail) {
            if (GameScreen.state != last) {
                trail.add(last = GameScreen.state);
            }
        }
    }

    public static GameScreen screen() {
        return GMIDlet.gameCanvas.gameScreen;
    }

    public static StageMap stage() {
        return screen().stage;
    }

    public static void down(int code) {
        GMIDlet.gameCanvas.keyPressed(code);
    }

    public static void up(int code) {
        GMIDlet.gameCanvas.keyReleased(code);
    }

    public static void press(int... codes) {
        for (int code : codes) {
            hold(code, 150);
        }
    }

    // Holds a key from the tick that sees it (or, in the menus that clear the keys after their tick, clears it) for ms
    // of the game's time (see until), then leaves it up for 150 ms
    public static void hold(int code, int ms) {
        down(code);
        for (int i = 0; i < 1000 && !GameCanvas.hasJustPressed() && GameCanvas.keyState != 0; i++) {
            sleep(2);
        }
        until(() -> false, ms);
        up(code);
        until(() -> false, 150);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Waits until GameScreen.state is the given state; false when the time runs out
    public static boolean waitFor(int state, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (GMIDlet.gameCanvas == null || GameScreen.state != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void must(int state) {
        if (!waitFor(state, 15000)) {
            throw new AssertionError("state " + GameScreen.state + ", expected " + state + ", trail " + trail);
        }
    }

    // Asserts the states since the last call (the current one included) and starts a new trail there
    public static void trail(Integer... states) {
        sample();
        synchronized (trail) {
            List<Integer> seen = new ArrayList<Integer>(trail);
            mark();
            if (!seen.equals(Arrays.asList(states))) {
                throw new AssertionError("states " + seen + ", expected " + Arrays.asList(states));
            }
        }
    }

    // Starts a new trail at the current state
    public static void mark() {
        synchronized (trail) {
            trail.clear();
            trail.add(last = GameScreen.state);
        }
    }

    // Wrapped lines as one text again ("" for none)
    public static String joined(String[] lines) {
        return lines == null ? "" : String.join(" ", lines);
    }

    // From the splash to the main menu: English, sound off
    public static void toMenu() {
        toMenu(0, false);
    }

    // From the splash to the main menu with the given language (its place in /lang) and sound
    public static void toMenu(int language, boolean sound) {
        press(FIRE);
        must(29);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        if (GameScreen.state == 28) {
            press(FIRE);
        }
        must(13);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        must(9);
        while (GameScreen.frameCount > 0) {
            sleep(20);
        }
        press(FIRE);
        must(6);
    }

    // Moves a menu's selection to the given item (the main menu skips its hidden items)
    public static void select(int item) {
        for (int i = 0; i < 10 && GameScreen.selection != item; i++) {
            press(DOWN);
        }
    }

    // From the main menu, New game (overwriting a saved game) through the cutscene and dialogue to play (2)
    public static void newGame() {
        select(0);
        press(FIRE);
        if (GameScreen.state == 14) {
            press(UP, FIRE);
        }
        toPlay();
    }

    // From the cutscene loading (25) through the cutscene and dialogue and the level intro to play (2)
    public static void toPlay() {
        pages();
        must(11);
        press(FIRE);
        must(2);
    }

    // Pages through the cutscene (24) and dialogue (10); the texts shown, one per page (the dialogue's two joined by |)
    public static List<String> pages() {
        must(24);
        List<String> shown = new ArrayList<String>();
        for (String page = null; GameScreen.state == 24 || GameScreen.state == 10; press(FIRE)) {
            String text = joined(GameScreen.dialogLines) + (GameScreen.state == 10 ? "|" + joined(GameScreen.replyLines) : "");
            if (!text.equals(page)) {
                shown.add(page = text);
            }
        }
        return shown;
    }

    // From the main menu: Select level, with every level reached, then on to play (2)
    public static void playLevel(int level) {
        StageMap.score = StageMap.groups;
        select(2);
        press(FIRE);
        must(7);
        while (GameScreen.groupIndex != (level - 1) / 4) {
            press(RIGHT);
        }
        select((level - 1) % 4);
        press(FIRE);
        toPlay();
    }

    // Starts the game and, from the main menu (English, sound off), plays the given level
    public static void startInLevel(int level) {
        start();
        toMenu();
        playLevel(level);
    }

    // In play in a level chosen in Select level: finishes it, back to the main menu and on to play the given level
    public static void switchLevel(int level) {
        finishLevel();
        press(SOFT_RIGHT);
        must(6);
        playLevel(level);
    }

    // In play: turns the cheat on and finishes the level with 7, to the statistics (4)
    public static void finishLevel() {
        GameCanvas.cheatActivated = true;
        press(KEY_7);
        must(4);
    }

    // The saved game as StageMap.saveGame writes it (level, progress), made before the intro (9) reads it
    public static void save(int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(level);
        RecordStore store = RecordStore.openRecordStore("bolt", true);
        store.addRecord(bytes.toByteArray(), 0, 8);
        store.closeRecordStore();
    }

    // Waits for the MIDlet's end: the game loop stopped and destroyApp ran
    public static void assertEnded() {
        for (int i = 0; i < 50 && GMIDlet.gameCanvas != null; i++) {
            sleep(20);
        }
        Assert.assertFalse(GameCanvas.running);
        Assert.assertNull(GMIDlet.gameCanvas);
    }

    // The sound id the game plays through MMAPI (a started player), or none (-1)
    public static void assertSound(int id) {
        Assert.assertEquals(id, SoundPlayer.currentSoundIndex);
        if (id < 0) {
            Assert.assertNull(SoundPlayer.currentPlayer);
        } else {
            Assert.assertEquals(Player.STARTED, SoundPlayer.currentPlayer.getState());
        }
    }

    // The first record of a record store
    public static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    // Waits until the condition holds; false when the time runs out: ms on the clock and, in play (2), as many
    // ms of the game's own ticks of 50 ms (GameScreen.playTicks), which a busy machine slows; ten times ms at most
    public static boolean until(BooleanSupplier condition, int ms) {
        long start = System.currentTimeMillis();
        int ticks = GameScreen.playTicks + ms / 50;
        while (!condition.getAsBoolean()) {
            long spent = System.currentTimeMillis() - start;
            if (spent > ms && (GameScreen.state != 2 || GameScreen.playTicks >= ticks || spent > 10L * ms)) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    // Holds a key until the condition holds (at most ms), then lets it go; false when the time ran out
    public static boolean holdUntil(int code, BooleanSupplier condition, int ms) {
        down(code);
        boolean met = until(condition, ms);
        up(code);
        until(() -> false, 100);
        return met;
    }

    // The first object of the loaded stage with this actor type and subtype
    public static Actor find(int type, int subType) {
        for (Actor actor : stage().objects) {
            if (actor.actorType == type && actor.subType == subType) {
                return actor;
            }
        }
        throw new AssertionError("no object " + type + "/" + subType + " in level " + StageMap.level);
    }

    // Puts the hero's feet at (x, y) px between two ticks (the game loop held meanwhile): he falls from 1 px above, the view on him
    public static void put(int x, int y) {
        GameCanvas.paused = true;
        sleep(120);
        Player2 hero = stage().hero;
        hero.posX = x << 16;
        hero.posY = y - 1 << 16;
        hero.velocityX = hero.velocityY = 0;
        hero.riderIndex = -1;
        hero.setState(7);
        hero.updateCamera();
        stage().setCameraTarget(stage().targetX, stage().targetY);
        GameCanvas.paused = false;
    }

    // The flags of the loaded level's tile at (column, row), -1 outside the level
    public static int flags(int c, int r) {
        StageMap s = stage();
        return c < 0 || r < 0 || c >= s.widthTiles || r >= s.heightTiles ? -1 : s.tileFlags[s.tiles[r * s.widthTiles + c] & 0xFF];
    }

    // True when the cells c0..c1 of rows r0..r1 are all empty
    public static boolean empty(int c0, int r0, int c1, int r1) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (flags(c, r) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
