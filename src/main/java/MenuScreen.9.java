import java.util.Vector;

public class MenuScreen {
    private static int offsetX = 25;
    private static int offsetY = 55;
    static int selectedIndex;
    static int confirmFlag;
    static int buttonIndex;
    static byte animTick;
    static int counter;
    static short damageMultiplier;
    static short defenseMultiplier;
    static int bestRank;
    static byte pageRow;
    static byte pageCol;
    static byte animStep;
    static byte colorIndex;
    static int cursorIndex;
    static int forgeTotal;
    static short[][] itemSlots2;
    static int scrollOffset2;
    static int count;
    static int maxCount;
    static int spiritCount;
    static int newCount;
    static int scrollY;
    static byte pillSlot;
    static byte[] frames;
    static byte mountRank;
    static byte flagByte;
    static short[] slotData;
    static byte buffTurns;
    static byte buffKind;
    static Vector itemList;
    static short[] itemIds;
    static short[] equipItems;
    static int itemCount;
    static int cursor;
    static short[] cache;
    static String[] messages;
    static char[][] bitmaps;
    static int sectIndexE;
    static final byte BAR_HEIGHT = 20;
    static byte lastKey;
    static char[][] boxImage;
    static char[][] aboutText;
    static char[][] gameText;

    static void selectItem(int index) {
        damageMultiplier = 1;
        defenseMultiplier = 1;
        short[] data = (short[]) itemList.elementAt(index);
        Entity item = GameData.parseItem(data);
        spiritCount = getPriceRatio(data);
        defenseMultiplier = item.stackLimit;
        newCount = damageMultiplier * spiritCount;
        MainCanvas.setState((byte) 54);
    }

    static void showConfirm() {
        drawPurchasePage();
        int baseX = TileMapView.scrollX + offsetX + 95;
        int baseY = TileMapView.scrollY + offsetY;
        drawConfirm("是否购买？");
    }

    static void drawConfirm(String title) {
        String titleText = title;
        int width = titleText.length() * 20 + 20;
        int height = 32 * 2;
        int x = TileMapView.scrollX + (TileMapView.viewWidth - width) / 2;
        int y = TileMapView.scrollY + (TileMapView.viewHeight - height) / 2 - 3;
        int tintEffect = 10000 + 1000;
        String[] fragments = {titleText, "是", "否"};
        ImageCache.drawFrame(x, y, width, height, ImageCache.colorOf('X'), -301783241, tintEffect);
        ImageCache.fillHighlight(x + 2, y + 22 + buttonIndex * 20, width - 4, 20, true, (byte) 0, 37820, tintEffect);
        for (int i = 0; i < fragments.length; i++) {
            ImageCache.drawString(fragments[i], x + width / 2, y + i * 20 + 12, (byte) 4, (buttonIndex == i - 1) ? 0xFFFFFF : 0xFFFFB9, tintEffect);
        }
    }

    public static void onConfirmKey(int keyCode) {
        int code = keyCode;
        switch (code) {
            case -11:
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -6:
            case -5:
                if (buttonIndex == 1) {
                    MainCanvas.setState(MainCanvas.previousState);
                } else {
                    MainCanvas.setState((byte) 17);
                }
                buttonIndex = 0;
                break;
            case -2:
            case -1:
                buttonIndex = (buttonIndex == 0) ? 1 : 0;
                break;
            default:
                break;
        }
    }

    static void onBuyKey(int keyCode) {
        int id = keyCode;
        switch (id) {
            case -7:
                buttonIndex = 0;
                MainCanvas.setState((byte) 53);
                break;
            case -6:
            case -5: {
                if (buttonIndex == 1) {
                    MainCanvas.setState((byte) 53);
                    buttonIndex = 0;
                    return;
                }
                if (GameData.money < newCount) {
                    showNotEnoughMoney();
                } else {
                    short[] data = (short[]) itemList.elementAt(itemIds[selectedIndex]);
                    byte type = GameData.itemType(data[1]);
                    short rank = GameData.itemRank(data[1]);
                    if (GameData.canAddItem(type, rank, damageMultiplier)) {
                        GameData.addItem(type, rank, damageMultiplier, true);
                        GameData.addMoney(-newCount);
                    }
                }
                MainCanvas.setState((byte) 53);
                buttonIndex = 0;
                break;
            }
            case -2:
            case -1:
                buttonIndex = (buttonIndex == 0) ? 1 : 0;
                newCount = spiritCount * damageMultiplier;
                break;
            default:
                break;
        }
    }

