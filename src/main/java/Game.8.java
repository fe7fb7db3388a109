import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Actor {
  public static Animation[] sprites;
  private static Image titleImage;
  private static Graphics screenGraphics;
  public static int mode;
  public static int difficulty3;
  public static int frameCounter;
  public static long clockTicks;
  public static long elapsedTicks;
  public static boolean paused;
  public static int cameraX3;
  public static int heldKeys;
  public static int cameraLag;
  public static int lastTargetMark;
  public static boolean cameraLocked;
  public static int[] keyHeld2;
  public static int FLAG_1;
  public static int FLAG_2;
  public static Creature cameraTarget;
  static int[] cacheSlots;
  static int blockIndex;
  private static boolean loaded;
  private static Image imgFont;
  public static Graphics graphics;
  public static Animation fontSheet;
  public static Animation enemySprite;
  static int[] pixelBuffer;
  public static Creature playerSprite;
  public static int savedDefense;
  public static int defenseStat;
  public static int armor;
  public static int blinkPhase;
  public static int coinCount;
  public static final int[] levelThresholds;
  public static int[] energyLevels;
  public static int[] defaultValues;
  static boolean achievementsDirty;
  public static String hintText;
  public static int menuSelection;
  public static int currentTrack;
  static int pendingAction;
  static long idleTime;
  static long bestTime;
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
  static int[] bestTimes;
  static int levelTotal;
  static int[] chapterFlags;
  static int[][] levelDataC;
  static int[][] levelDataD;
  public static boolean showingHeader;
  static boolean canContinue;
  static int[] cursorCells;
  public static int currentStage;
  public static int optionCount;
  public static int checkpoint;
  static Creature optionsItem;
  static Creature helpPanel;
  static int timerValue;
  static int bossPhase;
  static boolean bossAlive;
  static int bossTimer;
  static boolean bossEnraged;
  public static int combo;
  private static int menuType;
  public static int cursorIndex;
  public static int choiceIndex;
  private static int[][] hitBoxes;
  private static int[][] hurtBoxes;
  private static int[][] menuItems;
  public static int fadeStep;
  public static boolean rowSelected;
  public static int columnCount;
  public static int columnWidth;
  public static int columnGap;
  private static int[] laneX;
  private static int[] laneY;
  private static int[] cursorStack;
  private static int laneIndex;
  static int cellX;
  static int cellY;
  static boolean cellDirty;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static Creature focusPanel;
  public static int comboCount;
  public static int fadeTarget;
  public static long fadeStart;
  public static int comboHits;
  public static int comboFlag;
  public static Creature bossActor;
  private static Image backBuffer2;
  private static Image arrowImage;
  private static boolean confirmPending;
  private static int[] charOffsets;
  public static boolean easyMode;
  private static int audioState;
  public static int eventStep;
  public static int eventLimit;
  public static int eventTime;
  public static int bonusIndex;
  static boolean introActive;
  static {
    keyHeld2 = new int[4];
    FLAG_1 = 1;
    FLAG_2 = 2;
    cacheSlots = new int[500];
    pixelBuffer = new int[7680];
  }

  public static final void updateSplash() {
    // bossPhase serves as the page index of this two-page screen. Each page waits for its own key
    // press.
    switch (bossPhase) {
      default:
        return;
      case 0:
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        for (int k = 0; k < 2; k++) drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x15e + k), 120, 160 + 20 * k, 17, 230, 30);
        drawSoftKeys("", getString(0, 0x20));
        if (!isHeld(0x40000)) return;
        bossPhase++;
        return;
      case 1:
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        for (int k = 0; k < 2; k++) drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x160 + k), 120, 160 + 20 * k, 17, 230, 30);
        drawSoftKeys("", getString(0, 0x20));
        if (!isHeld(0x40000)) return;
        // After the last page bossPhase goes back to 0, so the screen starts from page one when
        // shown again.
        bossAlive = true;
        timerValue = 0;
        bossPhase = 0;
        releaseAll();
        resetSession();
        saveGame(true);
        changeState(2);
        System.gc();
        return;
    }
  }

  static final void drawLoadingBar(int progress, int total) {
    screenGraphics.setClip(0, 0, 240, 320);

    enemySprite.draw(screenGraphics, 2, 0, 0, 94, 0, 0, 0);

    if (progress > 0) {
        screenGraphics.setColor(0);
        // Width scales progress to the 240 px screen, e.g. 35 of 69 gives 121 px and "50%". total
        // must not be 0.
        screenGraphics.fillRect(0, 86, progress * 240 / total, 17);
    }

    // frameCounter % 12 / 3 gives frames 0 to 3, each held 3 frames. The next line's frames 0 to
    // 11 are each held 2 frames.
    enemySprite.draw(screenGraphics, 0, (frameCounter % 12) / 3, progress * 240 / total, 94, 0, 0, 0);
    enemySprite.draw(screenGraphics, 1, (frameCounter % 24) / 2, 0, 94, 0, 0, 0);

    drawText(screenGraphics, new StringBuffer().append("").append((progress * 100) / total).append("%").toString(), (progress * 240) / total, 94, 17);
  }

  private static void drawMainMenu() {
    screenGraphics.setClip(0, 0, 240, 320);
    drawBackground(0);

    // The loading bar runs for frames 0 to 69. After that the prompt blinks, 5 frames on and 5
    // off.
    if (frameCounter <= 69) {
        drawLoadingBar(frameCounter, 69);
    } else if ((frameCounter % 10) < 5) {
        drawText(screenGraphics, getString(0, 23), 120, 94, 17);
    }

    // a new hint is picked each time the menu is entered
    if (bossEnraged) {
        bossTimer = randomRange(0, 4);
        bossEnraged = false;
    }

    switch (bossTimer) {
        case 0:
            for (int j = 0; j < 3; j++) {
                drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x129 + j), 120, 194 + 20 * j, 17, 230, 30);
            }
            break;
        case 1:
            drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x12c), 120, 194, 17, 230, 30);
            return;
        case 2:
            drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x12d), 120, 194, 17, 230, 30);
            return;
        case 3:
            drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x12e), 120, 194, 17, 230, 30);
            return;
        case 4:
            drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x12f), 120, 194, 17, 230, 30);
            break;
        default:
            break;
    }
  }

  private static void startGame() {
    drawMainMenu();
    Creature.debugFlag = false;

    if (runStageCommand(frameCounter) && isHeld(0x10020)) {
        bossEnraged = true;
        resetState();
        resetLevel();
        resetObjects();
        // Bars start at 160 px each, covering the screen, and open toward 0.
        cameraOffsetY = 0xa0;
        cameraOffsetX = 0;
        menuSelection = -1;
        hintText = null;

        if (imgFont != null) {
            imgFont = null;
        }

        if (showText(1, 1, cursorCells[currentStage * 4], cursorCells[currentStage * 4 + 1])) {
            changeState(21);
        } else {
            changeState(8);
        }

        markReady(currentStage);
        // Clears the first 8 entries of Creature.counters.
        int j = 0;
        do {
            if (j >= 8) break;
            Creature.counters[j] = 0;
            j++;
        } while (true);

        // Best times are cleared only when starting from stage 0.
        if (currentStage == 0) {
            cursorIndex = 0;
            for (int k = 0; k < 10; k++) {
                bestTimes[k] = 0;
            }
        }
    }

    System.gc();
  }

  private static void markReady(int stage) {
    Creature.characterIndex = 1;
  }

  private static void resetState() {
    System.out.println("RESETAssasin");
    // Restores the three energy levels from their defaults and snapshots defenseStat.
    for (int i = 0; i < 3; i++) {
        energyLevels[i] = defaultValues[i];
    }
    savedDefense = defenseStat;
  }

  private static void drawGameScreen() {
    // Loaded on demand because starting a stage sets sprites[3] to null to free memory. Load
    // errors are ignored here.
    if (sprites[3] == null) {
        try {
            sprites[3] = loadSprite(3);
            sprites[3].setBounds(0, 0, -1, -1);
            sprites[3].init();
        } catch (Exception ignored) {
        }
    }

    if (checkCheatSequence()) {
        Creature.paused = !Creature.paused;
    }

    screenGraphics.setClip(0, 0, 240, 320);

    if ((menuType == 0) || (menuType == 3)) {
        if (fontSheet == null) {
            loadImages();
        }

        drawBackground(0);
        screenGraphics.drawImage(titleImage, 0, 0, 0);

        for (int i = 0; i < 10; i++) {
            // pixelBuffer holds 24 × 320 = 7680 pixels, one 24 px wide column. Ten copies cover
            // the 240 px screen.
            screenGraphics.drawRGB(pixelBuffer, 0, 24, i * 24, 0, 24, 320, true);
        }

        screenGraphics.drawImage(imgFont, 0, 0, 0);
    } else drawBackground(0);

    if ((menuType == 2) || (menuType == 4)) {
        drawMenu(menuType, 120, 50);
    } else if (menuType == 0) {
        sprites[3].drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        switch (choiceIndex) {
        default:
            break;

        case 0:
            fontSheet.drawFrame(screenGraphics, 12, 120, 140, 0, 0, 0);
            break;

        case 1:
            fontSheet.drawFrame(screenGraphics, 12, 120, 160, 0, 0, 0);
            break;
        }

        if (cursorIndex == 0) {
            // With only two choices, both the up and the down branch just flip choiceIndex between
            // 0 and 1.
            if (isHeld(0x4004) && !achievementsDirty) {
                if (choiceIndex < 1) {
                    choiceIndex++;
                } else {
                    choiceIndex--;
                }
            } else if (isHeld(0x8100) && !achievementsDirty) {
                if (choiceIndex > 0) {
                    choiceIndex--;
                } else {
                    choiceIndex++;
                }
            } else if (isHeld(0x50020)) {
                switch (choiceIndex) {
                default:
                    break;

                case 0:
                    changeState(30);
                    break;

                case 1:
                    currentStage = 0;
                    System.gc();
                    changeState(9);
                    confirmPending = true;
                    releaseAll();
                    loadSplash();
                    stopAllSounds();
                    loadGameState();
                    break;
                }
            }

            if (achievementsDirty) {
                fontSheet.drawFrame(screenGraphics, 23, 120, 160, 0, 0, 0);
            } else {
                fontSheet.drawFrame(screenGraphics, 10, 120, 160, 0, 0, 0);
            }
        } else {
            choiceIndex = 0;
        }

        drawPath(fontSheet, hitBoxes, 5, 5);
        drawPathStatic(fontSheet, hurtBoxes, 0, 5);
        fontSheet.draw(screenGraphics, 7, (frameCounter % 16) >> 1, 120, 160, 0, 0, 0);
    }

    if (rowSelected) {
        // white wipe: first grows across the screen, then downwards
        screenGraphics.setColor(0xffffff);
        // The wipe takes 8 frames to widen from 0 to 240 px in steps of 30. It then takes 3 frames
        // to grow taller (2, 62, 122, 182). The early returns block menu input until the wipe has
        // finished.
        if (columnCount < 240) {
            columnCount += 30;
            columnWidth = 2;
            return;
        }
        if (columnWidth < 160) {
            columnCount = 240;
            columnWidth += 60;
            return;
        }

        rowSelected = false;
        cursorIndex = 0;
        fadeStep = 0;
        eventLimit = -1;
        eventStep = -1;
        bonusIndex = -1;
        eventTime = -1;

        // achievementsDirty decides both which state is loaded and which screen follows. It is
        // cleared only after both uses.
        if (achievementsDirty) loadAchievementState();
        else loadGameState();

        if (achievementsDirty) {
            System.gc();
            changeState(20);
        } else {
            pushState();
            changeState(2);
            menuType = 4;
        }
        achievementsDirty = false;
        return;
    }

    if (fadeStep == 0) {
        if (loaded) {
            drawDialog(27);
        } else {
            moveCursor(menuType == 2 ? optionCount : 5);
        }
        handleInput(menuType);
    }
  }

  /**
   * Moves count items along a path. pathsArrayPath needs count + 1 rows, since each item reads its
   * own point and the next one. Column 2 of a row selects a bank of count frames.
   */
  public static final void drawPath(Animation anim, int[][] pathsArrayPath, int gap, int count) {
    columnGap = gap;

    if (fadeStep != 0) {
        for (int iNow = 0; iNow < count; iNow++) {
            int iNext = (cursorIndex + iNow) % count;
            // While moving backwards each item shows the next frame in the ring, wrapping from
            // count back to 0.
            if ((fadeStep < 0) && (++iNext == count)) {
                iNext = 0;
            }

            int totalX = pathsArrayPath[iNow + 1][0] - pathsArrayPath[iNow][0];
            int totalY = pathsArrayPath[iNow + 1][1] - pathsArrayPath[iNow][1];

            // position between this point and the next one of the path
            int r = (fadeStep > 0) ? fadeStep : (columnGap + fadeStep);

            int nextX = pathsArrayPath[iNow][0] + ((totalX * r) / columnGap);
            int nextY = pathsArrayPath[iNow][1] + ((totalY * r) / columnGap);

            anim.drawFrame(screenGraphics, iNext + (count * pathsArrayPath[iNow][2]), nextX, nextY, 0, 0, 0);
        }

        // fadeStep steps one toward 0 per call. drawGameScreen calls this and then drawPathStatic
        // in the same frame, so the animation advances two steps per frame.
        if (fadeStep > 0) {
            fadeStep--;
        }
        if (fadeStep < 0) {
            fadeStep++;
        }
    } else {
        for (int iNow = 0; iNow < count; iNow++) {
            int iNext = (cursorIndex + iNow) % count;
            anim.drawFrame(screenGraphics, iNext + (count * pathsArrayPath[iNow][2]), pathsArrayPath[iNow][0], pathsArrayPath[iNow][1], 0, 0, 0);
        }
    }

    drawSoftKeys("", getString(0, 32));
  }

  public static final void drawPathStatic(Animation anim, int[][] pathsArrayPath, int gap, int count) {
    if (fadeStep != 0) {
        for (int iNow = 0; iNow < count; iNow++) {
            int iNext = (cursorIndex + iNow) % count;
            if ((fadeStep < 0) && (++iNext == count)) {
                iNext = 0;
            }

            // The multiplier 0 keeps each item on its own point. Only the frame choice and the
            // fadeStep countdown happen here.
            int nextX = pathsArrayPath[iNow][0] + (pathsArrayPath[iNow + 1][0] - pathsArrayPath[iNow][0]) * 0;
            int nextY = pathsArrayPath[iNow][1] + (pathsArrayPath[iNow + 1][1] - pathsArrayPath[iNow][1]) * 0;

            anim.drawFrame(screenGraphics, iNext + (count * pathsArrayPath[iNow][2]), nextX, nextY, 0, 0, 0);
        }

        if (fadeStep > 0) {
            fadeStep--;
        }
        if (fadeStep < 0) {
            fadeStep++;
        }
    } else {
        for (int iNow = 0; iNow < count; iNow++) {
            int iNext = (cursorIndex + iNow) % count;
            anim.drawFrame(screenGraphics, iNext + (count * pathsArrayPath[iNow][2]), pathsArrayPath[iNow][0], pathsArrayPath[iNow][1], 0, 0, 0);
        }
    }

    drawSoftKeys("", getString(0, 32));
  }

  /**
   * Every push must be matched by exactly one popState. The index is raised before writing, so the
   * stack depth is limited by the length of the lane arrays.
   */
  public static final void pushState() {
    laneIndex++;
    laneX[laneIndex] = mode;
    laneY[laneIndex] = menuType;
    cursorStack[laneIndex] = cursorIndex;
    cursorIndex = 0;
  }

  public static final void popState() {
    mode = laneX[laneIndex];
    menuType = laneY[laneIndex];
    cursorIndex = cursorStack[laneIndex];
    laneIndex--;
  }

  private static void handleInput(int menu) {
    // loaded marks an open confirmation dialog. The back key closes it and restarts frameCounter.
    if (loaded) {
        if (isHeld(0x20000)) {
            loaded = false;
            frameCounter = 0;
            return;
        }

        if (isHeld(0x40000)) {
            loaded = false;

            if (menuItems[menu][cursorIndex] == 8) {
                mode = 11;
                return;
            }

            if (menuItems[menu][cursorIndex] == 26) {
                restartGame(false);
                return;
            }

            if (menuItems[menu][cursorIndex] == 0) {
                arrowImage = null;
                releaseAll();
                resetSession();
                saveGame(true);
                changeState(2);
                return;
            }
        }
    } else if (isHeld(0x20000)) {
        cursorIndex = 0;

        if (menu == 2) {
            popState();
            return;
        }

        if (menu == 4) {
            changeState(2);
            return;
        }

        if (menu == 1) {
            changeState(8);
            playModeMusic();
            return;
        }
    } else if (isHeld(0x50020)) {
        // Picking a stage frees sprites[3] and restores the menu state pushed earlier before
        // switching state.
        if (menu == 2) {
            currentStage = cursorIndex;
            sprites[3] = null;
            System.gc();
            popState();
            changeState(9);
            confirmPending = true;
            releaseAll();
            loadSplash();
            stopAllSounds();
            return;
        }

        if (menu == 4) {
            if (cursorIndex == 0) {
                changeState(30);
                return;
            }
            if (cursorIndex == 1) {
                currentStage = Actor.mappedStages[checkpoint];
                System.gc();
                changeState(9);
                confirmPending = true;
                releaseAll();
                loadSplash();
                stopAllSounds();
            }
            return;
        }

        switch (menuItems[menu][cursorIndex]) {
        case 0:
            loaded = true;
            return;

        case 3:
            rowSelected = true;
            columnCount = 0;
            columnWidth = 0;
            return;

        case 6:
            cursorIndex = 0;
            changeState(5);
            return;

        case 7:
            changeState(6);
            return;

        case 8:
            loaded = true;
            return;

        case 9:
            if (canContinue) {
                showingHeader = true;
                changeState(38);
            }
            break;

        case 25:
            changeState(8);
            playModeMusic();
            return;

        case 26:
            loaded = true;
            return;

        // Only in menu 0 does this item open state 3. Elsewhere it toggles easyMode and starts or
        // stops sound to match.
        case 40:
            if (menu == 0) {
                cursorIndex = 0;
                changeState(3);
                return;
            }

            easyMode = !easyMode;
            frameCounter = 0;

            if (!easyMode) {
                stopAllSounds();
                // -1 records that no track is playing.
                audioState = -1;
                return;
            }

            if (easyMode) {
                if (menu == 1) {
                    playSound(1, 13, 1);
                    return;
                }
                playSound(0, 0, -1);
                return;
            }
            break;

        default:
            break;
        }
    }
  }

  private static void drawOptions() {
    screenGraphics.setClip(0, 0, 240, 320);
    drawBackground(0);
    drawColorText(screenGraphics, 16777215, getString(0, 4), 120, 30, 17);
    drawWhiteText(screenGraphics, new StringBuffer().append(getString(0, 40)).append(":").append(easyMode ? getString(0, 38) : getString(0, 39)).toString(), 120, 50, 17);
    drawSoftKeys(getString(0, 33), getString(0, 35));
    if (isHeld(0x50020)) {
        easyMode = !easyMode;
        if (!easyMode) stopAllSounds();
        else playSound(0, 0, -1);
    } else if (isHeld(0x20000)) {
        // Back returns to the state held in difficulty3.
        changeState(difficulty3);
        cursorIndex = 0;
    }
  }

  private static void loadGame() throws Exception {
    sprites = new Animation[54];
    loadFont();
    loadSounds();
    changeState(1);
  }

  public static final void openMenu() {
    cursorIndex = 0;
    releaseAll();
    changeState(2);
  }

  private static void drawTransition() {
    drawWave(screenGraphics);
    // The transition lasts 60 frames before switching to state 25.
    if (frameCounter < 60) return;
    releaseAll();
    currentStage = 0;
    cursorIndex = 0;
    changeState(25);
  }

  private static void createBuffer() {
    if (backBuffer2 == null) {
        backBuffer2 = Image.createImage(240, 320);
    }
    // Creature draws through the same Graphics, so all game drawing lands in backBuffer2. drawWave
    // then copies it to the real screen.
    Creature.screen = screenGraphics = backBuffer2.getGraphics();
    resetFlags();
    cellX = 0;
    cellY = 0;
    // cellDirty set means the wave grows. Cleared, it shrinks back to a still image.
    cellDirty = true;
  }

  // draws the back buffer line by line, shifted sideways along a cosine wave
  private static void drawWave(Graphics g) {
    if (cellDirty) cellY += 10;
    else cellY -= 10;
    if ((cellDirty) && (cellX < 256)) cellX += 8;
    else if ((!cellDirty) && (cellX > 0)) cellX -= 8;
    Image image = backBuffer2;
    for (int k = 0; k < 320; k++) {
      // Row offset in pixels for line k. cellX grows by 8 per frame from 0 to exactly 256 while
      // cellDirty is set and shrinks back to 0 otherwise, so the wave swells and then flattens.
      // cellY moves 10 per frame to scroll the wave's phase.
      int l = cos(k * 8 + cellY) * cellX * 30 >> 16;
      g.setClip(0, k, 240, 1);
      g.drawImage(image, l, 0, 20);
      // The row is drawn shifted by l, leaving a gap l pixels wide on one side. The second draw
      // fills that gap with the other end of the same row, so every line wraps around the 240 px
      // width. When l is 0 the clip width is 0 and nothing extra is drawn.
      if (l > 0) {
        g.setClip(0, k, l, 1);
        g.drawImage(image, l - 240, 0, 20);
      } else {
        g.setClip(l + 240, k, -l, 1);
        g.drawImage(image, l + 240, 0, 20);
      }
    }
  }

  private static void drawLetterbox() {
    // cameraOffsetY closes on cameraOffsetX by 20 per frame and snaps to it when within 20. For
    // example, going from 160 to 0 takes 8 frames.
    if (cameraOffsetX != cameraOffsetY) {
        int distance;
        if ((distance = cameraOffsetX - cameraOffsetY) <= -20 || distance >= 20) {
             cameraOffsetY += ((distance > 0) ? (20) : (-20));
        } else cameraOffsetY = cameraOffsetX;
    }
    if (!introActive) {
        screenGraphics.setClip(0, 0, 240, 320);
        // The bars take cameraOffsetY rows at the top and the same at the bottom. At 160 they
        // cover the whole 320 px screen.
        if (cameraOffsetY > 0) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, cameraOffsetY);
          screenGraphics.fillRect(0, 320 - cameraOffsetY, 240, cameraOffsetY);
        }
    }
  }

  private static void resetObjects() {
    comboCount = 0;
    focusPanel = null;
    focusPanel = new Creature();
    focusPanel.animation = sprites[8];
    focusPanel.setAnim(3);
    // Starts at x 240, the right edge of the 240 px screen.
    focusPanel.posX = 240;
    focusPanel.posY = 110;
    fadeTarget = 0;
    comboHits = 0;
    optionsItem = null;
    optionsItem = new Creature();
    optionsItem.animation = sprites[40];
    optionsItem.posX = 120;
    optionsItem.posY = 160;
    helpPanel = null;
    helpPanel = new Creature();
    helpPanel.animation = sprites[41];
    helpPanel.posX = 120;
    helpPanel.posY = 160;
    fadeStart = 0L;
    bossActor = null;
  }

  private static void updateHero() {
    // The panel is drawn and animated once per frame for fadeTarget frames.
    if (fadeTarget > 0) {
      focusPanel.draw(0, 0);
      focusPanel.advanceFrame();
      fadeTarget--;
    }
  }

  private static void drawScore() {
    int score;
    // The combo resets once 2000 clock ticks have passed since fadeStart. It is drawn only from 2
    // hits up.
    if ((score = (int)(clockTicks - fadeStart)) > 2000) comboHits = 0;
    if (comboHits > 1) {
        // Digits of the count, e.g. 107 gives 1, 0 and 7. Counts of 1000 or more lose their
        // thousands digit.
        int hundreds = comboHits / 100;
        int tens = (comboHits % 100) / 10;
        int ones = comboHits % 10;

        // comboFlag shows row 0 of the digits for a single frame, then falls back to row 1 on the
        // next frame.
        if (comboFlag > 0) {
            int xOffset = 0;
            // Without a hundreds digit, the tens digit takes the hundreds slot at x 158. Frame 10
            // is the label, drawn 30 px after the ones digit.
            if (hundreds != 0) {
                xOffset = 15;
                sprites[16].draw(screenGraphics, hundreds, 0, 0x9e, 70, 0, 0, 0);
            }
            if (tens != 0) {
                sprites[16].draw(screenGraphics, tens, 0, 0x9e + xOffset, 70, 0, 0, 0);
            }
            sprites[16].draw(screenGraphics, ones, 0, (0x9e + xOffset) + 15, 70, 0, 0, 0);
            sprites[16].draw(screenGraphics, 10, 0, ((0x9e + xOffset) + 15) + 30, 70, 0, 0, 0);
            comboFlag = 0;
            return;
        }

        int xOffset = 0;
        if (hundreds != 0) {
            xOffset = 15;
            sprites[16].draw(screenGraphics, hundreds, 1, 0x9e, 70, 0, 0, 0);
        }
        if ((hundreds != 0) || (tens != 0)) {
            sprites[16].draw(screenGraphics, tens, 1, 0x9e + xOffset, 70, 0, 0, 0);
        }
        sprites[16].draw(screenGraphics, ones, 1, (0x9e + xOffset) + 15, 70, 0, 0, 0);
        sprites[16].draw(screenGraphics, 10, 1, ((0x9e + xOffset) + 15) + 30, 70, 0, 0, 0);
    }
  }

  private static void drawTimerAndCount() {
    if (eventTime > 0) {
        int seconds;
        // eventTime is in milliseconds and is shown as whole seconds. Values of 30 and below, e.g.
        // 30999, are drawn in red.
        int color = (seconds = eventTime / 1000) > 30 ? 0 : 0xff0000;
        drawColorText(screenGraphics, color, new StringBuffer().append(seconds).append("").toString(), 120, 106, 17);
        // Three adjacent lines form a 3 px thick rule under the number.
        screenGraphics.drawLine(102, 106, 141, 106);
        screenGraphics.drawLine(102, 106 + 1, 141, 106 + 1);
        screenGraphics.drawLine(102, 106 - 1, 141, 106 - 1);
    }

    // eventLimit of -1, as set when leaving the wipe, hides the counter.
    if (eventLimit > 0) {
        drawColorText(screenGraphics, 0xffffff, new StringBuffer().append(eventStep).append(" / ").append(eventLimit).toString(), 5, 290, 36);
    }
  }

  private static void drawBossBar() {
    if (bossActor != null) {
        int length = 61;
        int height = 10;
        int maxHealth;
        // A positive hitBoxH overrides the table of maximums by actor type.
        if ((maxHealth = bossActor.hitBoxH) <= 0) {
          switch (bossActor.type) {
          default:
            maxHealth = Creature.runCaps[combo];
            break;

          case 7:
            maxHealth = 3000;
            break;

          case 16:
            maxHealth = 7000;
            break;

          case 8:
            maxHealth = 1250;
            break;

          case 21:
            maxHealth = 900;
            break;

          case 22:
            maxHealth = 900;
            break;

          case 9:
            maxHealth = 900;
            break;

          case 10:
            maxHealth = 900;
            break;

          case 11:
            maxHealth = 7000;
            break;

          case 12:
            maxHealth = 7000;
            break;

          case 13:
            maxHealth = 4000;
            break;
          }
        }

        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(4, 79, length, height + 1);

        // The bar is green above half health. At half or below it alternates red and white every
        // frame.
        if (bossActor.countdown > (maxHealth >> 1)) {
            screenGraphics.setColor(65280);
        } else {
            screenGraphics.setColor(((frameCounter % 2) == 0) ? 16711680 : 16777215);
        }
        // Fill width is countdown * 60 / maxHealth, e.g. 1500 of 3000 gives 30 px, inside the 61
        // px outline.
        screenGraphics.fillRect(5, 80, (bossActor.countdown * 60) / maxHealth, height);
    }
  }

}
