import java.util.Vector;

public class MenuScreen {
   static final byte MAGIC_FLAG = 3;
   private static int offsetX = 25;
   private static int offsetY = 55;
   static int selectedIndex;
   static int confirmFlag;
   static String[] buttonLabels;
   static byte animTick;
   static byte animStep;
   static short[][] itemSlots2;
   static int recordIndex;
   static int animFrame;
   static boolean animating;
   static int scrollOffset2;
   static Vector itemList;
   static short[] itemIds;
   static int cursor;
   static short[] cache;
   static String[] messages;
   static char[][] bitmaps;
   static byte lastKey;
   static AssetLoader[] categories;

   static void drawPageButtons(int leftH, int rightH, int glow) {
      int[][] coords = new int[][]{{0, 0, 76, 12}, {76, 0, 63, 12}, {0, 12, 76, 12}, {76, 12, 63, 12}};
      switch(glow) {
      case 0:
         ImageCache.rectsOverlap(11, 26, 12 + leftH, 35 + rightH, coords[0], (byte)0, (byte)0, 10000);
         ImageCache.rectsOverlap(11, 26, 97 + leftH, 35 + rightH, coords[3], (byte)0, (byte)0, 10000);
         break;
      case 1:
         ImageCache.rectsOverlap(11, 26, 12 + leftH, 35 + rightH, coords[1], (byte)0, (byte)0, 10000);
         ImageCache.rectsOverlap(11, 26, 97 + leftH, 35 + rightH, coords[2], (byte)0, (byte)0, 10000);
         break;
      default:
         ImageCache.rectsOverlap(11, 26, 12 + leftH, 35 + rightH, coords[1], (byte)0, (byte)0, 10000);
         ImageCache.rectsOverlap(11, 26, 97 + leftH, 35 + rightH, coords[3], (byte)0, (byte)0, 10000);
      }

      ImageCache.addRectPair(11, 10, 8 + leftH, 50 + rightH, (byte)0, (byte)0, 10000);
      ImageCache.addRectPair(11, 10, 83 + leftH, 50 + rightH, (byte)0, (byte)1, 10000);
   }

   static void drawNumber(int cellX, int cellY, int code) {
      if (code <= 10) {
         ImageCache.drawDigits(code - 1, 11, 60, cellX, 16 + cellY, 10, 0, (byte)0, 10000);
      } else if (code < 20) {
         ImageCache.drawDigits(9, 11, 60, cellX, 8 + cellY, 10, 0, (byte)0, 10000);
         ImageCache.drawDigits(code % 10 - 1, 11, 60, cellX, 24 + cellY, 10, 0, (byte)0, 10000);
      } else if (code % 10 == 0) {
         ImageCache.drawDigits(code / 10 - 1, 11, 60, cellX, 8 + cellY, 10, 0, (byte)0, 10000);
         ImageCache.drawDigits(9, 11, 60, cellX, 24 + cellY, 10, 0, (byte)0, 10000);
      } else {
         ImageCache.drawDigits(code / 10 - 1, 11, 60, cellX, cellY, 10, 0, (byte)0, 10000);
         ImageCache.drawDigits(9, 11, 60, cellX, 16 + cellY, 10, 0, (byte)0, 10000);
         ImageCache.drawDigits(code % 10 - 1, 11, 60, cellX, 32 + cellY, 10, 0, (byte)0, 10000);
      }

   }

   private static void drawFrame(int posX, int posY, int depth) {
      for(int xi = 0; xi < 3; ++xi) {
         ImageCache.addRectPair(11, 63, xi * 91 + TileMapView.scrollX, 270 + TileMapView.scrollY, (byte)2, (byte)0, 0);
      }

      drawBackground(posX, posY, depth);
   }

