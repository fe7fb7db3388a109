import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 主游戏引擎类：管理游戏主循环、状态机、UI渲染与事件派发（Canvas子类）
 */
final class Game extends Canvas implements Runnable, Actor {

    public static Animation sprites[]; // 动画资源缓存
    private static Image titleImage;
    private static Random random;
    private static Graphics screenGraphics;
    public static boolean painted;

    public static int mode;           // 状态
    public static int difficulty3;    // 上一状态
    public static int frameCounter;             // 业务逻辑帧计数（随display刷新增长，非run周期）
    public static long clockTicks, elapsedTicks;
    public static boolean paused;
    public static int cameraX3;
    public static int cameraY;
    public static int keyPressed;
    public static int keyReleased;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int cameraOverrideX;
    public static int cameraOverrideY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraLag;
    public static int lastTargetMark;
    public static boolean cameraLocked;
    public static int[] keyHeld2 = new int[4];
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static boolean cameraStuck = false;
    public static Creature cameraTarget;
    public static Creature focusActor;
    static int BUFFER[] = new int[500];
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
    static Image frameImage;
    public static Creature playerSprite;
    public static Creature bgSprite;
    public static Creature extraSprite;
    public static int sceneIndex;
    public static int ammo;
    public static int blinkPhase;
    public static int ammo2;
    public static int coinCount;
    public static final int[] levelThresholds;
    public static int coinCount2;
    public static int coins;
    public static int deathCount;
    public static int[] levels;
    public static int[] progress;
    public static int[] maxProgress;
    public static final int[] ammoCosts;
    public static int[] bonusPoints;
    public static int[] itemCounts;
    public static int difficulty;
    public static int[] levelUnlockTable;
    static boolean achievementsDirty;
    public static int maxEnergy;
    public static String hintText;
    public static int menuIndex;
    public static int currentTrack;
    public static int pageOffset;
    public static int musicVolume;
    public static Creature activeLevel;
    public static int bonusTimer;
    public static int pauseTimer;
    static long idleTime;
    static int idleTicks;
    static int soundVolume;
    static boolean gameOver;
    static int BOSS_BUF[][];
    static int[] chapterFlags;
    static int BOSS_INFO_1[][];
    static int BOSS_INFO_4[][];
    public static int enemyTable[][];
    public static int difficulty2;
    public static int currentStage; //关卡
    public static int energy;
    public static boolean hideHud;
    public static int powerUps[];
    private static int menuType;
    public static int cursorIndex;
    public static int focusIndex;
    public static Creature currentDialog;
    private static int loadIndex;
    public static int mapWidth;
    private static int mapHeight;
    private static byte fileBufferE[];
    private static String labelTable[][];
    private static int charOffsets[];
    private static int audioState;
    private static int currentTrack2;
    private static int pendingDelay;
    public static int eventTime;
    public static int charWidth;
    public static int lineHeight;

