import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator headless, in this JVM and class loader, and plays it with
 * the codes GameCanvas.keyPressed reads. The game ticks every 50 ms: a key is held for three
 * ticks so that the game sees it.
 */
public final class GameDriver {
    public static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', STAR = '*', HASH = '#';

    public static void start() {
        Headless.main(new String[] { "--appclassloader", "system", "GMIDlet", "--propertiesjad", "target/bolt.jad" });
        waitFor(8, 10000);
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

    public static void press(int code) {
        hold(code, 150);
    }

    public static void hold(int code, int ms) {
        down(code);
        sleep(ms);
        up(code);
        sleep(150);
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

    // From the splash to the main menu: English, sound off
    public static void toMenu() {
        press(FIRE);
        must(29);
        press(FIRE);
        must(13);
        press(DOWN);
        press(FIRE);
        must(9);
        sleep(1500);
        press(FIRE);
        must(6);
    }

    // From the main menu, New game through the cutscene and dialogue to play (2)
    public static void newGame() {
        press(FIRE);
        if (GameScreen.state == 14) {
            press(FIRE);
        }
        must(24);
        while (GameScreen.state == 24 || GameScreen.state == 10) {
            press(FIRE);
        }
        must(11);
        press(FIRE);
        must(2);
    }

    // From the main menu: Select level, with every level reached, then on to play (2)
    public static void playLevel(int level) {
        StageMap.score = StageMap.groups;
        while (GameScreen.selection != 2) {
            press(DOWN);
        }
        press(FIRE);
        must(7);
        while (GameScreen.groupIndex != (level - 1) / 4) {
            press(RIGHT);
        }
        while (GameScreen.selection != (level - 1) % 4) {
            press(DOWN);
        }
        press(FIRE);
        must(24);
        while (GameScreen.state == 24 || GameScreen.state == 10) {
            press(FIRE);
        }
        must(11);
        press(FIRE);
        must(2);
    }

    public static void must(int state) {
        if (!waitFor(state, 15000)) {
            throw new AssertionError("state " + GameScreen.state + ", expected " + state);
        }
    }
}
