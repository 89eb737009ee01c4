// 关卡数据：按关卡（1-12，0 为结局）或按组索引的表
public final class Formation {

    // 各关需要、但构造函数不请求的动画：飞行道具，大魔王关的加血效果 (200)
    public static final int[][] spriteIds = {
        {},
        { 34, 169 },
        { 34, 169, 148, 205 },
        { 34, 169, 41, 170 },
        { 34, 169, 41, 170, 45, 171, 200 },
        { 34, 169 },
        { 34, 169 },
        { 34, 169 },
        { 34, 169, 59, 196, 64, 197, 200 },
        { 34, 169 },
        { 34, 169, 148, 205, 41, 170 },
        { 34, 169, 148, 205, 41, 170 },
        { 34, 169, 113, 202, 119, 203, 120, 204, 200 }
    };

    // 对话：头像 (0-5，-1 无) 与文字，成对出现（说话人，回答）
    public static final int[][] portraits = {
        {},
        { 1, 0, 1, 0 },
        { 2, 0, 2, 0 },
        { 2, 0, 1, 0 },
        { 1, 0, 5, 2 },
        { 3, 0, 3, 2 },
        { 4, 0, 4, 1 },
        { 2, 0, 3, 1 },
        { 5, 0, 3, 0 },
        { 5, 0, 5, 2 },
        { 1, 0, 3, 2 },
        { 4, 0, 4, 1 },
        { 4, 0, 2, 0 }
    };

    /**
     * Text ids of the four dialog lines of each level, indexed like portraits, with row 0 empty
     * for the ending. Each level takes the next four ids, so level 1 uses 36 to 39 and level 12
     * uses 80 to 83.
     */
    public static final int[][] dialogTexts = {
        {},
        { 36, 37, 38, 39 },
        { 40, 41, 42, 43 },
        { 44, 45, 46, 47 },
        { 48, 49, 50, 51 },
        { 52, 53, 54, 55 },
        { 56, 57, 58, 59 },
        { 60, 61, 62, 63 },
        { 64, 65, 66, 67 },
        { 68, 69, 70, 71 },
        { 72, 73, 74, 75 },
        { 76, 77, 78, 79 },
        { 80, 81, 82, 83 }
    };

    // 过场：3 气泡 A，4 气泡 B，其他 画面
    public static final int[][] cutsceneTypes = {
        { 3, 4, 3 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 },
        { 0, 3, 4 }
    };

    /**
     * Indexed like cutsceneTypes. The ending's row shows texts 108, 109 and 110 in bubbles A, B
     * and A. Each level row starts with 0 in its picture slot, then two bubble texts at 84 + 2 ×
     * (level − 1) and the next id, so level 5 shows 92 and 93.
     */
    public static final int[][] cutsceneTexts = {
        { 108, 109, 110 },
        { 0, 84, 85 },
        { 0, 86, 87 },
        { 0, 88, 89 },
        { 0, 90, 91 },
        { 0, 92, 93 },
        { 0, 94, 95 },
        { 0, 96, 97 },
        { 0, 98, 99 },
        { 0, 100, 101 },
        { 0, 102, 103 },
        { 0, 104, 105 },
        { 0, 106, 107 }
    };

    /**
     * One entry per level index 0 to 12, like the other level tables, and every entry holds 0.
     */
    public static final int[] levelMusic = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // 评价：目标时间（秒）与重试次数
    public static final int[] timeTarget = { 60, 60, 60, 70, 90, 60, 70, 70, 120, 70, 80, 80, 150 };
    /**
     * Indexed by level like timeTarget. Levels 4, 8 and 12, whose spriteIds rows hold the heal
     * effect 200, allow 2 retries and have the longest time targets of 90, 120 and 150 s. Every
     * other level allows 1 retry.
     */
    public static final int[] retryTarget = { 1, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 2 };

    // 每组图块后面的底色
    public static final int[] colors = { 0x6E9BD2, 0xE6BE82, 0x3C4150 };

    // 飞行大魔王的导弹波（按血量三段），每个 true 列一枚导弹
    public static final boolean[][][] rightWaves = {
        {
            { true, false, false, true, false, false, true, false },
            { false, true, false, false, true, false, false, true }
        },
        {
            { true, false, true, false, true, false, true, false },
            { false, true, false, true, false, true, false, true },
            { true, false, false, true, true, false, false, true }
        },
        {
            { true, true, false, true, false, true, true, false },
            { false, true, true, false, true, false, true, true },
            { true, false, true, true, false, true, false, true }
        }
    };

    /**
     * Indexed as [health stage][wave][column], with 2, 3 and 3 waves per stage and 8 columns in
     * each wave. Every row is its rightWaves row read in reverse column order; stage 0 row 0 is
     * right's T F F T F F T F turned into F T F F T F F T. Each wave fires 3, then 4, then 5
     * missiles as the stages go on.
     */
    public static final boolean[][][] leftWaves = {
        {
            { false, true, false, false, true, false, false, true },
            { true, false, false, true, false, false, true, false }
        },
        {
            { false, true, false, true, false, true, false, true },
            { true, false, true, false, true, false, true, false },
            { true, false, false, true, true, false, false, true }
        },
        {
            { false, true, true, false, true, false, true, true },
            { true, true, false, true, false, true, true, false },
            { true, false, true, false, true, true, false, true }
        }
    };

    // 地面大魔王的导弹波（按血量两段）
    public static final boolean[][][] groundWaves = {
        {
            { true, false, false, true, false, false, true, false },
            { false, false, true, false, false, true, false, false }
        },
        {
            { true, false, true, false, false, true, false, true },
            { false, true, false, true, true, false, true, false },
            { true, false, false, true, false, false, true, false }
        }
    };
}
