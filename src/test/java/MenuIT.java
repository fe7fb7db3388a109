/*
 * Boots the game once and walks its front end in name order: logos and loading, the sound prompt,
 * the title into the main menu, then options, help, about, the cheat code and exit. Each test
 * starts where the previous one stopped, so running one alone or out of order breaks the chain.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, sound prompt, title, main menu, options, help, about, cheat, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Test
    public void job01_launchShowsLogosAndLoadsStringsAndSprites() throws Exception {
        // Mode 23 is the sound prompt. It comes after strings, sprites and the save buffer are
        // loaded, so up to 20 s is allowed.
        Phone.waitMode(23, 20000);
        assertNotNull(Phone.get("sprites"));
        assertEquals("Turn on sound?", Phone.call("getString", 0, 37));
        // 143 bytes is the save record's size, also checked by RulesIT.
        assertEquals(143, ((byte[]) Phone.get("saveBuffer")).length);
    }

    @Test
    public void job02_soundPromptSetsSound() throws Exception {
        // The left soft key answers yes; toMainMenu answers no with the right one.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(18, 5000);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
    }

    @Test
    public void job03_titleLeadsToMainMenuWhoseCursorMoves() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitMode(2, 5000);
        assertEquals(0, Phone.i("cursorIndex"));
        // Left steps the ring forward from 0 to 1 and Right steps it back. The 300 ms pause
        // matches the wait menuItem uses between steps.
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.i("cursorIndex"));
        Thread.sleep(300);
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.i("cursorIndex"));
    }

    @Test
    public void job14_optionsTurnSoundOffAndBack() throws Exception {
        Phone.menuItem(1);
        Phone.key(Phone.FIRE);
        Phone.waitMode(3, 3000);
        // FIRE on the first option flips sound from on, as the prompt set it, to off.
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 3000);
    }

    @Test
    public void job15_helpPagesAndAboutWithVersion() throws Exception {
        Phone.menuItem(2);
        Phone.key(Phone.FIRE);
        Phone.waitMode(5, 3000);
        // FIRE in help turns to the next page, which shows as cursorIndex 1.
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.i("cursorIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 3000);
        Phone.menuItem(3);
        Phone.key(Phone.FIRE);
        Phone.waitMode(6, 3000);
        String about = (String) Phone.call("getString", 0, 44);
        // The about text must carry the real version string and no X.X.X left in it.
        assertTrue(about, about.indexOf("1.0.0") >= 0 && about.indexOf("X.X.X") < 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitMode(2, 3000);
        // The About screen shows it whole in its 3 lines of 230 px, even where a character is as
        // wide as the square CJK glyph that charWidth measures (the emulator's font has none).
        assertTrue(about, about.length() <= 3 * (230 / Phone.i("lineHeight")));
    }

    @Test
    public void job17_cheatSequenceTogglesFreeze() throws Exception {
        boolean before = (Boolean) Phone.get(Phone.type("Creature"), "freezeCheat");
        // Typing 1, 0, 0, 5 at the main menu flips Creature.freezeCheat. The value is read first,
        // so the test holds whichever way it started.
        Phone.key('1');
        Phone.key('0');
        Phone.key('0');
        Phone.key('5');
        assertEquals(!before, Phone.get(Phone.type("Creature"), "freezeCheat"));
    }

    @Test
    public void job18_exitFromMainMenuEndsTheMidlet() throws Exception {
        // Item 4 is Exit; the left soft key confirms it and mode 11 follows.
        Phone.menuItem(4);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitMode(11, 3000);
        // After a short wait the emulator no longer reports this MIDlet as current, showing that
        // it has ended.
        Thread.sleep(500);
        assertNotSame(Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