    static int introTicks;
    static boolean introActive;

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
        difficulty3 = -1;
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
        // interrupted mode becomes difficulty3.
        if (mode == 8 || mode == 17 || mode == 17 || mode == 37 || mode == 32 || mode == 33 || mode == 34 || mode == 35 || mode == 36 || mode == 47 || mode == 51 || mode == 38 || mode == 48) {
            cursorIndex = 0;
            changeState(14);
        } else if (mode == 18 || mode == 6 || mode == 3 || mode == 5 || mode == 30 || mode == 20 || mode == 2) {
            playSound(0, 0, -1);
        }
        if (mode == 14 && !loaded) {
            cursorIndex = 0;
        }
        // Resumes the remembered track after a 3-frame delay, except in 14 and 17.
        if (currentTrack2 >= 0 && mode != 14 && mode != 17) {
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
                    drawGameScreen();
                    break;
                case 3:
                    drawOptions();
                    break;

                case 5:
                    drawOptionsMenu();
                    break;
                case 6:
                    drawCredits();
                    break;
                case 8:
                    drawWarning();
                    break;
                case 9:
                    startGame();
                    break;
                case 12:
                case 13:
                    drawBackground();
                    drawLevelSelect();
                    break;

                case 14:
                    drawBackground();
                    drawBattle();
                    break;

                case 15:
                    drawBackground();
                    drawBonus();
                    break;
                case 16:
                    drawBackground();
                    break;
                case 18:
                    drawIntro();
                    break;
                case 20:
                    drawSettings();
                    break;
                case 21:
                    drawScreen();
                    break;
                case 23:
                    drawRestartNotice();
                    break;
                case 24:
                    drawTransition();
                    break;
                case 25:
                    drawScores();
                    break;
                case 30:
                    drawPauseScreen();
                    break;
                case 31:
                    drawBackground();
                    drawMap();
                    break;
                case 32:
                    drawSelectMenu();
                    break;
                case 33:
                    drawProgressScreen();
                    break;
                case 34:
                    drawMapScreen();
                    break;
                case 35:
                    drawStageSelect();
                    break;
                case 36:
                    drawStatusPanel();
                    break;
                case 37:
                    drawSelectMenu2();
                    break;
                case 38:
                    drawTitle();
                    break;
                case 39:
                    drawEndScreen();
                    break;
                case 40:
                    drawBackground();
                    drawOverlay();
                    break;
                case 43:
                    drawDialog();
                    break;
                case 44:
                    drawDeath();
                    break;
                case 45:
                    drawGameOver();
                    break;
                case 47:
                    drawSelectScreen();
                    break;
                case 48:
                    drawLoadingScreen();
                    break;
                case 49:
                    drawChapterScreen();
                    break;
                case 50:
                    drawTutorial();
                    break;
                case 51:
                    drawResults();
                    break;
                case 52:
                    drawAchievements();
                    break;
                case 53:
                    updateSplash();
                    break;
                case 54:
                    drawBonusMenu();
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
        } else if (state == 8 && difficulty3 == 17) {
            state = 17;
        }

