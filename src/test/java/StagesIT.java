import static org.junit.Assert.*;

import org.junit.Test;

/** Every stage's data loads: its map, objects, script and sprites, up to the stage being played. */
public class StagesIT {
    @Test
    public void everyStageLoadsAndStarts() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        for (int stage = 0; stage < 18; stage++) {
            StoryIT.play(stage);
            for (int i = 0; i < 12 && Phone.i("mode") == 21; i++) {
                Phone.key(Phone.FIRE);
            }
            Phone.waitMode(8, 5000);
            assertNotNull("stage " + stage, Phone.get("currentDialog"));
            assertEquals("stage " + stage, 800, Phone.i("mapWidth"));
        }
    }
}
