import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state lives in static fields. Each screen method here draws one frame and then
 * reads held keys, so input is handled once per draw.
 */
final class Game extends Canvas implements Runnable, Actor {
    public static Animation[] sprites;
    private static Graphics screenGraphics;
    public static int mode;
    public static int frameCounter;
    public static long elapsedTicks;
    public static int cameraDeltaX;
    public static int heldKeys;
    public static Creature playerSprite;
    public static Creature uiLayer;
    public static int cameraX;
    public static int attackStat;
    public static int defenseStat;
    public static int armor;
    public static int ammo;
    public static int blinkPhase;
    public static int coinCount;
    public static int coinCount2;
    public static int[] energyLevels;
    public static int[] defaultValues;
    public static int[] bonusPoints;
    public static int difficulty;
    public static int[] levelUnlockTable;
    static boolean achievementsDirty;
    public static int itemCount;
    public static int cameraX2;
    public static int maxEnergy;
    public static String hintText;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    static int idleTicks;
    static int soundVolume;
    static boolean gameOver;
    static int[][] activeTabRows;
    static boolean cat0Item0Owned;
    static boolean cat0Item1Owned;
    static boolean cat0Item2Owned;
    static boolean cat1Item0Owned;
    static boolean cat1Item1Owned;
    static boolean cat1Item2Owned;
    static boolean cat2Item0Owned;
    static boolean bossDefeated;
    static boolean cat2Item2Owned;
    static int[] bestTimes;
    static boolean clearPending;
    static int[] chapterFlags;
    static Animation bossSprite;
    static int[][] levelDataA;
    static int[][] levelDataB;
    static int[][] levelDataC;
    static int[][] levelDataD;
    public static int[][] enemyTable;
    public static int[][] itemTable;
    public static int difficulty2;
    public static int coins2;
    public static int currentStage;
    public static int cursorIndex;
    public static int gems;
    private static Image imgSprites2;
    private static Image imgSprites3;
    private static Image imgSprites4;
    private static Image imgSprites5;
    private static Image imgSprites6;
    private static boolean confirmPending;
    private static int[] charOffsets;

