import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas keeps the game, player and map state in static fields shared by the methods below.
 */
final class Game extends Canvas implements Runnable, Actor {
    static private BitmapSprite tileSprite;
    static private BitmapSprite backdropSprite;
    static private BitmapSprite tintSprite;
    static public  BitmapSprite[] sprites;
    private static Graphics screenGraphics;
    public static int   gameState;
    public static int   tickCount;
    public static long  frameCount;
    public static long lastTime;
    static public int scrollX;
    static public int scrollY;
    static public int keyCode;
    public static int keyRepeat;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int frameDelay = 4;
    static  int[] valueBuffer = new int[500];
    static  int valueCount;
    public static Creature player;
    // --- Player vitals and status ---
    public static  int hp;
    public static  int maxHp;
    public static  int strength;
    public static  int defense;
    public static  int mp;
    public static  int maxMp;
    public static  int gauge;
    public static  int maxGauge;
    public static int[] stats;
    public static final int[] baseStats;
    public static int[] charge;
    public static int[] maxCharge;
    public static int[] charPower;
    public static int[] itemCounts;
    public static Creature focusCreature;
    public static  int leftItem;
    public static  int rightItem;
    static  int menuIndex;
    static long menuTime;
    static int menuCount;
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
    public static int level;
    public static int gold;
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
    private static Image backgroundImage;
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

