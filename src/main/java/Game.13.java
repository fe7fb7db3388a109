import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable, Actor {
	private static Graphics screenGraphics;			// Graphics for menu drawing
	public static int mode;
	public static int frameCounter;
	public static int activateObject;
	public static int mapScrollFlag;
	public static int pauseFlag;
	public static int evenUpdate;
	static int[] cacheSlots = new int[500];
	public static Creature playerSprite;
	public static Creature bgSprite;
	public static Creature secondarySprite;
	public static int cameraX;
	public static int cameraDeltaX;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int bonus;
	public static int playerAnimationId;
	public static String hintText;
	public static int defenseStat;
	public static int pageOffset;
	static boolean dlgReady;
	static int[] bestTimes;
	static int[] chapterFlags;
	public static int[][] mapData;
	public static int[][] collisionData;
	public static int curFrame;
	public static int currentStage;
	public static int cursorIndex;
	public static int gems;
	private static Graphics bufferGraphics;
	public static Creature currentDialog;
	public static Creature[] objectPool;
	public static int objectCount;
	private static Image arrowImage;                                    // Image for arrows
	private static Image imgSprites2;
	private static Image imgSprites3;
	private static Image imgSprites4;
	private static Image imgSprites5;
	private static Image imgSprites6;
	private static boolean confirmPending;
	public static int screenID;
	public static int listIndex;
	public static int listSize;
	public static String[] labels;
	public static int[] itemKinds;
	public static int pendingOption;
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
	static Image[] iconImages;                               // Icon images
	static Font hudFont;                                 // HUD font
	public static int charWidth;
	public static int lineHeight;                                         // Line height
	static int introTicks;

	private static void drawScreen() {
		screenGraphics.setFont(Font.getFont(0, 0, 8));
		screenGraphics.setClip(0, 0, 240, 320);
		if (screenID == 7) {
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(0, 0, 240, 320);
		} else if (screenID == 6) {
		    screenGraphics.setColor(0);
		    screenGraphics.fillRect(0, 0, 240, 320);
		} else {
		    playModeMusic();
		}
		int y = 0;
		// Set panel position by screenID
		switch (screenID) {
		case 0:
		case 4:
		case 5:
		case 7:
		    int y0 = 240;
		    // Screens 4 and 5 use a 240-tall panel from y 60 with text centred at y 180. Screens 0
		    // and 7 use a 60-tall strip at y 240 centred at 270.
		    if (screenID == 4 || screenID == 5) {
				y0 = 60;
		    }
		    if (screenID == 4 || screenID == 5) {
				drawPanel(0, y0, 240, 240);
		    } else {
				drawPanel(0, y0, 240, 60);
		    }

		    if (screenID == 4 || screenID == 5) {
				drawWhiteText(screenGraphics, labels[0], 120, y0 + 120, 3);
		    } else {
				drawWhiteText(screenGraphics, labels[0], 120, y0 + 30, 3);
		    }

		    if (isHeld(0x50020)) {
				if (screenID == 7) {
				    changeState(27);
				} else if (screenID == 5) {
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
	    // Set panel position by screenID and itemKinds
	    if (screenID == 6) {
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
	    drawTextLines(getString(0, 36), getString(0, 30));
	    // introTicks is reset to 0 before moving on so that the next label starts at its
	    // beginning. Otherwise it keeps the offset of the next page.
	    if (isHeld(0x50020)) {		// Next page or next item
			if (y == -1) {
			    introTicks = 0;    // Only advance if at end
			    if (listIndex < listSize) {
			    	listIndex++;
			    }
			} else {
			    introTicks = y;
			}
	    } else if (isHeld(0x20000)) {		// Skip all
			listIndex = listSize;
	    }
	    // Transition state when all labels are displayed
	    if (listIndex == listSize) {
			if (screenID == 6) {
			    changeState(27);
			} else if (screenID == 1) {
			    if (currentStage == 10) {
			    	currentStage = 0;
			    	releaseAll();
			    	changeState(2);
			    } else {
			    	changeState(8);
			    }
			} else if (screenID == 3) {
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
		    drawTextLines("", getString(0, 30));
		    // The hint pages through introTicks like the label list and returns to state 8 after
		    // its last page.
		    if (isHeld(0x50020)) {
			if (y == -1) {
			    introTicks = 0;
			    changeState(8);
			} else {
			    introTicks = y;
			}
		    }
		    break;
		}
    }

	public static final void handleOptionMenu() {
		drawPanel(0, 100, 240, 110);
		drawText(screenGraphics, (optionIndex == 0) ? 0xff0000 : 0xffffff,
			 getString(0, 195), 120, 120, 17);

		drawText(screenGraphics, (optionIndex == 1) ? 0xff0000 : 0xffffff,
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
			    objectPool[i].actionId2 != -1) {
			    count++;
			}
		    }
		    activeTable = new int[count][7];
		    // Passive rows (actionId2 == -1) are not counted, so this size holds only while there
		    // are at most twice as many passive as active objects. colId to colFlag must be
		    // distinct indices in 0..6.
		    passiveTable = new int[count * 2][7];
		    int ii = 0,
			    jj = 0;
		    for (int i = 0; i < objectCount; i++) {
			if (objectPool[i] == null) {
			    continue;
			}
			if (objectPool[i].type == 0x13 && objectPool[i].state != 5) {
			    if (objectPool[i].actionId2 != -1) {
				activeTable[ii][colId] = objectPool[i].state;
				activeTable[ii][colKind] = objectPool[i].invulnTimer;
				activeTable[ii][colX] = objectPool[i].lives;
				activeTable[ii][colY] = objectPool[i].actionId;
				activeTable[ii][colW] = objectPool[i].anchorY;
				activeTable[ii][colH] = objectPool[i].checkX;
				activeTable[ii][colFlag] = objectPool[i].dir;
				ii++;
			    } else {
				passiveTable[jj][colId] = objectPool[i].state;
				passiveTable[jj][colKind] = objectPool[i].invulnTimer;
				passiveTable[jj][colX] = objectPool[i].lives;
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

    private static void drawSelectMenu2() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(8, 38, 225, 230);
		bgSprite.animation.drawFrame(screenGraphics, 1, 120, 160, 0, 0, 0);
		drawText(screenGraphics, 0xffffff, getString(0, 294) + "", 90, 50, 0);
		drawText(screenGraphics, 0xffffff, getString(0, 295) + "", 85, 70, 0);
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
		    drawTextLines(getString(0, 33), "选择");

		    // A chapter whose flag is 1 cannot be opened. gems is reused as the two-column choice
		    // on the details page and starts at 0.
		    if (chapterFlags[cursorIndex] != 1 && (isHeld(0x10020) || wasReleased(0x40000))) {
					screenGraphics.setClip( 0, 300, 240, 18);
					screenGraphics.drawImage( arrowImage, 0, 0, 0);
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
		    	screenGraphics.drawImage(imgSprites2, 12, 132, 0);
		    break;
		    case  1:
		    	screenGraphics.drawImage(imgSprites3, 12, 132, 0);
		    break;
		    case  2:
		    	screenGraphics.drawImage(imgSprites4, 12, 132, 0);
		    break;
		    case  3:
		    	screenGraphics.drawImage(imgSprites5, 12, 132, 0);
		    break;
		    case  4:
		    	screenGraphics.drawImage(imgSprites6, 12, 132, 0);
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

		    drawText(screenGraphics, 0xffffff, getString(0, 78) , 160 , 241, 3);

			drawText(screenGraphics, 0xffffff, getString(0, 77) , 204 , 241, 3);

		    // Confirming on column 0 moves to the confirm page, and on column 1 returns to the
		    // list.
		    if (gems == 0) {
				if(isHeld(0x10020)){
					screenGraphics.setClip( 0, 300, 240, 18);
					screenGraphics.drawImage( arrowImage, 0, 0, 0);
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
		    drawTextLinesColored(getString(0, 29), getString(0, 28), 0xffffff);

		    if (wasReleased(0x40000)) {
				releaseAll();
				// Cursor 0..5 map to stages 2..7, and bestTimes needs an entry for each.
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

				bestTimes[cursorIndex] = 1 ;

				eventStep = 0;
				eventTime = bonusIndex;

				changeState(9);
				confirmPending = true;
				releaseAll();
				loadSplash();
				stopAllSounds();
				// The return skips the trailing break. releaseAll runs both before and after
				// changeState.
				return;
		    } else if (wasReleased(0x20000)) {
				screenGraphics.setClip(0, 300, 240, 18);
				screenGraphics.drawImage(arrowImage, 0, 0, 0);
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
			   	// leaves currentDialog unchanged. Stage 1 goes to state 15 instead.
			   	switch (Creature.characterIndex) {
				case 0:
				    currentDialog.setAnim(26);
				    break;
				case 1:
				    currentDialog.setAnim(51);
				    break;
				case 2:
				    currentDialog.setAnim(75);
				}
		    }
		    }
		    break;

		case 1:
		    if (arrived) {
			    switch (Creature.characterIndex) {
				case 0:
				    currentDialog.setAnim(26);
				    break;
				case 1:
				    currentDialog.setAnim(51);
				    break;
				case 2:
				    currentDialog.setAnim(75);
				    break;
				}
		    }
		    break;

		case 2:
		    if (eventStep == eventLimit) {
		    	switch (Creature.characterIndex) {
				case 0:
				    currentDialog.setAnim(26);
				    break;
				case 1:
				    currentDialog.setAnim(51);
				    break;
				case 2:
				    currentDialog.setAnim(75);
				    break;
				}
		    }
		    break;

		case 3:
		    if (eventStep == eventLimit) {
			switch (Creature.characterIndex) {
			case 0:
			    currentDialog.setAnim(26);
			    break;
			case 1:
			    currentDialog.setAnim(51);
			    break;
			case 2:
			    currentDialog.setAnim(75);
			    break;
			}
		    }
		    // This check comes after the animation change, so mode 3 still updates currentDialog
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
			    currentDialog.setAnim(26);
			    break;
			case 1:
			    currentDialog.setAnim(51);
			    break;
			case 2:
			    currentDialog.setAnim(75);
			    break;
			}
		    }
		    break;
		}
    }

	static final void drawWaves() {
		// Each animTable row drives the iconImages entry at the same index, so rows must not
		// outnumber images and there must be at least four. frameCounter modulo the row length
		// picks the entry, and a negative entry hides that image for the frame.
		for (int i = 0; i < animTable.length; i++) {
		    int index = frameCounter % animTable[i].length;
		    short offset = animTable[i][index];
		    if (offset >= 0) {
			screenGraphics.drawImage(iconImages[i], 0, offset, 0);
		    }
		}
		// advance the moving wave
		animTable[3][0]++;
		// wrap it around once it leaves the screen
		if (animTable[3][0] > 90) {
		    animTable[3][0] = -50;
		}
    }

	static final void initWaveImages() {
		iconImages = new Image[6];
		int[] plasmaLeft = new int[44 * 34];
		fillGradient(0, 0, 44, 24, 180, 0, 10, plasmaLeft, 44);
		iconImages[0] = Image.createRGBImage(plasmaLeft, 44, 34, true);

		int[] plasmaRight = new int[107 * 93];
		fillGradient(0, 0, 107, 53, 85, 0, 40, plasmaRight, 107);
		iconImages[1] = Image.createRGBImage(plasmaRight, 107, 93, true);

		int[] plasmaBottom = new int[68 * 52];
		fillGradient(0, 0, 68, 32, 120, 0, 20, plasmaBottom, 68);
		iconImages[2] = Image.createRGBImage(plasmaBottom, 68, 52, true);

		// Slot 3 shares the plasmaRight image, and drawWaves moves it through animTable[3][0].
		iconImages[3] = iconImages[1];    // Reuse plasmaRight

		int[] horizon = new int[26 * 26];
		fillGradient(0, 0, 26, 26, 0, 250, 1, horizon, 26);
		iconImages[4] = Image.createRGBImage(horizon, 26, 26, true);

		int[] vertical = new int[16 * 72];
		fillGradient(0, 0, 0, 71, 0, 250, 16, vertical, 16);
		iconImages[5] = Image.createRGBImage(vertical, 16, 72, true);
    }

	/**
	 * Draws a white light streak whose only varying part is alpha, into rgb with row stride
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
		    int a = r0 << 16 | 0xdbdab2;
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
		drawText(g, 0xffffff, str, x, y, anchor);
    }

	static final void drawText(Graphics g, int color, String str, int x, int y, int anchor) {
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

	// Draws one page starting at introTicks; returns the next page offset, or -1 at the end
	static final int drawPagedText(Graphics g, int color, String str, int x, int y, int anchor,
			int width, int maxLines) {
		g.setColor(color);
		int len = str.length();
		// The page starts at the character offset held in introTicks. The caller stores the
		// returned offset back into introTicks for the next press.
		int i = introTicks;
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
