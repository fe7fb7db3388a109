/*
 * Drives the game through Phone from a new game's first stage out to the main menu, back through
 * Continue into the hub, and then through the hub's screens and missions. JUnit runs the tests in
 * name order, h1 to h6, and each one starts in the mode the previous one left. The class setup
 * leaves a stage in play (mode 8). h1 ends at the main menu, and h2 onward run in the hub or a
 * mission. The static helpers down and mission are shared with StageIT. The numbers passed to
 * waitMode are values of the game's mode field, such as 2 for the main menu, 9 for loading and 8
 * for play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quit to the menu, continue from the save into the hub, use its screens and win its missions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubIT {
    /**
     * Each press goes through Phone.key, so every step takes about 350 ms.
     */
    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Sound is answered off, a new game is begun with its intro skipped, and the first stage
        // is loaded and started, so the tests begin in play.
        Phone.toMainMenu();
        Phone.newGame();
        Phone.startStage();
        Phone.waitMode(8, 5000);
    }

    @Test
    public void h1_job08_quitToTheMainMenuFromThePauseMenu() throws Exception {
        // The right soft key opens the pause menu (mode 14). After its opening animation, five
        // Downs reach the sixth entry, which FIRE picks and the left soft key confirms.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.waitPauseMenu();
        down(5);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(2, 3000);
        // At the main menu no player object is left.
        assertNull(Phone.get("playerObject"));
        // Up and FIRE at once, with a save, wipe into the new-game menu (4). Leaving it with Back
        // pops the state that opening it pushed; Up then turns the choice back to New Game.
        Phone.call("keyPressed", Phone.UP);
        // Both keys are pressed before either is released, so the game sees them down together;
        // Phone.key would release Up before FIRE went down.
        Phone.call("keyPressed", Phone.FIRE);
        Thread.sleep(250);
        Phone.call("keyReleased", Phone.FIRE);
        Phone.call("keyReleased", Phone.UP);
        // The wait watches menuType, the field that tells menu 4 from menu 0, rather than mode.
        Phone.waitFor("menu 4", () -> Phone.i("menuType") == 4, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("menu 0", () -> Phone.i("menuType") == 0, 3000);
        assertEquals(0, Phone.i("stackDepth"));
        Phone.key(Phone.UP);
    }

    @Test
    public void h2_job05_continueLoadsTheSaveIntoTheHub() throws Exception {
        // gold is set to 1 in memory only, so the 500 asserted after loading can have come only
        // from the save.
        Phone.set("gold", 1);
        // Up moves choiceIndex from New Game to Continue (1).
        Phone.key(Phone.UP);
        assertEquals(1, Phone.i("choiceIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        // Continue loads stage 0, the hub, with the saved gold.
        assertEquals(0, Phone.i("currentStage"));
        assertEquals(500, Phone.i("gold"));
        Phone.startStage();
        Phone.waitMode(8, 5000);
    }

    /** From the hub: the mission list, the mission at that row, its briefing, and its start. */
    static void mission(int row) throws Exception {
        // cursorIndex is written directly to the hub's third entry instead of being stepped to;
        // mode 37 is the mission list.
        Phone.set("cursorIndex", 2);
        Phone.key(Phone.FIRE);
        Phone.waitMode(37, 3000);
        down(row);
        Phone.key(Phone.FIRE);
        // Each FIRE advances subState, to 1 once a row is chosen and to 2 after the briefing; the
        // left soft key then starts loading (mode 9).
        assertEquals(1, Phone.i("subState"));
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.i("subState"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(9, 3000);
    }

    @Test
    public void h3_job10_hubOpensItsScreensAndStartsAMission() throws Exception {
        // The pause menu's shop first: the hub's shop and slots still return to the hub.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.waitPauseMenu();
        down(2);
        Phone.key(Phone.FIRE);
        Phone.waitMode(38, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(8, 3000);
        // The mode each hub entry opens, indexed by cursorIndex. The 0 marks entry 2, the mission
        // list, which the loop skips because mission() covers it. Every other screen is left with
        // the right soft key back to play.
        int[] modes = { 48, 38, 0, 50, 51 };
        for (int item = 0; item < modes.length; item++) {
            if (modes[item] != 0) {
                Phone.set("cursorIndex", item);
                Phone.key(Phone.FIRE);
                Phone.waitMode(modes[item], 3000);
                Phone.key(Phone.SOFT_RIGHT);
                Phone.waitMode(8, 3000);
            }
        }
        mission(1);
        // Row 1 of the list loads stage 3.
        assertEquals(3, Phone.i("currentStage"));
    }

    @Test
    public void h4_job10_aMissionIsWonByItsGoalAndTheStoryStageAfterItHasNone() throws Exception {
        // Mission 1: defeat 2 enemies within 60 seconds.
        Phone.startStage();
        Phone.waitMode(8, 5000);
        // eventMode 3 is the defeat goal, with eventLimit 2. eventTime above 50000 shows most of
        // the 60 seconds still remain.
        assertEquals(3, Phone.i("eventMode"));
        assertEquals(2, Phone.i("eventLimit"));
        assertTrue(Phone.i("eventTime") > 50000);
        StageIT.attackEnemy();
        StageIT.attackEnemy();
        // eventStep counts the defeats. Reaching the limit leads to mode 15, and FIRE there loads
        // the hub with chapterFlags[1] set.
        assertEquals(2, Phone.i("eventStep"));
        Phone.waitMode(15, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        assertEquals(1, ((int[]) Phone.get("chapterFlags"))[1]);
        // The next story stage, 4, must load with no goal: eventMode 0, no time left and a
        // negative limit.
        Phone.startStage();
        Phone.waitMode(8, 5000);
        assertEquals(4, Phone.i("currentStage"));
        assertEquals(0, Phone.i("eventMode"));
        assertTrue(Phone.i("eventTime") <= 0 && Phone.i("eventLimit") < 0);
    }

    @Test
    public void h5_job10_aHoldOutMissionIsWonByWaiting() throws Exception {
        // giveUp returns to the hub and starts it, so mission() runs from play.
        StageIT.giveUp();
        // Mission 2: hold out for 45 seconds.
        mission(2);
        Phone.startStage();
        Phone.waitMode(8, 5000);
        assertEquals(4, Phone.i("eventMode"));
        // eventTime is cut to 1500, so the hold-out ends inside the 5 s wait rather than after 45
        // s; mode 15 is the win.
        Phone.set("eventTime", 1500);
        Phone.waitMode(15, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        assertEquals(1, ((int[]) Phone.get("chapterFlags"))[2]);
    }

    @Test
    public void h6_job08_aMissionLeftForTheMainMenuLeavesNoGoal() throws Exception {
        // h5 left the hub loading, so it is started before the stage menu is used.
        Phone.startStage();
        Phone.waitMode(8, 5000);
        StageIT.giveUp();
        // Mission 4: defeat 2 enemies within 90 seconds.
        mission(4);
        Phone.startStage();
        Phone.waitMode(8, 5000);
        assertEquals(3, Phone.i("eventMode"));
        // The h1 test is reused as a helper, quitting to the main menu from inside the mission.
        h1_job08_quitToTheMainMenuFromThePauseMenu();
        // Up is pressed until Continue (choiceIndex 1) is chosen, whatever choice h1 left behind.
        while (Phone.i("choiceIndex") != 1) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        Phone.startStage();
        Phone.waitMode(8, 5000);
        // Loaded from the save, the hub carries no goal over from the mission that was quit.
        assertEquals(0, Phone.i("eventMode"));
        assertTrue(Phone.i("eventTime") <= 0 && Phone.i("eventLimit") < 0);
    }
}
