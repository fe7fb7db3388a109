import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding all game state in static fields. Each screen is a draw method chosen by
 * changeState, and progress is persisted through saveBuffer.
 */
final class Game extends Canvas implements Runnable, Actor
{
    public static Animation[] als;
    private static Image im;
    private static Graphics gr;
    public static int md;
    public static int previousState;
    public static int frameCounter;
    public static long ml;
    public static long mt;
    public static boolean running;
    public static int keyCode;
    public static int keyStates;
    public static int lastKeyStates;
    public static int pressedKeys;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerPressed;
    public static int[] keyBuffer = new int[4];
    public static int frameSkip = 2;
    private static boolean loaded;
    private static Image titleImage;
    public static Graphics screenGraphics;
    public static Animation sprites;
    static int[] maskAlpha = new int[7680];
    static Image maskImage;
    public static Creature mapSprite;
    public static Creature menuSprite;

    public static int level;
    public static int hp;
    public static int maxHp;
    public static int strength;
    public static int power;
    public static int ammo;
    public static int levelThreshold;
    public static int coinCount;
    public static final int[] levelThresholds;
    public static int gems;
    public static int coins;
    public static int deathCount;

    public static int[] levels;
    public static int[] progress;
    public static int[] maxProgress;
    public static final int[] ammoCosts;
    public static int[] energyLevels;    // current values, copied from maxEnergyLevels
    public static int[] maxEnergyLevels; // 3 values, stored as ints, saved as shorts
    public static int[] bonusPoints; // 3 values, stored as ints, saved as shorts.
    public static int[] itemCounts;
    public static int difficulty;
    public static int[] levelUnlockTable; // 15 values
    static boolean achievementsDirty;
    public static int hintIndex;
    public static int lastHintIndex;
    public static int firstHintIndex;
    public static String hintText;
    public static int hintTimer;
    public static int textWidth;
    public static int textHeight;
    public static int bonusTimer;
    public static int pauseTimer;
    static int pendingAction;
    private static int hudOffset;
    private static int hudX;
    private static int hudY;

    private static int fontCount;
    private static int[] fontWidths;
    private static int defaultProgress;

    static boolean cat0Item0Owned;
    static boolean cat0Item1Owned;
    static boolean cat0Item2Owned;
    static boolean cat1Item0Owned;
    static boolean cat1Item1Owned;
    static boolean cat1Item2Owned;
    static boolean cat2Item0Owned;
    static boolean bossDefeated;
    static boolean cat2Item2Owned;

    static int levelTotal;

    static int[] chapterFlags;

    static int[][] levelDataA;
    static int[][] levelDataB;
    static int[][] levelDataC;
    static int[][] levelDataD;

    public static int[][] enemyTable;

    static int bonusA;
    static int bonusB;
    static int bonusC;
    static boolean canContinue;
    static int musicVolume;
    public static int gold;
    static int[] cursorCells;
    public static int currentStage;
    public static int checkpoint;
    private static Creature stageSprite;
    static boolean hintShown;
    static boolean bossAlive;
    public static int cursorIndex;
    private static int[][] menuItems;
    public static Creature currentDialog;
    private static int[] charOffsets;
    static final int bonusTimerSaveOffset;
    static final int pauseTimerSaveOffset;
    static final int bossAliveSaveOffset;
    static byte[] saveBuffer;

    public static boolean easyMode;
    public static int facingCode;

