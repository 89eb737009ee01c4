/*
 * Runs a MIDP game from a full-screen Canvas. run() loops while running is true: it repaints,
 * passes the key bitmask to gameScreen.update and pads each tick to at least 50 ms, then destroys
 * the MIDlet. Key events are folded into the static keyState bitmask, and updateKeys derives the
 * newly set bits that isKeyPressed and checkCombo use. hideNotify, showNotify and handlePause
 * share the hidden, paused, resuming and repainting flags: sounds stop on hide and are restored on
 * the loop thread after show. Other methods read the language list and settings, and rebuild PNG
 * images from split resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GMIDlet midlet;
    public static boolean running;
    public static boolean paused;
    /**
     * Bitmask of held keys with one bit per mapped key code; keyPressed sets bits and keyReleased
     * clears them.
     */
    public static int keyState;

    public static int screenWidth = 176;
    public static int screenHeight = 205;

    public GameScreen gameScreen;
    public static Graphics graphics;
    public static Random random;

    public static String[] languages;
    public static int currentLanguage = 0;
    public static int languageCount;
    public static boolean multiLanguage;
    public static boolean langImagesDisabled;
    public static Image[] langImages = null;

    public static String communityUrl;
    public static String portalUrl;
    public static String demoUrl;
    public static String demoMessage;
    public static boolean demoMode = false;
    public static boolean needsRepaint = true;

    public static boolean saveSkipped = false;

    /**
     * justPressed holds the bits set in keyState since the previous updateKeys call, and
     * previousKeys is keyState as of that call.
     */
    private static int justPressed = 0;
    private static int previousKeys = 0;

    public static boolean backRequested = false;
    /**
     * Set by every keyPressed. In states 6, 30 and 31 it makes keyReleased drop releases until the
     * run loop clears keys after an update.
     */
    public static boolean inputPending = false;

    /**
     * Number of cheatCode keys matched in order while state 22 is shown.
     */
    public int cheatIndex;
    public static final int[] cheatCode = { 0x23, 0x35, 0x36, 0x2A };

    /**
     * Sound index saved by hideNotify and replayed by handlePause.
     */
    public static int savedState;

    public static boolean suspended = false;
    public static boolean hidden = false;

    /**
     * Instance guards on the pause path. repainting stops handlePause from running twice, resuming
     * is set by showNotify and cleared by handlePause, and hiding stops hideNotify from
     * re-entering.
     */
    public boolean repainting = false;
    public boolean resuming = false;
    public boolean hiding = false;

    public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    public static boolean cheatActivated;
    /**
     * Position in comboKeys for checkCombo. The entries are keyState bits, so 4096 matches key
     * code 42 and 8192 matches key code 35.
     */
    public static int comboIndex;
    public static final int[] comboKeys = { 4096, 8192, 4, 8, 8,
                                            64, 2, 32, 64, 8192 };

    /**
     * Returns a value in the inclusive range and swaps reversed bounds: randomRange(5, 2) becomes
     * min 2, max 5, range 4, giving 2 to 5. It uses random, which the constructor creates.
     */
    public static final int randomRange(int min, int max) {
        int range;
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        range = max - min + 1;
        return Math.abs(random.nextInt()) % range + min;
    }

    public GameCanvas(GMIDlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        gameScreen = new GameScreen(this);
        running = true;
        paused = false;
        needsRepaint = true;
        random = new Random(System.currentTimeMillis());
    }

    public final void paint(Graphics graphics) {
        try {
            // The Graphics is stored before the suspended check, so it is updated even when
            // nothing is drawn.
            GameCanvas.graphics = graphics;

            if (suspended) {
                return;
            }

            // Clearing this lets run() skip repaints in the states that redraw only on request.
            needsRepaint = false;

            GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
            gameScreen.paint(GameCanvas.graphics);
        } catch (Exception exception) {
            String error = "PaintEx:" + exception.getMessage();
        }
    }

    public final void run() {
        long frameStart = 0L;

        try {
            String sh = "sh: " + screenHeight;

            while (running) {
                long currentTime = System.currentTimeMillis();

                // After showNotify the loop waits here, servicing repaints and calling handlePause
                // until handlePause clears resuming; the wait also ends if hidden is set.
                while (resuming && !hidden) {
                    if (!repainting) {
                        serviceRepaints();
                        handlePause();
                    }
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {}
                }

                // States 6, 31, 30, 22 and 21 repaint only when needsRepaint is set, every other
                // state redraws each tick, and nothing is drawn while hidden.
                if ((GameScreen.state != 6 && GameScreen.state != 31 &&
                     GameScreen.state != 30 && GameScreen.state != 22 &&
                     GameScreen.state != 21 || needsRepaint) && !hidden) {
                    repaint();
                    serviceRepaints();
                }

                if (!paused && !hidden && !resuming && !suspended) {
                    gameScreen.update(keyState);
                }

                // In these states a press is cleared after the update that followed it, so it
                // reaches the game for a single tick.
                if ((GameScreen.state == 6 || GameScreen.state == 31 ||
                     GameScreen.state == 30 || GameScreen.state == 22)
                    && inputPending) {
                    clearKeys();
                    inputPending = false;
                }

                // Pads the tick to 50 ms: a tick that took 18 ms sleeps 32 ms, and a slower one
                // does not sleep.
                long elapsed = System.currentTimeMillis() - currentTime;
                if (elapsed < 50L) {
                    try {
                        Thread.sleep(50L - elapsed);
                    } catch (InterruptedException e) {}
                }

                Thread.yield();
            }
        } catch (Exception exception) {
            String error = "RunEx: " + exception.getMessage();
        }

        // Reached when stop() clears running or an exception ends the loop.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * isKeyPressed and hasJustPressed see only what the last call here computed. For example,
     * previous 2 and current 10 give justPressed 8, and a key held across calls gives 0.
     */
    public static final void updateKeys() {
        int keys = keyState;
        justPressed = ~previousKeys & keys;
        previousKeys = keys;
    }

    /**
     * Drops every held and newly pressed bit, so a key counts again only after its next
     * keyPressed.
     */
    public static final void clearKeys() {
        justPressed = 0;
        previousKeys = 0;
        keyState = 0;
    }

    public static final boolean isKeyDown(int key) {
        return (keyState & key) != 0;
    }

    public static final boolean isKeyPressed(int key) {
        return (justPressed & key) != 0;
    }

    public static final boolean hasJustPressed() {
        return justPressed != 0;
    }

    /**
     * Code -10 is ignored and negative codes are negated, so -5 and 5 set the same bit. Each
     * listed code or pair of codes sets one bit; unlisted codes change nothing but still set
     * inputPending.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        inputPending = true;
        // In these states each press first clears all keys, so only the newest key is held.
        if (GameScreen.state == 6 || GameScreen.state == 31 ||
            GameScreen.state == 30) {
            clearKeys();
        }

        switch (keyCode) {
            case 1:
            case 50:
                keyState |= 2;
                break;
            case 2:
            case 52:
                keyState |= 128;
                break;
            case 5:
            case 54:
                keyState |= 8;
                break;
            case 6:
            case 56:
                keyState |= 32;
                break;
            case 20:
            case 53:
                keyState |= 256;
                break;
            // Codes 21 and 22 clear every other key first, so their bit ends up the only one set.
            case 21:
                clearKeys();
                keyState |= 1024;
                break;
            case 22:
                clearKeys();
                keyState |= 2048;
                if (GameScreen.state == 22) {
                    backRequested = true;
                }
                break;
            case 35:
                keyState |= 8192;
                break;
            case 42:
                keyState |= 4096;
                break;
            case 48:
                keyState |= 512;
                break;
            case 49:
                keyState |= 1;
                break;
            case 51:
                keyState |= 4;
                break;
            case 55:
                keyState |= 64;
                break;
            case 57:
                keyState |= 16;
                break;
        }

        // In state 22 a matching key advances the sequence and a wrong key leaves the count alone;
        // a press in any other state resets it. After four matches cheatActivated stays true and
        // no further key is checked.
        if (GameScreen.state == 22) {
            if (cheatIndex < cheatCode.length &&
                keyCode == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatActivated = true;
                }
            }
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * While inputPending is set in states 6, 31 and 30, releases are dropped, and the run loop
     * clears the bit instead.
     */
    public final void keyReleased(int keyCode) {
        if ((GameScreen.state == 6 || GameScreen.state == 31 ||
             GameScreen.state == 30) && inputPending) {
            return;
        }

        if (keyCode == -10) {
            return;
        }

        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        switch (keyCode) {
            case 1:
            case 50:
                // Each mask is the complement of the bit that keyPressed sets: -3 equals ~2, -129
                // equals ~128, and so on.
                keyState &= -3;
                break;
            case 2:
            case 52:
                keyState &= -129;
                break;
            case 5:
            case 54:
                keyState &= -9;
                break;
            case 6:
            case 56:
                keyState &= -33;
                break;
            case 20:
            case 53:
                keyState &= -257;
                break;
            case 21:
                keyState &= -1025;
                break;
            case 22:
                keyState &= -2049;
                break;
            case 35:
                keyState &= -8193;
                break;
            case 42:
                keyState &= -4097;
                break;
            case 48:
                keyState &= -513;
                break;
            case 49:
                keyState &= -2;
                break;
            case 51:
                keyState &= -5;
                break;
            case 55:
                keyState &= -65;
                break;
            case 57:
                keyState &= -17;
                break;
        }
    }

    public static final void stop() {
        running = false;
    }

    /**
     * Returns at once if a hide is already in progress or the game is paused or resuming.
     * Otherwise it pauses and saves and stops the current sound unless suspended or saveSkipped is
     * set. State 2 is moved to state 5 with resumeState 2.
     */
    public final void hideNotify() {
        try {
            if (hiding || resuming || paused) {
                return;
            }

            hiding = true;
            paused = true;
            hidden = true;
            clearKeys();

            if (!suspended && !saveSkipped) {
                savedState = SoundPlayer.currentSoundIndex;
                SoundPlayer.stopAll();
            }

            if (GameScreen.state == 2) {
                GameScreen.resumeState = 2;
                GameScreen.setState(5);
            }

            hiding = false;
        } catch (Exception exception) {
            String error = "HNex: " + exception.getMessage();
        }
    }

    /**
     * Runs on the loop thread while resuming is set. It reapplies difficulty and replays the saved
     * sound in state 6 or 9, or when one of the listed states was entered from state 6. In state 5
     * it stops sounds and re-enters state 5 with resumeState 2. Clearing resuming and paused at
     * the end releases run() from its wait.
     */
    public final void handlePause() {
        if (repainting) {
            return;
        }

        repainting = true;
        suspended = false;
        saveSkipped = false;

        if (GameScreen.state == 6 || GameScreen.state == 9 ||
            (GameScreen.previousState == 6 &&
             (GameScreen.state == 14 || GameScreen.state == 7 ||
              GameScreen.state == 21 || GameScreen.state == 22 ||
              GameScreen.state == 30 || GameScreen.state == 31 ||
              GameScreen.state == 15 || GameScreen.state == 19))) {

            GameScreen.setDifficulty(GameScreen.difficulty);
            SoundPlayer.playSound2(savedState);
        } else if (GameScreen.state == 5) {
            SoundPlayer.stopAll();
            GameScreen.setDifficulty(GameScreen.difficulty);
            GameScreen.resumeState = 2;
            GameScreen.setState(5);
        }

        System.gc();
        Thread.yield();

        repainting = false;
        resuming = false;
        paused = false;
    }

    /**
     * Only flags the resume; the work happens when run() sees resuming and calls handlePause.
     */
    public final void showNotify() {
        try {
            if (resuming) {
                return;
            }

            resuming = true;
            repainting = false;
            hidden = false;
        } catch (Exception exception) {
            String error = "SNex:" + exception.getMessage();
        }
    }

    /**
     * Always returns false, and any failure is swallowed.
     */
    public final boolean readLanguageDefinition() {
        System.out.println("Game.readLanguageDefinition");
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            languages = GMIDlet.readStringArray(dis);
            languageCount = 0;

            // Per-language images load only when more than one language is listed; a language
            // whose lp__ image fails to load is set to null.
            if (languages.length > 1 && !langImagesDisabled) {
                langImages = new Image[languages.length];
                for (int i = 0; i < languages.length; i++) {
                    DataInputStream imgStream = null;
                    try {
                        imgStream = new DataInputStream(
                            getClass().getResourceAsStream("/lp__" + languages[i] + ""));
                        langImages[i] = Image.createImage(imgStream);
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {}
                        imgStream.close();
                    } catch (Exception e) {
                        languages[i] = null;
                        try {
                            imgStream.close();
                        } catch (Exception closeException) {}
                    }
                }
            }

            // Keep only languages that have a text resource
            for (int i = 0; i < languages.length; i++) {
                try {
                    DataInputStream txtStream = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[i] + ".txt"));
                    txtStream.close();
                    System.gc();
                } catch (Exception e) {
                    languages[i] = null;
                    continue;
                }
                // Moves kept entries to the front. For en, fr, de with no fr text, the array
                // starts en, de and languageCount is 2; entries past languageCount are not
                // meaningful.
                languages[languageCount++] = languages[i];
            }

            multiLanguage = languageCount > 1;

            // Reads key/value pairs until the end of the stream
            try {
                demoUrl = null;
                demoMessage = null;
                while (true) {
                    String key = dis.readUTF();
                    // The demo key is the only one stored without a value string.
                    String value = key.equals("demo") ? "" : dis.readUTF();
                    if ("portalURL".equals(key)) {
                        portalUrl = midlet.resolveJadProperty(value);
                    }
                    if ("visitURL".equals(key)) {
                        midlet.resolveJadProperty(value);
                    }
                    // Per-language keys are matched against the current language in lower case, so
                    // entries for other languages are ignored.
                    if (("demoURL__" + languages[currentLanguage].toLowerCase()).equals(key)) {
                        demoUrl = midlet.resolveJadProperty(value);
                    }
                    if ("communityURL".equals(key)) {
                        communityUrl = midlet.resolveJadProperty(value);
                    }
                    if (("demoMsg__" + languages[currentLanguage].toLowerCase()).equals(key)) {
                        demoMessage = value;
                    }
                    if ("demo".equals(key)) {
                        demoMode = true;
                    }
                }
            } catch (Exception e) {
                // The loop ends only by an exception, normally at end of stream, so the settings
                // are applied here. A portalURL entry turns on GMIDlet.running and
                // extraItemEnabled; a demo URL for the current language or a demo key turns on
                // demoLimited.
                GMIDlet.running = (portalUrl != null);
                GameScreen.extraItemEnabled = GMIDlet.running;
                GameScreen.demoLimited = demoUrl != null || demoMode;
                GameScreen.demoLevelLimit = 2;
            }
        } catch (Exception e) {}
        try {
            dis.close();
        } catch (Exception e) {}
        return false;
    }

    // Rebuilds PNG images from separately stored header records, palettes and image data
    public static final void loadImages(Image[] images, int[][] ranges, int[] startIndices, String recordFile, String chunkFile, String offsetFile) throws Exception {
        // Four fixed bytes that close every rebuilt image.
        byte[] endMarker = { -82, 66, 96, -126 };

        // Each 11-byte record holds width in bytes 0-1, height in 2-3, bit depth in 4, the header
        // chunk's CRC in 5-8 and a palette index in 9-10.
        InputStream rawStream = GMIDlet.instance.getClass().getResourceAsStream(recordFile);
        DataInputStream dis = new DataInputStream(rawStream);
        try {
            byte[][] records = new byte[dis.readShort()][11];
            for (int i = 0; i < records.length; i++) {
                dis.readFully(records[i]);
            }
            dis.close();

            rawStream = GMIDlet.instance.getClass().getResourceAsStream(chunkFile);
            dis = new DataInputStream(rawStream);
            // Each palette blob may be followed by a second blob that is written as the tRNS
            // chunk. Both keep 4 trailing bytes beyond the chunk data, and the length fields
            // written below subtract them.
            byte[][] chunks = new byte[dis.readShort()][];
            byte[][] chunkExtras = new byte[chunks.length][];
            for (int i = 0; i < chunks.length; i++) {
                int len = dis.readShort();
                chunks[i] = new byte[len];
                dis.readFully(chunks[i]);
                len = dis.readShort();
                if (len > 0) {
                    chunkExtras[i] = new byte[len];
                    dis.readFully(chunkExtras[i]);
                }
            }
            dis.close();

            rawStream = GMIDlet.instance.getClass().getResourceAsStream(offsetFile);
            dis = new DataInputStream(rawStream);
            // Image data follows the offset table back to back, and image i spans offsets[i] to
            // offsets[i+1], so the table needs one entry beyond the last image read. The first
            // skip jumps to image startIndices[0].
            int[] offsets = new int[dis.readShort()];
            int skipBytes = 0;
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
                if (i == startIndices[0]) {
                    skipBytes = offsets[i];
                }
            }
            dis.skipBytes(skipBytes);

            // Group g fills images[ranges[g][0]..ranges[g][1]] from stored images starting at
            // startIndices[g], and the data stream only moves forward. Example: startIndices {0,
            // 5} and ranges {{0, 2}, {10, 11}} read stored 0-2 into slots 0-2, skip stored 3 and
            // 4, then read 5-6 into slots 10-11.
            for (int g = 0; g < startIndices.length; g++) {
                int imgStart = ranges[g][0];
                int imgEnd = ranges[g][1];
                int count = imgEnd - imgStart + 1;

                for (int i = 0; i < count; i++) {
                    int idx = startIndices[g] + i;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    dos.write(pngSignature);

                    // IHDR chunk
                    dos.writeInt(13);
                    dos.writeInt(1229472850);
                    dos.writeInt((records[idx][0] & 0xFF) << 8 | records[idx][1] & 0xFF);
                    dos.writeInt((records[idx][2] & 0xFF) << 8 | records[idx][3] & 0xFF);
                    dos.writeByte(records[idx][4] & 0xFF);
                    dos.writeByte(3);
                    dos.writeByte(0);
                    dos.writeByte(0);
                    dos.writeByte(0);
                    dos.writeInt((records[idx][5] & 0xFF) << 24 | (records[idx][6] & 0xFF) << 16 |
                                 (records[idx][7] & 0xFF) << 8 | records[idx][8] & 0xFF);

                    // PLTE chunk
                    short palIdx = (short) ((records[idx][9] & 0xFF) << 8 | records[idx][10] & 0xFF);
                    dos.writeInt(chunks[palIdx].length - 4);
                    dos.writeInt(1347179589);
                    dos.write(chunks[palIdx]);

                    // tRNS chunk
                    if (chunkExtras[palIdx] != null) {
                        dos.writeInt(chunkExtras[palIdx].length - 4);
                        dos.writeInt(1951551059);
                        dos.write(chunkExtras[palIdx]);
                    }

                    // IDAT chunk
                    dos.writeInt(offsets[idx + 1] - offsets[idx] - 4);
                    dos.writeInt(1229209940);
                    byte[] imgData = new byte[offsets[idx + 1] - offsets[idx]];
                    dis.readFully(imgData);
                    dos.write(imgData);

                    // IEND chunk
                    dos.writeInt(0);
                    dos.writeInt(1229278788);
                    dos.write(endMarker);

                    byte[] pngBytes = baos.toByteArray();
                    images[imgStart + i] = Image.createImage(pngBytes, 0, pngBytes.length);
                    dos.close();
                    baos.close();
                }

                // No skip follows the last group.
                if (g + 1 > startIndices.length - 1) {
                    break;
                }
                int skip = 0;
                for (int j = startIndices[g] + count; j < startIndices[g + 1]; j++) {
                    skip += offsets[j + 1] - offsets[j];
                }
                dis.skipBytes(skip);
            }
        } finally {
            dis.close();
        }
    }

    /**
     * Caps at max first, then lifts to min: clamp(250, 0, 176) gives 176 and clamp(-3, 0, 176)
     * gives 0.
     */
    public static final int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        return value < min ? min : value;
    }

    /**
     * Acts only on a tick with a new press. A matching press advances comboIndex; any other new
     * press resets it to 0 without counting that key as a first entry. Completing all ten toggles
     * cheatActivated and starts over.
     */
    public static final void checkCombo() {
        if (!hasJustPressed()) {
            return;
        }

        if (isKeyPressed(comboKeys[comboIndex])) {
            comboIndex++;
            if (comboIndex >= comboKeys.length) {
                comboIndex = 0;
                cheatActivated = !cheatActivated;
            }
        } else {
            comboIndex = 0;
        }
    }
}