    private static boolean isMapDirty;      // full redraw needed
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
        screenGraphics.setClip(0, 0, 240, 320);
        updateHero();
        drawBossBar();
        drawScore();
        drawTimerAndCount();
        showMessage();
        if (!Game.hintHidden) {
            drawTextLines("", getText(0, 56));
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
                player.animation.drawFrame(screenGraphics, 102, 180, 30, 0, 0, 0);
                break;
            case 2:
                player.animation.drawFrame(screenGraphics, 102, 180, 30, 0, 0, 0);
                break;
            case 3:
                player.animation.drawFrame(screenGraphics, 103, 180, 30, 0, 0, 0);
                break;
            case 4:
                player.animation.drawFrame(screenGraphics, 104, 180, 30, 0, 0, 0);
                break;
            case 5:
                player.animation.drawFrame(screenGraphics, 105, 180, 30, 0, 0, 0);
                break;
            case 6:
                player.animation.drawFrame(screenGraphics, 106, 180, 30, 0, 0, 0);
                break;
            case 7:
                player.animation.drawFrame(screenGraphics, 107, 180, 30, 0, 0, 0);
                break;
            case 8:
                player.animation.drawFrame(screenGraphics, 109, 180, 30, 0, 0, 0);
                break;
            case 9:
                player.animation.drawFrame(screenGraphics, 108, 180, 30, 0, 0, 0);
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
        if (Creature.debugHud) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(50, 7, 25, 26);
            screenGraphics.drawRect(51, 8, 23, 24);
            screenGraphics.drawRect(49, 6, 27, 28);
            // The flag is cleared after drawing, so the box shows for one frame each time it is
            // set.
            Creature.debugHud = false;
        }
        if (Creature.ready2) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(84, 7, 25, 26);
            screenGraphics.drawRect(85, 8, 23, 24);
            screenGraphics.drawRect(83, 6, 27, 28);
            Creature.ready2 = false;
        }
        Game.sprites[16].drawFrame(screenGraphics, 69, 70, 27, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 70, 101, 27, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 71, 163, 297, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 72, 193, 297, 0, 0, 0);
        Game.sprites[16].drawFrame(screenGraphics, 73, 223, 297, 0, 0, 0);
        if (!Creature.isHusk && (frameCount - Creature.effectStartTime < 10000 || frameCount - Creature.effectStartTime > 20000))
            Game.sprites[21].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
        else if (frameCount - Creature.effectStartTime >= 10000 && frameCount - Creature.effectStartTime <= 20000) {
            // blinks while the effect is running
            if (frameCount % 2 == 0) Game.sprites[21].drawFrame(screenGraphics, 31, 15, 65, 0, 0, 0);
        }

        // The gauge is reset in state 44. In state 8 it fills by one every 10 frames, up to 60.
        if (Game.gameState == 44) gauge = 0;
        if (Game.gameState == 8 && frameCount % 10 == 0 && gauge < 60) gauge++;

        if (Creature.characterIndex == 0 && Game.gameState != 14) {
            // specialReady is re-armed only while the gauge is below 60. So the special plays at
            // most once per full gauge.
            if (gauge < 60) specialReady = true;
            else if (Game.charge[0] >= 90 && Game.char0Special) {
                player.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            // The special needs a full gauge, charge of at least 90 and the character's special
            // flag. Animation 16 plays until done, then 17 starts and specialReady is cleared.
            if (gauge == 60 && specialReady && Game.charge[0] >= 90 && Game.char0Special) {
                player.setAnim(16);
                player.posX = 0;
                player.posY = 290;
                if (player.isAnimDone()) {
                    player.setAnim(17);
                    player.posX = 0;
                    player.posY = 290;
                    specialReady = false;
                }
                player.draw(0, 0);
                player.advanceFrame();
                return;
            }
        } else if (Creature.characterIndex == 1 && Game.gameState != 14) {
            if (gauge < 60) specialReady = true;
            else if (Game.charge[1] >= 90 && Game.char1Special) {
                player.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            if (gauge == 60 && specialReady && Game.charge[1] >= 90 && Game.char1Special) {
                player.setAnim(16);
                player.posX = 0;
                player.posY = 290;
                if (player.isAnimDone()) {
                    player.setAnim(17);
                    player.posX = 0;
                    player.posY = 290;
                    specialReady = false;
                }
                player.draw(0, 0);
                player.advanceFrame();
                return;
            }
        } else if (Creature.characterIndex == 2 && Game.gameState != 14) {
            if (gauge < 60) specialReady = true;
            else if (Game.charge[2] >= 90 && Game.char2Special) {
                player.animation.drawFrame(screenGraphics, 125, 0, 281, 0, 0, 0);
            }
            if (gauge == 60 && specialReady && Game.charge[2] >= 90 && Game.char2Special) {
                player.setAnim(16);
                player.posX = 0;
                player.posY = 290;
                if (player.isAnimDone()) {
                    player.setAnim(17);
                    player.posX = 0;
                    player.posY = 290;
                    specialReady = false;
                }
                player.draw(0, 0);
                player.advanceFrame();
            }
        }
    }

    /**
     * Draws the floating numbers shown over a creature, advancing each one's
     * frame until it has run out, and flags some defeated creature types
     *
     * @param petImage creature whose numbers are drawn
     */
    private static void drawSlotEffects(Creature petImage) {
        int starScale;
        // The listed types show numbers. Of the remaining types, only type 0 shows an effect.
        if (petImage.type != 7 && petImage.type != 8 && petImage.type != 9 &&
                petImage.type != 10 && petImage.type != 11 && petImage.type != 12 &&
                petImage.type != 13 && petImage.type != 16 && petImage.type != 20 &&
                petImage.type != 21 && petImage.type != 22 && petImage.type != 23 &&
                petImage.type != 24 && petImage.type != 25 && petImage.type != 26 &&
                petImage.type != 27 && petImage.type != 28 && petImage.type != 29 && petImage.type != 30 &&
                petImage.type != 44 && petImage.type != 36) {
            if (petImage.type == 0) {
                for (int i = 0; i < 5; i++) {
                    // animFrames[i] holds the shown value, and 0 marks an empty slot. ammo[i]
                    // counts the frames drawn so far.
                    if (petImage.animFrames[i] == 0) continue;
                    // Type 0 effects last 4 frames and use sprite 23 when the value is 300.
                    if (petImage.ammo[i] < 4) {
                        starScale = 22;
                        if (petImage.animFrames[i] == 300) starScale = 23;
                        Game.sprites[16].drawAnimFrame(screenGraphics, starScale,
                                petImage.ammo[i]++,
                                petImage.posX - scrollX,
                                petImage.anchorBox[1] - scrollY,
                                0, 0, 0);
                    } else {
                        petImage.animFrames[i] = 0;
                        petImage.ammo[i] = 0;
                    }
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (petImage.animFrames[i] == 0) continue;
                if (petImage.ammo[i] < 20) {
                    int spriteNumDigit1, spriteNumDigit2, spriteNumDigit3, flipX;
                    // one sprite per decimal digit of the value
                    if (petImage.facingLeft) {
                        // This splits the value into three decimal digits, so values must stay
                        // below 1000. For example, 257 gives 2, 5 and 7, drawn as sprites 13, 16
                        // and 18.
                        spriteNumDigit1 = petImage.animFrames[i] / 100 + 11;
                        spriteNumDigit2 = petImage.animFrames[i] % 100 / 10 + 11;
                        spriteNumDigit3 = petImage.animFrames[i] % 10 + 11;
                        flipX = 0;
                    } else {
                        spriteNumDigit1 = petImage.animFrames[i] / 100 + 35;
                        spriteNumDigit2 = petImage.animFrames[i] % 100 / 10 + 35;
                        spriteNumDigit3 = petImage.animFrames[i] % 10 + 35;
                        flipX = 1;
                    }
                    int incX = 0;
                    int frameId;

                    int nx = petImage.posX - scrollX;
                    int ny = petImage.anchorBox[1] - scrollY;

                    if (petImage.ammo[i] > 0) {
                        if (tickCount % 1 == 0) frameId = petImage.ammo[i]++;
                        else frameId = petImage.ammo[i];
                    } else frameId = petImage.ammo[i]++;

                    if (spriteNumDigit1 != 0) {
                        Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit1, frameId, nx, ny, flipX, 0, 0);
                        incX = 10;
                    }
                    if (spriteNumDigit2 != 0)
                        Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit2, frameId, nx + incX, ny, flipX, 0, 0);
                    Game.sprites[16].drawAnimFrame(screenGraphics, spriteNumDigit3, frameId, nx + incX + incX, ny, flipX, 0, 0);
                    // These flags are set while the number is still shown over a creature of that
                    // type in that state.
                    if (petImage.type == 11 && petImage.state == 4)
                        Creature.defeatFlags[0] = 1;
                    else if (petImage.type == 27 && petImage.state == 4)
                        Creature.defeatFlags[1] = 1;
                    else if (petImage.type == 20 && petImage.state == 5)
                        Creature.defeatFlags[2] = 1;
                    else if (petImage.type == 25 && petImage.state == 4)
                        Creature.defeatFlags[3] = 1;
                } else {
                    petImage.animFrames[i] = 0;
                    petImage.ammo[i] = 0;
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
        // The shift is undone once the rows are known.
        if (cameraY < 0) {
            cameraY -= 20;
        }
        // Tiles are 20 pixels square and the view is 240 by 320. For example, cameraX 250 gives
        // columns 12 to 24, since (250 + 239) / 20 = 24.
        int RefetchRx1 = cameraX / 20;
        int RefetchRx2 = (cameraX + 240 - 1) / 20;
        // column range for new rows; columns drawn just before are left out
        int drawRx1 = RefetchRx1;
        int drawRx2 = RefetchRx2;
        int RefetchRy1 = cameraY / 20;
        int RefetchRy2 = (cameraY + 320 - 1) / 20;
        if (cameraY < 0) cameraY += 20;
        if (RefetchRx1 < 0) {
            RefetchRx1 = 0;
            drawRx1 = 0;
        } else if (RefetchRx1 > mapColumns - 1) {
            RefetchRx1 = mapColumns - 1;
        }
        // Only stages of type 3 may keep a negative first row. All other stages clamp it to row 0.
        if (RefetchRy1 < 0 && stageTypes[stage] != 3) {
            RefetchRy1 = 0;
        } else if (RefetchRy1 > mapRows - 1) {
            RefetchRy1 = mapRows - 1;
        }
        // When the new column range overlaps the cached one, only the newly exposed columns are
        // drawn, over the full row range. A range with no overlap forces a full redraw.
        if (!isMapDirty &&
                (RefetchRx1 != cachedColStart || RefetchRx2 != cachedColEnd)) {
            if (RefetchRx2 >= cachedColStart &&
                    RefetchRx1 <= cachedColEnd) {
                if (RefetchRx1 < cachedColStart) {
                    drawRx1 = cachedColStart;
                    drawTileRange(RefetchRx1, RefetchRy1, cachedColStart - 1, RefetchRy2);
                } else if (RefetchRx2 > cachedColEnd) {
                    drawRx2 = cachedColEnd;
                    drawTileRange(cachedColEnd + 1, RefetchRy1, RefetchRx2, RefetchRy2);
                }
            } else {
                isMapDirty = true;
            }
        }
        // New rows are drawn only across drawRx1..drawRx2, so corner tiles drawn by the column
        // step are not drawn twice.
        if (!isMapDirty &&
                (RefetchRy1 != cachedRowStart || RefetchRy2 != cachedRowEnd)) {
            if (RefetchRy2 >= cachedRowStart &&
                    RefetchRy1 <= cachedRowEnd) {
                if (RefetchRy1 < cachedRowStart) {
                    drawTileRange(drawRx1, RefetchRy1, drawRx2, cachedRowStart - 1);
                } else if (RefetchRy2 > cachedRowEnd) {
                    drawTileRange(drawRx1, cachedRowEnd + 1, drawRx2, RefetchRy2);
                }
            } else {
                isMapDirty = true;
            }
        }
        if (isMapDirty) {
            isMapDirty = false;
            drawTileRange(RefetchRx1, RefetchRy1, RefetchRx2, RefetchRy2);
        }
        // The cache must be updated after drawing, because the next call compares against it to
        // find which tiles are new.
        cachedColStart = RefetchRx1;
        cachedRowStart = RefetchRy1;
        cachedColEnd = RefetchRx2;
        cachedRowEnd = RefetchRy2;

        drawWrappedMap(cameraX, cameraY);
    }

}