        if (state == 6) {
            String credits = getString(0, 44);
            String version = ((MIDlet) cMidlet.instance).getAppProperty("MIDlet-Version");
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
            if (imgFont == null) {
                try {
                    imgFont = Image.createImage("/spl1.png");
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
            // Saves tracks 1 to 5 in currentTrack2 before silencing, so leaving 14 for 8 can
            // replay it.
            if (audioState >= 1 && audioState <= 5) {
                currentTrack2 = audioState;
            }
            stopAllSounds();
            if (state == 14) {
                bgSprite.setAnim(18);
                bgSprite.posX = 120;
                bgSprite.posY = 160;
            }
        }
        if (state == 9) {
            clearLevel();
            titleImage = null;
            // Bit 9 of 0x200, so this is true only when currentStage is 9.
            if ((1L << currentStage & 0x200L) != 0L) {
                Creature.levelIndex = 0;
                resetLevelData();
                Creature.maxCount = 10;
            }
        }
        hideHud = false;
        if (state == 21 || state == 13 || state == 12 || state == 17 || state == 16 || state == 28 || state == 31 || state == 15 || state == 12 || state == 13 || state == 14 || state == 40 || state == 43) {
            hideHud = true;
        }
        if (state == 8 && currentTrack2 >= 0 && mode == 14) {
            playSound(0, currentTrack2, 1);
        }
        frameCounter = 0;
        // difficulty3 must take the old mode before mode is overwritten. Screens such as
        // drawCredits return through changeState(difficulty3).
        difficulty3 = mode;
        mode = state;
        clearKeys();
        pageOffset = 0;
        musicVolume = 0;
        // Every state change resets the paging, volume and currentTrack values to these starting
        // values.
        currentTrack = 125;
        if (state == 21) {
            introActive = true;
            introTicks = 0;
        }
    }

    /**
     * 程序主循环
     */
    public final void run() {
        setFullScreenMode(true);

        while (mode != 11) {
            clockTicks = System.currentTimeMillis(); //record time at beginning of frame

            if (!paused) {
                if (pendingDelay > 0) {
                    // Counts down one per unpaused frame and replays currentTrack2 only on the
                    // frame it reaches zero; the value then drops to -1, so the outer check stops
                    // further plays. With the 3 set in showNotify, the track restarts on the third
                    // frame.
                    while (--pendingDelay == 0) {
                        playSound(0, currentTrack2, 1);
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

            if (mode == 8 && !hasActiveSlot() && System.currentTimeMillis() > clockTicks) {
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

        drawFrame(0);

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
        screenGraphics.setFont(Font.getFont(0, 0, 16)); //(设置字体)
        drawTextLines(getString(0, 33), "");

        // The back key returns to the screen that opened this one.
        if (isHeld(131072)) {
            changeState(difficulty3);
            cursorIndex = 0;
        }
    }

    /**
     * 重置相机
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX3 = 0;
        keyReleased = 0;
        keyPressed = 0;
        cameraDeltaY = 0;
        cameraDeltaX = 0;
        cameraLocked = false;
        focusIndex = -1;
        energy = 0;
        cameraLag = 0;
        // Snaps the camera onto currentDialog, which must be non-null.
        updateCamera(FLAG_2);
    }

    /**
     * 更新相机
     *
     * @param mode 模式
     */
    public static final void updateCamera(int mode) {
        if ((mode & FLAG_2) != 0) {
            currentDialog.computeHitBox();
            cameraTarget = currentDialog;
            Creature.cameraTarget = null;
            focusActor = null;
            cameraOverrideY = 0;
            cameraOverrideX = 0;
        }

        if (!cameraLocked) {
            boolean flag = false, flag1 = false, flag2 = false;
            if (focusActor != null && focusActor.attackBounds != null) {
                // Focus action 0 keeps the target at the offset given by the focus actor's
                // attackBounds corner and fixes both axes. Action 2 does this per axis: an offset
                // of 1 holds the previous goal on that axis, and an offset above 1 follows the
                // target at that offset.
                switch (focusActor.actionId) {
                    case 0:
                        keyPressed = cameraTarget.posX - (focusActor.attackBounds[2] - focusActor.posX);
                        keyReleased = cameraTarget.posY - (focusActor.attackBounds[3] - focusActor.posY);
                        flag2 = true;
                        flag = true;
                        flag1 = true;
                        break;

                    case 2:
                        int offX = focusActor.attackBounds[2] - focusActor.posX;
                        int offY = focusActor.attackBounds[3] - focusActor.posY;
                        if (offX == 1) {
                            flag1 = true;
                        } else if (offX > 1) {
                            keyPressed = cameraTarget.posX - offX;
                            flag1 = true;
                        }
                        if (offY == 1) {
                            flag = true;
                        } else if (offY > 1) {
                            keyReleased = cameraTarget.posY - offY;
                            flag = true;
                        }
                        break;
                }
            }
            if (cameraOverrideX != 0) {
                keyPressed = cameraOverrideX;
                cameraOverrideX = 0;
            } else if (!flag1) {
                // When a second target is within 120 px, or within 240 px if it is
                // Creature.defaultEntity, the view is centred on their midpoint. For example, x
                // 300 and 500 give 400 - 120 = 280.
                if (Creature.cameraTarget != null && (Math.abs(Creature.cameraTarget.posX - cameraTarget.posX) < 120 || Creature.cameraTarget == Creature.defaultEntity && Math.abs(Creature.cameraTarget.posX - cameraTarget.posX) < 240)) {
                    keyPressed = (Creature.cameraTarget.posX + cameraTarget.posX) / 2 - 120;
                } else if (cameraTarget.facingLeft) {
                    // Leaves more room in front of the target. Facing right at x 500 gives a goal
                    // of 440 (target 60 px from the left edge), and facing left gives 320 (target
                    // 180 px from the left edge).
                    keyPressed = cameraTarget.posX - 180;
                } else {
                    keyPressed = cameraTarget.posX - 60;
                }
            }
            if (cameraOverrideY != 0) {
                keyReleased = cameraOverrideY;
                cameraOverrideY = 0;
            } else if (!flag) {
                if (cameraTarget.alive) {
                    // An alive target sits 240 px below the top of the 320 px view. The anchorBox
                    // check below then keeps its box at least 40 px from the top and bottom edges.
                    keyReleased = cameraTarget.posY - 240;
                } else if (cameraTarget.downHeld) {
                    keyReleased = cameraTarget.posY - 80;
                }
                if (cameraTarget.anchorBox[1] < keyReleased + 40) {
                    keyReleased = cameraTarget.anchorBox[1] - 40;
                } else if (cameraTarget.anchorBox[3] > keyReleased + 320 - 40) {
                    keyReleased = cameraTarget.anchorBox[3] + 40 - 320;
                }
            }
            // Focus action 1 confines the view goal to the actor's bounds rectangle.
            if (focusActor != null && focusActor.bounds != null && focusActor.actionId == 1) {
                int minX = focusActor.bounds[0];
                int minY = focusActor.bounds[1];
                int maxX = focusActor.bounds[2];
                int maxY = focusActor.bounds[3];
                if (keyPressed < minX) {
                    keyPressed = minX;
                } else if (keyPressed + 240 > maxX) {
                    keyPressed = maxX - 240;
                }
                if (keyReleased < minY) {
                    keyReleased = minY;
                } else if (keyReleased + 320 > maxY) {
                    keyReleased = maxY - 320;
                }
            }

            if (cameraStuck && lastTargetMark != cameraTarget.xFixed && cameraTarget.xFixed < cameraX3 && cameraTarget.xFixed > cameraX3 + 240) {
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
            // FLAG_2 snaps straight to the goal and clears the min/max view limits. Otherwise the
            // view eases toward it.
            if ((mode & FLAG_2) != 0) {
                cameraX3 = keyPressed;
                cameraY = keyReleased;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing is skipped when the target has no x velocity, unless FLAG_4, a
                // second target, focus action 0 or cameraStuck asks for it. Vertical easing runs
                // only while the target moves vertically.
                if (cameraTarget.velX == 0 && (mode & FLAG_4) == 0 && Creature.cameraTarget == null && !flag2 && !cameraStuck) {
                    cameraDeltaX = 0;
                } else {
                    cameraDeltaX = clampCamera(keyPressed - cameraX3, cameraLag);
                }
                if (cameraTarget.velY != 0) {
                    cameraDeltaY = clampCamera(keyReleased - cameraY, cameraLag);
                } else {
                    cameraDeltaY = 0;
                }
                cameraX3 += cameraDeltaX;
                cameraY += cameraDeltaY;
            }
        }
        if (Creature.paused && Creature.freezeInput) {
            cameraX3 = cameraTarget.posX - 120;
            cameraY = cameraTarget.posY - 160;
        }
        // Map edges are applied first and the nonzero min/max limits after, so the limits win when
        // the two disagree.
        if (cameraX3 < 0) {
            cameraX3 = 0;
        } else if (cameraX3 > mapWidth - 240) {
            cameraX3 = mapWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 320) {
            cameraY = mapHeight - 320;
        }
        if (cameraMinX > 0 && cameraX3 < cameraMinX) {
            cameraX3 = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX3 > cameraMaxX - 240) {
            cameraX3 = cameraMaxX - 240;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }

        // 震屏：振幅逐帧递减，奇偶帧方向相反
        int i = blockIndex;
        // Applied after all clamping, so a shake can carry the view past the map edge by up to its
        // amplitude. setShake(4) gives offsets -4, +3, -2, +1 across four frames.
        if (i > 0) {
            if ((blockIndex & 1) != 0) {
                i = -i;
            }
            if (eventBusy) {
                cameraY += i;
            } else {
                cameraY += i;
            }
            blockIndex--;
        }
        // Visible world rectangle as left, top, right, bottom.
        keyHeld2[0] = cameraX3;
        keyHeld2[1] = cameraY;
        keyHeld2[2] = cameraX3 + 240;
        keyHeld2[3] = cameraY + 320;
    }

    /**
     * 相机靠近目标（返回变化量）
     *
     * @param param
     * @param maxStep
     * @return
     */
    static final int clampCamera(int param, int maxStep) {
        // Moves half the remaining distance, capped at maxStep. For a distance of 100 with step 14
        // the result is 14, for 10 it is 5, and for 1 it is 0, because integer division truncates
        // toward zero.
        int v = param / 2;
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
     * @param lb
     */
    public static final void setFocus(Creature lb) {
        focusActor = lb;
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
                    setPixelMark(left, y, 20);
                    setPixelMark(left - 1, y, 20);
                    setPixelMark(right, y, 20);
                    setPixelMark(right + 1, y, 20);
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
            restorePixels();
        }
        focusActor = null;
    }

    /**
     * 临时修改地图格，并把原值记入缓冲以便恢复
     *
     * @param x
     * @param y
     * @param color
     */
    static final void setPixelMark(int x, int y, int color) {
        // Cell index is x + y * loadIndex, so with loadIndex 50, cell (3, 2) is 103. Indexes past
        // the end of the map are ignored.
        if ((x += y * loadIndex) >= fileBufferE.length) {
            return;
        }
        // Stores the pair (old value, index) so it can be undone. Each mark takes two slots, so
        // BUFFER holds 250 marks until restorePixels empties it.
        BUFFER[++currentBlock] = fileBufferE[x];
        BUFFER[++currentBlock] = x;
        fileBufferE[x] = (byte) color;
    }

    /**
     * 恢复被修改的地图格
     */
    static final void restorePixels() {
        // Pops pairs newest first, so a cell marked twice ends with the value it had before either
        // mark. currentBlock finishes back at -1.
        while (currentBlock > 0) {
            int x = BUFFER[currentBlock--];
            fileBufferE[x] = (byte) BUFFER[currentBlock--];
        }
    }

    /**
     * 设置震动
     *
     * @param offset 偏移量
     */
    static final void setShake(int offset) {
        // The magnitude is the amplitude in pixels and the sign sets eventBusy.
        if (offset > 0) {
            blockIndex = offset;
            eventBusy = true;
        } else {
            blockIndex = -offset;
            eventBusy = false;
        }
    }

    private static void drawTextLines(String l, String r) {
        int fontPixels = 0xFFFFFF;
        drawTextLinesColored(l, r, fontPixels);
    }

    /**
     * 在屏幕底部两角绘制软键文字（r 在左下，l 在右下）
     */
    private static void drawTextLinesColored(String l, String r, int fontPixels) {
        final int fx[] = { 1, 239 };
        String strings[] = { l, r };
        String l2 = strings[0];
        String r2 = strings[1];
        if (r2 != null && r2 != "") {
            // Anchor 36 is LEFT|BOTTOM for the bottom-left label and 40 is RIGHT|BOTTOM for the
            // bottom-right one.
            drawColoredText(screenGraphics, fontPixels, r2, fx[0], 319, 20 + 16 + 0); //36
        }
        if (l != null && l != "") {
            drawColoredText(screenGraphics, fontPixels, l2, fx[1], 319, 24 + 16 + 0); //40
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
        drawTextLines(getString(0, 29), getString(0, 28));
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
            if (imgBackground == null) {
                imgBackground = Image.createImage("/logo.png");
            }
            if (imgTiles == null) {
                imgTiles = Image.createImage("/logo1.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/spl.png");
            }
            if (imgFont == null) {
                imgFont = Image.createImage("/spl1.png");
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
            screenGraphics.drawImage(imgBackground, width >> 1, height >> 1, 3);
        } else {
            screenGraphics.drawImage(imgTiles, width >> 1, height >> 1, 3);
        }
        if (frameCounter == 1) {
            saveGame(false);
            loadSineTable();
        } else if (frameCounter == 16) {
            loadStringTable(1);
            loadStringTable(0);
        } else if (frameCounter == 31) {
            fillPixelBuffer();
            prepareLevel();
            startMenu();
        } else if (frameCounter >= 50) {
            imgBackground = null;
            imgTiles = null;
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
            Image img = activeSprite.frames[0][0];
            graphics.drawImage(img, 0, 0, 0);
            titleImage = activeSprite.frames[0][0];
            // Drops the sprite's own reference so that only titleImage keeps the frame.
            activeSprite.frames[0][0] = null;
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
            // The font sheet and sprites[3] are built only once, but enemySprite is rebuilt on
            // every call.
            if (fontSheet == null) {
                fontSheet = loadSprite(1);
                fontSheet.configure(0, 0, -1, -1);
                fontSheet.build();
            }
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3);
                sprites[3].configure(0, 0, -1, -1);
                sprites[3].build();
            }
            enemySprite = loadSprite(2);
            enemySprite.configure(0, 0, -1, -1);
            enemySprite.build();
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
