import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
    public static int returnMode;
    public static int frameCounter;
    public static long clockTicks;
    public static long elapsedTicks;
    public static boolean paused;
    public static int stateIndex;
    public static int scrollSpeed;
    public static int animPhase;
    public static int cameraGoalY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int keyHeld;
    public static int heldKeys;
    public static int fadeLevel = 0;
    public static int cameraLag;
    public static int lastTargetMark;
    public static boolean cameraLocked = false;
    public static int[] viewBounds = new int[4];
    /**
     * Each flag is a distinct bit (1, 2, 4), so they combine with | and test with & without
     * overlapping. They are not final, so a reassignment would change every reader.
     */
    public static int CAMERA_FOLLOW = 1;
    public static int CAMERA_SNAP = 2;
    public static int CAMERA_EASE_X = 4;
    public static boolean cameraStuck = false;
    public static Creature cameraTarget;
    public static Creature focusActor;
    static int[] cacheSlots = new int[500];
    /**
     * Starts at -1, below any valid array index.
     */
    static int cellUndoTop = -1;
    static int shakeAmplitude;
    static boolean shakePositive;
    private static boolean confirmOpen;
    private static Image firstLogo;
    private static Image secondLogo;
    private static Image backgroundImage;
    private static Image menuSplash;
    private static Animation activeSprite;
    public static Graphics graphics;
    public static Animation mainMenuSprite;
    public static Animation loadingBarSprite;
    /**
     * 7680 ints take 30,720 bytes.
     */
    static int[] pixelBuffer = new int[7680];
    static Image frameImage;
    private static Creature background;
    public static Creature playerSprite;
    public static Creature bgSprite;
    public static Creature extraSprite;
    public static int shownLevel;
    public static int extraCounter;
    public static int defenseStat;
    public static int armor;
    public static int power;
    public static int experience;
    public static int expNeeded;
    public static int ammo2;
    public static int initialMaxGauge;
    /**
     * The static final fields here are assigned exactly once, in the static block, and assigning
     * them anywhere else will not compile. Only the reference is fixed; array elements can still
     * be written.
     */
    public static final int[] levelThresholds;
    public static int skillPoints;
    public static int coins;
    public static int deathCount;
    public static int[] levels;
    public static int[] progress;
    public static int[] maxProgress;
    public static final int[] progressCaps;
    public static int[] energyLevels;
    public static int[] defaultValues;
    public static int[] bonusPoints;
    public static int[] itemCounts;
    public static int difficulty;
    public static int[] levelUnlockTable;
    static boolean noSavedGame;
    public static int itemCount;
    public static int cameraX2;
    public static int maxEnergy;
    public static String hintText;
    public static int menuSelection;
    public static int menuCount;
    public static int menuIndex;
    public static int unlockThumbY;
    public static int pageOffset;
    public static int unlockRow;
    public static Creature itemPopup;
    public static int leftQuickItem;
    public static int rightQuickItem;
    static int spendInterval;
    static long holdStartMillis;
    static long nowMillis;
    private static int skillRow;
    private static int tickDelta;
    private static int tickRemainder;
    static int loadStep;
    static int skillTab;
    static boolean drawingOwnedNode;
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
    static boolean cat2Item1Owned;
    static boolean cat2Item2Owned;
    static int[] missionStarted;
    static int levelTotal;
    static boolean missionTextShown;
    static int[] chapterFlags;
    static Animation skillTreeSprite;
    static int[][] skillTree0;
    static int[][] skillTree1;
    static int[][] skillTree2;
    static int[][] skillTree3;
    public static int[][] skillCounts;
    public static int[][] stageLayout;
    public static int stageMapCell;
    public static boolean bossDefeated2;
    public static boolean muteSfx;
    public static boolean tutorialActive;
    static int stageRectRow;
    static int enemyRectRow;
    static int itemRectRow;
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
    static final int[] stageMapTypes;
    static int[] stageTextRanges;
    public static int currentStage;
    public static int optionCount;
    public static int energy;
    public static int checkpoint;
    public static boolean hideHud;
    private static boolean hintShown;
    static Creature optionsItem;
    public static int[] powerUps;
    private static Creature helpPanel;
    static boolean redrawAll;
    static Creature linkedActor;
    static Creature linkedTarget;
    private static int[] tintPixels;
    static int scrollPos;
    static int scrollLineY;
    static boolean scrollDone;
    static int congratsPage;
    static boolean endingSeen;
    static int tipIndex;
    static boolean newTipPending;
    public static int combo;
    private static int comboDecay;
    public static int cursorIndex;
    public static int gems;
    public static int choiceIndex;
    private static int[][] pathPointsA;
    private static int[][] pathPointsB;
    private static int[][] frameSequences;
    public static int cursorMoveStep;
    public static boolean wipeActive;
    public static int wipeWidth;
    public static int wipeHeight;
    public static int cursorMoveFrames;
  static int waveAmplitude;
  static int wavePhase;
  static boolean waveGrowing;
    private static int cellCount;
    static int letterboxTarget;
    static int letterboxHeight;
  public static Creature focusPanel;
    public static int comboCount;
    public static int focusPanelFrames;
    public static Creature lastHitActor;
    public static int lastHitX;
    public static int lastHitY;
    public static long lastComboHitTime;
    public static int comboHits;
    public static int hitFlash;
    public static Creature bossActor;
    static int[][] hpColors;
    static int[][] chargeColors;
    static int[][] mpColors;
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
    private static int wrapBlock;
    private static int scrollBlock;
    private static int prevScrollBlock;
    private static int scrollBlockTop;
    public static int selectedSlot;
    public static int selectedRow;
    public static int selectedColumn;
    public static int selectedItem;
    public static int scrollCarry;
    static int[] bodyIndices;
    static int[] paletteIndices;
    static int[] pixelsOut;
    public static Creature playerObject;
    public static Creature nextDialog;
    public static int objectCapacity;
    public static Creature[] objectPool;
    public static int objectCount;
    public static Creature[] drawList;
    public static int drawCount;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int effectCapacity;
    public static Creature[] effectPool;
    public static int effectCount;
    public static byte[] objectBytes;
    public static byte[] objectFlags;
    private static byte[] scratchBytes;
    private static String[] stagePaths;
    static int[] spriteNeeded;
    private static Image hubBackground;
    private static Image missionImage1;
    private static Image missionImage2;
    private static Image missionImage3;
    private static Image missionImage4;
    private static Image missionImage5;
    private static boolean keepCounters;
    private static int blockColumns;
    private static int blockRows;
    public static int mapWidth;
    private static int mapHeight;
    private static byte[] bottomTileIndex;
    private static byte[] attrBytes;
    private static byte[] bottomColorIndex;
    private static byte[] bottomColorFlags;
    private static byte[] collisionMap;
    private static byte[] backTileIndex;
    private static byte[] backAttrBytes;
    private static int backColumns;
    private static int backRows;
    private static final String[] backLayerPaths;
    static int[] sineTable;
    private static String[][] labelTable;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    private static byte[] skipBuffer;
    public static byte[][][] levelFrames;
    public static short[] frameIds;
    public static short[] frameTimers;
    public static int[][] frameOffsets;
    public static boolean finished;
    public static boolean skipRequested;
    static final int[] opcodeSizes;
    static final int leftQuickItemOffset;
    static final int rightQuickItemOffset;
    static final int endingSeenOffset;
    static final int maxSaveSize;
    static byte[] saveBuffer;
    static int keysHeld;
    static int keysPressed;
    static int keysDown;
    static int keysPrevDown;
    static int holdFrames;
    static int keysJustReleased;
    static int keysReleased;
    static int lastHeldKeys;
    static int framesSincePress;
    static int cheatIndex;
    static final int[] cheatSequence;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleSpeedY;
    static byte[] particleSpeedX;
    static boolean particlesActive;
    static int particleCount;
    public static Player musicPlayer;
    public static Player effectPlayer;
    public static boolean soundOn;
    private static int playingTrack;
    private static int resumeTrack;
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
    public static int missionTimeLimit;
    public static int subState;
    public static String currentLabel;
    public static int maxSubCursor;
    private static short[][] waveOffsets;
    static Image[] waveImages;
    static Font hudFont;
    public static int charWidth;
    public static int lineHeight;
    static int textPageStart;
    static boolean introActive;

    
    static {
        // Runs once, top to bottom, when the class is initialized. Several later assignments read
        // values set earlier in this block (array sizes, table rows, save offsets), so moving a
        // line can change lengths or indices without any error.
        int[][] startPath = { { 126, 185, 0 }, { 185, 192, 1 }, { 183, 147, 2 }, { 139, 124, 2 }, { 94, 137, 1 }, { 126, 185, 0 } };
        Game.initialMaxGauge = 60;
        // 50 ascending values run from 0 to 30000, then a single -1 is the last entry. It is the
        // only value out of ascending order.
        levelThresholds = new int[] { 0, 60, 90, 135, 200, 300, 500, 750, 1125, 1600, 1760, 1900, 2090, 2299, 2528, 2780, 3059, 3365, 3700, 4072, 4480, 4928, 5420, 6178, 6790, 7476, 8223, 9046, 9951, 10900, 11445, 12017, 12618, 13246, 13911, 14607, 15337, 16140, 16909, 17754, 18641, 19573, 20552, 21580, 22659, 23792, 24981, 26230, 27542, 30000, -1 };
        Game.skillPoints = 0;
        Game.deathCount = 0;
        Game.levels = new int[3];
        Game.progress = new int[3];
        Game.maxProgress = new int[3];
        progressCaps = new int[] { 0, 100, 300, 600, 1000, 1000, 1000 };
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
        Game.unlockThumbY = 125;
        Game.leftQuickItem = 6;
        Game.rightQuickItem = 6;
        Game.spendInterval = 5;
        Game.holdStartMillis = 0L;
        Game.nowMillis = 0L;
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
        Game.cat2Item1Owned = false;
        Game.cat2Item2Owned = false;
        Game.missionStarted = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Game.levelTotal = 10;
        Game.missionTextShown = false;
        // chapterFlags follows levelTotal, but missionStarted above is a fixed literal of 16 entries,
        // one per stage from 2 on. Changing levelTotal does not resize it.
        Game.chapterFlags = new int[Game.levelTotal];
        // Each of these four tables has 18 rows of 11 columns. Trees 0, 1 and 2 differ only in column 3
        // of the last three rows. In all four, column 0 is 1 only in row 0, and columns 9 and 10
        // are equal in every row.
        Game.skillTree0 = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 4, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 5, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 6, 1, 0, 0, -3, 0, 14, 14 } };
        Game.skillTree1 = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 7, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 8, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 9, 1, 0, 0, -3, 0, 14, 14 } };
        Game.skillTree2 = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 3, 10, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 15, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 3, 15, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 10, 1, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 11, 1, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 12, 1, 0, 0, -3, 0, 14, 14 } };
        Game.skillTree3 = new int[][] { { 1, -1, -1, 3, 5, 1, 0, 0, 0, 0, 0 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 0, 0 }, { 0, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 2, 2 }, { 0, -1, -1, 3, 5, 1, 1, 0, 11, 3, 3 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 4, 4 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 5, 5 }, { 0, -1, -1, 1, 1, 1, 1, 0, 0, 6, 6 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 7, 7 }, { 0, -1, -1, 1, 1, 1, 1, 0, 7, 8, 8 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 9, 9 }, { 0, -1, -1, 3, 10, 1, 1, 0, 0, 10, 10 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 11, 11 }, { 0, -1, -1, 3, 5, 1, 1, 0, 0, 12, 12 }, { 0, -1, -1, 1, 1, 0, 1, 0, 3, 13, 13 }, { 0, -1, -1, 3, 5, 0, 0, -11, 0, 4, 4 }, { 0, -1, -1, 3, 5, 0, 0, -7, 0, 9, 9 }, { 0, -1, -1, 2, 1, 0, 0, -3, 0, 14, 14 } };
        // This assigns the same array object, not a copy. Writing through skillCounts changes
        // Actor.SKILL_COUNTS as well.
        Game.skillCounts = Actor.SKILL_COUNTS;
        String[] comboPatterns = { "5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9" };
        Game.bossDefeated2 = false;
        Game.muteSfx = false;
        Game.tutorialActive = false;
        Game.stageRectRow = 0;
        Game.enemyRectRow = 0;
        Game.itemRectRow = 0;
        // These six values are read from rows stageRectRow, enemyRectRow and itemRectRow once, here. They depend on
        // those indices being set just above, and they are not refreshed when the indices change
        // later.
        Game.stageRectX = Actor.STAGE_RECTS[Game.stageRectRow][0];
        Game.enemyRectX = Actor.ENEMY_RECTS[Game.enemyRectRow][0];
        Game.itemRectX = Actor.ITEM_RECTS[Game.itemRectRow][0];
        Game.stageRectW = Actor.STAGE_RECTS[Game.stageRectRow][2];
        Game.enemyRectW = Actor.ENEMY_RECTS[Game.enemyRectRow][2];
        Game.itemRectW = Actor.ITEM_RECTS[Game.itemRectRow][2];
        Game.canContinue = true;
        Game.musicVolume2 = 1;
        stageMapTypes = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // The tile drawing reads the same per-stage type as stageTypes.
        stageTypes = stageMapTypes;
        // Every entry is -1 except stage 8's closing words (39, 40) and one run of 14 values
        // between 30 and 47 near the end. Any lookup must expect -1.
        Game.stageTextRanges = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 39, 40, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 30, 36, 45, 46, 47, 47, 37, 38, 41, 41, 42, 42, 44, 44, -1, -1, -1, -1 };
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
        Game.scrollDone = false;
        Game.congratsPage = 0;
        Game.endingSeen = false;
        Game.tipIndex = 0;
        Game.newTipPending = false;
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
        // -1 sits below the first valid index of the 8-slot cell arrays.
        Game.cellCount = -1;
        Game.hpColors = new int[][] { { 16557468, 15080715, 16406863, 16406863, 12195592, 12195592 }, { 16717623, 16735838, 16735838, 16735838, 16713235, 16713235 } };
        // Row 1 here and row 1 of mpColors hold identical values.
        Game.chargeColors = new int[][] { { 10549661, 1172492, 5176138, 5176138, 703240, 703240 }, { 45312, 65280, 65280, 65280, 45312, 309760 } };
        Game.mpColors = new int[][] { { 1551359, 4908543, 4908543, 4908543, 164039, 164039 }, { 45312, 65280, 65280, 65280, 45312, 309760 } };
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
        Game.bodyIndices = new int[400];
        Game.paletteIndices = new int[400];
        Game.pixelsOut = new int[400];
        // Every pool array below takes its length from objectCapacity, so it must be set first.
        // With 500 objects, objectBytes comes to 500 * 14 = 7000 bytes.
        Game.objectCapacity = 500;
        Game.objectPool = new Creature[Game.objectCapacity];
        Game.drawList = new Creature[Game.objectCapacity];
        Game.freeSlots = new int[Game.objectCapacity];
        Game.freeSlotCount = 0;
        // effectCapacity must be set before effectPool, which takes its length (10) from it.
        Game.effectCapacity = 10;
        Game.effectPool = new Creature[Game.effectCapacity];
        // 14 bytes of state per pooled object
        Game.objectBytes = new byte[Game.objectCapacity * 14];
        Game.objectFlags = new byte[Game.objectCapacity];
        Game.stagePaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20" };
        Game.spriteNeeded = new int[54];
        // These are the same paths as stagePaths at every index except 14, 15 and 17, which are
        // null. A lookup by index has to allow for those.
        backLayerPaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", null, null, "/19", null };
        Game.labelTable = new String[2][];
        // Five entries summing to 12, with entry 3 at 0.
        opcodeSizes = new int[] { 6, 2, 2, 0, 2 };
        // consecutive offsets into the save buffer; the last one is its size
        leftQuickItemOffset = 130 + Game.levelTotal;
        rightQuickItemOffset = leftQuickItemOffset + 1;
        endingSeenOffset = rightQuickItemOffset + 1;
        maxSaveSize = endingSeenOffset + 1;
        // With levelTotal at 10 the offsets are 140, 141 and 142, so saveBuffer holds 143 bytes
        // and its last valid index is 142.
        Game.saveBuffer = new byte[maxSaveSize];
        leftQuickItemSaveOffset = leftQuickItemOffset;
        rightQuickItemSaveOffset = rightQuickItemOffset;
        endingSeenSaveOffset = endingSeenOffset;
        Game.cheatIndex = 0;
        cheatSequence = new int[] { 2, 1, 1, 32 };
        // The particle arrays have 30 slots each, and particleCount starts at 20, within that
        // length.
        Game.particleX = new int[30];
        Game.particleY = new int[30];
        Game.particleSpeedY = new byte[30];
        Game.particleSpeedX = new byte[30];
        Game.particlesActive = false;
        Game.particleCount = 20;
        Game.soundOn = true;
        Game.resumeTrack = -1;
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
        Game.waveOffsets = new short[][] { { 84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1 }, { 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 }, { 45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 }, { 40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36 } };
        byte[][] buttonRects = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
    }
    public static int cameraPosX;
    public static int cameraY;
    public static int cameraGoalX;
    public static int cameraOverrideX;
    public static int cameraOverrideY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    static int cellUndo[] = new int[500];
    public static int sceneIndex;
    static int BOSS_BUF[][];
    static int BOSS_INFO_1[][];
    static int BOSS_INFO_4[][];
    private static int menuType;

    /**
     * 设置裁剪区域
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    private static void setClipRect(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    /**
     * 初始化
     *
     * @param midlet
     */
    Game(cMidlet midlet) {
        paused = false;
        random = new Random(System.currentTimeMillis());
        mode = 0;
        // -1 means there is no previous state yet.
        returnMode = -1;
        frameCounter = 0;
    }

    /**
     * 隐藏
     */
    protected final void hideNotify() {
        // Sound stops while hidden, and the run loop skips drawing while paused.
        paused = true;
        stopAllSounds();
    }

    /**
     * 显示
     */
    protected final void showNotify() {
        paused = false;
        // Modes 1, 9, 15 and 26 keep their frame count across hide/show. drawLogo (mode 1) runs
        // loading steps at fixed counts, so a reset there would repeat them.
        if (mode != 1 && mode != 9 && mode != 15 && mode != 26) {
            frameCounter = 0;
        }

        // Returning to any of these modes sends the game to state 14 with the cursor at 0, and the
        // interrupted mode becomes returnMode.
        if (mode == 8 || mode == 17 || mode == 37 || mode == 32 || mode == 33 || mode == 34 || mode == 35 || mode == 36 || mode == 47 || mode == 51 || mode == 38 || mode == 48) {
            cursorIndex = 0;
            changeState(14);
        } else if (mode == 18 || mode == 6 || mode == 3 || mode == 5 || mode == 30 || mode == 20 || mode == 2) {
            playSound(0, 0, -1);
        }
        if (mode == 14 && !confirmOpen) {
            cursorIndex = 0;
        }
        // Resumes the remembered track after a 3-frame delay, except in 14 and 17.
        if (resumeTrack >= 0 && mode != 14 && mode != 17) {
            pendingDelay = 3;
        }
        clearKeys();
    }

    /**
     * 绘制逻辑入口
     *
     * @param g
     */
    public final void paint(Graphics g) {
        try {
            // Drawing helpers use screenGraphics, which is valid only for the length of this call
            // and is cleared at its end, so they must be called only from within paint.
            screenGraphics = g;
            Creature.graphics = g;
            // Counts painted frames. changeState resets it to 0, so the first paint of a new state
            // sees 1, and per-state timings such as drawLogo's steps are measured in frames.
            frameCounter++;
            switch (mode) {
                case 0:
                    loadGame();
                    break;
                case 1:
                    drawLogo();
                    break;
                case 2:
                    drawTitleMenu();
                    break;
                case 3:
                    drawOptions();
                    break;

                case 5:
                    drawHelpPages();
                    break;
                case 6:
                    drawCredits();
                    break;
                case 8:
                    updateFrame();
                    break;
                case 9:
                    startGame();
                    break;
                case 12:
                case 13:
                    drawPlayfield();
                    drawRetryScreen();
                    break;

                case 14:
                    drawPlayfield();
                    drawPauseMenu();
                    break;

                case 15:
                    drawPlayfield();
                    drawStageComplete();
                    break;
                case 16:
                    drawPlayfield();
                    break;
                case 18:
                    drawIntro();
                    break;
                case 20:
                    drawStoryScroll();
                    break;
                case 21:
                    drawScreen();
                    break;
                case 23:
                    drawSoundQuestion();
                    break;
                case 24:
                    drawTransition();
                    break;
                case 25:
                    drawEndingScroll();
                    break;
                case 30:
                    drawNewGameQuestion();
                    break;
                case 31:
                    drawPlayfield();
                    drawMap();
                    break;
                case 32:
                    drawItemMenu();
                    break;
                case 33:
                    drawProgressScreen();
                    break;
                case 34:
                    drawSkillTree();
                    break;
                case 35:
                    drawStageSelect();
                    break;
                case 36:
                    drawStatusPanel();
                    break;
                case 37:
                    drawMissionList();
                    break;
                case 38:
                    drawShopMenu();
                    break;
                case 39:
                    drawUnlockList();
                    break;
                case 40:
                    drawPlayfield();
                    drawOverlay();
                    break;
                case 43:
                    handleOptionMenu();
                    break;
                case 44:
                    drawStageClear();
                    break;
                case 45:
                    drawGameOver();
                    break;
                case 47:
                    drawSelectScreen();
                    break;
                case 48:
                    drawSlotMenu();
                    break;
                case 49:
                    updateHelpPanel();
                    break;
                case 50:
                    drawNotAvailable();
                    break;
                case 51:
                    drawReplayList();
                    break;
                case 52:
                    drawEndingCredits();
                    break;
                case 53:
                    drawCongratulations();
                    break;
                case 54:
                    drawOptionsPanel();
                    break;
                case 55:
                    drawConfirmScreen();
                    break;
            }
            // The HUD and debug text are drawn after the state's screen so they stay on top.
            // Anchor 40 is RIGHT|BOTTOM and 24 is RIGHT|TOP.
            Hud.draw(screenGraphics);
            if (Creature.alertCount >= 1) {
                g.setColor(0xff8000);
                g.drawString("Num: " + Creature.entityCount, 240, 320, 40);
                g.drawString("DBG: " + Creature.alertCount, 240, 0, 24);
            }
            screenGraphics = null;
            updateKeyState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        painted = true;
    }

    /**
     * 根据关卡/模式播放规则音乐
     */
    public static final void playModeMusic() {
        // Chooses the background track from currentStage. Any stage not listed uses track 0.
        if (currentStage == 0) {
            playSound(0, 5, -1);
        } else if (currentStage == 1 || currentStage == 2 || currentStage == 5) {
            playSound(0, 1, -1);
        } else if (currentStage == 3) {
            playSound(0, 2, -1);
        } else if (currentStage == 4 || currentStage == 9) {
            playSound(0, 3, -1);
        } else if (currentStage == 6) {
            playSound(0, 0, -1);
        } else if (currentStage == 7) {
            playSound(0, 6, -1);
        } else if (currentStage == 8) {
            playSound(0, 4, -1);
        } else {
            playSound(0, 0, -1);
        }
    }

    /**
     * 跳转对应状态
     *
     * @param state
     */
    public static final void changeState(int state) {
        if (state == 12 || state == 13) {
            stopAllSounds();
            playTrack(0, 9, 1, true);
        } else if (state == 15) {
            stopAllSounds();
            playTrack(0, 8, 1, true);
        } else if ((state == 8 || state == 21) && mode == 9) {
            playModeMusic();
        } else if (state == 8 && returnMode == 17) {
            state = 17;
        }

        if (state == 6) {
            String credits = getString(0, 44);
            String version = cMidlet.instance.getAppProperty("MIDlet-Version");
            int pos = credits.indexOf("X.X.X");
            if (pos != -1) {
                // Puts the app's version in place of the 5-character placeholder, e.g. "v X.X.X"
                // with version 1.2.0 gives "v  1.2.0". The string table itself is changed, so
                // later visits find no placeholder. A missing property is concatenated as "null".
                labelTable[0][44] = credits.substring(0, pos) + " " + version + credits.substring(pos + 5);
            }
        }

        if (state == 2) {
            loadSplash();
            menuType = 0;
            cursorIndex = 0;
            if (menuSplash == null) {
                try {
                    menuSplash = Image.createImage("/spl1.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Moving between these menu screens keeps the current music. Coming from anywhere else
            // restarts track 0.
            switch (mode) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopAllSounds();
                    playSound(0, 0, -1);
                    break;
            }
        }

        if (state == 14 || state == 31) {
            // Saves tracks 1 to 5 in resumeTrack before silencing, so leaving 14 for 8 can
            // replay it.
            if (playingTrack >= 1 && playingTrack <= 5) {
                resumeTrack = playingTrack;
            }
            stopAllSounds();
            if (state == 14) {
                bgSprite.setAnim(18);
                bgSprite.posX = 120;
                bgSprite.posY = 160;
            }
        }
        if (state == 9) {
            clearPowerUps();
            titleImage = null;
            // Bit 9 of 0x200, so this is true only when currentStage is 9.
            if ((1L << currentStage & 0x200L) != 0L) {
                Creature.levelIndex = 0;
                startStage();
                Creature.maxCount = 10;
            }
        }
        hideHud = false;
        if (state == 21 || state == 13 || state == 12 || state == 17 || state == 16 || state == 28 || state == 31 || state == 15 || state == 14 || state == 40 || state == 43) {
            hideHud = true;
        }
        if (state == 8 && resumeTrack >= 0 && mode == 14) {
            playSound(0, resumeTrack, 1);
        }
        frameCounter = 0;
        // returnMode must take the old mode before mode is overwritten. Screens such as
        // drawCredits return through changeState(returnMode).
        returnMode = mode;
        previousState = mode;
        gameState = mode = state;
        clearKeys();
        pageOffset = 0;
        unlockRow = 0;
        // Every state change resets the paging, unlockRow and unlockThumbY values to these starting
        // values.
        unlockThumbY = 125;
        // The items (32), the shop (38) and the hub's slots (48) share the list cursor: each opens
        // at its first row.
        if (state == 32 || state == 38 || state == 48) {
            selectedIndex = 0;
            firstVisible = 0;
        }
        if (state == 21) {
            introActive = true;
            textPageStart = 0;
        }
    }

    /**
     * 程序主循环
     */
    public final void run() {
        setFullScreenMode(true);

        while (mode != 11) {
            frameStartMillis = clockTicks = System.currentTimeMillis(); //record time at beginning of frame

            if (!paused) {
                if (pendingDelay > 0) {
                    // Counts down one per unpaused frame and replays resumeTrack only on the
                    // frame it reaches zero; the value then drops to -1, so the outer check stops
                    // further plays. With the 3 set in showNotify, the track restarts on the third
                    // frame.
                    while (--pendingDelay == 0) {
                        playSound(0, resumeTrack, 1);
                    }
                }
                painted = false;

                repaint();
                // Waits for paint to finish the frame. paint sets painted even after catching an
                // exception, so a failing screen cannot stall this loop.
                while (painted != true) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }

            // 帧率限制：每帧至少约 83 毫秒
            elapsedTicks = System.currentTimeMillis() - clockTicks;
            // Frame cap: wait until at least 83 ms (0x53) have passed since the frame began, which
            // holds the loop near 12 frames per second; a frame that already took longer is not
            // delayed.
            while (elapsedTicks > 0 && elapsedTicks < 0x53) {
                Thread.yield();
                elapsedTicks = System.currentTimeMillis() - clockTicks;
            }

            if (mode == 8 && !isScriptRunning() && System.currentTimeMillis() > clockTicks) {
                // While in mode 8 with no active slot, real elapsed milliseconds are added to
                // powerUps[2] and taken off eventTime, so these follow wall time rather than frame
                // count.
                powerUps[2] += (int) (System.currentTimeMillis() - clockTicks);

                if (eventTime > 0) {
                    eventTime -= (int) (System.currentTimeMillis() - clockTicks);
                }
            }
        }
        // Mode 11 ends the loop and closes the application.
        cMidlet.instance.destroyApp(true);
    }

    /**
     * 恢复
     */
    public final void resume() {
        if (paused) {
            paused = false;
            setFullScreenMode(true);
        }
    }

    /**
     * 暂停
     */
    public final void pause() {
        paused = true;
    }

    /**
     * 发行商信息画面
     */
    private static void drawCredits() {
        screenGraphics.setClip(0, 0, 240, 320);

        fillScreen(0);

        drawColoredText(screenGraphics, 0xFFFFFF, getString(0, 7), 120, 30, 17);
        screenGraphics.setColor(-1);
        // Font size 8 is SIZE_SMALL for the block of text, and 16 (SIZE_LARGE) is restored
        // afterwards. Anchor 65 is HCENTER|BASELINE.
        screenGraphics.setFont(Font.getFont(0, 0, 8)); //(设置字体)
        screenGraphics.drawString("示例游戏中国地区独家发行", 120, 70, 17 + 48);
        screenGraphics.drawString("示例游戏是示例网旗下知名", 120, 90, 17 + 48);
        screenGraphics.drawString("手机游戏品牌", 120, 110, 17 + 48);
        screenGraphics.drawString("示例网(Nasdaq: EXMP)是中国", 120, 130, 17 + 48);
        screenGraphics.drawString("手机娱乐先锋门户和中国领先", 120, 150, 17 + 48);
        screenGraphics.drawString("的2.5G 无线增值服务提供商", 120, 170, 17 + 48);
        screenGraphics.drawString("网址:www.publisher.example", 120, 190, 17 + 48);
        screenGraphics.drawString("客服电话：010-00000000", 120, 210, 17 + 48);
        screenGraphics.drawString("邮箱：service@publisher.example", 120, 230, 17 + 48);
        // changeState(6) has put the version into string 44 for this screen.
        drawWrappedText(screenGraphics, 0xFFFFFF, getString(0, 44), 120, 250, 17, 230, 3);
        screenGraphics.setFont(Font.getFont(0, 0, 16)); //(设置字体)
        drawSoftKeyLabels(getString(0, 33), "");

        // The back key returns to the screen that opened this one.
        if (isHeld(131072)) {
            changeState(returnMode);
            cursorIndex = 0;
        }
    }

    /**
     * 重置相机
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraPosX = 0;
        cameraGoalY = 0;
        cameraGoalX = 0;
        cameraDeltaY = 0;
        cameraDeltaX = 0;
        cameraLocked = false;
        scrollBlock = -1;
        energy = 0;
        cameraLag = 0;
        // Snaps the camera onto playerObject, which must be non-null.
        updateCamera(CAMERA_SNAP);
    }

    /**
     * 更新相机
     *
     * @param cameraFlags 模式
     */
    public static final void updateCamera(int cameraFlags) {
        if ((cameraFlags & CAMERA_SNAP) != 0) {
            playerObject.computeHitBox();
            cameraTarget = playerObject;
            Creature.secondTarget = null;
            focusActor = null;
            cameraOverrideY = 0;
            cameraOverrideX = 0;
        }

        if (!cameraLocked) {
            boolean goalYFixed = false, goalXFixed = false, forceEaseX = false;
            if (focusActor != null && focusActor.attackBounds != null) {
                // Focus action 0 keeps the target at the offset given by the focus actor's
                // attackBounds corner and fixes both axes. Action 2 does this per axis: an offset
                // of 1 holds the previous goal on that axis, and an offset above 1 follows the
                // target at that offset.
                switch (focusActor.actionId) {
                    case 0:
                        cameraGoalX = cameraTarget.posX - (focusActor.attackBounds[2] - focusActor.posX);
                        cameraGoalY = cameraTarget.posY - (focusActor.attackBounds[3] - focusActor.posY);
                        forceEaseX = true;
                        goalYFixed = true;
                        goalXFixed = true;
                        break;

                    case 2:
                        int offX = focusActor.attackBounds[2] - focusActor.posX;
                        int offY = focusActor.attackBounds[3] - focusActor.posY;
                        if (offX == 1) {
                            goalXFixed = true;
                        } else if (offX > 1) {
                            cameraGoalX = cameraTarget.posX - offX;
                            goalXFixed = true;
                        }
                        if (offY == 1) {
                            goalYFixed = true;
                        } else if (offY > 1) {
                            cameraGoalY = cameraTarget.posY - offY;
                            goalYFixed = true;
                        }
                        break;
                }
            }
            if (cameraOverrideX != 0) {
                cameraGoalX = cameraOverrideX;
                cameraOverrideX = 0;
            } else if (!goalXFixed) {
                // When a second target is within 120 px, or within 240 px if it is
                // Creature.engagedBoss, the view is centred on their midpoint. For example, x
                // 300 and 500 give 400 - 120 = 280.
                if (Creature.secondTarget != null && (Math.abs(Creature.secondTarget.posX - cameraTarget.posX) < 120 || Creature.secondTarget == Creature.engagedBoss && Math.abs(Creature.secondTarget.posX - cameraTarget.posX) < 240)) {
                    cameraGoalX = (Creature.secondTarget.posX + cameraTarget.posX) / 2 - 120;
                } else if (cameraTarget.facingLeft) {
                    // Leaves more room in front of the target. Facing right at x 500 gives a goal
                    // of 440 (target 60 px from the left edge), and facing left gives 320 (target
                    // 180 px from the left edge).
                    cameraGoalX = cameraTarget.posX - 180;
                } else {
                    cameraGoalX = cameraTarget.posX - 60;
                }
            }
            if (cameraOverrideY != 0) {
                cameraGoalY = cameraOverrideY;
                cameraOverrideY = 0;
            } else if (!goalYFixed) {
                if (cameraTarget.alive) {
                    // An alive target sits 240 px below the top of the 320 px view. The bodyBox
                    // check below then keeps its box at least 40 px from the top and bottom edges.
                    cameraGoalY = cameraTarget.posY - 240;
                } else if (cameraTarget.downHeld) {
                    cameraGoalY = cameraTarget.posY - 80;
                }
                if (cameraTarget.bodyBox[1] < cameraGoalY + 40) {
                    cameraGoalY = cameraTarget.bodyBox[1] - 40;
                } else if (cameraTarget.bodyBox[3] > cameraGoalY + 320 - 40) {
                    cameraGoalY = cameraTarget.bodyBox[3] + 40 - 320;
                }
            }
            // Focus action 1 confines the view goal to the actor's bounds rectangle.
            if (focusActor != null && focusActor.bounds != null && focusActor.actionId == 1) {
                int minX = focusActor.bounds[0];
                int minY = focusActor.bounds[1];
                int maxX = focusActor.bounds[2];
                int maxY = focusActor.bounds[3];
                if (cameraGoalX < minX) {
                    cameraGoalX = minX;
                } else if (cameraGoalX + 240 > maxX) {
                    cameraGoalX = maxX - 240;
                }
                if (cameraGoalY < minY) {
                    cameraGoalY = minY;
                } else if (cameraGoalY + 320 > maxY) {
                    cameraGoalY = maxY - 320;
                }
            }

            if (cameraStuck && lastTargetMark != cameraTarget.xFixed && cameraTarget.xFixed < cameraPosX && cameraTarget.xFixed > cameraPosX + 240) {
                cameraStuck = false;
            }
            // cameraLag is the largest step per frame. It is 14 while the target's x is unchanged,
            // grows by 1 each frame of movement up to 28, and is fixed at 28 while cameraStuck is
            // set.
            if (cameraStuck) {
                cameraLag = 28;
            } else if (lastTargetMark != cameraTarget.xFixed) {
                if (cameraLag < 28) {
                    cameraLag++;
                }
            } else {
                cameraLag = 14;
            }

            lastTargetMark = cameraTarget.xFixed;
            // CAMERA_SNAP snaps straight to the goal and clears the min/max view limits. Otherwise the
            // view eases toward it.
            if ((cameraFlags & CAMERA_SNAP) != 0) {
                cameraPosX = cameraGoalX;
                cameraY = cameraGoalY;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing is skipped when the target has no x velocity, unless CAMERA_EASE_X, a
                // second target, focus action 0 or cameraStuck asks for it. Vertical easing runs
                // only while the target moves vertically.
                if (cameraTarget.velX == 0 && (cameraFlags & CAMERA_EASE_X) == 0 && Creature.secondTarget == null && !forceEaseX && !cameraStuck) {
                    cameraDeltaX = 0;
                } else {
                    cameraDeltaX = clampCamera(cameraGoalX - cameraPosX, cameraLag);
                }
                if (cameraTarget.velY != 0) {
                    cameraDeltaY = clampCamera(cameraGoalY - cameraY, cameraLag);
                } else {
                    cameraDeltaY = 0;
                }
                cameraPosX += cameraDeltaX;
                cameraY += cameraDeltaY;
            }
        }
        if (Creature.freezeCheat && Creature.freezeInput) {
            cameraPosX = cameraTarget.posX - 120;
            cameraY = cameraTarget.posY - 160;
        }
        // Map edges are applied first and the nonzero min/max limits after, so the limits win when
        // the two disagree.
        if (cameraPosX < 0) {
            cameraPosX = 0;
        } else if (cameraPosX > mapWidth - 240) {
            cameraPosX = mapWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 320) {
            cameraY = mapHeight - 320;
        }
        if (cameraMinX > 0 && cameraPosX < cameraMinX) {
            cameraPosX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraPosX > cameraMaxX - 240) {
            cameraPosX = cameraMaxX - 240;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }

        // 震屏：振幅逐帧递减，奇偶帧方向相反
        int i = shakeAmplitude;
        // Applied after all clamping, so a shake can carry the view past the map edge by up to its
        // amplitude. setShake(4) gives offsets +4, -3, +2, -1 across four frames.
        if (i > 0) {
            if ((shakeAmplitude & 1) != 0) {
                i = -i;
            }
            if (shakePositive) {
                cameraY += i;
            } else {
                cameraY += i;
            }
            shakeAmplitude--;
        }
        // Visible world rectangle as left, top, right, bottom.
        viewBounds[0] = cameraPosX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraPosX + 240;
        viewBounds[3] = cameraY + 320;
    }

    /**
     * 相机靠近目标（返回变化量）
     *
     * @param goalDistance
     * @param maxStep
     * @return
     */
    static final int clampCamera(int goalDistance, int maxStep) {
        // Moves half the remaining distance, capped at maxStep. For a distance of 100 with step 14
        // the result is 14, for 10 it is 5, and for 1 it is 0, because integer division truncates
        // toward zero.
        int v = goalDistance / 2;
        if (v > maxStep) {
            v = maxStep;
        } else if (v < -maxStep) {
            v = -maxStep;
        }
        return v;
    }

    /**
     * 设置相机
     *
     * @param newFocus
     */
    public static final void setFocus(Creature newFocus) {
        focusActor = newFocus;
        if (focusActor.actionId == 1) {
            // Bounds are in pixels and map cells are 20 px, so 400 becomes column 20. Each pass
            // marks the two columns on each side for rows top to bottom-1. Nothing is marked if
            // either side lies in column 0.
            int left = focusActor.bounds[0] / 20;
            int top = focusActor.bounds[1] / 20;
            int right = focusActor.bounds[2] / 20;
            int bottom = focusActor.bounds[3] / 20;
            if (left != 0 && right != 0) {
                for (int y = top; y < bottom; y++) {
                    setCollisionCell(left, y, 20);
                    setCollisionCell(left - 1, y, 20);
                    setCollisionCell(right, y, 20);
                    setCollisionCell(right + 1, y, 20);
                }
            }
        }
    }

    /**
     * 释放相机
     */
    public static final void releaseFocus() {
        // Only action 1 wrote marks in setFocus, so only it needs them undone.
        if (focusActor.actionId == 1) {
            restoreCollisionCells();
        }
        focusActor = null;
    }

    /**
     * 临时修改地图格，并把原值记入缓冲以便恢复
     *
     * @param x
     * @param y
     * @param cellCode
     */
    static final void setCollisionCell(int x, int y, int cellCode) {
        // Cell index is x + y * blockColumns, so with blockColumns 50, cell (3, 2) is 103. Indexes past
        // the end of the map are ignored.
        if ((x += y * blockColumns) >= collisionMap.length) {
            return;
        }
        // Stores the pair (old value, index) so it can be undone. Each mark takes two slots, so
        // cellUndo holds 250 marks until restoreCollisionCells empties it.
        cellUndo[++cellUndoTop] = collisionMap[x];
        cellUndo[++cellUndoTop] = x;
        collisionMap[x] = (byte) cellCode;
    }

    /**
     * 恢复被修改的地图格
     */
    static final void restoreCollisionCells() {
        // Pops pairs newest first, so a cell marked twice ends with the value it had before either
        // mark. cellUndoTop finishes back at -1.
        while (cellUndoTop > 0) {
            int x = cellUndo[cellUndoTop--];
            collisionMap[x] = (byte) cellUndo[cellUndoTop--];
        }
    }

    /**
     * 设置震动
     *
     * @param offset 偏移量
     */
    static final void setShake(int offset) {
        // The magnitude is the amplitude in pixels and the sign sets shakePositive.
        if (offset > 0) {
            shakeAmplitude = offset;
            shakePositive = true;
        } else {
            shakeAmplitude = -offset;
            shakePositive = false;
        }
    }

    private static void drawSoftKeyLabels(String l, String r) {
        int labelColor = 0xFFFFFF;
        drawSoftKeyLabelsColored(l, r, labelColor);
    }

    /**
     * 在屏幕底部两角绘制软键文字（r 在左下，l 在右下）
     */
    private static void drawSoftKeyLabelsColored(String l, String r, int labelColor) {
        final int fx[] = { 1, 239 };
        String strings[] = { l, r };
        String l2 = strings[0];
        String r2 = strings[1];
        if (r2 != null && r2 != "") {
            // Anchor 36 is LEFT|BOTTOM for the bottom-left label and 40 is RIGHT|BOTTOM for the
            // bottom-right one.
            drawColoredText(screenGraphics, labelColor, r2, fx[0], 319, 20 + 16 + 0); //36
        }
        if (l != null && l != "") {
            drawColoredText(screenGraphics, labelColor, l2, fx[1], 319, 24 + 16 + 0); //40
        }
    }

    /**
     * 绘制提示
     *
     * @param i18nId
     */
    private static void drawMessage(int i18nId) {
        screenGraphics.setColor(0x0);
        screenGraphics.fillRect(0, 0, 240, 320);
        String str = getString(0, i18nId);
        // Rough line count for centring. With charWidth 10, 23 characters fit in 230 px, so a
        // 50-character message counts as 4 lines and starts at 160 - 2 * lineHeight.
        int lines = 2 + str.length() / ((240 - 5 - 5) / charWidth);
        int y = ((320 / 2) - (lineHeight * (lines >> 1)));
        drawWrappedText(screenGraphics, 0xFFFFFF, str, 240 >> 1, y, 16 + 1, 240 - 5 - 5, 30);

        screenGraphics.setColor(0x0);
        // Blanks the bottom corners before the soft-key labels are drawn.
        screenGraphics.fillRect(0, 292, 55, 28);
        screenGraphics.fillRect(240 - 55, 292, 55, 28);
        drawSoftKeyLabels(getString(0, 29), getString(0, 28));
    }

    /**
     * 启动 Logo 画面，同时分帧加载资源
     *
     * @throws Exception
     */
    private static void drawLogo() throws Exception {
        int width = 240, height = 320;
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        try {
            if (firstLogo == null) {
                firstLogo = Image.createImage("/logo.png");
            }
            if (secondLogo == null) {
                secondLogo = Image.createImage("/logo1.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/spl.png");
            }
            if (menuSplash == null) {
                menuSplash = Image.createImage("/spl1.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        // Shows the first logo for 24 frames and the second after that. Loading is split across
        // frames 1, 16 and 31 so each paint stays short, and at frame 50 the logo images are
        // released before moving on to 23.
        if (frameCounter < 25) {
            screenGraphics.drawImage(firstLogo, width >> 1, height >> 1, 3);
        } else {
            screenGraphics.drawImage(secondLogo, width >> 1, height >> 1, 3);
        }
        if (frameCounter == 1) {
            saveGame(false);
            loadSineTable();
        } else if (frameCounter == 16) {
            loadStringTable(1);
            loadStringTable(0);
        } else if (frameCounter == 31) {
            fillPixelBuffer();
            allocateTables();
            initMenuItems();
        } else if (frameCounter >= 50) {
            firstLogo = null;
            secondLogo = null;
            changeState(23);
        }
        System.gc();
    }

    private static void loadSplash() {
        try {
            int i = 0;
            // Resource "/1" must stay open around loadSprite and be closed afterwards.
            openResource("/1");
            if (titleImage == null) {
                titleImage = Image.createImage(240, 320);
            }
            if (graphics == null) {
                graphics = titleImage.getGraphics();
            }

            activeSprite = loadSprite(i);
            activeSprite.configure(0, 0, -1, -1);
            Image img = activeSprite.moduleImages[0][0];
            graphics.drawImage(img, 0, 0, 0);
            titleImage = activeSprite.moduleImages[0][0];
            // Drops the sprite's own reference so that only titleImage keeps the frame.
            activeSprite.moduleImages[0][0] = null;
            activeSprite = null;
            System.gc();
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadImages() {
        try {
            openResource("/1");
            // mainMenuSprite and sprites[3] are built only once, but loadingBarSprite is rebuilt on
            // every call.
            if (mainMenuSprite == null) {
                mainMenuSprite = loadSprite(1);
                mainMenuSprite.configure(0, 0, -1, -1);
                mainMenuSprite.build();
            }
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3);
                sprites[3].configure(0, 0, -1, -1);
                sprites[3].build();
            }
            loadingBarSprite = loadSprite(2);
            loadingBarSprite.configure(0, 0, -1, -1);
            loadingBarSprite.build();
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates the tables that the save, the menus and the stages read, which nothing else
     * allocates, and joins the HUD's and tile drawing's names to the values the game keeps.
     */
    private static void allocateTables() {
        maxEnergyLevels = new int[3];
        upgradeLevels = new int[3];
        unitCounts = new int[SHOP_ITEMS.length];
        charge = new int[3];
        maxCharge = new int[] { 90, 90, 90 };
        charPower = new int[3];
        modeStack = new int[4];
        menuTypeStack = new int[4];
        cursorStack = new int[4];
        // Each stage draws its tiles with sprite 0 and its backdrop with sprite 1 of "/22", both
        // in the stage's own palette.
        stageSpriteIds = new byte[36];
        stagePaletteIds = new byte[36];
        for (int i = 0; i < 18; i++) {
            stageSpriteIds[i * 2 + 1] = 1;
            stagePaletteIds[i * 2] = stagePaletteIds[i * 2 + 1] = (byte) i;
        }
        hpBarColors = hpColors;
        mpBarColors = mpColors;
        chargeBarColors = chargeColors;
        maxGauge = initialMaxGauge;
        // The light streaks that drawWaves lays over stages 1 and 2.
        initWaveImages();
    }

    /**
     * The string ids of each menu's items, which handleInput acts on: 0 the main menu, 1 the pause
     * menu, 2 the stage list and 5 the item popup.
     */
    private static void initMenuItems() {
        menuItems = new int[][] { { 3, 40, 6, 7, 8 }, { 25, 40, 9, 6, 26, 0 }, { 5 }, {}, {}, { 75, 76 } };
        optionCount = 18;
    }

    // No mode enters 45, so it draws nothing.
    private static void drawGameOver() {
    }

    public static int previousState;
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
    static int[] maskAlpha = new int[7680];
    static Image maskImage;
    public static Creature mapSprite;
    public static Creature menuSprite;
    public static int level;
    public static int hp;
    public static int maxHp;
    public static int strength;
    public static int levelThreshold;
    // the saved energy values; a new game or a load copies them into energyLevels
    public static int[] maxEnergyLevels;
    public static int hintIndex;
    public static int lastHintIndex;
    public static int firstHintIndex;
    public static int hintTimer;
    public static int textWidth;
    public static int textHeight;
    private static int hudOffset;
    private static int treeScrollX;
    private static int treeOriginX;
    private static int fontCount;
    private static int[] fontWidths;
    private static int defaultProgress;
    public static int gold;
    private static Creature stageSprite;
    private static int[][] menuItems;
    static final int leftQuickItemSaveOffset;
    static final int rightQuickItemSaveOffset;
    static final int endingSeenSaveOffset;

    private static void drawIntro()
    {
        screenGraphics.setClip(0, 0, 240, 320);

        // Splash and sprite images are loaded on the first frame this screen draws.
        if (titleImage == null)
        {
            loadSplash();
        }

        if (sprites == null)
        {
            loadImages();
        }

        fillScreen(0x636363);
        screenGraphics.drawImage(titleImage, 0, 0, 0);

        // The prompt is visible on frames 6-9 of every 10, which makes it blink.
        if (frameCounter % 10 > 5)
        {
            drawOutlinedText(screenGraphics, "按5键继续", 120, 240, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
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
            int[] maskPixels = new int[24 * 320];
            maskImage.getRGB(maskPixels, 0, 24, 0, 0, 24, 320); // grabs the 24x320 pixel portion of the mask into maskPixels
            int[] maskColumn = new int[320]; // column of the picture

            for (int index1 = 0; index1 < 320; index1++)
            {
                maskColumn[index1] = maskPixels[index1 * 24]; // stores the first column of pixels of maskPixels onto maskColumn
            }
            maskImage = null; // remove from memory
            pixelBuffer = maskAlpha;
            for (int index = 0; index < 320; index++)
            {
                // alpha taken from the inverted brightness of the mask row
                final int alpha = (16777215 - (maskColumn[index] & 16777215)) << 24;

                for (int i2 = 0; i2 < 24; i2++)
                {
                    maskAlpha[index * 24 + i2] = alpha | 0; // it's black
                }
            }
            titleImage = null;
            changeState(2);
        }
    }

    private static void drawSoundQuestion()
    {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawColoredText(screenGraphics, 0xFFFFFF, getString(0, 37), 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeyLabels(getString(0, 29), getString(0, 28));

        // The right soft key (Cancel) turns sound off; the left (OK) turns it on and plays sound 0.
        if (isHeld(131072))
        {
            soundOn = false;
            changeState(18);
        }
        else if (isHeld(262144))
        {
            soundOn = true;
            changeState(18);
            playSound(0, 0, -1);
        }
    }

    private static void drawNewGameQuestion()
    {
        screenGraphics.setClip(0, 0, 240, 320);
        fillScreen(0);
        drawWhiteText(screenGraphics, getString(0, 274), 120, 100, Graphics.TOP | Graphics.HCENTER);

        drawSoftKeyLabels(getString(0, 29), getString(0, 28));

        if (isHeld(131072))
        {
            changeState(2);
        }
        else if (isHeld(262144))
        {
            // This choice resets and saves all game state before entering state 20.
            noSavedGame = false;
            initGameState();
            System.gc();
            changeState(20);
        }
    }

    private static void drawRetryScreen()
    {
        // 98304 sets bits 15 and 16, so stages 15 and 16 skip the stage sprite and switch state at
        // once; the shift binds tighter than &. stageTextRanges holds four values per stage, and the
        // last two are passed here.
        if ((1L << currentStage & 98304L) != 0L)
        {
            if (showText(3, 1, stageTextRanges[currentStage * 4 + 2], stageTextRanges[currentStage * 4 + 3]))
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

        drawSoftKeyLabels("", getString(0, 30));

        // 327712 is 65568 | 262144, the union of two key masks used elsewhere.
        if (isHeld(327712))
        {
            restartGame(true);
        }
    }

    private static void drawHelpPages()
    {
        if (previousState == 14)
        {
            fillScreen(0);
        }
        else
        {
            fillScreen(0);
        }

        // Only pages 2 and up get a title, which is string 209 + page.
        if (cursorIndex > 1)
        {
            drawText(screenGraphics, getString(0, 209 + cursorIndex), 120, 10, Graphics.TOP | Graphics.HCENTER);
        }

        // Pages 2-4 each list 13 strings at 20 px steps, from y 30 to y 270, above the page
        // counter at y 300.
        switch (cursorIndex)
        {
            case 0:
                drawWrappedText(screenGraphics, 0xFFFFFF, getString(0, 219), 120, 30, Graphics.TOP | Graphics.HCENTER, 230, 30);
                break;
            case 1:
                drawWrappedText(screenGraphics, 0xFFFFFF, getString(0, 220), 120, 30, Graphics.TOP | Graphics.HCENTER, 230, 30);
                break;
            case 2:
                int firstString = 221;
                int lastString = 233;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(screenGraphics, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 3:

                firstString = 234;
                lastString = 246;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(screenGraphics, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }

                break;
            case 4:

                firstString = 247;
                lastString = 259;

                for (int i = firstString; i <= lastString; i++)
                {
                    drawText(screenGraphics, getString(0, i), 120, 30 + 20 * (i - firstString), Graphics.TOP | Graphics.HCENTER);
                }

                break;
            case 5:
                drawWhiteText(screenGraphics, getString(0, 271), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                drawWhiteText(screenGraphics, getString(0, 272), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                drawWhiteText(screenGraphics, getString(0, 273), 120, 110, Graphics.TOP | Graphics.HCENTER);
                break;
        }

        drawWhiteText(screenGraphics, (cursorIndex + 1) + " / " + 8, 120, 300, Graphics.TOP | Graphics.HCENTER);

        drawSoftKeyLabels(getString(0, 33), getString(0, 31));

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

    private static void drawPauseMenu()
    {
        if (checkCheatSequence())
        {
            Creature.freezeCheat = !Creature.freezeCheat;
        }

        // Filled before the sprite is drawn so the black box sits behind it, and only once
        // animation 19 has finished.
        if (menuSprite.state == 19 && menuSprite.isAnimDone())
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(72, 100, 95, 120);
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

        if (confirmOpen)
        {
            drawMessage(27);
        }

        // Any held key restarts frameCounter.
        if (anyHeld())
        {
            frameCounter = 0;
        }

        if (!confirmOpen)
        {
            // While confirmOpen is set, the message replaces menu navigation, but handleInput(1) still
            // runs.
            handleMenuInput(menuItems[1].length);
        }

        handleInput(1);
    }

    private static void drawMap()
    {
        screenGraphics.setClip(0, 0, 240, 320);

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
                    // value. Entries 2 and 30 of frame 4 give the node map's scroll start and origin,
                    // with treeOriginX 124 to the right of the second.
                    int frameRecord = menuSprite.animation.frameOffsets[4] + 2;
                    int startScrollX = menuSprite.animation.frameModules[frameRecord << 2 | 1];
                    
                    frameRecord = menuSprite.animation.frameOffsets[4] + 30;
                    int originX = menuSprite.animation.frameModules[frameRecord << 2 | 1];
                    treeScrollX = startScrollX;
                    treeOriginX = originX + 124;
                    hudOffset = 0;
                    initTabData();
                    break;
                case 2:
                    changeState(33);
                    cursorIndex = 0;
                    spendInterval = 5;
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

            drawSoftKeyLabels(getString(0, 33), "");
        }
        else
        {
            drawSoftKeyLabels(getString(0, 33), getString(0, 34));
        }

        handleMenuInput(6);
    }

    public static final void levelUp()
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

        experience = 0;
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
        power = 0;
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

        cat2Item1Owned = false;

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

        experience = 0;
        levelThreshold = levelThresholds[level];
        // Coins restart from deathCount, not zero.
        coins = deathCount;

        for (int l = 0; l < 3; l++)
        {
            levels[l] = 1;
            progress[l] = 0;
            maxProgress[l] = progressCaps[levels[l]];
            maxEnergyLevels[l] = 100;

            energyLevels[l] = maxEnergyLevels[l];
        }

        // Only entry 0 of each of these three tables starts unlocked.
        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                skillTree0[index][0] = 1;
            }
            else
            {
                skillTree0[index][0] = 0;
            }
        }

        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                skillTree1[index][0] = 1;
            }
            else
            {
                skillTree1[index][0] = 0;
            }
        }

        for (int index = 0; index < 18; index++)
        {
            if (index == 0)
            {
                skillTree2[index][0] = 1;
            }
            else
            {
                skillTree2[index][0] = 0;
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

        stageRectRow = 0;
        enemyRectRow = 0;
        itemRectRow = 0;

        for (int i4 = 0; i4 < levelTotal; i4++)
        {
            chapterFlags[i4] = 0;
        }

        leftQuickItem = 6;
        rightQuickItem = 6;
        checkpoint = 0;
        endingSeen = false;

        // Writing at once makes saveBuffer match the reset values. The exception is byte 0, which
        // saveGameState never lowers.
        saveGameState();
        saveGame(true);
    }

    /**
     * Restores state from saveBuffer using the same byte offsets saveGameState writes: 0
     * facingCode, 1 level, 2-3 maxHp, 4 strength, 5-10 bonusPoints, 11 power, 12-13 experience, 14 gems,
     * 15-16 coins, 17-19 levels, 20-25 progress, 26-31 itemCounts, 32-87 the four skill trees,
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
        // Stored as one byte, so the mask recovers 0..255. levelUp caps strength, power and
        // gems at 255 to keep them in that range.
        strength = readByte(saveBuffer, 4) & 0xff;

        for (int index = 0; index < 6; index += 2)
        {
            bonusPoints[index / 2] = readShort(saveBuffer, 5 + index);
        }

        power = readByte(saveBuffer, 11) & 0xff;

        experience = readShort(saveBuffer, 12);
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
            maxProgress[index] = progressCaps[levels[index]];
        }

        for (int i1 = 0; i1 < 6; i1 += 2)
        {
            maxEnergyLevels[i1 / 2] = readShort(saveBuffer, 112 + i1);
            energyLevels[i1 / 2] = maxEnergyLevels[i1 / 2];
        }

        // skillCounts is reset from Actor.BASE_SKILL_COUNTS value by value before the counting loops
        // below. Without this reset, each load would add its counts on top of the previous load's.
        // Copying values rather than rows keeps the increments off the base table.
        for (int index = 0; index < 4; index++)
        {
            for (int i1 = 0; i1 < 3; i1++)
            {
                skillCounts[index][i1] = Actor.BASE_SKILL_COUNTS[index][i1];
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

        // Each entry whose column 0 is 1 adds one to skillCounts[table][type], with column 3 giving
        // type 0, 1 or 2; any other type counts nothing. Only column 0 comes from the save, so
        // column 3 must already hold its value.
        for (int index = 0; index < 18; index++)
        {
            skillTree0[index][0] = readByte(saveBuffer, 32 + index);

            if (skillTree0[index][0] == 1)
            {
                if (skillTree0[index][3] == 0)
                {
                    skillCounts[0][0]++;
                }
                else if (skillTree0[index][3] == 1)
                {
                    skillCounts[0][1]++;
                }
                else if (skillTree0[index][3] == 2)
                {
                    skillCounts[0][2]++;
                }
            }
        }

        for (int index = 0; index < 18; index++)
        {
            skillTree1[index][0] = readByte(saveBuffer, 50 + index);
            if (skillTree1[index][0] == 1)
            {
                if (skillTree1[index][3] == 0)
                {
                    skillCounts[1][0]++;
                }
                else if (skillTree1[index][3] == 1)
                {
                    skillCounts[1][1]++;
                }
                else if (skillTree1[index][3] == 2)
                {
                    skillCounts[1][2]++;
                }
            }
        }

        for (int index = 0; index < 18; index++)
        {
            skillTree2[index][0] = readByte(saveBuffer, 68 + index);
            if (skillTree2[index][0] == 1)
            {
                if (skillTree2[index][3] == 0)
                {
                    skillCounts[2][0]++;
                }
                else if (skillTree2[index][3] == 1)
                {
                    skillCounts[2][1]++;
                }
                else if (skillTree2[index][3] == 2)
                {
                    skillCounts[2][2]++;
                }
            }
        }

        for (int index = 0; index < 2; index++)
        {
            skillTree3[index][0] = readByte(saveBuffer, 86 + index);
            if (skillTree3[index][0] == 1)
            {
                if (skillTree3[index][3] == 0)
                {
                    skillCounts[3][0]++;
                }
                else if (skillTree3[index][3] == 1)
                {
                    skillCounts[3][1]++;
                }
                else if (skillTree3[index][3] == 2)
                {
                    skillCounts[3][2]++;
                }
            }
        }

        checkpoint = readByte(saveBuffer, 88);
        difficulty = readByte(saveBuffer, 89);
        canContinue = readByte(saveBuffer, 90) == 1;
        unlockRow = readByte(saveBuffer, 91);

        gold = readInt(saveBuffer, 92);
        hintShown = readByte(saveBuffer, 96) == 1;
        cat0Item0Owned = readByte(saveBuffer, 118) == 1;
        cat0Item1Owned = readByte(saveBuffer, 119) == 1;
        cat0Item2Owned = readByte(saveBuffer, 120) == 1;
        cat1Item0Owned = readByte(saveBuffer, 121) == 1;
        cat2Item1Owned = readByte(saveBuffer, 125) == 1;
        cat1Item1Owned = readByte(saveBuffer, 122) == 1;
        cat1Item2Owned = readByte(saveBuffer, 123) == 1;
        cat2Item0Owned = readByte(saveBuffer, 124) == 1;
        cat2Item2Owned = readByte(saveBuffer, 126) == 1;

        stageRectRow = readByte(saveBuffer, 127);
        enemyRectRow = readByte(saveBuffer, 128);
        itemRectRow = readByte(saveBuffer, 129);

        for (int index = 0; index < levelTotal; index++)
        {
            chapterFlags[index] = readByte(saveBuffer, 130 + index);
        }

        leftQuickItem = readByte(saveBuffer, leftQuickItemSaveOffset);
        rightQuickItem = readByte(saveBuffer, rightQuickItemSaveOffset);
        endingSeen = readByte(saveBuffer, endingSeenSaveOffset) == 1;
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
                playerObject.showTextAt(6 + hintIndex, playerObject.x, playerObject.y - 30); //show hint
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
        writeShort(saveBuffer, 12, (short) experience);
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
            writeByte(saveBuffer, 32 + index, skillTree0[index][0]);

        }

        for (int index = 0; index < 18; index++)
        {
            writeByte(saveBuffer, 50 + index, skillTree1[index][0]);

        }

        for (int index = 0; index < 18; index++)
        {
            writeByte(saveBuffer, 68 + index, skillTree2[index][0]);

        }

        for (int index = 0; index < 2; index++)
        {
            writeByte(saveBuffer, 86 + index, skillTree3[index][0]);
        }

        writeByte(saveBuffer, 88, checkpoint);
        writeByte(saveBuffer, 89, difficulty);
        writeByte(saveBuffer, 90, (canContinue ? 1 : 0));
        writeByte(saveBuffer, 91, unlockRow);

        writeInt(saveBuffer, 92, gold);
        writeByte(saveBuffer, 96, (hintShown ? 1 : 0));


        writeByte(saveBuffer, 118, (cat0Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 119, (cat0Item1Owned ? 1 : 0));
        writeByte(saveBuffer, 120, (cat0Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 121, (cat1Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 122, (cat1Item1Owned ? 1 : 0));
        writeByte(saveBuffer, 123, (cat1Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 124, (cat2Item0Owned ? 1 : 0));
        writeByte(saveBuffer, 125, (cat2Item1Owned ? 1 : 0));
        writeByte(saveBuffer, 126, (cat2Item2Owned ? 1 : 0));

        writeByte(saveBuffer, 127, stageRectRow);
        writeByte(saveBuffer, 128, enemyRectRow);
        writeByte(saveBuffer, 129, itemRectRow);

        for (int index = 0; index < levelTotal; index++)
        {
            writeByte(saveBuffer, 130 + index, chapterFlags[index]); // level selections
        }

        // These offsets are shared with loadGameState and must stay outside 130 .. 130 +
        // levelTotal - 1, where chapterFlags is stored.
        writeByte(saveBuffer, leftQuickItemSaveOffset, leftQuickItem);
        writeByte(saveBuffer, rightQuickItemSaveOffset, rightQuickItem);
        writeByte(saveBuffer, endingSeenSaveOffset, (endingSeen ? 1 : 0));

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
            // Digits '0'..'9' map to frames 15..24 of sprites[12].
            int frame = character - '0' + 15;

            int module = sprites[12].frameModules[sprites[12].frameOffsets[frame] << 2] & 255;

            // One- and two-digit strings are shifted right by 18 and 9 px. This lines them up with
            // three-digit strings when each digit is 9 px wide.
            if (text.length() == 2)
            {
                sprites[12].drawFrame(screenGraphics, frame, currentx + 9, currenty, 0, 0, 0);
            }
            else if (text.length() == 1)
            {
                sprites[12].drawFrame(screenGraphics, frame, currentx + 18, currenty, 0, 0, 0);
            }
            else
            {
                sprites[12].drawFrame(screenGraphics, frame, currentx, currenty, 0, 0, 0);
            }

            currentx += sprites[12].moduleWidths[module] & 255;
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

            int module = sprites[12].frameModules[sprites[12].frameOffsets[frame] << 2] & 255;
            length += sprites[12].moduleWidths[module] & 255;
        }

        if (length > textWidth)
        {
            textWidth = length;
        }
    }

    private static void drawBackLabel()
    {
        screenGraphics.setClip(0, 0, 240, 320);
        drawSoftKeyLabels(getString(0, 33), "");
    }
  public static Creature uiLayer;
  public static int scrollOffset;
  public static int firstVisible;
  public static int selectedIndex;

  /**
   * Draws a six-slot window, starting at firstVisible, over items laid out in rows of six. While
   * itemPopup is set, it shows the option popup for the selected item and handles only its keys.
   */
  private static void drawItemMenu() {
    int posX;
    int posY;
    String tempStr;
    screenGraphics.setColor(0);
    screenGraphics.fillRect(10, 118, 222, 105);
    uiLayer.animation.draw(screenGraphics, 6, 120, 160, 0, 0, 0);
    drawBackLabel();
    posX = 0;
    posY = 0;
    for (int i = 0; i < 6; i++) {
      // Slots with n outside 0..17 draw nothing. itemCounts needs 18 entries for the last row.
      int n = firstVisible + i;
      int fontColor = 16777215;
      if (n >= 0 && n <= 5) {
        // The x value reduces to 71 + 28 * i, e.g. i = 5 gives 211. The later rows subtract 168
        // and 336, six and twelve 28-px slots.
        sprites[21].draw(screenGraphics, n + 46, 71 - i + 29 * i, 139, 36, 0, 0);
        tempStr = new StringBuffer().append("").append(itemCounts[n]).toString();
        drawColoredText(screenGraphics, fontColor, tempStr, 84 + 28 * i, 155, 40);
        if (selectedIndex == n) {
          uiLayer.animation.draw(screenGraphics, 60, 84 + 28 * i, 155, 0, 0, 0);
        }
      } else if (n >= 6 && n <= 11) {
        sprites[21].draw(screenGraphics, n, -97 - i + 29 * i, 170, 36, 0, 0);
        tempStr = new StringBuffer().append("").append(itemCounts[n]).toString();
        drawColoredText(screenGraphics, fontColor, tempStr, -84 + 28 * i, 186, 40);
        if (selectedIndex == n) {
          uiLayer.animation.draw(screenGraphics, 60, -84 + 28 * i, 186, 0, 0, 0);
        }
      } else if (n >= 12 && n <= 17) {
        sprites[21].draw(screenGraphics, n, 71 - i - 336 + 29 * i, 201, 36, 0, 0);
        tempStr = new StringBuffer().append("").append(itemCounts[n]).toString();
        drawColoredText(screenGraphics, fontColor, tempStr, -252 + 28 * i, 217, 40);
        if (selectedIndex == n) {
          uiLayer.animation.draw(screenGraphics, 60, -252 + 28 * i, 217, 0, 0, 0);
        }
      }
    }
    drawWrappedText(screenGraphics, 65535, getString(0, 102 + selectedIndex), 120, 225, 17, 230, 4);
    if (itemPopup != null) {
      for (int i = 0; i < 6; i++) {
        int n = firstVisible + i;
        if (selectedIndex == n) {
          // Each group's popup anchor is fixed. Items 4-5, 10-11 and 16-17 sit 95 px left of the
          // group before them.
          if (n >= 0 && n <= 3) {
            uiLayer.animation.draw(screenGraphics, 27, 84 + 28 * i, 151, 40, 0, 0);
            // cursorIndex is shared with other screens (the progress screen leaves it at 2), so it
            // is reset before it indexes menuItems[5].
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, 120 + 28 * i, 148 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, 120 + 28 * i, 148 + j * 25, 3);
            }
          } else if (n >= 4 && n <= 5) {
            uiLayer.animation.draw(screenGraphics, 27, -11 + 28 * i, 151, 40, 0, 0);
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, 25 + 28 * i, 148 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, 25 + 28 * i, 148 + j * 25, 3);
            }
          } else if (n >= 6 && n <= 9) {
            uiLayer.animation.draw(screenGraphics, 27, -84 + 28 * i, 182, 40, 0, 0);
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, -48 + 28 * i, 179 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, -48 + 28 * i, 179 + j * 25, 3);
            }
          } else if (n >= 10 && n <= 11) {
            uiLayer.animation.draw(screenGraphics, 27, -179 + 28 * i, 182, 40, 0, 0);
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, -143 + 28 * i, 179 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, -143 + 28 * i, 179 + j * 25, 3);
            }
          } else if (n >= 12 && n <= 15) {
            uiLayer.animation.draw(screenGraphics, 27, -252 + 28 * i, 214, 40, 0, 0);
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, -216 + 28 * i, 211 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, -216 + 28 * i, 211 + j * 25, 3);
            }
          } else if (n >= 16 && n <= 17) {
            uiLayer.animation.draw(screenGraphics, 27, -347 + 28 * i, 214, 40, 0, 0);
            if (cursorIndex >= 2) {
              cursorIndex = 0;
            }
            for (int j = 0; j < menuItems[5].length; j++) {
              tempStr = getString(0, menuItems[5][j]);
              int textColor = 16777215;
              if (j == cursorIndex) {
                uiLayer.animation.draw(screenGraphics, 61, -311 + 28 * i, 211 + j * 25, 0, 0, 0);
              }
              drawColoredText(screenGraphics, textColor, tempStr, -311 + 28 * i, 211 + j * 25, 3);
            }
          }
        }
      }
      // Option 75 uses the item only if any remain. Option 76 records selectedIndex itself in
      // leftQuickItem (0-2) or rightQuickItem (3-5), then saves. Both close the popup.
      if (isHeld(65568)) {
        if (menuItems[5][cursorIndex] == 75) {
          if (itemCounts[selectedIndex] > 0) {
            useItem(selectedIndex);
          }
          itemPopup = null;
        } else if (menuItems[5][cursorIndex] == 76) {
          if (itemCounts[selectedIndex] > 0) {
            if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2) {
              leftQuickItem = selectedIndex;
            } else if (selectedIndex == 3 || selectedIndex == 4 || selectedIndex == 5) {
              rightQuickItem = selectedIndex;
            }
          }
          itemPopup = null;
          saveGameState();
          saveGame(true);
        }
      } else if (isHeld(131072)) {
        itemPopup = null;
      }
      // Returning here keeps the list navigation below from reacting to the same key while the
      // popup is open.
      handleMenuInput(2);
      return;
    }
    if (isHeld(4112)) {
      if (selectedIndex > 0) {
        selectedIndex--;
      }
      if (selectedIndex < firstVisible) {
        firstVisible--;
        scrollOffset -= 84 % 0 == 0 ? 84 / 0 : 84 / 0 + 1;
        // scrollOffset is kept within 125..209. The clamp also ends the frame early.
        if (scrollOffset < 125) {
          scrollOffset = 125;
          return;
        }
      }
    } else if (isHeld(8256)) {
      // Selection stops at index 5, so item descriptions read strings 102 to 107.
      if (selectedIndex < 5) {
        selectedIndex++;
      }
      if (selectedIndex - firstVisible >= 6) {
        firstVisible++;
        scrollOffset += 84 % 0 == 0 ? 84 / 0 : 84 / 0 + 1;
        if (scrollOffset > 209) {
          scrollOffset = 209;
          return;
        }
      }
    } else if (isHeld(65568)) {
      // Confirm opens the popup as a Creature anchored at (183, 100). The popup branch takes over
      // from the next frame.
      itemPopup = new Creature();
      itemPopup.animation = sprites[12];
      itemPopup.posX = 183;
      itemPopup.posY = 100;
      return;
    } else if (isHeld(131072)) {
      // Cancel puts cursorIndex and the player animation back to 0 before leaving.
      if (cursorIndex != 0) {
        cursorIndex = 0;
        playerSprite.setAnim(0);
      }
      changeState(31);
    }
  }

  /**
   * Three upgrade rows, each with level, progress text and bar. Holding confirm converts coins
   * into progress for the row under cursorIndex.
   */
  private static void drawProgressScreen() {
    drawBackLabel();
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 45, 225, 223);
    uiLayer.animation.draw(screenGraphics, 65, 120, 160, 0, 0, 0);
    // holdStartMillis is only stamped when zero, so nowMillis - holdStartMillis keeps growing across frames until
    // holdStartMillis is reset to 0.
    if (holdStartMillis == 0) {
      holdStartMillis = System.currentTimeMillis();
    }
    nowMillis = System.currentTimeMillis();
    String tempStr = getString(0, 285);
    drawColoredText(screenGraphics, 16777215, tempStr, 20, 105, 36);
    tempStr = new StringBuffer().append(getString(0, 152)).append(levels[0]).toString();
    drawColoredText(screenGraphics, 16711680, tempStr, 180, 105, 36);
    tempStr = new StringBuffer().append(progress[0]).append("/").append(maxProgress[0]).toString();
    drawColoredText(screenGraphics, 4260094, tempStr, 120, 105, 33);
    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(29, 109, 191, 12);
    screenGraphics.setColor(4260094);
    // Bar width scales progress into 190 px, e.g. 30/120 gives 47 px. maxProgress must be nonzero.
    screenGraphics.fillRect(30, 110, progress[0] * 190 / maxProgress[0], 10);
    tempStr = getString(0, 286);
    drawColoredText(screenGraphics, 16777215, tempStr, 20, 150, 36);
    tempStr = new StringBuffer().append(getString(0, 152)).append(levels[1]).toString();
    drawColoredText(screenGraphics, 16711680, tempStr, 180, 150, 36);
    tempStr = new StringBuffer().append(progress[1]).append("/").append(maxProgress[1]).toString();
    drawColoredText(screenGraphics, 4260094, tempStr, 120, 150, 33);
    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(29, 154, 191, 12);
    screenGraphics.setColor(4260094);
    screenGraphics.fillRect(30, 155, progress[1] * 190 / maxProgress[1], 10);
    tempStr = getString(0, 287);
    drawColoredText(screenGraphics, 16777215, tempStr, 20, 195, 36);
    tempStr = new StringBuffer().append(getString(0, 152)).append(levels[2]).toString();
    drawColoredText(screenGraphics, 16711680, tempStr, 180, 195, 36);
    tempStr = new StringBuffer().append(progress[2]).append("/").append(maxProgress[2]).toString();
    drawColoredText(screenGraphics, 4260094, tempStr, 120, 195, 33);
    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(29, 199, 191, 12);
    screenGraphics.setColor(4260094);
    screenGraphics.fillRect(30, 200, progress[2] * 190 / maxProgress[2], 10);
    screenGraphics.setColor(14737432);
    // Highlight rows start at 85 + 45 * cursorIndex (85, 130, 175), each 24 px above its bar, so
    // cursorIndex must stay in 0..2 here.
    screenGraphics.drawRect(11, cursorIndex * 45 + 85, 218, 44);
    screenGraphics.drawRect(12, cursorIndex * 45 + 85 + 1, 216, 42);
    tempStr = getString(0, 289);
    drawColoredText(screenGraphics, 16777215, tempStr, 45, 55, 17);
    tempStr = getString(0, 343);
    drawColoredText(screenGraphics, 65535, tempStr, 227, 66, 10);
    tempStr = getString(0, 155);
    drawColoredText(screenGraphics, 65535, tempStr, 44, 240, 20);
    tempStr = getString(0, 156);
    drawColoredText(screenGraphics, 65535, tempStr, 44, 220, 20);
    tempStr = new StringBuffer().append(coins).append("").toString();
    drawColoredText(screenGraphics, 16711680, tempStr, 154, 220, 20);
    // Cancel leaves with cursorIndex 2 and player animation 2, then picks the dialog animation
    // from characterIndex. Index 3 leaves it unchanged.
    if (isHeld(131072)) {
      if (cursorIndex != 2) {
        cursorIndex = 2;
        playerSprite.setAnim(2);
      }
      changeState(31);
      if (Creature.characterIndex == 0) {
        playerObject.setAnim(0);
      } else if (Creature.characterIndex == 1) {
        playerObject.setAnim(27);
      } else if (Creature.characterIndex == 2) {
        playerObject.setAnim(52);
      } else if (Creature.characterIndex == 3) {}
    } else if (isKeyDown(65568) && levels[cursorIndex] < 5 && coins > 0) {
      // Holding the key spends coins faster the longer it is held
      if (frameCounter % spendInterval == 0) {
        // Below 10 coins only one is spent, and at most 10 otherwise, so with coins > 0 checked
        // above the balance never goes negative. Coins spent always equal progress gained.
        if (coins < 10) {
          progress[cursorIndex]++;
          coins--;
        } else if (spendInterval == 3) {
          progress[cursorIndex] += 3;
          coins -= 3;
        } else if (spendInterval == 2) {
          progress[cursorIndex] += 5;
          coins -= 5;
        } else if (spendInterval == 1) {
          progress[cursorIndex] += 10;
          coins -= 10;
        } else {
          progress[cursorIndex]++;
          coins--;
        }
        if (spendInterval == 5) {
          spendInterval--;
        } else if (spendInterval == 4 && nowMillis - holdStartMillis > 1000) {
          spendInterval--;
        } else if (spendInterval == 3 && nowMillis - holdStartMillis > 3100) {
          spendInterval--;
        } else if (spendInterval == 2 && nowMillis - holdStartMillis > 4100) {
          spendInterval--;
        }
      }
      // Surplus progress past the cap is dropped on level-up. At level 5, progress stays full and
      // maxProgress is left unchanged. progressCaps is indexed by the new level (1 to 4), so it needs
      // at least five entries.
      if (progress[cursorIndex] > maxProgress[cursorIndex]) {
        levels[cursorIndex]++;
        defaultValues[cursorIndex] += 50;
        progress[cursorIndex] = maxProgress[cursorIndex];
        if (levels[cursorIndex] < 5) {
          progress[cursorIndex] = 0;
        }
        energyLevels[cursorIndex] = defaultValues[cursorIndex];
        if (levels[cursorIndex] < 5) {
          maxProgress[cursorIndex] = progressCaps[levels[cursorIndex]];
        }
        clearKeys();
      }
    }
    handleMenuInput(3);
    // Set after input, so the characterIndex test above reads the previous frame's cursorIndex,
    // not the 2 just assigned.
    Creature.characterIndex = cursorIndex;
  }
    public static int attackStat;
    private static int treeWidth;

    /**
     * Draws one tab of the node grid and handles its input in the same call. Each row of a tab is:
     * 0 owned flag, 1-2 position, 3 type, 4 value, 5-8 move steps per key, 9-10 prerequisite row
     * range.
     */
    private static void drawSkillTree() {
        if (treeScrollX < 0) {
            treeScrollX = 0;
        }
        // The lower clamp runs first, so if treeWidth - treeOriginX - 240 is negative, treeScrollX ends up at
        // that negative bound rather than 0.
        if (treeScrollX > treeWidth - treeOriginX - 240) {
            treeScrollX = treeWidth - treeOriginX - 240;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 46, 355 + -treeScrollX + -treeOriginX, 223);
        uiLayer.animation.drawFrame(screenGraphics, 4, -treeScrollX + -treeOriginX, 160, 0, 0, 0);
        for (int tile = 0; tile < 3; tile++) {
            if (treeScrollX == 0) {
                drawColoredText(screenGraphics, 65535, getString(0, 285 + tile), 60, 125 + 54 * tile, 36);
            }
            sprites[22].drawFrame(screenGraphics, 2, 35 + (-treeScrollX + -treeOriginX - 119), 100 + 55 * tile, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 27 + tile, 35 + (-treeScrollX + -treeOriginX - 119), 100 + 55 * tile, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 110, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 115, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 30 + tile, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 110, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 164, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 169, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 33 + tile, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 164, 0, 0, 0);
            sprites[22].drawFrame(screenGraphics, 2, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 218, 0, 0, 0);
            uiLayer.animation.drawFrame(screenGraphics, 20, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 223, 0, 0, 0);
            sprites[21].drawFrame(screenGraphics, 36 + tile, 163 + (-treeScrollX + -treeOriginX - 119) + 125 * tile, 218, 0, 0, 0);
        }
        for (int tile = 0; tile < 3; tile++) {
            skillTreeSprite.drawFrame(screenGraphics, tile, -treeScrollX + -treeOriginX, 170, 0, 0, 0);
        }
        int frame = frameCounter % 4;
        for (int cell = 0; cell < 18; cell++) {
            if (skillTree0[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 13, 0, skillTree0[cell][1] + -treeScrollX + -treeOriginX + 3, skillTree0[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        // Masking keeps the count in 0..255.
        int count0 = skillTreeSprite.actionFrameCounts[4] & 0xff;
        for (int item0 = 0; item0 < count0; item0++) {
            // Frame item0 is matched with row item0 + 1. drawingOwnedNode is true only while an owned
            // row's frame is drawn and is cleared straight after, so it never stays set past this
            // loop.
            if (skillTree0[item0 + 1][0] == 1) {
                drawingOwnedNode = true;
            }
            skillTreeSprite.drawFirstTabFrame(screenGraphics, 4, item0, -treeScrollX + -treeOriginX, 170, 0, 0, 0);
            drawingOwnedNode = false;
        }
        for (int cell = 0; cell < 18; cell++) {
            if (skillTree1[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 14, 0, skillTree1[cell][1] + -treeScrollX + -treeOriginX + 3, skillTree1[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        int count1 = skillTreeSprite.actionFrameCounts[5] & 0xff;
        for (int item1 = 0; item1 < count1; item1++) {
            if (skillTree1[item1 + 1][0] == 1) {
                drawingOwnedNode = true;
            }
            skillTreeSprite.drawSecondTabFrame(screenGraphics, 5, item1, -treeScrollX + -treeOriginX, 170, 0, 0, 0);
            drawingOwnedNode = false;
        }
        for (int cell = 0; cell < 18; cell++) {
            if (skillTree2[cell][0] == 1) {
                uiLayer.animation.drawActionFrame(screenGraphics, 15, 0, skillTree2[cell][1] + -treeScrollX + -treeOriginX + 3, skillTree2[cell][2] + 170 + 4, 0, 0, 0);
            }
        }
        int count2 = skillTreeSprite.actionFrameCounts[6] & 0xff;
        for (int item2 = 0; item2 < count2; item2++) {
            if (skillTree2[item2 + 1][0] == 1) {
                drawingOwnedNode = true;
            }
            skillTreeSprite.drawThirdTabFrame(screenGraphics, 6, item2, -treeScrollX + -treeOriginX, 170, 0, 0, 0);
            drawingOwnedNode = false;
        }
        // skillTab is used here as the tab index. Any value outside 0..3 leaves activeTabRows
        // as it was last set.
        switch (skillTab) {
            case 0:
                activeTabRows = skillTree0;
                break;
            case 1:
                activeTabRows = skillTree1;
                break;
            case 2:
                activeTabRows = skillTree2;
                break;
            case 3:
                activeTabRows = skillTree3;
                break;
            default:
                break;
        }
        // skillRow is the selected row in the active tab. frame cycles 0..3 with frameCounter to
        // animate the cursor.
        uiLayer.animation.drawActionFrame(screenGraphics, 12, frame, activeTabRows[skillRow][1] + -treeScrollX + -treeOriginX + 5, activeTabRows[skillRow][2] + 170 + 3, 0, 0, 0);
        String label = null;
        // Type 3 shows string 64 followed by the row's value. Types 4 to 12 map to strings 65 to
        // 73, that is 61 + type, so type 7 shows string 68. Other types leave label null.
        if (activeTabRows[skillRow][3] == 3) {
            label = new StringBuffer().append(getString(0, 64)).append(" ").append(activeTabRows[skillRow][4]).toString();
        } else if (activeTabRows[skillRow][3] == 4) {
            label = getString(0, 65);
        } else if (activeTabRows[skillRow][3] == 5) {
            label = getString(0, 66);
        } else if (activeTabRows[skillRow][3] == 6) {
            label = getString(0, 67);
        } else if (activeTabRows[skillRow][3] == 7) {
            label = getString(0, 68);
        } else if (activeTabRows[skillRow][3] == 8) {
            label = getString(0, 69);
        } else if (activeTabRows[skillRow][3] == 9) {
            label = getString(0, 70);
        } else if (activeTabRows[skillRow][3] == 10) {
            label = getString(0, 71);
        } else if (activeTabRows[skillRow][3] == 11) {
            label = getString(0, 72);
        } else if (activeTabRows[skillRow][3] == 12) {
            label = getString(0, 73);
        }
        // The two layouts depend on whether the tab is scrolled. At treeScrollX 0 everything sits 15 px
        // further right and the extra headers are drawn.
        if (treeScrollX == 0) {
            drawColoredText(screenGraphics, 65535, getString(0, 154), 238, 260, 40);
            drawColoredText(screenGraphics, 65535, label, 170, 55, 17);
            drawColoredText(screenGraphics, 65535, getString(0, 157), 20, 260, 36);
            drawColoredText(screenGraphics, 16711680, new StringBuffer().append(skillPoints).append("").toString(), 92, 260, 36);
            drawColoredText(screenGraphics, 16777215, getString(0, 288), 48, 55, 17);
        } else {
            drawColoredText(screenGraphics, 65535, getString(0, 154), 223, 260, 40);
            drawColoredText(screenGraphics, 65535, getString(0, 157), 5, 260, 36);
            drawColoredText(screenGraphics, 16711680, new StringBuffer().append(skillPoints).append("").toString(), 77, 260, 36);
            drawColoredText(screenGraphics, 65535, label, 120, 55, 17);
        }
        // Rows 15 to 17 of each tab set the matching owned flag. The flags are only ever raised
        // here, and tab 3 sets none.
        switch (skillTab) {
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
                    cat2Item1Owned = true;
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
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 0, 110, 0, 0, 0);
        }
        if (!cat0Item1Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 125, 110, 0, 0, 0);
        }
        if (!cat0Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 250, 110, 0, 0, 0);
        }
        if (!cat1Item0Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 0, 164, 0, 0, 0);
        }
        if (!cat1Item1Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 125, 164, 0, 0, 0);
        }
        if (!cat1Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 250, 164, 0, 0, 0);
        }
        if (!cat2Item0Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 0, 218, 0, 0, 0);
        }
        if (!cat2Item1Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 125, 218, 0, 0, 0);
        }
        if (!cat2Item2Owned) {
            sprites[21].drawFrame(screenGraphics, 45, 163 + (-treeScrollX + -treeOriginX - 119) + 250, 218, 0, 0, 0);
        }
        // Columns 5, 7 and 8 are added to the selected row and column 6 is subtracted, so each row
        // defines its own neighbours. No bounds are checked here.
        if (isHeld(8256)) {
            skillRow += activeTabRows[skillRow][5];
            if (activeTabRows[skillRow][1] + -treeScrollX + -treeOriginX + 5 > 240) {
                // This overshoots on purpose; the clamp at the top of the next call pulls treeScrollX
                // back to treeWidth - treeOriginX - 240.
                treeScrollX = (treeWidth - treeOriginX) * 2;
            }
        } else if (isHeld(4112)) {
            skillRow -= activeTabRows[skillRow][6];
            if (activeTabRows[skillRow][1] + -treeScrollX + -treeOriginX + 5 < 5) {
                treeScrollX = 0;
            }
        } else if (isHeld(16388)) {
            skillRow += activeTabRows[skillRow][7];
        } else if (isHeld(33024)) {
            skillRow += activeTabRows[skillRow][8];
        } else if (isHeld(1024)) {
            // This key cycles tabs 0, 1, 2 and back to 0, so tab 3 is never reached from it.
            if (skillTab == 0) {
                skillTab = 1;
            } else if (skillTab == 1) {
                skillTab = 2;
            } else if (skillTab == 2) {
                skillTab = 0;
            }
            // Changing tab resets both the selection and the scroll.
            skillRow = 0;
            treeScrollX = 0;
        } else if (isHeld(65568) && skillPoints > 0) {
            if (activeTabRows[skillRow][0] == 0) {
                // An entry can only be taken if one of its prerequisite rows is already owned
                int found = 0;
                // The prerequisite range in columns 9 and 10 is inclusive on both ends. If column
                // 9 exceeds column 10, the loop never runs and the row can never be taken.
                for (int idx = activeTabRows[skillRow][9]; idx <= activeTabRows[skillRow][10]; idx++) {
                    if (activeTabRows[idx][0] == 1) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    activeTabRows[skillRow][0] = 1;
                    skillPoints--;
                    // Type 3 adds the row's value to the current tab's bonusPoints, but tab 3 gets
                    // nothing. Types 0 to 2 increment skillCounts[tab][type].
                    if (activeTabRows[skillRow][3] == 3) {
                        if (skillTab == 0) {
                            bonusPoints[0] += activeTabRows[skillRow][4];
                        } else if (skillTab == 1) {
                            bonusPoints[1] += activeTabRows[skillRow][4];
                        } else if (skillTab == 2) {
                            bonusPoints[2] += activeTabRows[skillRow][4];
                        }
                    } else if (activeTabRows[skillRow][3] == 0) {
                        skillCounts[skillTab][0]++;
                    } else if (activeTabRows[skillRow][3] == 1) {
                        skillCounts[skillTab][1]++;
                    } else if (activeTabRows[skillRow][3] == 2) {
                        skillCounts[skillTab][2]++;
                    }
                }
            }
        } else if (isHeld(131072)) {
            changeState(31);
        }
        drawBackLabel();
    }

    /**
     * Dialog with two choices held in gems, 0 or 1. Confirm either goes to state 55 or returns to
     * state 31 with cursor 5.
     */
    private static void drawSelectScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 72, 224, 196);
        uiLayer.animation.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
        // An image exists only for stages 0 to 4. For every flagged stage, missionTextShown is decided
        // again, so the last flagged stage wins.
        for (int stage = 0; stage < 10; stage++) {
            if (missionStarted[stage] == 1) {
                switch (stage) {
                    case 0:
                        screenGraphics.drawImage(missionImage1, 12, 132, 0);
                        break;
                    case 1:
                        screenGraphics.drawImage(missionImage2, 12, 132, 0);
                        break;
                    case 2:
                        screenGraphics.drawImage(missionImage3, 12, 132, 0);
                        break;
                    case 3:
                        screenGraphics.drawImage(missionImage4, 12, 132, 0);
                        break;
                    case 4:
                        screenGraphics.drawImage(missionImage5, 12, 132, 0);
                        break;
                    default:
                        break;
                }
                if (missionStarted[stage] == 1) {
                    if (stage < 6) {
                        missionTextShown = true;
                        drawWrappedText(screenGraphics, 16777215, getString(0, 315 + stage), 128, 130, 0, 100, 6);
                        drawWrappedText(screenGraphics, 16777215, getString(0, 324 + stage), 120, 83, 17, 230, 6);
                    } else {
                        missionTextShown = false;
                    }
                }
            }
        }
        // missionTextShown is not reset at the start of the call. If no stage is flagged, it keeps its
        // value from earlier.
        if (!missionTextShown) {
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
        drawBackLabel();
    }

    private static void drawConfirmScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(8, 72, 224, 196);
        uiLayer.animation.drawFrame(screenGraphics, 126, 120, 160, 0, 0, 0);
        drawWrappedText(screenGraphics, 16777215, getString(0, 305), 120, 83, 17, 230, 6);
        drawSoftKeyLabels(getString(0, 33), getString(0, 28));
        // The return skips the back-key check, so confirm and back cannot both act in the same
        // call.
        if (isHeld(262144)) {
            currentStage = 0;
            // A mission given up leaves no goal behind.
            eventMode = 0;
            eventLimit = -1;
            eventStep = -1;
            missionTimeLimit = -1;
            eventTime = -1;
            System.gc();
            changeState(9);
            keepCounters = true;
            releaseAll();
            loadSplash();
            resetState();
            return;
        }
        if (isHeld(131072)) {
            cursorIndex = 5;
            playerSprite.setAnim(5);
            changeState(31);
        }
    }

    private static void initTabData() {
        skillRow = 0;
        // Opening the screen always starts on tab 0 with row 0 selected.
        skillTab = 0;
        // Node positions are copied from the tree animation only on first use
        if (skillTree0[0][1] == -1) {
            for (int row = 0; row < 18; row++) {
                // Shift binds looser than the addition, so this is (start + row) * 4: each frame
                // record is four ints, with x at +1 and y at +2. With start 10 and row 3, base is
                // 52 and the reads are 53 and 54.
                int base = skillTreeSprite.actionFrameStarts[0] + row << 2;
                skillTree0[row][1] = skillTreeSprite.frameData[base + 1];
                skillTree0[row][2] = skillTreeSprite.frameData[base + 2];
            }
            for (int row = 0; row < 18; row++) {
                int base = skillTreeSprite.actionFrameStarts[1] + row << 2;
                skillTree1[row][1] = skillTreeSprite.frameData[base + 1];
                skillTree1[row][2] = skillTreeSprite.frameData[base + 2];
            }
            for (int row = 0; row < 18; row++) {
                int base = skillTreeSprite.actionFrameStarts[2] + row << 2;
                skillTree2[row][1] = skillTreeSprite.frameData[base + 1];
                skillTree2[row][2] = skillTreeSprite.frameData[base + 2];
            }
            // skillTree3 takes only two positions from the tree animation.
            for (int row = 0; row < 2; row++) {
                int base = skillTreeSprite.actionFrameStarts[3] + row << 2;
                skillTree3[row][1] = skillTreeSprite.frameData[base + 1];
                skillTree3[row][2] = skillTreeSprite.frameData[base + 2];
            }
        }
    }

    /**
     * Finds the cell holding 2 in the 4x5 layout and stores its index as row * 5 + col; row 2, col
     * 3 gives 13. The last match wins, and if there is none, stageMapCell keeps its previous value.
     */
    private static void loadLevelLayout() {
        stageLayout = Actor.stageLayouts[currentStage];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                if (stageLayout[row][col] == 2) {
                    stageMapCell = row * 5 + col;
                }
            }
        }
    }

    private static void drawStageSelect() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(12, 84, 217, 170);
        uiLayer.animation.drawFrame(screenGraphics, 57, 120, 160, 3, 0, 0);
        drawBackLabel();
        uiLayer.animation.drawFrame(screenGraphics, 114 + currentStage, 25, 91, 0, 0, 0);
        // stageMapCell splits back into row (/ 5) and column (% 5), with 41 px per column. For 13
        // the x is 25 + rowOffsets[2][0] + 123 - 29.
        uiLayer.animation.drawFrame(screenGraphics, 124, 25 + Actor.rowOffsets[stageMapCell / 5][0] + stageMapCell % 5 * 41 - 29, 91 + Actor.rowOffsets[stageMapCell / 5][1] + 7, 0, 0, 0);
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
        drawNumber(screenGraphics, shownLevel, 60, 222, 0);
        drawColoredText(screenGraphics, 16777215, getString(0, 152), 20, 213, 0);
        drawNumber(screenGraphics, attackStat, 159, 92, 0);
        uiLayer.animation.drawFrame(screenGraphics, 59, 188, 100, 3, 0, 0);
        drawNumber(screenGraphics, defenseStat, 192, 92, 0);
        uiLayer.animation.drawFrame(screenGraphics, 59, 188, 128, 3, 0, 0);
        screenGraphics.setColor(14200896);
        screenGraphics.drawRect(157, 139, 59, 17);
        screenGraphics.setColor(16776174);
        // The bar width scales experience against expNeeded onto 58 px, so experience 25 of 50 fills 29 px.
        expNeeded = levelThreshold;
        screenGraphics.fillRect(158, 140, experience * 58 / expNeeded, 16);
        // At a shownLevel of 50, string 153 is shown in place of the experience number.
        if (shownLevel != 50) {
            drawNumber(screenGraphics, experience, 190, 148, 1);
        } else if (shownLevel == 50) {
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
  public  static int          releasedKeys;
  /**
   * There is one entry per upgrade slot, 0..2, and each purchased tier adds 5.
   */
  public  static int          upgradeLevels[];
  /**
   * Per-item counts, capped at 10 by the purchase check.
   */
  public  static int          unitCounts[];
  public  static boolean      showingHeader;
  public  static boolean      showingDialog;
  /**
   * Set by a release while the dialog shows. A further release then closes the dialog.
   */
  public  static boolean      dialogArmed;
  
  /**
   * The current tier of each slot, 0..9, where 9 means fully upgraded.
   */
  static int slot0Index;
  static int slot1Index;
  static int slot2Index;
  /**
   * Column 0 and column 2 of the slot's current tier row, refreshed each drawSlotMenu call.
   */
  static int slot0Item;
  static int slot1Item;
  static int slot2Item;
  static int slot0Cost;
  static int slot1Cost;
  static int slot2Cost;

  
  /* GRAPHICS */
  public static final void drawShopMenu() {
    int i = 0;
    int j = 6;
    // k alternates 0 and 1, changing every 3 frames, and picks the frame of the two blinking
    // arrows.
    int k = frameCounter / 3 % 2;
    if(showingHeader) {
      i = 8;
      j = 8;
    }
    else {
      // The backdrop and the two title strings are drawn only outside header mode.
      screenGraphics.setColor(0);
      screenGraphics.fillRect(8, 38, 225, 230);
      uiLayer.animation.drawFrame(screenGraphics,
                66, 120, 160, 0, 0, 0);
      drawColoredText(screenGraphics, 0xffffff, (new StringBuffer()).append(getString(0,290)).append("").toString(), 90, 50, 0);
      drawColoredText(screenGraphics, 0xffffff, (new StringBuffer()).append(getString(0,291)).append("").toString(), 90, 70, 0);
    }
    for(int l = 0; l < 4; l++) {
      // The shop table is read from offset i: rows 0..5 normally, rows 8..15 when showingHeader.
      // In header mode SHOP_ITEMS and unitCounts need at least 16 entries.
      int shopRow = (i + firstVisible) + l;
      int rowColor = 0xffff;
      if(selectedIndex == firstVisible + l) {
        rowColor = 0xffffff;
        // The highlight y reduces to 133 + 32 * l, which is 17 below the row text at 116 + 32 * l.
        // This matches the fixed 133/165/197 in drawSlotMenu.
        uiLayer.animation.drawFrame(screenGraphics,
                  70, 38, 190 + l * 32 + 8 - 65, 0, 0, 0);
      }
      // Later checks override earlier ones. The colour goes from default 0xffff, to white when
      // selected, to red when unaffordable, to grey at 10 units, so a maxed item shows grey even
      // if unaffordable.
      if(coins < Actor.SHOP_ITEMS[shopRow][2])
        rowColor = 0xff0000;
      if(unitCounts[shopRow] == 10)
        rowColor = 0x636363;
      int shopItemId = Actor.SHOP_ITEMS[shopRow][0];
      int itemPrice = Actor.SHOP_ITEMS[shopRow][2];
      int unitsOwned = unitCounts[shopRow];
      sprites[21].drawFrame(screenGraphics, shopItemId + 19 + 27, 25, 116 + 32 * l, 0, 0, 0);
      drawColoredText(screenGraphics, rowColor, getString(0, Actor.SHOP_ITEMS[shopRow][1] - 80 + 22 + 80), 40, 116 + 32 * l, 6);
      uiLayer.animation.drawFrame(screenGraphics,
                 69, 155, 116 + 32 * l, 0, 0, 0);
      drawColoredText(screenGraphics, rowColor, (new StringBuffer()).append(itemPrice).append("").toString(), 178, 116 + 32 * l, 3);
      drawColoredText(screenGraphics, rowColor, (new StringBuffer()).append("(").append(unitsOwned).append(")").toString(), 210, 116 + 32 * l, 3);
    }
    drawWrappedText(screenGraphics, 0xffff, getString(0, Actor.SHOP_ITEMS[i + selectedIndex][1]), 50, 238, 17, 230, 4);
    drawColoredText(screenGraphics, 0xff7a2d, (new StringBuffer()).append("").append(coins).toString(), 170, 247, 3);
    uiLayer.animation.drawAnimFrame(screenGraphics, 6, k, 215, 100, 0, 0, 0);
    uiLayer.animation.drawAnimFrame(screenGraphics, 7, k, 215, 225, 0, 0, 0);
    if(showingDialog) {
      if(dialogArmed && wasReleased(327712)) {
        showingDialog = false;
        dialogArmed = false;
        return;
      }
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 130, 239, 59);
      screenGraphics.setColor(0xffffff);
      screenGraphics.drawRect(0, 130, 239, 59);
      drawColoredText(screenGraphics, 0xffffff, getString(0, 167), 120, 150, 3);
      drawColoredText(screenGraphics, 0xffffff, getString(0, 168), 120, 170, 3);
      drawSoftKeyLabels(getString(0, 33), "");
      if(wasReleased(327712))
        dialogArmed = true;
    } else {
      drawSoftKeyLabels(getString(0, 33), "");
      // move selection up
      if(isHeld(16388)) {
        if(selectedIndex > 0)
          selectedIndex--;
        // The window follows the selection one row at a time. firstVisible never goes above
        // selectedIndex.
        if(selectedIndex < firstVisible) {
          firstVisible--;
          // Step size is the ceiling of 84 / (j - 4), and 84 is the span of the 125..209 clamp. j
          // - 4 is the number of rows beyond the four visible ones. For j = 6 that is 84 / 2 = 42,
          // so two steps reach 125 to 209. For j = 8 it is 84 / 4 = 21. This would divide by zero
          // if j were 4.
          scrollOffset -= 84 % (j - 4) == 0 ? 84 / (j - 4) : 84 / (j - 4) + 1;
          if(scrollOffset < 125) {
            scrollOffset = 125;
            return;
          }
        }
      }
      else
      // move selection down
      if(isHeld(33024)) {
        // There is no wrap here, unlike drawSlotMenu. Selection stops at j - 1, and the list
        // scrolls once the selection leaves the 4-row window.
        if(selectedIndex < j - 1)
          selectedIndex++;
        if(selectedIndex - firstVisible >= 4) {
          firstVisible++;
          scrollOffset += 84 % (j - 4) == 0 ? 84 / (j - 4) : 84 / (j - 4) + 1;
          if(scrollOffset > 209) {
            scrollOffset = 209;
            return;
          }
        }
      }
      else
      // buy the selected item
      if(isHeld(65568)) {
        // The purchase indexes unitCounts through column 0 of the shop row. The drawing loop
        // indexes it by the row number.
        int buyRow = selectedIndex + i;
        int buyItemId = Actor.SHOP_ITEMS[buyRow][0];
        int buyPrice = Actor.SHOP_ITEMS[buyRow][2];
        if(coins >= buyPrice) {
          if(unitCounts[buyItemId] <= 9) {
            coins -= buyPrice;
            unitCounts[buyItemId]++;
          } else {
            showingDialog = true;
          }
        } else {
          showingDialog = true;
        }
      } else
      // leave the shop
      if(isHeld(131072)) {
        // Progress is saved before the state changes. showingHeader decides whether to go to state
        // 14 or state 8.
        saveGameState();
        saveGame(true);
        if(showingHeader)
          changeState(14);
        else
          changeState(8);
      }
    }
  }

  
  public static final void drawSlotMenu() {
    int i = 0;
    int k = frameCounter / 3 % 2;
    int l = 0;
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 38, 225, 230);
    uiLayer.animation.drawFrame(screenGraphics,
                        2, 120, 160, 0, 0, 0);
    drawColoredText(screenGraphics, 0xffffff, (new StringBuffer()).append(getString(0,290)).append("").toString(), 90, 50, 0);
    drawColoredText(screenGraphics, 0xffffff, (new StringBuffer()).append(getString(0,291)).append("").toString(), 90, 70, 0);
    if(selectedIndex == 0) {
      // The highlight y is 133 + 32 * selectedIndex, the same spacing as the shop rows.
      uiLayer.animation.drawFrame(screenGraphics,
                  70, 38, 133, 0, 0, 0);
    } else
    if(selectedIndex == 1) {
      uiLayer.animation.drawFrame(screenGraphics,
                  70, 38, 165, 0, 0, 0);
    } else
    if(selectedIndex == 2)
      uiLayer.animation.drawFrame(screenGraphics,
                  70, 38, 197, 0, 0, 0);
    // Tiers 0..8 can be bought. Each purchase costs column 2 of the row, adds 5 to the slot's
    // upgradeLevels entry and advances the tier. This switch runs on every call, before the dialog
    // check below.
    switch(slot0Index) {
      case 0:
        // Item and cost are cached before the tier advances. For the rest of the call the text
        // shows the tier just bought, and the next call shows the new tier.
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 1:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 2:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 3:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 4:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 5:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 6:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 7:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 8:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          coins -= Actor.SLOT0_UPGRADES[slot0Index][2];
          upgradeLevels[0] += 5;
          slot0Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT0_UPGRADES[slot0Index][2] && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
      case 9:
        slot0Item = Actor.SLOT0_UPGRADES[slot0Index][0];
        slot0Cost = Actor.SLOT0_UPGRADES[slot0Index][2];
        // Tier 9 is the last one. It is shown but never sold, and pressing buy on it only opens
        // the dialog. The index never passes 9, because only cases 0..8 increment it.
        if(isHeld(65568) && selectedIndex == 0) {
          showingDialog = true;
        }
        break;
    }
    switch(slot1Index) {
      case 0:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 1:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 2:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 3:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 4:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 5:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 6:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 7:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 8:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          coins -= Actor.SLOT1_UPGRADES[slot1Index][2];
          upgradeLevels[1] += 5;
          slot1Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT1_UPGRADES[slot1Index][2] && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
      case 9:
        slot1Item = Actor.SLOT1_UPGRADES[slot1Index][0];
        slot1Cost = Actor.SLOT1_UPGRADES[slot1Index][2];
        if(isHeld(65568) && selectedIndex == 1) {
          showingDialog = true;
        }
        break;
    }
    switch(slot2Index) {
      case 0:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 1:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 2:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 3:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 4:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 5:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 6:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 7:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 8:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && coins >= Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          coins -= Actor.SLOT2_UPGRADES[slot2Index][2];
          upgradeLevels[2] += 5;
          slot2Index++;
        } else if(isHeld(65568) && coins < Actor.SLOT2_UPGRADES[slot2Index][2] && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
      case 9:
        slot2Item = Actor.SLOT2_UPGRADES[slot2Index][0];
        slot2Cost = Actor.SLOT2_UPGRADES[slot2Index][2];
        if(isHeld(65568) && selectedIndex == 2) {
          showingDialog = true;
        }
        break;
    }
    for(int i1 = 0; i1 < 3; i1++) {
      int slotColor = 0xffff;
      // Row lookups by slot index need the index to stay within 0..9. Row 9 is read directly to
      // detect the final tier.
      if(coins < Actor.SLOT0_UPGRADES[slot0Index][2])
        slotColor = 0xff0000;
      // A slot whose cached item equals the tier-9 item is drawn grey, overriding the red "can't
      // afford" colour.
      if(slot0Item == Actor.SLOT0_UPGRADES[9][0])
        slotColor = 0x636363;
      // The icon frame is 27 + row and the price-frame sprite is drawn at each row's y. The slot
      // texts use fixed y values of 116, 148 and 180, so they do not depend on i1.
      sprites[21].drawFrame(screenGraphics, i1 + 8 + 19, 25, 116 + 32 * i1, 0, 0, 0);
      uiLayer.animation.drawFrame(screenGraphics,
                 69, 155, 116 + 32 * i1, 0, 0, 0);
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append("").append(slot0Cost).toString(), 185, 116, 3);
      // The label is a fixed string per slot (347, 348, 349) with the item value appended.
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append(getString(0, 347)).append(slot0Item).toString(), 40, 116, 6);
      slotColor = 0xffff;
      if(coins < Actor.SLOT1_UPGRADES[slot1Index][2])
        slotColor = 0xff0000;
      if(slot1Item == Actor.SLOT1_UPGRADES[9][0])
        slotColor = 0x636363;
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append("").append(slot1Cost).toString(), 185, 148, 3);
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append(getString(0, 348)).append(slot1Item).toString(), 40, 148, 6);
      slotColor = 0xffff;
      if(coins < Actor.SLOT2_UPGRADES[slot2Index][2])
        slotColor = 0xff0000;
      if(slot2Item == Actor.SLOT2_UPGRADES[9][0])
        slotColor = 0x636363;
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append("").append(slot2Cost).toString(), 185, 180, 3);
      drawColoredText(screenGraphics, slotColor, (new StringBuffer()).append(getString(0, 349)).append(slot2Item).toString(), 40, 180, 6);
    }
    // Descriptions are strings 344..346, one per slot, chosen by selectedIndex.
    drawWrappedText(screenGraphics, 0xffff, getString(0, 344 + selectedIndex), 50, 238, 17, 230, 4);
    drawColoredText(screenGraphics, 0xff7a2d, (new StringBuffer()).append("").append(coins).toString(), 170, 247, 3);
    uiLayer.animation.drawAnimFrame(screenGraphics, 6, k, 215, 100, 0, 0, 0);
    uiLayer.animation.drawAnimFrame(screenGraphics, 7, k, 215, 225, 0, 0, 0);
    if(showingDialog) {
      if(dialogArmed && wasReleased(327712)) {
        showingDialog = false;
        dialogArmed = false;
        return;
      }
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 130, 239, 59);
      screenGraphics.setColor(0xffffff);
      screenGraphics.drawRect(0, 130, 239, 59);
      drawColoredText(screenGraphics, 0xffffff, getString(0, 167), 120, 150, 3);
      drawColoredText(screenGraphics, 0xffffff, getString(0, 168), 120, 170, 3);
      drawSoftKeyLabels(getString(0, 33), "");
      if(wasReleased(327712))
        dialogArmed = true;
    } else {
      drawSoftKeyLabels(getString(0, 33), "");
      // Selection wraps over the three slots: up from 0 goes to 2, and down from 2 goes to 0.
      if(isHeld(16388)) {
        if(selectedIndex > 0)
          selectedIndex--;
        else
          selectedIndex = 2;
      }
      else if(isHeld(33024)) {
        if(selectedIndex < 2)
          selectedIndex++;
        else
          selectedIndex = 0;
      }
      // purchases are handled by the switches above
      else if(isHeld(65568)) {}
      else if(isHeld(131072)) {
        saveGameState();
        saveGame(true);
        if(showingHeader)
          changeState(14);
        else
          changeState(8);
      }
    }
  }
    public static int defenseBase;
    private static boolean replayAllowed;
    public static int replayEntryCount = 4;
    private static Creature activeMenu;
    private static int[] tileHistory;
    private static boolean logoVisible;

    static final void drawUnlockList() {
        drawColoredText(Game.screenGraphics, 0x0, getString(0, 74), 40, 87, 33);
        drawColoredText(Game.screenGraphics, 0x0, getString(0, 164), 175, 87, 33);
        for (int j = 0; j < 5; j++) {
            int k = pageOffset + j;
            int l = 0;
            // unlockRow holds the selected row index here, and the selected row is drawn in
            // white.
            if (unlockRow == pageOffset + j) {
                l = 0xffffff;
            }
            int unlockPrice;
            int nameId;
            unlockPrice = 0;
            nameId = UNLOCK_ROWS[k][1];
            unlockPrice = UNLOCK_ROWS[k][2];
            drawColoredText(Game.screenGraphics, l, getString(0, nameId), 40, 116 + 29 * j, 33);
            drawColoredText(Game.screenGraphics, l, new StringBuffer().append(unlockPrice).append(getString(0, 166)).toString(), 175, 116 + 29 * j, 33);
        }
        // The description string is picked by the selected row, counting from string 175.
        drawWrappedText(Game.screenGraphics, 0xff0000, getString(0, 175 + unlockRow), 120, 235, 17, 230, 4);
        sprites[12].draw(Game.screenGraphics, 95, 215, 100, 0, 0, 0);
        sprites[12].draw(Game.screenGraphics, 96, 211, unlockThumbY, 0, 0, 0);
        int rowCount = UNLOCK_ROWS.length;
        // confirmOpen marks the confirm step. The first select key sets it. Then 0x40000 commits to
        // state 41, and 0x20000 backs out to state 39. Both of those clear it.
        if (confirmOpen) {
            // Rows whose first column is 28, 29, 31 or 32 have a requirement on canContinue,
            // difficulty (50), or musicVolume2 (2 or 4). Message 181 is shown while that
            // requirement is unmet, and 182 otherwise.
            if ((UNLOCK_ROWS[unlockRow][0] == 28 && !canContinue) || (UNLOCK_ROWS[unlockRow][0] == 29 && difficulty < 50) || (UNLOCK_ROWS[unlockRow][0] == 31 && musicVolume2 < 2) || (UNLOCK_ROWS[unlockRow][0] == 32 && musicVolume2 < 4)) {
                drawMessage(181);
            } else {
                drawMessage(182);
            }
            if (isHeld(0x40000)) {
                confirmOpen = false;
                changeState(41);
            } else if (isHeld(0x20000)) {
                confirmOpen = false;
                changeState(39);
            }
        } else {
            drawSoftKeyLabels(getString(0, 33), "");
            if (isHeld(0x4004)) {
                if (unlockRow > 0) {
                    unlockRow--;
                }
                if (unlockRow < pageOffset) {
                    pageOffset--;
                    // scroll bar step: 84 pixels spread over the hidden rows, rounded up
                    unlockThumbY -= 84 % (rowCount - 5) != 0 ? (84 / (rowCount - 5)) + 1 : (84 / (rowCount - 5));
                    if (unlockThumbY < 125) {
                        unlockThumbY = 125;
                        return;
                    }
                }
            } else if (isHeld(0x8100)) {
                if (unlockRow < rowCount - 1) {
                    unlockRow++;
                }
                if ((unlockRow - pageOffset) >= 5) {
                    pageOffset++;
                    // This is only reached when the list has more than 5 rows, because otherwise
                    // the selection can never get 5 below pageOffset. So rowCount - 5 is never zero
                    // here. With 10 rows the step is 84 / 5 = 16 remainder 4, which rounds up to
                    // 17. With 12 rows it is exactly 12.
                    unlockThumbY += 84 % (rowCount - 5) != 0 ? (84 / (rowCount - 5)) + 1 : (84 / (rowCount - 5));
                    // The thumb runs from 125 to 209, the same 84 pixels the step is derived from.
                    // The rounded-up step can overshoot, so it is clamped.
                    if (unlockThumbY > 209) {
                        unlockThumbY = 209;
                    }
                }
            } else if (isHeld(0x10020)) {
                confirmOpen = true;
            } else if (isHeld(0x20000)) {
                changeState(8);
            }
        }
    }

    private static void drawObjects() {
        setClipRect(0, 0, 240, 320);
        // The draw list is rebuilt from empty every frame. drawList must have room for every
        // pooled object and effect plus playerObject.
        drawCount = 0;
        for (int j = 0; j < objectCount; j++) {
            if (objectPool[j] != null) {
                Creature c1;
                if ((c1 = objectPool[j]).isInView() || (c1.flags & 0x10) != 0 || (c1.flags & 0x100) != 0) {
                    // On stages whose stageMapTypes entry is 3, objects whose fireMode is not -1 are
                    // left out of the draw list.
                    if (stageMapTypes[currentStage] == 3 && objectPool[j].fireMode != -1) {
                        continue;
                    }
                    insertSorted(c1);
                } else if (c1 == Creature.engagedBoss) {
                    Creature.engagedBoss.releaseLinked();
                    Creature.engagedBoss = null;
                }
            }
        }
        if (isScriptRunning()) {
            for (int l = 0; l < effectCount; l++) {
                if (effectPool[l] != null) {
                    Creature c2;
                    if ((c2 = effectPool[l]).isInView() && (c2.flags & 0x80) == 0) {
                        insertSorted(c2);
                    }
                }
            }
        }
        if ((playerObject.flags & 0x80) == 0) {
            insertSorted(playerObject);
        }
        for (int i1 = 0; i1 < drawCount; i1++) {
            Creature c3;
            // The carried object is drawn before its holder and the attached one after it. This
            // way they stack around the holder whatever their own y.
            if ((c3 = drawList[i1]).carried != null) {
                c3.carried.updateAndRender();
            }
            c3.updateAndRender();
            if (c3.attached != null && c3.attached.isInView() && (c3.attached.flags & 0x80) == 0) {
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
        for (j = 0; j < drawCount && (drawList[j]).posY < c.posY; j++) {
        }
        for (int k = drawCount; k > j; k--) {
            drawList[k] = drawList[k - 1];
        }
        drawList[j] = c;
        drawCount++;
    }

    private static void updateObjects() {
        playerObject.updatePhysics();
        if (playerObject.linked != null) {
            playerObject.linked.updatePhysics();
        }
        if (playerObject.attached != null) {
            playerObject.attached.updatePhysics();
        }
        Creature.hitSoundPlayed = false;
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
        if (isScriptRunning()) {
            advanceScripts();
        } else if (currentStage != 0) {
            updateObjects();
        }
        if (skipRequested) {
            // A skip drains every queued event within one frame, before the event state is reset.
            while (isScriptRunning()) {
                advanceScripts();
            }
            skipRequested = false;
            resetScripts();
        }
        drawPlayfield();
        if (isHeld(0x20000)) {
            Game.cursorIndex = 0;
            changeState(14);
        } else if (isHeld(0x40000) && currentStage != 0) {
            Game.cursorIndex = 0;
            menuSelection = 0;
            changeState(31);
            if (playerSprite == null) {
                mapSprite = playerSprite = new Creature();
                playerSprite.animation = uiLayer.animation;
            }
            playerSprite.setAnim(10);
            playerSprite.posX = 120;
            playerSprite.posY = 160;
        }
        updateCamera(CAMERA_FOLLOW);
    }

    private static void drawPlayfield() {
        if (currentStage == 0) {
            drawHubMenu();
            return;
        }
        // Each energy value regains 1 when clockTicks (ms) % 35 == 0, and never rises above its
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
        if (Creature.isPlayerDead()) {
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.fillRect(0, 0, 240, 320);
        } else {
            // Multiplying before dividing keeps the scaled camera position exact. For example,
            // cameraPosX = 100 with backColumns 33 and blockColumns 53 gives 100 * 20 / 40 = 50.
            updateVisibleTiles(cameraPosX * (backColumns - 13) / (blockColumns - 13), cameraY * (backRows - 17) / (blockRows - 17));
            if (currentStage != 0) {
                drawBottomLayer(cameraPosX, cameraY);
            }
        }
        drawObjects();
        drawOverlay();
        if (!isScriptRunning() && mode != 21) {
            drawHud();
        }
        drawLetterbox();
        if (isScriptRunning()) {
            drawSoftKeyLabels(getString(0, 36), "");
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

    private static void drawHubMenu() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
        if (!hideHud) {
            drawSoftKeyLabels("", getString(0, 32));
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
                    Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
                    showingHeader = false;
                    changeState(48);
                    break;
                case 1:
                    Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
                    showingHeader = false;
                    changeState(38);
                    break;
                case 2:
                    cursorIndex = 0;
                    Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
                    subState = 0;
                    changeState(37);
                    handleEvent(0, 7, -1, 1);
                    break;
                case 3:
                    Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
                    changeState(50);
                    break;
                case 4:
                    cursorIndex = 0;
                    changeState(51);
                    break;
            }
        }
    }

    private static void drawReplayList() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.drawImage(hubBackground, 0, 0, 0);
        if (!endingSeen) {
            replayEntryCount = 5;
        } else if (endingSeen) {
            replayEntryCount = 6;
        }
        if (mode != 14) {
            // replayEntryCount is the number of chapter entries: 5, or 6 once endingSeen is set.
            for (int j = 0; j < replayEntryCount; j++) {
                if (cursorIndex == j) {
                    // replayAllowed records whether the highlighted chapter is unlocked. It is only
                    // refreshed while the list is drawn, so in mode 14 it keeps its last value.
                    if (chapterFlags[j] == 1) {
                        replayAllowed = true;
                    } else if (chapterFlags[j] != 1) {
                        replayAllowed = false;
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
                cursorIndex = replayEntryCount - 1;
            }
        } else if (isHeld(0x8100) && mode != 14) {
            if (cursorIndex < (replayEntryCount - 1)) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
        } else if (!replayAllowed || (!isHeld(0x10020) && !isHeld(0x40000)) || mode == 14) {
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
                    hubBackground = null;
                    break;

                case 1:
                    currentStage = 3;
                    System.gc();
                    changeState(9);
                    hubBackground = null;
                    break;

                case 2:
                    currentStage = 4;
                    System.gc();
                    changeState(9);
                    hubBackground = null;
                    break;

                case 3:
                    currentStage = 5;
                    System.gc();
                    changeState(9);
                    hubBackground = null;
                    break;

                case 4:
                    currentStage = 6;
                    System.gc();
                    changeState(9);
                    hubBackground = null;
                    break;

                // The sixth entry leads to stage 9 instead of continuing the 2 to 6 sequence.
                case 5:
                    currentStage = 9;
                    System.gc();
                    changeState(9);
                    hubBackground = null;
                    break;
            }
            keepCounters = true;
            releaseAll();
            loadSplash();
            stopAllSounds();
        }
        drawSoftKeyLabels(getString(0, 33), getString(0, 34));
    }

    private static void drawNotAvailable() {
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(10, 72, 225, 130);
        (uiLayer.animation).draw(Game.screenGraphics, 113, 120, 160, 0, 0, 0);
        drawColoredText(Game.screenGraphics, 0xffffff, getString(1, 172), 120, 160, 33);
        if (isHeld(0x20000)) {
            cursorIndex = 3;
            changeState(8);
        }
        drawSoftKeyLabels(getString(0, 33), "");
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

    private static void drawStageComplete() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        boolean autoAdvance = false;
        if (extraSprite == null) {
            extraSprite = new Creature();
            extraSprite.animation = sprites[53];
        }
        int j = 0;
        for (int l = 0; l < 10; l++) {
            if (missionStarted[l] == 1) {
                switch (l) {
                    case 0:
                        Game.screenGraphics.drawImage(missionImage1, 120, 160, 3);
                        break;
                    case 1:
                        Game.screenGraphics.drawImage(missionImage2, 120, 160, 3);
                        break;
                    case 2:
                        Game.screenGraphics.drawImage(missionImage3, 120, 160, 3);
                        break;
                    case 3:
                        Game.screenGraphics.drawImage(missionImage4, 120, 160, 3);
                        break;
                    case 4:
                        Game.screenGraphics.drawImage(missionImage5, 120, 160, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        // Indexing missionStarted[currentStage - 2] relies on the stage being 2 or higher whenever it
        // is neither 1 nor 7.
        if (currentStage != 7 && currentStage != 1 && missionStarted[currentStage - 2] == 1) {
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
                autoAdvance = true;
            }
        } else if ((1L << currentStage & 0x18000L) != 0L) {
            autoAdvance = true;
        } else if ((currentStage != 1 && missionStarted[currentStage - 2] == 1) && currentStage != 7) {
            activeMenu.setAnim(0);
        }
        if ((1L << currentStage & 0x18000L) == 0L && !autoAdvance && currentStage != 1 && missionStarted[currentStage - 2] == 1 && currentStage != 7) {
            activeMenu.draw(0, 0);
            activeMenu.advanceFrame();
        }
        drawSoftKeyLabels("", getString(0, 30));
        if (currentStage != 1) {
            // autoAdvance means the stage moves on without waiting for a key. Stage 9 returns to stage 0
            // instead of following nextStage, and checkpoint is only counted on the nextStage
            // path.
            if (isHeld(0x50020) || autoAdvance) {
                // A mission started from the list (missionStarted) is done: the list greys it out and
                // the chapter screen may replay it.
                if (missionStarted[currentStage - 2] == 1) {
                    chapterFlags[currentStage - 2] = 1;
                }
                if ((1L << currentStage & 0x200L) != 0L) {
                    currentStage = 0;
                } else {
                    checkpoint++;
                    currentStage = nextStage[currentStage];
                }
                eventMode = 0;
                eventLimit = -1;
                eventStep = -1;
                missionTimeLimit = -1;
                eventTime = -1;
                activeMenu.frameIndex = 0;
                saveGameState();
                saveGame(true);
                if (isHeld(0x50020) || autoAdvance) {
                    releaseAll();
                    if (hasItem) {
                        cursorIndex = 0;
                        changeState(2);
                        return;
                    }
                    changeState(9);
                    keepCounters = true;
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
            eventMode = 0;
            eventLimit = -1;
            eventStep = -1;
            missionTimeLimit = -1;
            eventTime = -1;
            activeMenu.frameIndex = 0;
            saveGameState();
            saveGame(true);
            releaseAll();
            changeState(9);
            keepCounters = true;
            loadSplash();
            stopAllSounds();
        }
    }

    public static final void startStage() {
        Creature.spawnedCount = 0;
        Creature.spawnLimit = spawnLimits[Creature.levelIndex];
        Creature.waveCleared = false;
        Creature.maxCount = 0;
        Creature.maxCount = 20;
        Creature.spawnCounts = null;
        for (int j = 0; j < 3; j++) {
            // Each energy value starts 3 above its entry in levels.
            energyLevels[j] = levels[j] + 3;
        }
        defenseBase = defenseStat;
        // Level 0, and characters other than 0, 1 and 2, leave the current animation of
        // playerObject as it is.
        if (Creature.levelIndex != 0) {
            switch ((Creature.characterIndex = levelCharacters[Creature.levelIndex])) {
                case 0:
                    playerObject.setAnim(0);
                    return;

                case 1:
                    playerObject.setAnim(27);
                    return;

                case 2:
                    playerObject.setAnim(52);
                    return;
            }
        }
    }

    private static void drawStageClear() {
        drawPlayfield();
        drawPanel(0, 100, 240, 140);
        if (currentStage == 0) {
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(0, 203), 120, 110, Graphics.TOP | Graphics.HCENTER, 230, 20);
            drawSoftKeyLabels(getString(0, 29), getString(0, 28));
            if (isHeld(0x50020)) {
                currentStage = 9;
                changeState(9);
                keepCounters = true;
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
            boolean lastWave = (i = ((Creature.levelIndex >= spawnLimits.length - 1) ? 1 : 0)) != 0;
            drawWhiteText(Game.screenGraphics, getString(0, lastWave ? 208 : 207), 120, 110, 17);
            if (!lastWave) {
                drawSoftKeyLabels(getString(0, 29), getString(0, 28));
            } else {
                drawSoftKeyLabels(getString(0, 33), "");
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

    public static final void drawStoryScroll() {
        Game.screenGraphics.setClip(0, 0, 240, 320);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 240, 320);
        if (Game.frameCounter % 2L == 0L) {
            scrollPos++;
        }
        // Holding either key moves the text 4 pixels per frame. Scrolling back can take scrollPos
        // below zero.
        if (isKeyDown(0x4004)) {
            scrollPos -= 4;
        } else if (isKeyDown(0x8100)) {
            scrollPos += 4;
        }
        for (int i = 0; i < 46; i++) {
            // Line i sits 20 pixels below line i - 1, starting at 265 and moving up as scrollPos
            // grows. The last of the 46 lines starts at 1165. It passes y = 10 once scrollPos
            // exceeds 1155, which takes about 2312 frames with no key held.
            scrollLineY = 265 + i * 20 - scrollPos;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 0 + i), 120, scrollLineY, 17, 230, 30);
            if (i == 45 && scrollLineY < 10) {
                // scrollDone only marks that the scroll has finished, and it is cleared before
                // leaving.
                scrollDone = true;
            }
        }
        Game.screenGraphics.setColor(0);
        // This blanks the strip from y = 295 down, so the scrolling text does not run into the
        // bottom labels.
        Game.screenGraphics.fillRect(0, 295, 240, 320);
        Game.screenGraphics.setColor(0xffffff);
        drawSoftKeyLabels("", getString(0, 36));
        if (scrollDone || isHeld(0x40000)) {
            scrollDone = false;
            System.gc();
            // The next stage is looked up in nextStage by checkpoint, not by the current stage.
            currentStage = nextStage[checkpoint];
            scrollPos = 0;
            changeState(9);
            keepCounters = true;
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
            scrollPos++;
        }
        if (isKeyDown(0x4004)) {
            scrollPos -= 4;
        } else if (isKeyDown(0x8100)) {
            scrollPos += 4;
        }
        for (int i = 0; i < 3; i++) {
            // There are three lines here. The last starts at 305 and ends the scroll once
            // scrollPos exceeds 295.
            scrollLineY = 265 + i * 20 - scrollPos;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 181 + i), 120, scrollLineY, 17, 230, 30);
            if (i == 2 && scrollLineY < 10) {
                scrollDone = true;
            }
        }
        // overlay the shading strip across the whole screen width
        for (int j = 0; j < 10; j++) {
            // The buffer is one 24 by 320 column with scan length 24. It is stamped at x = 0, 24,
            // ... 216 with alpha processing on.
            Game.screenGraphics.drawRGB(pixelBuffer, 0, 24, j * 24, 0, 24, 320, true);
        }
        drawSoftKeyLabels("", getString(0, 36));
        if (scrollDone || isHeld(0x40000)) {
            scrollDone = false;
            endingSeen = true;
            scrollPos = 0;
            congratsPage = 0;
            releaseAll();
            saveGameState();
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
            scrollPos++;
        }
        if (isKeyDown(0x4004)) {
            scrollPos -= 4;
        } else if (isKeyDown(0x8100)) {
            scrollPos += 4;
        }
        for (int i = 0; i < 5; i++) {
            // There are five lines here. The last starts at 345 and ends the scroll once
            // scrollPos exceeds 335.
            scrollLineY = 265 + i * 20 - scrollPos;
            drawWrappedText(Game.screenGraphics, 0xffffff, getString(1, 174 + i), 120, scrollLineY, 17, 230, 30);
            if (i == 4 && scrollLineY < 10) {
                scrollDone = true;
            }
        }
        for (int j = 0; j < 10; j++) {
            Game.screenGraphics.drawRGB(pixelBuffer, 0, 24, j * 24, 0, 24, 320, true);
        }
        drawSoftKeyLabels("", getString(0, 36));
        if (scrollDone || isHeld(0x40000)) {
            changeState(53);
            scrollDone = false;
        }
    }
  public static int savedDefense;
  private static int[][] hitBoxes;
  private static int[][] hurtBoxes;
  private static int[] modeStack;
  private static int[] menuTypeStack;
  private static int[] cursorStack;
  private static int stackDepth;
  private static Image waveBuffer;

  static {
    viewBounds = new int[4];
    CAMERA_FOLLOW = 1;
    CAMERA_SNAP = 2;
    cacheSlots = new int[500];
    pixelBuffer = new int[7680];
  }

  public static final void drawCongratulations() {
    // congratsPage serves as the page index of this two-page screen. Each page waits for its own key
    // press.
    switch (congratsPage) {
      default:
        return;
      case 0:
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        for (int k = 0; k < 2; k++) drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x15e + k), 120, 160 + 20 * k, 17, 230, 30);
        drawSoftKeyLabels("", getString(0, 32));
        if (!isHeld(0x40000)) return;
        congratsPage++;
        return;
      case 1:
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        for (int k = 0; k < 2; k++) drawWrappedText(screenGraphics, 0xffffff, getString(0, 0x160 + k), 120, 160 + 20 * k, 17, 230, 30);
        drawSoftKeyLabels("", getString(0, 32));
        if (!isHeld(0x40000)) return;
        // After the last page congratsPage goes back to 0, so the screen starts from page one when
        // shown again.
        endingSeen = true;
        scrollPos = 0;
        congratsPage = 0;
        releaseAll();
        saveGameState();
        saveGame(true);
        changeState(2);
        System.gc();
        return;
    }
  }

  static final void drawLoadingBar(int progress, int total) {
    screenGraphics.setClip(0, 0, 240, 320);

    loadingBarSprite.draw(screenGraphics, 2, 0, 0, 94, 0, 0, 0);

    if (progress > 0) {
        screenGraphics.setColor(0);
        // Width scales progress to the 240 px screen, e.g. 35 of 69 gives 121 px and "50%". total
        // must not be 0.
        screenGraphics.fillRect(0, 86, progress * 240 / total, 17);
    }

    // frameCounter % 12 / 3 gives frames 0 to 3, each held 3 frames. The next line's frames 0 to
    // 11 are each held 2 frames.
    loadingBarSprite.draw(screenGraphics, 0, (frameCounter % 12) / 3, progress * 240 / total, 94, 0, 0, 0);
    loadingBarSprite.draw(screenGraphics, 1, (frameCounter % 24) / 2, 0, 94, 0, 0, 0);

    drawText(screenGraphics, new StringBuffer().append("").append((progress * 100) / total).append("%").toString(), (progress * 240) / total, 94, 17);
  }

  private static void drawLoading() {
    screenGraphics.setClip(0, 0, 240, 320);
    fillScreen(0);

    // The loading bar runs for frames 0 to 69. After that the prompt blinks, 5 frames on and 5
    // off.
    if (frameCounter <= 69) {
        drawLoadingBar(frameCounter, 69);
    } else if ((frameCounter % 10) < 5) {
        drawText(screenGraphics, getString(0, 23), 120, 94, 17);
    }

    // a new tip is picked on the first loading screen after a stage has started
    if (newTipPending) {
        tipIndex = randomRange(0, 4);
        newTipPending = false;
    }

    switch (tipIndex) {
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
    drawLoading();
    Creature.debugFlag = false;

    if (runStageCommand(frameCounter) && isHeld(0x10020)) {
        newTipPending = true;
        resetState();
        resetCamera();
        resetObjects();
        // Bars start at 160 px each, covering the screen, and open toward 0.
        letterboxHeight = 0xa0;
        letterboxTarget = 0;
        menuSelection = -1;
        hintText = null;

        if (menuSplash != null) {
            menuSplash = null;
        }

        if (showText(1, 1, stageTextRanges[currentStage * 4], stageTextRanges[currentStage * 4 + 1])) {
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

        // missionStarted is cleared only when starting from stage 0.
        if (currentStage == 0) {
            cursorIndex = 0;
            for (int k = 0; k < 10; k++) {
                missionStarted[k] = 0;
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

  private static void drawTitleMenu() {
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
        Creature.freezeCheat = !Creature.freezeCheat;
    }

    screenGraphics.setClip(0, 0, 240, 320);

    if ((menuType == 0) || (menuType == 3)) {
        if (mainMenuSprite == null) {
            loadImages();
        }

        fillScreen(0);
        screenGraphics.drawImage(titleImage, 0, 0, 0);

        for (int i = 0; i < 10; i++) {
            // pixelBuffer holds 24 × 320 = 7680 pixels, one 24 px wide column. Ten copies cover
            // the 240 px screen.
            screenGraphics.drawRGB(pixelBuffer, 0, 24, i * 24, 0, 24, 320, true);
        }

        screenGraphics.drawImage(menuSplash, 0, 0, 0);
    } else fillScreen(0);

    if ((menuType == 2) || (menuType == 4)) {
        drawMenu(menuType, 120, 50);
    } else if (menuType == 0) {
        sprites[3].drawFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        switch (choiceIndex) {
        default:
            break;

        case 0:
            mainMenuSprite.drawFrame(screenGraphics, 12, 120, 140, 0, 0, 0);
            break;

        case 1:
            mainMenuSprite.drawFrame(screenGraphics, 12, 120, 160, 0, 0, 0);
            break;
        }

        if (cursorIndex == 0) {
            // With only two choices, both the up and the down branch just flip choiceIndex between
            // 0 and 1.
            if (isHeld(0x4004) && !noSavedGame) {
                if (choiceIndex < 1) {
                    choiceIndex++;
                } else {
                    choiceIndex--;
                }
            } else if (isHeld(0x8100) && !noSavedGame) {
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
                    keepCounters = true;
                    releaseAll();
                    loadSplash();
                    stopAllSounds();
                    loadGameState();
                    break;
                }
            }

            if (noSavedGame) {
                mainMenuSprite.drawFrame(screenGraphics, 23, 120, 160, 0, 0, 0);
            } else {
                mainMenuSprite.drawFrame(screenGraphics, 10, 120, 160, 0, 0, 0);
            }
        } else {
            choiceIndex = 0;
        }

        drawPath(mainMenuSprite, pathPointsA, 5, 5);
        drawPathStatic(mainMenuSprite, pathPointsB, 0, 5);
        mainMenuSprite.draw(screenGraphics, 7, (frameCounter % 16) >> 1, 120, 160, 0, 0, 0);
    }

    if (wipeActive) {
        // white wipe: first grows across the screen, then downwards
        screenGraphics.setColor(0xffffff);
        // The wipe takes 8 frames to widen from 0 to 240 px in steps of 30. It then takes 3 frames
        // to grow taller (2, 62, 122, 182). The early returns block menu input until the wipe has
        // finished.
        if (wipeWidth < 240) {
            wipeWidth += 30;
            wipeHeight = 2;
            return;
        }
        if (wipeHeight < 160) {
            wipeWidth = 240;
            wipeHeight += 60;
            return;
        }

        wipeActive = false;
        cursorIndex = 0;
        cursorMoveStep = 0;
        eventMode = 0;
        eventLimit = -1;
        eventStep = -1;
        missionTimeLimit = -1;
        eventTime = -1;

        // noSavedGame decides both which state is loaded and which screen follows. It is
        // cleared only after both uses.
        if (noSavedGame) initGameState();
        else loadGameState();

        if (noSavedGame) {
            System.gc();
            changeState(20);
        } else {
            pushState();
            changeState(2);
            menuType = 4;
        }
        noSavedGame = false;
        return;
    }

    if (cursorMoveStep == 0) {
        if (confirmOpen) {
            drawMessage(27);
        } else {
            handleMenuInput(menuType == 2 ? optionCount : 5);
        }
        handleInput(menuType);
    }
  }

  /**
   * Moves count items along a path. pathPoints needs count + 1 rows, since each item reads its
   * own point and the next one. Column 2 of a row selects a bank of count frames.
   */
  public static final void drawPath(Animation anim, int[][] pathPoints, int moveFrames, int count) {
    cursorMoveFrames = moveFrames;

    if (cursorMoveStep != 0) {
        for (int iNow = 0; iNow < count; iNow++) {
            int frameNo = (cursorIndex + iNow) % count;
            // While moving backwards each item shows the next frame in the ring, wrapping from
            // count back to 0.
            if ((cursorMoveStep < 0) && (++frameNo == count)) {
                frameNo = 0;
            }

            int totalX = pathPoints[iNow + 1][0] - pathPoints[iNow][0];
            int totalY = pathPoints[iNow + 1][1] - pathPoints[iNow][1];

            // position between this point and the next one of the path
            int r = (cursorMoveStep > 0) ? cursorMoveStep : (cursorMoveFrames + cursorMoveStep);

            int nextX = pathPoints[iNow][0] + ((totalX * r) / cursorMoveFrames);
            int nextY = pathPoints[iNow][1] + ((totalY * r) / cursorMoveFrames);

            anim.drawFrame(screenGraphics, frameNo + (count * pathPoints[iNow][2]), nextX, nextY, 0, 0, 0);
        }

        // cursorMoveStep steps one toward 0 per call. drawTitleMenu calls this and then drawPathStatic
        // in the same frame, so the animation advances two steps per frame.
        if (cursorMoveStep > 0) {
            cursorMoveStep--;
        }
        if (cursorMoveStep < 0) {
            cursorMoveStep++;
        }
    } else {
        for (int iNow = 0; iNow < count; iNow++) {
            int frameNo = (cursorIndex + iNow) % count;
            anim.drawFrame(screenGraphics, frameNo + (count * pathPoints[iNow][2]), pathPoints[iNow][0], pathPoints[iNow][1], 0, 0, 0);
        }
    }

    drawSoftKeyLabels("", getString(0, 32));
  }

  public static final void drawPathStatic(Animation anim, int[][] pathPoints, int moveFrames, int count) {
    if (cursorMoveStep != 0) {
        for (int iNow = 0; iNow < count; iNow++) {
            int frameNo = (cursorIndex + iNow) % count;
            if ((cursorMoveStep < 0) && (++frameNo == count)) {
                frameNo = 0;
            }

            // The multiplier 0 keeps each item on its own point. Only the frame choice and the
            // cursorMoveStep countdown happen here.
            int nextX = pathPoints[iNow][0] + (pathPoints[iNow + 1][0] - pathPoints[iNow][0]) * 0;
            int nextY = pathPoints[iNow][1] + (pathPoints[iNow + 1][1] - pathPoints[iNow][1]) * 0;

            anim.drawFrame(screenGraphics, frameNo + (count * pathPoints[iNow][2]), nextX, nextY, 0, 0, 0);
        }

        if (cursorMoveStep > 0) {
            cursorMoveStep--;
        }
        if (cursorMoveStep < 0) {
            cursorMoveStep++;
        }
    } else {
        for (int iNow = 0; iNow < count; iNow++) {
            int frameNo = (cursorIndex + iNow) % count;
            anim.drawFrame(screenGraphics, frameNo + (count * pathPoints[iNow][2]), pathPoints[iNow][0], pathPoints[iNow][1], 0, 0, 0);
        }
    }

    drawSoftKeyLabels("", getString(0, 32));
  }

  /**
   * Every push must be matched by exactly one popState. The index is raised before writing, so the
   * stack depth is limited by the length of the stack arrays.
   */
  public static final void pushState() {
    stackDepth++;
    modeStack[stackDepth] = mode;
    menuTypeStack[stackDepth] = menuType;
    cursorStack[stackDepth] = cursorIndex;
    cursorIndex = 0;
  }

  public static final void popState() {
    mode = modeStack[stackDepth];
    menuType = menuTypeStack[stackDepth];
    cursorIndex = cursorStack[stackDepth];
    stackDepth--;
  }

  private static void handleInput(int menu) {
    // confirmOpen marks an open confirmation dialog. The back key closes it and restarts frameCounter.
    if (confirmOpen) {
        if (isHeld(0x20000)) {
            confirmOpen = false;
            frameCounter = 0;
            return;
        }

        if (isHeld(0x40000)) {
            confirmOpen = false;

            if (menuItems[menu][cursorIndex] == 8) {
                mode = 11;
                return;
            }

            if (menuItems[menu][cursorIndex] == 26) {
                restartGame(false);
                return;
            }

            if (menuItems[menu][cursorIndex] == 0) {
                hubBackground = null;
                eventMode = 0;
                eventLimit = -1;
                eventStep = -1;
                missionTimeLimit = -1;
                eventTime = -1;
                releaseAll();
                saveGameState();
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
            popState();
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
            keepCounters = true;
            releaseAll();
            loadSplash();
            stopAllSounds();
            return;
        }

        if (menu == 4) {
            if (cursorIndex == 0) {
                popState();
                changeState(30);
                return;
            }
            if (cursorIndex == 1) {
                popState();
                currentStage = Actor.mappedStages[checkpoint];
                System.gc();
                changeState(9);
                keepCounters = true;
                releaseAll();
                loadSplash();
                stopAllSounds();
            }
            return;
        }

        switch (menuItems[menu][cursorIndex]) {
        case 0:
            confirmOpen = true;
            return;

        case 3:
            wipeActive = true;
            wipeWidth = 0;
            wipeHeight = 0;
            return;

        case 6:
            cursorIndex = 0;
            changeState(5);
            return;

        case 7:
            changeState(6);
            return;

        case 8:
            confirmOpen = true;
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
            confirmOpen = true;
            return;

        // Only in menu 0 does this item open state 3. Elsewhere it toggles soundOn and starts or
        // stops sound to match.
        case 40:
            if (menu == 0) {
                cursorIndex = 0;
                changeState(3);
                return;
            }

            soundOn = !soundOn;
            frameCounter = 0;

            if (!soundOn) {
                stopAllSounds();
                // -1 records that no track is playing.
                playingTrack = -1;
                return;
            }

            if (soundOn) {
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
    fillScreen(0);
    drawColoredText(screenGraphics, 0xffffff, getString(0, 4), 120, 30, Graphics.TOP | Graphics.HCENTER);
    drawWhiteText(screenGraphics, new StringBuffer().append(getString(0, 40)).append(":").append(soundOn ? getString(0, 38) : getString(0, 39)).toString(), 120, 50, 17);
    drawSoftKeyLabels(getString(0, 33), getString(0, 35));
    if (isHeld(0x50020)) {
        soundOn = !soundOn;
        if (!soundOn) stopAllSounds();
        else playSound(0, 0, -1);
    } else if (isHeld(0x20000)) {
        // Back returns to the state held in returnMode.
        changeState(returnMode);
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
    if (waveBuffer == null) {
        waveBuffer = Image.createImage(240, 320);
    }
    // Creature.screen and screenGraphics now draw into waveBuffer. drawWave
    // then copies it to the real screen.
    Creature.screen = screenGraphics = waveBuffer.getGraphics();
    resetScripts();
    waveAmplitude = 0;
    wavePhase = 0;
    // waveGrowing set means the wave grows. Cleared, it shrinks back to a still image.
    waveGrowing = true;
  }

  // draws the back buffer line by line, shifted sideways along a cosine wave
  private static void drawWave(Graphics g) {
    if (waveGrowing) wavePhase += 10;
    else wavePhase -= 10;
    if ((waveGrowing) && (waveAmplitude < 256)) waveAmplitude += 8;
    else if ((!waveGrowing) && (waveAmplitude > 0)) waveAmplitude -= 8;
    Image image = waveBuffer;
    for (int k = 0; k < 320; k++) {
      // Row offset in pixels for line k. waveAmplitude grows by 8 per frame from 0 to exactly 256 while
      // waveGrowing is set and shrinks back to 0 otherwise, so the wave swells and then flattens.
      // wavePhase moves 10 per frame to scroll the wave's phase.
      int l = cos(k * 8 + wavePhase) * waveAmplitude * 30 >> 16;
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
    // letterboxHeight closes on letterboxTarget by 20 per frame and snaps to it when within 20. For
    // example, going from 160 to 0 takes 8 frames.
    if (letterboxTarget != letterboxHeight) {
        int distance;
        if ((distance = letterboxTarget - letterboxHeight) <= -20 || distance >= 20) {
             letterboxHeight += ((distance > 0) ? (20) : (-20));
        } else letterboxHeight = letterboxTarget;
    }
    if (!introActive) {
        screenGraphics.setClip(0, 0, 240, 320);
        // The bars take letterboxHeight rows at the top and the same at the bottom. At 160 they
        // cover the whole 320 px screen.
        if (letterboxHeight > 0) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, letterboxHeight);
          screenGraphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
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
    focusPanelFrames = 0;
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
    lastComboHitTime = 0L;
    bossActor = null;
  }

  private static void drawFocusPanel() {
    // The panel is drawn and animated once per frame for focusPanelFrames frames.
    if (focusPanelFrames > 0) {
      focusPanel.draw(0, 0);
      focusPanel.advanceFrame();
      focusPanelFrames--;
    }
  }

  private static void drawComboCount() {
    int sinceHit;
    // The combo resets once 2000 clock ticks have passed since lastComboHitTime. It is drawn only from 2
    // hits up.
    if ((sinceHit = (int)(clockTicks - lastComboHitTime)) > 2000) comboHits = 0;
    if (comboHits > 1) {
        // Digits of the count, e.g. 107 gives 1, 0 and 7. Counts of 1000 or more lose their
        // thousands digit.
        int hundreds = comboHits / 100;
        int tens = (comboHits % 100) / 10;
        int ones = comboHits % 10;

        // hitFlash shows row 0 of the digits for a single frame, then falls back to row 1 on the
        // next frame.
        if (hitFlash > 0) {
            int xOffset = 0;
            // Without a hundreds digit, the tens digit takes the hundreds slot at x 158. Frame 10
            // is the label, drawn 30 px after the ones digit.
            if (hundreds != 0) {
                xOffset = 15;
                sprites[16].draw(screenGraphics, hundreds, 0, 0x9e, 70, 0, 0, 0);
            }
            if ((hundreds != 0) || (tens != 0)) {
                sprites[16].draw(screenGraphics, tens, 0, 0x9e + xOffset, 70, 0, 0, 0);
            }
            sprites[16].draw(screenGraphics, ones, 0, (0x9e + xOffset) + 15, 70, 0, 0, 0);
            sprites[16].draw(screenGraphics, 10, 0, ((0x9e + xOffset) + 15) + 30, 70, 0, 0, 0);
            hitFlash = 0;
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
        drawColoredText(screenGraphics, color, String.valueOf(seconds), 120, 106, Graphics.TOP | Graphics.HCENTER);
        // Three adjacent lines form a 3 px thick rule under the number.
        screenGraphics.drawLine(102, 106, 141, 106);
        screenGraphics.drawLine(102, 106 + 1, 141, 106 + 1);
        screenGraphics.drawLine(102, 106 - 1, 141, 106 - 1);
    }

    // eventLimit of -1, as set when leaving the wipe, hides the counter.
    if (eventLimit > 0) {
        drawColoredText(screenGraphics, 0xffffff, new StringBuffer().append(eventStep).append(" / ").append(eventLimit).toString(), 5, 290, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  private static void drawBossBar() {
    if (bossActor != null) {
        int length = 61;
        int height = 10;
        int maxHealth;
        // A positive fullHealth overrides the table of maximums by actor type.
        if ((maxHealth = bossActor.fullHealth) <= 0) {
          switch (bossActor.type) {
          default:
            maxHealth = Creature.fallbackBossHealth[combo];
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
        if (bossActor.healthLeft > (maxHealth >> 1)) {
            screenGraphics.setColor(65280);
        } else {
            screenGraphics.setColor(((frameCounter % 2) == 0) ? 16711680 : 16777215);
        }
        // Fill width is healthLeft * 60 / maxHealth, e.g. 1500 of 3000 gives 30 px, inside the 61
        // px outline.
        screenGraphics.fillRect(5, 80, (bossActor.healthLeft * 60) / maxHealth, height);
    }
  }
    private static Animation tileSprite;
    private static Animation backdropSprite;
    private static Animation tintSprite;
    public static int   gameState;
    public static int   tickCount;
    public static long  frameStartMillis;
    public static long lastTime;
    static public int scrollX;
    static public int scrollY;
    public static int keyRepeat;
    public static int screenOffsetX;
    public static int screenOffsetY;
    static  int[] valueBuffer = new int[500];
    static  int valueCount;
    public static Creature hudSprite;
    public static  int defense;
    public static  int mp;
    public static  int maxMp;
    public static  int gauge;
    public static  int maxGauge;
    public static int[] stats;
    public static int[] baseStats;
    public static int[] charge;
    public static int[] maxCharge;
    public static int[] charPower;
    public static Creature focusCreature;
    public static  int leftItem;
    public static  int rightItem;
    static long menuTime;
    // Skill flags of the three characters
    static   boolean char0Skill1;
    static   boolean char0Skill2;
    static   boolean char0Special;
    static   boolean char1Skill1;
    static   boolean char1Skill2;
    static   boolean char1Special;
    static   boolean char2Skill1;
    static   boolean char2Skill2;
    static   boolean char2Special;
    static int[] records;
    static int recordCount;
    static final int[] stageTypes;
    static public int stage;
    public static boolean hintHidden;
    static int[][] hpBarColors;
    static int[][] mpBarColors;
    static int[][] chargeBarColors;
    /**
     * This is true while the special may still trigger during the current gauge fill.
     */
    static boolean specialReady;
    /**
     * There are two entries per stage: the tile sprite at stage * 2 and the backdrop at stage * 2
     * + 1.
     */
    static byte[] stageSpriteIds;
    /**
     * This uses the same per-stage layout as stageSpriteIds.
     */
    static byte[] stagePaletteIds;
    /**
     * Holds one tinted copy of the tile palette per tint colour, built by buildTintPalettes.
     */
    static int[][] tintPalettes;
    private static Image  mapBuffer;
    private static Graphics mapGraphics;
    private static int[][] tileCache;
    private static boolean isMapDirty; // full redraw needed
    /**
     * These hold the tile range last drawn into mapBuffer. updateVisibleTiles uses it to redraw
     * only newly exposed tiles.
     */
    private static int   cachedColStart;
    private static int   cachedRowStart;
    private static int   cachedColEnd;
    private static int   cachedRowEnd;
    private static int mapColumns;
    private static int mapRows;

    public static final boolean useItem(int itemId) {
        // Item 6 is checked before the stock count. It always returns true and adds 10 to 99 gold
        // without using up a count.
        if (itemId != 6) {
            // With no stock, nothing changes and false is returned. Ids with no case below still
            // use up one and return true.
            if (itemCounts[itemId] > 0) {
                switch (itemId) {
                    case 0:
                        hp += 100;
                        break;
                    case 1:
                        hp += 300;
                        break;
                    case 2:
                        hp += 500;
                        break;
                    case 3:
                        // Percentage heals use integer maths. For example, maxHp 400 gives 400 * 3
                        // / 10 = 120.
                        hp += maxHp * 3 / 10;
                        break;
                    case 4:
                        hp += maxHp * 5 / 10;
                        break;
                    case 5:
                        hp += maxHp * 8 / 10;
                        break;
                    case 6:
                        gold += randomRange(50, 150);
                        break;
                    case 8:
                        hp += 100;
                        break;
                    case 9:
                        hp += 500;
                        break;
                    case 10:
                        hp += 800;
                        break;
                    case 11:
                        hp += 300;
                        break;
                    case 12:
                        hp += maxHp * 3 / 10;
                        break;
                    case 13:
                        hp += maxHp * 5 / 10;
                        break;
                    case 14:
                        hp = maxHp;
                        break;
                    case 16:
                        // maxHp is capped at 999, and strength and defense at 255 below.
                        maxHp = maxHp + 20;
                        if (maxHp > 999) maxHp = 999;
                        break;
                    case 17:
                        if (Creature.characterIndex == 0) {
                            charPower[0] = charPower[0] + 3;
                        } else if (Creature.characterIndex == 1) {
                            charPower[1] = charPower[1] + 3;
                        } else if (Creature.characterIndex == 2) {
                            charPower[2] = charPower[2] + 3;
                        }
                        break;
                    case 18:
                        strength += 3;
                        if (strength > 255) strength = 255;
                        break;
                    case 23:
                        defense += 2;
                        if (defense > 255) defense = 255;
                        break;
                }
                // Every heal is capped here, so hp never ends above maxHp.
                if (hp > maxHp) hp = maxHp;
                itemCounts[itemId]--;
                return true;
            }
        } else if (itemId == 6) {
            gold += randomRange(10, 99);
            return true;
        }
        return false;
    }

    /**
     * Draws the in-game HUD: status bars, stage banner, item icons and the special attack prompt
     */
    private static void drawHud() {
        // Clamping first keeps the HP bar within its 68 pixel width.
        if (Game.hp > Game.maxHp) Game.hp = Game.maxHp;
        // The quick-slot items are the ones the item popup keeps in leftQuickItem and rightQuickItem, and
        // the stage banner is a frame of the UI sprite.
        leftItem = leftQuickItem;
        rightItem = rightQuickItem;
        hudSprite = uiLayer;
        screenGraphics.setClip(0, 0, 240, 320);
        drawFocusPanel();
        drawBossBar();
        drawComboCount();
        drawTimerAndCount();
        showMessage();
        if (!Game.hintHidden) {
            drawSoftKeyLabels("", getString(0, 56));
            Game.sprites[12].drawFrame(screenGraphics, 25, 218, 320, 0, 0, 0);
        }
        // Only rows 3 to 8 are drawn, and each takes its colour from index i - 3. Each bar is 68 *
        // value / max pixels long. For example, hp 150 of 300 gives 34. maxHp, maxMp and maxGauge
        // must be non-zero.
        for (int i = 0; i < 12; i++) {
            if (i < 3 || i >= 9) continue;
            screenGraphics.setColor(hpBarColors[0][i - 3]);
            if (hp > 0) {
                if (i == 3 || i == 4 || i == 5) {
                    screenGraphics.setClip(47, 32 + i, 47 - i + 68 * maxHp / maxHp, 32 + i);
                    screenGraphics.drawLine(47, 32 + i, 47 - i + 68 * hp / maxHp, 32 + i);
                }
                if (i == 6) {
                    screenGraphics.setClip(49, 32 + i, 47 - i + 68 * maxHp / maxHp, 32 + i);
                    screenGraphics.drawLine(49, 32 + i, 47 - i + 68 * hp / maxHp, 32 + i);
                }
                if (i == 7) {
                    screenGraphics.setClip(50, 32 + i, 47 - i + 68 * maxHp / maxHp, 32 + i);
                    screenGraphics.drawLine(50, 32 + i, 47 - i + 68 * hp / maxHp, 32 + i);
                }
                if (i == 8) {
                    screenGraphics.setClip(51, 32 + i, 47 - i + 68 * maxHp / maxHp, 32 + i);
                    screenGraphics.drawLine(51, 32 + i, 47 - i + 68 * hp / maxHp, 32 + i);
                }
            }
        }
        for (int i = 0; i < 12; i++) {
            if (i >= 3 && i < 9) {
                screenGraphics.setColor(mpBarColors[0][i - 3]);
                if (mp > 0) {
                    if (i == 3 || i == 4 || i == 5) {
                        screenGraphics.setClip(47, 43 + i, 47 - i + 68 * maxMp / maxMp, 43 + i);
                        screenGraphics.drawLine(47, 43 + i, 47 - i + 68 * mp / maxMp, 43 + i);
                    }
                    if (i == 6) {
                        screenGraphics.setClip(49, 43 + i, 47 - i + 68 * maxMp / maxMp, 43 + i);
                        screenGraphics.drawLine(49, 43 + i, 47 - i + 68 * mp / maxMp, 43 + i);
                    }
                    if (i == 7) {
                        screenGraphics.setClip(50, 43 + i, 47 - i + 68 * maxMp / maxMp, 43 + i);
                        screenGraphics.drawLine(50, 43 + i, 47 - i + 68 * mp / maxMp, 43 + i);
                    }
                    if (i == 8) {
                        screenGraphics.setClip(51, 43 + i, 47 - i + 68 * maxMp / maxMp, 43 + i);
                        screenGraphics.drawLine(51, 43 + i, 47 - i + 68 * mp / maxMp, 43 + i);
                    }
                }
            }
            // This runs at i = 0, before any MP row is drawn, so the bar never exceeds its width.
            if (mp > maxMp) mp = maxMp;
        }
        for (int i = 0; i < 3; i++) {
            screenGraphics.setColor(0xFAD948);
            if (i == 0) {
                screenGraphics.setClip(18, 284 + i, 18 + i + 59 * maxGauge / maxGauge, 284 + i);
                screenGraphics.drawLine(18, 284 + i, 18 + i + 59 * gauge / maxGauge, 284 + i);
            }
            if (i == 1) {
                screenGraphics.setClip(18 + i, 284 + i, 18 + i + 59 * maxGauge / maxGauge, 284 + i);
                screenGraphics.drawLine(18 + i, 284 + i, 18 + i + 59 * gauge / maxGauge, 284 + i);
            }
            if (i == 2) {
                screenGraphics.setClip(18 + i, 284 + i, 18 + i + 59 * maxGauge / maxGauge, 284 + i);
                screenGraphics.drawLine(18 + i, 284 + i, 18 + i + 59 * gauge / maxGauge, 284 + i);
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
        drawPanel(139, 16, 88, 30);
        for (int i = 0; i < 12; i++) {
            if (i < 3 || i >= 9) continue;
            screenGraphics.setColor(chargeBarColors[0][i - 3]);
            // The charge bar is 96 pixels at full charge. For example, charge 45 of 90 gives 48.
            if (Creature.characterIndex == 0) {
                if (Game.charge[0] > 0)
                    screenGraphics.drawLine(18, 288 + i, 18 + Game.charge[0] * 96 / Game.maxCharge[0], 288 + i);
            } else if (Creature.characterIndex == 1) {
                if (Game.charge[1] > 0)
                    screenGraphics.drawLine(18, 288 + i, 18 + Game.charge[1] * 96 / Game.maxCharge[1], 288 + i);
            } else if (Creature.characterIndex == 2) {
                if (Game.charge[2] > 0)
                    screenGraphics.drawLine(18, 288 + i, 18 + Game.charge[2] * 96 / Game.maxCharge[2], 288 + i);
            }
        }

        if (Game.stage != 0) Game.sprites[22].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        switch (Game.stage) {
            case 1:
                hudSprite.animation.drawFrame(screenGraphics, 102, 180, 30, 0, 0, 0);
                break;
            case 2:
                hudSprite.animation.drawFrame(screenGraphics, 102, 180, 30, 0, 0, 0);
                break;
            case 3:
                hudSprite.animation.drawFrame(screenGraphics, 103, 180, 30, 0, 0, 0);
                break;
            case 4:
                hudSprite.animation.drawFrame(screenGraphics, 104, 180, 30, 0, 0, 0);
                break;
            case 5:
                hudSprite.animation.drawFrame(screenGraphics, 105, 180, 30, 0, 0, 0);
                break;
            case 6:
                hudSprite.animation.drawFrame(screenGraphics, 106, 180, 30, 0, 0, 0);
                break;
            case 7:
                hudSprite.animation.drawFrame(screenGraphics, 107, 180, 30, 0, 0, 0);
                break;
            case 8:
                hudSprite.animation.drawFrame(screenGraphics, 109, 180, 30, 0, 0, 0);
                break;
            case 9:
                hudSprite.animation.drawFrame(screenGraphics, 108, 180, 30, 0, 0, 0);
                break;
        }
        if (Creature.characterIndex == 0) {
            Game.sprites[21].drawFrame(screenGraphics, 39, 155, 290, 0, 0, 0);
            if (Game.char0Skill1) Game.sprites[21].drawFrame(screenGraphics, 30, 185, 290, 0, 0, 0);
            if (Game.char0Skill2) Game.sprites[21].drawFrame(screenGraphics, 31, 215, 290, 0, 0, 0);
        } else if (Creature.characterIndex == 1) {
            Game.sprites[21].drawFrame(screenGraphics, 40, 155, 290, 0, 0, 0);
            if (Game.char1Skill1) Game.sprites[21].drawFrame(screenGraphics, 33, 185, 290, 0, 0, 0);
            if (Game.char1Skill2) Game.sprites[21].drawFrame(screenGraphics, 34, 215, 290, 0, 0, 0);
        } else if (Creature.characterIndex == 2) {
            Game.sprites[21].drawFrame(screenGraphics, 41, 155, 290, 0, 0, 0);
            if (Game.char2Skill1) Game.sprites[21].drawFrame(screenGraphics, 36, 185, 290, 0, 0, 0);
            if (Game.char2Skill2) Game.sprites[21].drawFrame(screenGraphics, 37, 215, 290, 0, 0, 0);
        }
        // The left slot shows only items 0 to 2, and the right slot shows only items 3 and up.
        // Neither shows item 6 or an empty item.
        if (leftItem != 6 && leftItem < 3 && itemCounts[leftItem] > 0) {
            Game.sprites[21].drawFrame(screenGraphics, 46 + leftItem, 64, 21, 0, 0, 0);
        }
        if (rightItem != 6 && rightItem >= 3 && itemCounts[rightItem] > 0) {
            Game.sprites[21].drawFrame(screenGraphics, 46 + rightItem, 95, 20, 0, 0, 0);
        }
        if (Creature.leftSlotFlash) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(50, 7, 25, 26);
            screenGraphics.drawRect(51, 8, 23, 24);
            screenGraphics.drawRect(49, 6, 27, 28);
            // The flag is cleared after drawing, so the box shows for one frame each time it is
            // set.
            Creature.leftSlotFlash = false;
        }
        if (Creature.rightSlotFlash) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(84, 7, 25, 26);
            screenGraphics.drawRect(85, 8, 23, 24);
            screenGraphics.drawRect(83, 6, 27, 28);
            Creature.rightSlotFlash = false;
        }
        Game.sprites[16].drawFrame(screenGraphics, 69, 70, 27, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 70, 101, 27, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 71, 163, 297, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 72, 193, 297, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 73, 223, 297, 0, 0, 0);
        if (!Creature.playerDead && (frameStartMillis - Creature.effectStartTime < 10000 || frameStartMillis - Creature.effectStartTime > 20000))
            Game.sprites[21].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
        else if (frameStartMillis - Creature.effectStartTime >= 10000 && frameStartMillis - Creature.effectStartTime <= 20000) {
            // blinks while the effect is running
            if (frameStartMillis % 2 == 0) Game.sprites[21].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
        }

        // The gauge is reset in state 44. In state 8 it gains one when frameStartMillis % 10 == 0, up to 60.
        if (Game.gameState == 44) gauge = 0;
        if (Game.gameState == 8 && frameStartMillis % 10 == 0 && gauge < 60) gauge++;

        if (Creature.characterIndex == 0 && Game.gameState != 14) {
            // specialReady is re-armed only while the gauge is below 60. So the special plays at
            // most once per full gauge.
            if (gauge < 60) specialReady = true;
            else if (Game.charge[0] >= 90 && Game.char0Special) {
                hudSprite.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            // The special needs a full gauge, charge of at least 90 and the character's special
            // flag. Animation 16 plays until done, then 17 starts and specialReady is cleared.
            if (gauge == 60 && specialReady && Game.charge[0] >= 90 && Game.char0Special) {
                hudSprite.setAnim(16);
                hudSprite.posX = 0;
                hudSprite.posY = 290;
                if (hudSprite.isAnimDone()) {
                    hudSprite.setAnim(17);
                    hudSprite.posX = 0;
                    hudSprite.posY = 290;
                    specialReady = false;
                }
                hudSprite.draw(0, 0);
                hudSprite.advanceFrame();
                return;
            }
        } else if (Creature.characterIndex == 1 && Game.gameState != 14) {
            if (gauge < 60) specialReady = true;
            else if (Game.charge[1] >= 90 && Game.char1Special) {
                hudSprite.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            if (gauge == 60 && specialReady && Game.charge[1] >= 90 && Game.char1Special) {
                hudSprite.setAnim(16);
                hudSprite.posX = 0;
                hudSprite.posY = 290;
                if (hudSprite.isAnimDone()) {
                    hudSprite.setAnim(17);
                    hudSprite.posX = 0;
                    hudSprite.posY = 290;
                    specialReady = false;
                }
                hudSprite.draw(0, 0);
                hudSprite.advanceFrame();
                return;
            }
        } else if (Creature.characterIndex == 2 && Game.gameState != 14) {
            if (gauge < 60) specialReady = true;
            else if (Game.charge[2] >= 90 && Game.char2Special) {
                hudSprite.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            if (gauge == 60 && specialReady && Game.charge[2] >= 90 && Game.char2Special) {
                hudSprite.setAnim(16);
                hudSprite.posX = 0;
                hudSprite.posY = 290;
                if (hudSprite.isAnimDone()) {
                    hudSprite.setAnim(17);
                    hudSprite.posX = 0;
                    hudSprite.posY = 290;
                    specialReady = false;
                }
                hudSprite.draw(0, 0);
                hudSprite.advanceFrame();
            }
        }
    }

    /**
     * Draws the floating numbers shown over a creature, advancing each one's
     * frame until it has run out, and flags some defeated creature types
     *
     * @param owner creature whose numbers are drawn
     */
    private static void drawSlotEffects(Creature owner) {
        int effectAction;
        // scrollX, scrollY and tickCount below copy the camera position and the frame counter.
        scrollX = cameraPosX;
        scrollY = cameraY;
        tickCount = frameCounter;
        // The listed types show numbers. Of the remaining types, only type 0 shows an effect.
        if (owner.type != 7 && owner.type != 8 && owner.type != 9 &&
                owner.type != 10 && owner.type != 11 && owner.type != 12 &&
                owner.type != 13 && owner.type != 16 && owner.type != 20 &&
                owner.type != 21 && owner.type != 22 && owner.type != 23 &&
                owner.type != 24 && owner.type != 25 && owner.type != 26 &&
                owner.type != 27 && owner.type != 28 && owner.type != 29 && owner.type != 30 &&
                owner.type != 44 && owner.type != 36) {
            if (owner.type == 0) {
                for (int i = 0; i < 5; i++) {
                    // popupValues[i] holds the shown value, and 0 marks an empty slot. popupFrames[i]
                    // counts the frames drawn so far.
                    if (owner.popupValues[i] == 0) continue;
                    // Type 0 effects last 4 frames and use action 23 when the value is 300.
                    if (owner.popupFrames[i] < 4) {
                        effectAction = 22;
                        if (owner.popupValues[i] == 300) effectAction = 23;
                        Game.sprites[16].drawAnimFrame(screenGraphics, effectAction,
                                owner.popupFrames[i]++,
                                owner.posX - scrollX,
                                owner.bodyBox[1] - scrollY,
                                0, 0, 0);
                    } else {
                        owner.popupValues[i] = 0;
                        owner.popupFrames[i] = 0;
                    }
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (owner.popupValues[i] == 0) continue;
                if (owner.popupFrames[i] < 20) {
                    int spriteNumDigit1, spriteNumDigit2, spriteNumDigit3, flipX;
                    // one sprite per decimal digit of the value
                    if (owner.facingLeft) {
                        // This splits the value into three decimal digits, so values must stay
                        // below 1000. For example, 257 gives 2, 5 and 7, drawn as actions 13, 16
                        // and 18.
                        spriteNumDigit1 = owner.popupValues[i] / 100 + 11;
                        spriteNumDigit2 = owner.popupValues[i] % 100 / 10 + 11;
                        spriteNumDigit3 = owner.popupValues[i] % 10 + 11;
                        flipX = 0;
                    } else {
                        spriteNumDigit1 = owner.popupValues[i] / 100 + 35;
                        spriteNumDigit2 = owner.popupValues[i] % 100 / 10 + 35;
                        spriteNumDigit3 = owner.popupValues[i] % 10 + 35;
                        flipX = 1;
                    }
                    int incX = 0;
                    int frameId;

                    int nx = owner.posX - scrollX;
                    int ny = owner.bodyBox[1] - scrollY;

                    if (owner.popupFrames[i] > 0) {
                        if (tickCount % 1 == 0) frameId = owner.popupFrames[i]++;
                        else frameId = owner.popupFrames[i];
                    } else frameId = owner.popupFrames[i]++;

                    if (spriteNumDigit1 != 0) {
                        Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit1, frameId, nx, ny, flipX, 0, 0);
                        incX = 10;
                    }
                    if (spriteNumDigit2 != 0)
                        Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit2, frameId, nx + incX, ny, flipX, 0, 0);
                    Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit3, frameId, nx + incX + incX, ny, flipX, 0, 0);
                    // These flags are set while the number is still shown over a creature of that
                    // type in that state.
                    if (owner.type == 11 && owner.state == 4)
                        Creature.defeatFlags[0] = 1;
                    else if (owner.type == 27 && owner.state == 4)
                        Creature.defeatFlags[1] = 1;
                    else if (owner.type == 20 && owner.state == 5)
                        Creature.defeatFlags[2] = 1;
                    else if (owner.type == 25 && owner.state == 4)
                        Creature.defeatFlags[3] = 1;
                } else {
                    owner.popupValues[i] = 0;
                    owner.popupFrames[i] = 0;
                }
            }
        }
    }

    /**
     * Loads one step of the current stage's sprites from the resource file
     *
     * @param step which loading step to run
     */
    private static void loadStagePart(int step) throws Exception
    {
        // Type 2 stages load, convert and free everything in step 0. Their other steps only run
        // the garbage collector.
        if (stageTypes[Game.stage] == 2) {
            if (step == 0) {
                openResource("/22");
                tileSprite = loadSprite(stageSpriteIds[stage * 2 + 0]);
                backdropSprite = loadSprite(stageSpriteIds[stage * 2 + 1]);
                isMapDirty = true;
                closeResource();
                byte palette = stagePaletteIds[stage * 2 + 0];
                tileSprite.paletteIndex = palette;
                tileSprite.createImages(palette, 0, -1, -1);
                buildTintPalettes();
                byte backdropPalette = stagePaletteIds[stage * 2 + 1];
                backdropSprite.paletteIndex = backdropPalette;
                backdropSprite.createImages(backdropPalette, 0, -1, -1);
                backdropSprite.freeData();
                // backgroundImage keeps the built image, so the sprite itself can be dropped.
                backgroundImage = backdropSprite.images[backdropPalette][0];
                backdropSprite = null;
            }
        } else if (step == 0) {
            openResource("/22");

            // Stage 0 has no tile or backdrop sprite. Steps 2 and 3 then skip their work because
            // the sprites are null.
            if (stage == 0) tileSprite = null;
            else tileSprite = loadSprite(stageSpriteIds[stage * 2 + 0]);
        } else if (step == 1) {
            if (stage == 0) backdropSprite = null;
            else if (stageSpriteIds[stage * 2 + 1] != -1)
                backdropSprite = loadSprite(stageSpriteIds[stage * 2 + 1]);
            isMapDirty = true;
            closeResource();
        } else if (step == 2) {
            if (tileSprite != null) {
                tileSprite.paletteIndex = 0;
                tileSprite.createImages(0, 0, -1, -1);
                tileSprite.freeData();
            }
        } else if (step == 3) {
            if (backdropSprite != null) {
                byte palette = stagePaletteIds[stage * 2 + 1];
                backdropSprite.paletteIndex = palette;
                backdropSprite.createImages(palette, 0, -1, -1);
                backdropSprite.freeData();
                backgroundImage = backdropSprite.images[palette][0];
                backdropSprite = null;
            }
        }
        // The back layer's tiles are cut from the backdrop image, and the bottom layer draws the
        // tile sprite.
        backTileSheet = backgroundImage;
        bodySprite = tileSprite;
        // Runs after every step so freed sprite data is reclaimed before the next step allocates.
        System.gc();
    }

    /**
     * Drops the background image and lets the garbage collector reclaim it
     */
    private static void clearBackgroundImage() {
        backgroundImage = null;
        System.gc();
    }

    // Colour-dodge blend of one 8-bit channel
    private static int blendChannel(int value, int tint) {
        // A tint of 255 returns early, because the divisor 255 - tint would be zero.
        if (tint == 255) return 255;
        int result;
        // This is a colour-dodge blend: value * 256 / (255 - tint), capped at 255. For example,
        // value 64 with tint 127 gives 16384 / 128 = 128.
        if ((result = (value << 8) / (255 - tint)) > 255) return 255;
        return result;
    }

    /**
     * Builds one tinted copy of the tile palette for each colour of the tint palette
     */
    private static void buildTintPalettes() {
        // This needs tileSprite.paletteIndex set and tintSprite loaded first. loadStagePart sets
        // the index just before calling here.
        int[] basePalette = tileSprite.palettes[tileSprite.paletteIndex];
        int[] tints = tintSprite.palettes[0];
        int length = basePalette.length;
        tintPalettes = new int[tints.length][];
        for (int i = 0; i < tintPalettes.length; i++)
            tintPalettes[i] = new int[length];

        // Each output palette has the same length as the tile palette, and each entry keeps its
        // base alpha. Palette i is the whole tile palette dodged by tint colour i.
        for (int i = 0; i < tintPalettes.length; i++) {
            for (int s = 0; s < length; s++) {
                int alpha = basePalette[s] & 0xFF000000;
                int red = blendChannel((basePalette[s] & 0x00FF0000) >> 16, (tints[i] & 0x00FF0000) >> 16) << 16;
                int green = blendChannel((basePalette[s] & 0x0000FF00) >> 8, (tints[i] & 0x0000FF00) >> 8) << 8;
                int blue = blendChannel(basePalette[s] & 0x000000FF, tints[i] & 0x000000FF);
                tintPalettes[i][s] = alpha | red | green | blue;
            }
        }
    }

    /**
     * Creates the off-screen map buffer sized for the current stage
     * and marks the map for a full redraw.
     */
    private static void ensureBuffer() {
        // The buffer size is fixed by the stage current at first creation. Later calls only mark
        // the map dirty, even if the stage has changed.
        if (mapBuffer == null) {
            if (Game.stage == 8) mapBuffer = Image.createImage(260, 340);
            else if (Game.stage == 4) mapBuffer = Image.createImage(240, 180);
            else mapBuffer = Image.createImage(240, 165);
            tileCache = new int[13][17];
        }
        if (mapGraphics == null) {
            mapGraphics = mapBuffer.getGraphics();
        }
        backBuffer = mapBuffer;
        bufferGraphics = mapGraphics;
        isMapDirty = true;
    }

    /**
     * Works out which map tiles to search between in order to draw the update
     * for any new one in the current scene
     *
     * @param cameraX Our camera x-coordinate position
     * @param cameraY Our camera y-coordinate position
     */
    private static void updateVisibleTiles(int cameraX, int cameraY) {
        // Java division rounds toward zero, so a cameraY of -5 would give row 0. Shifting it by a
        // tile first gives (-25) / 20 = -1, so the partly visible row above the map is included.
        // The shift is undone once the first row is known, so the last row is found from the
        // real position.
        if (cameraY < 0) {
            cameraY -= 20;
        }
        // Tiles are 20 pixels square and the view is 240 by 320. For example, cameraX 250 gives
        // columns 12 to 24, since (250 + 239) / 20 = 24.
        int colStart = cameraX / 20;
        int colEnd = (cameraX + 240 - 1) / 20;
        // column range for new rows; columns drawn just before are left out
        int drawColStart = colStart;
        int drawColEnd = colEnd;
        int rowStart = cameraY / 20;
        if (cameraY < 0) cameraY += 20;
        int rowEnd = (cameraY + 320 - 1) / 20;
        if (colStart < 0) {
            colStart = 0;
            drawColStart = 0;
        } else if (colStart > mapColumns - 1) {
            colStart = mapColumns - 1;
        }
        // Only stages of type 3 may keep a negative first row. All other stages clamp it to row 0.
        if (rowStart < 0 && stageTypes[stage] != 3) {
            rowStart = 0;
        } else if (rowStart > mapRows - 1) {
            rowStart = mapRows - 1;
        }
        // When the new column range overlaps the cached one, only the newly exposed columns are
        // drawn, over the full row range. A range with no overlap forces a full redraw.
        if (!isMapDirty &&
                (colStart != cachedColStart || colEnd != cachedColEnd)) {
            if (colEnd >= cachedColStart &&
                    colStart <= cachedColEnd) {
                if (colStart < cachedColStart) {
                    drawColStart = cachedColStart;
                    drawTileRange(colStart, rowStart, cachedColStart - 1, rowEnd);
                } else if (colEnd > cachedColEnd) {
                    drawColEnd = cachedColEnd;
                    drawTileRange(cachedColEnd + 1, rowStart, colEnd, rowEnd);
                }
            } else {
                isMapDirty = true;
            }
        }
        // New rows are drawn only across drawColStart..drawColEnd, so corner tiles drawn by the column
        // step are not drawn twice.
        if (!isMapDirty &&
                (rowStart != cachedRowStart || rowEnd != cachedRowEnd)) {
            if (rowEnd >= cachedRowStart &&
                    rowStart <= cachedRowEnd) {
                if (rowStart < cachedRowStart) {
                    drawTileRange(drawColStart, rowStart, drawColEnd, cachedRowStart - 1);
                } else if (rowEnd > cachedRowEnd) {
                    drawTileRange(drawColStart, cachedRowEnd + 1, drawColEnd, rowEnd);
                }
            } else {
                isMapDirty = true;
            }
        }
        if (isMapDirty) {
            isMapDirty = false;
            drawTileRange(colStart, rowStart, colEnd, rowEnd);
        }
        // The cache must be updated after drawing, because the next call compares against it to
        // find which tiles are new.
        cachedColStart = colStart;
        cachedRowStart = rowStart;
        cachedColEnd = colEnd;
        cachedRowEnd = rowEnd;

        drawWrappedMap(cameraX, cameraY);
    }
    private static Image backTileSheet;
    private static Image backBuffer;
    private static byte[] levelBytes;

    private static void drawTileRange(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ty++) {
            // Rows wrap into a 17-row ring and columns into a 13-column ring, matching the 340x260
            // back buffer. Because % keeps the sign, ring is negative for rows above 0.
            int ring = ty % 17;
            int base;
            if (scrollBlock < 0) {
                base = ty;
            } else {
                // When drawing passes above the current window, the window moves up one block. If
                // wrapBlock >= 0 and the index has reached it, the index snaps back to wrapBlock and
                // scrollCarry grows by the blocks skipped: wrapBlock 2 and scrollBlock 4 add 3. Only
                // one step is taken per row.
                if (ty < scrollBlockTop) {
                    prevScrollBlock = scrollBlock;
                    if (wrapBlock >= 0 && wrapBlock <= scrollBlock) {
                        scrollCarry += scrollBlock - wrapBlock + 1;
                        scrollBlock = wrapBlock;
                    } else {
                        ++scrollBlock;
                    }

                    scrollBlockTop -= 20;
                }

                // The map is read in 20-row blocks counted up from the bottom. With backRows 100
                // (five blocks) and scrollBlock 0, the block starts at row 80, so ty % 20 = 3 gives
                // base 83. Rows in the current window use scrollBlock; the others use the block
                // that came before, prevScrollBlock.
                if (ty >= scrollBlockTop && ty < scrollBlockTop + 20) {
                    base = ty % 20 + (backRows / 20 - 1 - scrollBlock) * 20;
                } else {
                    base = ty % 20 + (backRows / 20 - 1 - prevScrollBlock) * 20;
                }

                // A negative base is folded into 0..19 so the row index stays in the map's bottom
                // block.
                if (base < 0 && (base %= 20) < 0) {
                    base += 20;
                }
            }

            for (int tx = x1; tx <= x2; tx++) {
                int rx = tx % 13;
                // In mode 3 the map index for each ring cell is stored so drawBottomLayer can look
                // it up later instead of recomputing it.
                if (stageMapTypes[currentStage] == 3) {
                    if (ring < 0) {
                        ring += 17;
                    }

                    tileCache[rx][ring] = tx + base * backColumns;
                }

                if (currentStage != 0) {
                    drawBackTile(bufferGraphics, rx * 20, ring * 20, tx + base * backColumns);
                }
            }
        }

    }

    private static void drawBottomLayer(int x, int y) {
        // Integer division truncates toward zero. Shifting a negative y down one tile makes
        // startRow round down: y = -5 gives -25 / 20 = -1 rather than 0.
        if (y < 0) {
            y -= 20;
        }

        int startCol = x / 20;
        int startRow = y / 20;
        // The shift is undone before endRow and offY are computed, so they follow the real
        // position: y = -5 and startRow -1 give offY = -15.
        if (y < 0) {
            y += 20;
        }
        int endCol = (x + 240 - 1) / 20;
        int endRow = (y + 320 - 1) / 20;
        setClipRect(0, 0, 240, 320);

        int offX = startCol * 20 - x;

        for (int col = startCol; col <= endCol; ++col) {
            int offY = startRow * 20 - y + 0;

            for (int row = startRow; row <= endRow; ++row) {
                // stageMapTypes[currentStage] picks the renderer: 3 reads the ring cache filled by
                // drawTileRange, 2 composites colour layers, anything else indexes the map
                // directly with blockColumns as the row stride.
                if (stageMapTypes[currentStage] == 3) {
                    int ringRow;
                    if ((ringRow = row % 17) < 0) {
                        ringRow += 17;
                    }

                    drawBottomTile(screenGraphics, offX, offY, tileCache[col % 13][ringRow]);
                } else if (stageMapTypes[currentStage] == 2) {
                    drawBottomTileColored(screenGraphics, offX, offY, col + row * blockColumns);
                } else {
                    drawBottomTile(screenGraphics, offX, offY, col + row * blockColumns);
                }

                offY += 20;
            }

            offX += 20;
        }
    }

    /**
     * The back buffer is a 260x340 ring (13x17 tiles of 20 px) holding a 240x320 view, so the view
     * is drawn in up to four pieces. With x = 100, srcX is 100 and endX is 340 % 260 = 80; 160
     * columns come from 100..259 and 80 from 0..79, placed at screen x 160. x is not normalised
     * here, so it must not be negative.
     */
    private static void drawWrappedMap(int x, int y) {
        if (y < 0) {
            // Java's % keeps the sign, so y % 340 lies in -339..0 and adding 340 brings it to
            // 1..340. At 340, srcY below still wraps to 0.
            y = y % 340 + 340;
        }

        int srcX = x % 260;
        int srcY = y % 340;
        int endX = (x + 240) % 260;
        int endY = (y + 320) % 340;
        if (endX > srcX) {
            if (endY > srcY) {
                drawBackdrop(srcX, srcY, 240, 320, 0, 0);
            } else {
                drawBackdrop(srcX, srcY, 240, 320 - endY, 0, 0);
                drawBackdrop(srcX, 0, 240, endY, 0, 320 - endY);
            }

        } else {
            if (endY > srcY) {
                drawBackdrop(srcX, srcY, 240 - endX, 320, 0, 0);
                drawBackdrop(0, srcY, endX, 320, 240 - endX, 0);
            } else {
                drawBackdrop(srcX, srcY, 240 - endX, 320 - endY, 0, 0);
                drawBackdrop(srcX, 0, 240 - endX, endY, 0, 320 - endY);
                drawBackdrop(0, srcY, endX, 320 - endY, 240 - endX, 0);
                drawBackdrop(0, 0, endX, endY, 240 - endX, 320 - endY);
            }

        }
    }

    /**
     * The clip is set to the destination rectangle and the whole buffer is drawn offset, so only
     * the requested piece appears. Outside stage 8 the buffer's x position is fixed at 0.
     */
    private static void drawBackdrop(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        if (currentStage == 8) {
            screenGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
        } else {
            screenGraphics.drawImage(backBuffer, 0, dstY - srcY, 0);
        }

    }

    private static void drawBackTile(Graphics graphics, int x, int y, int index) {
        if (backTileIndex == null) {
            return;
        }

        if ((backTileIndex[index] & 255) == 255) {
            return;
        }

        int flip = 0;
        int tileId = backTileIndex[index] & 255;
        int attrByte;
        int attrBits;
        // two transform bits per tile, four tiles packed into each byte
        if ((attrBits = (attrByte = backAttrBytes[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            // Bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1); with
            // both set, flip is 3, which is TRANS_ROT180.
            if ((attrBits & 1) != 0) {
                flip = 2;
            }

            if ((attrBits & 2) != 0) {
                flip |= 1;
            }
        }

        // Tiles are laid out row by row in 20 px cells. In a 200 px wide sheet, tileId 13 gives
        // srcX 260 % 200 = 60 and srcY 260 / 200 * 20 = 20. The anchor 20 is TOP | LEFT.
        int srcX = tileId * 20 % backTileSheet.getWidth();
        int srcY = tileId * 20 / backTileSheet.getWidth() * 20;
        graphics.drawRegion(backTileSheet, srcX, srcY, 20, 20, flip, x, y, 20);
    }

    private static void drawBottomTile(Graphics graphics, int x, int y, int index) {
        // An out-of-range index is only logged here. The array read below then throws
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= bottomTileIndex.length) {
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
        }

        // A tile byte of 255 marks an empty cell, and nothing is drawn.
        if ((bottomTileIndex[index] & 255) == 255) {
            return;
        }

        int flip = 0;
        int tileId = bottomTileIndex[index] & 255;
        int tileAttrByte;
        int tileAttrBits;
        // Same two-bit packing and flip mapping as drawBackTile.
        if ((tileAttrBits = (tileAttrByte = attrBytes[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            if ((tileAttrBits & 1) != 0) {
                flip = 2;
            }

            if ((tileAttrBits & 2) != 0) {
                flip |= 1;
            }
        }

        graphics.drawRegion(bodySprite.moduleImages[bodySprite.imageSet][tileId], 0, 0, 20, 20, flip, x, y, 20);
    }

    private static void drawBottomTileColored(Graphics graphics, int x, int y, int index) {
        if (index < 0 || index >= bottomTileIndex.length) {
            // Besides logging, mode is set to 11 before the array read below throws.
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
            mode = 11;
        }

        if ((bottomTileIndex[index] & 255) == 255) {
            return;
        }

        int flip = 0;
        int tileId = bottomTileIndex[index] & 255;
        int attrByte;
        int attrBits;
        if ((attrBits = (attrByte = attrBytes[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            if ((attrBits & 1) != 0) {
                flip = 2;
            }

            if ((attrBits & 2) != 0) {
                flip |= 1;
            }
        }

        // When the colour byte has its high bit set, the tile is drawn plainly with no colour
        // compositing.
        if ((bottomColorIndex[index] & 128) == 128) {
            graphics.drawRegion(bodySprite.moduleImages[bodySprite.imageSet][tileId], 0, 0, 20, 20, flip, x, y, 20);
            return;
        }

        int[] bodyPixels;
        // Each tile is 20x20 = 400 pixels. The body and colour tiles are each transformed with
        // their own attribute bits.
        System.arraycopy(bodyPixels = bodySprite.tilePixels(tileId, attrBits), 0, bodyIndices, 0, 400);
        int paletteId = bottomColorIndex[index] & 255;
        int colorAttr;
        int paletteBits = (colorAttr = bottomColorFlags[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
        int[] palettePixels;
        System.arraycopy(palettePixels = paletteSprite.tilePixels(paletteId, paletteBits), 0, paletteIndices, 0, 400);
        boolean hasAlpha = false;

        // combine both layers through the color table
        for (int px = 0; px < 400; ++px) {
            // The low 8 bits of the colour pixel pick the row and the low 8 bits of the body pixel
            // pick the column.
            pixelsOut[px] = colorTable[paletteIndices[px] & 255][bodyIndices[px] & 255];
            // hasAlpha becomes true when any output pixel has alpha below 0xFF, and drawRGB is
            // then told to process alpha.
            if ((pixelsOut[px] & -16777216) != -16777216) {
                hasAlpha = true;
            }
        }

        graphics.drawRGB(pixelsOut, 0, 20, x, y, 20, 20, hasAlpha);
    }

    public static final void addObject(Creature obj) {
        // -98 means the object has no save record. removeObject checks for it.
        obj.saveSlot = -98;
        // Freed slots are reused last-in first-out before the pool grows. When the pool is full,
        // the object is silently dropped.
        if (freeSlotCount > 0) {
            objectPool[freeSlots[--freeSlotCount]] = obj;
        } else {
            if (objectCount >= objectCapacity) {
                return;
            }

            objectPool[objectCount++] = obj;
        }
    }

    public static final void removeObject(Creature obj) {
        if (obj == null) {
            return;
        }

        for (int i = 0; i < objectCount; ++i) {
            if (objectPool[i] == obj) {
                // Only objects with a save record mark their removal, with -99 in the first
                // byte of that record in objectBytes.
                if (obj.saveSlot != -98) {
                    objectBytes[obj.saveSlot * 14] = -99;
                }

                objectPool[i].release();
                objectPool[i] = null;
                // objectCount never shrinks, so freed slots stay as null holes. Every scan over
                // the pool must skip nulls.
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    public static final Creature findObjectById(int id) {
        // playerObject is matched before the pool. objectId serves as the id, and null means
        // no match.
        if (playerObject != null && playerObject.objectId == id) {
            return playerObject;
        } else {
            for (int i = 0; i < objectCount; ++i) {
                if (objectPool[i] != null && objectPool[i].objectId == id) {
                    return objectPool[i];
                }
            }

            return null;
        }
    }

    public static final void addPendingObject(Creature obj) {
        // When the pool is full, the object is dropped without notice.
        if (effectCount >= effectCapacity) {
            return;
        }

        effectPool[effectCount++] = obj;
    }

    public static final void clearPendingObjects() {
        for (int i = 0; i < effectCount; ++i) {
            effectPool[i] = null;
        }

        effectCount = 0;
    }

    public static final Creature findPendingObjectById(int id) {
        for (int i = 0; i < effectCount; ++i) {
            if (effectPool[i] != null && effectPool[i].objectId == id) {
                return effectPool[i];
            }
        }

        return null;
    }

    /**
     * 14-byte record: state (1), frameIndex (1), posX (2), posY (2), alertLevel (4), flags (4).
     * state and frameIndex are cut to a byte and positions to 16 bits.
     */
    public static final void saveObjectState(Creature obj, int slot) {
        objectBytes[slot * 14] = (byte) obj.state;
        objectBytes[slot * 14 + 1] = (byte) obj.frameIndex;
        writeShort(objectBytes, slot * 14 + 2, (short) obj.posX);
        writeShort(objectBytes, slot * 14 + 4, (short) obj.posY);
        writeInt(objectBytes, slot * 14 + 6, obj.alertLevel);
        writeInt(objectBytes, slot * 14 + 10, obj.flags);
    }

    public static final void loadObjectState(Creature obj, int slot) {
        // Bytes read back signed, so a stored state above 127 returns negative.
        obj.state = objectBytes[slot * 14];
        obj.frameIndex = objectBytes[slot * 14 + 1];
        obj.posX = readShort(objectBytes, slot * 14 + 2);
        obj.posY = readShort(objectBytes, slot * 14 + 4);
        obj.alertLevel = readInt(objectBytes, slot * 14 + 6);
        obj.flags = readInt(objectBytes, slot * 14 + 10);
    }

    private static void loadStageObjects(boolean restoring) {
        short[] args = new short[20];
        int offset = 0;
        Creature.resetStatics();
        if (!restoring) {
            // A fresh load clears all flags; a restore keeps them.
            for (int i = 0; i < objectCapacity; ++i) {
                objectFlags[i] = 0;
            }
        }

        int savedIndex = 0;

        while (offset < levelBytes.length) {
            byte argCount = levelBytes[offset++];

            for (int argIndex = 0; argIndex < argCount; ++argIndex) {
                // Each argument is two bytes, low byte first: bytes 0x34, 0x12 give 0x1234. At
                // most 20 arguments fit in args.
                args[argIndex] = (short) ((levelBytes[offset++] & 255) + (levelBytes[offset++] << 8));
            }

            Creature obj;
            // Types 0 and 59 get no save record and are not pooled. Every other object takes the
            // next save slot in file order, so reordering level data shifts every slot.
            if ((obj = new Creature(args)).type != 0 && obj.type != 59) {
                obj.saveSlot = savedIndex++;
                if (!restoring) {
                    saveObjectState(obj, savedIndex - 1);
                } else {
                    // A record whose first byte is -99 is skipped. savedIndex has already
                    // advanced, so later objects keep their slot numbers.
                    if (objectBytes[(savedIndex - 1) * 14] == -99) {
                        continue;
                    }

                    loadObjectState(obj, savedIndex - 1);
                }
            }

            if (obj.type != 0 && obj.type != 59) {
                addObject(obj);
                // addObject overwrote saveSlot with -98, so the save index is written back. This
                // relies on the object having just been appended at objectCount - 1.
                objectPool[objectCount - 1].saveSlot = savedIndex - 1;
            } else if (playerObject == null) {
                // Only the first type-0 or type-59 object becomes playerObject.
                playerObject = obj;
            }
        }

    }

    public static final void releaseObjects() {
        for (int i = 0; i < objectCount; ++i) {
            if (objectPool[i] != null) {
                objectPool[i].release();
                objectPool[i] = null;
            }
        }

        objectCount = 0;
        // Free slots are cleared too, since they would point past the new objectCount.
        freeSlotCount = 0;
        playerObject = null;
        nextDialog = null;
        focusActor = null;
        restoreCollisionCells();
    }

    private static void loadStage(int stage) throws Exception {
        openResource(stagePaths[stage]);
        byte[] stageBytes = readResource(0);
        byte[] layout = readResource(10);
        closeResource();
        levelBytes = stageBytes;
        parseLevelData(layout);
    }

    private static void markNeededSprites() {
        for (int index = 0; index < 54; ++index) {
            spriteNeeded[index] = 0;
        }

        short[] args = new short[20];
        int offset = 0;

        while (offset < levelBytes.length) {
            byte count = levelBytes[offset++];

            for (int argIndex = 0; argIndex < count; ++argIndex) {
                args[argIndex] = (short) ((levelBytes[offset++] & 255) + (levelBytes[offset++] << 8));
            }

            // animTable maps an object type to a sprite slot, or -1 for none. Marked slots are the
            // only generic sprites commands 10..63 load.
            if (args[0] < Creature.animTable.length && Creature.animTable[args[0]] != -1) {
                spriteNeeded[Creature.animTable[args[0]]] = 1;
            }
        }

    }

    /**
     * This is called with increasing cmd, one step at a time. It returns true only for cmd above
     * 68, after closing the resource. An exception is printed and reported as false, so loading
     * continues.
     */
    private static boolean runStageCommand(int cmd) {
        try {
            if (cmd == 1) {
                stage = currentStage;
                mainMenuSprite = null;
                if (currentStage != 0 && hubBackground != null) {
                    hubBackground = null;
                }

                if (titleImage != null) {
                    titleImage = null;
                }

                backBuffer = null;
                bufferGraphics = null;
                if (currentStage == 8) {
                    missionStarted[5] = 1;
                }

                return false;
            }

            if (cmd == 2) {
                ensureBuffer();
                return false;
            }

            if (cmd == 3) {
                loadTileMap(currentStage);
                return false;
            }

            int slot;
            if (cmd < 8) {
                loadStagePart(slot = cmd - 4);
                return false;
            }

            if (cmd == 8) {
                loadStage(currentStage);
                return false;
            }

            // This must run before commands 10..63, which depend on the marks it sets. The
            // resource opened here stays open until command 64.
            if (cmd == 9) {
                openResource("/2");
                markNeededSprites();
                return false;
            }

            // Commands 10..63 map to sprite slots 0..53. A specific sprite tied to a command is
            // loaded after that slot's generic load.
            if (cmd < 64) {
                slot = cmd - 10;
                if (spriteNeeded[slot] == 1) {
                    sprites[slot] = loadSprite(slot);
                    sprites[slot].setBounds(0, 0, -1, -1);
                    sprites[slot].build();
                    System.gc();
                }

                if (cmd == 42 && sprites[53] == null) {
                    sprites[53] = loadSprite(53);
                    sprites[53].setBounds(0, 0, -1, -1);
                    sprites[53].build();
                }

                if (cmd == 43) {
                    if (currentStage == 0) {
                        sprites[34] = null;
                    } else {
                        sprites[34] = loadSprite(34);
                        sprites[34].setBounds(0, 0, -1, -1);
                        sprites[34].build();
                    }

                    if (uiLayer == null) {
                        uiLayer = new Creature();
                    }
                }

                if (cmd == 44 && sprites[12] == null) {
                    sprites[12] = loadSprite(12);
                    sprites[12].setBounds(0, 0, -1, -1);
                    sprites[12].build();
                }

                // uiLayer is created by command 43, so this command must come after it.
                if (cmd == 45 && uiLayer.animation == null) {
                    uiLayer.animation = loadSprite(20);
                    uiLayer.animation.setBounds(0, 0, -1, -1);
                    uiLayer.animation.build();
                    return false;
                }

                if (cmd == 46 && sprites[21] == null) {
                    sprites[21] = loadSprite(21);
                    sprites[21].setBounds(0, 0, -1, -1);
                    sprites[21].build();
                    return false;
                }

                if (cmd == 47) {
                    if (currentStage == 0) {
                        sprites[22] = null;
                        return false;
                    }

                    sprites[22] = loadSprite(22);
                    sprites[22].setBounds(0, 0, -1, -1);
                    sprites[22].build();
                    return false;
                }

                if (cmd == 48) {
                    if (currentStage == 0) {
                        sprites[7] = null;
                        return false;
                    }

                    sprites[7] = loadSprite(7);
                    sprites[7].setBounds(0, 0, -1, -1);
                    sprites[7].build();
                    return false;
                }

                if (cmd == 49) {
                    if (currentStage == 0) {
                        sprites[19] = null;
                        return false;
                    }

                    sprites[19] = loadSprite(19);
                    sprites[19].setBounds(0, 0, -1, -1);
                    sprites[19].build();
                    return false;
                }

                if (cmd == 50) {
                    sprites[8] = loadSprite(8);
                    sprites[8].setBounds(0, 0, -1, -1);
                    sprites[8].build();
                    return false;
                }

                if (cmd == 51) {
                    sprites[16] = loadSprite(16);
                    sprites[16].setBounds(0, 0, -1, -1);
                    sprites[16].build();
                    return false;
                }

                if (cmd == 52) {
                    if (currentStage == 0) {
                        sprites[35] = null;
                        return false;
                    }

                    sprites[35] = loadSprite(35);
                    sprites[35].setBounds(0, 0, -1, -1);
                    sprites[35].build();
                    return false;
                }

                if (cmd == 53) {
                    if (currentStage == 0) {
                        sprites[33] = null;
                        return false;
                    }

                    sprites[33] = loadSprite(33);
                    sprites[33].setBounds(0, 0, -1, -1);
                    sprites[33].build();
                    return false;
                }

                if (cmd == 54) {
                    if (currentStage == 0) {
                        sprites[36] = null;
                        return false;
                    }

                    sprites[36] = loadSprite(36);
                    sprites[36].setBounds(0, 0, -1, -1);
                    sprites[36].build();
                    return false;
                }

                if (cmd == 55) {
                    if (currentStage == 0) {
                        sprites[37] = null;
                        return false;
                    }

                    sprites[37] = loadSprite(37);
                    sprites[37].setBounds(0, 0, -1, -1);
                    sprites[37].build();
                    return false;
                }

                if (cmd == 56) {
                    if (currentStage == 0) {
                        sprites[38] = null;
                        return false;
                    }

                    sprites[38] = loadSprite(38);
                    sprites[38].setBounds(0, 0, -1, -1);
                    sprites[38].build();
                    return false;
                }

                if (cmd == 57) {
                    if (currentStage == 0) {
                        sprites[42] = null;
                        return false;
                    }

                    sprites[42] = loadSprite(42);
                    sprites[42].setBounds(0, 0, -1, -1);
                    sprites[42].build();
                    return false;
                }

                if (cmd == 58) {
                    if (currentStage == 0) {
                        sprites[43] = null;
                        return false;
                    }

                    sprites[43] = loadSprite(43);
                    sprites[43].setBounds(0, 0, -1, -1);
                    sprites[43].build();
                    return false;
                }

                if (cmd == 59) {
                    if (currentStage == 0) {
                        sprites[44] = null;
                        return false;
                    }

                    sprites[44] = loadSprite(44);
                    sprites[44].setBounds(0, 0, -1, -1);
                    sprites[44].build();
                    return false;
                }

                if (cmd == 60) {
                    if (currentStage == 0) {
                        sprites[46] = null;
                        return false;
                    }

                    sprites[46] = loadSprite(46);
                    sprites[46].setBounds(0, 0, -1, -1);
                    sprites[46].build();
                    return false;
                }

                if (cmd == 61) {
                    if (currentStage == 0) {
                        sprites[45] = null;
                        return false;
                    }

                    sprites[45] = loadSprite(45);
                    sprites[45].setBounds(0, 0, -1, -1);
                    sprites[45].build();
                    return false;
                }

                if (cmd == 62) {
                    if (currentStage == 0) {
                        sprites[47] = null;
                        return false;
                    }

                    sprites[47] = loadSprite(47);
                    sprites[47].setBounds(0, 0, -1, -1);
                    sprites[47].build();
                    return false;
                }

                if (cmd == 63) {
                    if (currentStage == 0) {
                        sprites[48] = null;
                        return false;
                    }

                    sprites[48] = loadSprite(48);
                    sprites[48].setBounds(0, 0, -1, -1);
                    sprites[48].build();
                }

                return false;
            } else if (cmd == 64) {
                if (sprites[6] == null) {
                    sprites[6] = loadSprite(6);
                    sprites[6].setBounds(0, 0, -1, -1);
                    sprites[6].build();
                }

                if (spriteNeeded[6] == 1 && sprites[50] == null) {
                    sprites[50] = loadSprite(50);
                    sprites[50].setBounds(0, 0, -1, -1);
                    sprites[50].build();
                }

                if (currentStage == 0) {
                    hubBackground = Image.createImage("/word.png");
                    missionImage1 = Image.createImage("/r1.png");
                    missionImage2 = Image.createImage("/r2.png");
                    missionImage3 = Image.createImage("/r3.png");
                    missionImage4 = Image.createImage("/r4.png");
                    missionImage5 = Image.createImage("/r5.png");
                }

                System.gc();
                // The menu creature is built once, centred on the 240x320 screen. Stage 0 never
                // gets one.
                if (activeMenu == null) {
                    if (currentStage == 0) {
                        sprites[11] = null;
                    } else {
                        sprites[11] = loadSprite(11);
                        sprites[11].setBounds(0, 0, -1, -1);
                        sprites[11].build();
                        stageSprite = activeMenu = new Creature();
                        activeMenu.animation = sprites[11];
                        activeMenu.posX = 120;
                        activeMenu.posY = 160;
                    }
                }

                menuSprite = bgSprite = new Creature();
                bgSprite.animation = uiLayer.animation;
                closeResource();
                return false;
            } else if (cmd == 65) {
                sprites[23] = loadSprite(23);
                sprites[23].setBounds(0, 0, -1, -1);
                sprites[23].build();
                skillTreeSprite = sprites[23];
                return false;
            } else if (cmd == 66) {
                sprites[10] = loadSprite(10);
                sprites[10].setBounds(0, 0, -1, -1);
                sprites[10].build();
                if (currentStage == 0) {
                    sprites[40] = null;
                } else {
                    sprites[40] = loadSprite(40);
                    sprites[40].setBounds(0, 0, -1, -1);
                    sprites[40].build();
                }

                if (currentStage != 8) {
                    sprites[41] = null;
                } else {
                    sprites[41] = loadSprite(41);
                    sprites[41].setBounds(0, 0, -1, -1);
                    sprites[41].build();
                }

                System.gc();
                return false;
            } else if (cmd == 67) {
                return false;
            } else if (cmd == 68) {
                loadStageObjects(false);
                if (currentStage == 0) {
                    buildTables();
                }

                // Stages 15 and 16 skip the level layout.
                if (currentStage != 15 && currentStage != 16) {
                    loadLevelLayout();
                }

                return false;
            } else {
                if (cmd <= 68) {
                    return false;
                }

                closeResource();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    public static boolean stateFlag;
    public static int tickCounter;
    public static int posX;
    public static int posY;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int keyFlags;
    public static int stepSmall = 1;
    public static int stepMedium = 2;
    public static int stepLarge = 4;
    public static boolean optionFlag = false;
    public static Creature spareCreature;
    static int[] workBuffer = new int[500];
    static int blockCount;
    static boolean updateFlag;
    public static Animation overlayAnimation;
    static long lastTick;
    static boolean inputFlag;
    static boolean displayFlag;
    static int[] statValues;
    static Animation effectAnimation;
    static int[][] rectTable;
    static int[][] pointTable;

    private static void releaseAll() {
        releaseObjects();
        levelBytes = null;
        colorTable = null;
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
            if (drawList[i] != null) {
                drawList[i].animation = null;
                drawList[i] = null;
            }
        }
        if (cameraTarget != null) {
            cameraTarget.animation = null;
        }
        cameraTarget = null;
        // When keepCounters is set, counters and missionStarted survive this one release and the
        // flag is cleared.
        if (!keepCounters) {
            for (int i = 0; i < 8; ++i) {
                Creature.counters[i] = 0;
            }
            for (int i = 0; i < 10; ++i) {
                missionStarted[i] = 0;
            }
        }
        else {
            keepCounters = false;
        }
        missionTextShown = false;
        System.gc();
    }

    private static void restartGame(final boolean keepDefeated) {
        stopAllSounds();
        releaseObjects();
        // Recycled objects are dropped before loadStageObjects runs again, so none carry over into
        // the restarted stage.
        for (int i = 0; i < objectCapacity; ++i) {
            if (drawList[i] != null) {
                drawList[i].animation = null;
                drawList[i] = null;
            }
        }
        loadStageObjects(keepDefeated);
        activeMenu.frameIndex = 0;
        resetScripts();
        markReady(currentStage);
        resetState();
        resetCamera();
        resetObjects();
        loadLevelLayout();
        eventStep = 0;
        eventTime = missionTimeLimit;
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
        blockColumns = readStreamShort();
        blockRows = readStreamShort();
        return data;
    }

    private static byte[] readRawBlock(final int n) throws Exception {
        return readResource(n);
    }

    private static void loadTileMap(final int levelId) throws Exception {
        if (backLayerPaths[levelId] != null) {
            openResource(backLayerPaths[levelId]);
            backTileIndex = loadBlock(7);
            backAttrBytes = readRawBlock(9);
            backColumns = blockColumns;
            backRows = blockRows;
            mapColumns = backColumns;
            mapRows = backRows;
            closeResource();
        }
        // loadBlock(4) runs last, so its sizes are the ones left in blockColumns and blockRows for
        // getTile and the pixel sizes below. Each tile is 20 pixels, so 12 tiles give 240.
        openResource(stagePaths[levelId]);
        collisionMap = loadBlock(1);
        bottomTileIndex = loadBlock(4);
        attrBytes = readRawBlock(6);
        mapWidth = blockColumns * 20;
        mapHeight = blockRows * 20;
        closeResource();
        // A -1 byte becomes tile 0, so getTile never returns -1 from this buffer.
        for (int i = 0; i < collisionMap.length; ++i) {
            if (collisionMap[i] == -1) {
                collisionMap[i] = 0;
            }
        }
        cellUndoTop = -1;
    }

    private static void clearTileData() {
        bottomTileIndex = null;
        attrBytes = null;
        collisionMap = null;
        backTileIndex = null;
        backAttrBytes = null;
        bottomColorIndex = null;
        bottomColorFlags = null;
    }

    public static final int getTile(final int tileX, final int tileY) {
        // Cells left of, right of or below the map read as tile 20. This check runs first, so
        // tileX is never negative when used with % below.
        if (tileX < 0 || tileX >= blockColumns || tileY >= blockRows) {
            return 20;
        }
        // Above the map, stage type 3 gives tile 0 and every other type gives 20.
        if (stageMapTypes[currentStage] == 3) {
            if (tileY < 0) {
                return 0;
            }
        }
        else if (tileY < 0) {
            return 20;
        }
        if (stageMapTypes[currentStage] == 3) {
            // This stage type repeats a 13 x 17 tile pattern.
            return collisionMap[tileCache[tileX % 13][tileY % 17]];
        }
        return collisionMap[tileX + tileY * blockColumns];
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
    static final void openResource(final String newResourceName) throws Exception {
        // Opening the same name again keeps the current stream and position.
        if (resourceName != null && newResourceName.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourceName = newResourceName;
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
        entryCount = (short)readStreamShort();
        segmentCount = (short)readStreamShort();
        segmentStarts = new short[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            segmentStarts[i] = (short)readStreamShort();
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
        int segmentEntries;
        if (segmentIndex == segmentCount - 1) {
            segmentEntries = entryCount - segmentStarts[segmentIndex];
        }
        else {
            segmentEntries = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }
        entryOffsets = new int[segmentEntries + 1];
        for (int i = 0; i < segmentEntries + 1; ++i) {
            entryOffsets[i] = readStreamInt();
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
        int entrySegment;
        for (entrySegment = segmentCount - 1; entrySegment >= 0 && segmentStarts[entrySegment] > resIndex; --entrySegment) {}
        if (segmentIndex != entrySegment) {
            segmentIndex = entrySegment;
            closeResource();
            // Segment 0 shares its file with the header, so the count, segment total and
            // per-segment start shorts are read again before the offset table.
            if (segmentIndex == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                readStreamShort();
                readStreamShort();
                for (int i = 0; i < segmentCount; ++i) {
                    readStreamShort();
                }
            }
            else {
                // Every later segment sits in its own resource named after the base label plus "."
                // and the segment number, and starts directly with its offset table.
                resourceStream = resourceName.getClass().getResourceAsStream(String.valueOf(String.valueOf(resourceName)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
            }
            loadSegmentTable();
        }
        else if (resourceStream == null) {
            if (segmentIndex == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            }
            else {
                resourceStream = resourceName.getClass().getResourceAsStream(String.valueOf(String.valueOf(resourceName)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
            }
        }
        resIndex -= segmentStarts[segmentIndex];
        final int entryStart = entryOffsets[resIndex];
        // The byte at the entry's offset is read and dropped, so the length is one less than the
        // gap. With offsets 10 and 25 the stream ends at 11 and 14 bytes remain. Equal offsets
        // give -1, which readResource turns into null.
        final int entryLength = entryOffsets[resIndex + 1] - entryOffsets[resIndex] - 1;
        skipTo(entryStart);
        readStreamByte();
        return entryLength;
    }

    static final byte[] readResource(final int entryIndex) throws Exception {
        final int seekResource;
        if ((seekResource = seekResource(entryIndex)) < 0) {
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
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            }
            else {
                resourceStream = resourceName.getClass().getResourceAsStream(String.valueOf(String.valueOf(resourceName)).concat(String.valueOf(".")).concat(String.valueOf(segmentIndex)));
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
        int writePos = off;
        int toRead = len;
        while (toRead > 0) {
            final int readCount = resourceStream.read(b, writePos, toRead);
            toRead -= readCount;
            writePos += readCount;
        }
        // streamPos moves by the requested length, so later skipTo distances rely on every
        // requested byte having been read.
        streamPos += len;
        return len;
    }

    private static String getMenuText(int n, int n2) { return getString(0, menuItems[n][n2]); }

    private static void drawMenu(int menuId, final int x, int y) {
        // Type 2 lays items out in two columns, rows 23 pixels apart. The first optionCount / 2 items go
        // left and the rest go right, so an odd count puts the extra item on the right. With 10
        // options, item 7 is row 1 of the right column. Labels are numbered from 1.
        if (menuId == 2) {
            for (int j = 0; j < optionCount / 2; ++j) {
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
            if (menuId == 4) {
                if (cursorMoveStep != 0) {
                    // cursorMoveStep counts its magnitude down by one per call and jumps from 1 to 0, so
                    // -3 becomes 2 and then 0.
                    cursorMoveStep = Math.abs(cursorMoveStep) - 1;
                    screenGraphics.setColor(255);
                    screenGraphics.fillRect(0, 0, 120, 128 + cursorIndex * 47);
                    if (cursorMoveStep == 1) {
                        cursorMoveStep = 0;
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
                int rowIndex = 0;
                for (int j = 0; j < menuItems[menuId].length; ++j) {
                    final int n5 = x;
                    int itemColor = 16777215;
                    // Menus 0 and 3 never highlight the cursor row.
                    if (menuId != 0 && menuId != 3 && cursorIndex == j) {
                        itemColor = 16711680;
                    }
                    final String menuText = getMenuText(menuId, j);
                    // Item 40 shows its label followed by a value that depends on soundOn.
                    if (menuItems[menuId][j] == 40) {
                        drawColoredText(screenGraphics, itemColor, String.valueOf(String.valueOf(menuText)).concat(String.valueOf(": ")).concat(String.valueOf(soundOn ? getString(0, 38) : getString(0, 39))), n5, 23 * rowIndex + y, 3);
                    }
                    else {
                        drawColoredText(screenGraphics, itemColor, menuText, n5, 23 * rowIndex + y, 3);
                    }
                    ++rowIndex;
                }
            }
        }
        drawSoftKeyLabels((menuId != 1 && menuId != 2 && menuId != 4) ? "" : getString(0, 33), (menuId != 2 && menuId != 4) ? getString(0, 28) : getString(0, 32));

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
                cursorMoveStep = -cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
            else if (isHeld(4112)) {
                ++cursorIndex;
                cursorIndex %= n;
                cursorMoveStep = cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
        }
        else if (mode == 31) {
            // Mode 31 checks the two key masks in the opposite order from the branch below, so the
            // same keys move the cursor the other way.
            if (isHeld(37136)) {
                cursorIndex += n - 1;
                cursorIndex %= n;
                cursorMoveStep = -cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
            else if (isHeld(24644)) {
                ++cursorIndex;
                cursorIndex %= n;
                cursorMoveStep = cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
        }
        else if (mode != 31 || menuType == 2) {
            if (isHeld(24644)) {
                cursorIndex += n - 1;
                cursorIndex %= n;
                cursorMoveStep = -cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
            else if (isHeld(37136)) {
                ++cursorIndex;
                cursorIndex %= n;
                cursorMoveStep = cursorMoveFrames;
                if (playerSprite != null) {
                    playerSprite.setAnim(cursorIndex);
                }
                spendInterval = 5;
            }
        }
    }

    // Splits the level data into its frames; each copy ends with the two-byte offset of its command list.
    public static final void parseLevelData(final byte[] scriptData) {
        int readPos = 0;
        ++readPos;
        final int slotCount = scriptData[0];
        levelFrames = new byte[slotCount][][];
        frameIds = new short[slotCount];
        frameOffsets = new int[slotCount][];
        for (int i = 0; i < slotCount; ++i) {
            frameIds[i] = (short)((scriptData[readPos] & 0xFF) + ((scriptData[readPos + 1] & 0xFF) << 8));
            readPos += 2;
            // A frame header has a 2-byte id, a 1-byte entry count and 2 bytes that are skipped.
            final int trackCount = scriptData[readPos];
            ++readPos;
            readPos += 2;
            levelFrames[i] = new byte[trackCount][];
            frameOffsets[i] = new int[trackCount];
            for (int j = 0; j < trackCount; ++j) {
                final int trackStart = readPos;
                // An entry starts with a type byte and one more byte. Types 2 and 3 carry 2 extra
                // bytes before the 2-byte command count.
                ++readPos;
                ++readPos;
                switch (scriptData[trackStart]) {
                    case 2: {
                        readPos += 2;
                        break;
                    }
                    case 3: {
                        readPos += 2;
                        break;
                    }
                }
                final short trackBlocks = (short)((scriptData[readPos] & 0xFF) + ((scriptData[readPos + 1] & 0xFF) << 8));
                readPos += 2;
                // The command list starts here. Each command has 2 bytes, then a count of ops,
                // each op an opcode byte plus operands.
                final int blocksStart = readPos;
                for (int k = 0; k < trackBlocks; ++k) {
                    readPos += 2;
                    for (int opCount = scriptData[readPos++], l = 0; l < opCount; ++l) {
                        byte b;
                        // Opcodes of 100 and above get their operand size from getOpcodeSize.
                        // Opcodes below 100 that are not listed take no operand bytes.
                        if ((b = scriptData[readPos++]) >= 100) {
                            readPos += getOpcodeSize(b);
                        }
                        else {
                            switch (b) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    readPos += 2;
                                    readPos += 2;
                                    break;
                                }
                                case 22:
                                case 32:
                                case 42: {
                                    ++readPos;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 43:
                                case 44: {
                                    readPos += 4;
                                    break;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    // Operands are 4, 6 and 8 bytes for 34, 35 and 36.
                                    final int n10 = (b - 34) % 3;
                                    final int n11 = n10 + 1;
                                    readPos += (n11 << 1) + 2;
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39: {
                                    // Operands are 2, 4 and 6 bytes for 37, 38 and 39.
                                    final int n13 = (b - 34) % 3;
                                    final int n14 = n13 + 1;
                                    readPos += 0 + (n14 << 1);
                                    break;
                                }
                            }
                        }
                    }
                }
                final int trackLength = readPos - trackStart;
                // Two spare bytes keep the command-list offset with the copy so resetScripts can
                // read it back after frameOffsets has been changed.
                levelFrames[i][j] = new byte[trackLength + 2];
                frameOffsets[i][j] = blocksStart - trackStart;
                System.arraycopy(scriptData, trackStart, levelFrames[i][j], 0, trackLength);
                levelFrames[i][j][trackLength] = (byte)(frameOffsets[i][j] & 0xFF);
                levelFrames[i][j][trackLength + 1] = (byte)(frameOffsets[i][j] >> 8 & 0xFF);
            }
        }
        frameTimers = new short[slotCount];
        resetScripts();
    }

    public static final void resetScripts() {
        finished = false;
        // -1 marks a slot as not started. enableSlot sets 0 and disableSlot sets -2. Only values
        // of 0 or more count as active in isScriptRunning.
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
        levelFrames = null;
        frameIds = null;
        frameTimers = null;
        frameOffsets = null;
    }

    public static final void enableSlot(final int n) {
        cameraLocked = true;
        frameTimers[n] = 0;
        letterboxTarget = 35;
        clearKeys();
    }

    public static final void disableSlot(final int n) {
        cameraLocked = false;
        frameTimers[n] = -2;
        letterboxTarget = 0;
        clearPendingObjects();
    }

    public static final boolean isScriptRunning() {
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
    public static long lastClockTicks;
    static boolean pauseFlag;
    public static int stateCounter;
    static int[][] mapCells;
    static int[][] mapLayer;
    public static int bonusCounter;

    // Advances every active script track by one tick.
    public static final void advanceScripts() {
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
                    byte[] bytes = frames[frame];
                    // A track is live while its read offset is more than 2 bytes short of its end.
                    // Byte 0 selects what it drives: 1 the camera, 2 an existing object found by
                    // the id in bytes 2 and 3, and 3 a creature spawned on demand.
                    if (frameOffsets[slot][frame] < bytes.length - 2) {
                        byte cmd = bytes[0];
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
                                playerObject.configureSpawn(0, spawnType, 0, 200);
                                // configureSpawn leaves the new creature in Creature.lastSpawned, so
                                // it is taken from there and the shared field is reset to null.
                                creature = Creature.lastSpawned;
                                Creature.lastSpawned = null;
                                creature.objectId = spawnId;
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
                                        if (start == 0) {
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
                                                + ((bytes[pos + 2] & 0xff) << 16) + ((bytes[pos + 3] & 0xff) << 24);
                                        creature.flags |= val >> 16;
                                        creature.facingLeft = ((creature.flags & 1) != 0);
                                    }
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    if (start <= now) {
                                        int val = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8)
                                                + ((bytes[pos + 2] & 0xff) << 16) + ((bytes[pos + 3] & 0xff) << 24);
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
                                cameraPosX += (targetX - cameraPosX) / (endTime - now + 1);
                                cameraY += (targetY - cameraY) / (endTime - now + 1);
                            } else {
                                creature.posX += (targetX - creature.posX) / (endTime - now + 1);
                                creature.posY += (targetY - creature.posY) / (endTime - now + 1);
                                creature.isInView();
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
     * eventArgCount is the op's arg count. One-arg events do nothing, and two-arg codes 0-2 set
     * letterboxTarget.
     */
    static final void handleEvent(int code, int argA, int argB, int eventArgCount) {
        if (eventArgCount == 1) {
            return;
        }
        if (eventArgCount == 2) {
            switch (code) {
                case 0:
                    letterboxTarget = 160;
                    return;
                case 1:
                    letterboxTarget = 35;
                    return;
                case 2:
                    letterboxTarget = 0;
                    return;
                case 3:
                    // stageTextRanges holds 4 ints per stage, and entries 2 and 3 are the text range.
                    // showText returns false only when the first index is -1, which leads to state
                    // 15 instead of 21.
                    if (showText(3, 1, stageTextRanges[currentStage * 4 + 2], stageTextRanges[currentStage * 4 + 3])) {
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
        return opcodeSizes[opcode - 100];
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
                findObjectById(id).applyEffect(x, y);
                break;
            case 101:
                break;
            case 104:
                setShake((short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
                break;
        }
        return size;
    }

    /**
     * The save lives in a single record, id 1. Loading from an empty store sets noSavedGame
     * and reads nothing, and a write to an empty store adds the first record. Any exception leaves
     * saveBuffer as it was, with no report.
     */
    public static final void saveGame(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/FND.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    noSavedGame = true;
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
            framesSincePress = 0;
        }
        framesSincePress++;
        if (keysPrevDown != keysDown) {
            holdFrames = -1;
        }
        if (keysPrevDown != 0) {
            holdFrames++;
        }
        keysPrevDown = keysDown;
        keysHeld = keysPressed;
        keysJustReleased = keysReleased;
        keysPressed = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(int key) {
        keysPressed |= keyToFlag(key);
        // While a script runs in mode 8, a press that is anything other than flag 131072 alone
        // wipes all key state.
        if (isScriptRunning() && keysPressed != 131072 && mode == 8) {
            clearKeys();
            return;
        }
        keysPrevDown |= keysPressed;
        keysDown |= keysPressed;
    }

    protected final void keyReleased(int key) {
        spendInterval = 5;
        holdStartMillis = 0L;
        keysReleased |= keyToFlag(key);
        // All bits released since the last update leave keysDown together.
        keysDown &= (keysReleased ^ 0xffffffff);
    }

    public static final boolean isKeyDown(int flag) {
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
        if ((keysJustReleased & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDoubleTapped(int flag) {
        // True only when the same key set is pressed again fewer than 5 updates after the previous
        // press.
        if ((keysHeld & flag) != 0 && keysHeld == lastHeldKeys && framesSincePress < 5) {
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
        keysJustReleased = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    public static final void drawRain() {
        if (!particlesActive) {
            // Only the first 30 entries are set up, on the first call, while the draw loop runs
            // over particleCount entries.
            for (int i = 0; i < 30; i++) {
                particleX[i] = i * 8;
                particleY[i] = randomRange(0, 100) * 320 / 100;
                particleSpeedY[i] = (byte)(10 + randomRange(0, 8));
                particleSpeedX[i] = (byte)(7 + randomRange(0, 6));
            }
            particlesActive = true;
        }
        screenGraphics.setColor(-2368549);
        for (int i = 0; i < particleCount; i++) {
            particleY[i] += particleSpeedY[i];
            particleX[i] -= particleSpeedX[i];
            // Positions wrap to 0..320 vertically and 0..240 horizontally, and each streak is
            // drawn 7 pixels left and 13 down.
            while (particleY[i] < 0) {
                particleY[i] += 320;
            }
            while (particleY[i] > 320) {
                particleY[i] -= 320;
            }
            while (particleX[i] > 240) {
                particleX[i] -= 240;
            }
            while (particleX[i] < 0) {
                particleX[i] += 240;
            }
            screenGraphics.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
        }
        // When randomRange returns 99 or more, the whole screen is filled white for that frame.
        if (randomRange(0, 100) >= 99) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

    public static final void drawOverlay() {
        switch (currentStage) {
            case 1:
            case 2:
                drawWaves();
                return;
            case 7:
                drawRain();
                break;
        }
    }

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
                effectPlayer = Manager.createPlayer(stream, "audio/x-wav");
                effectPlayer.realize();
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
        // When soundOn is false, all sound is skipped.
        if (trackId == -1 || !soundOn) {
            return;
        }
        Player player;
        if (trackId < 10) {
            player = musicPlayer;
        } else {
            player = effectPlayer;
        }
        // 400 is Player.STARTED. Without force, a track already playing on that player is left
        // running.
        if (!force && player != null && player.getState() == Player.STARTED) {
            return;
        }
        // The old player is stopped and closed before a new one is built, so only one player per
        // kind is held.
        if (player != null) {
            stopTrack(channel);
            player.close();
            playingTrack = -1;
            System.gc();
        }
        playingTrack = trackId;
        loadTrack(trackId);
        Player player2;
        if (trackId < 10) {
            player2 = musicPlayer;
        } else {
            player2 = effectPlayer;
        }
        try {
            player2.setLoopCount(loops);
            player2.start();
            resumeTrack = -1;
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
                player = effectPlayer;
            }
            if (player == null) {
                return;
            }
            // A started player is stopped, and a prefetched one (300) is deallocated to release
            // its resources.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final boolean showText(int screen, int table, int first, int last) {
        screenGraphics.setFont(Font.getFont(0, 0, 8));
        if (first == -1) {
            return false;
        }
        textScreen = screen;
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
                    labels[k] = text;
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
            playerObject.setAnim(0);
        } else if (Creature.characterIndex == 1) {
            playerObject.setAnim(28);
        } else if (Creature.characterIndex == 2) {
            playerObject.setAnim(53);
        }
        return true;
    }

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
	public static int activateObject;
	public static int mapScrollFlag;
	public static int evenUpdate;
	public static Creature secondarySprite;
	public static int playerAnimationId;
	static boolean dlgReady;
	public static int[][] mapData;
	public static int[][] collisionData;
	public static int curFrame;
	public static int textScreen;

	private static void drawScreen() {
		screenGraphics.setFont(Font.getFont(0, 0, 8));
		screenGraphics.setClip(0, 0, 240, 320);
		if (textScreen == 7) {
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(0, 0, 240, 320);
		} else if (textScreen == 6) {
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(0, 0, 240, 320);
		} else {
		    playModeMusic();
		}
		int y = 0;
		// Set panel position by textScreen
		switch (textScreen) {
		case 0:
		case 4:
		case 5:
		case 7:
		    int y0 = 240;
		    // Screens 4 and 5 use a 240-tall panel from y 60 with text centred at y 180. Screens 0
		    // and 7 use a 60-tall strip at y 240 centred at 270.
		    if (textScreen == 4 || textScreen == 5) {
				y0 = 60;
		    }
		    if (textScreen == 4 || textScreen == 5) {
				drawPanel(0, y0, 240, 240);
		    } else {
				drawPanel(0, y0, 240, 60);
		    }

		    if (textScreen == 4 || textScreen == 5) {
				drawWhiteText(screenGraphics, labels[0], 120, y0 + 120, 3);
		    } else {
				drawWhiteText(screenGraphics, labels[0], 120, y0 + 30, 3);
		    }

		    if (isHeld(0x50020)) {
				if (textScreen == 7) {
				    changeState(27);
				} else if (textScreen == 5) {
				    changeState(15);
				} else {
				    changeState(8);
				}
		    }
		    break;
		case 1:
		case 2:
		case 3:
		case 6:
	    int bgY = 0;
	    // Set panel position by textScreen and itemKinds
	    if (textScreen == 6) {
	    	bgY = 170;
	    } else if (itemKinds[listIndex] == 1) {
	    	bgY = 170;
	    } else if (itemKinds[listIndex] == 2) {
	    	bgY = 60;
	    } else if (itemKinds[listIndex] == 3) {
	    	bgY = 60;
	    }
	    drawPanel(0, bgY, 240, 120);
	    y = drawPagedText(screenGraphics, 0xffffff, labels[listIndex], 120, bgY + 10, 17, 230, 4);
	    drawSoftKeyLabels(getString(0, 36), getString(0, 30));
	    // textPageStart is reset to 0 before moving on so that the next label starts at its
	    // beginning. Otherwise it keeps the offset of the next page.
	    if (isHeld(0x50020)) {		// Next page or next item
			if (y == -1) {
			    textPageStart = 0;    // Only advance if at end
			    if (listIndex < listSize) {
			    	listIndex++;
			    }
			} else {
			    textPageStart = y;
			}
	    } else if (isHeld(0x20000)) {		// Skip all
			listIndex = listSize;
	    }
	    // Transition state when all labels are displayed
	    if (listIndex == listSize) {
			if (textScreen == 6) {
			    changeState(27);
			} else if (textScreen == 1) {
			    if (currentStage == 10) {
			    	currentStage = 0;
			    	releaseAll();
			    	changeState(2);
			    } else {
			    	changeState(8);
			    }
			} else if (textScreen == 3) {
			    if (currentStage == 8) {
			    	changeState(52);
			    } else if (hasItem) {
			    	createBuffer();
			    	changeState(24);
			    } else {
			    	changeState(15);
			    }
			} else {
			    if (pendingOption > -1) {
			    	enableSlot(pendingOption);
			    }
			    changeState(8);
			}
	    }
	    break;
		case 8: // one-line reminder
		    drawPanel(0, 170, 240, 120);
		    screenGraphics.setFont(Font.getFont(0, 0, 8));
		    y = drawPagedText(screenGraphics, 0xffffff, hintText, 120, 180, 17, 230, 4);
		    drawSoftKeyLabels("", getString(0, 30));
		    // The hint pages through textPageStart like the label list and returns to state 8 after
		    // its last page.
		    if (isHeld(0x50020)) {
			if (y == -1) {
			    textPageStart = 0;
			    changeState(8);
			} else {
			    textPageStart = y;
			}
		    }
		    break;
		}
    }

	public static final void handleOptionMenu() {
		drawPanel(0, 100, 240, 110);
		drawColoredText(screenGraphics, (optionIndex == 0) ? 0xff0000 : 0xffffff,
			 getString(0, 195), 120, 120, 17);

		drawColoredText(screenGraphics, (optionIndex == 1) ? 0xff0000 : 0xffffff,
			 getString(0, 196), 120, 160, 17);

		if (isHeld(0xC104)) {	 // Toggle between the two options
		    // Flips between 0 and 1, so optionIndex must stay in that range.
		    optionIndex = Math.abs(optionIndex - 1);
		} else if (isHeld(0x50020)) {
		    // Both choices set the same flag bits with types 0x14 and 0x10 swapped, and pick a
		    // different facingCode.
		    if (optionIndex == 0) {
			facingCode = 0x64;
			for (int i = 0; i < objectCount; i++) {
			    if (objectPool[i] == null) {
				continue;
			    }
			    if (objectPool[i].type == 0x14) {
				objectPool[i].flags |= 0xa0;
			    }
			    if (objectPool[i].type == 0x10) {
				objectPool[i].flags |= 0x10;
			    }
			}
		    } else {
			facingCode = 0x65;
			for (int i = 0; i < objectCount; i++) {
			    if (objectPool[i] == null) {
				continue;
			    }
			    if (objectPool[i].type == 0x10) {
				objectPool[i].flags |= 0xa0;
			    }
			    if (objectPool[i].type == 0x14) {
				objectPool[i].flags |= 0x10;
			    }
			}
		    }
		    changeState(8);
		}
    }

	private static void buildTables() {
		// Tables are built once and kept until activeTable is set back to null. Null slots and
		// objects in state 5 go into neither table.
		if (activeTable == null) {
		    int count = 0,
			    count2 = 0;
		    for (int i = 0; i < objectCount; i++) {
			if (objectPool[i] == null) {
			    continue;
			}
			if (objectPool[i].type == 0x13 &&
			    objectPool[i].state != 5 &&
			    objectPool[i].typeParam != -1) {
			    count++;
			}
			if (objectPool[i].type == 0x13 && objectPool[i].state != 5 && objectPool[i].typeParam == -1) {
			    count2++;
			}
		    }
		    activeTable = new int[count][7];
		    // Passive rows (typeParam == -1) are counted in count2. colId to colFlag must be
		    // distinct indices in 0..6.
		    passiveTable = new int[count2][7];
		    int ii = 0,
			    jj = 0;
		    for (int i = 0; i < objectCount; i++) {
			if (objectPool[i] == null) {
			    continue;
			}
			if (objectPool[i].type == 0x13 && objectPool[i].state != 5) {
			    if (objectPool[i].typeParam != -1) {
				activeTable[ii][colId] = objectPool[i].state;
				activeTable[ii][colKind] = objectPool[i].invulnTimer;
				activeTable[ii][colX] = objectPool[i].nodeX;
				activeTable[ii][colY] = objectPool[i].actionId;
				activeTable[ii][colW] = objectPool[i].anchorY;
				activeTable[ii][colH] = objectPool[i].checkX;
				activeTable[ii][colFlag] = objectPool[i].dir;
				ii++;
			    } else {
				passiveTable[jj][colId] = objectPool[i].state;
				passiveTable[jj][colKind] = objectPool[i].invulnTimer;
				passiveTable[jj][colX] = objectPool[i].nodeX;
				passiveTable[jj][colY] = objectPool[i].actionId;
				passiveTable[jj][colW] = objectPool[i].anchorY;
				passiveTable[jj][colH] = objectPool[i].checkX;
				passiveTable[jj][colFlag] = objectPool[i].dir;
				jj++;
			    }
			}
		    }
		}
    }

    /* ---- subState machine: list -> details -> confirm ---- */

    private static void drawMissionList() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(8, 38, 225, 230);
		bgSprite.animation.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
		drawColoredText(screenGraphics, 0xffffff, getString(0, 294), 90, 50, 0);
		drawColoredText(screenGraphics, 0xffffff, getString(0, 295), 85, 70, 0);
		// Six rows of 28 pixels start at y 102, so row 5 lands at y 242, where the last entry's
		// label is drawn.
		for (int i = 0; i < 6; i++) {
			int color = 0xFFFFFF;

			currentLabel = getString(
				0, (306 + pageOffset + i) );

			if (chapterFlags[i] == 1) {
			    color = 0x636363;
			}
			if (cursorIndex == pageOffset + i) {
			    color = 0xff0000;
			}
			drawWrappedText(screenGraphics, color, currentLabel, 13, 102 + 28 * i,
				 0, 230, 6);

			if (chapterFlags[5] == 0) {
			    drawWrappedText(screenGraphics, 0, getString(0, 311), 13, 242, 0, 230, 6);
			}

			// The last entry becomes selectable once the first five are done
			if (chapterFlags[0] == 1 &&
			    chapterFlags[1] == 1 &&
			    chapterFlags[2] == 1 &&
			    chapterFlags[3] == 1 &&
			    chapterFlags[4] == 1
			) {
			    // maxSubCursor becomes 5 only here. Until then it keeps its previous value, which
			    // bounds the cursor wrap below.
			    maxSubCursor = 5;
			    if (cursorIndex == pageOffset + i) {
				drawWrappedText(screenGraphics, 0xff0000, getString(0, 311), 13, 242,
					 0, 230, 6);
			    } else if (chapterFlags[5] == 1) {
				drawWrappedText(screenGraphics, 0x636363, getString(0, 311), 13, 242,
					 0, 230, 6);
			    } else {
				drawWrappedText(screenGraphics, 0xffffff, getString(0, 311), 13, 242,
					 0, 230, 6);
			    }
			}
		}
		switch (subState) {
		case 0:
		    drawSoftKeyLabels(getString(0, 33), "选择");

		    // A chapter whose flag is 1 cannot be opened. gems is reused as the two-column choice
		    // on the details page and starts at 0.
		    if (chapterFlags[cursorIndex] != 1 && (isHeld(0x10020) || wasReleased(0x40000))) {
					screenGraphics.setClip( 0, 300, 240, 18);
					screenGraphics.drawImage( hubBackground, 0, 0, 0);
					screenGraphics.setClip( 0, 0, 240, 320);

					gems = 0;
					subState++;
		    } else if (wasReleased(0x20000)) {
					cursorIndex  = 2;
					currentStage = 0;
					stopAllSounds();
					resetState();
					changeState(8);
		    }
		    // Move the cursor, wrapping around
			if (isHeld(0x4004)) {
			if (cursorIndex > 0) {
			    cursorIndex--;
			}
			else{
				cursorIndex = maxSubCursor ;
			}
			}
			  else if (isHeld(0x8100)) {
			if (cursorIndex < maxSubCursor) {
			    cursorIndex++;
			}
			else{
			cursorIndex = 0 ;
			}
		    }
		    break;
		case 1:
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(8, 72, 224, 196);
		    bgSprite.animation.drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
		    // Only cursor 0..4 have a picture, so entry 5 shows text only.
		    switch (cursorIndex) {
		    case  0:
		    	screenGraphics.drawImage(missionImage1, 12, 132, 0);
		    break;
		    case  1:
		    	screenGraphics.drawImage(missionImage2, 12, 132, 0);
		    break;
		    case  2:
		    	screenGraphics.drawImage(missionImage3, 12, 132, 0);
		    break;
		    case  3:
		    	screenGraphics.drawImage(missionImage4, 12, 132, 0);
		    break;
		    case  4:
		    	screenGraphics.drawImage(missionImage5, 12, 132, 0);
		    break;
			}
		    drawWrappedText(screenGraphics, 0xffffff,
			     getString(0, 315 + cursorIndex),
			     128, 130, 0, 100, 6);

		    drawWrappedText(screenGraphics, 0xffffff,
			     getString(0, 324 + cursorIndex),
			     120, 81, 17, 230, 6);

			if      (gems == 0) bgSprite.animation.drawFrame(screenGraphics, 28,  159,  240, 0, 0, 0);
			else if (gems == 1) bgSprite.animation.drawFrame(screenGraphics, 28,  203,  240, 0, 0, 0);

		    drawColoredText(screenGraphics, 0xffffff, getString(0, 78), 160, 241, Graphics.HCENTER | Graphics.VCENTER);

		    drawColoredText(screenGraphics, 0xffffff, getString(0, 77), 204, 241, Graphics.HCENTER | Graphics.VCENTER);

		    // Confirming on column 0 moves to the confirm page, and on column 1 returns to the
		    // list.
		    if (gems == 0) {
				if(isHeld(0x10020)){
					screenGraphics.setClip( 0, 300, 240, 18);
					screenGraphics.drawImage( hubBackground, 0, 0, 0);
					screenGraphics.setClip( 0, 0, 240, 320);
					subState++;
				}
		    } else if (gems == 1 && isHeld(0x10020)) {
		    	subState--;
		    }
		    // Both keys wrap within 0..1, so either one toggles the column.
		    if (isHeld(0x1010)) {
				if (gems > 0) {
				    gems--;
				}
				else{
				gems++ ;
				}
		    } else if (isHeld(0x2040)) {
				if (gems < 1) {
				    gems++;
				}
				else{
				gems-- ;
				}
		    }
		    break;
		case 2:
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(10, 98, 220, 164);
		    drawWrappedText(screenGraphics, 0xffffff, getString(0, 163),
			     120, 160, 17, 230, 6);
		    drawSoftKeyLabelsColored(getString(0, 29), getString(0, 28), 0xffffff);

		    if (wasReleased(0x40000)) {
				releaseAll();
				// Cursor 0..5 map to stages 2..7, and missionStarted needs an entry for each.
				switch (cursorIndex) {
				case 0:
				    currentStage = 2;
					break;
				case 1:
				    currentStage = 3;
					break;
				case 2:
				    currentStage = 4;
					break;
				case 3:
				    currentStage = 5;
					break;
				case 4:
				    currentStage = 6;
					break;
				case 5:
				    currentStage = 7;
					break;
				}

				missionStarted[cursorIndex] = 1 ;

				eventMode = Actor.MISSION_GOALS[cursorIndex][0];
				eventLimit = Actor.MISSION_GOALS[cursorIndex][1];
				missionTimeLimit = Actor.MISSION_GOALS[cursorIndex][2];
				eventStep = 0;
				eventTime = missionTimeLimit;

				changeState(9);
				keepCounters = true;
				releaseAll();
				loadSplash();
				stopAllSounds();
				// The return skips the trailing break. releaseAll runs both before and after
				// changeState.
				return;
		    } else if (wasReleased(0x20000)) {
				screenGraphics.setClip(0, 300, 240, 18);
				screenGraphics.drawImage(hubBackground, 0, 0, 0);
				screenGraphics.setClip(0, 0, 240, 320);
				subState--;
				break;
		    }
		    break;

		}
    }

	public static final void updateEvents(boolean arrived) {
		if (currentStage == 0) {
		    return;
		}
		// Clamping first lets the equality checks against eventLimit in modes 2 and 3 fire once
		// the step has run past the limit.
		if (eventStep > eventLimit) {
		    eventStep = eventLimit;
		}
		switch ( eventMode) {
		case 0:
		    if (arrived) {
			switch (currentStage) {
			case 1:
			    changeState(15);
			    return;
			default:
			   	// characterIndex 0, 1 and 2 select animations 26, 51 and 75, and any other index
			   	// leaves playerObject unchanged. Stage 1 goes to state 15 instead.
			   	switch (Creature.characterIndex) {
				case 0:
				    playerObject.setAnim(26);
				    break;
				case 1:
				    playerObject.setAnim(51);
				    break;
				case 2:
				    playerObject.setAnim(75);
				}
		    }
		    }
		    break;

		case 1:
		    if (arrived) {
			    switch (Creature.characterIndex) {
				case 0:
				    playerObject.setAnim(26);
				    break;
				case 1:
				    playerObject.setAnim(51);
				    break;
				case 2:
				    playerObject.setAnim(75);
				    break;
				}
		    }
		    break;

		case 2:
		    if (eventStep == eventLimit) {
		    	switch (Creature.characterIndex) {
				case 0:
				    playerObject.setAnim(26);
				    break;
				case 1:
				    playerObject.setAnim(51);
				    break;
				case 2:
				    playerObject.setAnim(75);
				    break;
				}
		    }
		    break;

		case 3:
		    if (eventStep == eventLimit) {
			switch (Creature.characterIndex) {
			case 0:
			    playerObject.setAnim(26);
			    break;
			case 1:
			    playerObject.setAnim(51);
			    break;
			case 2:
			    playerObject.setAnim(75);
			    break;
			}
		    }
		    // This check comes after the animation change, so mode 3 still updates playerObject
		    // in the frame it switches to state 12.
		    if (eventTime < 1000) {
			changeState(12);
			return;
		    }
		    break;

		case 4:
		    if (eventTime < 1000) {
			switch (Creature.characterIndex) {
			case 0:
			    playerObject.setAnim(26);
			    break;
			case 1:
			    playerObject.setAnim(51);
			    break;
			case 2:
			    playerObject.setAnim(75);
			    break;
			}
		    }
		    break;
		}
    }

	static final void drawWaves() {
		// Each waveOffsets row drives the waveImages entry at the same index, so rows must not
		// outnumber images and there must be at least four. frameCounter modulo the row length
		// picks the entry, and a negative entry hides that image for the frame.
		for (int i = 0; i < waveOffsets.length; i++) {
		    int index = frameCounter % waveOffsets[i].length;
		    short offset = waveOffsets[i][index];
		    if (offset >= 0) {
			screenGraphics.drawImage(waveImages[i], 0, offset, 0);
		    }
		}
		// advance the moving wave
		waveOffsets[3][0]++;
		// wrap it around once it leaves the screen
		if (waveOffsets[3][0] > 90) {
		    waveOffsets[3][0] = -50;
		}
    }

	static final void initWaveImages() {
		waveImages = new Image[6];
		int[] plasmaLeft = new int[44 * 34];
		fillGradient(0, 0, 44, 24, 180, 0, 10, plasmaLeft, 44);
		waveImages[0] = Image.createRGBImage(plasmaLeft, 44, 34, true);

		int[] plasmaRight = new int[107 * 93];
		fillGradient(0, 0, 107, 53, 85, 0, 40, plasmaRight, 107);
		waveImages[1] = Image.createRGBImage(plasmaRight, 107, 93, true);

		int[] plasmaBottom = new int[68 * 52];
		fillGradient(0, 0, 68, 32, 120, 0, 20, plasmaBottom, 68);
		waveImages[2] = Image.createRGBImage(plasmaBottom, 68, 52, true);

		// Slot 3 shares the plasmaRight image, and drawWaves moves it through waveOffsets[3][0].
		waveImages[3] = waveImages[1];    // Reuse plasmaRight

		int[] horizon = new int[26 * 26];
		fillGradient(0, 0, 26, 26, 0, 250, 1, horizon, 26);
		waveImages[4] = Image.createRGBImage(horizon, 26, 26, true);

		int[] vertical = new int[16 * 72];
		fillGradient(0, 0, 0, 71, 0, 250, 16, vertical, 16);
		waveImages[5] = Image.createRGBImage(vertical, 16, 72, true);
    }

	/**
	 * Draws a light streak whose only varying part is alpha, into rgb with row stride
	 * rowlen. A vertical bar (dx == 0) needs dy > 0 and w of at least 4. Any other line carries
	 * alpha in 8.8 fixed point from color0 to color1 along a Bresenham walk, and draws only when
	 * dx > 0. Each column is w pixels tall, so the buffer needs y1 + w rows, e.g. 24 + 10 = 34 for
	 * the 44x34 image.
	 */
	static final void fillGradient(int x0, int y0, int x1, int y1, int color0, int color1,
			int w, int[] rgb, int rowlen) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx == 0) {  // 绘制竖直的灯光条
		    int p = y0 * rowlen + x0;
		    int r0 = color0 << 8;
		    int r1 = color1 << 8;
		    int dr = r1 - r0;
		    int dr1 = dr / dy;
		    for (int j = 0; j < dy; j++) {
				int q = p,
				    i = 0;
				for (i = 0; i < 4; i++) {
				    // The first four pixels ramp up in fifths of the current alpha. With color0
				    // 250, r0 is 64000, so pixel 0 gets 64000/5 = 12800, whose high byte gives
				    // alpha 50.
				    int a = (((r0 / 5) * (i + 1)) & 0xff00) << 16;
				    rgb[q++] = 0xffffff | a;
				}
				// The integer byte of the 8.8 value becomes the alpha byte, and the colour stays
				// white.
				int solid = (r0 & 0xff00) << 16;
				for (; i < w - 4; i++) {
				    rgb[q++] = 0xffffff | solid;
				}
				for (; i < w; i++) {
				    int a = (((r0 / 5) * (w - i)) & 0xff00) << 16;
				    rgb[q++] = 0xffffff | a;
				}
				// For the 16x72 bar dy is 71, so rows 0..70 step alpha from 0 towards 250 by
				// 64000/71 = 901 each. Row 71 is never written and keeps a zero pixel.
				r0 += dr1;
				p += rowlen;
		    }
		    return;
		}
		// Bresenham-style stepping along x, error term starts at -|dx|
		int dx0 = (dx > 0) ? -dx : dx;
		int ii = (dx > 0) ? 1 : -1;
		int pixelno = 0;
		int tt = 0;
		int p = y0 * rowlen + x0;
		int r0 = color0 << 8;
		int r1 = color1 << 8;
		int dr = r1 - r0;
		int dr1 = dr / dx;
		for (int i = 0; i < dx; i++) {
		    int q = p;
		    int a = (r0 & 0xff00) << 16 | 0xdbdab2;
		    for (int j = 0; j < w; j++) {
			rgb[q] = a;
			q += rowlen;
		    }
		    r0 += dr1;
		    p += ii;
		    dx0 += (dy << 1);
		    if (dx0 >= 0) {
			p += rowlen;
			dx0 -= (dx << 1);
		    }
		}
    }

	/**
	 * Must run after screenGraphics is set and before any wrapped or paged text, because those
	 * divide by charWidth. Metrics come from the small underlined system font, while the text
	 * helpers draw in small plain.
	 */
	public static final void loadFont() {
		hudFont   = Font.getFont(0, 4, 8);
		screenGraphics.setFont(hudFont);
		charWidth = getCharWidth();
		lineHeight = getLineHeight();
    }

	/* ---- font helpers ---- */

	static final int getCharWidth() {
		return hudFont.charWidth('\u6676');
    }

	static final int getLineHeight() {
		return hudFont.getHeight();
    }

	static final void drawText(Graphics g, String str, int x, int y, int anchor) {
		g.setFont(Font.getFont(0, 0, 8));
		drawColoredText(g, 0xffffff, str, x, y, anchor);
    }

	static final void drawColoredText(Graphics g, int color, String str, int x, int y, int anchor) {
		g.setFont(Font.getFont(0, 0, 8));
		g.setColor(color);
		// MIDP drawString does not accept VCENTER, so bit 2 is swapped for TOP and y is raised by
		// half a line. With lineHeight 16, a y of 270 draws from 262.
		if ((anchor & 2) != 0) {
		    anchor = (anchor & ~2) | 0x10;    // Replace vCenter with top
		    y -= lineHeight >> 1;    // y -= lineheight/2, vCenter position
		}
		g.drawString(str, x, y, anchor);
    }

	static final void drawWhiteText(Graphics g, String str, int x, int y, int anchor) {
		drawWrappedText(g, 0xffffff, str, x, y, anchor, 230, 4);
    }

	static final void drawWrappedText(Graphics g, int color, String str, int x, int y, int anchor,
			int width, int maxLines) {
		g.setFont(Font.getFont(0, 0, 8));
		g.setColor(color);
		// As in drawColoredText, a vertical centre becomes TOP half a line higher.
		if ((anchor & 2) != 0) {
		    anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		    y -= lineHeight >> 1;
		}
		int len = str.length();
		int start = 0,
		    cpl = width / charWidth,	// Max chars in a row
		    count = cpl;
		for (int i = 0; i < maxLines; i++) {
		    if (start >= len) {
				return;    // If start already after string
		    }
		    if (start + count >= len) {
				count = len - start;    // If end reached
		    }
		    g.drawSubstring(str, start, count, x, y + i * lineHeight, anchor);
		    start += count;
		}
    }

	// Draws one page starting at textPageStart; returns the next page offset, or -1 at the end
	static final int drawPagedText(Graphics g, int color, String str, int x, int y, int anchor,
			int width, int maxLines) {
		g.setColor(color);
		int len = str.length();
		// The page starts at the character offset held in textPageStart. The caller stores the
		// returned offset back into textPageStart for the next press.
		int i = textPageStart;
		int start = 0;
		int cpl = width / charWidth;
		int count = cpl,
		    row = 0;
		while (row < maxLines && i < len) {
		    if (i + cpl >= len) {
				count = len - i;
		    }
		    g.drawSubstring(str, i, count, x, y + row * lineHeight, anchor);
		    i += count;
		    row++;
		}
		if (i >= len) {
		    return -1;    // End
		}
		return i;
    }

	public static final void drawOutlinedText(Graphics g, String text, int posX, int posY, int anchor,
			int colorOutline, int colorMain) {
		// The four one-pixel offset copies go down first so the main colour sits on top. Drawing
		// goes to screenGraphics whichever g is passed.
		screenGraphics.setColor(colorOutline);
		screenGraphics.drawString(text, posX - 1, posY, anchor);
		screenGraphics.drawString(text, posX + 1, posY, anchor);
		screenGraphics.drawString(text, posX, posY - 1, anchor);
		screenGraphics.drawString(text, posX, posY + 1, anchor);
		screenGraphics.setColor(colorMain);
		screenGraphics.drawString(text, posX, posY, anchor);
    }

	static final void drawPixelBlock(int clipX, int clipY, int clipW, int clipH, int color,
			boolean highlight) {
		try {
		    // drawRGB reads w*h entries from this buffer, so clipW*clipH must not exceed 88400. A
		    // larger block throws inside the try and is only printed. The buffer starts zeroed on
		    // every call.
		    int[] rgb = new int[88400];
		    int startX = clipX;
		    int startY = clipY;
		    int endX = clipX + clipW;
		    int endY = clipY + clipH;
		    int w = endX - startX;
		    int h = endY - startY;
		    int size = w * h;
		    if (highlight) {
				tintPixels(size, rgb, color);
		    }
		    bufferGraphics.drawRGB(rgb, 0, w, startX, startY, w, h, false);
		} catch (Exception e) {
		    e.printStackTrace();
		}

    }

	// Blends each pixel towards its grey level by tint/128 and makes it opaque
	static final void tintPixels(int size, int[] rgb, int tint) {
		// tint runs from 0 to 128: 0 leaves a pixel as it is and 128 replaces it with its gray. At
		// 128 the widest product, (255 << 16) * 128, still fits an int. Example: r 200, g 100, b 0
		// gives gray 316 >> 2 = 79, and tint 64 moves r to 200 + (-121 * 64 >> 7) = 139.
		for (int i = 0; i < size; i++) {
		    int color = rgb[i];
		    int r = color & 0xff0000;
		    int g = color & 0x00ff00;
		    int b = color & 0x0000ff;
		    int gray = ((r >> 16) + (g >> 8) + b + 16) >> 2;
		    r = (r + ((((gray << 16) - r) * tint) >> 7)) & 0xff0000;
		    g = (g + ((((gray << 8) - g) * tint) >> 7)) & 0xff00;
		    b = b + (((gray - b) * tint) >> 7);
		    color = r | g | b;
		    color |= 0xff000000;
		    rgb[i] = color;
		}
    }
}