    static void showNotEnoughMoney() {
        String fragment = "金钱不足！";
        MainCanvas.showMessage(new String[]{fragment});
    }

    static void openSlot(int typeNum, int slotIndex) {
        bestRank = typeNum;
        scrollOffset2 = slotIndex;
        setItems(GameData.shopItems, GameData.shopItemIds(bestRank), true);
        MainCanvas.setState((byte) 52);
    }

    static void drawMainPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        drawTab(6, baseX + 190 - 50, baseY, false);
        int gridX = baseX + 10;
        int gridY = baseY + 36;
        drawArrows((bestRank == 0) ? 1 : -1, 0);
        drawBottomBar();
    }

    static void onListKey(int keyCode) {
        int length = itemIds.length;
        int code = keyCode;
        switch (code) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -6:
            case -5:
                if (length > 0) {
                    selectListItem(itemIds[cursor]);
                }
                break;
            case -2:
                if (cursor < length - 1) cursor++;
                // keep the cursor inside the five visible rows
                if (cursor >= itemCount + 5) {
                    itemCount = cursor - 5 + 1;
                }
                selectCurrent();
                break;
            case -1:
                if (cursor > 0) cursor--;
                if (cursor < itemCount) {
                    itemCount = cursor;
                }
                selectCurrent();
                break;
            default:
                break;
        }
    }

    static void selectListItem(int index) {
        short[] data = (short[]) itemList.elementAt(index);
        scrollOffset2 = 50;
        spiritCount = getPriceRatio(data);
        count = 1;
        maxCount = data[2];
        MainCanvas.setState((byte) 58);
        newCount = count * spiritCount;
    }

    static void onQuantityKey(int keyCode) {
        int code = keyCode;
        switch (code) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -6:
            case -5: {
                short[] data = (short[]) itemList.elementAt(pageRow * 5 + pageCol);
                GameData.sellItem(bestRank, pageRow * 5 + pageCol, count);
                setItems(GameData.shopItems, GameData.shopItemIds(bestRank), false);
                selectCurrent();
                GameData.addMoney(newCount);
                MainCanvas.setState((byte) 60);
                break;
            }
            case -4:
                if (count < maxCount) {
                    count++;
                }
                newCount = spiritCount * count;
                break;
            case -3:
                if (count > 1) {
                    count--;
                }
                newCount = spiritCount * count;
                break;
            default:
                break;
        }
    }

    static void drawInventoryPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.fillRect(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
        for (int i = 0; i < 7; i++) {
            ImageCache.drawRegion(11, 14, baseX + 56 + i * 10, baseY + 140 - 10, i * 7, 0, 7, 47, (byte) 2, (byte) 0, 10000);
        }
        for (int i = 0; i < AppLifecycle.volume / 12; i++) {
            ImageCache.drawRegion(11, 14, baseX + 57 + i * 10, baseY + 140 - 11, 49 + i * 6, 0, 5, 47, (byte) 2, (byte) 0, 10000);
        }
        ImageCache.drawRegion(11, 35, baseX + 33, baseY + 133, 0, 0, 16, 6, (byte) 2, (byte) 0, 10000);
        ImageCache.drawRegion(11, 35, baseX + 130, baseY + 133, 16, 0, 16, 6, (byte) 2, (byte) 0, 10000);
    }

    static void onScrollKey(int keyCode) {
        int scrollStep = 12;
        int code = keyCode;
        switch (code) {
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -4:
                AppLifecycle.setVolume(AppLifecycle.volume + scrollStep);
                break;
            case -3:
                AppLifecycle.setVolume(AppLifecycle.volume - scrollStep);
                break;
            default:
                break;
        }
        AppLifecycle.volume = Math.max(Math.min(AppLifecycle.volume, 96), 0);
    }

    static void drawRecipePanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.fillRect(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
        int width = 156;
        int height = 130;
        int centerX = baseX + 95 - width / 2;
        int startY = baseY + 20 + 30;
        if (MainCanvas.currentState == 5) {
            drawImageList(boxImage, centerX, startY, width, height, 19, 10000);
        } else {
            drawImageList(gameText, centerX, startY, width, height, 19, 10000);
        }
    }

    static void onSpeedKey(int keyCode) {
        int code = keyCode;
        switch (code) {
            case -7:
                if (MainCanvas.currentState == 6) confirmFlag = 0;
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case -2:
                pillSlot = 2;
                break;
            case -1:
                pillSlot = -2;
                break;
            default:
                break;
        }
    }

    static void resetScroll() {
        pillSlot = 0;
    }

    private static void drawTextList(String[] texts, int x, int y, int boxWidth, int boxHeight, int lineHeight, int color) {
        int textHeight = (boxWidth - 4) / MainCanvas.lineHeight;
        ImageCache.setClip(x, y, boxWidth, boxHeight, color);
        int startY = y - scrollY;
        int lineCount = 0;
        for (int i = 0; i < texts.length; i++) {
            lineCount += drawWrappedText(texts[i], x, startY + lineCount * lineHeight, lineHeight, 0, color, textHeight, (byte) 0);
        }
        ImageCache.setClip(TileMapView.scrollX, TileMapView.scrollY, 240, 320, color);
        int totalHeight = lineCount * lineHeight;
        drawProgressBar(x + boxWidth, y, boxHeight, 1, totalHeight - boxHeight + 1, scrollY, color);
        scrollY += pillSlot * 5;
        scrollY = Math.min(totalHeight - boxHeight, scrollY);
        scrollY = Math.max(0, scrollY);
    }

    private static void drawImageList(char[][] characters, int x, int y, int width, int height, int lineHeight, int color) {
        int imageWidthMax = width / MainCanvas.lineHeight;
        ImageCache.setClip(x, y, width, height, color);
        int startY = y - scrollY;
        int columns = characters[0].length / imageWidthMax + 1;
        ImageCache.drawCharLines(characters, x, startY, MainCanvas.lineHeight, lineHeight, imageWidthMax, (byte) 0, color);
        ImageCache.setClip(TileMapView.scrollX, TileMapView.scrollY, 240, 320, color);
        int allowHeight = columns * lineHeight;
        drawProgressBar(x + width, y, height, 1, allowHeight - height + 1, scrollY, color);
        scrollY += pillSlot * 5;
        scrollY = Math.min(allowHeight - height, scrollY);
        scrollY = Math.max(0, scrollY);
    }

    static void drawOptionsPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.fillRect(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        int width = 156;
        int height = 130;
        int centerX = baseX + 95 - width / 2;
        int startY = baseY + 20 + 30;
        drawImageList(aboutText, centerX, startY, width, height, 19, 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
    }

    static void handleKey(int keyCode) {
        onSpeedKey(keyCode);
    }

    private static void drawTab(int id, int x, int y, boolean active) {
        if (active) {
            ImageCache.drawRegion(11, 3, x + ((id != 0) ? -8 : 0), y, id * 38, 0, 38, 23, (byte) 0, (byte) 0, 10000);
        } else {
            ImageCache.drawRegion(11, 2, x, y + 3, id * 14, 0, 14, 19, (byte) 0, (byte) 0, 10000);
        }
    }

    public static void drawGrid(int startX, int startY, int cellWidth, int cellHeight, int count2, int cols, int color) {
        for (int i = 0; i < count2; i++) {
            int col = i % cols;
            int row = i / cols;
            ImageCache.drawRegion(11, 20, startX + col * cellWidth, startY + row * cellHeight, 0, 0, 20, 20, (byte) 0, (byte) 0, color);
        }
    }

    private static void drawArrows(int prevCode, int nextCode) {
        int baseX = TileMapView.scrollX + offsetX;
        int barY = TileMapView.scrollY + offsetY + 210 - 5;
        if (prevCode != -1) {
            ImageCache.drawRegion(11, 11, baseX + 4, barY, 0, 0, 39, 16, (byte) 2, (byte) 0, 10000);
        }
        if (nextCode != -1) {
            ImageCache.drawRegion(11, 11, baseX + 190 - 4, barY, 39, 0, 39, 16, (byte) 8, (byte) 0, 10000);
        }
    }

    private static void drawBottomBar() {
        int centerX = TileMapView.scrollX + offsetX + 95;
        int barY = TileMapView.scrollY + offsetY + 210 - 6;
        byte frameIndex = frames[GMIDlet.tickCount % (frames.length * 2) / 2];
        ImageCache.drawImage(11, 1, centerX - 35, barY, (byte) 2, (byte) 0, 10000);
        ImageCache.drawNumber(GameData.money, 11, 28, centerX - 15, barY - 1, 10, 1, (byte) 2, 10000);
    }

    private static void drawStats(BattleUnit unit, int x, int y, int barWidth, int barHeight, int gap) {
        drawStatBar(1, x, y - gap * 3, barWidth, barHeight, unit.hp, unit.maxHp);
        drawStatBar(2, x, y - gap * 2, barWidth, barHeight, unit.mp, unit.maxMp);
        drawStatBar(4, x, y, barWidth, barHeight, unit.exp, unit.expNeeded);
    }

    static void drawStatBar(int barId, int x, int y, int width, int height, int value, int maxVal) {
        int halfWidth = width / 2;
        if (maxVal == 0) return;
        int filled = value * (width - mountRank * 2) / maxVal / 2;
    }

    private static void drawButton(int leftValue, int rightValue, int classId, int seqId, int centerX, int y, int gap, int frameCount, int tintColor) {
        int frameWidth = ImageCache.getImage(classId, seqId).getWidth() / frameCount;
        int frameHeight = ImageCache.getImage(classId, seqId).getHeight();
        ImageCache.drawRegion(classId, seqId, centerX - frameWidth / 2, y, 10 * frameWidth, 0, frameWidth, frameHeight, (byte) 2, (byte) 0, tintColor);
        ImageCache.drawNumber(leftValue, classId, seqId, centerX - frameWidth / 2 - gap, y, frameCount, gap, (byte) 8, tintColor);
        ImageCache.drawNumber(rightValue, classId, seqId, centerX - frameWidth / 2 + frameWidth + gap, y, frameCount, gap, (byte) 2, tintColor);
    }

    private static void drawCompareStats(int x, int y, int slotNo, int compareValue) {
        BattleUnit member = GameData.party[slotNo];
        ImageCache.drawRegion(11, 17, x, y + 7, slotNo * 19, 0, 19, 23, (byte) 2, (byte) 0, 10000);
        ImageCache.drawRegion(11, 16, x + 19 + 8, y - 13, 0, 0, 60, 7, (byte) 0, (byte) 0, 10000);
        ImageCache.drawRegion(11, 16, x + 20 + 8, y - 12, 1, 14, member.hp * 58 / member.maxHp, 5, (byte) 0, (byte) 0, 10000);
        ImageCache.drawRegion(11, 31, x + 53, y - 11, 61, 0, 4, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.drawNumber(member.hp, 11, 31, x + 52, y - 11, 10, 0, (byte) 8, 10000);
        ImageCache.drawNumber(member.maxHp, 11, 31, x + 82, y - 11, 10, 0, (byte) 8, 10000);
        ImageCache.drawRegion(11, 16, x + 19 + 8, y + 7, 0, 7, 60, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.drawRegion(11, 16, x + 20 + 8, y + 6, 0, 19, member.mp * 58 / member.maxMp, 5, (byte) 2, (byte) 0, 10000);
        ImageCache.drawRegion(11, 31, x + 53, y + 2, 61, 0, 4, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.drawNumber(member.mp, 11, 31, x + 52, y + 2, 10, 0, (byte) 8, 10000);
        ImageCache.drawNumber(member.maxMp, 11, 31, x + 82, y + 2, 10, 0, (byte) 8, 10000);
        ImageCache.drawImage(11, 19, x + 6, y + 16, (byte) 0, (byte) 0, 10000);
        ImageCache.drawImage(11, 7, x + 18, y + 17, (byte) 0, (byte) 0, 10000);
        ImageCache.drawNumber(compareValue, 11, 6, x + 42, y + 17, 10, 1, (byte) 0, 10000);
    }

    private static void drawIcons(BattleUnit unit, int startX, int startY, int spacingX, int spacingY, int valueOffset) {
        slotData[0] = unit.attack;
        slotData[1] = unit.defense;
        slotData[4] = unit.speed;
        slotData[5] = (short) unit.luck;
        for (int i = 0; i < slotData.length; i++) {
            ImageCache.drawTile(11, 13, startX + spacingX * (i % 2), startY + spacingY * (i / 2), buffTurns, buffKind, i, 0, (byte) 0, (byte) 0, 10000);
            ImageCache.drawNumber(slotData[i], 11, 29, startX + spacingX * (i % 2) + valueOffset, startY + spacingY * (i / 2) + 2, 10, 0, (byte) 0, 10000);
        }
    }

    static boolean matchesType(Entity entity, boolean closed) {
        int[] openTypes = {3, 7, 10, 13};
        int[] closedTypes = {31, 32, 33, 34, 37, 38, 39, 40, 43, 44, 45, 46, 50, 51, 52};
        if (!closed) {
            for (int i = 0; i < openTypes.length; i++) {
                if (entity.flags == openTypes[i]) return true;
            }
            return false;
        }
        for (int i = 0; i < closedTypes.length; i++) {
            if (entity.flags == closedTypes[i]) return true;
        }
        return false;
    }

    private static void drawItemSlot(int x, int y, int index, boolean selected, int color) {
        Entity entity = GameData.parseItem((short[]) itemList.elementAt(itemIds[index]));
        if ((entity.flags > 16 ? 1 : 0) == 0) {
            // two rows of seven slots
            if (!matchesType(entity, false)) {
                ImageCache.drawRegion(11, 21, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), entity.flags * 18, 0, 18, 18, (byte) 2, (byte) 0, 10005);
            } else {
                ImageCache.drawRegion(11, 21, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), entity.flags * 18, 0, 18, 18, (byte) 2, (byte) 0, 10005);
            }
        }
    }

    private static void drawItemName(int x, int y, int index, boolean selected, int color) {
        int x2 = x;
        int y2 = y;
        int index2 = index;
        boolean selected2 = selected;
        int color2 = color;
        short[] data = (short[]) itemList.elementAt(itemIds[index2]);
        ImageCache.drawString("", x2 + 2, y2 + 9, (byte) 1, selected2 ? 12309122 : 0, color2);
    }

    static void setItems(Vector items, short[] ids, boolean reset) {
        itemList = items;
        itemIds = ids;
        if (reset) {
            itemCount = 0;
            cursor = 0;
            return;
        }
        byte maxVis = 5;
        int[] data = {cursor, itemCount, ids.length, maxVis};
        clampRect(data);
        cursor = data[0];
        itemCount = data[1];
    }

    static void setBufferItems(Vector items, short[] ids, byte count, boolean reset) {
        itemList = items;
        equipItems = ids;
        if (reset) {
            itemCount = 0;
            cursor = 0;
            return;
        }
        byte maxVis = 5;
        int[] data = {cursor, itemCount, ids.length, maxVis};
        clampRect(data);
        cursor = data[0];
        itemCount = data[1];
    }

    private static void drawDivider(int spriteId, int frame, int x, int y, int width, int spacing, int color) {
        ImageCache.drawImage(spriteId, frame, x, y, (byte) 0, (byte) 0, color);
        ImageCache.drawImage(spriteId, frame, x + width, y, (byte) 6, (byte) 1, color);
    }

    private static void drawSubtitle(int x, int y, int width, int height) {
        if (messages != null) {
            drawScrollingList(messages, x + 1, y + 1, 130, 30, 16777215, 10000);
        }
    }

    private static void drawTitleOrText(int x, int y, int width, int height) {
        if (bitmaps[0] != null) {
            drawCharList(bitmaps, x + 1, y + 1, width - 2, height - 2, colorIndex, 10000);
        } else {
            drawScrollingList(messages, x + 1, y + 1, width - 2, height - 2, ImageCache.colorOf('K'), 10000);
        }
    }

    private static void drawTitleBox(int x, int y, int width, int height, int color) {
        if (bitmaps[0] != null) {
            drawCharList(bitmaps, x + 1, y + 1, width - 2, height - 2, color, 10000);
        } else {
            drawScrollingList(messages, x + 1, y + 1, width - 2, height - 2, ImageCache.colorOf('K'), 10000);
        }
    }

    private static void drawSlotsPanel(int x, int y, int baseColor) {
        ImageCache.drawImage(11, 53, x, y, (byte) 0, (byte) 0, 10000);
        ImageCache.drawImage(11, 53, x + 54, y, (byte) 0, (byte) 1, 10000);
        int[][] regions = {{0, 0, 64, 7}, {0, 7, 77, 7}, {0, 14, 62, 5}, {0, 19, 75, 5}};
        for (int i = 0; i < GameData.partyOrder.length; i++) {
            BattleUnit member = GameData.party[GameData.partyOrder[i]];
            ImageCache.drawRegion(11, 17, x + 6, y + 6 + i * 29, GameData.partyOrder[i] * 19, 0, 19, 23, (byte) 0, (byte) 0, 10000);
            ImageCache.drawImage(11, 8, x + 86, y - 4 + cursorIndex * 29, (byte) 0, (byte) 0, 10000);
            ImageCache.drawRegion(11, 16, x + 27, y + 12 + i * 29, 0, 0, 41, 7, (byte) 0, (byte) 0, 10000);
            ImageCache.drawRegion(11, 16, x + 28, y + 13 + i * 29, 0, 14, member.hp * 39 / member.maxHp, 5, (byte) 0, (byte) 0, 10000);
            ImageCache.drawNumber(member.hp, 11, 31, x + 40, y + 14 + i * 29, 10, 1, (byte) 2, 10000);
            ImageCache.drawRegion(11, 16, x + 27, y + 30 + i * 29, 0, 7, 54, 7, (byte) 2, (byte) 0, 10000);
            ImageCache.drawRegion(11, 16, x + 28, y + 29 + i * 29, 0, 19, member.mp * 52 / member.maxMp, 5, (byte) 2, (byte) 0, 10000);
            ImageCache.drawNumber(member.mp, 11, 31, x + 40, y + 25 + i * 29, 10, 1, (byte) 2, 10000);
        }
    }

    private static void drawHeader(int x, int y, int rotation) {
        ImageCache.drawImage(11, 41, x, y, (byte) 0, (byte) 0, 10000);
        ImageCache.drawImage(11, 41, x + 38, y, (byte) 0, (byte) 1, 10000);
        ImageCache.drawImage(11, 56, x + 8, y + 8 + MainCanvas.frameCounter * 20, (byte) 0, (byte) 0, 10000);
        ImageCache.drawImage(11, 8, x + 68, y - 12 + MainCanvas.frameCounter * 20, (byte) 0, (byte) 0, 10000);
        int[][] regions = {{0, 0, 44, 11}, {0, 11, 44, 12}, {0, 22, 44, 13}, {0, 35, 44, 13}};
        ImageCache.drawImagePart(11, 55, x + 16, y + 8, regions[MainCanvas.frameCounter == 0 ? 2 : 0], (byte) 0, (byte) 0, 10000);
        ImageCache.drawImagePart(11, 55, x + 16, y + 28, regions[MainCanvas.frameCounter == 0 ? 1 : 3], (byte) 0, (byte) 0, 10000);
        Object frame = null;
    }
}
