import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 10: quit to the menu, continue from the save into the hub and use its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubIT {
    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        Phone.startStage();
        Phone.waitMode(8, 5000);
    }

    @Test
    public void h1_job08_quitToTheMainMenuFromThePauseMenu() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(14, 3000);
        Phone.waitPauseMenu();
        down(5);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(2, 3000);
        assertNull(Phone.get("currentDialog"));
    }

    @Test
    public void h2_job05_continueLoadsTheSaveIntoTheHub() throws Exception {
        Phone.set("gold", 1);
        Phone.key(Phone.UP);
        assertEquals(1, Phone.i("choiceIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitMode(9, 3000);
        assertEquals(0, Phone.i("currentStage"));
        assertEquals(500, Phone.i("gold"));
        Phone.startStage();
        Phone.waitMode(8, 5000);
    }

    @Test
    public void h3_job10_hubOpensItsScreensAndStartsAMission() throws Exception {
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
        Phone.set("cursorIndex", 2);
        Phone.key(Phone.FIRE);
        Phone.waitMode(37, 3000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.i("subState"));
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.i("subState"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(9, 3000);
        assertEquals(3, Phone.i("currentStage"));
    }
}
