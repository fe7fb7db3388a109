import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Actor {
    private static Animation bodySprite;
    private static Animation paletteSprite;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Graphics screenGraphics;
    public static int mode;
    public static int frameCounter;
    public static long clockTicks;
    public static long elapsedTicks;
    public static boolean paused;
    public static int stateIndex;
    public static int keyReleased;
    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static boolean cameraStuck = false;
    public static Creature cameraTarget;
    public static Creature focusActor;
    static int currentBlock = -1;
    static int blockIndex;
    public static Animation fontSheet;
    public static Creature uiLayer;
    public static int cameraX2;
    static int[] bestTimes;
    static int levelTotal;
    static boolean clearPending;
    static Animation bossSprite;
    public static int[][] itemTable;
    static final int[] keyTimers;
    public static int currentStage;
    private static Creature activeMenu;
    private static Image backgroundImage2;
    static int[][] colorTable;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private static int[][] tileCache;
    public static int lastSlot;
    public static int focusIndex;
    public static int lastEnemy;
    public static int lastStage;
    public static int scrollCarry;
    static int[] pixelsA;
    static int[] pixelsB;
    static int[] pixelsOut;
    public static Creature currentDialog;
    public static Creature nextDialog;
    public static int objectCapacity;
    public static Creature[] objectPool;
    public static int objectCount;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int effectCapacity;
    public static Creature[] effectPool;
    public static int effectCount;
    public static byte[] objectBytes;
    public static byte[] objectFlags;
    private static byte[] levelBytes;
    private static String[] menuTitles;
    static int[] animFrames;
    private static Image arrowImage;
    private static Image imgSprites2;
    private static Image imgSprites3;
    private static Image imgSprites4;
    private static Image imgSprites5;
    private static Image imgSprites6;
    private static int loadIndex;
    private static byte[] bottomTileIndex;
    private static byte[] attrBytes;
    private static byte[] bottomColorIndex;
    private static byte[] bottomColorFlags;
    private static byte[] animBytes;
    private static byte[] fileBufferG;
    private static int animWidth;
    private static int animHeight;

    private static void drawTileRange(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ty++) {
            // Rows wrap into a 17-row ring and columns into a 13-column ring, matching the 340x260
            // back buffer. Because % keeps the sign, ring is negative for rows above 0.
            int ring = ty % 17;
            int base;
            if (focusIndex < 0) {
                base = ty;
            } else {
                // When drawing passes above the current window, the window moves up one block. If
                // lastSlot >= 0 and the index has reached it, the index snaps back to lastSlot and
                // scrollCarry grows by the blocks skipped: lastSlot 2 and focusIndex 4 add 3. Only
                // one step is taken per row.
                if (ty < lastStage) {
                    lastEnemy = focusIndex;
                    if (lastSlot >= 0 && lastSlot <= focusIndex) {
                        scrollCarry += focusIndex - lastSlot + 1;
                        focusIndex = lastSlot;
                    } else {
                        ++focusIndex;
                    }

                    lastStage -= 20;
                }

                // The map is read in 20-row blocks counted up from the bottom. With animHeight 100
                // (five blocks) and focusIndex 0, the block starts at row 80, so ty % 20 = 3 gives
                // base 83. Rows in the current window use focusIndex; the others use the block
                // that came before, lastEnemy.
                if (ty >= lastStage && ty < lastStage + 20) {
                    base = ty % 20 + (animHeight / 20 - 1 - focusIndex) * 20;
                } else {
                    base = ty % 20 + (animHeight / 20 - 1 - lastEnemy) * 20;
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
                if (keyTimers[currentStage] == 3) {
                    if (ring < 0) {
                        ring += 17;
                    }

                    tileCache[rx][ring] = tx + base * animWidth;
                }

                if (currentStage != 0) {
                    drawTopTile(bufferGraphics, rx * 20, ring * 20, tx + base * animWidth);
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
        int endCol = (x + 240 - 1) / 20;
        int endRow = (y + 320 - 1) / 20;
        setClipRect(0, 0, 240, 320);
        // The shift is undone before offY is computed, so offsets follow the real position: y = -5
        // and startRow -1 give offY = -15.
        if (y < 0) {
            y += 20;
        }

        int offX = startCol * 20 - x;

        for (int col = startCol; col <= endCol; ++col) {
            int offY = startRow * 20 - y + 0;

            for (int row = startRow; row <= endRow; ++row) {
                // keyTimers[currentStage] picks the renderer: 3 reads the ring cache filled by
                // drawTileRange, 2 composites colour layers, anything else indexes the map
                // directly with loadIndex as the row stride.
                if (keyTimers[currentStage] == 3) {
                    int ringRow;
                    if ((ringRow = row % 17) < 0) {
                        ringRow += 17;
                    }

                    drawBottomTile(screenGraphics, offX, offY, tileCache[col % 13][ringRow]);
                } else if (keyTimers[currentStage] == 2) {
                    drawBottomTileColored(screenGraphics, offX, offY, col + row * loadIndex);
                } else {
                    drawBottomTile(screenGraphics, offX, offY, col + row * loadIndex);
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

    private static void drawTopTile(Graphics graphics, int x, int y, int index) {
        if (animBytes == null) {
            return;
        }

        if ((animBytes[index] & 255) == 255) {
            return;
        }

        int flip = 0;
        int tileId = animBytes[index] & 255;
        int attrByte;
        int attrBits;
        // two transform bits per tile, four tiles packed into each byte
        if ((attrBits = (attrByte = fileBufferG[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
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
        int srcX = tileId * 20 % backgroundImage2.getWidth();
        int srcY = tileId * 20 / backgroundImage2.getWidth() * 20;
        graphics.drawRegion(backgroundImage2, srcX, srcY, 20, 20, flip, x, y, 20);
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
        int byteIdx;
        int rand;
        // Same two-bit packing and flip mapping as drawTopTile.
        if ((rand = (byteIdx = attrBytes[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
            if ((rand & 1) != 0) {
                flip = 2;
            }

            if ((rand & 2) != 0) {
                flip |= 1;
            }
        }

        graphics.drawRegion(bodySprite.frames[bodySprite.frameSet][tileId], 0, 0, 20, 20, flip, x, y, 20);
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
            graphics.drawRegion(bodySprite.frames[bodySprite.frameSet][tileId], 0, 0, 20, 20, flip, x, y, 20);
            return;
        }

        int[] bodyPixels;
        // Each tile is 20x20 = 400 pixels. The body and colour tiles are each transformed with
        // their own attribute bits.
        System.arraycopy(bodyPixels = bodySprite.tilePixels(tileId, attrBits), 0, pixelsA, 0, 400);
        int paletteId = bottomColorIndex[index] & 255;
        int colorAttr;
        int paletteBits = (colorAttr = bottomColorFlags[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
        int[] palettePixels;
        System.arraycopy(palettePixels = paletteSprite.tilePixels(paletteId, paletteBits), 0, pixelsB, 0, 400);
        boolean hasOpaque = false;

        // combine both layers through the color table
        for (int px = 0; px < 400; ++px) {
            // The low 8 bits of the colour pixel pick the row and the low 8 bits of the body pixel
            // pick the column.
            pixelsOut[px] = colorTable[pixelsB[px] & 255][pixelsA[px] & 255];
            // hasOpaque becomes true when any output pixel has alpha below 0xFF, and drawRGB is
            // then told to process alpha.
            if ((pixelsOut[px] & -16777216) != -16777216) {
                hasOpaque = true;
            }
        }

        graphics.drawRGB(pixelsOut, 0, 20, x, y, 20, 20, hasOpaque);
    }

    public static final void addObject(Creature obj) {
        // -98 means the object has no save record. removeObject checks for it.
        obj.moveSpeed = -98;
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
                // Only objects with a save record mark their removal in objectFlags at that
                // record's index.
                if (obj.moveSpeed != -98) {
                    objectFlags[obj.moveSpeed] = -99;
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
        // currentDialog is matched before the pool. attackTimer serves as the id, and null means
        // no match.
        if (currentDialog != null && currentDialog.attackTimer == id) {
            return currentDialog;
        } else {
            for (int i = 0; i < objectCount; ++i) {
                if (objectPool[i] != null && objectPool[i].attackTimer == id) {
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
            if (effectPool[i] != null && effectPool[i].attackTimer == id) {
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
                obj.moveSpeed = savedIndex++;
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
                // addObject overwrote moveSpeed with -98, so the save index is written back. This
                // relies on the object having just been appended at objectCount - 1.
                objectPool[objectCount - 1].moveSpeed = savedIndex - 1;
            } else if (currentDialog == null) {
                // Only the first type-0 or type-59 object becomes currentDialog.
                currentDialog = obj;
            }
        }

    }

    public static final void resetObjects2() {
        for (int i = 0; i < objectCount; ++i) {
            if (objectPool[i] != null) {
                objectPool[i].release();
                objectPool[i] = null;
            }
        }

        objectCount = 0;
        // Free slots are cleared too, since they would point past the new objectCount.
        freeSlotCount = 0;
        currentDialog = null;
        nextDialog = null;
        focusActor = null;
        restorePixels();
    }

    private static void loadStage(int stage) throws Exception {
        openResource(menuTitles[stage]);
        byte[] stageBytes = readResource(0);
        byte[] layout = readResource(10);
        closeResource();
        levelBytes = stageBytes;
        parseLevelData(layout);
    }

    private static void scanStageTypes() {
        for (int index = 0; index < 54; ++index) {
            animFrames[index] = 0;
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
                animFrames[Creature.animTable[args[0]]] = 1;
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
                fontSheet = null;
                if (currentStage != 0 && arrowImage != null) {
                    arrowImage = null;
                }

                if (titleImage != null) {
                    titleImage = null;
                }

                backBuffer = null;
                bufferGraphics = null;
                if (currentStage == 8) {
                    bestTimes[5] = 1;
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
                scanStageTypes();
                return false;
            }

            // Commands 10..63 map to sprite slots 0..53. A specific sprite tied to a command is
            // loaded after that slot's generic load.
            if (cmd < 64) {
                slot = cmd - 10;
                if (animFrames[slot] == 1) {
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

                if (animFrames[6] == 1 && sprites[50] == null) {
                    sprites[50] = loadSprite(50);
                    sprites[50].setBounds(0, 0, -1, -1);
                    sprites[50].build();
                }

                if (currentStage == 0) {
                    arrowImage = Image.createImage("/word.png");
                    imgSprites2 = Image.createImage("/r1.png");
                    imgSprites3 = Image.createImage("/r2.png");
                    imgSprites4 = Image.createImage("/r3.png");
                    imgSprites5 = Image.createImage("/r4.png");
                    imgSprites6 = Image.createImage("/r5.png");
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
                        activeMenu = new Creature();
                        activeMenu.animation = sprites[11];
                        activeMenu.posX = 120;
                        activeMenu.posY = 160;
                    }
                }

                closeResource();
                return false;
            } else if (cmd == 65) {
                sprites[23] = loadSprite(23);
                sprites[23].setBounds(0, 0, -1, -1);
                sprites[23].build();
                bossSprite = sprites[23];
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

}
