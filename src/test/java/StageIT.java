/*
 * Plays a new game's first stage through Phone in name order, s1 to s9. The tests cover the intro,
 * walking and jumping, attacking and pickups, the pause menu, the in-stage menu's items and
 * screens, losing and retrying, clearing the stage, giving up to the hub, and a timed mission that
 * runs out. Each test starts in the mode the last one left, mostly 8 for play or 9 for loading.
 * The static helpers place objects by writing their fields directly and are shared with HubIT.
 * Types are matched by number: 0 for the player, 1 for items, 2 for the goal and 20 to 30 for
 * enemies.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through its first stage, the in-stage menu's screens, giving up and a timed mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageIT {
    static Object player() throws Exception {
        return Phone.get("playerObject");
    }

    static int of(Object creature, String field) throws Exception {
        // Reads a numeric instance field of one game object as an int.
        return ((Number) Phone.field(creature.getClass(), field).get(creature)).intValue();
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void s1_job04_newGameShowsTheIntroAndStartsTheFirstStage() throws Exception {
        // power is set to 7, so the 0 asserted after the intro shows that a new game resets it.
        Phone.set("power", 7);
        Phone.key(Phone.FIRE);
        Phone.waitMode(30, 3000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(20, 3000);
        // checkpoint and power are checked at mode 20, between the intro's two left-soft-key
        // steps.
        assertEquals(0, Phone.i("checkpoint"));
        assertEquals(0, Phone.i("power"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(9, 3000);
        // A new game loads stage 1.
        assertEquals(1, Phone.i("currentStage"));
    }

    @Test
    public void s2_job06_loadingScreenThenTheStageIsPlayed() throws Exception {
        Phone.startStage();
        Phone.waitMode(8, 5000);
        Object p = player();
        assertEquals(0, of(p, "type"));
        int x = of(p, "posX");
        // Holding Right for 1 s must move the player right. Up held for 250 ms starts a jump, seen
        // as a negative velY, and waiting for velY 0 lets the player land before the next test.
        Phone.hold(Phone.RIGHT, 1000);
        assertTrue(of(p, "posX") > x);
        Phone.call("keyPressed", Phone.UP);
        Thread.sleep(250);
        assertTrue(of(p, "velY") < 0);
        Phone.call("keyReleased", Phone.UP);
        Phone.waitFor("landed", () -> of(p, "velY") == 0, 5000);
    }

    /** The first live pooled object whose type lies in firstType..lastType. */
    static Object find(int firstType, int lastType) throws Exception {
        Object[] pool = (Object[]) Phone.get("objectPool");
        // objectCount, not the pool's length, bounds the scan; entries may be null, and only live
        // objects match.
        for (int i = 0; i < Phone.i("objectCount"); i++) {
            if (pool[i] != null && of(pool[i], "type") >= firstType && of(pool[i], "type") <= lastType
                    && Boolean.TRUE.equals(Phone.field(pool[i].getClass(), "alive").get(pool[i]))) {
                return pool[i];
            }
        }
        return null;
    }

    static int count(int firstType, int lastType) throws Exception {
        // Unlike find, this counts objects whether or not they are alive.
        int n = 0;
        Object[] pool = (Object[]) Phone.get("objectPool");
        for (int i = 0; i < Phone.i("objectCount"); i++) {
            if (pool[i] != null && of(pool[i], "type") >= firstType && of(pool[i], "type") <= lastType) {
                n++;
            }
        }
        return n;
    }

    static void put(Object creature, int x, int y) throws Exception {
        Phone.field(creature.getClass(), "posX").set(creature, x);
        Phone.field(creature.getClass(), "posY").set(creature, y);
    }

    /** Walks the player onto the stage's goal. */
    static void reachGoal() throws Exception {
        Object goal = find(2, 2);
        // The player goes 60 px left of the goal at the goal's height, and the camera jumps to the
        // map's last 240 px; holding Right walks the rest of the way.
        put(player(), of(goal, "posX") - 60, of(goal, "posY"));
        Phone.set("cameraPosX", Phone.i("mapWidth") - 240);
        Phone.hold(Phone.RIGHT, 1500);
    }

    static boolean inPool(Object creature) throws Exception {
        Object[] pool = (Object[]) Phone.get("objectPool");
        // Scans the whole array, so an object counts as removed wherever it sat.
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == creature) {
                return true;
            }
        }
        return false;
    }

    /** Puts the first live enemy in front of the player and attacks until it is gone; returns it. */
    static Object attackEnemy() throws Exception {
        Object p = player();
        Object enemy = find(20, 30);
        // The enemy is set 20 px to the player's right at the same height. Up to 20 attacks
        // follow, about 350 ms each, stopping once it leaves the pool; it is returned either way.
        put(enemy, of(p, "posX") + 20, of(p, "posY"));
        for (int i = 0; i < 20 && inPool(enemy); i++) {
            Phone.key(Phone.FIRE);
        }
        return enemy;
    }

    @Test
    public void s3_job06_attackDefeatsAnEnemyAndItemsArePickedUp() throws Exception {
        Object p = player();
        Phone.hold(Phone.RIGHT, 200);
        assertFalse(inPool(attackEnemy()));
        // Creature.counters[0] records the defeat.
        assertEquals(1, ((int[]) Phone.get(Phone.type("Creature"), "counters"))[0]);
        Object item = find(1, 1);
        int gold = Phone.i("gold");
        int[] counts = ((int[]) Phone.get("itemCounts")).clone();
        // The item is placed on the player. The check passes if gold or an item count changed or
        // hp is below max, and fails only if nothing moved with hp full.
        put(item, of(p, "posX"), of(p, "posY"));
        Phone.waitFor("picked up", () -> !inPool(item), 3000);
        assertFalse(gold == Phone.i("gold") && java.util.Arrays.equals(counts, (int[]) Phone.get("itemCounts"))
                && Phone.i("hp") == Phone.i("maxHp"));
    }

    @Test
    public void s4_job08_pauseMenuResumes() throws Exception {
        // The right soft key opens the pause menu (14), and FIRE on its first entry resumes play.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.waitPauseMenu();
        Phone.key(Phone.FIRE);
        Phone.waitMode(8, 3000);
    }

    @Test
    public void s5_job09_inGameMenuUsesAnItem() throws Exception {
        // The pause menu's shop, scrolled, leaves the items screen its first row all the same.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.waitPauseMenu();
        // The third pause entry opens the shop (38); five Downs scroll it until firstVisible is 2.
        HubIT.down(2);
        Phone.key(Phone.FIRE);
        Phone.waitMode(38, 3000);
        HubIT.down(5);
        assertEquals(2, Phone.i("firstVisible"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(8, 3000);
        ((int[]) Phone.get("itemCounts"))[0] = 1;
        Phone.set("hp", Phone.i("maxHp") - 150);
        // The left soft key opens the in-stage menu (31) and FIRE opens items (32); two more FIREs
        // choose item 0 and use it.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(31, 3000);
        Phone.waitStageMenu();
        Phone.key(Phone.FIRE);
        Phone.waitMode(32, 3000);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(0, ((int[]) Phone.get("itemCounts"))[0]);
        assertEquals(Phone.i("maxHp") - 50, Phone.i("hp"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(31, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(8, 3000);
    }

    @Test
    public void s6_job11_losingShowsTheRetryScreenAndRetryRestartsTheStage() throws Exception {
        Object p = player();
        // The enemy count is kept to show that retrying brings every enemy back.
        int enemies = count(20, 30);
        // hp 1 and an enemy 10 px away let the player die; mode 13 is the retry screen, given up
        // to 15 s to appear.
        Phone.set("hp", 1);
        Object enemy = find(20, 30);
        put(enemy, of(p, "posX") + 10, of(p, "posY"));
        Phone.waitMode(13, 15000);
        Phone.key(Phone.FIRE);
        Phone.waitMode(8, 3000);
        // Retry restores full hp, a live player and the same number of enemies.
        assertEquals(Phone.i("maxHp"), Phone.i("hp"));
        assertTrue(Phone.field(player().getClass(), "alive").getBoolean(player()));
        assertEquals(enemies, count(20, 30));
    }

    @Test
    public void s7_job12_reachingTheGoalClearsTheStageAndSavesProgress() throws Exception {
        reachGoal();
        Phone.waitMode(9, 10000);
        // Clearing stage 1 loads stage 2, sets checkpoint to 1 and writes 1 into saveBuffer[88].
        assertEquals(2, Phone.i("currentStage"));
        assertEquals(1, Phone.i("checkpoint"));
        assertEquals(1, ((byte[]) Phone.get("saveBuffer"))[88]);
    }

    @Test
    public void s8_job09_inGameMenuTrainsWithCoinsShowsItsPanelsAndGivesUp() throws Exception {
        Phone.startStage();
        Phone.waitMode(8, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(31, 3000);
        Phone.waitStageMenu();
        // The mode each menu entry opens, indexed by cursorIndex. Entry 0, items, was covered in
        // s5. 47 is the give-up screen, which quit() leaves instead of Back.
        int[] screens = { 0, 34, 33, 36, 35, 47 };
        for (int item = 1; item < screens.length; item++) {
            Phone.set("cursorIndex", item);
            Phone.key(Phone.FIRE);
            Phone.waitMode(screens[item], 3000);
            if (screens[item] == 33) {
                // On screen 33, 100 coins and FIRE held for 1.5 s on the first row must spend
                // coins, with the spent amount equal to progress[0].
                Phone.set("coins", 100);
                Phone.set("cursorIndex", 0);
                Phone.hold(Phone.FIRE, 1500);
                assertTrue(Phone.i("coins") < 100);
                assertEquals(100 - Phone.i("coins"), ((int[]) Phone.get("progress"))[0]);
            }
            if (screens[item] != 47) {
                Phone.key(Phone.SOFT_RIGHT);
                Phone.waitMode(31, 3000);
            }
        }
        quit();
        // Quitting loads stage 0, the hub.
        assertEquals(0, Phone.i("currentStage"));
    }

    @Test
    public void s9_job11_timeUpOnATimedMissionShowsItsScreenAndRetries() throws Exception {
        Phone.startStage();
        Phone.waitMode(8, 5000);
        // The hub left by s8 is started, then mission 1 is chosen from it.
        HubIT.mission(1);
        Phone.startStage();
        Phone.waitMode(8, 5000);
        // eventTime is cut to 1500 so the clock runs out within the wait. Mode 12 is the time-up
        // screen, and FIRE there retries with the goal and its time reset.
        Phone.set("eventTime", 1500);
        Phone.waitMode(12, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitMode(8, 3000);
        assertEquals(3, Phone.i("eventMode"));
        assertTrue(Phone.i("eventTime") > 50000);
        // Given up, the mission leaves no goal behind.
        giveUp();
        assertEquals(0, Phone.i("eventMode"));
        assertTrue(Phone.i("eventTime") <= 0 && Phone.i("eventLimit") < 0);
    }

    /** In a stage: the in-stage menu's give-up, back to the hub, which is played. */
    static void giveUp() throws Exception {
        // Opens the in-stage menu, selects the sixth entry and waits for the give-up screen (47).
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(31, 3000);
        Phone.waitStageMenu();
        Phone.set("cursorIndex", 5);
        Phone.key(Phone.FIRE);
        Phone.waitMode(47, 3000);
        quit();
        // The hub is then started and in play (mode 8).
        Phone.startStage();
        Phone.waitMode(8, 5000);
    }

    /** On the give-up screen: Quit, confirmed, loads the hub. */
    static void quit() throws Exception {
        // Left is pressed until gems reads 0, the choice FIRE then takes as Quit. Mode 55 asks for
        // confirmation, and the left soft key gives it, loading the hub (9).
        while (Phone.i("gems") != 0) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        Phone.waitMode(55, 3000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(9, 3000);
    }
}