    private static void drawIntro()
    {
        gr.setClip(0, 0, 240, 320);

        // Splash and sprite images are loaded on the first frame this screen draws.
        if (im == null)
        {
            loadSplash();
        }

        if (sprites == null)
        {
            loadImages();
        }

        setColorRgb(0x636363);
        gr.drawImage(titleImage, 0, 0, 0);

        // The prompt is visible on frames 6-9 of every 10, which makes it blink.
        if (frameCounter % 10 > 5)
        {
            drawOutlinedText(gr, "按5键继续", 120, 240, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
        }


        if (isHeld(65568))
        {
            try
            {
                maskImage = Image.createImage("/mask.png");
            }
            catch (IOException _ignored)
            {
            }
            // Only column 0 of the 24x320 block is used. Each row's alpha is then repeated across
            // 24 pixels, filling all 7680 = 24 * 320 entries of maskAlpha.
            int[] arr0 = new int[24 * 320];
            maskImage.getRGB(arr0, 0, 24, 0, 0, 24, 320); // grabs the 24x320 pixel portion of the mask into arr0
            int[] arr1 = new int[320]; // column of the picture

            for (int index1 = 0; index1 < 320; index1++)
            {
                arr1[index1] = arr0[index1 * 24]; // stores the first column of pixels of arr0 onto arr1
            }
            maskImage = null; // remove from memory
            for (int index = 0; index < 320; index++)
            {
                // alpha taken from the inverted brightness of the mask row
                final int alpha = (16777215 - (arr1[index] & 16777215)) << 24;

                for (int i2 = 0; i2 < 24; i2++)
                {
                    maskAlpha[index * 24 + i2] = alpha | 0; // it's black
                }
            }
            titleImage = null;
            changeState(2);
        }
    }

    private static void drawRestartNotice()
    {
        gr.setClip(0, 0, 240, 320);
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        drawColoredText(gr, 0xFFFFFF, getString(0, 37), 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        drawTextLines(getString(0, 29), getString(0, 28));

        // The first key selects normal mode; the second selects easy mode and also plays sound 0.
        if (isHeld(131072))
        {
            easyMode = false;
            changeState(18);
        }
        else if (isHeld(262144))
        {
            easyMode = true;
            changeState(18);
            playSound(0, 0, -1);
        }
    }

    private static void drawPauseScreen()
    {
        gr.setClip(0, 0, 240, 320);
        setColorRgb(0);
        drawWhiteText(gr, getString(0, 274), 120, 100, Graphics.TOP | Graphics.HCENTER);

        drawTextLines(getString(0, 29), getString(0, 28));

        if (isHeld(131072))
        {
            changeState(2);
        }
        else if (isHeld(262144))
        {
            // This choice resets and saves all game state before entering state 20.
            achievementsDirty = false;
            initGameState();
            System.gc();
            changeState(20);
        }
    }

    private static void drawLevelSelect()
    {
        // 98304 sets bits 15 and 16, so stages 15 and 16 skip the stage sprite and switch state at
        // once; the shift binds tighter than &. cursorCells holds four values per stage, and the
        // last two are passed here.
        if ((1L << currentStage & 98304L) != 0L)
        {
            if (showTextCheck(3, 1, cursorCells[currentStage * 4 + 2], cursorCells[currentStage * 4 + 3]))
            {
                changeState(21);
                return;
            }

            changeState(15);
            return;
        }

        stageSprite.setAnim(1);
        stageSprite.draw(0, 0);
        stageSprite.advanceFrame();

        drawTextLines("", getString(0, 30));

        // 327712 is 65568 | 262144, the union of two key masks used elsewhere.
        if (isHeld(327712))
        {
            restartGame(true);
        }
    }

    private static void drawOptionsMenu()
    {
        if (previousState == 14)
        {
            setColorRgb(0);
        }
        else
        {
            setColorRgb(0);
        }

        // Only pages 2 and up get a title, which is string 209 + page.
        if (cursorIndex > 1)
        {
            drawText(gr, getString(0, 209 + cursorIndex), 120, 10, Graphics.TOP | Graphics.HCENTER);
        }

        // Pages 2-4 each list 13 strings at 20 px steps, from y 30 to y 270, above the page
        // counter at y 300.
        switch (cursorIndex)
        {
            case 0:
                drawWrappedText(gr, 0xFFFFFF, getString(0, 219), 120, 30, Graphics.TOP | Graphics.HCENTER, 230, 30);
                break;
            case 1:
                drawWrappedText(gr, 0xFFFFFF, getString(0, 220), 120, 30, Graphics.TOP | Graphics.HCENTER, 230, 30);
                break;
            case 2:
                int firstString = 221;
                int lastString = 233;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(gr, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 3:

                firstString = 234;
                lastString = 246;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(gr, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }

                break;
            case 4:

                firstString = 247;
                lastString = 259;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(gr, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }

                break;
            case 5:
                drawWhiteText(gr, getString(0, 271), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                drawWhiteText(gr, getString(0, 272), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                drawWhiteText(gr, getString(0, 273), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
        }

        drawWhiteText(gr, (cursorIndex + 1) + " / " + 8, 120, 300, Graphics.TOP | Graphics.HCENTER);

        drawTextLines(getString(0, 33), getString(0, 31));

        if (isHeld(327712))
        {
            // Pages cycle 0..7, wrapping back to 0 after the last.
            cursorIndex = (++cursorIndex) % 8;
        }

        // Returns to the screen that opened the options and resets the page, so the next visit
        // starts on page 1.
        if (isHeld(131072))
        {
            changeState(previousState);
            cursorIndex = 0;
        }
    }

    private static void drawBattle()
    {
        if (checkCheatSequence())
        {
            Creature.paused = !Creature.paused;
        }

        // Filled before the sprite is drawn so the black box sits behind it, and only once
        // animation 19 has finished.
        if (menuSprite.state == 19 && menuSprite.isAnimDone())
        {
            gr.setColor(0);
            gr.fillRect(72, 100, 95, 120);
        }

        menuSprite.draw(0, 0);
        menuSprite.advanceFrame();

        // Animation 18 plays to its end, then 19 takes over. The menu drawing and input below run
        // only during 19.
        if (menuSprite.state == 18 && menuSprite.isAnimDone())
        {
            menuSprite.setAnim(19);
        }

        if (menuSprite.state != 19)
        {
            return;
        }

        drawMenu(1, 120, 115);

        if (loaded)
        {
            drawMessage(27);
        }

        // Any held key restarts frameCounter.
        if (anyHeld())
        {
            frameCounter = 0;
        }

        if (!loaded)
        {
            // While loaded is set, the message replaces menu navigation, but handleInput(1) still
            // runs.
            handleMenuInput(menuItems[1].length);
        }

        handleInput(1);
    }

    private static void drawMap()
    {
        gr.setClip(0, 0, 240, 320);

        if (mapSprite.state == 10)
        {
            mapSprite.draw(0, 0);
            mapSprite.advanceFrame();

            // When the opening animation ends, the sprite switches to animation 0, centred on the
            // 240x320 screen. Until then no input is read.
            if (mapSprite.isAnimDone())
            {
                mapSprite.setAnim(0);
                mapSprite.x = 120;
                mapSprite.y = 160;
            }

            return;
        }

        drawPanel(0, 0, 240, 320);
        mapSprite.draw(0, 0);
        mapSprite.advanceFrame();

        // Saving comes before the music and state change, so leaving with this key always persists
        // the current state.
        if (isHeld(131072))
        {
            saveGameState();
            saveGame(true);
            playModeMusic();

            changeState(8);
        }
        else if (isHeld(327712))
        {
            switch (cursorIndex)
            {
                case 0:
                    changeState(32);
                    break;
                case 1:
                    changeState(34);
                    
                    // frameModules holds four values per entry, and (i << 2 | 1) reads the second
                    // value. Entries 2 and 30 of frame 4 give the HUD position, with hudY placed
                    // 124 below the second.
                    int i3 = menuSprite.animation.frameOffsets[4] + 2;
                    int i4 = menuSprite.animation.frameModules[i3 << 2 | 1];
                    
                    i3 = menuSprite.animation.frameOffsets[4] + 30;
                    int i5 = menuSprite.animation.frameModules[i3 << 2 | 1];
                    hudX = i4;
                    hudY = i5 + 124;
                    hudOffset = 0;
                    initTabData();
                    break;
                case 2:
                    changeState(33);
                    cursorIndex = 0;
                    pendingAction = 5;
                    break;
                case 3:
                    changeState(36);
                    break;
                case 4:
                    changeState(35);
                    break;
                case 5:
                    changeState(47);
                    cursorIndex = 0;
                    break;
            }

            drawTextLines(getString(0, 33), "");
        }
        else
        {
            drawTextLines(getString(0, 33), getString(0, 34));
        }

        handleMenuInput(6);
    }

    public static final void updateScore()
    {
        level++; // increment level

        // Capped at 999 because it is saved as a short.
        maxHp += 10;

        if (maxHp > 999)
        {
            maxHp = 999;
        }

        hp = maxHp;

        for (int i = 0; i < 3; i++)
        {
            bonusPoints[i] += 5;
        }

        strength += 4;

        if (strength > 255)
        {
            strength = 255;
        }

        // Stages below 20 give +1 power per level; later stages give +2.
        power += (currentStage < 20) ? 1 : 2;

        if (power > 255)
        {
            power = 255;
        }

        ammo = 0;
        // Level is incremented first, so reaching level n reads levelThresholds[n]; the table
        // needs an entry for every reachable level.
        levelThreshold = levelThresholds[level];

        gems++;

        if (gems > 255)
        {
            gems = 255;
        }

        if (level == 2)
        {
            hintIndex = firstHintIndex;
            hintText = getString(0, 192);
            hintTimer = 50; // show the hint for 50 frames
        }


        playTrack(1, 15, 1, true);
    }

    public static final void initGameState()
    {
        System.out.println("INITAssState");
        level = 1;
        maxHp = 300;
        hp = maxHp;
        strength = 55;
        gems = 2;
        gold = 500;
        cat0Item0Owned = false;
        cat0Item1Owned = false;
        cat0Item2Owned = false;

        cat1Item0Owned = false;
        cat1Item1Owned = false;
        cat1Item2Owned = false;

        cat2Item0Owned = false;
        cat2Item2Owned = false;

        bossDefeated = false;

        for (int i1 = 0; i1 < 3; i1++)
        {
            switch (i1)
            {
                case 0:
                    bonusPoints[i1] = 80;
                    break;
                case 1:
                    bonusPoints[i1] = 65;
                    break;
                case 2:
                    bonusPoints[i1] = 50;
                    break;
            }
        }

        ammo = 0;
        levelThreshold = levelThresholds[level];
        // Coins restart from deathCount, not zero.
        coins = deathCount;

        for (int l = 0; l < 3; l++)
        {
            levels[l] = 1;
            progress[l] = 0;
            maxProgress[l] = ammoCosts[levels[l]];
            maxEnergyLevels[l] = 100;

            energyLevels[l] = maxEnergyLevels[l];
        }

        // Only entry 0 of each of these three tables starts unlocked.
        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                levelDataA[index][0] = 1;
            }
            else
            {
                levelDataA[index][0] = 0;
            }
        }

        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                levelDataB[index][0] = 1;
            }
            else
            {
                levelDataB[index][0] = 0;
            }
        }

        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                levelDataC[index][0] = 1;
            }
            else
            {
                levelDataC[index][0] = 0;
            }
        }

        for (int i2 = 0; i2 < 6; i2++)
        {
            itemCounts[i2] = 0;
        }

        for (int index = 0; index < 15; index++)
        {
            levelUnlockTable[index] = 0;
        }

        for (int i3 = 0; i3 < fontCount; i3++)
        {
            fontWidths[i3] = defaultProgress;
        }

        bonusA = 0;
        bonusB = 0;
        bonusC = 0;

        for (int i4 = 0; i4 < levelTotal; i4++)
        {
            chapterFlags[i4] = 0;
        }

        bonusTimer = 6;
        pauseTimer = 6;
        checkpoint = 0;
        bossAlive = false;

        // Writing at once makes saveBuffer match the reset values. The exception is byte 0, which
        // saveGameState never lowers.
        saveGameState();
        saveGame(true);
    }

