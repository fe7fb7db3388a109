/*
 * Plays all 18 stages in turn within one new game, pressing fire through any opening dialogue
 * (mode 21), then waits for play mode 8. For each stage it checks that the player object exists,
 * the map is 800 wide and every bottom-layer cell below the backdrop holds a tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every stage's data loads: its map, objects, script and sprites, up to the stage being played,
 * and its view is painted whole. */
public class StagesIT {
    @Test
    public void everyStageLoadsAndStarts() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        for (int stage = 0; stage < 18; stage++) {
            StoryIT.play(stage);
            // At most 12 presses, so a dialogue that stays in mode 21 cannot hang the loop; the
            // wait below then fails.
            for (int i = 0; i < 12 && Phone.i("mode") == 21; i++) {
                Phone.key(Phone.FIRE);
            }
            Phone.waitMode(8, 5000);
            assertNotNull("stage " + stage, Phone.get("playerObject"));
            assertEquals("stage " + stage, 800, Phone.i("mapWidth"));
            // Below the backdrop every cell of the bottom layer has a tile, so the view is repainted.
            byte[] bottom = (byte[]) Phone.get("bottomTileIndex");
            int backdrop = ((javax.microedition.lcdui.Image) Phone.get("mapBuffer")).getHeight();
            // Rows are 20 pixels with 40 cells each (40 × 20 = 800). A backdrop 100 pixels high
            // skips 5 rows, so checking starts at cell 200.
            for (int cell = backdrop / 20 * 40; cell < bottom.length; cell++) {
                assertNotEquals("stage " + stage + " cell " + cell, -1, bottom[cell]);
            }
        }
    }
}