    /**
     * Draws one tab of the node grid and handles its input in the same call. Each row of a tab is:
     * 0 owned flag, 1-2 position, 3 type, 4 value, 5-8 move steps per key, 9-10 prerequisite row
     * range.
     */
    private static void drawMapScreen() {
        if (hudX < 0) {
            hudX = 0;
        }
        // The lower clamp runs first, so if hudWidth - hudY - 240 is negative, hudX ends up at
        // that negative bound rather than 0.
        if (hudX > hudWidth - hudY - 240) {
            hudX = hudWidth - hudY - 240;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 46, 355 + -hudX + -hudY, 223);
        uiLayer.animation.drawFrame(screenGraphics, 4, -hudX + -hudY, 160, 0, 0, 0);
        for (int tile = 0; tile < 3; tile++) {
            if (hudX == 0) {
                drawColoredText(screenGraphics, 65535, getString(0, 285 + tile), 60, 125 + 54 * tile, 36);
            }
            sprites[22].drawFrame(screenGraphics, 2, 35 + (-hudX + -hudY - 119), 100 + 55 * tile, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 27 + tile, 35 + (-hudX + -hudY - 119), 100 + 55 * tile, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-hudX + -hudY - 119) + 125 * tile, 110, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-hudX + -hudY - 119) + 125 * tile, 115, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 30 + tile, 163 + (-hudX + -hudY - 119) + 125 * tile, 110, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-hudX + -hudY - 119) + 125 * tile, 164, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-hudX + -hudY - 119) + 125 * tile, 169, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 33 + tile, 163 + (-hudX + -hudY - 119) + 125 * tile, 164, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-hudX + -hudY - 119) + 125 * tile, 218, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-hudX + -hudY - 119) + 125 * tile, 223, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 36 + tile, 163 + (-hudX + -hudY - 119) + 125 * tile, 218, 0, 0, 0);
        }
        for (int tile = 0; tile < 3; tile++) {
            bossSprite.drawFrame(screenGraphics, tile, -hudX + -hudY, 170, 0, 0, 0);
        }
        int frame = frameCounter % 4;
        for (int cell = 0; cell < 18; cell++) {
            if (levelDataA[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 13, 0, levelDataA[cell][1] + -hudX + -hudY + 3, levelDataA[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        // Masking keeps the count in 0..255.
        int count0 = bossSprite.actionFrameCounts[4] & 0xff;
        for (int item0 = 0; item0 < count0; item0++) {
            // Frame item0 is matched with row item0 + 1. gameOver is true only while an owned
            // row's frame is drawn and is cleared straight after, so it never stays set past this
            // loop.
            if (levelDataA[item0 + 1][0] == 1) {
                gameOver = true;
            }
            bossSprite.drawFirstTabFrame(screenGraphics, 4, item0, -hudX + -hudY, 170, 0, 0, 0);
            gameOver = false;
        }
        for (int cell = 0; cell < 18; cell++) {
            if (levelDataB[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 14, 0, levelDataB[cell][1] + -hudX + -hudY + 3, levelDataB[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        int count1 = bossSprite.actionFrameCounts[5] & 0xff;
        for (int item1 = 0; item1 < count1; item1++) {
            if (levelDataB[item1 + 1][0] == 1) {
                gameOver = true;
            }
            bossSprite.drawSecondTabFrame(screenGraphics, 5, item1, -hudX + -hudY, 170, 0, 0, 0);
            gameOver = false;
        }
        for (int cell = 0; cell < 18; cell++) {
            if (levelDataC[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 15, 0, levelDataC[cell][1] + -hudX + -hudY + 3, levelDataC[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        int count2 = bossSprite.actionFrameCounts[6] & 0xff;
        for (int item2 = 0; item2 < count2; item2++) {
            if (levelDataC[item2 + 1][0] == 1) {
                gameOver = true;
            }
            bossSprite.drawThirdTabFrame(screenGraphics, 6, item2, -hudX + -hudY, 170, 0, 0, 0);
            gameOver = false;
        }
        // soundVolume is used here as the tab index. Any value outside 0..3 leaves activeTabRows
        // as it was last set.
        switch (soundVolume) {
            case 0:
                activeTabRows = levelDataA;
                break;
            case 1:
                activeTabRows = levelDataB;
                break;
            case 2:
                activeTabRows = levelDataC;
                break;
            case 3:
                activeTabRows = levelDataD;
                break;
            default:
                break;
        }
        // idleTicks is the selected row in the active tab. frame cycles 0..3 with frameCounter to
        // animate the cursor.
        uiLayer.animation.drawActionFrame(screenGraphics, 12, frame, activeTabRows[idleTicks][1] + -hudX + -hudY + 5, activeTabRows[idleTicks][2] + 170 + 3, 0, 0, 0);
        String label = null;
        // Type 3 shows string 64 followed by the row's value. Types 4 to 12 map to strings 65 to
        // 73, that is 61 + type, so type 7 shows string 68. Other types leave label null.
        if (activeTabRows[idleTicks][3] == 3) {
            label = new StringBuffer().append(getString(0, 64)).append(" ").append(activeTabRows[idleTicks][4]).toString();
        } else if (activeTabRows[idleTicks][3] == 4) {
            label = getString(0, 65);
        } else if (activeTabRows[idleTicks][3] == 5) {
            label = getString(0, 66);
        } else if (activeTabRows[idleTicks][3] == 6) {
            label = getString(0, 67);
        } else if (activeTabRows[idleTicks][3] == 7) {
            label = getString(0, 68);
        } else if (activeTabRows[idleTicks][3] == 8) {
            label = getString(0, 69);
        } else if (activeTabRows[idleTicks][3] == 9) {
            label = getString(0, 70);
        } else if (activeTabRows[idleTicks][3] == 10) {
            label = getString(0, 71);
        } else if (activeTabRows[idleTicks][3] == 11) {
            label = getString(0, 72);
        } else if (activeTabRows[idleTicks][3] == 12) {
            label = getString(0, 73);
        }
        // The two layouts depend on whether the tab is scrolled. At hudX 0 everything sits 15 px
        // further right and the extra headers are drawn.
        if (hudX == 0) {
            drawColoredText(screenGraphics, 65535, getString(0, 154), 238, 260, 40);
            drawColoredText(screenGraphics, 65535, label, 170, 55, 17);
            drawColoredText(screenGraphics, 65535, getString(0, 157), 20, 260, 36);
            drawColoredText(screenGraphics, 16711680, new StringBuffer().append(coinCount2).append("").toString(), 92, 260, 36);
            drawColoredText(screenGraphics, 16777215, getString(0, 288), 48, 55, 17);
        } else {
            drawColoredText(screenGraphics, 65535, getString(0, 154), 223, 260, 40);
            drawColoredText(screenGraphics, 65535, getString(0, 157), 5, 260, 36);
            drawColoredText(screenGraphics, 16711680, new StringBuffer().append(coinCount2).append("").toString(), 77, 260, 36);
            drawColoredText(screenGraphics, 65535, label, 120, 55, 17);
        }
        // Rows 15 to 17 of each tab set the matching owned flag. The flags are only ever raised
        // here, and tab 3 sets none.
        switch (soundVolume) {
            case 0:
                if (activeTabRows[15][0] == 1) {
                    cat0Item0Owned = true;
                }
                if (activeTabRows[16][0] == 1) {
                    cat0Item1Owned = true;
                }
                if (activeTabRows[17][0] == 1) {
                    cat0Item2Owned = true;
                }
                break;
            case 1:
                if (activeTabRows[15][0] == 1) {
                    cat1Item0Owned = true;
                }
                if (activeTabRows[16][0] == 1) {
                    cat1Item1Owned = true;
                }
                if (activeTabRows[17][0] == 1) {
                    cat1Item2Owned = true;
                }
                break;
            case 2:
                if (activeTabRows[15][0] == 1) {
                    cat2Item0Owned = true;
                }
                if (activeTabRows[16][0] == 1) {
                    bossDefeated = true;
                }
                if (activeTabRows[17][0] == 1) {
                    cat2Item2Owned = true;
                }
                break;
            default:
                break;
        }
        // Frame 45 covers each grid slot not yet owned. The offsets 0/125/250 and rows 110/164/218
        // match the grid drawn in the first loop.
        if (!cat0Item0Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 0, 110, 0, 0, 0);
        }
        if (!cat0Item1Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 125, 110, 0, 0, 0);
        }
        if (!cat0Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 250, 110, 0, 0, 0);
        }
        if (!cat1Item0Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 0, 164, 0, 0, 0);
        }
        if (!cat1Item1Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 125, 164, 0, 0, 0);
        }
        if (!cat1Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 250, 164, 0, 0, 0);
        }
        if (!cat2Item0Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 0, 218, 0, 0, 0);
        }
        if (!bossDefeated) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 125, 218, 0, 0, 0);
        }
        if (!cat2Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-hudX + -hudY - 119) + 250, 218, 0, 0, 0);
        }
        // Columns 5, 7 and 8 are added to the selected row and column 6 is subtracted, so each row
        // defines its own neighbours. No bounds are checked here.
        if (isHeld(8256)) {
            idleTicks += activeTabRows[idleTicks][5];
            if (activeTabRows[idleTicks][1] + -hudX + -hudY + 5 > 240) {
                // This overshoots on purpose; the clamp at the top of the next call pulls hudX
                // back to hudWidth - hudY - 240.
                hudX = (hudWidth - hudY) * 2;
            }
        } else if (isHeld(4112)) {
            idleTicks -= activeTabRows[idleTicks][6];
            if (activeTabRows[idleTicks][1] + -hudX + -hudY + 5 < 5) {
                hudX = 0;
            }
        } else if (isHeld(16388)) {
            idleTicks += activeTabRows[idleTicks][7];
        } else if (isHeld(33024)) {
            idleTicks += activeTabRows[idleTicks][8];
        } else if (isHeld(1024)) {
            // This key cycles tabs 0, 1, 2 and back to 0, so tab 3 is never reached from it.
            if (soundVolume == 0) {
                soundVolume = 1;
            } else if (soundVolume == 1) {
                soundVolume = 2;
            } else if (soundVolume == 2) {
                soundVolume = 0;
            }
            // Changing tab resets both the selection and the scroll.
            idleTicks = 0;
            hudX = 0;
        } else if (isHeld(65568) && coinCount2 > 0) {
            if (activeTabRows[idleTicks][0] == 0) {
                // An entry can only be taken if one of its prerequisite rows is already owned
                int found = 0;
                // The prerequisite range in columns 9 and 10 is inclusive on both ends. If column
                // 9 exceeds column 10, the loop never runs and the row can never be taken.
                for (int idx = activeTabRows[idleTicks][9]; idx <= activeTabRows[idleTicks][10]; idx++) {
                    if (activeTabRows[idx][0] == 1) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    activeTabRows[idleTicks][0] = 1;
                    coinCount2--;
                    // Type 3 adds the row's value to the current tab's bonusPoints, but tab 3 gets
                    // nothing. Types 0 to 2 increment enemyTable[tab][type].
                    if (activeTabRows[idleTicks][3] == 3) {
                        if (soundVolume == 0) {
                            bonusPoints[0] += activeTabRows[idleTicks][4];
                        } else if (soundVolume == 1) {
                            bonusPoints[1] += activeTabRows[idleTicks][4];
                        } else if (soundVolume == 2) {
                            bonusPoints[2] += activeTabRows[idleTicks][4];
                        }
                    } else if (activeTabRows[idleTicks][3] == 0) {
                        enemyTable[soundVolume][0]++;
                    } else if (activeTabRows[idleTicks][3] == 1) {
                        enemyTable[soundVolume][1]++;
                    } else if (activeTabRows[idleTicks][3] == 2) {
                        enemyTable[soundVolume][2]++;
                    }
                }
            }
        } else if (isHeld(131072)) {
            changeState(31);
        }
        drawAbout();
    }

    /**
     * Dialog with two choices held in gems, 0 or 1. Confirm either goes to state 55 or returns to
     * state 31 with cursor 5.
     */
    private static void drawSelectScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 72, 224, 196);
        uiLayer.animation.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
        // An image exists only for stages 0 to 4. For every flagged stage, clearPending is decided
        // again, so the last flagged stage wins.
        for (int stage = 0; stage < 10; stage++) {
            if (bestTimes[stage] == 1) {
                switch (stage) {
                    case 0:
                        screenGraphics.drawImage(imgSprites2, 12, 132, 0);
                        break;
                    case 1:
                        screenGraphics.drawImage(imgSprites3, 12, 132, 0);
                        break;
                    case 2:
                        screenGraphics.drawImage(imgSprites4, 12, 132, 0);
                        break;
                    case 3:
                        screenGraphics.drawImage(imgSprites5, 12, 132, 0);
                        break;
                    case 4:
                        screenGraphics.drawImage(imgSprites6, 12, 132, 0);
                        break;
                    default:
                        break;
                }
                if (bestTimes[stage] == 1) {
                    if (stage < 6) {
                        clearPending = true;
                        drawWrappedText(screenGraphics, 16777215, getString(0, 315 + stage), 128, 130, 0, 100, 6);
                        drawWrappedText(screenGraphics, 16777215, getString(0, 324 + stage), 120, 83, 17, 230, 6);
                    } else {
                        clearPending = false;
                    }
                }
            }
        }
        // clearPending is not reset at the start of the call. If no stage is flagged, it keeps its
        // value from earlier.
        if (!clearPending) {
            if (currentStage == 1) {
                drawWrappedText(screenGraphics, 16777215,
                        "\u672c\u5173\u4e3a\u6559\u5b66\u5173\uff0c\u8df3\u8fc7\u540e\u65e0\u6cd5\u518d\u6b21\u8fdb\u5165\uff0c\u662f\u5426\u653e\u5f03\uff1f",
                        120, 88, 17, 210, 6);
            } else {
                drawWrappedText(screenGraphics, 16777215, getString(0, 304), 120, 83, 17, 230, 6);
            }
        }
        if (gems == 0) {
            uiLayer.animation.drawFrame(screenGraphics, 28, 159, 240, 0, 0, 0);
        } else if (gems == 1) {
            uiLayer.animation.drawFrame(screenGraphics, 28, 203, 240, 0, 0, 0);
        }
        drawColoredText(screenGraphics, 16777215, getString(0, 79), 160, 241, 3);
        drawColoredText(screenGraphics, 16777215, getString(0, 77), 204, 241, 3);
        if (isHeld(65568)) {
            switch (gems) {
                case 0:
                    changeState(55);
                    break;
                case 1:
                    cursorIndex = 5;
                    playerSprite.setAnim(5);
                    changeState(31);
                    break;
                default:
                    break;
            }
        } else if (isHeld(4112)) {
            // With only two choices, both direction keys simply flip gems between 0 and 1.
            if (gems > 0) {
                gems--;
            } else {
                gems++;
            }
        } else if (isHeld(8256)) {
            if (gems < 1) {
                gems++;
            } else {
                gems--;
            }
        } else if (isHeld(131072)) {
            // Back always returns to state 31, resetting the cursor to 5 first if it has moved.
            if (cursorIndex != 5) {
                cursorIndex = 5;
                playerSprite.setAnim(5);
            }
            changeState(31);
        }
        drawAbout();
    }

    private static void drawConfirmScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 72, 224, 196);
        uiLayer.animation.drawFrame(screenGraphics, 126, 120, 160, 0, 0, 0);
        drawWrappedText(screenGraphics, 16777215, getString(0, 305), 120, 83, 17, 230, 6);
        drawTextLines(getString(0, 33), getString(0, 28));
        // The return skips the back-key check, so confirm and back cannot both act in the same
        // call.
        if (isHeld(262144)) {
            currentStage = 0;
            System.gc();
            changeState(9);
            confirmPending = true;
            releaseAll();
            loadSplash();
            resetGame();
            return;
        }
        if (isHeld(131072)) {
            cursorIndex = 5;
            playerSprite.setAnim(5);
            changeState(31);
        }
    }

    private static void initTabData() {
        idleTicks = 0;
        // Opening the screen always starts on tab 0 with row 0 selected.
        soundVolume = 0;
        // Node positions are copied from the tree animation only on first use
        if (levelDataA[0][1] == -1) {
            for (int row = 0; row < 18; row++) {
                // Shift binds looser than the addition, so this is (start + row) * 4: each frame
                // record is four ints, with x at +1 and y at +2. With start 10 and row 3, base is
                // 52 and the reads are 53 and 54.
                int base = bossSprite.actionFrameStarts[0] + row << 2;
                levelDataA[row][1] = bossSprite.frameData[base + 1];
                levelDataA[row][2] = bossSprite.frameData[base + 2];
            }
            for (int row = 0; row < 18; row++) {
                int base = bossSprite.actionFrameStarts[1] + row << 2;
                levelDataB[row][1] = bossSprite.frameData[base + 1];
                levelDataB[row][2] = bossSprite.frameData[base + 2];
            }
            for (int row = 0; row < 18; row++) {
                int base = bossSprite.actionFrameStarts[2] + row << 2;
                levelDataC[row][1] = bossSprite.frameData[base + 1];
                levelDataC[row][2] = bossSprite.frameData[base + 2];
            }
            // levelDataD takes only two positions from the tree animation.
            for (int row = 0; row < 2; row++) {
                int base = bossSprite.actionFrameStarts[3] + row << 2;
                levelDataD[row][1] = bossSprite.frameData[base + 1];
                levelDataD[row][2] = bossSprite.frameData[base + 2];
            }
        }
    }

    /**
     * Finds the cell holding 2 in the 4x5 layout and stores its index as row * 5 + col; row 2, col
     * 3 gives 13. The last match wins, and if there is none, difficulty2 keeps its previous value.
     */
    private static void loadLevelLayout() {
        itemTable = Actor.stageLayouts[currentStage];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                if (itemTable[row][col] == 2) {
                    difficulty2 = row * 5 + col;
                }
            }
        }
    }

    private static void drawStageSelect() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(12, 84, 217, 170);
        uiLayer.animation.drawFrame(screenGraphics, 57, 120, 160, 3, 0, 0);
        drawAbout();
        uiLayer.animation.drawFrame(screenGraphics, 114 + currentStage, 25, 91, 0, 0, 0);
        // difficulty2 splits back into row (/ 5) and column (% 5), with 41 px per column. For 13
        // the x is 25 + rowOffsets[2][0] + 123 - 29.
        uiLayer.animation.drawFrame(screenGraphics, 124, 25 + Actor.rowOffsets[difficulty2 / 5][0] + difficulty2 % 5 * 41 - 29, 91 + Actor.rowOffsets[difficulty2 / 5][1] + 7, 0, 0, 0);
        if (isHeld(131072)) {
            changeState(31);
        }
    }

    private static void drawStatusPanel() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(9, 38, 222, 228);
        uiLayer.animation.drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        int offset = 0;
        // Each of the three characters has its own portrait frame (0, 28, 53) and its own slot in
        // the stat arrays.
        if (Creature.characterIndex == 0) {
            sprites[0].drawActionFrame(screenGraphics, 0, 0, 50, 180, 0, 0, 0);
            drawNumber(screenGraphics, energyLevels[0], 159, 120, 0);
            drawNumber(screenGraphics, defaultValues[0], 192, 120, 0);
            drawNumber(screenGraphics, bonusPoints[0], 175, 176, 0);
        } else if (Creature.characterIndex == 1) {
            sprites[0].drawActionFrame(screenGraphics, 28, 0, 50, 180, 0, 0, 0);
            drawNumber(screenGraphics, energyLevels[1], 159, 120, 0);
            drawNumber(screenGraphics, defaultValues[1], 192, 120, 0);
            drawNumber(screenGraphics, bonusPoints[1], 175, 176, 0);
        } else if (Creature.characterIndex == 2) {
            sprites[0].drawActionFrame(screenGraphics, 53, 0, 50, 180, 0, 0, 0);
            drawNumber(screenGraphics, energyLevels[2], 159, 120, 0);
            drawNumber(screenGraphics, defaultValues[2], 192, 120, 0);
            drawNumber(screenGraphics, bonusPoints[2], 175, 176, 0);
        }
        drawColoredText(screenGraphics, 16777215, getString(0, 283), 120, 45, 17);
        drawNumber(screenGraphics, cameraX, 60, 222, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 152), 20, 213, 0);
        drawNumber(screenGraphics, attackStat, 159, 92, 0);
        uiLayer.animation.drawFrame(screenGraphics, 59, 188, 100, 3, 0, 0);
        drawNumber(screenGraphics, defenseStat, 192, 92, 0);
        uiLayer.animation.drawFrame(screenGraphics, 59, 188, 128, 3, 0, 0);
        screenGraphics.setColor(14200896);
        screenGraphics.drawRect(157, 139, 59, 17);
        screenGraphics.setColor(16776174);
        // The bar width scales ammo against blinkPhase onto 58 px, so ammo 25 of 50 fills 29 px.
        screenGraphics.fillRect(158, 140, ammo * 58 / blinkPhase, 16);
        // At a cameraX of 50, string 153 is shown in place of the ammo number.
        if (cameraX != 50) {
            drawNumber(screenGraphics, ammo, 190, 148, 1);
        } else if (cameraX == 50) {
            drawColoredText(screenGraphics, 16711680, getString(0, 153), 190, 149, 3);
        }
        drawNumber(screenGraphics, armor, 175, 204, 0);
        if (Creature.characterIndex == 0) {
            drawColoredText(screenGraphics, 65280, getString(0, 285), 170, 232, 6);
        } else if (Creature.characterIndex == 1) {
            drawColoredText(screenGraphics, 65280, getString(0, 286), 170, 232, 6);
        } else if (Creature.characterIndex == 2) {
            drawColoredText(screenGraphics, 65280, getString(0, 287), 170, 232, 6);
        }
        drawColoredText(screenGraphics, 16742957, new StringBuffer().append("").append(coins2).toString(), 40, 235, 0);
        if (isHeld(131072)) {
            changeState(31);
            return;
        }
        if (isHeld(1024)) {
            // Cycles the shown character 0, 1, 2 and back to 0.
            Creature.characterIndex = ++Creature.characterIndex % 3;
        }
    }
}
