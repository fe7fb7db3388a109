/*
 * Checks, on the running game through Phone, the low-level pieces that the play tests rely on.
 * These are the resource container reader, compared against a parser written here; the save record
 * round trip; the key flags; the cheat reset; the stage progression tables; jingles on state
 * change; and per-object save bytes. No order is fixed, so each test sets up the fields it reads,
 * and all begin from the main menu.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play tests rest on: containers, the save record, keys, cheat, progression, sound, objects. */
public class RulesIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    static int u16(DataInputStream in) throws Exception {
        // Unsigned 16-bit little-endian: the low byte comes first.
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    /** Entry k of a one-segment container file, read straight from its bytes. */
    static byte[] entry(String file, int k) throws Exception {
        // Layout as read here: a u16 entry count, a u16 segment count, one u16 per segment, then
        // count + 1 offsets. Each offset is two u16 halves, low half first, counted from the start
        // of the file.
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        int count = u16(in);
        int segments = u16(in);
        in.skipBytes(2 * segments);
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = u16(in) | u16(in) << 16;
        }
        // Skips from the end of the header (4 + 2·segments + 4·(count+1) bytes) to one byte past
        // entry k's offset. For example, with count 2 and one segment the header is 4 + 2 + 12 =
        // 18 bytes, so offset 30 skips 13 bytes and reading starts at byte 31.
        in.skipBytes(offsets[k] - 4 - 2 * segments - 4 * (count + 1) + 1);
        // The length is the gap to the next offset, less that skipped first byte.
        byte[] data = new byte[offsets[k + 1] - offsets[k] - 1];
        in.readFully(data);
        in.close();
        return data;
    }

    @Test
    public void containerEntriesReadInAnyOrder() throws Exception {
        // Entry 1 is read before entry 0 to show that the order of reads does not change what
        // comes back.
        Phone.call("openResource", "/21");
        byte[] second = (byte[]) Phone.call("readResource", 1);
        byte[] first = (byte[]) Phone.call("readResource", 0);
        Phone.call("closeResource");
        assertArrayEquals(entry("src/main/resources/21", 0), first);
        assertArrayEquals(entry("src/main/resources/21", 1), second);
    }

    @Test
    public void saveRecordKeepsProgressAcrossSaveAndLoad() throws Exception {
        // Starts from a fresh game state, then marks each saved field with a value a reset would
        // not give.
        Phone.call("initGameState");
        Phone.set("gold", 1234);
        Phone.set("checkpoint", 5);
        ((int[]) Phone.get("chapterFlags"))[2] = 1;
        Phone.set("endingSeen", true);
        // saveGameState packs the fields into saveBuffer and saveGame(true) stores it. The fields
        // are then cleared and the buffer zeroed, so only the stored copy can bring them back.
        Phone.call("saveGameState");
        Phone.call("saveGame", true);
        Phone.set("gold", 0);
        Phone.set("checkpoint", 0);
        ((int[]) Phone.get("chapterFlags"))[2] = 0;
        Phone.set("endingSeen", false);
        Arrays.fill((byte[]) Phone.get("saveBuffer"), (byte) 0);
        // A shared-tab skill count taken since the save does not outlast loading it.
        ((int[][]) Phone.get("skillCounts"))[3][2] = 1;
        // saveGame(false) refills saveBuffer from storage, and loadGameState unpacks it into the
        // fields.
        Phone.call("saveGame", false);
        Phone.call("loadGameState");
        assertEquals(0, ((int[][]) Phone.get("skillCounts"))[3][2]);
        assertEquals(1234, Phone.i("gold"));
        assertEquals(5, Phone.i("checkpoint"));
        assertEquals(1, ((int[]) Phone.get("chapterFlags"))[2]);
        assertEquals(Boolean.TRUE, Phone.get("endingSeen"));
        assertEquals(143, ((byte[]) Phone.get("saveBuffer")).length);
    }

    @Test
    public void keysMapToFlagsAndAreDownUntilReleased() throws Exception {
        // Pairs of key code and expected flag bit; 'a' maps to 0, no flag.
        int[][] map = { { '0', 1 }, { '5', 32 }, { '#', 1024 }, { '*', 2048 }, { Phone.UP, 16384 }, { Phone.FIRE, 65536 },
            { Phone.SOFT_LEFT, 262144 }, { Phone.SOFT_RIGHT, 131072 }, { 'a', 0 } };
        for (int[] m : map) {
            assertEquals(m[1], Phone.call("keyToFlag", m[0]));
        }
        // '#' stays pressed across a 300 ms pause, so isKeyDown is read while it is still down and
        // again after the release.
        Phone.call("keyPressed", '#');
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Phone.call("isKeyDown", 1024));
        Phone.call("keyReleased", '#');
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, Phone.call("isKeyDown", 1024));
    }

    @Test
    public void aWrongKeyRestartsTheCheatSequence() throws Exception {
        Class<?> creature = Phone.type("Creature");
        boolean before = (Boolean) Phone.get(creature, "freezeCheat");
        // The wrong '3' after 1, 0 resets the sequence. The 0 and 5 that follow don't start it
        // again, so freezeCheat is unchanged and cheatIndex is back at 0.
        Phone.key('1');
        Phone.key('0');
        Phone.key('3');
        Phone.key('0');
        Phone.key('5');
        assertEquals(before, Phone.get(creature, "freezeCheat"));
        assertEquals(0, Phone.i("cheatIndex"));
    }

    @Test
    public void progressionRunsThroughEveryStageToTheLast() throws Exception {
        // nextStage[s] is the stage after s, and 0 ends the chain; mappedStages lists the same
        // chain in order. Starting from nextStage[0], the walk must match mappedStages entry by
        // entry, visit every stage from 1 to 17 except 9, and end at 8.
        int[] next = (int[]) Phone.get(Phone.type("Actor"), "nextStage");
        int[] mapped = (int[]) Phone.get(Phone.type("Actor"), "mappedStages");
        boolean[] seen = new boolean[18];
        int last = 0;
        for (int stage = next[0], c = 0; stage != 0; stage = next[stage], c++) {
            assertEquals(stage, mapped[c]);
            // last keeps the final stage visited before the chain reaches 0.
            seen[last = stage] = true;
        }
        for (int s = 1; s < 18; s++) {
            assertEquals("stage " + s, s != 9, seen[s]);
        }
        assertEquals(8, last);
    }

    @Test
    public void changeStatePlaysTheJinglesOnlyWithSoundOn() throws Exception {
        // With sound off, changeState(12) leaves playingTrack at -1. With sound on, state 12
        // starts track 9 and state 15 starts track 8.
        Phone.set("soundOn", false);
        Phone.set("playingTrack", -1);
        Phone.call("changeState", 12);
        assertEquals(-1, Phone.i("playingTrack"));
        Phone.set("soundOn", true);
        Phone.call("changeState", 12);
        assertEquals(9, Phone.i("playingTrack"));
        Phone.call("changeState", 15);
        assertEquals(8, Phone.i("playingTrack"));
        // Sound off, all sounds stopped and state 2 put the main menu back for the other tests.
        Phone.set("soundOn", false);
        Phone.call("stopAllSounds");
        Phone.call("changeState", 2);
    }

    @Test
    public void objectStateIsSavedAndRestoredAndRemovalIsRemembered() throws Exception {
        Class<?> type = Phone.type("Creature");
        java.lang.reflect.Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object a = make.newInstance();
        // Each field gets its name length plus 3, such as 8 for state and 13 for frameIndex, so
        // the zero of a fresh object cannot pass.
        for (String f : new String[] { "state", "frameIndex", "posX", "posY", "alertLevel", "flags" }) {
            Phone.field(type, f).set(a, f.length() + 3);
        }
        // Saved into slot 7 and loaded into a new object, the six fields must match.
        Phone.call("saveObjectState", a, 7);
        Object b = make.newInstance();
        Phone.call("loadObjectState", b, 7);
        for (String f : new String[] { "state", "frameIndex", "posX", "posY", "alertLevel", "flags" }) {
            assertEquals(f, Phone.field(type, f).get(a), Phone.field(type, f).get(b));
        }
        // saveSlot 7 ties the object to that slot for addObject and removeObject.
        Phone.field(type, "saveSlot").set(a, 7);
        Phone.call("addObject", a);
        // The hub's tables hold a passive type-19 object even where no active one is pooled.
        Phone.field(type, "type").set(a, 19);
        Phone.call("buildTables");
        assertEquals(1, ((int[][]) Phone.get("passiveTable")).length);
        Phone.field(type, "saveSlot").set(a, 7);
        Phone.call("removeObject", a);
        // Removal writes -99 at the slot's first byte. Slots are 14 bytes apart, so slot 7 starts
        // at byte 98.
        assertEquals(-99, ((byte[]) Phone.get("objectBytes"))[7 * 14]);
    }
}
