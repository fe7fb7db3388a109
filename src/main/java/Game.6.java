import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Shop and upgrade menu drawing and input handling.
final class Game
  extends Canvas
  implements Runnable, Actor {
  
  /* FIELDS */
  public  static Animation    sprites[];
  private static Graphics     screenGraphics;
  public  static int          frameCounter;
  public  static int          stateIndex;
  public  static int          scrollSpeed;
  public  static int          animPhase;
  public  static int          mode;
  public  static int          pressedKeys;
  public  static int          releasedKeys;
  public  static Creature     uiLayer;
  /**
   * There is one entry per upgrade slot, 0..2, and each purchased tier adds 5.
   */
  public  static int          upgradeLevels[];
  /**
   * Per-item counts, capped at 10 by the purchase check.
   */
  public  static int          unitCounts[];
  public  static int          scrollOffset;
  public  static int          firstVisible;
  public  static int          selectedIndex;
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
  public  static int          coins;
  
  /* GRAPHICS */
  public static final void drawUpgradeMenu() {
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
      int i1 = (i + firstVisible) + l;
      int j1 = 0xffff;
      if(selectedIndex == firstVisible + l) {
        j1 = 0xffffff;
        // The highlight y reduces to 133 + 32 * l, which is 17 below the row text at 116 + 32 * l.
        // This matches the fixed 133/165/197 in drawSlotMenu.
        uiLayer.animation.drawFrame(screenGraphics,
                  70, 38, 190 + l * 32 + 8 - 65, 0, 0, 0);
      }
      // Later checks override earlier ones. The colour goes from default 0xffff, to white when
      // selected, to red when unaffordable, to grey at 10 units, so a maxed item shows grey even
      // if unaffordable.
      if(coins < Actor.SHOP_ITEMS[i1][2])
        j1 = 0xff0000;
      if(unitCounts[i1] == 10)
        j1 = 0x636363;
      int k1 = Actor.SHOP_ITEMS[i1][0];
      int l1 = Actor.SHOP_ITEMS[i1][2];
      int i2 = unitCounts[i1];
      sprites[21].drawFrame(screenGraphics, k1 + 19 + 27, 25, 116 + 32 * l, 0, 0, 0);
      drawColoredText(screenGraphics, j1, getString(0, Actor.SHOP_ITEMS[i1][1] - 80 + 22 + 80), 40, 116 + 32 * l, 6);
      uiLayer.animation.drawFrame(screenGraphics,
                 69, 155, 116 + 32 * l, 0, 0, 0);
      drawColoredText(screenGraphics, j1, (new StringBuffer()).append(l1).append("").toString(), 178, 116 + 32 * l, 3);
      drawColoredText(screenGraphics, j1, (new StringBuffer()).append("(").append(i2).append(")").toString(), 210, 116 + 32 * l, 3);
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
      drawTextLines(getString(0, 33), "");
      if(wasReleased(327712))
        dialogArmed = true;
    } else {
      drawTextLines(getString(0, 33), "");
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
        int j2 = selectedIndex + i;
        int k2 = Actor.SHOP_ITEMS[j2][0];
        int l2 = Actor.SHOP_ITEMS[j2][2];
        if(coins >= l2) {
          if(unitCounts[k2] <= 9) {
            coins -= l2;
            unitCounts[k2]++;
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
      int l1 = 0xffff;
      // Row lookups by slot index need the index to stay within 0..9. Row 9 is read directly to
      // detect the final tier.
      if(coins < Actor.SLOT0_UPGRADES[slot0Index][2])
        l1 = 0xff0000;
      // A slot whose cached item equals the tier-9 item is drawn grey, overriding the red "can't
      // afford" colour.
      if(slot0Item == Actor.SLOT0_UPGRADES[9][0])
        l1 = 0x636363;
      // The icon frame is 27 + row and the price-frame sprite is drawn at each row's y. The slot
      // texts use fixed y values of 116, 148 and 180, so they do not depend on i1.
      sprites[21].drawFrame(screenGraphics, i1 + 8 + 19, 25, 116 + 32 * i1, 0, 0, 0);
      uiLayer.animation.drawFrame(screenGraphics,
                 69, 155, 116 + 32 * i1, 0, 0, 0);
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append("").append(slot0Cost).toString(), 185, 116, 3);
      // The label is a fixed string per slot (347, 348, 349) with the item value appended.
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append(getString(0, 347)).append(slot0Item).toString(), 40, 116, 6);
      l1 = 0xffff;
      if(coins < Actor.SLOT1_UPGRADES[slot1Index][2])
        l1 = 0xff0000;
      if(slot1Item == Actor.SLOT1_UPGRADES[9][0])
        l1 = 0x636363;
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append("").append(slot1Cost).toString(), 185, 148, 3);
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append(getString(0, 348)).append(slot1Item).toString(), 40, 148, 6);
      l1 = 0xffff;
      if(coins < Actor.SLOT2_UPGRADES[slot2Index][2])
        l1 = 0xff0000;
      if(slot2Item == Actor.SLOT2_UPGRADES[9][0])
        l1 = 0x636363;
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append("").append(slot2Cost).toString(), 185, 180, 3);
      drawColoredText(screenGraphics, l1, (new StringBuffer()).append(getString(0, 349)).append(slot2Item).toString(), 40, 180, 6);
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
      drawTextLines(getString(0, 33), "");
      if(wasReleased(327712))
        dialogArmed = true;
    } else {
      drawTextLines(getString(0, 33), "");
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
}
