import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Runnable, Actor {
    private static Graphics screenGraphics;
    public static int mode;
    public static int clockTicks;
    public static long lastClockTicks;
    public static long elapsedTicks;
    public static int cameraX3;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int frameCounter;
    public static int heldKeys;
    public static int keyHeld;
    public static int menuSelection;
    public static int scrollX;
    public static int scrollY;
    public static int FLAG_4 = 4;
    static int difficulty2;
    static boolean pauseFlag;
    public static Graphics graphics;
    public static Animation fontSheet;
    public static Animation enemySprite;
    static int[] pixelBuffer = new int[7680];
    static Image frameImage;
    public static Creature playerSprite;
    public static Creature bgSprite;
    public static int stateCounter;
    static boolean achievementsDirty;
    static int pendingAction;
    static long idleTime;
    static int[][] mapCells;
    static int[][] mapLayer;
    public static int bonusCounter;
    static int[] cursorCells;
    public static int currentStage;
    public static int cameraOffsetX;
    public static Creature currentDialog;
    public static int mapWidth;
    private static int mapHeight;
    public static byte[][][] levelFrames;
    public static short[] frameIds;
    public static short[] frameTimers;
    public static int[][] frameOffsets;
    public static boolean finished;
    public static boolean skipRequested;

    // Advances every active script track by one tick.
    public static final void updateScripts() {
        if (finished) {
            return;
        }
        Creature target = null;
        // Flag 131072 is key -7 in keyToFlag. It is the only key keyPressed lets through while a
        // script slot is active in mode 8.
        if (isHeld(131072)) {
            skipRequested = true;
        }
        for (int slot = 0; slot < frameIds.length; slot++) {
            if (frameTimers[slot] >= 0) {
                int allDone = 1;
                byte[][] frames = levelFrames[slot];
                // now is the tick before the increment, so the first pass of a track sees 0.
                short now = frameTimers[slot]++;
                for (int frame = 0; frame < frames.length; frame++) {
                    Creature creature = null;
                    int spare = 0;
                    byte[] bytes = frames[frame];
                    // A track is live while its read offset is more than 2 bytes short of its end.
                    // Byte 0 selects what it drives: 1 the camera, 2 an existing object found by
                    // the id in bytes 2 and 3, and 3 a creature spawned on demand.
                    if (frameOffsets[slot][frame] < bytes.length - 2) {
                        byte cmd = bytes[0];
                        int pad = 0;
                        switch (cmd) {
                        case 3:
                            short spawnType;
                            int spawnId;
                            // Spawned creatures are keyed by an id packing the 16-bit type above
                            // slot and frame, e.g. type 5, slot 2, frame 3 gives 0x50203. The key
                            // stays unique only while slot and frame are below 256, and it lets
                            // later ticks find the creature instead of spawning it again.
                            if ((creature = findPendingObjectById(spawnId = ((spawnType = (short) ((bytes[2] & 0xff) + ((bytes[3] & 0xff) << 8))) << 16)
                                    + (slot << 8) + frame)) == null) {
                                currentDialog.configureSpawn(0, spawnType, 0, 200);
                                // configureSpawn leaves the new creature in Creature.current, so
                                // it is taken from there and the shared field is reset to null.
                                creature = Creature.current;
                                Creature.current = null;
                                creature.attackTimer = spawnId;
                                creature.facingLeft = false;
                                addPendingObject(creature);
                            }
                            break;
                        case 2:
                            creature = findObjectById((bytes[2] & 0xff) + ((bytes[3] & 0xff) << 8));
                            break;
                        }
                        int pos = frameOffsets[slot][frame];
                        int targetX = 0;
                        int targetY = 0;
                        short endTime = -1;
                        // Each block starts with a little-endian 16-bit start tick and a one-byte
                        // op count, then that many ops.
                        short start = (short) ((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte count = bytes[pos++];
                        for (int k = 0; k < count; k++) {
                            byte op;
                            // Ops of 100 and up take their payload size from runOpcode, so their
                            // bytes are skipped even on ticks when they do not run.
                            if ((op = bytes[pos++]) >= 100) {
                                pos += runOpcode(op, bytes, pos, now, start);
                            } else {
                                switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    short argX = (short) ((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    short argY = (short) ((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    // A move target is only taken while the block's start tick has
                                    // not yet passed, and endTime marks the tick the move must
                                    // land on.
                                    if (now <= start) {
                                        targetX = argX;
                                        targetY = argY;
                                        if (op == 12) {
                                            // Op 12 gives a centre point, so half the 240x320
                                            // screen is taken off to get the view's top-left
                                            // corner.
                                            targetX -= 120;
                                            targetY -= 160;
                                        }
                                        // Camera targets are clamped so the 240x320 view stays
                                        // inside the map, e.g. x to the range 0..mapWidth-240.
                                        if (op == 11 || op == 12) {
                                            if (targetX < 0) {
                                                targetX = 0;
                                            } else if (targetX > mapWidth - 240) {
                                                targetX = mapWidth - 240;
                                            }
                                            if (targetY < 0) {
                                                targetY = 0;
                                            } else if (targetY > mapHeight - 320) {
                                                targetY = mapHeight - 320;
                                            }
                                        }
                                        endTime = start;
                                    }
                                    // A spawned creature whose first block starts at tick 0 is
                                    // placed directly on the spawn tick.
                                    if (cmd == 3 && now == 0) {
                                        int vel = start;
                                        if (vel == 0) {
                                            creature.posX = argX;
                                            creature.posY = argY;
                                        }
                                    }
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    if (start <= now) {
                                        int val;
                                        if ((val = bytes[pos]) < 0) {
                                            val += 256;
                                        }
                                        creature.setAnim(val);
                                    }
                                    pos++;
                                    break;
                                case 23:
                                case 43:
                                    if (start <= now) {
                                        int val = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8)
                                                + (bytes[pos + 2] & 0xff) << 16 + ((bytes[pos + 3] & 0xff) << 24);
                                        creature.flags |= val >> 16;
                                        creature.facingLeft = ((creature.flags & 1) != 0);
                                    }
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    if (start <= now) {
                                        int val = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8)
                                                + (bytes[pos + 2] & 0xff) << 16 + ((bytes[pos + 3] & 0xff) << 24);
                                        creature.flags &= ~(val >> 16);
                                    }
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    target = findObjectById((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                // Ops 34-36 read a target id first and then fall through. The arg
                                // count is (op-34)%3+1, so 34 and 37 read one arg, 35 and 38 two,
                                // and 36 and 39 three.
                                case 37:
                                case 38:
                                case 39:
                                    int argCount = (op - 34) % 3 + 1;
                                    int arg3 = -1;
                                    int arg2 = -1;
                                    int arg1 = -1;
                                    if (argCount >= 1) {
                                        arg1 = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (argCount >= 2) {
                                        arg2 = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (argCount >= 3) {
                                        arg3 = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    // When the target lookup found an object, that object is
                                    // dropped and no event fires. The event runs only without a
                                    // target and only on the exact start tick.
                                    if (target != null) {
                                        target = null;
                                    } else if (start == now) {
                                        handleEvent(arg1, arg2, arg3, argCount);
                                    }
                                }
                            }
                        }
                        // The offset moves past a block only once its start tick is reached.
                        // Before that the same block is re-read every tick, which is what drives
                        // the interpolation below.
                        if (start == now) {
                            frameOffsets[slot][frame] = pos;
                        } else if (start < now) {
                            frameOffsets[slot][frame] = pos;
                        }
                        if (frameOffsets[slot][frame] < bytes.length - 2) {
                            allDone = 0;
                        } else if (cmd == 3) {
                            removeObject(creature);
                        }
                        // Each tick covers 1/(ticks left + 1) of the remaining distance, so it
                        // lands exactly at endTime. For example, at 0 with a target of 100,
                        // endTime 10 and now 6, it moves 100/5 = 20. endTime is only set while now
                        // <= start, so the divisor is at least 1.
                        if (endTime >= 0) {
                            if (cmd == 1) {
                                cameraX3 += (targetX - cameraX3) / (endTime - now + 1);
                                cameraY += (targetY - cameraY) / (endTime - now + 1);
                            } else {
                                creature.posX += (targetX - creature.posX) / (endTime - now + 1);
                                creature.posY += (targetY - creature.posY) / (endTime - now + 1);
                                creature.isNearPlayer();
                            }
                        }
                    }
                }
                // The slot is released only when every track in it is exhausted.
                if (allDone != 0) {
                    disableSlot(slot);
                }
            }
        }
    }

    /**
     * phase is the op's arg count. One-arg events do nothing, and two-arg codes 0-2 set the camera
     * offset.
     */
    static final void handleEvent(int code, int argA, int argB, int phase) {
        if (phase == 1) {
            return;
        }
        if (phase == 2) {
            switch (code) {
                case 0:
                    cameraOffsetX = 160;
                    return;
                case 1:
                    cameraOffsetX = 35;
                    return;
                case 2:
                    cameraOffsetX = 0;
                    return;
                case 3:
                    // cursorCells holds 4 ints per stage, and entries 2 and 3 are the text range.
                    // showText returns false only when the first index is -1, which leads to state
                    // 15 instead of 21.
                    if (showText(3, 1, cursorCells[currentStage * 4 + 2], cursorCells[currentStage * 4 + 3])) {
                        changeState(21);
                    } else {
                        changeState(15);
                    }
            }
        }
    }

    static final int getOpcodeSize(int opcode) {
        // Opcodes are indexed from 100, so every opcode from 100 up must have an entry in this
        // table.
        return dropRates[opcode - 100];
    }

    static final int runOpcode(int opcode, byte[] data, int pos, int now, int start) {
        int size = getOpcodeSize(opcode);
        // Off the start tick the payload is still reported, so the caller's read position stays
        // aligned.
        if (now != start) {
            return size;
        }
        switch (opcode) {
            case 100:
                short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                Creature target;
                (target = findObjectById(id)).applyEffect(x, y);
                break;
            case 101:
                int unused = 0;
                break;
            case 104:
                short shake;
                setShake(shake = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
                break;
        }
        return size;
    }

    /**
     * The save lives in a single record, id 1. Loading from an empty store sets achievementsDirty
     * and reads nothing, and a write to an empty store adds the first record. Any exception leaves
     * saveBuffer as it was, with no report.
     */
    public static final void saveGame(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/FND.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    achievementsDirty = true;
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuffer, 0, maxSaveSize);
            } else if (write) {
                store.setRecord(1, saveBuffer, 0, maxSaveSize);
            } else {
                store.getRecord(1, saveBuffer, 0);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToFlag(int key) {
        switch (key) {
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case -1:
                return 16384;
            case -2:
                return 32768;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 65536;
            case -6:
                return 262144;
            case -7:
                return 131072;
            default:
                return 0;
        }
    }

    // Steps through the key sequence; true once it has been entered in full.
    private static boolean checkCheatSequence() {
        // Holding a wrong key restarts the sequence, while holding no key keeps the progress. On
        // completion the keys are cleared so the last press does not also act elsewhere.
        if (isHeld(cheatSequence[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                clearKeys();
                return true;
            }
        } else if (anyHeld()) {
            cheatIndex = 0;
        }
        return false;
    }

    /**
     * Call once per frame. Presses gathered since the last call become keysHeld for exactly one
     * frame, and releases become the flags read by wasReleased.
     */
    public static final void updateKeyState() {
        if (keysHeld != 0) {
            lastHeldKeys = keysHeld;
            bounceOffset = 0;
        }
        bounceOffset++;
        if (keysPrevDown != keysDown) {
            dirtyCount = -1;
        }
        if (keysPrevDown != 0) {
            dirtyCount++;
        }
        keysPrevDown = keysDown;
        keysHeld = keysPressed;
        idleTicks2 = blinkTimer;
        keysPressed = 0;
        blinkTimer = 0;
    }

    protected final void keyPressed(int key) {
        keysPressed |= keyToFlag(key);
        // While a script runs in mode 8, a press that is anything other than flag 131072 alone
        // wipes all key state.
        if (hasActiveSlot() && keysPressed != 131072 && mode == 8) {
            clearKeys();
            return;
        }
        keysPrevDown |= keysPressed;
        keysDown |= keysPressed;
    }

    protected final void keyReleased(int key) {
        pendingAction = 5;
        idleTime = 0L;
        blinkTimer |= keyToFlag(key);
        // All bits released since the last update leave keysDown together.
        keysDown &= (blinkTimer ^ 0xffffffff);
    }

    public static final boolean isDown(int flag) {
        if ((keysPrevDown & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int flag) {
        if ((keysHeld & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean wasReleased(int flag) {
        if ((idleTicks2 & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isJustPressed(int flag) {
        // True only when the same key set is pressed again fewer than 5 updates after the previous
        // press.
        if ((keysHeld & flag) != 0 && keysHeld == lastHeldKeys && bounceOffset < 5) {
            return true;
        }
        return false;
    }

    public static final boolean anyHeld() {
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        keysDown = 0;
        keysPrevDown = 0;
        keysHeld = 0;
        idleTicks2 = 0;
        keysPressed = 0;
        blinkTimer = 0;
    }

    static final int[] dropRates;
    static final int maxSaveSize;
    static byte[] saveBuffer;
    static int keysHeld;
    static int keysPressed;
    static int keysDown;
    static int keysPrevDown;
    static int dirtyCount;
    static int idleTicks2;
    static int blinkTimer;
    static int lastHeldKeys;
    static int bounceOffset;
    static int cheatIndex;
    static final int[] cheatSequence;

    static int[] particleX;
    static int[] particleX2;
    static byte[] particleKind;
    static byte[] particleLife;
    static boolean particlesActive;
    static int particleCount;

    public static final void drawSnow() {
        if (!particlesActive) {
            // Only the first 30 entries are set up, on the first call, while the draw loop runs
            // over particleCount entries.
            for (int i = 0; i < 30; i++) {
                particleX[i] = i * 8;
                particleX2[i] = randomRange(0, 100) * '\u0140' / 100;
                particleKind[i] = (byte)(10 + randomRange(0, 8));
                particleLife[i] = (byte)(7 + randomRange(0, 6));
            }
            particlesActive = true;
        }
        screenGraphics.setColor(-2368549);
        for (int i = 0; i < particleCount; i++) {
            particleX2[i] += particleKind[i];
            particleX[i] -= particleLife[i];
            // Positions wrap to 0..320 vertically and 0..240 horizontally, and each streak is
            // drawn 7 pixels left and 13 down.
            while (particleX2[i] < 0) {
                particleX2[i] += 320;
            }
            while (particleX2[i] > 320) {
                particleX2[i] -= 320;
            }
            while (particleX[i] > 240) {
                particleX[i] -= 240;
            }
            while (particleX[i] < 0) {
                particleX[i] += 240;
            }
            screenGraphics.drawLine(particleX[i], particleX2[i], particleX[i] - 7, particleX2[i] + 13);
        }
        // When randomRange returns 99 or more, the whole screen is filled white for that frame.
        if (randomRange(0, 100) >= 99) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void drawMenuScene() {
        switch (currentStage) {
            case 1:
            case 2:
                drawWaves();
                return;
            case 7:
                drawSnow();
                break;
        }
    }

    public static Player musicPlayer;
    public static Player musicPlayerB;
    public static boolean easyMode;
    private static int audioState;
    private static int currentTrack2;
    private static InputStream[] soundStreams;

    /**
     * All 18 sounds are read once into memory. A failure leaves the later entries unset, with no
     * report.
     */
    private static void loadSounds() {
        try {
            openResource("/24");
            for (int i = 0; i < 18; i++) {
                soundStreams[i] = new ByteArrayInputStream(readResource(i));
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadTrack(int index) {
        try {
            InputStream stream;
            (stream = soundStreams[index]).reset();
            if (index < 10) {
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                musicPlayer.realize();
            } else {
                musicPlayerB = Manager.createPlayer(stream, "audio/x-wav");
                musicPlayerB.realize();
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final void playSound(int channel, int trackId, int loops) {
        playTrack(channel, trackId, loops, false);
    }

    public static final void playTrack(int channel, int trackId, int loops, boolean force) {
        // When easyMode is false, all sound is skipped.
        if (trackId == -1 || !easyMode) {
            return;
        }
        Player player;
        if (trackId < 10) {
            player = musicPlayer;
        } else {
            player = musicPlayerB;
        }
        // 400 is Player.STARTED. Without force, a track already playing on that player is left
        // running.
        if (!force && player != null && player.getState() == 400) {
            return;
        }
        // The old player is stopped and closed before a new one is built, so only one player per
        // kind is held.
        if (player != null) {
            stopTrack(channel);
            player.close();
            audioState = -1;
            System.gc();
        }
        audioState = trackId;
        loadTrack(trackId);
        Player player2;
        if (trackId < 10) {
            player2 = musicPlayer;
        } else {
            player2 = musicPlayerB;
        }
        try {
            player2.setLoopCount(loops);
            player2.start();
            currentTrack2 = -1;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final void stopAllSounds() {
        stopTrack(0);
        stopTrack(1);
    }

    public static final void stopTrack(int channel) {
        try {
            Player player;
            if (channel == 0) {
                player = musicPlayer;
            } else {
                player = musicPlayerB;
            }
            if (player == null) {
                return;
            }
            // A started player is stopped, and a prefetched one (300) is deallocated to release
            // its resources.
            if (player.getState() == 400) {
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static int screenId;
    public static int listIndex;
    public static int listSize;
    public static String[] labels;
    public static int[] itemKinds;

    public static final boolean showText(int screen, int table, int first, int last) {
        screenGraphics.setFont(Font.getFont(0, 0, 8));
        if (first == -1) {
            return false;
        }
        screenId = screen;
        // Screens 0, 4, 5 and 7 show one string. Other screens list first..last inclusive, with
        // last raised to first, so at least one item is shown.
        if (screen == 0 || screen == 4 || screen == 5 || screen == 7) {
            labels[0] = getString(table, first);
        } else {
            if (last < first) {
                last = first;
            }
            listSize = last - first + 1;
            for (int k = 0; k < listSize; k++) {
                String text = getString(table, first + k);
                if (screen == 6) {
                    labels[k] = text.substring(0, text.length());
                } else {
                    // Outside screen 6, the leading digit is the item kind, e.g. "3abc" gives kind
                    // 3 and label "abc".
                    itemKinds[k] = text.charAt(0) - 48;
                    labels[k] = text.substring(1, text.length());
                }
            }
            listIndex = 0;
        }
        if (Creature.characterIndex == 0) {
            currentDialog.setAnim(0);
        } else if (Creature.characterIndex == 1) {
            currentDialog.setAnim(28);
        } else if (Creature.characterIndex == 2) {
            currentDialog.setAnim(53);
        }
        return true;
    }

    private static int[] fillPixels;

    public static final void fillPixelBuffer() {
        for (int i = 0; i < fillPixels.length; i++) {
            fillPixels[i] = 1593835520;
        }
    }

    public static final void drawPanel(int x, int y, int w, int h) {
        for (int row = 0; row < h; row += 10) {
            // Each strip reuses fillPixels with scan length w, so it must hold at least w*10
            // values. The height is covered in steps of 10, so the last strip can run past h.
            screenGraphics.drawRGB(fillPixels, 0, w, x, y + row, w, 10, true);
        }
        // In modes 31 and 35 the horizontal borders are left out, and side borders are only drawn
        // when the panel is narrower than the 240-pixel screen.
        if (mode != 31 && mode != 35) {
            screenGraphics.setColor(5100522);
            screenGraphics.drawLine(x, y - 2, x + w, y - 2);
            screenGraphics.drawLine(x, y + h + 1, x + w, y + h + 1);
        }
        if (w < 240) {
            screenGraphics.drawLine(x - 2, y, x - 2, y + h);
            screenGraphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        }
        if (mode != 31 && mode != 35) {
            screenGraphics.setColor(3306690);
            screenGraphics.drawLine(x, y - 1, x + w, y - 1);
            screenGraphics.drawLine(x, y + h, x + w, y + h);
        }
        if (w < 240) {
            screenGraphics.drawLine(x - 1, y, x - 1, y + h);
            screenGraphics.drawLine(x + w, y, x + w, y + h);
        }
    }
}