   private static void drawBackground(int posX, int posY, int depth) {
      ImageCache.drawRect(posX + 5, posY + 5, 145, 160, true, (byte)0, 8686746, depth);
      ImageCache.drawSprite(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)2, (byte)1, depth);
      ImageCache.drawSprite(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)8, (byte)0, depth);
      ImageCache.drawSprite(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)6, (byte)2, depth);
      ImageCache.drawSprite(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)0, (byte)3, depth);
      ImageCache.fillArea(posX + 80 - 67, posY + 29, 134, 87, 0, ImageCache.colorOf('Z'), depth);
      ImageCache.drawRect(posX + 80 - 67, posY + 120, 134, 35, true, (byte)0, 0, depth);
      ImageCache.drawRect(posX + 105, posY + 2, 16, 1, true, (byte)0, 16777215, depth);
      ImageCache.drawRect(posX + 105, posY + 3, 16, 1, true, (byte)0, 5263440, depth);
      ImageCache.drawRect(posX + 105, posY + 4, 16, 4, true, (byte)0, 0, depth);
      ImageCache.drawRect(posX + 41, posY + 174 - 4, 80, 1, true, (byte)0, 16777215, depth);
      ImageCache.drawRect(posX + 41, posY + 174 - 5, 80, 1, true, (byte)0, 5263440, depth);
      ImageCache.drawRect(posX + 41, posY + 174 - 9, 80, 4, true, (byte)0, 0, depth);
      ImageCache.drawSprite(11, 8, posX, posY + 87, 0, 0, 41, 87, (byte)2, (byte)1, depth);
      ImageCache.drawSprite(11, 8, posX, posY + 87, 0, 127, 41, 87, (byte)0, (byte)1, depth);
      ImageCache.drawSprite(11, 8, posX + 160, posY + 87, 0, 0, 41, 87, (byte)8, (byte)0, depth);
      ImageCache.drawSprite(11, 8, posX + 160, posY + 87, 0, 127, 41, 87, (byte)6, (byte)0, depth);
      ImageCache.addRectPair(11, 4, posX + 1, posY - 11, (byte)0, (byte)0, depth);
      int titleIdx = -1;
      switch(BattleScene.battleMode) {
      case 5:
         titleIdx = 6;
         break;
      case 7:
         titleIdx = 8;
         break;
      case 9:
         titleIdx = 7;
         break;
      default:
         if (MainCanvas.currentState == 53 || MainCanvas.currentState == 54) {
            titleIdx = 7;
         }
      }

      ImageCache.drawCell(11, 15, posX + 8, posY, 11, 1, titleIdx != -1 ? titleIdx : 5, 0, (byte)0, (byte)0, depth);
   }

   private static void drawHeader(int textId, int left, int top, int depth) {
      ImageCache.drawCell(11, 69, left + 80, top + 9, 2, 1, 1, 0, (byte)0, (byte)0, depth);
      ImageCache.drawDigits(textId, 11, 18, left + 145, top + 15, 10, 1, (byte)6, depth);
   }

   private static void drawScrollBar(int left, int top, int depth) {
      for(int i = 0; i < 4; ++i) {
         ImageCache.drawSprite(11, 29, left + 138, top + 55 + i * 12, 7, 1, 5, 12, (byte)0, (byte)0, depth);
      }

      ImageCache.drawSprite(11, 29, left + 138, top + 43, 7, 0, 5, 13, (byte)0, (byte)0, depth);
      ImageCache.drawSprite(11, 29, left + 138, top + 115, 7, 0, 5, 13, (byte)2, (byte)2, depth);
      ImageCache.drawSprite(11, 29, left + 137, top + 44 + selectedIndex / 16 * 31, 0, 2, 7, 8, (byte)0, (byte)0, depth);
   }

   private static void drawSelector(int left, int top, int depth) {
      ImageCache.drawRect(left + selectedIndex % 4 * 26 + 28, top + selectedIndex % 16 / 4 * 20 + 38, 19, 19, false, (byte)0, 16753152, depth);
      ImageCache.drawRect(left + selectedIndex % 4 * 26 + 29, top + selectedIndex % 16 / 4 * 20 + 39, 17, 17, false, (byte)0, 16773120, depth);
   }

   private static void drawButtons(int expOrValue, int maxValue, int left, int top, int depth) {
      ImageCache.drawCell(11, 69, left + 69, top + 9, 2, 1, 0, 0, (byte)0, (byte)0, depth);
      ImageCache.drawDigits(expOrValue, 11, 18, left + 121, top + 12, 10, 0, (byte)6, depth);
      ImageCache.drawCell(11, 18, left + 123, top + 12, 11, 1, 10, 0, (byte)3, (byte)0, depth);
      ImageCache.drawDigits(maxValue, 11, 18, left + 124, top + 12, 10, 0, (byte)0, depth);
   }

   static void drawShopPage(BattleUnit memberUnit) {
      drawBackdrop();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int depth = 10000;
      drawFrame(left, top, 10000);
      drawButtons(memberUnit.mp, memberUnit.maxMp, left, top, 10000);
      top += -5;
      int itemCount = itemIds == null ? 0 : itemIds.length;

      for(int i = 0; i < 4; ++i) {
         int itemIdx = i + cursor / 4 * 4;
         int isSelected = itemIdx == cursor ? 1 : 0;
         ImageCache.drawCell(11, 46, left + 92, top + i * 21 + 36, 1, 2, 0, isSelected != 0 ? 0 : 1, (byte)3, (byte)0, 10000);
         ImageCache.drawSprite(11, 36, left + 24, top + i * 21 + 36, 0, 0, 18, 18, (byte)0, (byte)0, 10000);
         if (itemIdx < itemCount) {
            Monster item = GameData.monsters[itemIds[itemIdx]];
            ImageCache.drawCell(11, 42, left + 25, top + i * 21 + 37, 2, 4, 0, item.dropTable, (byte)0, (byte)0, 10000);
            ImageCache.drawLabel(item.name, left + 92, top + itemIdx % 4 * 21 + 37, (byte)3, isSelected != 0 ? 16777215 : 0, 10001);
         }
      }

      ImageCache.drawRect(left + 23, top + cursor % 4 * 21 + 35, 19, 19, false, (byte)0, 16753152, 10000);
      ImageCache.drawRect(left + 24, top + cursor % 4 * 21 + 36, 17, 17, false, (byte)0, 16773120, 10000);
      int numPages = itemCount / 4 + 1;
      int currentPage = cursor / 4;

      for(int i = 0; i < 4; ++i) {
         ImageCache.drawSprite(11, 29, left + 138, top + 55 + i * 12, 7, 1, 5, 12, (byte)0, (byte)0, depth);
      }

      ImageCache.drawSprite(11, 29, left + 138, top + 43, 7, 0, 5, 13, (byte)0, (byte)0, depth);
      ImageCache.drawSprite(11, 29, left + 138, top + 115, 7, 0, 5, 13, (byte)2, (byte)2, depth);
      ImageCache.drawSprite(11, 29, left + 137, top + 44 + currentPage * 60 / Math.max(numPages - 1, 1), 0, 2, 7, 8, (byte)0, (byte)0, depth);
      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   static void scrollItems(BattleUnit unit, int direction) {
      int itemCount = itemIds == null ? 0 : itemIds.length;
      switch(direction) {
      case -2:
         cursor = cursor == itemCount - 1 ? itemCount - 1 : ++cursor;
         loadMemberSlot(unit);
         break;
      case -1:
         cursor = cursor == 0 ? 0 : --cursor;
         loadMemberSlot(unit);
      }

   }

   static void drawItemPage() {
      drawBackdrop();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      drawFrame(left, top, 10000);
      drawHeader(GameData.itemLimit, left, top - 2, 10000);
      top += -5;
      drawScrollBar(left, top, 10000);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, 10000);

      for(int i = 0; i < 16; ++i) {
         int pageOffset = selectedIndex / 16;
         if (pageOffset * 16 + i < itemCount) {
            short[] slot = (short[])itemList.elementAt(itemIds[pageOffset * 16 + i]);
            int cellX = left + i % 4 * 26 + 29;
            int cellY = top + i / 4 * 20 + 39;
            short iconIdx = GameData.typeOf(slot[1]);
            short iconVariant = slot[2];
            ImageCache.drawCell(11, 21, cellX, cellY, 18, 1, GameData.itemDefs[iconIdx].flags, 0, (byte)0, (byte)0, 10000);
            ImageCache.drawDigits(iconVariant, 11, 18, cellX + 18, cellY + 18, 11, 0, (byte)8, 10000);
         }
      }

      drawSelector(left, top, 10001);
      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   static void moveCursor(int direction) {
      int maxItems = 3;
      int colCount = 4;
      int rowCount = 4;
      switch(direction) {
      case -4:
         selectedIndex = selectedIndex == colCount * rowCount * maxItems - 1 ? 0 : ++selectedIndex;
         break;
      case -3:
         selectedIndex = selectedIndex == 0 ? colCount * rowCount * maxItems - 1 : --selectedIndex;
         break;
      case -2:
         selectedIndex = colCount * rowCount * maxItems - 1 - selectedIndex < colCount ? selectedIndex % colCount : selectedIndex + colCount;
         break;
      case -1:
         selectedIndex = selectedIndex < colCount ? selectedIndex + colCount * (rowCount * maxItems - 1) : selectedIndex - colCount;
      }

      cursor = selectedIndex;
      selectCurrent();
   }

   static void drawShopItems() {
      drawBackdrop();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      int depth = 10000;
      drawFrame(left, top, depth);
      drawCaption("\u8d2d\u4e70\u5546\u54c1", depth);
      drawHeader(GameData.itemLimit, left, top, depth);
      top += -5;
      drawScrollBar(left, top, depth);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, depth);
      drawSelector(left, top, depth);

      for(int i = 0; i < 12 && selectedIndex / 16 * 16 + i < itemCount; ++i) {
         short[] slot = (short[])itemList.elementAt(itemIds[selectedIndex / 16 * 16 + i]);
         int cellX = left + i % 4 * 26 + 29;
         int cellY = top + i / 4 * 20 + 39;
         short iconIdx = GameData.typeOf(slot[1]);
         short iconVariant = slot[2];
         ImageCache.drawCell(11, 21, cellX, cellY, 18, 1, GameData.itemDefs[iconIdx].flags, 0, (byte)0, (byte)0, 10000);
      }

      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   static void moveCursorAndRefresh(int direction) {
      int itemCount = itemIds.length;
      int maxItems = 3;
      int colCount = 4;
      int rowCount = 4;
      switch(direction) {
      case -4:
         selectedIndex = selectedIndex == colCount * rowCount * maxItems - 1 ? 0 : ++selectedIndex;
         break;
      case -3:
         selectedIndex = selectedIndex == 0 ? colCount * rowCount * maxItems - 1 : --selectedIndex;
         break;
      case -2:
         selectedIndex = colCount * rowCount * maxItems - 1 - selectedIndex < colCount ? selectedIndex % colCount : selectedIndex + colCount;
         break;
      case -1:
         selectedIndex = selectedIndex < colCount ? selectedIndex + colCount * (rowCount * maxItems - 1) : selectedIndex - colCount;
      }

      cursor = selectedIndex;
      selectCurrent();
      if (cursor >= itemIds.length) {
         messages = new String[]{""};
      }

   }

   private static void drawCaption(String caption, int depth) {
   }

   static void drawRecords() {
      int left = offsetX + TileMapView.scrollX;
      int top = offsetY + TileMapView.scrollY;
      drawPanel(left, top, 10000);
      drawNavArrows(left, top, 0, 0, 10000);
      int blockW = 148;
      int blockH = 76;
      int blockLeft = left + 95 - blockW / 2;
      int blockTop = top + 29 + 3;
      int spacing = 78;

      for(int i = 0; i < SaveStore.SLOT_COUNT; ++i) {
         int isSelected = i == recordIndex ? 1 : 0;
         ImageCache.drawBox(blockLeft, blockTop + spacing * i, blockW, blockH, isSelected != 0 ? 16773495 : -1, isSelected != 0 ? -1157618087 : -1727970207, 10000);
         if (SaveStore.slotDates[i][0] == 0) {
            ImageCache.drawLabel("\u65e0\u8bb0\u5f55", blockLeft + blockW / 2, blockTop + blockH / 2 + spacing * i, (byte)4, 16777215, 10000);
         } else {
            drawRecordEntry(blockLeft + 3, blockTop + 25 + 3, i);
         }
      }

      // Progress bar shown while a slot action is running
      if (animating) {
         int barWidth = 100;
         int barHeight = 8;
         ImageCache.drawRect(left + 95 - barWidth / 2, top + 210 - 3, barWidth, barHeight, true, (byte)2, 12814395, 10000);
         ImageCache.drawRect(left + 95 - barWidth / 2 + 2, top + 210 - 3 - 2, (barWidth - 4) * animFrame / 10, barHeight / 2, true, (byte)2, 4727552, 10000);
         SaveStore.handleAction(recordIndex, animFrame);
         if (++animFrame > 10) {
            animFrame = 0;
            animating = false;
         }
      }

   }

   static void drawRecordEntry(int left, int top, int index) {
      for(int i = 0; i < SaveStore.slotLevels[index].length; ++i) {
         ImageCache.drawCell(11, 44, 10 + left + i * 40, top + index * 78, 3, 1, SaveStore.slotLevels[index][i], 0, (byte)0, (byte)0, 10000);
      }

      if (SaveStore.slotCounts[index] != null) {
         ImageCache.drawLabel("Lv " + SaveStore.slotCounts[index][0], left + 130, top + index * 78 - 15, (byte)7, 16777215, 10000);
      }

      if (SaveStore.slotNames[index] != null) {
         ImageCache.drawLabel(SaveStore.slotNames[index], left, top + index * 78 - 15, (byte)1, 16777215, 10002);
      }

      if (SaveStore.slotDates[index][0] != 0) {
         String[] units = new String[]{"\u6708", "\u65e5", "\u65f6", "\u5206"};
         String dateText = "";

         for(int i = 0; i < SaveStore.slotDates[index].length; ++i) {
            dateText = dateText + SaveStore.slotDates[index][i] + units[i];
         }

         ImageCache.drawLabel(dateText, left, top + index * 78 + 32, (byte)1, 16777215, 10000);
      }

   }

   static void handleRecordAction(int actionId, boolean confirm) {
      switch(actionId) {
      case -7:
         MainCanvas.setState(MainCanvas.previousState);
         break;
      case -6:
      case -5:
         if (!confirm) {
            if (SaveStore.slotDates[recordIndex][1] == 0) {
               MainCanvas.loadFrames(new String[]{"\u6ca1\u6709\u5b58\u6863"});
               return;
            }

            GameData.selectedSlot = (byte)recordIndex;
            MainCanvas.setState((byte)1);
            GameData.dialogMenu.startDialog((byte)4);
            GameData.exitRequested = true;
            confirmFlag = 0;
            break;
         }

         animating = true;
         break;
      case -4:
      case -3:
      default:
         break;
      case -2:
         recordIndex = (recordIndex + 1) % SaveStore.SLOT_COUNT;
         break;
      case -1:
         recordIndex = (recordIndex + SaveStore.SLOT_COUNT - 1) % SaveStore.SLOT_COUNT;
      }

   }

   static void splitDigits(byte[] digitBytes, int left, int top, int depth, boolean compact) {
      int[] digits = new int[11];
      digits[0] = digitBytes[0] / 10;
      digits[1] = digitBytes[0] % 10;
      digits[2] = 11;
      digits[3] = digitBytes[1] / 10;
      digits[4] = digitBytes[1] % 10;
      digits[5] = -1;
      digits[6] = digitBytes[2] / 10;
      digits[7] = digitBytes[2] % 10;
      digits[8] = 10;
      digits[9] = digitBytes[3] / 10;
      digits[10] = digitBytes[3] % 10;

      for(int j = 0; j < digits.length; ++j) {
         if (digits[j] < 0) {
         }
      }

   }

   static int getPriceRatio(short[] enc) {
      byte kind = GameData.kindOf(enc[1]);
      short id = GameData.typeOf(enc[1]);
      switch(kind) {
      case 0:
         return GameData.itemDefs[id].value * scrollOffset2 / 100;
      case 1:
         return GameData.skillDefs[id].scaledValue * scrollOffset2 / 100;
      default:
         return 0;
      }
   }

   static byte getItemLevel(short[] enc) {
      byte kind = GameData.kindOf(enc[1]);
      short id = GameData.typeOf(enc[1]);
      switch(kind) {
      case 0:
         return GameData.itemDefs[id].slot;
      case 1:
         return GameData.skillDefs[id].maxLevel;
      default:
         return 0;
      }
   }

   static void showItemList(int category, short[] skillIds, int ratio) {
      Vector epds = new Vector();
      scrollOffset2 = ratio;
      short[] indices = new short[skillIds.length];

      for(int i = 0; i < skillIds.length; ++i) {
         short[] epd = GameData.createEntry(category, skillIds[i], 1, GameData.skillDefs[skillIds[i]].nameIndex, (short)0, (short)0, (short)0);
         epds.addElement(epd);
         indices[i] = (short)i;
      }

      setItems(epds, indices, true);
      selectCurrent();
      if (!GameData.shopOpen) {
         MainCanvas.setState((byte)53);
      }

   }

   static void showItemListFiltered(int category, short[] skillIds, short[] filterIds, int ratio) {
      Vector epds = new Vector();
      scrollOffset2 = ratio;
      short[] indices = new short[skillIds.length];

      for(int i = 0; i < skillIds.length; ++i) {
         short[] epd = GameData.makeEntry(category, skillIds[i], 1);
         epds.addElement(epd);
         indices[i] = (short)i;
      }

      setItems(epds, indices, true);
      if (!GameData.shopOpen) {
         MainCanvas.setState((byte)53);
      }

   }

   static void drawPurchasePage() {
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      int depth = 10000;
      drawBackground(left, top, depth);
      drawSideArrows(left, top, 0, 0, depth);
      top += -6;
      drawScrollBar(left, top, depth);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, depth);
      drawHeader(GameData.itemLimit, left, top, depth);
      drawSelector(left, top, depth + 1);

      for(int i = 0; i < 16 && selectedIndex / 16 * 16 + i < itemCount; ++i) {
         short[] ctx = (short[])itemList.elementAt(itemIds[selectedIndex / 16 * 16 + i]);
         short nameIdx = GameData.typeOf(ctx[1]);
         byte kind = GameData.kindOf(ctx[1]);
         short iconVariant = ctx[2];
         int cellX = left + i % 4 * 26 + (kind == 1 ? 30 : 29);
         int cellY = top + i / 4 * 20 + (kind == 1 ? 40 : 39);
         int width = kind == 1 ? 18 : 18;
         int flags = kind == 1 ? GameData.skillDefs[nameIdx].flagsAlt : GameData.itemDefs[nameIdx].flags;
         int frameSet = kind == 1 ? 22 : 21;
         ImageCache.drawCell(11, frameSet, cellX, cellY, width, 1, flags, 0, (byte)0, (byte)0, depth);
      }

      drawTitleBox(left + 80 - 65, top + 127, 127, 30, 6);
   }

   static void handleKey2(int key) {
      int colCount = 4;
      int rowCount = 4;
      int totalSlots = colCount * rowCount;
      switch(key) {
      case -7:
         selectedIndex = 0;
         messages = null;
         bitmaps = new char[2][];
         MainCanvas.setState((byte)8);
         return;
      case -6:
      case -5:
         if (selectedIndex < itemIds.length) {
            selectItem(itemIds[selectedIndex]);
         }
         break;
      case -4:
         if (selectedIndex == totalSlots - 1) {
            selectedIndex = totalSlots - 1;
         } else {
            ++selectedIndex;
         }
         break;
      case -3:
         if (selectedIndex == 0) {
            selectedIndex = 0;
         } else {
            --selectedIndex;
         }
         break;
      case -2:
         selectedIndex = selectedIndex + rowCount >= totalSlots ? selectedIndex : selectedIndex + rowCount;
         break;
      case -1:
         selectedIndex = selectedIndex < rowCount ? selectedIndex : selectedIndex - rowCount;
      }

      selectCurrent();
   }

}
