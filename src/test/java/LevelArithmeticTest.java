/*
 * Checks that StageMap converts a level number to its 1-based group and index and back. It does
 * this through the static helpers, which leave their answers in rLevel and rIndex, and through
 * setLevel and setLevelAt on the running stage, which also set the 0-based row and col. The driver
 * is started once so that the stage instance exists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// Levels 1-12 in 3 groups of 4: StageMap's group/index arithmetic, as the level select uses it
public class LevelArithmeticTest {
    // level, group, index within the group: the first and last of each group
    private static final int[][] LEVELS = { { 1, 1, 1 }, { 4, 1, 4 }, { 5, 2, 1 }, { 8, 2, 4 }, { 9, 3, 1 }, { 12, 3, 4 } };
    private static StageMap stage;

    @BeforeClass
    public static void start() {
        GameDriver.start();
        stage = GameDriver.stage();
    }

    @Test
    public void groupAndIndexOfALevel() {
        for (int[] l : LEVELS) {
            StageMap.computeGroup(l[0]);
            assertEquals("group of " + l[0], l[1], StageMap.rLevel);
            assertEquals("index of " + l[0], l[2], StageMap.rIndex);
            stage.setLevel(l[0]);
            assertEquals(l[0], StageMap.level);
            // row and col are the group and index less one: level 5 gives group 2, index 1, so row
            // 1 and col 0.
            assertEquals(l[1] - 1, stage.row);
            assertEquals(l[2] - 1, stage.col);
        }
    }

    @Test
    public void levelOfAGroupAndIndex() {
        for (int[] l : LEVELS) {
            assertEquals(l[0], StageMap.levelIndex(l[1], l[2]));
            stage.setLevelAt(l[1], l[2]);
            assertEquals(l[0], StageMap.level);
            assertEquals(l[1] - 1, stage.row);
            assertEquals(l[2] - 1, stage.col);
        }
        // The round trip runs over every level from 1 up to StageMap.groups, so levelIndex must
        // undo computeGroup for all of them, not only for the group ends in LEVELS.
        for (int level = 1; level <= StageMap.groups; level++) {
            StageMap.computeGroup(level);
            assertEquals(level, StageMap.levelIndex(StageMap.rLevel, StageMap.rIndex));
        }
    }
}
