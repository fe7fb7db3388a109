import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable, Actor {
  public static Animation[] sprites;
  private static Graphics screenGraphics;
  public static int frameCounter;
  public static int cameraX3;
  public static int cameraDeltaX;
  public static int keyHeld;
  public static int heldKeys;
  public static int cameraLag;
  public static int lastTargetMark;
  public static Graphics graphics;
  public static Animation enemySprite;
  public static Creature playerSprite;
  public static Creature uiLayer;
  public static int coins;
  public static int[] levels;
  public static int[] progress;
  public static int[] maxProgress;
  public static final int[] ammoCosts;
  public static int[] energyLevels;
  public static int[] defaultValues;
  public static int[] bonusPoints;
  public static int[] itemCounts;
  public static int scrollOffset;
  public static int firstVisible;
  public static int selectedIndex;
  public static Creature activeLevel;
  public static int bonusTimer;
  public static int pauseTimer;
  static int pendingAction;
  static long idleTime;
  static long bestTime;
  public static int difficulty2;
  public static int cursorIndex;
  private static int[][] menuItems;
  public static Creature currentDialog;

  /**
   * Draws a six-slot window, starting at firstVisible, over items laid out in rows of six. While
   * activeLevel is set, it shows the option popup for the selected item and handles only its keys.
   */
  private static void drawSelectMenu() {
    int posX;
    int posY;
    String tempStr;
    screenGraphics.setColor(0);
    screenGraphics.fillRect(10, 118, 222, 105);
    uiLayer.animation.draw(screenGraphics, 6, 120, 160, 0, 0, 0);
    drawAbout();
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
    if (activeLevel != null) {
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
      // bonusTimer (0-2) or pauseTimer (3-5), then saves. Both close the popup.
      if (isHeld(65568)) {
        if (menuItems[5][cursorIndex] == 75) {
          if (itemCounts[selectedIndex] > 0) {
            useItem(selectedIndex);
          }
          activeLevel = null;
        } else if (menuItems[5][cursorIndex] == 76) {
          if (itemCounts[selectedIndex] > 0) {
            if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2) {
              bonusTimer = selectedIndex;
            } else if (selectedIndex == 3 || selectedIndex == 4 || selectedIndex == 5) {
              pauseTimer = selectedIndex;
            }
          }
          activeLevel = null;
          saveGameState();
          saveGame(true);
        }
      } else if (isHeld(131072)) {
        activeLevel = null;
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
      activeLevel = new Creature();
      activeLevel.animation = sprites[12];
      activeLevel.posX = 183;
      activeLevel.posY = 100;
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
    drawAbout();
    screenGraphics.setColor(0);
    screenGraphics.fillRect(8, 45, 225, 223);
    uiLayer.animation.draw(screenGraphics, 65, 120, 160, 0, 0, 0);
    // idleTime is only stamped when zero, so bestTime - idleTime keeps growing across frames until
    // idleTime is reset to 0.
    if (idleTime == 0) {
      idleTime = System.currentTimeMillis();
    }
    bestTime = System.currentTimeMillis();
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
        currentDialog.setAnim(0);
      } else if (Creature.characterIndex == 1) {
        currentDialog.setAnim(27);
      } else if (Creature.characterIndex == 2) {
        currentDialog.setAnim(52);
      } else if (Creature.characterIndex == 3) {}
    } else if (isDown(65568) && levels[cursorIndex] < 5 && coins > 0) {
      // Holding the key spends coins faster the longer it is held
      if (frameCounter % pendingAction == 0) {
        // Below 10 coins only one is spent, and at most 10 otherwise, so with coins > 0 checked
        // above the balance never goes negative. Coins spent always equal progress gained.
        if (coins < 10) {
          progress[cursorIndex]++;
          coins--;
        } else if (pendingAction == 3) {
          progress[cursorIndex] += 3;
          coins -= 3;
        } else if (pendingAction == 2) {
          progress[cursorIndex] += 5;
          coins -= 5;
        } else if (pendingAction == 1) {
          progress[cursorIndex] += 10;
          coins -= 10;
        } else {
          progress[cursorIndex]++;
          coins--;
        }
        if (pendingAction == 5) {
          pendingAction--;
        } else if (pendingAction == 4 && bestTime - idleTime > 1000) {
          pendingAction--;
        } else if (pendingAction == 3 && bestTime - idleTime > 3100) {
          pendingAction--;
        } else if (pendingAction == 2 && bestTime - idleTime > 4100) {
          pendingAction--;
        }
      }
      // Surplus progress past the cap is dropped on level-up. At level 5, progress stays full and
      // maxProgress is left unchanged. ammoCosts is indexed by the new level (1 to 4), so it needs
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
          maxProgress[cursorIndex] = ammoCosts[levels[cursorIndex]];
        }
        clearKeys();
      }
    }
    handleMenuInput(3);
    // Set after input, so the characterIndex test above reads the previous frame's cursorIndex,
    // not the 2 just assigned.
    Creature.characterIndex = cursorIndex;
  }
}
