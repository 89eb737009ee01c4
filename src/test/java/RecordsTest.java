/*
 * Reads back both record stores. A language record written by saveSettings decides the language at
 * the next start, and saveGame and loadGame keep level and progress in "bolt". Methods run in name
 * order, so the language test meets the game right after GameDriver.start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The record stores read back: "bolt_g" (language, language chosen) at the start, "bolt" (level, progress)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    @Test
    public void languageRecordSkipsTheChoiceAtTheStart() {
        GameCanvas.currentLanguage = 1;
        GameCanvas.langImagesDisabled = true;
        GameDriver.screen().saveSettings(); // as a former start that chose German left it
        // The fields go back to the defaults after the save, so only a read of the record can set
        // them again.
        GameCanvas.currentLanguage = 0;
        GameCanvas.langImagesDisabled = false;
        GameDriver.mark();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.must(13);
        GameDriver.trail(8, 0, 13);
        // The record set index 1, which is "de" in languages.
        assertEquals("de", GameCanvas.languages[GameCanvas.currentLanguage]);
        assertTrue(GameCanvas.langImagesDisabled);
    }

    @Test
    public void saveRecordHoldsLevelAndProgress() throws Exception {
        StageMap stage = GameDriver.stage();
        stage.setLevel(6);
        StageMap.score = 7;
        stage.saveGame();
        // Two four-byte big-endian numbers: level 6, then progress 7.
        assertArrayEquals(new byte[] { 0, 0, 0, 6, 0, 0, 0, 7 }, GameDriver.record("bolt"));
        stage.setLevel(1);
        StageMap.score = 1;
        StageMap.haveSave = false;
        // loadGame must replace level 1, score 1 and haveSave false. Level 6 is group 2, index 2,
        // so row and col are both 1.
        stage.loadGame();
        assertTrue(StageMap.haveSave);
        assertEquals(6, StageMap.level);
        assertEquals(7, StageMap.score);
        assertEquals(1, stage.row);
        assertEquals(1, stage.col);
    }
}