    /**
     * Restores state from saveBuffer using the same byte offsets saveGameState writes: 0
     * facingCode, 1 level, 2-3 maxHp, 4 strength, 5-10 bonusPoints, 11 power, 12-13 ammo, 14 gems,
     * 15-16 coins, 17-19 levels, 20-25 progress, 26-31 itemCounts, 32-87 the four level tables,
     * 88-91 settings, 92-95 gold, 96 hintShown, 97-111 levelUnlockTable, 112-117 maxEnergyLevels,
     * 118-126 owned flags, 127-129 bonuses, and chapterFlags from 130 on. Moving one offset means
     * changing both methods.
     */
    public static final void loadGameState()
    {
        System.out.println("LOADAssState");

        facingCode = readByte(saveBuffer, 0);
        level = readByte(saveBuffer, 1);
        maxHp = readShort(saveBuffer, 2);
        // Current hp is not stored, so a load always starts at full health; energyLevels below are
        // treated the same way.
        hp = maxHp;
        // Stored as one byte, so the mask recovers 0..255. updateScore caps strength, power and
        // gems at 255 to keep them in that range.
        strength = readByte(saveBuffer, 4) & 0xff;

        for (int index = 0; index < 6; index += 2)
        {
            bonusPoints[index / 2] = readShort(saveBuffer, 5 + index);
        }

        power = readByte(saveBuffer, 11) & 0xff;

        ammo = readShort(saveBuffer, 12);
        levelThreshold = levelThresholds[level];
        gems = readByte(saveBuffer, 14) & 0xff;
        coins = readShort(saveBuffer, 15);

        for (int index = 0; index < 3; index++)
        {
            levels[index] = readByte(saveBuffer, 17 + index);
        }

        for (int index = 0; index < 6; index += 2)
        {
            progress[index / 2] = readShort(saveBuffer, 20 + index);
        }

        for (int index = 0; index < 3; index++)
        {
            maxProgress[index] = ammoCosts[levels[index]];
        }

        for (int i1 = 0; i1 < 6; i1 += 2)
        {
            maxEnergyLevels[i1 / 2] = readShort(saveBuffer, 112 + i1);
            energyLevels[i1 / 2] = maxEnergyLevels[i1 / 2];
        }

        // enemyTable is reset from Actor.baseEnemyTable value by value before the counting loops
        // below. Without this reset, each load would add its counts on top of the previous load's.
        // Copying values rather than rows keeps the increments off the base table.
        for (int index = 0; index < 3; index++)
        {
            for (int i1 = 0; i1 < 3; i1++)
            {
                enemyTable[index][i1] = Actor.baseEnemyTable[index][i1];
            }
        }

        for (int i3 = 0; i3 < 6; i3++)
        {
            itemCounts[i3] = readByte(saveBuffer, 26 + i3);
        }

        for (int i5 = 0; i5 < 15; i5++)
        {
            levelUnlockTable[i5] = readByte(saveBuffer, 97 + i5);
        }

        // Each entry whose column 0 is 1 adds one to enemyTable[table][type], with column 3 giving
        // type 0, 1 or 2; any other type counts nothing. Only column 0 comes from the save, so
        // column 3 must already hold its value.
        for (int index = 0; index < 18; index++)
        {
            levelDataA[index][0] = readByte(saveBuffer, 32 + index);

            if (levelDataA[index][0] == 1)
            {
                if (levelDataA[index][3] == 0)
                {
                    enemyTable[0][0]++;
                }
                else if (levelDataA[index][3] == 1)
                {
                    enemyTable[0][1]++;
                }
                else if (levelDataA[index][3] == 2)
                {
                    enemyTable[0][2]++;
                }
            }
        }

        for (int index = 0; index < 18; index++)
        {
            levelDataB[index][0] = readByte(saveBuffer, 50 + index);
            if (levelDataB[index][0] == 1)
            {
                if (levelDataB[index][3] == 0)
                {
                    enemyTable[1][0]++;
                }
                else if (levelDataB[index][3] == 1)
                {
                    enemyTable[1][1]++;
                }
                else if (levelDataB[index][3] == 2)
                {
                    enemyTable[1][2]++;
                }
            }
        }

        for (int index = 0; index < 18; index++)
        {
            levelDataC[index][0] = readByte(saveBuffer, 68 + index);
            if (levelDataC[index][0] == 1)
            {
                if (levelDataC[index][3] == 0)
                {
                    enemyTable[2][0]++;
                }
                else if (levelDataC[index][3] == 1)
                {
                    enemyTable[2][1]++;
                }
                else if (levelDataC[index][3] == 2)
                {
                    enemyTable[2][2]++;
                }
            }
        }

        for (int index = 0; index < 2; index++)
        {
            levelDataD[index][0] = readByte(saveBuffer, 86 + index);
            if (levelDataD[index][0] == 1)
            {
                if (levelDataD[index][3] == 0)
                {
                    enemyTable[3][0]++;
                }
                else if (levelDataD[index][3] == 1)
                {
                    enemyTable[3][1]++;
                }
                else if (levelDataD[index][3] == 2)
                {
                    enemyTable[3][2]++;
                }
            }
        }

        checkpoint = readByte(saveBuffer, 88);
        difficulty = readByte(saveBuffer, 89);
        canContinue = readByte(saveBuffer, 90) == 1;
        musicVolume = readByte(saveBuffer, 91);

        gold = readInt(saveBuffer, 92);
        hintShown = readByte(saveBuffer, 96) == 1;
        cat0Item0Owned = readByte(saveBuffer, 118) == 1;
        cat0Item1Owned = readByte(saveBuffer, 119) == 1;
        cat0Item2Owned = readByte(saveBuffer, 120) == 1;
        cat1Item0Owned = readByte(saveBuffer, 121) == 1;
        bossDefeated = readByte(saveBuffer, 125) == 1;
        cat1Item1Owned = readByte(saveBuffer, 122) == 1;
        cat1Item2Owned = readByte(saveBuffer, 123) == 1;
        cat2Item0Owned = readByte(saveBuffer, 124) == 1;
        cat2Item2Owned = readByte(saveBuffer, 126) == 1;

        bonusA = readByte(saveBuffer, 127);
        bonusB = readByte(saveBuffer, 128);
        bonusC = readByte(saveBuffer, 129);

        for (int index = 0; index < levelTotal; index++)
        {
            chapterFlags[index] = readByte(saveBuffer, 130 + index);
        }

        bonusTimer = readByte(saveBuffer, bonusTimerSaveOffset);
        pauseTimer = readByte(saveBuffer, pauseTimerSaveOffset);
        bossAlive = readByte(saveBuffer, bossAliveSaveOffset) == 1;
    }

