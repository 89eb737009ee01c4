/*
 * Runs the game's screens as a state machine: one integer state picks what update does with input
 * and what paint draws, and setState switches states while clearing the shared selection and group
 * index and preparing data for the new state. Heavy loading is spread over many update calls in
 * states 0, 1 and 25, each keyed on frameCount and shown as a growing bar, after which they hand
 * over to nextState, the level banner or the cutscenes. A typical run goes from the splash (8)
 * through the language picker and first question to the intro scroll and main menu (6), then
 * cutscenes (24), dialogue (10), level loading (1), the level banner (11) and play (2), with
 * pause, retry, level-clear and results screens branching off play. Much of the state is static
 * and shared with the canvas, the stage, the sprite bank and the sound player. Texts come from a
 * per-language resource through getText, and the language choice is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Screen logic for the canvas passed to the constructor; since nearly every field is static,
 * helpers such as setState, getText and drawSoftKeys work without the instance, while the instance
 * holds the stage and the HUD sprites.
 */
public final class GameScreen {
    /**
     * Playfield, created once in the constructor with a view height 36 pixels shorter than the
     * screen; that top strip is where drawHud paints the HUD.
     */
    public StageMap stage;
    public static GameCanvas canvas;
    public static AnimationData spriteBank;
    /**
     * Current screen state that both update and paint switch on. Change it through setState so
     * previousState, selection, groupIndex and the per-state setup stay in step.
     */
    public static int state;
    /**
     * Recorded by setState; the exit question returns to it when answered no, and the help screen
     * checks it to decide whether back leads to pause or to extras.
     */
    public static int previousState;
    /**
     * Shared counter whose meaning depends on state: load step in 0, 1 and 25, scroll offset in 9,
     * 22 and 26, slide offset in 11, page index in 21, question text id in 18, and a countdown in
     * 23 and 27.
     */
    public static int frameCount;
    public static Image[] images;
    public static boolean levelCompleted;
    public static boolean endingCredits;
    /**
     * Multi-purpose counter: the splash countdown in state 8 (set to 100 by the constructor), a
     * blink clock in states 4, 7 and 9, and in state 26 the number of paints left while the banner
     * text rests centred.
     */
    public static int timer;
    /**
     * Set when a route back to the main menu should restart its music; state 6 plays sound 1 once
     * and clears it. While it is clear, update skips state 6 on ticks with no fresh key press.
     */
    public static boolean playMenuMusic;
    /**
     * When set, the next fresh key press in update restarts audio and clears the flag.
     */
    public static boolean soundOn;
    public static Graphics graphics;
    public static Image logoImage;
    public static String[] helpPages;
    public static int[] helpPageCounts;
    /**
     * Up to 16 actors that get off-screen arrows in drawEntities; empty slots are null. Allocated
     * by loadIndicators and dropped by unloadAll.
     */
    public static Actor[] trackedActors;
    public FrameAnimation verticalArrow;
    public FrameAnimation horizontalArrow;
    public FrameAnimation hudFrame;
    public FrameAnimation[] hudPortraits;
    public FrameAnimation heartFull;
    public FrameAnimation heartHalf;
    public FrameAnimation heartEmpty;
    public FrameAnimation powerBar;
    public FrameAnimation powerSegment;
    public FrameAnimation powerFlash;
    public FrameAnimation powerFull;
    public FrameAnimation scoreIcon;
    /**
     * The score icon sits 40 pixels from the right edge and the digits 15 pixels right of it, so
     * the HUD score keeps the same place relative to the right edge on any screen width.
     */
    public static final int scoreIconX = GameCanvas.screenWidth - 40;
    public static final int scoreTextX = scoreIconX + 15;
    /**
     * 1 while the full power meter plays its flash, 2 once it loops the steady full animation;
     * drawHud puts it back to 1 whenever the meter is below full.
     */
    public int powerAnimState;
    /**
     * Paints of flash left; rearmed to 20 while the meter is below full and counted down once it
     * fills.
     */
    public int powerFlashTimer;
    /**
     * Forces drawHud to repaint the portrait and status even when no value changed; set on
     * entering play, when the level banner is confirmed, and on each paint of the ready countdown.
     */
    public static boolean hudDirty;
    /**
     * These four hold what drawHud last painted; they are compared with the hero on each paint so
     * unchanged HUD parts are left alone.
     */
    public int shownPortrait;
    public int shownHealth;
    public int shownPower;
    public int shownScore;
    public static WrappedText[] menuFonts;
    public static WrappedText textFont;
    /**
     * Read from the application descriptor; loadTexts splices it into text 121, the credits text.
     */
    public static final String version = ((MIDlet) GMIDlet.instance).getAppProperty("MIDlet-Version");
    public static String[] texts;
    /**
     * Text ids for the two difficulty values, indexed by difficulty; they must keep the length of
     * difficultyLevels, which bounds difficulty in cycleDifficulty and setDifficulty.
     */
    public static final int[] difficultyLabels = {125, 124};
    public static final int[] difficultyLevels = {0, 70};
    /**
     * Index into difficultyLabels, kept in 0..1 by cycleDifficulty and setDifficulty.
     */
    public static int difficulty;
    public static FrameAnimation menuArrow;
    public static FrameAnimation selectArrow;
    public static FrameAnimation titleAnim;
    public static Image titleImage;
    public static Image splashImage;
    public static final int titleAnimX = GameCanvas.screenWidth / 2;
    public static final int titleImageX = GameCanvas.screenWidth / 2;
    /**
     * Highlighted item of the current menu or question; setState resets it to 0, or to 1 for
     * questions 14 to 17 so the second answer starts highlighted. Dialogue and cutscene states
     * reuse it as the position in the level's script.
     */
    public static int selection;
    /**
     * Where loading state 0 goes at step 50; step 4 also reads it to pick which title images to
     * load. Callers set it right after setState(0), which works because the loader reads it only
     * on later ticks.
     */
    public static int nextState;
    /**
     * Intro scroll step; starts at 20 and grows by 4 each tick, so the logo accelerates into
     * place.
     */
    public static int scrollSpeed;
    public static final int splashX = GameCanvas.screenWidth / 2;
    /**
     * Outline colours of the loading bar, drawn as three nested rectangles one pixel apart.
     */
    public static final int[] barColors = {10636557, 15368997, 15521049};
    public static final int barWidth = GameCanvas.screenWidth - 20;
    /**
     * State the pause menu's resume item returns to: 2 when paused from play, 27 when paused
     * during the ready countdown.
     */
    public static int resumeState;
    /**
     * Text ids of the pause menu in order; update maps positions 0 to 5 to resume, question 17,
     * difficulty, help, question 16 and question 15, so reordering this array needs update changed
     * too.
     */
    public static int[] pauseMenuItems = {8, 9, 123, 122, 10, 150};
    /**
     * When set, main menu item 3 is shown with text 1 as its label, copied into extraItemLabel by
     * loadTexts; its id 160 is outside getText's range, so paint uses that label instead.
     */
    public static boolean extraItemEnabled;
    public static String extraItemLabel;
    // bit 0x4000 marks a hidden menu item
    public static int[] mainMenuItems = {32, 33, 34, 160, 2, 6, 35, 150};
    /**
     * Options screen items: difficulty and language. When only one language exists the second item
     * is neither drawn nor reachable.
     */
    public static int[] optionItems = {123, 3};
    /**
     * Extras items; update maps position 0 to help (21) and 1 to credits (22).
     */
    public static int[] extrasItems = {122, 35};
    public static FrameAnimation groupArrow;
    public static FrameAnimation borderTile;
    public static FrameAnimation[] groupImages;
    /**
     * Group shown on the level select screen; setState resets it to 0.
     */
    public static int groupIndex;
    /**
     * Number of groups offered, taken from StageMap.rLevel after computeGroup(StageMap.score).
     */
    public static int groupCount;
    /**
     * Levels listed for the shown group: StageMap.perGroup for earlier groups and StageMap.rIndex
     * for the last offered one. It indexes levelNames, so it must stay at most 4.
     */
    public static int levelsInGroup;
    /**
     * Text ids of group and level names, indexed by group and by level within a group; the level
     * banner indexes them by stage.row and stage.col.
     */
    public static int[] groupNames = {151, 152, 153};
    public static int[] levelNames = {154, 155, 156, 157};
    /**
     * Wrapped lines of the current speech or bubble text; the credits screen reuses this array for
     * the credits text.
     */
    public static String[] dialogLines;
    public static String[] replyLines;
    /**
     * Offsets are the first line shown in each box and the visible counts how many lines are
     * shown; a count reaches 0 once its box is paged past the end of its text.
     */
    public static int dialogOffset;
    public static int replyOffset;
    public static int dialogVisible;
    public static int replyVisible;
    /**
     * Lines that fit in one box, computed by prepareDialog from the box or bubble height and the
     * text font height.
     */
    public static int linesPerBox;
    public static FrameAnimation[] dialogPortraits;
    /**
     * Dialogue box layout: two boxes of (screenHeight - 100) / 2 pixels with a 40 pixel top margin
     * and a 20 pixel gap, each reserving 55 pixels for a portrait and padding. For a 240x320
     * screen: boxWidth 220, boxHeight 110, text area 165 by 95, second box at y 170 with its
     * portrait at x 190.
     */
    public static final int boxWidth = GameCanvas.screenWidth - 20;
    public static final int boxHeight = (GameCanvas.screenHeight - 80 - 20) / 2;
    public static final int boxTextWidth = boxWidth - 40 - 15;
    public static final int boxTextHeight = boxHeight - 15;
    public static final int secondBoxY = 40 + boxHeight + 20;
    public static final int secondPortraitX = 10 + boxWidth - 40;
    public static final int secondPortraitY = secondBoxY + 5;
    public static final int secondTextY = secondBoxY + 16;
    /**
     * Read from Formation.cutsceneTypes; 3 and 4 choose a character animation with a speech bubble
     * and text, any other value the default animation with no text.
     */
    public static int cutsceneType;
    /**
     * Text area of the active bubble as x, y, width and height relative to the bubble's anchor,
     * taken from the bubble's clip box.
     */
    public static short[] textBox;
    public static FrameAnimation cutsceneDefault;
    public static FrameAnimation cutsceneA;
    public static FrameAnimation cutsceneB;
    public static FrameAnimation bubbleA;
    public static FrameAnimation bubbleB;
    /**
     * The cutscene character is anchored at the bottom centre, 15 pixels above the edge, and its
     * bubble 100 pixels above that.
     */
    public static int cutsceneX = GameCanvas.screenWidth / 2;
    public static int cutsceneY = GameCanvas.screenHeight - 15;
    public static final int bubbleX = cutsceneX;
    public static final int bubbleY = cutsceneY - 100;
    /**
     * Play ticks and retries for the current level; both are cleared when play starts from the
     * level banner and both feed the results screen.
     */
    public static int playTicks;
    public static int retries;
    /**
     * Column where the results screen draws values, 20 pixels right of centre; labels start at x
     * 15.
     */
    public static int statValueX = GameCanvas.screenWidth / 2 + 20;
    public static final int ratingY = GameCanvas.screenHeight - 50;
    /**
     * Five rating texts; the results rating is divided by 100 / 5 = 20 and clamped to pick one.
     */
    public static final int[] ratingTexts = {19, 20, 21, 22, 23};
    public static final int questionBottom = GameCanvas.screenHeight - 15 - 10;
    public static final int confirmBottom = GameCanvas.screenHeight - 15 - 10;
    /**
     * Question text for each state from 13 to 19, indexed by state - 13; state 18 draws the
     * randomly chosen text id held in frameCount instead of its entry.
     */
    public static final int[] questionTexts = {118, 117, 132, 133, 13, 14, 0};
    /**
     * State entered after the title animation finishes; the intro sets it to 6, the main menu.
     */
    public static int afterIntroState;
    /**
     * Help text keeps one fourteenth of the screen width as a margin on each side; on a 240 wide
     * screen the margin is 17 and the text width 206.
     */
    public static int helpMargin = GameCanvas.screenWidth / 14;
    public static final int helpWidth = GameCanvas.screenWidth - helpMargin * 2;
    /**
     * Total help pages after wrapping, recomputed each time the help screen is entered.
     */
    public static int helpPageCount = 8;
    public static final int creditsWidth = GameCanvas.screenWidth - 40;
    public static final int helpHeight = GameCanvas.screenHeight - 30;
    /**
     * Vertical centre of the level-clear banner.
     */
    public static int bannerY = GameCanvas.screenHeight / 2;
    /**
     * Fixed at the end of the splash: set when a demo URL exists or demo mode is on. It sends the
     * exit answer and levels from demoLevelLimit on to the demo end screen.
     */
    public static boolean demoLimited;
    public static int demoLevelLimit;
    public static int demoTextY = GameCanvas.screenHeight / 2 - 50;
    public static int noticeWidth = GameCanvas.screenWidth * 2 / 3;
    public static final int readyY = GameCanvas.screenHeight / 2;

