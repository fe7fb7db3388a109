import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state lives in static fields, so every instance of this Canvas shares it, and values persist
 * for as long as the class stays loaded.
 */
final class Game
extends Canvas
implements Runnable, Actor
{
    private static Animation bodySprite;
    private static Animation headSprite;
    private static Animation paletteSprite;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Random random;
    private static Graphics screenGraphics;
    private static Graphics mainGraphics;
    public static boolean painted;
    public static int mode;
    public static int difficulty3;
    public static int frameCounter;
    public static long clockTicks;
    public static long elapsedTicks;
    public static boolean paused;
    public static int stateIndex;
    public static int scrollSpeed;
    public static int animPhase;
    public static int keyReleased;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int keyHeld;
    public static int heldKeys;
    public static int fadeLevel;
    public static int cameraLag;
    public static int lastTargetMark;
    public static boolean cameraLocked;
    public static int[] keyHeld2 = new int[4];
    /**
     * Each flag is a distinct bit (1, 2, 4), so they combine with | and test with & without
     * overlapping. They are not final, so a reassignment would change every reader.
     */
    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static boolean cameraStuck = false;
    public static Creature cameraTarget;
    public static Creature focusActor;
    static int[] cacheSlots = new int[500];
    /**
     * Starts at -1, below any valid array index.
     */
    static int currentBlock = -1;
    static int blockIndex;
    static boolean eventBusy;
    private static boolean loaded;
    private static Image imgBackground;
    private static Image imgTiles;
    private static Image backgroundImage;
    private static Image imgFont;
    private static Animation activeSprite;
    public static Graphics graphics;
    public static Animation fontSheet;
    public static Animation enemySprite;
    /**
     * 7680 ints take 30,720 bytes.
     */
    static int[] pixelBuffer = new int[7680];
    static Image frameImage;
    private static Creature background;
    public static Creature playerSprite;
    public static Creature bgSprite;
    public static Creature extraSprite;
    public static int cameraX;
    public static int extraCounter;
    public static int defenseStat;
    public static int armor;
    public static int power;
    public static int ammo;
    public static int blinkPhase;
    public static int ammo2;
    public static int coinCount;
    /**
     * The static final fields here are assigned exactly once, in the static block, and assigning
     * them anywhere else will not compile. Only the reference is fixed; array elements can still
     * be written.
     */
    public static final int[] levelThresholds;
    public static int coinCount2;
    public static int coins;
    public static int deathCount;
    public static int[] levels;
    public static int[] progress;
    public static int[] maxProgress;
    public static final int[] ammoCosts;
    public static int[] energyLevels;
    public static int[] defaultValues;
    public static int[] bonusPoints;
    public static int[] itemCounts;
    public static int difficulty;
    public static int[] levelUnlockTable;
    static boolean achievementsDirty;
    public static int itemCount;
    public static int cameraX2;
    public static int maxEnergy;
    public static String hintText;
    public static int menuSelection;
    public static int menuCount;
    public static int menuIndex;
    public static int currentTrack;
    public static int pageOffset;
    public static int musicVolume;
    public static Creature activeLevel;
    public static int bonusTimer;
    public static int pauseTimer;
    static int pendingAction;
    static long idleTime;
    static long bestTime;
    private static int idleTicks;
    private static int tickDelta;
    private static int tickRemainder;
    static int loadStep;
    static int soundVolume;
    static boolean gameOver;
    private static int recentCapacity;
    private static int[] recentValues;
    private static int recentCount;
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
    static int levelTotal;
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
    public static boolean bossDefeated2;
    public static boolean muteSfx;
    public static boolean tutorialActive;
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int stageRectX;
    static int enemyRectX;
    static int itemRectX;
    static int stageRectW;
    static int enemyRectW;
    static int itemRectW;
    static boolean canContinue;
    static int musicVolume2;
    public static int coins2;
    /**
     * The reference is final but the 18 elements can still be written.
     */
    static final int[] keyTimers;
    static int[] cursorCells;
    public static int currentStage;
    public static int optionCount;
    public static int energy;
    public static int checkpoint;
    public static boolean hideHud;
    private static boolean hintShown;
    private static int optionsItem;
    public static int[] powerUps;
    private static Creature helpPanel;
    static boolean redrawAll;
    static Creature linkedActor;
    static Creature linkedTarget;
    private static int[] tintPixels;
    static int timerValue;
    static int worldY;
    static boolean isBossStage;
    static int bossPhase;
    static boolean bossAlive;
    static int bossTimer;
    static boolean bossEnraged;
    public static int combo;
    private static int comboDecay;
    public static int cursorIndex;
    public static int gems;
    public static int choiceIndex;
    private static int[][] pathPointsA;
    private static int[][] pathPointsB;
    private static int[][] frameSequences;
    public static int fadeStep;
    public static boolean rowSelected;
    public static int columnCount;
    public static int columnWidth;
    public static int columnGap;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellDirty;
    private static int cellCount;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static boolean focusPanel;
    public static int comboCount;
    public static int fadeTarget;
    public static Creature lastHitActor;
    public static int lastHitX;
    public static int lastHitY;
    public static long fadeStart;
    public static int comboHits;
    public static int comboFlag;
    public static Creature bossActor;
    static int[][] colorsPrimary;
    static int[][] ammoBarColors;
    static int[][] colorsAccent;
    static boolean chargePending;
    static int paletteWidth;
    private static Image paletteImage;
    static byte[] glyphWidths;
    static byte[] glyphFlags;
    static int[][] colorTable;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int[][] tileColors;
    private static Image overlayImage;
    private static boolean overlayVisible;
    private static int lastSlot;
    private static int focusIndex;
    private static int lastEnemy;
    private static int lastStage;
    public static int selectedSlot;
    public static int selectedRow;
    public static int selectedColumn;
    public static int selectedItem;
    public static int scrollCarry;
    static int[] pixelsA;
    static int[] pixelsB;
    static int[] pixelsOut;
    public static Creature currentDialog;
    public static Creature nextDialog;
    public static int objectCapacity;
    public static Creature[] objectPool;
    public static int objectCount;
    public static Creature[] objectRecycle;
    public static int objectCursor;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int effectCapacity;
    public static Creature[] effectPool;
    public static int effectCount;
    public static byte[] objectBytes;
    public static byte[] objectFlags;
    private static byte[] scratchBytes;
    private static String[] menuTitles;
    static int[] animFrames;
    private static Image arrowImage;
    private static Image imgSprites2;
    private static Image imgSprites3;
    private static Image imgSprites4;
    private static Image imgSprites5;
    private static Image imgSprites6;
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
    public static boolean skipRequested;
    static final int[] dropRates;
    static final int maxSoundSlots;
    static final int maxEventSlots;
    static final int maxEffectSlots;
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
    public static Player musicPlayer;
    public static Player musicPlayerB;
    public static boolean easyMode;
    private static int audioState;
    private static int currentTrack2;
    private static int pendingDelay;
    private static InputStream[] soundStreams;
    public static int screenId;
    public static int listIndex;
    public static int listSize;
    public static String[] labels;
    public static int[] itemKinds;
    public static int pendingOption;
    private static int[] fillPixels;
    public static int optionIndex;
    public static int colId;
    public static int colKind;
    public static int colX;
    public static int colY;
    public static int colW;
    public static int colH;
    public static int colFlag;
    public static int[][] activeTable;
    public static int[][] passiveTable;
    public static boolean hasItem;
    public static int facingCode;
    public static int eventMode;
    public static int eventStep;
    public static int eventLimit;
    public static int eventTime;
    public static int bonusIndex;
    public static int subState;
    public static String currentLabel;
    public static int maxSubCursor;
    private static short[][] animTable;
    static Image[] iconImages;
    static Font hudFont;
    public static int charWidth;
    public static int lineHeight;
    static int introTicks;
    static boolean introActive;
    
    static {
        // Runs once, top to bottom, when the class is initialized. Several later assignments read
        // values set earlier in this block (array sizes, table rows, save offsets), so moving a
        // line can change lengths or indices without any error.
        int[][] startPath = { { 126, 185, 0 }, { 185, 192, 1 }, { 183, 147, 2 }, { 139, 124, 2 }, { 94, 137, 1 }, { 126, 185, 0 } };
        Game.coinCount = 60;
        // 50 ascending values run from 0 to 30000, then a single -1 is the last entry. It is the
        // only value out of ascending order.
        levelThresholds = new int[] { 0, 60, 90, 135, 200, 300, 500, 750, 1125, 1600, 1760, 1900, 2090, 2299, 2528, 2780, 3059, 3365, 3700, 4072, 4480, 4928, 5420, 6178, 6790, 7476, 8223, 9046, 9951, 10900, 11445, 12017, 12618, 13246, 13911, 14607, 15337, 16140, 16909, 17754, 18641, 19573, 20552, 21580, 22659, 23792, 24981, 26230, 27542, 30000, -1 };
        Game.coinCount2 = 0;
        Game.deathCount = 0;
        Game.levels = new int[3];
        Game.progress = new int[3];
        Game.maxProgress = new int[3];
        ammoCosts = new int[] { 0, 100, 300, 600, 1000, 1000, 1000 };
        Game.energyLevels = new int[3];
        Game.defaultValues = new int[3];
        Game.bonusPoints = new int[3];
        int[] startLives = { 3, 3, 3, 3 };
        int[][] rewardTable = { { 80, 102, 100 }, { 81, 103, 300 }, { 82, 104, 500 }, { 83, 105, 800 }, { 84, 106, 30 }, { 85, 107, 50 }, { 86, 108, 100 }, { 87, 109, 1 }, { 88, 110, 20 }, { 89, 111, 3 } };
        Game.itemCounts = new int[6];
        Game.difficulty = 30;
        Game.levelUnlockTable = new int[15];
        Game.cameraX2 = 7;
        Game.maxEnergy = 9;
        Game.currentTrack = 125;
        Game.bonusTimer = 6;
        Game.pauseTimer = 6;
        Game.pendingAction = 5;
        Game.idleTime = 0L;
        Game.bestTime = 0L;
        Game.recentCapacity = 18;
        // recentCapacity must be assigned before this line. The array keeps the length it had at
        // this moment (18), even if recentCapacity changes later.
        Game.recentValues = new int[Game.recentCapacity];
        Game.recentCount = 0;
        // Starts null, so anything reading activeTabRows before it is assigned must check for
        // null.
        Game.activeTabRows = null;
        Game.cat0Item0Owned = false;
        Game.cat0Item1Owned = false;
        Game.cat0Item2Owned = false;
        Game.cat1Item0Owned = false;
        Game.cat1Item1Owned = false;
        Game.cat1Item2Owned = false;
        Game.cat2Item0Owned = false;
        Game.bossDefeated = false;
        Game.cat2Item2Owned = false;
        Game.bestTimes = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Game.levelTotal = 10;
        Game.clearPending = false;
        // chapterFlags follows levelTotal, but bestTimes above is a fixed literal of 10 entries.
        // Changing levelTotal does not resize it.
        Game.chapterFlags = new int[Game.levelTotal];
        // Each of these four tables has 18 rows of 11 columns. A, B and C differ only in column 3
        // of the last three rows. In all four, column 0 is 1 only in row 0, and columns 9 and 10
        // are equal in every row.
        Game.levelDataA = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14 } };
        Game.levelDataB = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14 } };
        Game.levelDataC = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 10, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 11, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 12, 1, 0, 0, -3, 0, 14, 14 } };
        Game.levelDataD = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14 } };
        // This assigns the same array object, not a copy. Writing through enemyTable changes
        // Actor.ENEMY_DATA as well.
        Game.enemyTable = Actor.ENEMY_DATA;
        String[] comboPatterns = { "5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9" };
        Game.bossDefeated2 = false;
        Game.muteSfx = false;
        Game.tutorialActive = false;
        Game.bonusA = 0;
        Game.bonusB = 0;
        Game.bonusC = 0;
        // These six values are read from rows bonusA, bonusB and bonusC once, here. They depend on
        // those indices being set just above, and they are not refreshed when the indices change
        // later.
        Game.stageRectX = Actor.STAGE_RECTS[Game.bonusA][0];
        Game.enemyRectX = Actor.ENEMY_RECTS[Game.bonusB][0];
        Game.itemRectX = Actor.ITEM_RECTS[Game.bonusC][0];
        Game.stageRectW = Actor.STAGE_RECTS[Game.bonusA][2];
        Game.enemyRectW = Actor.ENEMY_RECTS[Game.bonusB][2];
        Game.itemRectW = Actor.ITEM_RECTS[Game.bonusC][2];
        Game.canContinue = true;
        Game.musicVolume2 = 1;
        keyTimers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Every entry is -1 except one run of 14 values between 30 and 47 near the end. Any lookup
        // must expect -1.
        Game.cursorCells = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1 };
        Game.hintShown = false;
        Game.powerUps = new int[5];
        int[] priceTier1 = { 200, 300, 500 };
        int[] priceTier2 = { 50, 100, 150 };
        int[] priceTier3 = { 150, 200, 300 };
        int[] priceTier4 = { 100, 150, 200 };
        int[] priceTier5 = { 50, 100, 150 };
        Game.redrawAll = true;
        Game.tintPixels = new int[2400];
        new Creature();
        Game.isBossStage = false;
        Game.bossPhase = 0;
        Game.bossAlive = false;
        Game.bossTimer = 0;
        Game.bossEnraged = false;
        Game.combo = 0;
        Game.comboDecay = 0;
        Game.choiceIndex = 0;
        // Each path lists 6 points, and the last repeats the first. Walking from point i to i + 1
        // for i = 0..4 therefore traces a closed loop.
        Game.pathPointsA = new int[][] { { 121, 94, 0 }, { 197, 158, 0 }, { 178, 231, 0 }, { 71, 232, 0 }, { 44, 157, 0 }, { 121, 94, 0 } };
        Game.pathPointsB = new int[][] { { 121, 141, 1 }, { 197, 128, 1 }, { 178, 201, 1 }, { 71, 202, 1 }, { 44, 127, 1 }, { 121, 141, 1 } };
        // This is a jagged table with rows of 5, 5, 1, 5, 3 and 2 entries. A step counter must
        // wrap per row, not at a shared length.
        Game.frameSequences = new int[][] { new int[] { 3, 40, 6, 7, 8 }, new int[] { 25, 40, 6, 0, 8 }, new int[] { 24 }, new int[] { 3, 40, 7, 6, 8 }, new int[] { 46, 47, 48 }, new int[] { 75, 76 } };
        Game.cellX = new int[8];
        Game.cellY = new int[8];
        Game.cellDirty = new int[8];
        // -1 sits below the first valid index of the 8-slot cell arrays.
        Game.cellCount = -1;
        Game.colorsPrimary = new int[][] { { 16557468, 15080715, 16406863, 16406863, 12195592, 12195592 }, { 16717623, 16735838, 16735838, 16735838, 16713235, 16713235 } };
        // Row 1 here and row 1 of colorsAccent hold identical values.
        Game.ammoBarColors = new int[][] { { 10549661, 1172492, 5176138, 5176138, 703240, 703240 }, { 45312, 65280, 65280, 65280, 45312, 309760 } };
        Game.colorsAccent = new int[][] { { 1551359, 4908543, 4908543, 4908543, 164039, 164039 }, { 45312, 65280, 65280, 65280, 45312, 309760 } };
        Game.chargePending = true;
        Game.paletteWidth = 280;
        // 36 entries, three of which are -1.
        Game.glyphWidths = new byte[] { 0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 12, 14, 15, 14, 6, 7, 6, 7, 8, 9, 8, 9, 10, -1, 2, -1, 0, 1, 2, -1 };
        Game.glyphFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // All four start at -1, outside any array index.
        Game.selectedSlot = -1;
        Game.selectedRow = -1;
        Game.selectedColumn = -1;
        Game.selectedItem = -1;
        // The three buffers are allocated at the same length, 400.
        Game.pixelsA = new int[400];
        Game.pixelsB = new int[400];
        Game.pixelsOut = new int[400];
        // Every pool array below takes its length from objectCapacity, so it must be set first.
        // With 500 objects, objectBytes comes to 500 * 14 = 7000 bytes.
        Game.objectCapacity = 500;
        Game.objectPool = new Creature[Game.objectCapacity];
        Game.objectRecycle = new Creature[Game.objectCapacity];
        Game.freeSlots = new int[Game.objectCapacity];
        Game.freeSlotCount = 0;
        // effectCapacity must be set before effectPool, which takes its length (10) from it.
        Game.effectCapacity = 10;
        Game.effectPool = new Creature[Game.effectCapacity];
        // 14 bytes of state per pooled object
        Game.objectBytes = new byte[Game.objectCapacity * 14];
        Game.objectFlags = new byte[Game.objectCapacity];
        Game.menuTitles = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20" };
        Game.animFrames = new int[54];
        // These are the same paths as menuTitles at every index except 14, 15 and 17, which are
        // null. A lookup by index has to allow for those.
        fileNames = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", null, null, "/19", null };
        Game.labelTable = new String[2][];
        // Five entries summing to 12, with entry 3 at 0.
        dropRates = new int[] { 6, 2, 2, 0, 2 };
        // consecutive offsets into the save buffer; the last one is its size
        maxSoundSlots = 130 + Game.levelTotal;
        maxEventSlots = maxSoundSlots + 1;
        maxEffectSlots = maxEventSlots + 1;
        maxSaveSize = maxEffectSlots + 1;
        // With levelTotal at 10 the offsets are 140, 141 and 142, so saveBuffer holds 143 bytes
        // and its last valid index is 142.
        Game.saveBuffer = new byte[maxSaveSize];
        Game.cheatIndex = 0;
        cheatSequence = new int[] { 2, 1, 1, 32 };
        // The particle arrays have 30 slots each, and particleCount starts at 20, within that
        // length.
        Game.particleX = new int[30];
        Game.particleX2 = new int[30];
        Game.particleKind = new byte[30];
        Game.particleLife = new byte[30];
        Game.particlesActive = false;
        Game.particleCount = 20;
        Game.easyMode = true;
        Game.currentTrack2 = -1;
        Game.soundStreams = new InputStream[18];
        Game.labels = new String[15];
        Game.itemKinds = new int[15];
        Game.fillPixels = new int[2400];
        // Assigned the consecutive values 0 to 6 in declaration order. They are not final, so any
        // later assignment changes what every reader sees.
        Game.colId = 0;
        Game.colKind = 1;
        Game.colX = 2;
        Game.colY = 3;
        Game.colW = 4;
        Game.colH = 5;
        Game.colFlag = 6;
        Game.maxSubCursor = 4;
        // Rows differ in length (16, 20, 18 and 26 entries), and row 0 contains -1 entries. An
        // index into a row must be bounded by that row's own length.
        Game.animTable = new short[][] { { 84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1 }, { 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 }, { 45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 }, { 40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36 } };
        byte[][] buttonRects = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
    }
}
