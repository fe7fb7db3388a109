import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable, GameConstants {
    private static Animation bodySprite;
    private static Animation headSprite;
    public static Animation[] sprites;
    private static Random random;
    private static Graphics screenGraphics;
    public static int mode;
    public static int subState;
    public static boolean stateFlag;
    public static int frameCounter;
    public static int tickCounter;
    public static int posX;
    public static int posY;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int keyCode;
    public static int keyFlags;
    public static boolean cameraLocked;
    public static int stepSmall = 1;
    public static int stepMedium = 2;
    public static int stepLarge = 4;
    public static boolean optionFlag = false;
    public static Creature cameraTarget;
    public static Creature spareCreature;
    static int[] workBuffer = new int[500];
    static int currentBlock = -1;
    static int blockCount;
    static boolean updateFlag;
    public static Graphics bufferGraphics;
    public static Animation overlayAnimation;
    private static Creature background;
    public static Creature playerSprite;
    public static Creature bgSprite;
    public static int scrollX;
    public static int scrollY;
    static int pendingAction;
    static long lastTick;
    static boolean inputFlag;
    static boolean displayFlag;
    static int[] bestTimes;
    static boolean clearPending;
    static int[] statValues;
    static Animation effectAnimation;
    static int[][] rectTable;
    static int[][] pointTable;
    static final int[] keyTimers;
    public static int currentStage;
    public static int optionCount;
    private static Creature activeMenu;
    private static int menuType;
    public static int cursorIndex;
    private static int[][] menuItems;
    public static int fadeStep;
    public static int columnGap;
    public static int cameraOffsetX;
    public static Creature focusPanel;
    static int[][] colorTable;
    private static int[][] tileCache;
    public static int objectCapacity;
    public static Creature[] objectRecycle;
    private static byte[] levelBytes;
    private static String[] menuTitles;
    private static boolean confirmPending;
    private static int loadIndex;
    private static int loadTotal;
    public static int mapWidth;
    private static int mapHeight;
    private static byte[] bottomTileIndex;
    private static byte[] attrBytes;
    private static byte[] bottomColorIndex;
    private static byte[] bottomColorFlags;
    private static byte[] fileBufferE;
    private static byte[] animBytes;
    private static byte[] fileBufferG;
    private static int animWidth;
    private static int animHeight;
    private static final String[] fileNames;
    static int[] sineTable;
    private static String[][] labelTable;
    private static String labelText;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short kerning;
    private static int[] charOffsets;
    private static short lineSpacing;
    private static short[] glyphAdvances;
    private static int segmentIndex;
    private static byte[] skipBuffer;
    public static byte[][][] levelFrames;
    public static short[] frameIds;
    public static short[] frameTimers;
    public static int[][] frameOffsets;
    public static boolean finished;
    public static boolean easyMode;
    public static int eventStep;
    public static int eventTime;
    public static int bonusIndex;

    private static void releaseAll() {
        resetObjects2();
        levelBytes = null;
        colorTable = (int[][])null;
        Creature.resetStatics();
        if (bgSprite != null) {
            bgSprite = null;
        }
        if (playerSprite != null) {
            playerSprite = null;
        }
        if (focusPanel != null) {
            focusPanel = null;
        }
        clearLevelData();
        clearBackgroundImage();
        clearTileData();
        bodySprite = null;
        headSprite = null;
        if (background != null) {
            background.animation = null;
            background = null;
        }
        // Sprite 11 survives the release. Every other slot up to 54 is dropped.
        for (int i = 0; i < 54; ++i) {
            if (sprites[i] != null && i != 11) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < objectCapacity; ++i) {
            if (objectRecycle[i] != null) {
                objectRecycle[i].animation = null;
                objectRecycle[i] = null;
            }
        }
        if (cameraTarget != null) {
            cameraTarget.animation = null;
        }
        cameraTarget = null;
        // When confirmPending is set, counters and best times survive this one release and the
        // flag is cleared.
        if (!confirmPending) {
            for (int i = 0; i < 8; ++i) {
                Creature.counters[i] = 0;
            }
            for (int i = 0; i < 10; ++i) {
                bestTimes[i] = 0;
            }
        }
        else {
            confirmPending = false;
        }
        clearPending = false;
        System.gc();
    }

    private static void restartGame(final boolean levelMode) {
        stopAllSounds();
        resetObjects2();
        // Recycled objects are dropped before loadStageObjects runs again, so none carry over into
        // the restarted stage.
        for (int i = 0; i < objectCapacity; ++i) {
            if (objectRecycle[i] != null) {
                objectRecycle[i].animation = null;
                objectRecycle[i] = null;
            }
        }
        loadStageObjects(levelMode);
        activeMenu.frameIndex = 0;
        resetFrameState();
        markReady(currentStage);
        resetState();
        resetCamera();
        resetObjects();
        loadLevelLayout();
        eventStep = 0;
        eventTime = bonusIndex;
        changeState(8);
        playModeMusic();
    }

    /**
     * Seeking to the next entry also reads that entry's lead byte, then takes two little-endian
     * shorts from it. loadTileMap reads these as the map width and height in tiles.
     */
    private static byte[] loadBlock(final int resIndex) throws Exception {
        final byte[] data = readResource(resIndex);
        seekResource(resIndex + 1);
        loadIndex = readStreamShort();
        loadTotal = readStreamShort();
        return data;
    }

    private static byte[] readRawBlock(final int n) throws Exception {
        byte[] readResource;
        return readResource = readResource(n);
    }

    private static void loadTileMap(final int levelId) throws Exception {
        if (fileNames[levelId] != null) {
            openResource(fileNames[levelId]);
            animBytes = loadBlock(7);
            fileBufferG = readRawBlock(9);
            animWidth = loadIndex;
            animHeight = loadTotal;
            closeResource();
        }
        // loadBlock(4) runs last, so its sizes are the ones left in loadIndex and loadTotal for
        // getTile and the pixel sizes below. Each tile is 20 pixels, so 12 tiles give 240.
        openResource(menuTitles[levelId]);
        fileBufferE = loadBlock(1);
        bottomTileIndex = loadBlock(4);
        attrBytes = readRawBlock(6);
        mapWidth = loadIndex * 20;
        mapHeight = loadTotal * 20;
        closeResource();
        // A -1 byte becomes tile 0, so getTile never returns -1 from this buffer.
        for (int i = 0; i < fileBufferE.length; ++i) {
            if (fileBufferE[i] == -1) {
                fileBufferE[i] = 0;
            }
        }
        currentBlock = -1;
    }

    private static void clearTileData() {
        bottomTileIndex = null;
        attrBytes = null;
        fileBufferE = null;
        animBytes = null;
        fileBufferG = null;
        bottomColorIndex = null;
        bottomColorFlags = null;
    }

    public static final int getTile(final int tileX, final int tileY) {
        // Cells left of, right of or below the map read as tile 20. This check runs first, so
        // tileX is never negative when used with % below.
        if (tileX < 0 || tileX >= loadIndex || tileY >= loadTotal) {
            return 20;
        }
        // Above the map, stage type 3 gives tile 0 and every other type gives 20.
        if (keyTimers[currentStage] == 3) {
            if (tileY < 0) {
                return 0;
            }
        }
        else if (tileY < 0) {
            return 20;
        }
        if (keyTimers[currentStage] == 3) {
            // This stage type repeats a 13 x 17 tile pattern.
            return fileBufferE[tileCache[tileX % 13][tileY % 17]];
        }
        return fileBufferE[tileX + tileY * loadIndex];
    }

    private static void loadSineTable() throws Exception {
        openResource("/23");
        seekResource(0);
        sineTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            sineTable[i] = readStreamInt();
        }
        closeResource();
    }

    /**
     * 256 table steps cover 360 degrees, so 90 maps to index 64 and 359 to 255. Negative angles
     * are raised by 360 until they are not negative.
     */
    public static final int sin(int degrees) {
        while (degrees < 0) {
            degrees += 360;
        }
        return sineTable[degrees % 360 * 256 / 360];
    }

    public static final int cos(final int degrees) {
        return sin(90 - degrees);
    }

    /**
     * When max is greater than min, the result is from min up to but not including max. Equal
     * bounds return max.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    private static Animation loadSprite(int spriteId) throws Exception {
        Animation animation;
        animation = new Animation();
        animation.load(readResource(spriteId), 0);
        return animation;
    }

    public static final Animation getSprite(int spriteId) { return sprites[spriteId]; }

    private static void loadStringTable(int bundleId) throws Exception {
        openResource("/21");
        final byte[] data = readResource(bundleId);
        closeResource();
        parseStringTable(bundleId, data);
    }

    /**
     * Layout is 6 skipped bytes, a big-endian count, then that many modified-UTF strings. This
     * differs from the little-endian readers in this class. Null data leaves the previous table in
     * place. A read error leaves the rest of the new table null.
     */
    static final void parseStringTable(final int bundleId, final byte[] data) {
        if (data == null) {
            return;
        }
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            final DataInputStream iin = new DataInputStream(in);
            iin.skip(6L);
            final short n = iin.readShort();
            labelTable[bundleId] = new String[n];
            for (int i = 0; i < n; ++i) {
                labelTable[bundleId][i] = iin.readUTF();
            }
            iin.close();
            in.close();
        }
        catch (Exception ex) {}
    }

    static final String getString(int bundleId, int stringId) { return labelTable[bundleId][stringId]; }

    static final int writeByte(final byte[] data, int n, final int n2) {
        data[n++] = (byte)n2;
        return n;
    }

    /**
     * Little-endian, low byte first. Returns the index just past the written bytes.
     */
    static final int writeShort(final byte[] data, int n, short value) {
        data[n++] = (byte)(value & 0xFF);
        data[n++] = (byte)(value >>> 8 & 0xFF);
        return n;
    }

    static final int writeInt(final byte[] data, int index, int value) {
        data[index++] = (byte)(value & 0xFF);
        data[index++] = (byte)(value >>> 8 & 0xFF);
        data[index++] = (byte)(value >>> 16 & 0xFF);
        data[index++] = (byte)(value >>> 24 & 0xFF);
        return index;
    }

    static final byte readByte(byte[] data, int index) { return data[index]; }

    /**
     * The short cast sign-extends, so 0xFF 0xFF reads as -1.
     */
    static final short readShort(byte[] data, int index) {
        return (short)((data[index++] & 0xFF) | (data[index] & 0xFF) << 8);
    }

    static final int readInt(byte[] data, int i) {
        return ((data[i++] & 0xFF) | (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF) << 16 | (data[i] & 0xFF) << 24);
    }

    // Opens a packed resource; its header holds the entry count, the segment count
    // and the first entry index of each segment file.
    static final void openResource(final String newLabelText) throws Exception {
        // Opening the same name again keeps the current stream and position.
        if (labelText != null && newLabelText.compareTo(labelText) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        labelText = newLabelText;
        resourceStream = labelText.getClass().getResourceAsStream(labelText);
        kerning = (short)readStreamShort();
        lineSpacing = (short)readStreamShort();
        glyphAdvances = new short[lineSpacing];
        for (int i = 0; i < lineSpacing; ++i) {
            glyphAdvances[i] = (short)readStreamShort();
        }
        segmentIndex = 0;
        loadSegmentTable();
    }

    /**
     * Segment n holds the entries from its start index up to the next segment's start, or up to
     * the total for the last segment. One extra offset is read to bound the last entry. Total 30
     * with starts 0 and 12 gives segment 1 18 entries and 19 offsets.
     */
    private static void loadSegmentTable() throws Exception {
        int n;
        if (segmentIndex == lineSpacing - 1) {
            n = kerning - glyphAdvances[segmentIndex];
        }
        else {
            n = glyphAdvances[segmentIndex + 1] - glyphAdvances[segmentIndex];
        }
        charOffsets = new int[n + 1];
        for (int i = 0; i < n + 1; ++i) {
            charOffsets[i] = readStreamInt();
        }
    }

    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    // Positions the stream at the given entry, switching segment files if needed, and returns the entry's length.
    static final int seekResource(int resIndex) throws Exception {
        int n;
        for (n = lineSpacing - 1; n >= 0 && glyphAdvances[n] > resIndex; --n) {}
        if (segmentIndex != n) {
            segmentIndex = n;
            closeResource();
            // Segment 0 shares its file with the header, so the count, segment total and
            // per-segment start shorts are read again before the offset table.
            if (segmentIndex == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
                readStreamShort();
                readStreamShort();
                for (int i = 0; i < lineSpacing; ++i) {
                    readStreamShort();
                }
            }
            else {
                // Every later segment sits in its own resource named after the base label plus "."
                // and the segment number, and starts directly with its offset table.
                resourceStream = labelText.getClass().getResourceAsStream(String.valueOf(String.valueOf(labelText)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
            }
            loadSegmentTable();
        }
        else if (resourceStream == null) {
            if (segmentIndex == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            }
            else {
                resourceStream = labelText.getClass().getResourceAsStream(String.valueOf(String.valueOf(labelText)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
            }
        }
        resIndex -= glyphAdvances[segmentIndex];
        final int n2 = charOffsets[resIndex];
        // The byte at the entry's offset is read and dropped, so the length is one less than the
        // gap. With offsets 10 and 25 the stream ends at 11 and 14 bytes remain. Equal offsets
        // give -1, which readResource turns into null.
        final int n3 = charOffsets[resIndex + 1] - charOffsets[resIndex] - 1;
        skipTo(n2);
        readStreamByte();
        return n3;
    }

    static final byte[] readResource(final int n) throws Exception {
        final int seekResource;
        if ((seekResource = seekResource(n)) < 0) {
            return null;
        }
        final byte[] array;
        readFully(array = new byte[seekResource], 0, array.length);
        return array;
    }

    static final void skipTo(int skip) throws Exception {
        if (streamPos == skip) {
            return;
        }
        // An InputStream cannot go back, so a backward seek reopens the current segment file and
        // skips the full absolute distance from its start.
        if (streamPos > skip) {
            closeResource();
            if (segmentIndex == 0) {
                resourceStream = labelText.getClass().getResourceAsStream(labelText);
            }
            else {
                resourceStream = labelText.getClass().getResourceAsStream(String.valueOf(String.valueOf(labelText)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
            }
        }
        else {
            skip -= streamPos;
        }
        skipBytes(skip);
    }

    static final void skipBytes(int n) throws Exception {
        if (n == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (n > 256) {
            readFully(skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(skipBuffer, 0, n);
        }
    }

    static final int readStreamByte() throws Exception {
        int read;
        if ((read = resourceStream.read()) >= 0) {
            ++streamPos;
        }
        return read;
    }

    /**
     * Java evaluates operands left to right, so the first byte read is the low byte. At end of
     * stream read gives -1, which masks to 255.
     */
    static final int readStreamShort() throws Exception { return readStreamByte() & 0xFF | (readStreamByte() & 0xFF) << 8; }

    static final int readStreamInt() throws Exception {
        return readStreamByte() & 0xFF | (readStreamByte() & 0xFF) << 8 | ((readStreamByte() & 0xFF) << 16 | (readStreamByte() & 0xFF) << 24);
    }

    static final int readFully(final byte[] b, final int off, final int len) throws Exception {
        int off2 = off;
        int read = 0;
        int len2 = len;
        while (len2 > 0) {
            final int read2 = resourceStream.read(b, off2, len2);
            len2 -= read2;
            off2 += read2;
        }
        // streamPos moves by the requested length, so later skipTo distances rely on every
        // requested byte having been read.
        streamPos += len;
        return len;
    }

    private static String getMenuText(int n, int n2) { return getString(0, menuItems[n][n2]); }

    private static void drawMenu(int i, final int x, int y) {
        // Type 2 lays items out in two columns 23 pixels apart. The first optionCount / 2 items go
        // left and the rest go right, so an odd count puts the extra item on the right. With 10
        // options, item 7 is row 1 of the right column. Labels are numbered from 1.
        if (i == 2) {
            for (int j = 0; j < optionCount / 2; ++j) {
                int n = 0;
                if (cursorIndex == j) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(30, y + 23 * j - 12, 60, 25);
                }
                drawText(screenGraphics, String.valueOf(String.valueOf(getMenuText(2, 0))).concat(String.valueOf(" ")).concat(String.valueOf(j + 1)), 60, y + 23 * j, 3);
            }
            for (int k = optionCount / 2; k < optionCount; ++k) {
                if (cursorIndex == k) {
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(150, y + 23 * (k - optionCount / 2) - 12, 60, 25);
                }
                drawText(screenGraphics, String.valueOf(String.valueOf(getMenuText(2, 0))).concat(String.valueOf(" ")).concat(String.valueOf(k + 1)), 180, y + 23 * (k - optionCount / 2), 3);
            }
            handleMenuInput((menuType == 2) ? optionCount : 5);
            handleInput(menuType);
        }
        else {
            if (i == 4) {
                if (fadeStep != 0) {
                    // fadeStep counts its magnitude down by one per call and jumps from 1 to 0, so
                    // -3 becomes 2 and then 0.
                    fadeStep = Math.abs(fadeStep) - 1;
                    screenGraphics.setColor(255);
                    screenGraphics.fillRect(0, 0, 120, 128 + cursorIndex * 47);
                    if (fadeStep == 1) {
                        fadeStep = 0;
                    }
                }
                else {
                    screenGraphics.setColor(255);
                    screenGraphics.fillRect(0, 0, 120, 128 + cursorIndex * 47);
                }
                handleMenuInput(2);
                handleInput(menuType);
            }
            else {
                int n4 = 0;
                for (int j = 0; j < menuItems[i].length; ++j) {
                    final int n5 = x;
                    int l = 16777215;
                    // Menus 0 and 3 never highlight the cursor row.
                    if (i != 0 && i != 3 && cursorIndex == j) {
                        l = 16711680;
                    }
                    final String menuText = getMenuText(i, j);
                    // Item 40 shows its label followed by a value that depends on easyMode.
                    if (menuItems[i][j] == 40) {
                        drawColoredText(screenGraphics, l, String.valueOf(String.valueOf(menuText)).concat(String.valueOf(": ")).concat(String.valueOf(easyMode ? getString(0, 38) : getString(0, 39))), n5, 23 * n4 + y, 3);
                    }
                    else {
                        drawColoredText(screenGraphics, l, menuText, n5, 23 * n4 + y, 3);
                    }
                    ++n4;
                }
            }
        }
        drawTextLines((i != 1 && i != 2 && i != 4) ? "" : getString(0, 33), (i != 2 && i != 4) ? getString(0, 28) : getString(0, 32));

    }

    private static void handleMenuInput(final int n) {
        // Returns at once when n is not positive, so the modulo below never divides by zero.
        if (n <= 0) {
            return;
        }
        if (mode == 2 && menuType != 2) {
            if (isHeld(8256)) {
                // Adding n - 1 then taking the remainder moves back one and wraps without going
                // negative. With 5 items, 0 becomes 4.
                cursorIndex += n - 1;
                cursorIndex %= n;
                fadeStep = -columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
            else if (isHeld(4112)) {
                ++cursorIndex;
                cursorIndex %= n;
                fadeStep = columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
        }
        else if (mode == 31) {
            // Mode 31 checks the two key masks in the opposite order from the branch below, so the
            // same keys move the cursor the other way.
            if (isHeld(37136)) {
                cursorIndex += n - 1;
                cursorIndex %= n;
                fadeStep = -columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
            else if (isHeld(24644)) {
                ++cursorIndex;
                cursorIndex %= n;
                fadeStep = columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
        }
        else if (mode != 31 || menuType == 2) {
            if (isHeld(24644)) {
                cursorIndex += n - 1;
                cursorIndex %= n;
                fadeStep = -columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
            else if (isHeld(37136)) {
                ++cursorIndex;
                cursorIndex %= n;
                fadeStep = columnGap;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                pendingAction = 5;
            }
        }
    }

    // Splits the level data into its frames; each copy ends with the two-byte offset of its command list.
    public static final void parseLevelData(final byte[] array) {
        int n = 0;
        ++n;
        final int n4 = array[0];
        levelFrames = new byte[n4][][];
        frameIds = new short[n4];
        frameOffsets = new int[n4][];
        for (int i = 0; i < n4; ++i) {
            frameIds[i] = (short)((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
            n += 2;
            // A frame header has a 2-byte id, a 1-byte entry count and 2 bytes that are skipped.
            final int n5 = array[n];
            ++n;
            n += 2;
            levelFrames[i] = new byte[n5][];
            frameOffsets[i] = new int[n5];
            for (int j = 0; j < n5; ++j) {
                final int n6 = n;
                // An entry starts with a type byte and one more byte. Types 2 and 3 carry 2 extra
                // bytes before the 2-byte command count.
                ++n;
                ++n;
                switch (array[n6]) {
                    case 2: {
                        n += 2;
                        break;
                    }
                    case 3: {
                        n += 2;
                        break;
                    }
                }
                final short n7 = (short)((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
                n += 2;
                // The command list starts here. Each command has 2 bytes, then a count of ops,
                // each op an opcode byte plus operands.
                final int n8 = n;
                for (int k = 0; k < n7; ++k) {
                    n += 2;
                    for (int n9 = array[n++], l = 0; l < n9; ++l) {
                        byte b;
                        // Opcodes of 100 and above get their operand size from getOpcodeSize.
                        // Opcodes below 100 that are not listed take no operand bytes.
                        if ((b = array[n++]) >= 100) {
                            n += getOpcodeSize(b);
                        }
                        else {
                            switch (b) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    n += 2;
                                    n += 2;
                                    break;
                                }
                                case 22:
                                case 32:
                                case 42: {
                                    ++n;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 43:
                                case 44: {
                                    n += 4;
                                    break;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    // Operands are 4, 6 and 8 bytes for 34, 35 and 36.
                                    final int n10 = (b - 34) % 3;
                                    final int n11 = n10 + 1;
                                    n += (n11 << 1) + 2;
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39: {
                                    // Operands are 2, 4 and 6 bytes for 37, 38 and 39.
                                    final int n13 = (b - 34) % 3;
                                    final int n14 = n13 + 1;
                                    n += 0 + (n14 << 1);
                                    break;
                                }
                            }
                        }
                    }
                }
                final int n15 = n - n6;
                // Two spare bytes keep the command-list offset with the copy so resetFlags can
                // read it back after frameOffsets has been changed.
                levelFrames[i][j] = new byte[n15 + 2];
                frameOffsets[i][j] = n8 - n6;
                System.arraycopy(array, n6, levelFrames[i][j], 0, n15);
                levelFrames[i][j][n15] = (byte)(frameOffsets[i][j] & 0xFF);
                levelFrames[i][j][n15 + 1] = (byte)(frameOffsets[i][j] >> 8 & 0xFF);
            }
        }
        frameTimers = new short[n4];
        resetFlags();
    }

    public static final void resetFlags() {
        finished = false;
        // -1 marks a slot as not started. enableSlot sets 0 and disableSlot sets -2. Only values
        // of 0 or more count as active in hasActiveSlot.
        for (int i = 0; i < frameTimers.length; ++i) {
            frameTimers[i] = -1;
        }
        for (int j = 0; j < frameIds.length; ++j) {
            final byte[][] array = levelFrames[j];
            for (int k = 0; k < array.length; ++k) {
                final byte[] array2 = array[k];
                // Each entry's offset is read again from the two bytes that parseLevelData
                // appended.
                frameOffsets[j][k] = (array2[array2.length - 2] & 0xFF) + (array2[array2.length - 1] << 8 & 0xFF);
            }
        }
    }

    public static final void clearLevelData() {
        levelFrames = (byte[][][])null;
        frameIds = null;
        frameTimers = null;
        frameOffsets = (int[][])null;
    }

    public static final void enableSlot(final int n) {
        cameraLocked = true;
        frameTimers[n] = 0;
        cameraOffsetX = 35;
        clearKeys();
    }

    public static final void disableSlot(final int n) {
        cameraLocked = false;
        frameTimers[n] = -2;
        cameraOffsetX = 0;
        clearPendingObjects();
    }

    public static final boolean hasActiveSlot() {
        // A finished level reports no active slot whatever the timers hold.
        if (finished) {
            return false;
        }
        if (frameTimers != null) {
            for (int i = 0; i < frameTimers.length; ++i) {
                if (frameTimers[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

}