    static {
        int[] values = {841238173, 1680098973, -1776007523, -937146723};
        int[][] areas = {{65, 10, 28, 20, 71, 30, 8, 26}, {79, 30, 24, 26}, {104, 27, 20, 29, 102, 36, 2, 20},
                {125, 31, 21, 8, 125, 39, 17, 18}, {145, 30, 22, 27, 142, 42, 3, 15, 138, 57, 15, 18}, {50, 64, 15, 21},
                {66, 64, 14, 15}, {82, 64, 22, 15}, {105, 64, 14, 15}, {120, 64, 10, 15}};
    }

    /**
     * Starts on the splash screen with a 100 tick countdown, loads the language definition, fonts
     * and sounds, and creates the sprite bank and the stage.
     */
    public GameScreen(GameCanvas owner) {
        canvas = owner;
        state = 8;
        spriteBank = new AnimationData("a");
        // The stage view leaves the top 36 pixels for the HUD; stage paint is translated down by
        // that amount.
        stage = new StageMap(spriteBank, GameCanvas.screenWidth, GameCanvas.screenHeight - 36);
        stage.saveData = new int[2];
        levelCompleted = false;
        endingCredits = false;
        canvas.readLanguageDefinition();
        FontUtil.loadFonts(getClass());
        // A missing or unreadable sound resource is ignored so startup goes on.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s"));
            SoundPlayer.loadSounds(stream);
            stream.close();
        } catch (Exception e) {
        }
        try {
            // Countdown for the splash state 8, which update decrements each tick.
            timer = 100;
            titleImage = Image.createImage("/disney.png");
        } catch (Exception e) {
        }
    }

    /**
     * Switches the screen state, remembering the old one, zeroing selection and groupIndex and
     * requesting a repaint, then runs the setup the new state needs. Callers that want other
     * selection or group values must set them after this call, as the main menu does when it opens
     * level select.
     */
    public static final void setState(int newState) {
        previousState = state;
        state = newState;
        selection = 0;
        groupIndex = 0;
        GameCanvas.needsRepaint = true;
        switch (newState) {
            case 0:
            case 1:
            case 25:
                // Loaders count steps from 0; the level loader also reloads fonts 0 and 1 before
                // its steps begin.
                frameCount = 0;
                if (newState == 1) {
                    FontUtil.loadFont(0);
                    FontUtil.loadFont(1);
                    return;
                }
                break;
            case 2:
                // Entering play forces a full HUD redraw, drops keys still held from the previous
                // screen and marks the stage buffer for rebuilding.
                hudDirty = true;
                GameCanvas.clearKeys();
                StageMap.bufferInvalid = true;
                return;
            case 6:
                frameCount = 0;
                // On the main menu items 6 and 7 are hidden, item 1 appears only when a save
                // exists and item 3 only when the extra item is enabled. Item 0 is never flagged
                // here, so the skip loops in update always find a visible item.
                mainMenuItems[6] |= 0x4000;
                mainMenuItems[7] |= 0x4000;
                if (StageMap.haveSave) {
                    mainMenuItems[1] &= ~0x4000;
                } else {
                    mainMenuItems[1] |= 0x4000;
                }
                if (extraItemEnabled) {
                    mainMenuItems[3] &= ~0x4000;
                } else {
                    mainMenuItems[3] |= 0x4000;
                }
                return;
            case 9:
                // The intro scroll starts one screen height down and moves up with growing speed.
                frameCount = GameCanvas.screenHeight;
                scrollSpeed = 20;
                return;
            case 10:
            case 24:
                // Wraps the dialogue or cutscene text for script position 0.
                prepareDialog(newState);
                return;
            case 11:
                frameCount = 0;
                return;
            case 13:
                // Past the picker the language images are no longer needed; when only one language
                // exists nothing is freed.
                if (GameCanvas.multiLanguage) {
                    for (int n = 0; n < GameCanvas.langImages.length; n++) {
                        GameCanvas.langImages[n] = null;
                    }
                    return;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // These yes/no questions start with the second answer highlighted.
                selection = 1;
                return;
            case 18:
                // Picks the retry prompt among text ids 14 to 17 with randomRange; frameCount
                // holds that id while state 18 lasts.
                frameCount = GameCanvas.randomRange(14, 17);
                return;
            case 20:
                titleAnim.setFrame(0);
                return;
            case 21: {
                frameCount = 0;
                // Rebuilds help pages from topics 139 to 146: each topic is wrapped to the help
                // width and split into pages of linesPerPage lines, each line followed by '^'. For
                // a 320 high screen and a 16 pixel font, linesPerPage is 290 / 16 - 4 = 14; a
                // topic of 30 lines needs (30 - 1) / 14 = 2 extra pages, 3 in all.
                int linesPerPage = helpHeight / textFont.getFontHeight() - 4;
                // Holds at most 25 pages in total across the eight topics.
                StringBuffer[] pages = new StringBuffer[25];
                int pageCount = 0;
                // Pages per topic, which paint uses to title each page with its topic.
                helpPageCounts = new int[8];
                for (int topic = 0; topic < 8; topic++) {
                    String text = getText(139 + topic);
                    String[] lines = textFont.wrapLines(text, helpWidth);
                    // Counts the topic's first page, so pageCount - 1 is its index and the extra
                    // pages follow it.
                    pageCount++;
                    text.length();
                    int extraPages = (lines.length - 1) / linesPerPage;
                    helpPageCounts[topic] = 1 + extraPages;
                    int line = 0;
                    for (int page = 0; page < 1 + extraPages; page++) {
                        pages[pageCount - 1 + page] = new StringBuffer();
                        for (int n = 0; n < linesPerPage && line < lines.length; line++, n++) {
                            pages[pageCount - 1 + page].append(new StringBuffer().append(lines[line]).append('^').toString());
                        }
                    }
                    pageCount += extraPages;
                }
                helpPages = new String[pageCount];
                for (int n = 0; n < pageCount; n++) {
                    helpPages[n] = pages[n].toString();
                }
                helpPageCount = pageCount;
                System.gc();
                break;
            }
            case 22:
                // Credits start just above the bottom band and scroll up; in demo mode text 148 is
                // put before them as a separate paragraph.
                frameCount = GameCanvas.screenHeight - 15;
                dialogLines = textFont.wrapLines(new StringBuffer()
                        .append(GameCanvas.demoMode ? new StringBuffer().append(getText(148)).append("^").toString() : "")
                        .append(getText(121)).toString(), creditsWidth);
                return;
            case 23:
                frameCount = 0;
                SoundPlayer.stopAll();
                return;
            case 26:
                // Start offset for the level-clear banner: screenWidth plus the banner's half
                // height, so the first ticks open the banner before the text slides in. Timer 50
                // bounds how many paints the text rests centred.
                frameCount = 4 + (textFont.getFontHeight() >> 1) + GameCanvas.screenWidth;
                timer = 50;
                SoundPlayer.stopAll();
                SoundPlayer.playSound2(2);
                return;
            case 29:
                try {
                    // Loads the logo image shown on the language picker; a failure leaves
                    // logoImage as it was.
                    DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream("/lpok"));
                    logoImage = Image.createImage(stream);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    stream.close();
                } catch (Exception e) {
                }
                return;
            case 30:
            case 31:
                frameCount = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Restores the language and the flag that skips the language picker from record 1. If the
     * store does not exist yet, opening it without create throws and the defaults stay.
     */
    public final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("bolt_g", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(bytes);
            GameCanvas.currentLanguage = stream.readByte();
            GameCanvas.langImagesDisabled = stream.readBoolean();
            // An index beyond the available languages falls back to the first one.
            if (GameCanvas.currentLanguage >= GameCanvas.languageCount) {
                GameCanvas.currentLanguage = 0;
            }
            stream.close();
            bytes.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same two fields in the order loadSettings reads them; errors are swallowed, so a
     * failed save only loses these settings.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(GameCanvas.currentLanguage);
            stream.writeBoolean(GameCanvas.langImagesDisabled);
            byte[] data = bytes.toByteArray();
            stream.close();
            bytes.close();
            RecordStore store = RecordStore.openRecordStore("bolt_g", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Drops loaded assets before a loader reloads them; the loaders call it at step 2. Texts are
     * cleared too, so getText throws until loadTexts runs again, and the loading screens therefore
     * draw only a bar.
     */
    public final void unloadAll() {
        SoundPlayer.stopAll();
        stage.releaseResources();
        trackedActors = null;
        if (spriteBank != null) {
            spriteBank.unload();
        }
        if (images != null) {
            for (int n = 0; n < images.length; n++) {
                images[n] = null;
            }
            images = null;
        }
        splashImage = null;
        titleImage = null;
        horizontalArrow = null;
        verticalArrow = null;
        menuFonts = null;
        textFont = null;
        clearTexts();
    }

    /**
     * Loads title and splash images, preferring resources suffixed with the current language code
     * and falling back to the generic ones. If the generic title fails as well, the outer catch
     * ends the method and the splash is not loaded either.
     */
    private void loadTitleImages() {
        try {
            try {
                titleImage = Image.createImage(new StringBuffer().append("/l2__").append(GameCanvas.languages[GameCanvas.currentLanguage]).toString());
            } catch (Exception e) {
                titleImage = Image.createImage("/l2");
            }
            try {
                splashImage = Image.createImage(new StringBuffer().append("/l1__").append(GameCanvas.languages[GameCanvas.currentLanguage]).toString());
            } catch (Exception e) {
                splashImage = Image.createImage("/l1");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances one tick: reads keys, handles a pending audio restart, then runs the current
     * state's logic. On the main menu when no music is pending, on options and on extras, the tick
     * ends early when no key was just pressed, so those screens act only on fresh presses.
     */
    public final void update(int delta) {
        GameCanvas.updateKeys();
        if (GameCanvas.hasJustPressed()) {
            GameCanvas.needsRepaint = true;
            // With soundOn set, the first key press waits 300 ms, then replays
            // GameCanvas.savedState, or the last sound played when that is not positive.
            if (soundOn) {
                SoundPlayer.currentSoundIndex = -1;
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                    e.getMessage();
                }
                soundOn = false;
                int sound = GameCanvas.savedState;
                if (sound <= 0) {
                    sound = SoundPlayer.lastSoundId;
                }
                setDifficulty(difficulty);
                SoundPlayer.playSound2(sound);
            }
        } else if (state == 6 && !playMenuMusic || state == 31 || state == 30) {
            return;
        }

        switch (state) {
            // Loader toward nextState: one step per tick keyed on frameCount, with work on even
            // steps, idle steps between, and garbage collection plus a 30 ms pause after each.
            // Paint draws frameCount / 50 of the bar, matching the hand-over at step 50.
            case 0:
                try {
                    switch (frameCount) {
                        case 2:
                            unloadAll();
                            break;
                        case 4:
                            // The language picker, the demo notice and the first question need
                            // title and splash images; the main menu and the credits need only the
                            // title.
                            if (nextState == 13 || nextState == 29 || nextState == 28) {
                                loadTitleImages();
                            } else if (nextState == 6 || nextState == 22) {
                                try {
                                    titleImage = Image.createImage(new StringBuffer().append("/l2__").append(GameCanvas.languages[GameCanvas.currentLanguage]).toString());
                                } catch (Exception e) {
                                    titleImage = Image.createImage("/l2");
                                }
                            }
                            break;
                        case 6:
                            menuArrow = spriteBank.createSprite(132, 1);
                            selectArrow = spriteBank.createSprite(143, 1);
                            borderTile = spriteBank.createSprite(136, 1);
                            groupArrow = spriteBank.createSprite(134, 1);
                            break;
                        case 8:
                            groupImages = new FrameAnimation[3];
                            groupImages[0] = spriteBank.createSprite(137, 1);
                            groupImages[1] = spriteBank.createSprite(138, 1);
                            groupImages[2] = spriteBank.createSprite(139, 1);
                            break;
                        case 10:
                            titleAnim = spriteBank.createSprite(133, 0);
                            break;
                        case 12:
                            // Selects sprite bank frame 10 and loads it; the even steps from 14 to
                            // 32 then call updateBounds once each.
                            spriteBank.setFrame(10);
                            spriteBank.load();
                            break;
                        case 14:
                        case 16:
                        case 18:
                        case 20:
                        case 22:
                        case 24:
                        case 26:
                        case 28:
                        case 30:
                        case 32:
                            spriteBank.updateBounds();
                            break;
                        case 34:
                            // Fonts are reloaded with an empty resource prefix, then two menu
                            // fonts are made with line spacing -1: font 0 for plain items and font
                            // 1 for the highlighted one.
                            FontUtil.resourcePrefix = "";
                            FontUtil.loadFonts(getClass());
                            menuFonts = new WrappedText[2];
                            menuFonts[0] = new WrappedText();
                            menuFonts[0].setFont(0);
                            menuFonts[0].setLineSpacing(-1);
                            menuFonts[1] = new WrappedText();
                            menuFonts[1].setFont(1);
                            menuFonts[1].setLineSpacing(-1);
                            break;
                        case 36:
                            textFont = new WrappedText();
                            textFont.setFont(2);
                            textFont.setLineSpacing(2);
                            break;
                        case 38:
                            loadTexts(false);
                            break;
                        case 50:
                            setState(nextState);
                            break;
                        default:
                            break;
                    }
                    System.gc();
                    Thread.sleep(30L);
                    // Skipped when a step throws, so that step is tried again on the next tick.
                    frameCount++;
                } catch (Exception e) {
                }
                return;
            // Level loader: buffer, HUD sprites, stage data and tiles, the level's sprites from
            // Formation.spriteIds, then text font and texts, ending at step 74 with the level
            // banner. Paint scales its bar by 74.
            case 1:
                try {
                    switch (frameCount) {
                        case 2:
                            unloadAll();
                            break;
                        case 4:
                            this.stage.createBuffer();
                            break;
                        case 6:
                            loadHudSprites();
                            loadIndicators();
                            break;
                        case 8:
                            this.stage.loadStage(StageMap.level);
                            break;
                        case 10:
                            this.stage.loadTiles();
                            break;
                        case 12:
                            selectArrow = spriteBank.createSprite(143, 1);
                            break;
                        case 14:
                            for (int n = 0; n < Formation.spriteIds[StageMap.level].length; n++) {
                                spriteBank.createSprite(Formation.spriteIds[StageMap.level][n], 0);
                            }
                            break;
                        case 16:
                            spriteBank.setFrame(20);
                            spriteBank.load();
                            break;
                        case 18:
                        case 20:
                        case 22:
                        case 24:
                        case 26:
                        case 28:
                        case 30:
                        case 32:
                        case 34:
                        case 36:
                        case 38:
                        case 40:
                        case 42:
                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            // Steps 18 to 54 call updateBounds once each; at step 56 a false
                            // result is undone by the increment in finally, so the loader stays on
                            // 56 until updateBounds returns true.
                            if (!spriteBank.updateBounds() && frameCount == 56) {
                                frameCount--;
                            }
                            break;
                        case 60:
                            textFont = new WrappedText();
                            textFont.setFont(2);
                            textFont.setLineSpacing(2);
                            break;
                        case 70:
                            loadTexts(true);
                            break;
                        case 72:
                            // Caches each stage object's hit box from its animation's clip box,
                            // mirrored horizontally when the object faces -1; cachedHitBox starts
                            // as the same array.
                            for (int n = 0; n < this.stage.objects.length; n++) {
                                Actor actor = this.stage.objects[n];
                                actor.hitBox = actor.animation.getClipBox(actor.facing == -1, false);
                                actor.cachedHitBox = actor.hitBox;
                            }
                            break;
                        case 74:
                            setState(11);
                            break;
                        default:
                            break;
                    }
                    System.gc();
                    Thread.sleep(30L);
                } catch (Exception e) {
                    e.getMessage();
                    return;
                } finally {
                    frameCount++;
                }
                return;
            case 2:
                // Key 1024 pauses: sounds are stopped and the tick blocks in 50 ms sleeps until
                // SoundPlayer.soundLoaded clears, then the pause menu opens with play as its
                // return state.
                if (GameCanvas.isKeyPressed(1024)) {
                    SoundPlayer.stopAll();
                    while (SoundPlayer.soundLoaded) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    }
                    resumeState = 2;
                    setState(5);
                    return;
                }
                // With the cheat active, key 64 jumps straight to the results screen.
                if (GameCanvas.cheatActivated && GameCanvas.isKeyPressed(64)) {
                    setState(4);
                    return;
                }
                this.stage.update(delta);
                // Counts play ticks for the time shown on the results screen.
                playTicks++;
                return;
            case 4:
                // A level picked from level select (stage.enabled) leaves the results with key
                // 2048; campaign play leaves with 1024 or 256.
                if (this.stage.enabled && GameCanvas.isKeyPressed(2048) || !this.stage.enabled && (GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(256))) {
                    // With demo limits, reaching demoLevelLimit shows the demo end screen instead
                    // of going on.
                    if (demoLimited && StageMap.level >= demoLevelLimit) {
                        setState(23);
                        return;
                    }
                    SoundPlayer.stopAll();
                    while (SoundPlayer.soundLoaded) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    }
                    if (this.stage.enabled) {
                        this.stage.enabled = false;
                        setState(0);
                        nextState = 6;
                        playMenuMusic = true;
                    } else if (StageMap.level + 1 <= StageMap.groups) {
                        this.stage.setLevel(StageMap.level + 1);
                        if (StageMap.level > StageMap.score) {
                            StageMap.score = StageMap.level;
                            this.stage.saveGame();
                        }
                        setState(25);
                    } else {
                        levelCompleted = true;
                        setState(25);
                    }
                }
                // Drives the blinking rating in paint.
                timer++;
                return;
            // Pause menu: keys 2 and 32 move the highlight with wrap-around, confirm runs the item
            // at that position of pauseMenuItems.
            case 5:
                if (GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = pauseMenuItems.length - 1;
                    }
                } else if (GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection >= pauseMenuItems.length) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    if (selection == 0) {
                        // Resume restarts the last sound before returning to the saved state.
                        SoundPlayer.playSound2(SoundPlayer.lastSoundId);
                        setDifficulty(difficulty);
                        setState(resumeState);
                    } else if (selection == 1) {
                        setState(17);
                    } else if (selection == 2) {
                        cycleDifficulty(true);
                    } else if (selection == 3) {
                        setState(21);
                    } else if (selection == 4) {
                        setState(16);
                    } else if (selection == 5) {
                        setState(15);
                    }
                }
                return;
            case 6:
                // After a return through the loader the menu music is started once.
                if (playMenuMusic) {
                    setDifficulty(difficulty);
                    SoundPlayer.playSound2(1);
                    playMenuMusic = false;
                }
                GameCanvas.checkCombo();
                if (GameCanvas.isKeyPressed(2)) {
                    // Moving the highlight skips items flagged 0x4000 and item 1 when
                    // StageMap.score equals StageMap.groups, the same rule paint uses to hide
                    // them.
                    do {
                        selection--;
                        if (selection < 0) {
                            selection = mainMenuItems.length - 1;
                        }
                    } while ((mainMenuItems[selection] & 0x4000) != 0 || StageMap.score == StageMap.groups && selection == 1);
                } else if (GameCanvas.isKeyPressed(32)) {
                    do {
                        selection++;
                        if (selection >= mainMenuItems.length) {
                            selection = 0;
                        }
                    } while ((mainMenuItems[selection] & 0x4000) != 0 || StageMap.score == StageMap.groups && selection == 1);
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    // Positions are mainMenuItems indexes, not visible order. Item 0 starts a new
                    // game: with a save it asks first (state 14), otherwise the game is reset and
                    // the cutscene loader runs.
                    if (selection == 0) {
                        this.stage.enabled = false;
                        if (StageMap.haveSave) {
                            setState(14);
                        } else {
                            this.stage.resetGame();
                            setState(25);
                        }
                    } else if (selection == 1) {
                        // Item 1 continues from StageMap.score, the furthest level reached.
                        this.stage.setLevel(StageMap.score);
                        this.stage.enabled = false;
                        setState(25);
                    } else if (selection == 2) {
                        // Group values are set after setState because it zeroes groupIndex and
                        // selection. Example: if computeGroup leaves rLevel 2 and rIndex 3, two
                        // groups are offered and group 0, not being the last, lists perGroup[0]
                        // levels.
                        setState(7);
                        StageMap.computeGroup(StageMap.score);
                        groupCount = StageMap.rLevel;
                        groupIndex = 0;
                        selection = 0;
                        if (groupIndex == groupCount - 1) {
                            levelsInGroup = StageMap.rIndex;
                        } else {
                            levelsInGroup = StageMap.perGroup[groupIndex];
                        }
                    } else if (selection == 3) {
                        setState(19);
                    } else if (selection == 4) {
                        setState(31);
                    } else if (selection == 5) {
                        setState(30);
                    } else if (selection == 6) {
                        setState(22);
                    } else if (selection == 7) {
                        setState(15);
                    }
                } else if (GameCanvas.isKeyPressed(2048)) {
                    setState(15);
                }
                return;
            // Level select: keys 8 and 128 change group with wrap-around and recount its levels,
            // keys 32 and 2 move within the group, and any group change puts the highlight back on
            // the first level.
            case 7:
                timer++;
                if (GameCanvas.isKeyPressed(8)) {
                    groupIndex++;
                    if (groupIndex >= groupCount) {
                        groupIndex = 0;
                    }
                    if (groupIndex == groupCount - 1) {
                        levelsInGroup = StageMap.rIndex;
                    } else {
                        levelsInGroup = StageMap.perGroup[groupIndex];
                    }
                    selection = 0;
                } else if (GameCanvas.isKeyPressed(128)) {
                    groupIndex--;
                    if (groupIndex < 0) {
                        groupIndex = groupCount - 1;
                    }
                    if (groupIndex == groupCount - 1) {
                        levelsInGroup = StageMap.rIndex;
                    } else {
                        levelsInGroup = StageMap.perGroup[groupIndex];
                    }
                    selection = 0;
                } else if (GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection >= levelsInGroup) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = levelsInGroup - 1;
                    }
                } else if (!GameCanvas.isKeyPressed(256) && !GameCanvas.isKeyPressed(1024)) {
                    if (GameCanvas.isKeyPressed(2048)) {
                        setState(6);
                    }
                } else {
                    // Group and level are passed one-based; enabled marks this as a single-level
                    // run for the results screen.
                    this.stage.setLevelAt(groupIndex + 1, selection + 1);
                    this.stage.enabled = true;
                    setState(25);
                }
                return;
            // Splash: when timer reaches 0 or key 256 is pressed, its images are freed and the
            // loader heads for the language picker if several languages exist and the picker was
            // not disabled, otherwise for the first question.
            case 8:
                try {
                    if (timer == 0 || GameCanvas.isKeyPressed(256)) {
                        splashImage = null;
                        titleImage = null;
                        System.gc();
                        Thread.sleep(50L);
                        setState(0);
                        // Counts down one per tick, so from 100 the splash lasts 100 ticks unless
                        // skipped.
                        demoLimited = GameCanvas.demoUrl != null || GameCanvas.demoMode;
                        loadSettings();
                        if (GameCanvas.multiLanguage && !GameCanvas.langImagesDisabled) {
                            nextState = 29;
                        } else {
                            FontUtil.loadFonts(getClass());
                            nextState = 13;
                        }
                    }
                    timer--;
                } catch (Exception e) {
                }
                return;
            // Intro: scrollSpeed grows by 4 before each move, so from 320 frameCount goes 296,
            // 268, 236 and so on; once at or below 0 it is pinned to 0 and key 256 may end the
            // intro.
            case 9:
                try {
                    if (frameCount > 0) {
                        scrollSpeed += 4;
                        frameCount -= scrollSpeed;
                    } else {
                        timer++;
                        frameCount = 0;
                        if (GameCanvas.isKeyPressed(256)) {
                            splashImage = null;
                            setState(20);
                            afterIntroState = 6;
                            // Loads saved progress while the title animation plays before the main
                            // menu.
                            this.stage.loadGame();
                        }
                    }
                } catch (Exception e) {
                }
                return;
            // Dialogue paging: each confirm pages the first box until it is empty, then the reply
            // box. Example with 7 lines and 3 per box: the first box shows 3, 3, then 1 lines, and
            // 0 once dialogOffset reaches 7.
            case 10:
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    if (dialogVisible > 0) {
                        dialogOffset += dialogVisible;
                        if (dialogOffset + linesPerBox >= dialogLines.length) {
                            dialogVisible = dialogLines.length - dialogOffset;
                        } else {
                            dialogVisible = linesPerBox;
                        }
                    } else if (replyVisible > 0) {
                        replyOffset += replyVisible;
                        if (replyOffset + linesPerBox >= replyLines.length) {
                            replyVisible = replyLines.length - replyOffset;
                        } else {
                            replyVisible = linesPerBox;
                        }
                    }

                    // When both boxes are empty the script moves two entries on, since entries
                    // come as speaker and reply pairs; past the end the level loader starts.
                    if (dialogVisible == 0 && replyVisible == 0) {
                        selection += 2;
                        if (selection >= Formation.portraits[StageMap.level].length) {
                            setState(1);
                        } else {
                            prepareDialog(10);
                        }
                    }
                }
                return;
            case 11:
                // Level banner: confirm starts play, clears retries and the play time, and starts
                // the level's music; frameCount grows by 8 per tick to slide the names in.
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    setState(2);
                    retries = 0;
                    playTicks = 0;
                    hudDirty = true;
                    setDifficulty(difficulty);
                    SoundPlayer.playSound2(Formation.levelMusic[StageMap.level]);
                }
                frameCount += 8;
                return;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Questions 13 to 18 toggle between two answers with keys 2 and 32; state 19 has
                // no answer list.
                if (state != 19 && GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = 1;
                    }
                } else if (state != 19 && GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection > 1) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    switch (state) {
                        case 13:
                            // First question: answer 0 sets difficulty 1, answer 1 sets 0, then
                            // the intro scroll starts with sound 1.
                            if (selection == 0) {
                                setDifficulty(1);
                            } else {
                                setDifficulty(0);
                            }
                            setState(9);
                            playMenuMusic = false;
                            SoundPlayer.playSound2(1);
                            break;
                        case 14:
                            if (selection == 0) {
                                this.stage.resetGame();
                                setState(25);
                            } else {
                                setState(6);
                            }
                            break;
                        case 15:
                            if (selection == 0) {
                                // Confirmed exit with demo limits shows the demo end screen first
                                // instead of stopping.
                                if (demoLimited) {
                                    setState(23);
                                } else {
                                    GameCanvas.stop();
                                }
                            } else {
                                // Going back through setState reruns that state's setup, such as
                                // the main menu's item flags.
                                setState(previousState);
                            }
                            break;
                        case 16:
                            if (selection == 0) {
                                setState(0);
                                nextState = 6;
                                playMenuMusic = true;
                            } else {
                                setState(5);
                            }
                            break;
                        case 17:
                            if (selection == 0) {
                                setState(25);
                            } else {
                                setState(5);
                            }
                            break;
                        case 18:
                            if (selection == 0) {
                                // Retry respawns the hero, restarts the level music and counts the
                                // retry for the results screen.
                                this.stage.hero.respawn();
                                setDifficulty(difficulty);
                                SoundPlayer.playSound2(Formation.levelMusic[StageMap.level]);
                                setState(2);
                                retries++;
                            } else {
                                setState(0);
                                nextState = 6;
                                playMenuMusic = true;
                            }
                            break;
                        case 19: {
                            // The canvas is marked suspended and hidden and returned to the main
                            // menu before the portal URL is called.
                            String url = GameCanvas.portalUrl;
                            GameCanvas.suspended = true;
                            GameCanvas.hidden = true;
                            setState(6);
                            GMIDlet.callUrl(url);
                            return;
                        }
                        default:
                            break;
                    }
                } else if (state == 19 && GameCanvas.isKeyPressed(2048)) {
                    setState(6);
                }
                return;
            case 20:
                // The title animation runs once; when it finishes the screen moves to
                // afterIntroState and the animation is rewound for later use.
                titleAnim.advance();
                if (titleAnim.finished) {
                    setState(afterIntroState);
                    titleAnim.setFrame(0);
                }
                break;
            case 21:
                // Back leads to pause when help was opened from there, otherwise to extras.
                if (GameCanvas.isKeyPressed(2048)) {
                    if (previousState == 5) {
                        setState(5);
                    } else {
                        setState(30);
                    }
                    return;
                }

                if (GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(256)) {
                    // Confirm pages forward, wrapping from the last page to the first.
                    frameCount++;
                    if (frameCount >= helpPageCount) {
                        frameCount = 0;
                    }
                }
                break;
            case 22:
                // Credits scroll up 12 pixels per tick and paint wraps them back to the bottom.
                // Back, by key 2048 or a back request from the canvas, goes to the main menu after
                // the ending and to extras otherwise.
                frameCount -= 12;
                GameCanvas.needsRepaint = true;
                if (GameCanvas.isKeyPressed(2048) || GameCanvas.backRequested) {
                    GameCanvas.backRequested = false;
                    if (endingCredits) {
                        endingCredits = false;
                        GameCanvas.needsRepaint = true;
                        setState(6);
                    } else {
                        GameCanvas.needsRepaint = true;
                        setState(30);
                    }
                }
                break;
            case 23:
                // Demo end: once frameCount is not positive, confirm opens the demo URL and key
                // 2048 stops the game; setState starts frameCount at 0, so both keys work at once.
                if (frameCount > 0) {
                    frameCount--;
                } else if (!GameCanvas.isKeyPressed(256) && !GameCanvas.isKeyPressed(1024)) {
                    if (GameCanvas.isKeyPressed(2048)) {
                        GameCanvas.stop();
                    }
                } else {
                    GMIDlet.callUrl(GameCanvas.demoUrl);
                }
                break;
            case 24:
                // Cutscene paging works like the dialogue's single box; with no text visible the
                // next confirm moves to the next cutscene. Past the last one the ending goes to
                // credits through the loader with endingCredits set, otherwise the level's
                // dialogue starts.
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    if (dialogVisible > 0) {
                        dialogOffset += dialogVisible;
                        if (dialogOffset + linesPerBox >= dialogLines.length) {
                            dialogVisible = dialogLines.length - dialogOffset;
                        } else {
                            dialogVisible = linesPerBox;
                        }
                    }

                    if (dialogVisible == 0) {
                        selection++;
                        int level = StageMap.level;
                        if (selection >= Formation.cutsceneTypes[level].length) {
                            if (levelCompleted) {
                                setState(0);
                                nextState = 22;
                                playMenuMusic = true;
                                endingCredits = true;
                                levelCompleted = false;
                            } else {
                                setState(10);
                            }
                        } else {
                            prepareDialog(24);
                        }
                    }
                }
                return;
            // Cutscene loader: sprites, dialogue portraits, sprite bank frame 5, text font and
            // texts, ending at step 30 by entering state 24. As in state 0, a step that throws is
            // retried.
            case 25:
                try {
                    switch (frameCount) {
                        case 2:
                            unloadAll();
                            break;
                        case 6:
                            cutsceneDefault = spriteBank.createSprite(182, 1);
                            cutsceneA = spriteBank.createSprite(186, 1);
                            cutsceneB = spriteBank.createSprite(187, 1);
                            bubbleA = spriteBank.createSprite(198, 1);
                            bubbleB = spriteBank.createSprite(199, 1);
                            break;
                        case 8:
                            dialogPortraits = new FrameAnimation[6];
                            dialogPortraits[0] = spriteBank.createSprite(122, 1);
                            dialogPortraits[1] = spriteBank.createSprite(155, 1);
                            dialogPortraits[2] = spriteBank.createSprite(156, 1);
                            dialogPortraits[3] = spriteBank.createSprite(183, 1);
                            dialogPortraits[4] = spriteBank.createSprite(184, 1);
                            dialogPortraits[5] = spriteBank.createSprite(195, 1);
                            break;
                        case 10:
                            spriteBank.setFrame(5);
                            spriteBank.load();
                            break;
                        case 12:
                        case 14:
                        case 16:
                        case 18:
                        case 20:
                            spriteBank.updateBounds();
                            break;
                        case 24:
                            textFont = new WrappedText();
                            textFont.setFont(2);
                            textFont.setLineSpacing(2);
                            break;
                        case 26:
                            loadTexts(false);
                            break;
                        case 30:
                            setState(24);
                            break;
                        default:
                            break;
                    }
                    System.gc();
                    Thread.sleep(30L);
                    frameCount++;
                } catch (Exception e) {
                }
                return;
            case 26:
                // Level-clear banner: the stage keeps updating with delta 0 behind it, and results
                // follow once paint has counted timer down to 0 or key 256 is pressed.
                if (GameCanvas.isKeyPressed(256) || timer == 0) {
                    setState(4);
                }
                this.stage.update(0);
                // frameCount falls by 1 while the banner opens and by 10 once the text slides in
                // from the right.
                if (frameCount < GameCanvas.screenWidth) {
                    frameCount -= 10;
                } else {
                    frameCount--;
                }
                return;
            case 27:
                // Ready countdown: frameCount falls by 1 per tick while the stage runs; key 1024
                // pauses with this state as the return target.
                if (GameCanvas.isKeyPressed(1024)) {
                    SoundPlayer.stopAll();
                    resumeState = 27;
                    setState(5);
                } else if (frameCount > 0) {
                    frameCount--;
                    this.stage.update(delta);
                } else {
                    // At 0 play resumes with hero control and the stage enabled, and a hero in
                    // state 2 or 4 is set back to state 1.
                    setState(2);
                    this.stage.hero.controlEnabled = true;
                    StageMap.enable();
                    if (this.stage.hero.state == 2 || this.stage.hero.state == 4) {
                        this.stage.hero.setState(1);
                    }
                }
                break;
            case 28:
                // Demo notice: confirm goes on to the first question, key 2048 opens the exit
                // question.
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    setState(13);
                } else if (GameCanvas.isKeyPressed(2048)) {
                    setState(15);
                }
                break;
            // Language picker: confirm stores the choice and sets langImagesDisabled, so after the
            // next start loadSettings makes the splash skip the picker; texts, fonts and title
            // images are reloaded for the new language and the picker images are freed.
            case 29:
                if (GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = GameCanvas.languageCount - 1;
                    }
                } else if (GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection >= GameCanvas.languageCount) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    GameCanvas.currentLanguage = selection;
                    GameCanvas.langImagesDisabled = true;
                    saveSettings();
                    FontUtil.loadFonts(getClass());
                    canvas.readLanguageDefinition();
                    loadTexts(false);
                    loadTitleImages();

                    for (int n = 0; n < GameCanvas.langImages.length; n++) {
                        GameCanvas.langImages[n] = null;
                    }

                    if (demoLimited) {
                        setState(28);
                    } else {
                        setState(13);
                    }
                }
                break;
            case 30:
                // Extras: keys 2 and 32 move with wrap-around, confirm opens help or credits, key
                // 2048 returns to the main menu.
                GameCanvas.checkCombo();
                if (GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = extrasItems.length - 1;
                    }
                } else if (GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection >= extrasItems.length) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    if (selection == 0) {
                        setState(21);
                    } else if (selection == 1) {
                        setState(22);
                    }
                } else if (GameCanvas.isKeyPressed(2048)) {
                    setState(6);
                }
                break;
            case 31: {
                GameCanvas.checkCombo();
                // With one language the language item is left out of navigation, leaving only
                // difficulty.
                int itemCount = GameCanvas.languageCount <= 1 ? optionItems.length - 1 : optionItems.length;
                if (GameCanvas.isKeyPressed(2)) {
                    selection--;
                    if (selection < 0) {
                        selection = itemCount - 1;
                    }
                } else if (GameCanvas.isKeyPressed(32)) {
                    selection++;
                    if (selection >= itemCount) {
                        selection = 0;
                    }
                } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
                    // Difficulty item: cycles the value, then starts sound 1 when it becomes 1 and
                    // stops all sound otherwise.
                    if (selection == 0) {
                        cycleDifficulty(true);
                        setDifficulty(difficulty);
                        if (difficulty == 1) {
                            SoundPlayer.playSound2(1);
                        } else {
                            SoundPlayer.stopAll();
                        }
                    } else if (selection == 1) {
                        // Language item: cycleSaveSlot steps currentLanguage, texts, fonts and
                        // title images are reloaded, and the existing WrappedText objects are
                        // pointed at the reloaded fonts before the choice is saved.
                        cycleSaveSlot(true);
                        canvas.readLanguageDefinition();
                        loadTexts(false);
                        FontUtil.loadFonts(getClass());
                        textFont.setFont(2);
                        menuFonts[0].setFont(0);
                        menuFonts[1].setFont(1);
                        loadTitleImages();
                        saveSettings();
                    }
                } else if (GameCanvas.isKeyPressed(2048)) {
                    setState(6);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Stores g in graphics, then draws the screen for the current state. Some branches change
     * state as they draw: the credits branch wraps frameCount and the level-clear branch clamps
     * frameCount and counts timer down.
     */
    public final void paint(Graphics g) {
        graphics = g;
        switch (state) {
            case 0:
            case 1:
            case 25: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int barLength;
                // Progress is frameCount over the loader's last step: 74 for levels, 50 for menus,
                // 30 for cutscenes. Example: barWidth 220 at step 25 of 50 fills 110 pixels.
                if (state == 1) {
                    barLength = barWidth * frameCount / 74;
                } else if (state == 0) {
                    barLength = barWidth * frameCount / 50;
                } else {
                    barLength = barWidth * frameCount / 30;
                }
                // The 6 pixel bar sits 20 pixels above the bottom edge.
                int barY = GameCanvas.screenHeight - 20 - 6;
                g.setColor(16777092);
                g.fillRect(10, barY, barLength, 6);

                // Three outlines, each one pixel further inside, frame the filled bar.
                for (int n = 0; n < barColors.length; n++) {
                    g.setColor(barColors[n]);
                    g.drawRect(10 + n, barY + n, barLength - n * 2, 6 - n * 2);
                }
                return;
            }
            case 2:
                // Clears any leftover translation, then shifts the stage 36 pixels down below the
                // HUD strip; the shift is undone before drawHud so the HUD draws at the top.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.translate(0, 36);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.stage.paint(g);
                drawEntities(g);
                g.translate(0, -36);
                drawHud(g);
                drawSoftKeys(g, getText(11), null);
                return;
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textFont.drawTextClipped(g, getText(18), GameCanvas.screenWidth >> 1, 40, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                int lineHeight = textFont.getFontHeight();
                // Time counts 50 ms per play tick and caps minutes at 99. Example: 1500 ticks give
                // 75 seconds, shown as 1, text 126, then 15; 62 ticks give 3 seconds, padded to
                // 03.
                int seconds = playTicks * 50 / 1000;
                int secondsPart = seconds % 60;
                int minutes = seconds / 60;
                if (minutes > 99) {
                    minutes = 99;
                }
                String minutesText = new StringBuffer().append("").append(minutes).toString();
                String timePrefix = new StringBuffer().append(minutesText).append(" ").append(getText(126)).append(" ").toString();
                String timeText;
                if (secondsPart < 10) {
                    timeText = new StringBuffer().append(timePrefix).append("0").append(secondsPart).toString();
                } else {
                    timeText = new StringBuffer().append(timePrefix).append(secondsPart).toString();
                }
                String timeLabel = getText(24);
                textFont.drawTextClipped(g, timeLabel, 15, 80, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                textFont.drawTextClipped(g, timeText, statValueX, 80, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                int y = 80 + lineHeight;
                String scoreLabel = getText(25);
                String scoreText = new StringBuffer().append("").append(this.stage.hero.score).toString();
                textFont.drawTextClipped(g, scoreLabel, 15, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                textFont.drawTextClipped(g, scoreText, statValueX, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                y += lineHeight;
                String retriesLabel = getText(26);
                String retriesText = new StringBuffer().append("").append(retries).toString();
                textFont.drawTextClipped(g, retriesLabel, 15, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                textFont.drawTextClipped(g, retriesText, statValueX, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                // The rating blinks, showing for 39 of every 50 ticks. With integer division, time
                // adds 25 while seconds stay below timeTarget and retries add 35 while retries
                // stay below retryTarget; score adds 30 per whole multiple of objsLength. Example:
                // all three met gives 90, 90 / 20 = 4, the last text; clamp keeps low or negative
                // totals in range.
                if (timer % 50 > 10) {
                    int rating = (3 - seconds / Formation.timeTarget[StageMap.level]) / 3 * 25 + this.stage.hero.score / this.stage.objsLength * 30
                            + (2 - retries / Formation.retryTarget[StageMap.level]) / 2 * 35;
                    String ratingText = getText(ratingTexts[GameCanvas.clamp(rating / (100 / ratingTexts.length), 0, ratingTexts.length - 1)]);
                    textFont.drawTextClipped(g, ratingText, GameCanvas.screenWidth >> 1, ratingY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                }

                // Only one soft key label is drawn: the right one for a level-select run, the left
                // one otherwise.
                drawSoftKeys(g, this.stage.enabled ? null : getText(127), this.stage.enabled ? getText(130) : null);
                return;
            }
            case 5: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineHeight = textFont.getFontHeight();
                // Centres the item list vertically, with the title two lines above it.
                int top = GameCanvas.screenHeight / 2 - (lineHeight * pauseMenuItems.length >> 1);
                int titleY = top - (lineHeight << 1);
                String title = getText(12);
                textFont.drawTextClipped(g, title, GameCanvas.screenWidth >> 1, titleY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);

                for (int n = 0; n < pauseMenuItems.length; n++) {
                    String item = getText(pauseMenuItems[n]);
                    // The difficulty item shows its current value after texts 123 and 126.
                    if (n == 2) {
                        item = new StringBuffer().append(getText(123)).append(getText(126)).append(" ").append(getText(difficultyLabels[difficulty])).toString();
                    }

                    int y = top + n * lineHeight;
                    textFont.drawTextClipped(g, item, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                    if (n == selection) {
                        // Arrows sit 20 pixels outside both ends of the item text; the right one
                        // is mirrored.
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 - (textFont.getWidth(item) >> 1) - 20, y, false, false);
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 + (textFont.getWidth(item) >> 1) + 20, y, true, false);
                        selectArrow.advance();
                    }
                }

                drawSoftKeys(g, getText(selection == 2 ? 5 : 129), null);
                return;
            }
            case 6: {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Title animation and image sit at the top; frameCount is 0 on entry, so the
                // animation is drawn at -15.
                titleAnim.paint(g, titleAnimX, -15 - frameCount, false, false);
                g.drawImage(titleImage, titleImageX, 20, 17);
                int lineHeight = menuFonts[0].getFontHeight() - 3;
                int top = 20 + titleImage.getHeight() + 2;
                int visibleItems = 0;

                for (int n = 0; n < mainMenuItems.length; n++) {
                    if ((mainMenuItems[n] & 0x4000) == 0 && (StageMap.score != StageMap.groups || n != 1)) {
                        visibleItems++;
                    }
                }

                int spare;
                // Visible items are centred in the space left above a 35 pixel bottom band when
                // there is room. Example: 320 high, top 100, five items of 20 pixels: (320 - 35 -
                // 100 - 100) / 2 = 42, so items start at 142.
                if ((spare = (GameCanvas.screenHeight - 15 - 20 - top - lineHeight * visibleItems) / 2) > 0) {
                    top += spare;
                }

                int y = top;

                for (int n = 0; n < mainMenuItems.length; n++) {
                    if ((mainMenuItems[n] & 0x4000) == 0 && (StageMap.score != StageMap.groups || n != 1)) {
                        String item;
                        // Item 3's id 160 lies outside getText's range, so its label comes from
                        // extraItemLabel.
                        if (n == 3) {
                            item = extraItemLabel;
                        } else {
                            item = getText(mainMenuItems[n]);
                        }

                        // The highlighted item uses the second menu font; its arrows are placed
                        // from the first font's width.
                        if (n == selection) {
                            menuFonts[1].drawTextClipped(g, item, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                            menuArrow.paint(g, GameCanvas.screenWidth / 2 - (menuFonts[0].getWidth(item) >> 1) - 20, y, false, false);
                            menuArrow.paint(g, GameCanvas.screenWidth / 2 + (menuFonts[0].getWidth(item) >> 1) + 20, y, true, false);
                            menuArrow.advance();
                        } else {
                            menuFonts[0].drawTextClipped(g, item, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                        }

                        y += lineHeight;
                    }
                }

                drawSoftKeys(g, getText(129), getText(150));
                if (GameCanvas.demoMode) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    textFont.drawTextClipped(g, "DEMO", GameCanvas.screenWidth - 10, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, 4);
                }

                if (GameCanvas.cheatActivated) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("Cheat mode enabled.", 0, 0, 0);
                }
                break;
            }
            // Level select layout: a band with a tiled border, the group name, the group picture
            // and a second tiled border, then the group's level names below.
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int tileWidth = borderTile.getFrameWidth(0, 0);
                int tileHeight = borderTile.getFrameHeight(0, 0);
                int groupHeight = groupImages[groupIndex].getFrameHeight(0, 0);
                int lineHeight = textFont.getFontHeight();
                g.setColor(3804160);
                // Band height covers both border rows, the group picture, the name line and 5
                // pixels of padding.
                g.fillRect(0, 0, GameCanvas.screenWidth, 5 + (tileHeight << 1) + groupHeight + lineHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, tileHeight);

                for (int x = 0; x < GameCanvas.screenWidth; x += tileWidth) {
                    borderTile.paint(g, x, 0, false, false);
                }

                int y = tileHeight + 5;
                textFont.drawTextClipped(g, getText(groupNames[groupIndex]), GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                y += lineHeight + 5;
                groupImages[groupIndex].paint(g, GameCanvas.screenWidth / 2 - (groupImages[groupIndex].getFrameWidth(0, 0) >> 1), y, false, false);
                // Group arrows are drawn only when more than one group can be chosen.
                if (groupCount > 1) {
                    groupArrow.paint(g, 30, y + (groupHeight >> 1), false, false);
                    groupArrow.paint(g, GameCanvas.screenWidth - 30, y + (groupHeight >> 1), true, false);
                    groupArrow.advance();
                }

                y += groupHeight - 5;
                g.setColor(16777215);
                g.fillRect(0, y, GameCanvas.screenWidth, tileHeight);

                for (int x = 0; x < GameCanvas.screenWidth; x += tileWidth) {
                    borderTile.paint(g, x, y, false, false);
                }

                y += tileHeight + 5;
                // levelNames has four entries, so levelsInGroup must not exceed 4.
                int count = levelsInGroup;

                for (int n = 0; n < count; n++) {
                    String name = getText(levelNames[n]);
                    int itemY = y + n * lineHeight;
                    textFont.drawTextClipped(g, name, GameCanvas.screenWidth >> 1, itemY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                    if (n == selection) {
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 - (textFont.getWidth(name) >> 1) - 20, itemY, false, false);
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 + (textFont.getWidth(name) >> 1) + 20, itemY, true, false);
                        selectArrow.advance();
                    }
                }

                drawSoftKeys(g, getText(129), getText(128));
                return;
            }
            case 8:
                // Nothing is drawn once the splash countdown reaches 0.
                if (timer == 0) {
                    return;
                }

                g.setColor(2377373);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(titleImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                return;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                titleAnim.paint(g, titleAnimX, -15 - frameCount, false, false);
                g.drawImage(splashImage, splashX, 30 - frameCount, 17);
                // Once the scroll has stopped the prompt blinks, showing for 17 of every 20 ticks.
                if (frameCount == 0 && timer % 20 < 17) {
                    textFont.drawTextClipped(g, getText(159), GameCanvas.screenWidth / 2, 30 - frameCount + splashImage.getHeight() + 3, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                }
                break;
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Script entries come in pairs: selection gives the speaker's portrait and
                // selection + 1 the reply's. A negative portrait index draws none.
                int portrait = Formation.portraits[StageMap.level][selection];
                g.setColor(4391);
                g.fillRect(10, 40, boxWidth, boxHeight);
                g.setColor(12885);
                g.drawRect(10, 40, boxWidth, boxHeight);
                if (portrait >= 0) {
                    dialogPortraits[portrait].paint(g, 15, 45, false, false);
                }

                int lineHeight = textFont.getFontHeight();

                for (int n = 0; n < dialogVisible; n++) {
                    String line = dialogLines[dialogOffset + n];
                    // First box text starts at x 55, right of its portrait; the reply box has its
                    // portrait on the right and its text at x 20.
                    textFont.drawTextClipped(g, line, 55, 48 + n * lineHeight, boxTextWidth, GameCanvas.screenHeight, 1);
                }

                int replyPortrait = Formation.portraits[StageMap.level][selection + 1];
                g.setColor(4391);
                g.fillRect(10, secondBoxY, boxWidth, boxHeight);
                g.setColor(12885);
                g.drawRect(10, secondBoxY, boxWidth, boxHeight);
                if (replyPortrait >= 0) {
                    dialogPortraits[replyPortrait].paint(g, secondPortraitX, secondPortraitY, false, false);
                }

                for (int n = 0; n < replyVisible; n++) {
                    String line = replyLines[replyOffset + n];
                    textFont.drawTextClipped(g, line, 20, secondTextY + n * lineHeight, boxTextWidth, GameCanvas.screenHeight, 1);
                }

                drawSoftKeys(g, getText(127), null);
                return;
            }
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineHeight = textFont.getFontHeight();
                g.setColor(3804160);
                g.fillRect(0, GameCanvas.screenHeight / 2 - 50 - lineHeight, GameCanvas.screenWidth, 100 + (lineHeight << 1));
                g.setColor(6684689);
                g.drawRect(-1, GameCanvas.screenHeight / 2 - 50 - lineHeight, GameCanvas.screenWidth + 2, 100 + (lineHeight << 1));
                // stage.row and stage.col pick the names. The group name slides in from the left
                // with frameCount until its centre is 25 pixels left of the middle; the level name
                // slides in from the right until its centre is 25 pixels right of it.
                String groupName = getText(groupNames[this.stage.row]);
                int groupCenter = GameCanvas.screenWidth / 2 - 25;
                if (frameCount < groupCenter) {
                    groupCenter = frameCount;
                }

                int groupX = groupCenter - (textFont.getWidth(groupName) >> 1);
                String levelName = getText(levelNames[this.stage.col]);
                int levelCenter = GameCanvas.screenWidth / 2 + 25;
                if (GameCanvas.screenWidth - frameCount > levelCenter) {
                    levelCenter = GameCanvas.screenWidth - frameCount;
                }

                int levelX = levelCenter - (textFont.getWidth(levelName) >> 1);
                textFont.drawTextClipped(g, groupName, groupX, GameCanvas.screenHeight / 2 - 25 - (lineHeight >> 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                textFont.drawTextClipped(g, levelName, levelX, GameCanvas.screenHeight / 2 + 25 - (lineHeight >> 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                drawSoftKeys(g, getText(127), null);
                return;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                int width = GameCanvas.screenWidth;
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String question;
                if (state == 18) {
                    question = getText(frameCount);
                } else {
                    question = getText(questionTexts[state - 13]);
                }

                int lineHeight = textFont.getFontHeight();
                // The shift applies to the whole difference, so the question is centred vertically
                // in the space above three answer lines.
                int questionY = questionBottom - 3 * lineHeight - textFont.getTextHeight(question, width) >> 1;
                textFont.drawText(g, question, GameCanvas.screenWidth >> 1, questionY, width, GameCanvas.screenHeight, 2);
                String yesText;
                // The retry question has its own pair of answer texts.
                if (state == 18) {
                    yesText = getText(28);
                } else {
                    yesText = getText(134);
                }

                int bottom;
                if (state == 19) {
                    bottom = confirmBottom;
                } else {
                    bottom = questionBottom;
                }

                // The portal question shows only soft keys; it is answered with confirm or back.
                if (state == 19) {
                    drawSoftKeys(g, getText(33), getText(128));
                    return;
                }

                int yesY = bottom - 2 * lineHeight;
                textFont.drawText(g, yesText, GameCanvas.screenWidth >> 1, yesY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                if (selection == 0) {
                    selectArrow.paint(g, GameCanvas.screenWidth / 2 - (textFont.getWidth(yesText) >> 1) - 20, yesY, false, false);
                    selectArrow.paint(g, GameCanvas.screenWidth / 2 + (textFont.getWidth(yesText) >> 1) + 20, yesY, true, false);
                    selectArrow.advance();
                }

                int noY = yesY + lineHeight;
                String noText;
                if (state == 18) {
                    noText = getText(10);
                } else {
                    noText = getText(135);
                }

                textFont.drawText(g, noText, GameCanvas.screenWidth >> 1, noY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                if (selection == 1) {
                    selectArrow.paint(g, GameCanvas.screenWidth / 2 - (textFont.getWidth(noText) >> 1) - 20, noY, false, false);
                    selectArrow.paint(g, GameCanvas.screenWidth / 2 + (textFont.getWidth(noText) >> 1) + 20, noY, true, false);
                    selectArrow.advance();
                }

                drawSoftKeys(g, getText(129), null);
                return;
            }
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                titleAnim.paint(g, titleAnimX, -15, false, false);
                return;
            case 21: {
                int width = helpWidth;
                int margin = helpMargin;
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String title;
                // Pages of topic 0 are titled with text 136, pages of topic 1 with 137, and every
                // later page with 138.
                if (frameCount != 0 && frameCount >= helpPageCounts[0]) {
                    if (frameCount >= helpPageCounts[0] && frameCount < helpPageCounts[0] + helpPageCounts[1]) {
                        title = getText(137);
                    } else {
                        title = getText(138);
                    }
                } else {
                    title = getText(136);
                }

                textFont.drawTextClipped(g, title, GameCanvas.screenWidth >> 1, 20, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                int textY = 20 + (textFont.getFontHeight() << 1);
                // frameCount is the page index; the page number is drawn one-based near the
                // bottom.
                String page = helpPages[frameCount];
                textFont.drawText(g, page, margin, textY, width, GameCanvas.screenHeight, 1);
                textFont.drawTextClipped(g, new StringBuffer().append("").append(frameCount + 1).toString(), GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight - 20 - textFont.getFontHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                drawSoftKeys(g, getText(127), getText(128));
                return;
            }
            case 22: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineHeight = textFont.getFontHeight();
                // Once the last line has moved above the 15 pixel top band, the credits restart
                // from the bottom.
                if (frameCount + lineHeight * dialogLines.length < 15) {
                    frameCount = GameCanvas.screenHeight - 15;
                }

                int top = frameCount;
                int width = creditsWidth;

                for (int n = 0; n < dialogLines.length; n++) {
                    String line = dialogLines[n];
                    textFont.drawTextClipped(g, line, GameCanvas.screenWidth >> 1, top + n * lineHeight, width, GameCanvas.screenHeight, 2);
                }

                // Blank bands at top and bottom cover lines scrolling under the soft keys and the
                // top edge.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, 15);
                g.fillRect(0, GameCanvas.screenHeight - 15, GameCanvas.screenWidth, 15);
                drawSoftKeys(g, null, endingCredits ? getText(130) : getText(128));
                return;
            }
            case 23: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineHeight = textFont.getFontHeight();
                int y = demoTextY;
                String title = getText(147);
                textFont.drawText(g, title, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                y += lineHeight + 10;
                String message = GameCanvas.demoMessage;
                textFont.drawText(g, message, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                // Soft keys appear once frameCount is not positive; the left key is offered only
                // when a demo URL exists.
                if (frameCount <= 0) {
                    drawSoftKeys(g, GameCanvas.demoUrl != null ? getText(33) : null, getText(150));
                    return;
                }
                break;
            }
            case 24:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Types 3 and 4 draw a character with its speech bubble and text; other types draw
                // only the default animation.
                if (cutsceneType == 3) {
                    cutsceneA.paint(g, cutsceneX, cutsceneY, false, false);
                    cutsceneA.advance();
                    bubbleA.paint(g, bubbleX, bubbleY, false, false);
                    bubbleA.advance();
                } else if (cutsceneType == 4) {
                    cutsceneB.paint(g, cutsceneX, cutsceneY, false, false);
                    cutsceneB.advance();
                    bubbleB.paint(g, bubbleX, bubbleY, false, false);
                    bubbleB.advance();
                } else {
                    cutsceneDefault.paint(g, cutsceneX, cutsceneY, false, false);
                    cutsceneDefault.advance();
                }

                if (cutsceneType == 3 || cutsceneType == 4) {
                    int lineHeight = textFont.getFontHeight();

                    for (int n = 0; n < dialogVisible; n++) {
                        String line = dialogLines[dialogOffset + n];
                        // Text is placed inside the bubble using textBox offsets from the bubble
                        // anchor and wrapped to the textBox width.
                        textFont.drawTextClipped(g, line, bubbleX + textBox[0], bubbleY + textBox[1] + n * lineHeight, textBox[2], GameCanvas.screenHeight, 1);
                    }
                }

                drawSoftKeys(g, getText(127), null);
                return;
            case 26: {
                // Play is drawn behind the banner, clipped below the HUD strip.
                g.setClip(0, 36, GameCanvas.screenWidth, GameCanvas.screenHeight - 36);
                g.translate(0, 36);
                this.stage.paint(g);
                drawEntities(g);
                g.translate(0, -36);
                drawHud(g);
                int lineHeight = textFont.getFontHeight();
                // While frameCount is at or above screenWidth the banner opens from half height 0
                // to 4 + lineHeight / 2. Example with a 16 pixel font: frameCount starts at
                // screenWidth + 12, giving 0, and after 12 ticks the half height is 12.
                int halfHeight;
                if (frameCount < GameCanvas.screenWidth) {
                    halfHeight = 4 + (lineHeight >> 1);
                } else {
                    halfHeight = 4 + (lineHeight >> 1) - (frameCount - GameCanvas.screenWidth);
                }

                int top = bannerY - halfHeight;
                g.setColor(2953987);
                g.fillRect(-1, top, GameCanvas.screenWidth + 1, halfHeight << 1);
                g.setColor(15583831);
                g.drawRect(-1, top, GameCanvas.screenWidth + 1, halfHeight << 1);
                if (frameCount < GameCanvas.screenWidth) {
                    String text = getText(27);
                    int centerX = (GameCanvas.screenWidth >> 1) - (textFont.getWidth(text) >> 1);
                    // When the sliding text reaches centre, frameCount is pinned there and each
                    // paint takes one from timer; at 0 update moves on to results.
                    if (frameCount < centerX) {
                        frameCount = centerX;
                        timer--;
                    }

                    textFont.drawTextClipped(g, text, frameCount, bannerY - (lineHeight >> 1), GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                    return;
                }
                break;
            }
            case 27: {
                g.setClip(0, 36, GameCanvas.screenWidth, GameCanvas.screenHeight - 36);
                g.translate(0, 36);
                this.stage.paint(g);
                drawEntities(g);
                g.translate(0, -36);
                // Set on each paint so the HUD is drawn in full over the freshly drawn stage.
                hudDirty = true;
                drawHud(g);
                int lineHeight = textFont.getFontHeight();
                g.setColor(2953987);
                g.fillRect(-1, readyY - (lineHeight >> 1) - 16, GameCanvas.screenWidth + 1, lineHeight + 32);
                g.setColor(15583831);
                g.drawRect(-1, readyY - (lineHeight >> 1) - 16, GameCanvas.screenWidth + 1, lineHeight + 32);
                // Text 30 blinks from frameCount 49 down to 21, shown when frameCount % 5 is 3 or
                // 4; text 31 shows for the last 20 ticks.
                if (frameCount < 50) {
                    String text;
                    if (frameCount > 20) {
                        if (frameCount % 5 > 2) {
                            text = getText(30);
                        } else {
                            text = "";
                        }
                    } else {
                        text = getText(31);
                    }

                    int width = GameCanvas.screenWidth - 10;
                    int textHeight = textFont.getTextHeight(text, width);
                    textFont.drawText(g, text, GameCanvas.screenWidth / 2, readyY - (textHeight >> 1), width, GameCanvas.screenHeight, 2);
                }

                drawSoftKeys(g, getText(11), null);
                break;
            }
            case 28: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textFont.getFontHeight();
                String notice = getText(120);
                textFont.drawText(g, notice, GameCanvas.screenWidth / 2, 50, noticeWidth, GameCanvas.screenHeight, 2);
                drawSoftKeys(g, getText(33), getText(150));
                return;
            }
            case 29: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Language images are stacked and centred vertically using the first image's
                // height for every row; the logo sits in the bottom-left corner.
                int height = GameCanvas.langImages[0].getHeight();
                int top = GameCanvas.screenHeight / 2 - (height * GameCanvas.languageCount >> 1);

                for (int n = 0; n < GameCanvas.languageCount; n++) {
                    int y = top + n * height;
                    g.drawImage(GameCanvas.langImages[n], GameCanvas.screenWidth >> 1, y, 17);
                    if (n == selection) {
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 - (GameCanvas.langImages[n].getWidth() >> 1) - 20, y, false, false);
                        selectArrow.paint(g, GameCanvas.screenWidth / 2 + (GameCanvas.langImages[n].getWidth() >> 1) + 20, y, true, false);
                        selectArrow.advance();
                    }
                }

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(logoImage, 4, GameCanvas.screenHeight - logoImage.getHeight() - 2, 20);
                return;
            }
            case 30: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                titleAnim.paint(g, titleAnimX, -15 - frameCount, false, false);
                g.drawImage(titleImage, titleImageX, 20, 17);
                int lineHeight = menuFonts[0].getFontHeight() - 3;
                int y = 20 + titleImage.getHeight() + 2;

                // Each item is drawn in the plain font and the selected one again over it in the
                // highlight font.
                for (int n = 0; n < extrasItems.length; n++) {
                    String item = getText(extrasItems[n]);
                    menuFonts[0].drawTextClipped(g, item, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                    if (n == selection) {
                        menuFonts[1].drawTextClipped(g, item, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                        menuArrow.paint(g, GameCanvas.screenWidth / 2 - (menuFonts[0].getWidth(item) >> 1) - 20, y, false, false);
                        menuArrow.paint(g, GameCanvas.screenWidth / 2 + (menuFonts[0].getWidth(item) >> 1) + 20, y, true, false);
                        menuArrow.advance();
                    }

                    y += lineHeight;
                }

                drawSoftKeys(g, getText(129), getText(128));
                if (GameCanvas.cheatActivated) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("Cheat mode enabled.", 0, 0, 0);
                }
                break;
            }
            case 31: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                titleAnim.paint(g, titleAnimX, -15 - frameCount, false, false);
                g.drawImage(titleImage, titleImageX, 20, 17);
                int lineHeight = menuFonts[0].getFontHeight() - 3;
                int y = 20 + titleImage.getHeight() + 2;

                for (int n = 0; n < optionItems.length; n++) {
                    // Each option takes two lines, its label and its current value; the language
                    // option is left out when only one language exists. Arrows mark the value line
                    // of the selected option.
                    if (GameCanvas.languageCount > 1 || n != 1) {
                        String label;
                        if (n == 0) {
                            label = new StringBuffer().append(getText(123)).append(getText(126)).toString();
                        } else if (n == 1) {
                            label = new StringBuffer().append(getText(optionItems[n])).append(getText(126)).toString();
                        } else {
                            label = getText(optionItems[n]);
                        }

                        menuFonts[0].drawTextClipped(g, label, GameCanvas.screenWidth >> 1, y, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                        int valueY = y + lineHeight;
                        String value;
                        if (n == 0) {
                            value = getText(difficultyLabels[difficulty]);
                        } else if (n == 1) {
                            value = getText(4);
                        } else {
                            value = getText(optionItems[n]);
                        }

                        WrappedText font = n == selection ? menuFonts[1] : menuFonts[0];
                        font.drawTextClipped(g, value, GameCanvas.screenWidth >> 1, valueY, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                        if (n == selection) {
                            menuArrow.paint(g, GameCanvas.screenWidth / 2 - (menuFonts[0].getWidth(value) >> 1) - 20, valueY, false, false);
                            menuArrow.paint(g, GameCanvas.screenWidth / 2 + (menuFonts[0].getWidth(value) >> 1) + 20, valueY, true, false);
                            menuArrow.advance();
                        }

                        y = valueY + lineHeight;
                    }
                }

                drawSoftKeys(g, getText(5), getText(128));
                if (GameCanvas.cheatActivated) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("Cheat mode enabled.", 0, 0, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Allocates the 16 tracked actor slots and creates the edge arrow sprites that drawEntities
     * paints.
     */
    public final void loadIndicators() {
        trackedActors = new Actor[16];
        verticalArrow = spriteBank.createSprite(121, 1);
        horizontalArrow = spriteBank.createSprite(225, 1);
        spriteBank.createSprite(227, 1);
    }

    // draws edge arrows pointing at tracked actors that are outside the view
    public final void drawEntities(Graphics g) {
        for (int n = 0; n < 16; n++) {
            Actor actor;
            if ((actor = trackedActors[n]) != null) {
                // Positions carry 16 fraction bits; shifting gives pixels and subtracting the
                // camera makes them view-relative, with the hit box centre used when one exists.
                // Example: posX 0x00A00000 is 160, which with cameraX 100 gives 60.
                int x = (actor.posX >> 16) - stage.cameraX;
                int y = (actor.posY >> 16) - stage.cameraY;
                if (actor.hitBox != null) {
                    x += actor.hitBox[0] + (actor.hitBox[2] >> 1);
                    y += actor.hitBox[1] + (actor.hitBox[3] >> 1);
                }

                // Arrows are pinned one pixel inside the view edge and clamped along it, so an
                // actor off a corner gets both a horizontal and a vertical arrow.
                if (x < 0) {
                    horizontalArrow.paint(g, 1, GameCanvas.clamp(y, 1, stage.viewHeight - 1 - 1), true, false);
                    horizontalArrow.advance();
                } else if (x >= stage.viewWidth) {
                    horizontalArrow.paint(g, stage.viewWidth - 1, GameCanvas.clamp(y, 1, stage.viewHeight - 1 - 1), false, false);
                    horizontalArrow.advance();
                }

                if (y < 0) {
                    verticalArrow.paint(g, GameCanvas.clamp(x, 1, stage.viewWidth - 1 - 1), 1, false, false);
                    verticalArrow.advance();
                } else if (y >= stage.viewHeight) {
                    verticalArrow.paint(g, GameCanvas.clamp(x, 1, stage.viewWidth - 1 - 1), stage.viewHeight - 1, false, true);
                    verticalArrow.advance();
                }
            }
        }
    }

    /**
     * Creates the HUD sprites drawn by drawHud; both portrait slots are created from sprite 122.
     */
    public final void loadHudSprites() {
        hudFrame = spriteBank.createSprite(123, 1);
        hudPortraits = new FrameAnimation[2];
        hudPortraits[0] = spriteBank.createSprite(122, 1);
        hudPortraits[1] = spriteBank.createSprite(122, 1);
        powerBar = spriteBank.createSprite(126, 1);
        powerSegment = spriteBank.createSprite(127, 1);
        powerFlash = spriteBank.createSprite(128, 1);
        powerFull = spriteBank.createSprite(129, 1);
        scoreIcon = spriteBank.createSprite(130, 1);
        heartFull = spriteBank.createSprite(125, 1);
        heartHalf = spriteBank.createSprite(131, 1);
        heartEmpty = spriteBank.createSprite(124, 1);
    }

    /**
     * Repaints the HUD strip at the top of the screen as little as possible: the 35 by 36 portrait
     * box only when the hero switches between state 1 and any other state, the rest only when
     * health, power or score changed, the meter is full, or hudDirty is set.
     */
    public final void drawHud(Graphics g) {
        Player2 player = stage.hero;
        int portrait = player.state == 1 ? 0 : 1;
        if (shownPortrait != portrait || hudDirty) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, 35, 36);
            hudPortraits[portrait].paint(g, 0, 0, false, false);
            shownPortrait = portrait;
        }

        // skip redrawing when nothing changed and the power meter is not animating
        if (shownHealth == player.health && shownPower == player.combo && player.combo < 20 && shownScore == player.score && !hudDirty) {
            return;
        }

        shownHealth = player.health;
        shownPower = player.combo;
        shownScore = player.score;
        hudDirty = false;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        hudFrame.paint(g, 31, 0, false, false);
        // Every 10 health points is half a heart and maxHealth / 20 containers are drawn. Example:
        // health 50 and maxHealth 60 draw 3 empty hearts, 2 full ones over them and a half heart
        // at x 66.
        int halfHearts = player.health / 10;
        int fullHearts = halfHearts >> 1;
        int hearts = player.maxHealth / 20;

        for (int n = 0; n < hearts; n++) {
            int x = 36 + n * 15;
            heartEmpty.paint(g, x, 3, false, false);
            if (n < fullHearts) {
                heartFull.paint(g, x, 3, false, false);
            }
        }

        if (halfHearts % 2 == 1) {
            heartHalf.paint(g, 36 + fullHearts * 15, 3, false, false);
        }

        // Below full, one 4 pixel segment is drawn per combo point.
        int segments = player.combo * 20 / 20;
        powerBar.paint(g, 36, 17, false, false);
        // At full power the flash plays for 20 paints, the count rearmed each time the meter was
        // below full, then the steady full animation loops.
        if (player.combo == 20) {
            switch (powerAnimState) {
                case 1:
                    if (powerFlashTimer > 0) {
                        powerFlash.paint(g, 36, 17, false, false);
                        powerFlash.advance();
                        powerFlashTimer--;
                    } else {
                        powerAnimState = 2;
                    }
                    break;
                case 2:
                    powerFull.paint(g, 36, 17, false, false);
                    powerFull.advance();
                    break;
                default:
                    break;
            }
        } else {
            for (int n = 0; n < segments; n++) {
                powerSegment.paint(g, 42 + n * 4, 20, false, false);
            }

            powerAnimState = 1;
            powerFlashTimer = 20;
        }

        scoreIcon.paint(g, scoreIconX, 12, false, false);
        // The score is printed as its tens part followed by its last digit, which gives the usual
        // decimal form for non-negative scores: 123 becomes 12 and 3.
        int tens = player.score / 10;
        int ones = player.score % 10;
        textFont.drawTextClipped(g, new StringBuffer().append("").append(tens).append("").append(ones).toString(), scoreTextX, 12,
                GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
    }

    public final void clearTexts() {
        texts = null;
    }

    /**
     * Reads the text table for the current language: a short, 8 strings, a second short, then 152
     * more strings, filling ids 0 to 159. Both shorts are read and discarded.
     */
    public final void loadTexts(boolean reload) {
        try {
            texts = new String[160];
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text__")
                    .append(GameCanvas.languages[GameCanvas.currentLanguage]).append(".txt").toString()));
            stream.readShort();

            int n;
            for (n = 0; n < 8; n++) {
                texts[n] = stream.readUTF();
            }

            stream.readShort();

            for (; n < 160; n++) {
                texts[n] = stream.readUTF();
            }

            stream.close();
            if (texts[121] != null) {
                // replace the '%' and '*' placeholders with the application version
                for (int pass = 0; pass < 2; pass++) {
                    // Only the first '%' is replaced on the first pass and the first '*' on the
                    // second.
                    int index = texts[121].indexOf(37);
                    if (pass == 1) {
                        index = texts[121].indexOf(42);
                    }

                    if (index >= 0) {
                        texts[121] = new StringBuffer().append(texts[121].substring(0, index)).append(version).append(texts[121].substring(index + 1)).toString();
                    }
                }
            }

            // Refreshes the extra main menu label in the new language.
            if (extraItemEnabled) {
                extraItemLabel = texts[1];
            }
        } catch (Exception e) {
            // A failed read prints the trace and keeps the strings read so far, with later ids
            // left null.
            e.printStackTrace();
        }
    }

    /**
     * Returns the loaded string for ids 0 to 159 and null outside that range; it throws while
     * texts is cleared by unloadAll and not yet reloaded.
     */
    public static final String getText(int id) {
        if (id >= 0 && id < 160) {
            return texts[id];
        }
        return null;
    }

    /**
     * Steps difficulty forward or back with wrap-around over the two difficultyLevels entries.
     */
    public static final void cycleDifficulty(boolean forward) {
        if (forward) {
            difficulty++;
            if (difficulty >= difficultyLevels.length) {
                difficulty = 0;
            }
        } else {
            difficulty--;
            if (difficulty < 0) {
                difficulty = difficultyLevels.length - 1;
            }
        }
    }

    /**
     * Steps GameCanvas.currentLanguage forward or back with wrap-around over languageCount; the
     * options screen reloads texts and fonts after calling it.
     */
    public static final void cycleSaveSlot(boolean forward) {
        if (forward) {
            GameCanvas.currentLanguage++;
            if (GameCanvas.currentLanguage >= GameCanvas.languageCount) {
                GameCanvas.currentLanguage = 0;
            }
        } else {
            GameCanvas.currentLanguage--;
            if (GameCanvas.currentLanguage < 0) {
                GameCanvas.currentLanguage = GameCanvas.languageCount - 1;
            }
        }
    }

    /**
     * Stores value clamped to 0..1; several callers pass the current difficulty just before
     * starting a sound.
     */
    public static final void setDifficulty(int value) {
        difficulty = GameCanvas.clamp(value, 0, difficultyLevels.length - 1);
    }

    /**
     * Draws the left label 3 pixels from the left edge and the right label right-aligned 3 pixels
     * from the right edge, both 15 pixels above the bottom; a null label is skipped.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            textFont.drawTextClipped(g, left, 3, GameCanvas.screenHeight - 15, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
        }

        if (right != null) {
            textFont.drawTextClipped(g, right, GameCanvas.screenWidth - 3 - textFont.getWidth(right), GameCanvas.screenHeight - 15, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
        }
    }

    /**
     * Wraps the script text at selection for the current level. Mode 10 fills both dialogue boxes
     * from Formation.dialogTexts entries selection and selection + 1; any other mode sets up a
     * cutscene bubble from Formation.cutsceneTypes and cutsceneTexts.
     */
    public static final void prepareDialog(int mode) {
        if (mode == 10) {
            // Example: boxTextHeight 95 with a 16 pixel font fits 5 lines per box.
            linesPerBox = boxTextHeight / textFont.getFontHeight();
            dialogOffset = 0;
            replyOffset = 0;
            String text;
            if ((text = getText(Formation.dialogTexts[StageMap.level][selection])) == null) {
                dialogLines = null;
            } else {
                dialogLines = textFont.wrapLines(text, boxTextWidth);
                // Shows a full box, or fewer lines when the text ends sooner.
                if (dialogOffset + linesPerBox >= dialogLines.length) {
                    dialogVisible = dialogLines.length - dialogOffset;
                } else {
                    dialogVisible = linesPerBox;
                }
            }

            String reply;
            if ((reply = getText(Formation.dialogTexts[StageMap.level][selection + 1])) == null) {
                replyLines = null;
                return;
            }

            replyLines = textFont.wrapLines(reply, boxTextWidth);
            if (replyOffset + linesPerBox >= replyLines.length) {
                replyVisible = replyLines.length - replyOffset;
            } else {
                replyVisible = linesPerBox;
            }
            return;
        }

        int level = StageMap.level;
        // The ending takes its cutscenes from level 0's entries.
        if (levelCompleted) {
            level = 0;
        }

        cutsceneType = Formation.cutsceneTypes[level][selection];
        if (cutsceneType == 3) {
            textBox = bubbleA.getClipBox(false, false);
        } else {
            // Types other than 3 and 4 have no bubble; clearing the text makes the next confirm
            // move straight on.
            if (cutsceneType != 4) {
                textBox = null;
                linesPerBox = 0;
                dialogLines = null;
                dialogOffset = 0;
                dialogVisible = 0;
                return;
            }

            textBox = bubbleB.getClipBox(false, false);
        }

        // Lines per bubble come from the clip box height, and text wraps to its width.
        linesPerBox = textBox[3] / textFont.getFontHeight();
        dialogOffset = 0;
        String text;
        if ((text = getText(Formation.cutsceneTexts[level][selection])) == null) {
            dialogLines = null;
            return;
        }

        dialogLines = textFont.wrapLines(text, textBox[2]);
        if (dialogOffset + linesPerBox >= dialogLines.length) {
            dialogVisible = dialogLines.length - dialogOffset;
        } else {
            dialogVisible = linesPerBox;
        }
    }
}
