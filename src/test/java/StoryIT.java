/*
 * Tests run in name order because of the sort annotation, and all share one game started once
 * before the class. Each test starts a stage through play, then drives it by setting fields,
 * calling methods and pressing keys, waiting on mode numbers between steps. readDialogue and play
 * are shared with other test classes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A stage's script and dialogues, the arena's waves, the last stage's ending and its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryIT {
    /** Starts a stage the way the stage list does, and plays it once it is loaded. */
    static void play(int stage) throws Exception {
        // Same order as the stage list: stage number, state 9, the counters flag, release and
        // splash, then startStage.
        Phone.set("currentStage", stage);
        Phone.call("changeState", 9);
        Phone.set("keepCounters", true);
        Phone.call("releaseAll");
        Phone.call("loadSplash");
        Phone.startStage();
    }

    static void readDialogue() throws Exception {
        Phone.waitMode(21, 5000);
        // The cap of 12 presses keeps a stuck dialogue from looping forever.
        for (int i = 0; i < 12 && Phone.i("mode") == 21; i++) {
            Phone.key(Phone.FIRE);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
    }

    @Test
    public void job07_scriptOpsSetAndClearTheFlagsInTheirHighBytes() throws Exception {
        play(1);
        Phone.waitMode(8, 5000);
        // The enemy gets id 777 so that the script's track names it, and its flags are zeroed so
        // that only the script's ops set them.
        Object enemy = StageIT.find(20, 26);
        Phone.field(enemy.getClass(), "objectId").set(enemy, 777);
        Phone.field(enemy.getClass(), "flags").set(enemy, 0);
        // One slot with one track on object 777 (bytes 9, 3) and a block at tick 0: op 23 sets
        // the bits in bytes 2-3 of 2, 0, 1, 0, and op 24 clears those of 1, 0, 0, 0 (none).
        Phone.call("parseLevelData", new byte[] { 1, 0, 0, 1, 0, 0, 2, 0, 9, 3, 1, 0, 0, 0, 2, 23, 2, 0, 1, 0, 24, 1, 0, 0, 0 });
        Phone.call("enableSlot", 0);
        // Slot 0's timer reading -2 is taken to mean that the script has run to its end.
        Phone.waitFor("script run", () -> ((short[]) Phone.get("frameTimers"))[0] == -2, 3000);
        // Since flags began at 0, the 1 and the facing flag can only come from the two ops.
        assertEquals(1, StageIT.of(enemy, "flags"));
        assertEquals(Boolean.TRUE, Phone.field(enemy.getClass(), "facingLeft").get(enemy));
    }

    @Test
    public void job07_stageScriptRunsItsDialoguesAndEndsTheStage() throws Exception {
        play(14);
        readDialogue();
        Phone.waitMode(8, 3000);
        StageIT.reachGoal();
        readDialogue();
        Phone.waitMode(15, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        assertEquals(15, Phone.i("currentStage"));
    }

    @Test
    public void job13_lastStageLeadsToTheEndingCreditsAndBackToTheMenu() throws Exception {
        play(8);
        Phone.waitMode(8, 5000);
        StageIT.reachGoal();
        readDialogue();
        // After the goal and the last dialogue, the ending runs through modes 52 and 53 on left
        // soft keys before the menu (mode 2).
        Phone.waitMode(52, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(53, 3000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(2, 3000);
        assertEquals(Boolean.TRUE, Phone.get("endingSeen"));
        // The ending is checked both in memory and in byte 142 of the save buffer.
        assertEquals(1, ((byte[]) Phone.get("saveBuffer"))[142]);
    }

    @Test
    public void job16_endingScrollSavesAndReturnsToTheMenu() throws Exception {
        play(2);
        Phone.waitMode(8, 5000);
        // Clearing endingSeen first means the true asserted below can only have been set by the
        // ending scroll.
        Phone.set("endingSeen", false);
        // The buffer is created before state 24 is entered, which then leads to mode 25.
        Phone.call("createBuffer");
        Phone.call("changeState", 24);
        Phone.waitMode(25, 8000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(2, 3000);
        assertEquals(Boolean.TRUE, Phone.get("endingSeen"));
    }

    @Test
    public void job10_arenaWaveClearedLeadsToTheNextWave() throws Exception {
        play(9);
        Phone.waitMode(8, 5000);
        Class<?> creature = Phone.type("Creature");
        // A spawn limit of 0 leaves the wave with nothing to spawn, so the arena reaches its
        // cleared screen (mode 44).
        Phone.field(creature, "spawnLimit").set(null, 0);
        Phone.waitMode(44, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(8, 3000);
        // Going on raises the level index to 1 and sets the next wave's limit to 8.
        assertEquals(1, Phone.get(creature, "levelIndex"));
        assertEquals(8, Phone.get(creature, "spawnLimit"));
    }
}
