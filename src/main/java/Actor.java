/**
 * Game data tables shared by Game (which implements this interface): skill counters, hit boxes of
 * stage, enemy and item kinds, the shop and upgrade menus, the in-game map layouts and the order
 * in which stages follow one another.
 */
interface Actor {
    /**
     * Skill counters, [tab][kind]: tabs 0..2 are the three characters, tab 3 the shared tab; kinds
     * 0..2 are raised by the skill tree. Game.skillCounts is this same array.
     */
    int[][] SKILL_COUNTS = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
    /**
     * Values the skill counters start from before a load adds the owned skills.
     */
    int[][] BASE_SKILL_COUNTS = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
    /**
     * Boxes { x, y, w, h }: the playfield of a stage (40 x 18 tiles), and the hit boxes of an
     * enemy, a boss and an item relative to their feet.
     */
    int[][] STAGE_RECTS = { { 0, 0, 800, 360 } };
    /**
     * Row 0 is the body of every plain enemy and row 1 that of every boss, as Creature.rect picks
     * them; for example a plain enemy with feet at (100, 200) gets the body box x 85..115, y
     * 152..200.
     */
    int[][] ENEMY_RECTS = { { -15, -48, 30, 48 }, { -30, -80, 60, 80 } };
    /**
     * The one row is the box of all pick-up items, 16 pixels square, centred on the feet and
     * resting on them.
     */
    int[][] ITEM_RECTS = { { -8, -16, 16, 16 } };
    /**
     * Shop rows { item id, description string (name is string + 22), price }. Rows 0..5 are listed
     * normally, rows 8..15 when the shop opens with showingHeader.
     */
    int[][] SHOP_ITEMS = { { 0, 102, 50 }, { 1, 103, 80 }, { 2, 104, 100 }, { 3, 105, 150 }, { 4, 106, 200 }, { 5, 107, 250 }, { 6, 108, 300 }, { 7, 109, 400 }, { 8, 110, 100 }, { 9, 111, 150 }, { 10, 112, 200 }, { 11, 113, 300 }, { 12, 114, 400 }, { 13, 115, 500 }, { 14, 116, 600 }, { 15, 117, 800 } };
    /**
     * Upgrade tiers of the three slots { level shown, bonus, price of the next tier }. Tier 9 is
     * the last and is not sold.
     */
    int[][] SLOT0_UPGRADES = { { 1, 0, 100 }, { 2, 5, 200 }, { 3, 10, 300 }, { 4, 15, 400 }, { 5, 20, 500 }, { 6, 25, 600 }, { 7, 30, 700 }, { 8, 35, 800 }, { 9, 40, 900 }, { 10, 45, 0 } };
    /**
     * Same layout as SLOT0_UPGRADES: the bonus still rises by 5 per tier, but each next tier costs
     * 120 more than the last, ending at 1080 for tier 9.
     */
    int[][] SLOT1_UPGRADES = { { 1, 0, 120 }, { 2, 5, 240 }, { 3, 10, 360 }, { 4, 15, 480 }, { 5, 20, 600 }, { 6, 25, 720 }, { 7, 30, 840 }, { 8, 35, 960 }, { 9, 40, 1080 }, { 10, 45, 0 } };
    /**
     * Steps of 150 per tier, so this slot is the dearest: moving up from the first tier costs 150
     * and from tier 8 costs 1350.
     */
    int[][] SLOT2_UPGRADES = { { 1, 0, 150 }, { 2, 5, 300 }, { 3, 10, 450 }, { 4, 15, 600 }, { 5, 20, 750 }, { 6, 25, 900 }, { 7, 30, 1050 }, { 8, 35, 1200 }, { 9, 40, 1350 }, { 10, 45, 0 } };
    /**
     * Rows of the unlock list { id, name string, value }; ids 28, 29, 31 and 32 have a condition.
     * The description of row r is string 175 + r.
     */
    int[][] UNLOCK_ROWS = { { 27, 169, 100 }, { 28, 170, 200 }, { 29, 171, 300 }, { 30, 172, 400 }, { 31, 173, 500 }, { 32, 174, 600 } };
    /**
     * The in-game map: per stage 4 rows of 5 cells, the cell holding 2 is where the stage lies.
     */
    int[][][] stageLayouts = {
        { { 2, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 2, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 2, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 2, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 2, 0 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 2, 0, 0, 0 } },
        { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 2, 0, 0 } }
    };
    /**
     * Pixel offset { x, y } of each map row.
     */
    int[][] rowOffsets = { { 37, 20 }, { 37, 60 }, { 37, 100 }, { 37, 140 } };
    /**
     * The stage that follows each stage: 1 to 7, then 10 to 17, and last 8, whose closing words
     * lead to the ending. Entry 0 is the first stage of a new game. Stage 9, the arena, is entered
     * from the hub and returns to it.
     */
    int[] nextStage = { 1, 2, 3, 4, 5, 6, 7, 10, 0, 0, 11, 12, 13, 14, 15, 16, 17, 8 };
    /**
     * The stage reached after checkpoint cleared stages, along nextStage from stage 1.
     */
    int[] mappedStages = { 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 8, 0, 0 };
    /**
     * Goal of each mission of the hub's list (stages 2..7) { eventMode, eventLimit, time in ms }:
     * mode 2 defeats eventLimit enemies, 3 the same within the time, 4 holds out for the time. A
     * retry from the retry or time-up screen keeps the enemies already defeated; the pause menu's
     * Restart Stage brings them all back.
     */
    int[][] MISSION_GOALS = { { 2, 2, -1 }, { 3, 2, 60000 }, { 4, -1, 45000 }, { 2, 2, -1 }, { 3, 2, 90000 }, { 4, -1, 60000 } };
    /**
     * Per wave of the arena: how many enemies it spawns and which character plays it.
     */
    int[] spawnLimits = { 5, 8, 10, 12, 15 };
    /**
     * Indexed by wave like spawnLimits, so both arrays must keep the same length; for example wave
     * 2 spawns 10 enemies as character 2. Keep entries within 0..2, since Creature.updatePlayer
     * plays any index above 2 as character 0 and has only three action sets.
     */
    int[] levelCharacters = { 0, 1, 2, 0, 1 };
}
