import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Actor {

    public static Animation[] sprites;
    private static Graphics screenGraphics;
    private static Graphics mainGraphics;
    public static int mode;
    public static int frameCounter;
    public static long clockTicks;
    public static long elapsedTicks;
    public static boolean paused;
    public static int cameraX3;
    public static int cameraY;
    public static int keyReleased;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int keyHeld;
    public static int heldKeys;
    public static int fadeLevel = 0;
    public static int lastTargetMark;
    public static boolean cameraLocked = false;
    public static int[] keyHeld2 = new int[4];
    public static int FLAG_1 = 1;
    static int currentBlock = -1;
    static int blockIndex;
    static boolean eventBusy;
    private static boolean loaded;
    public static Graphics graphics;
    public static Animation enemySprite;
    static int[] pixelBuffer = new int[320 * 24];
    static Image frameImage;
    public static Creature playerSprite;
    public static Creature uiLayer;
    public static Creature extraSprite;
    public static int defenseBase;
    public static int defenseStat;
    public static int coinCount;
    public static int[] levels;
    public static int[] energyLevels;
    public static int[] defaultValues;
    public static int difficulty;
    public static int menuSelection;
    public static int menuCount;
    public static int menuIndex;
    public static int currentTrack;
    public static int pageOffset;
    public static int musicVolume;
    public static Creature activeLevel;
    public static int bonusTimer;
    public static int pauseTimer;
    static int soundVolume;
    static boolean cat0Item1Owned;
    static boolean bossDefeated;
    static int[] bestTimes;
    static int[] chapterFlags;
    static boolean canContinue;
    static int musicVolume2;
    static final int[] keyTimers;
    public static int currentStage;
    public static int checkpoint;
    public static boolean hideHud;
    private static boolean frameLocked;
    private static int frameDelay;
    public static int[] powerUps;
    private static Creature activeMenu;
    static Creature optionsItem;
    static Creature helpPanel;
    private static int[] tileHistory;

    static int timerValue;
    static int worldY;
    static boolean isBossStage;
    static int bossPhase;
    static boolean bossAlive;
    public static int cursorIndex;
    private static boolean logoVisible;
    public static Creature currentDialog;
    public static Creature[] objectPool;
    public static int objectCount;
    public static Creature[] objectRecycle;
    public static int objectCursor;
    public static Creature[] effectPool;
    public static int effectCount;
    private static Image arrowImage;
    private static Image imgSprites2;
    private static Image imgSprites3;
    private static Image imgSprites4;
    private static Image imgSprites5;
    private static Image imgSprites6;
    private static boolean confirmPending;
    private static int loadIndex;
    private static int loadTotal;
    private static int animWidth;
    private static int animHeight;
    private static int[] charOffsets;
    public static boolean skipRequested;
    public static boolean hasItem;
    public static int eventStep;
    public static int eventLimit;
    public static int eventTime;
    public static int bonusIndex;
    public static int subState;
    static boolean introActive;
    static final void drawStageSelect() {
        drawColoredText(Game.screenGraphics, 0x0, getString(0, 74), 40, 87, 33);
        drawColoredText(Game.screenGraphics, 0x0, getString(0, 164), 175, 87, 33);
        for (int j = 0; j < 5; j++) {
            int k = pageOffset + j;
            int l = 0;
            // musicVolume holds the selected row index here, and the selected row is drawn in
            // white.
            if (musicVolume == pageOffset + j) {
                l = 0xffffff;
            }
            int i1;
            int j1;
            i1 = 0;
            j1 = shopItems[k][1];
            i1 = shopItems[k][2];
            drawColoredText(Game.screenGraphics, l, getString(0, j1), 40, 116 + 29 * j, 33);
            drawColoredText(Game.screenGraphics, l, new StringBuffer().append(i1).append(getString(0, 166)).toString(), 175, 116 + 29 * j, 33);
        }
        // The description string is picked by the selected row, counting from string 175.
        drawWrappedText(Game.screenGraphics, 0xff0000, getString(0, 175 + musicVolume), 120, 235, 17, 230, 4);
        sprites[12].draw(Game.screenGraphics, 95, 215, 100, 0, 0, 0);
        sprites[12].draw(Game.screenGraphics, 96, 211, currentTrack, 0, 0, 0);
        int k1 = shopItems.length;
        // loaded marks the confirm step. The first select key sets it. Then 0x40000 commits to
        // state 41, and 0x20000 backs out to state 39. Both of those clear it.
        if (loaded) {
            // Rows whose first column is 28, 29, 31 or 32 have a requirement on canContinue,
            // difficulty (50), or musicVolume2 (2 or 4). Message 181 is shown while that
            // requirement is unmet, and 182 otherwise.
            if ((shopItems[musicVolume][0] == 28 && !canContinue) || (shopItems[musicVolume][0] == 29 && difficulty < 50) || (shopItems[musicVolume][0] == 31 && musicVolume2 < 2) || (shopItems[musicVolume][0] == 32 && musicVolume2 < 4)) {
                drawMessage(181);
            } else {
                drawMessage(182);
            }
            if (isHeld(0x40000)) {
                loaded = false;
                changeState(41);
            } else if (isHeld(0x20000)) {
                loaded = false;
                changeState(39);
            }
        } else {
            drawTextLines(getString(0, 33), "");
            if (isHeld(0x4004)) {
                if (musicVolume > 0) {
                    musicVolume--;
                }
                if (musicVolume < pageOffset) {
                    pageOffset--;
                    // scroll bar step: 84 pixels spread over the hidden rows, rounded up
                    currentTrack -= 84 % (k1 - 5) != 0 ? (84 / (k1 - 5)) + 1 : (84 / (k1 - 5));
                    if (currentTrack < 125) {
                        currentTrack = 125;
                        return;
                    }
                }
            } else if (isHeld(0x8100)) {
                if (musicVolume < k1 - 1) {
                    musicVolume++;
                }
                if ((musicVolume - pageOffset) >= 5) {
                    pageOffset++;
                    // This is only reached when the list has more than 5 rows, because otherwise
                    // the selection can never get 5 below pageOffset. So k1 - 5 is never zero
                    // here. With 10 rows the step is 84 / 5 = 16 remainder 4, which rounds up to
                    // 17. With 12 rows it is exactly 12.
                    currentTrack += 84 % (k1 - 5) != 0 ? (84 / (k1 - 5)) + 1 : (84 / (k1 - 5));
                    // The thumb runs from 125 to 209, the same 84 pixels the step is derived from.
                    // The rounded-up step can overshoot, so it is clamped.
                    if (currentTrack > 209) {
                        currentTrack = 209;
                    }
                }
            } else if (isHeld(0x10020)) {
                loaded = true;
            } else if (isHeld(0x20000)) {
                changeState(8);
            }
        }
    }

    private static void drawObjects() {
        setClipRect(0, 0, 240, 320);
        // The draw list is rebuilt from empty every frame. objectRecycle must have room for every
        // pooled object and effect plus currentDialog.
        objectCursor = 0;
        for (int j = 0; j < objectCount; j++) {
            if (objectPool[j] != null) {
                Creature c1;
                if ((c1 = objectPool[j]).isNearPlayer() || (c1.flags & 0x10) != 0 || (c1.flags & 0x100) != 0) {
                    // On stages whose keyTimers entry is 3, objects whose fireMode is not -1 are
                    // left out of the draw list.
                    if (keyTimers[currentStage] == 3 && objectPool[j].fireMode != -1) {
                        continue;
                    }
                    insertSorted(c1);
                } else if (c1 == Creature.defaultEntity) {
                    Creature.defaultEntity.releaseLinked();
                    Creature.defaultEntity = null;
                }
            }
        }
        if (isEffectActive()) {
            for (int l = 0; l < effectCount; l++) {
                if (effectPool[l] != null) {
                    Creature c2;
                    if ((c2 = effectPool[l]).isNearPlayer() && (c2.flags & 0x80) == 0) {
                        insertSorted(c2);
                    }
                }
            }
        }
        if ((currentDialog.flags & 0x80) == 0) {
            insertSorted(currentDialog);
        }
        for (int i1 = 0; i1 < objectCursor; i1++) {
            Creature c3;
            // The carried object is drawn before its holder and the attached one after it. This
            // way they stack around the holder whatever their own y.
            if ((c3 = objectRecycle[i1]).carried != null) {
                c3.carried.updateAndRender();
            }
            c3.updateAndRender();
            if (c3.attached != null && c3.attached.isNearPlayer() && (c3.attached.flags & 0x80) == 0) {
                c3.attached.updateAndRender();
            }
            drawSlotEffects(c3);
        }
    }

    // keeps the draw list ordered by y so lower objects are drawn on top
    private static void insertSorted(Creature c) {
        int j;
        // The scan stops at the first entry whose posY is not below c.posY. A new object with an
        // equal y therefore lands before the earlier ones and is drawn under them.
        for (j = 0; j < objectCursor && (objectRecycle[j]).posY < c.posY; j++) {
        }
        for (int k = objectCursor; k > j; k--) {
            objectRecycle[k] = objectRecycle[k - 1];
        }
        objectRecycle[j] = c;
        objectCursor++;
    }

    private static void updateObjects() {
        currentDialog.updatePhysics();
        if (currentDialog.linked != null) {
            currentDialog.linked.updatePhysics();
        }
        if (currentDialog.attached != null) {
            currentDialog.attached.updatePhysics();
        }
        Creature.actionDone = false;
        for (int j = 0; j < objectCount; j++) {
            if (objectPool[j] != null) {
                if ((objectPool[j].flags & 0x100) == 0) {
                    // && binds tighter than || here. Flag 0x10 forces an update at any distance;
                    // otherwise the object needs distanceScore below 2 and flag 0x20 clear.
                    // Objects flagged 0x100 are never updated here, though drawObjects still draws
                    // them.
                    if (objectPool[j].distanceScore < 2 && (objectPool[j].flags & 0x20) == 0 || (objectPool[j].flags & 0x10) != 0) {
                        objectPool[j].updatePhysics();
                        // updatePhysics can empty its own pool slot, so the slot is checked again
                        // before linked and attached are touched.
                        if (objectPool[j] != null && objectPool[j].linked != null) {
                            objectPool[j].linked.updatePhysics();
                        }
                        if (objectPool[j] != null && objectPool[j].attached != null) {
                            objectPool[j].attached.updatePhysics();
                        }
                    }
                }
            }
        }
    }

    private static void updateFrame() {
        updateEvents(false);
        if (isEffectActive()) {
            processEvent();
        } else if (currentStage != 0) {
            updateObjects();
        }
        if (skipRequested) {
            // A skip drains every queued event within one frame, before the event state is reset.
            while (isEffectActive()) {
                processEvent();
            }
            skipRequested = false;
            resetEvents();
        }
        renderFrame();
        if (isHeld(0x20000)) {
            Game.cursorIndex = 0;
            changeState(14);
        } else if (isHeld(0x40000) && currentStage != 0) {
            Game.cursorIndex = 0;
            menuSelection = 0;
            changeState(31);
            if (playerSprite == null) {
                playerSprite = new Creature();
                playerSprite.animation = uiLayer.animation;
            }
            playerSprite.setAnim(10);
            playerSprite.posX = 120;
            playerSprite.posY = 160;
        }
        updateCamera(FLAG_1);
    }

    private static void renderFrame() {
        if (currentStage == 0) {
            drawTitleScreen();
            return;
        }
        // Each of the three energy values regains 1 every 35 clock ticks and never rises above its
        // entry in defaultValues.
        if (Game.clockTicks % 35L == 0L) {
            if (Game.energyLevels[0] < defaultValues[0]) {
                Game.energyLevels[0]++;
            }
            if (Game.energyLevels[1] < defaultValues[1]) {
                Game.energyLevels[1]++;
            }
            if (Game.energyLevels[2] < defaultValues[2]) {
                Game.energyLevels[2]++;
            }
        }
        // For this one frame everything is drawn into graphics instead of the screen. introActive
        // is cleared at the end, so the swap never lasts longer than that.
        if (introActive) {
            mainGraphics = Game.screenGraphics;
            Creature.graphics = (Game.screenGraphics = graphics);
        }
        if (Creature.isInSpecialState()) {
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.fillRect(0, 0, 240, 320);
        } else {
            // Multiplying before dividing keeps the scaled camera position exact. For example,
            // cameraX3 = 100 with animWidth 33 and loadIndex 53 gives 100 * 20 / 40 = 50.
            updateVisibleTiles(cameraX3 * (animWidth - 13) / (loadIndex - 13), cameraY * (animHeight - 17) / (loadTotal - 17));
            if (currentStage != 0) {
                drawBottomLayer(cameraX3, cameraY);
            }
        }
        drawObjects();
        drawOverlay();
        if (!isEffectActive() && mode != 21) {
            drawHud();
        }
        drawLetterbox();
        if (isEffectActive()) {
            drawTextLines(getString(0, 36), "");
        }
        if (introActive) {
            drawPixelBlock(0, 0, 240, 320, 100, true);
            // The screen graphics are restored only after drawPixelBlock. Creature.graphics is
            // kept pointing at the same target as screenGraphics.
            Creature.graphics = (Game.screenGraphics = mainGraphics);
            introActive = false;
            logoVisible = true;
        }
    }

    private static void drawTitleScreen() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
        if (!hideHud) {
            drawTextLines("", getString(0, 32));
            sprites[12].draw(Game.screenGraphics, 25, 218, 320, 0, 0, 0);
        }
        if (mode != 14) {
            for (int j = 0; j < 5; j++) {
                if (cursorIndex == j) {
                    (uiLayer.animation).draw(Game.screenGraphics, 112, 120, 80 + 40 * j, 0, 0, 0);
                }
                (uiLayer.animation).draw(Game.screenGraphics, 97 + j, 120, 80 + 40 * j, 0, 0, 0);
            }
        }
        if (isHeld(0x4004) && mode != 14) {
            // The cursor wraps between 0 and 4 in both directions.
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = 4;
            }
        } else if (isHeld(0x8100) && mode != 14) {
            if (cursorIndex < 4) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
        } else if ((isHeld(0x10020) || isHeld(0x40000)) && mode != 14) {
            switch (cursorIndex) {
                case 0:
                    Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
                    changeState(48);
                    break;
                case 1:
                    Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
                    changeState(38);
                    break;
                case 2:
                    cursorIndex = 0;
                    Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
                    subState = 0;
                    changeState(37);
                    handleEvent(0, 7, -1, true);
                    break;
                case 3:
                    Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
                    changeState(50);
                    break;
                case 4:
                    cursorIndex = 0;
                    changeState(51);
                    break;
            }
        }
    }

    private static void drawMainMenu() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.drawImage(arrowImage, 0, 0, 0);
        if (!bossAlive) {
            frameDelay = 5;
        } else if (bossAlive) {
            frameDelay = 6;
        }
        if (mode != 14) {
            // frameDelay is the number of chapter entries: 5, or 6 once bossAlive is set.
            for (int j = 0; j < frameDelay; j++) {
                if (cursorIndex == j) {
                    // frameLocked records whether the highlighted chapter is unlocked. It is only
                    // refreshed while the list is drawn, so in mode 14 it keeps its last value.
                    if (chapterFlags[j] == 1) {
                        frameLocked = true;
                    } else if (chapterFlags[j] != 1) {
                        frameLocked = false;
                    }
                    (uiLayer.animation).draw(Game.screenGraphics, 96, 120, 80 + 40 * j - 20, 0, 0, 0);
                }
                if (chapterFlags[j] == 1) {
                    switch (j) {
                        case 0:
                            (uiLayer.animation).draw(Game.screenGraphics, 102 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;

                        case 1:
                            (uiLayer.animation).draw(Game.screenGraphics, 102 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;

                        case 2:
                            (uiLayer.animation).draw(Game.screenGraphics, 102 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;

                        case 3:
                            (uiLayer.animation).draw(Game.screenGraphics, 102 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;

                        case 4:
                            (uiLayer.animation).draw(Game.screenGraphics, 102 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;

                        case 5:
                            (uiLayer.animation).draw(Game.screenGraphics, 103 + j, 120, 80 + 40 * j - 20, 0, 0, 0);
                            break;
                    }
                }
                if (chapterFlags[j] != 1) {
                    (uiLayer.animation).draw(Game.screenGraphics, 109, 120, 80 + 40 * j - 20, 0, 0, 0);
                }
            }
        }
        if (isHeld(0x4004) && mode != 14) {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = frameDelay - 1;
            }
        } else if (isHeld(0x8100) && mode != 14) {
            if (cursorIndex < (frameDelay - 1)) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
        } else if (!frameLocked || (!isHeld(0x10020) && !isHeld(0x40000)) || mode == 14) {
            if (isHeld(0x20000)) {
                cursorIndex = 4;
                changeState(8);
            }
        } else {
            switch (cursorIndex) {
                case 0:
                    currentStage = 2;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;

                case 1:
                    currentStage = 3;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;

                case 2:
                    currentStage = 4;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;

                case 3:
                    currentStage = 5;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;

                case 4:
                    currentStage = 6;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;

                // The sixth entry leads to stage 9 instead of continuing the 2 to 6 sequence.
                case 5:
                    currentStage = 9;
                    System.gc();
                    changeState(9);
                    arrowImage = null;
                    break;
            }
            confirmPending = true;
            releaseAll();
            loadSplash();
            stopAllSounds();
        }
        drawTextLines(getString(0, 33), getString(0, 34));
    }

    private static void drawConfirmScreen() {
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(10, 72, 225, 130);
        (uiLayer.animation).draw(Game.screenGraphics, 113, 120, 160, 0, 0, 0);
        drawColoredText(Game.screenGraphics, 0xffffff, getString(1, 172), 120, 160, 33);
        if (isHeld(0x20000)) {
            cursorIndex = 3;
            changeState(8);
        }
        drawTextLines(getString(0, 33), "");
    }

    private static void fillScreen(int c) {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(c);
        Game.screenGraphics.fillRect(0, 0, 240, 320);
    }

    public static final void incrementPowerUp(int i) {
        powerUps[i]++;
    }

    /**
     * Only the first five slots are cleared, so powerUps needs at least five entries.
     */
    public static final void clearPowerUps() {
        for (int i = 0; i < 5; i++) {
            powerUps[i] = 0;
        }
    }

    private static void drawChapterSelect() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        boolean flag = false;
        if (extraSprite == null) {
            extraSprite = new Creature();
            extraSprite.animation = sprites[53];
        }
        int j = 0;
        for (int l = 0; l < 10; l++) {
            if (bestTimes[l] == 1) {
                switch (l) {
                    case 0:
                        Game.screenGraphics.drawImage(imgSprites2, 120, 160, 3);
                        break;
                    case 1:
                        Game.screenGraphics.drawImage(imgSprites3, 120, 160, 3);
                        break;
                    case 2:
                        Game.screenGraphics.drawImage(imgSprites4, 120, 160, 3);
                        break;
                    case 3:
                        Game.screenGraphics.drawImage(imgSprites5, 120, 160, 3);
                        break;
                    case 4:
                        Game.screenGraphics.drawImage(imgSprites6, 120, 160, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        // Indexing bestTimes[currentStage - 2] relies on the stage being 2 or higher whenever it
        // is neither 1 nor 7.
        if (currentStage != 7 && currentStage != 1 && bestTimes[currentStage - 2] == 1) {
            sprites[53].draw(Game.screenGraphics, 0, 85, 120, 0, 0, 0);
        }
        // 0x200 is bit 9, so this tests currentStage == 9. The 0x18000 below holds bits 15 and 16.
        // Stage 9 moves on by itself unless Creature.levelIndex is already on the last entry of
        // spawnLimits.
        if ((1L << currentStage & 0x200L) != 0L) {
            boolean flag1;
            if ((flag1 = (Creature.levelIndex >= spawnLimits.length - 1))) {
                activeMenu.setAnim(0);
            } else {
                flag = true;
            }
        } else if ((1L << currentStage & 0x18000L) != 0L) {
            flag = true;
        } else if ((currentStage != 1 && bestTimes[currentStage - 2] == 1) && currentStage != 7) {
            activeMenu.setAnim(0);
        }
        if ((1L << currentStage & 0x18000L) == 0L && !flag && currentStage != 1 && bestTimes[currentStage - 2] == 1 && currentStage != 7) {
            activeMenu.draw(0, 0);
            activeMenu.advanceFrame();
        }
        drawTextLines("", getString(0, 30));
        if (currentStage != 1) {
            // flag means the stage moves on without waiting for a key. Stage 9 returns to stage 0
            // instead of following nextStage, and checkpoint is only counted on the nextStage
            // path.
            if (isHeld(0x50020) || flag) {
                if ((1L << currentStage & 0x200L) != 0L) {
                    currentStage = 0;
                } else {
                    checkpoint++;
                    currentStage = nextStage[currentStage];
                }
                eventLimit = -1;
                eventStep = -1;
                bonusIndex = -1;
                eventTime = -1;
                activeMenu.frameIndex = 0;
                prepareStage();
                saveGame(true);
                if (isHeld(0x50020) || flag) {
                    releaseAll();
                    if (hasItem) {
                        cursorIndex = 0;
                        changeState(2);
                        return;
                    }
                    changeState(9);
                    confirmPending = true;
                    releaseAll();
                    loadSplash();
                    stopAllSounds();
                    return;
                }
            }
        } else {
            // Stage 1 moves on in the same frame it is shown, with no input needed.
            checkpoint++;
            currentStage = nextStage[currentStage];
            eventLimit = -1;
            eventStep = -1;
            bonusIndex = -1;
            eventTime = -1;
            activeMenu.frameIndex = 0;
            prepareStage();
            saveGame(true);
            releaseAll();
            changeState(9);
            confirmPending = true;
            loadSplash();
            stopAllSounds();
        }
    }

    public static final void startStage() {
        Creature.levelCount = 0;
        Creature.spawnLimit = spawnLimits[Creature.levelIndex];
        Creature.soundLoaded = false;
        Creature.maxCount = 0;
        Creature.maxCount = 20;
        Creature.spawnCounts = null;
        for (int j = 0; j < 3; j++) {
            // Each energy value starts 3 above its entry in levels.
            energyLevels[j] = levels[j] + 3;
        }
        defenseBase = defenseStat;
        // Level 0, and characters other than 0, 1 and 2, leave the current animation of
        // currentDialog as it is.
        if (Creature.levelIndex != 0) {
            switch ((Creature.characterIndex = levelCharacters[Creature.levelIndex])) {
                case 0:
                    currentDialog.setAnim(0);
                    return;

                case 1:
                    currentDialog.setAnim(27);
                    return;

                case 2:
                    currentDialog.setAnim(52);
                    return;
            }
        }
    }

    private static void drawStageClear() {
        renderFrame();
        drawPanel(0, 100, 240, 140);
        if (currentStage == 0) {
            drawColoredText(Game.screenGraphics, 0xffffff, getString(0, 203), 120, 110, 17, 230, 20);
            drawTextLines(getString(0, 29), getString(0, 28));
            if (isHeld(0x50020)) {
                currentStage = 9;
                changeState(9);
                confirmPending = true;
                releaseAll();
                loadSplash();
                stopAllSounds();
            } else if (isHeld(0x20000)) {
                changeState(8);
            }
        } else {
            int i;
            // i is 1 when levelIndex is on the last entry of spawnLimits, and the next-level key
            // is ignored then.
            boolean flag = (i = ((Creature.levelIndex >= spawnLimits.length - 1) ? 1 : 0)) != 0;
            drawWhiteText(Game.screenGraphics, getString(0, flag ? 208 : 207), 120, 110, 17);
            if (!flag) {
                drawTextLines(getString(0, 29), getString(0, 28));
            } else {
                drawTextLines(getString(0, 33), "");
            }
            if (isHeld(0x40000) && i == 0) {
                changeState(8);
                Creature.levelIndex++;
                startStage();
            } else if (isHeld(0x20000)) {
                changeState(15);
            }
        }
    }

    public static final void resetTileHistory() {
        for (int i = 0; i < tileHistory.length; i++) {
            tileHistory[i] = 1014956287;
        }
    }

    public static final void drawOptionsPanel() {
        boolean flag = false;
        boolean flag1 = false;
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 60, 240, 135);
        Game.screenGraphics.setColor(9724932);
        Game.screenGraphics.drawLine(0, 125, 240, 125);
        Game.screenGraphics.setColor(9724932);
        Game.screenGraphics.drawLine(0, 126, 240, 126);
        Game.screenGraphics.setColor(9724932);
        Game.screenGraphics.drawLine(0, 190, 240, 190);
        Game.screenGraphics.setColor(9724932);
        Game.screenGraphics.drawLine(0, 191, 240, 191);
        optionsItem.draw(0, 0);
        optionsItem.advanceFrame();
        // The panel animation plays once. It is then rewound so the next showing starts at frame
        // 0, and control returns to state 8.
        if (optionsItem.isAnimDone()) {
            optionsItem.frameIndex = 0;
            changeState(8);
        }
    }

    public static final void updateHelpPanel() {
        helpPanel.draw(0, 0);
        helpPanel.advanceFrame();
        if (helpPanel.isAnimDone()) {
            helpPanel.frameIndex = 0;
            changeState(8);
        }
    }

    public static final void drawCredits() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 240, 320);
        if (Game.frameCounter % 2L == 0L) {
            timerValue++;
        }
        // Holding either key moves the text 4 pixels per frame. Scrolling back can take timerValue
        // below zero.
        if (isKeyDown(0x4004)) {
            timerValue -= 4;
        } else if (isKeyDown(0x8100)) {
            timerValue += 4;
        }
        for (int i = 0; i < 46; i++) {
            // Line i sits 20 pixels below line i - 1, starting at 265 and moving up as timerValue
            // grows. The last of the 46 lines starts at 1165. It passes y = 10 once timerValue
            // exceeds 1155, which takes about 2312 frames with no key held.
            worldY = 265 + i * 20 - timerValue;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 0 + i), 120, worldY, 17, 230, 30);
            if (i == 45 && worldY < 10) {
                // isBossStage only marks that the scroll has finished, and it is cleared before
                // leaving.
                isBossStage = true;
            }
        }
        Game.screenGraphics.setColor(0);
        // This blanks the strip from y = 295 down, so the scrolling text does not run into the
        // bottom labels.
        Game.screenGraphics.fillRect(0, 295, 240, 320);
        Game.screenGraphics.setColor(0xffffff);
        drawTextLines("", getString(0, 36));
        if (isBossStage || isHeld(0x40000)) {
            isBossStage = false;
            System.gc();
            // The next stage is looked up in nextStage by checkpoint, not by the current stage.
            currentStage = nextStage[checkpoint];
            timerValue = 0;
            changeState(9);
            confirmPending = true;
            releaseAll();
            loadSplash();
            stopAllSounds();
        }
    }

    public static final void drawEndingScroll() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 240, 320);
        if (Game.frameCounter % 2L == 0L) {
            timerValue++;
        }
        if (isKeyDown(0x4004)) {
            timerValue -= 4;
        } else if (isKeyDown(0x8100)) {
            timerValue += 4;
        }
        for (int i = 0; i < 3; i++) {
            // There are three lines here. The last starts at 305 and ends the scroll once
            // timerValue exceeds 295.
            worldY = 265 + i * 20 - timerValue;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 181 + i), 120, worldY, 17, 230, 30);
            if (i == 2 && worldY < 10) {
                isBossStage = true;
            }
        }
        // overlay the shading strip across the whole screen width
        for (int j = 0; j < 10; j++) {
            // The buffer is one 24 by 320 column with scan length 24. It is stamped at x = 0, 24,
            // ... 216 with alpha processing on.
            Game.screenGraphics.drawRGB(pixelBuffer, 0, 24, j * 24, 0, 24, 320, true);
        }
        drawTextLines("", getString(0, 36));
        if (isBossStage || isHeld(0x40000)) {
            isBossStage = false;
            bossAlive = true;
            timerValue = 0;
            bossPhase = 0;
            releaseAll();
            prepareStage();
            saveGame(true);
            changeState(2);
            System.gc();
        }
    }

    public static final void drawEndingCredits() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 240, 320);
        if (Game.frameCounter % 2L == 0L) {
            timerValue++;
        }
        if (isKeyDown(0x4004)) {
            timerValue -= 4;
        } else if (isKeyDown(0x8100)) {
            timerValue += 4;
        }
        for (int i = 0; i < 5; i++) {
            // There are five lines here. The last starts at 345 and ends the scroll once
            // timerValue exceeds 335.
            worldY = 265 + i * 20 - timerValue;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 174 + i), 120, worldY, 17, 230, 30);
            if (i == 4 && worldY < 10) {
                isBossStage = true;
            }
        }
        for (int j = 0; j < 10; j++) {
            Game.screenGraphics.drawRGB(pixelBuffer, 0, 24, j * 24, 0, 24, 320, true);
        }
        drawTextLines("", getString(0, 36));
        if (isBossStage || isHeld(0x40000)) {
            changeState(53);
            isBossStage = false;
        }
    }
}