    private static void showMessage()
    {
        if (hintTimer <= 0)
        {
            return;
        }
        else
        {
            // The hint is drawn only on the frame where the timer equals 50, so a caller must
            // start hintTimer at exactly 50. The remaining 49 frames just count down, and a
            // hintIndex past lastHintIndex shows nothing.
            if (hintTimer == 50 && hintIndex <= lastHintIndex)
            {
                currentDialog.showTextAt(6 + hintIndex, currentDialog.x, currentDialog.y - 30); //show hint
            }

            hintTimer--;
        }
    }


    // game information
    public static final void saveGameState()
    {
        System.out.println("Saving Game Data");

        // Byte 0 only ever grows; a smaller facingCode leaves the stored value unchanged.
        if (readByte(saveBuffer, 0) < facingCode)
        {
            writeByte(saveBuffer, 0, facingCode);
        }

        for (int i7 = 0; i7 < 6; i7 += 2)
        {
            if (i7 == 0)
            {
                // Slot 0 of the bonusPoints block holds Creature.lastKey whenever that is nonzero,
                // so a later load puts that value into bonusPoints[0] instead of the in-memory
                // one.
                if (Creature.lastKey != 0)
                {
                    writeShort(saveBuffer, 5 + i7, (short) Creature.lastKey);
                }
                else
                {
                    writeShort(saveBuffer, 5 + i7, (short) bonusPoints[i7 / 2]);
                }
            }
            else
            {
                writeShort(saveBuffer, 5 + i7, (short) bonusPoints[i7 / 2]);
            }
        }

        writeByte(saveBuffer, 1, level);
        writeShort(saveBuffer, 2, (short) maxHp);
        writeByte(saveBuffer, 4, strength);
        writeByte(saveBuffer, 11, power);
        writeShort(saveBuffer, 12, (short) ammo);
        writeByte(saveBuffer, 14, gems);
        writeShort(saveBuffer, 15, (short) coins);

        for (int i1 = 0; i1 < 3; i1++)
        {
            writeByte(saveBuffer, 17 + i1, levels[i1]);
        }

        for (int i1 = 0; i1 < 6; i1 += 2)
        {
            writeShort(saveBuffer, 112 + i1, (short) maxEnergyLevels[i1 / 2]);
        }

        for (int i2 = 0; i2 < 6; i2 += 2)
        {
            writeShort(saveBuffer, 20 + i2, (short) progress[i2 / 2]);
        }

        for (int index = 0; index < 6; index++)
        {
            writeByte(saveBuffer, 26 + index, itemCounts[index]);
        }

        for (int index = 0; index < 15; index++)
        {
            writeByte(saveBuffer, 97 + index, levelUnlockTable[index]);
        }

        for (int index = 0; index < 18; index++)
        {
            writeByte(saveBuffer, 32 + index, levelDataA[index][0]);

        }

        for (int index = 0; index < 18; index++)
        {
            writeByte(saveBuffer, 50 + index, levelDataB[index][0]);

        }

        for (int index = 0; index < 18; index++)
        {
            writeByte(saveBuffer, 68 + index, levelDataC[index][0]);

        }

        for (int index = 0; index < 2; index++)
        {
            writeByte(saveBuffer, 86 + index, levelDataD[index][0]);
        }

        writeByte(saveBuffer, 88, checkpoint);
        writeByte(saveBuffer, 89, difficulty);
        writeByte(saveBuffer, 90, (canContinue ? 1 : 0));
        writeByte(saveBuffer, 91, musicVolume);

        writeInt(saveBuffer, 92, gold);
        writeByte(saveBuffer, 96, (hintShown ? 1 : 0));


        writeByte(saveBuffer, 118, (cat0Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 119, (cat0Item1Owned ? 1 : 0));
        writeByte(saveBuffer, 120, (cat0Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 121, (cat1Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 122, (cat1Item1Owned ? 1 : 0));
        writeByte(saveBuffer, 123, (cat1Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 124, (cat2Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 125, (bossDefeated ? 1 : 0));
        writeByte(saveBuffer, 126, (cat2Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 127, bonusA);
        writeByte(saveBuffer, 128, bonusB);
        writeByte(saveBuffer, 129, bonusC);

        for (int index = 0; index < levelTotal; index++)
        {
            writeByte(saveBuffer, 130 + index, chapterFlags[index]); // level selections
        }

        // These offsets are shared with loadGameState and must stay outside 130 .. 130 +
        // levelTotal - 1, where chapterFlags is stored.
        writeByte(saveBuffer, bonusTimerSaveOffset, bonusTimer);
        writeByte(saveBuffer, pauseTimerSaveOffset, pauseTimer);
        writeByte(saveBuffer, bossAliveSaveOffset, (bossAlive ? 1 : 0));

    }

    private static void drawNumber(Graphics graphics, int value, int x, int y, int anchor)
    {
        drawDigits(graphics, new StringBuffer().append(value).append("").toString(), x, y, anchor);
    }

    // draws a digit string with the number font; always renders to the back buffer
    private static void drawDigits(Graphics graphics, String text, int xcoord, int ycoord, int anchor)
    {
        // 43 is HCENTER | VCENTER | RIGHT | BOTTOM (1 + 2 + 8 + 32) in MIDP Graphics. Only these
        // anchors need the text measured; LEFT and TOP draw from the given point.
        if ((anchor & 43) != 0)
        {
            measureText(text);

            if ((anchor & 8) != 0)
            {
                xcoord -= textWidth;
            }
            else if ((anchor & 1) != 0)
            {
                xcoord -= textWidth >> 1;
            }

            if ((anchor & 32) != 0)
            {
                ycoord -= textHeight;
            }
            else if ((anchor & 2) != 0)
            {
                ycoord -= textHeight >> 1;
            }
        }

        int currentx = xcoord;
        int currenty = ycoord;

        for (int i = 0; i < text.length(); i++)
        {
            char character = text.charAt(i);
            // Digits '0'..'9' map to frames 15..24 of als[12].
            int frame = character - '0' + 15;

            int module = als[12].frameModules[als[12].frameOffsets[frame] + 0 << 2] & 255;

            // One- and two-digit strings are shifted right by 18 and 9 px. This lines them up with
            // three-digit strings when each digit is 9 px wide.
            if (text.length() == 2)
            {
                als[12].drawFrame(gr, frame, currentx + 9, currenty, 0, 0, 0);
            }
            else if (text.length() == 1)
            {
                als[12].drawFrame(gr, frame, currentx + 18, currenty, 0, 0, 0);
            }
            else
            {
                als[12].drawFrame(gr, frame, currentx, currenty, 0, 0, 0);
            }

            currentx += (als[12].moduleWidths[module] & 255) + 0;
        }
    }

    /**
     * Sets textWidth to the summed digit widths and textHeight to a fixed 12. The per-length
     * shifts in drawDigits are not included.
     */
    private static void measureText(String text)
    {
        textWidth = 0;
        textHeight = 12;

        int length = 0;

        for (int i = 0; i < text.length(); i++)
        {
            char character = text.charAt(i);

            int frame = character - '0' + 15;

            int module = als[12].frameModules[als[12].frameOffsets[frame] + 0 << 2] & 255;
            length += (als[12].moduleWidths[module] & 255) + 0;
        }

        if (length > textWidth)
        {
            textWidth = length;
        }
    }

    private static void drawAbout()
    {
        gr.setClip(0, 0, 240, 320);
        drawColoredTextLines(getString(0, 33), "", 0xFFFFFF);
    }

}
