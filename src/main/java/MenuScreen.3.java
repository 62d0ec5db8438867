import java.util.Vector;

public class MenuScreen {
    static final int NULL_MARGIN = 170;
    private static int offsetX = 25;	// 弹出框相对画面左上角的 x 偏移
    private static int offsetY = 55;	// 弹出框相对画面左上角的 y 偏移
    static int selectedIndex;
    static int actorIndex;		// 第几个角色，从左到右
    static int slotIndex;
    static int level;
    static int pendingAction;
    static int buttonIndex;
    static byte animTick;
    static int blinkTimer;		// 闪烁计时，大于 0 时每帧减一
    static String message;		// 主消息
    static String messageDetail;	// 内容详细
    static int counter;
    static int byteCount;
    static char[][] helpLines;
    static byte colorIndex;
    static byte[] bufferB;
    static short[][] itemSlots2;
    static boolean animating;
    static int newCount;
    static byte pillKind;
    static byte[] bufferC;
    static Vector itemList;
    static short[] itemIds;
    static short[] equipItems;
    static short[] cache;
    static String[] messages;
    static char[][] bitmaps;
    static int sectIndexE;
    static final byte BAR_HEIGHT = 20;
    static byte lastKey;
    static final byte MAX_INDEX = 5;
    static byte lastIndexAlt;
    static String[][] tutorialTexts;

    private static void drawInfoPanel(BattleUnit state, int arg0, int arg1, int arg2) {
	ImageCache.drawFrame(11, 46, arg0 + 133, arg1 + 47, 1, 2, 0, 0, (byte) 4, (byte) 0, arg2);
	ImageCache.drawString("天赋：" + state.levelBonus, arg0 + 130, arg1 + 46, (byte) 4, 16777215, arg2);
	ImageCache.drawRect(arg0 + 18, arg1 + 58, 155, 88, true, (byte) 0, 8686746, arg2);
	drawRepeatedGrid(11, 45, arg0 + 26, arg1 + 66, 27, 20, 0, 0, 4, 3, 0, 6, (byte) 0, (byte) 0, arg2);
	drawRepeatedGrid(11, 45, arg0 + 134, arg1 + 66, 20, 20, 0, 20, 1, 3, 0, 6, (byte) 0, (byte) 0, arg2);
	if (MainCanvas.currentState != 65) {
	    // 选中格的双层边框
	    ImageCache.drawRect(arg0 + selectedIndex % 5 * 27 + 26, arg1 + selectedIndex / 5 * 26 + 66, 19, 19, false, (byte) 0, 16753152, arg2);
	    ImageCache.drawRect(arg0 + selectedIndex % 5 * 27 + 27, arg1 + selectedIndex / 5 * 26 + 67, 17, 17, false, (byte) 0, 16773120, arg2);
	    drawScrollingList(messages, arg0 + 25, arg1 + 155, 145, 30, 16777215, arg2 + 1);
	}
    }

    static void drawActionPanel(int arg0, int arg1, int arg2) {
	switch (lastIndexAlt) {
	    case 0:
		drawPulsingFrame(arg0 + 133, arg1 + 44, 80, 25, 3, arg2);
		break;
	    case 2:
	    case 3:
	    case 4:
		drawRoundedFrame(arg0 + 20, arg1 + 26 * (lastIndexAlt - 2) + 60, 140, 30, 2, arg2);
		break;
	    case 5:
		if (MainCanvas.tickCounter % 10 == 0) {
		    selectedIndex = ++selectedIndex % 5;
		    setItemLines(GameData.talentInfos[selectedIndex + actorIndex * 15]);
		}
		break;
	    case 6:
		selectedIndex = 1;
		setItemLines(GameData.talentInfos[selectedIndex + actorIndex * 15]);
		drawRoundedFrame(arg0 + 153, arg1 + 65, 20, 70, 2, arg2);
		break;
	    default:
		break;
	}
    }

    private static void drawTalentLevels(BattleUnit state, int arg0, int arg1, int arg2) {
	int length = state.talents.length;
	for (int i = 0; i < length; i++) {
	    boolean learned = state.talents[i].rank > 0;
	    ImageCache.drawFrame(11, 42, arg0 + i % 5 * 27 + 28, arg1 + i / 5 * 26 + 68, 2, 4, learned ? 0 : 1,
		    state.talents[i].icon, (byte) 0, (byte) 0, arg2);
	}
	byte rank = state.talents[selectedIndex].rank;
	byte maxRank = state.talents[selectedIndex].maxRank;
	if (MainCanvas.currentState != 65) {
	    for (int i = 0; i < maxRank; i++) {
		ImageCache.drawRegion(11, 52, arg0 + 159, arg1 + i * 13 + 70, 0, rank > i ? 50 - (maxRank - i) * 10 : 50, 10, 10,
			(byte) 0, (byte) 0, arg2);
	    }
	    // 最高一级闪烁
	    if (rank > 0) {
		ImageCache.drawRegion(11, 52, arg0 + 159, arg1 + (rank - 1) * 13 + 70, 0,
			blinkTimer % 10 < 5 ? 50 - (maxRank - rank + 1) * 10 : 50, 10, 10, (byte) 0, (byte) 0, arg2);
	    }
	    if (blinkTimer > 0) {
		blinkTimer--;
	    }
	}
    }

    public static void drawUpgradeConfirm() {
	ItemData[] infos = GameData.getTalentInfos(actorIndex);
	int x = TileMapView.scrollX + offsetX;
	int y = TileMapView.scrollY + offsetY;
	String text = "升级所需天赋 " + infos[selectedIndex].requiredTalent;
	int width = text.length() * 20 + 4;
	ImageCache.drawBox(x + 95 - width / 2, y + 105 - 32, width, 64, ImageCache.colorOf('X'), -872208585, 10000);
	ImageCache.drawString(text, x + 95, y + 105 - 20, (byte) 4, 16777215, 10000);
	ImageCache.drawString("是否升级？", x + 95, y + 105, (byte) 4, 16777215, 10000);
	ImageCache.drawString("是", x + 95 - (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
	ImageCache.drawString("否", x + 95 + (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
    }

    public static void drawMessageBox() {
	int x = TileMapView.scrollX + offsetX;
	int y = TileMapView.scrollY + offsetY;
	int width = Math.max(message.length(), messageDetail.length()) * 20 + 4;
	ImageCache.drawBox(x + 95 - width / 2, y + 105 - 32, width, 64, ImageCache.colorOf('X'), -872208585, 10000);
	ImageCache.drawString(message, x + 95, y + 105 - 20, (byte) 4, 16777215, 10000);
	ImageCache.drawString(messageDetail, x + 95, y + 105, (byte) 4, 16777215, 10000);
	ImageCache.drawString("返回", x + 95 + (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
    }

    private static void drawMainScreen(int arg0, int arg1, int arg2) {
	ImageCache.drawPanel(arg0 + 95 - 82, arg1 + 34, 164, 117, 0, ImageCache.colorOf('Z'), arg2);
	drawNavArrows(arg0, arg1, 0, 0, arg2);
	drawBottomBar(arg0, arg1, arg2);
	drawPageArrows(arg0, arg1, arg2);
	drawSidebarTicks(arg0, arg1, arg2);
	drawUnitList(arg0, arg1 - 5, arg2);
    }

    private static void drawUnitList(int arg0, int arg1, int arg2) {
	drawRepeatedGrid(11, 36, arg0 + 27, arg1 + 45, 18, 18, 0, 0, 1, 5, 0, 4, (byte) 0, (byte) 0, arg2);
	drawRepeatedGrid(11, 43, arg0 + 52, arg1 + 45, 107, 20, 0, 20, 1, 5, 0, 2, (byte) 0, (byte) 0, arg2);
	BattleUnit state = GameData.units[GameData.party[actorIndex]];
	int perPage = 5;
	int len = state.ownedItems.length;
	for (int i = 0; i < perPage; i++) {
	    boolean b = selectedIndex % perPage == i && MainCanvas.currentState != 63;//是否选中
	    int j = i + selectedIndex / perPage * perPage;
	    if (i < len - selectedIndex / perPage * perPage) {
		ImageCache.drawFrame(11, 42, arg0 + 28, arg1 + i * 22 + 46, 2, 4, 0, state.ownedItems[j].iconFrame, (byte) 0, (byte) 0, arg2);
	    }
	    ImageCache.drawString(i < len - selectedIndex / 5 * 5 ? state.ownedItems[j].name : "????", arg0 + 106,
		    arg1 + i % 5 * 22 + 46, (byte) 3, b ? 16777215 : 0, arg2 + 1);
	}
	if (MainCanvas.currentState != 63) {
	    ImageCache.drawRect(arg0 + 27, arg1 + 45 + selectedIndex % 5 * 22, 17, 17, false, (byte) 0, 16753152, arg2);
	    ImageCache.drawRect(arg0 + 28, arg1 + 46 + selectedIndex % 5 * 22, 15, 15, false, (byte) 0, 16773120, arg2);
	    ImageCache.drawFrame(11, 43, arg0 + 52, arg1 + selectedIndex % 5 * 22 + 45, 1, 2, 0, 0, (byte) 0, (byte) 0, arg2);
	    drawCharList(bitmaps, arg0 + 25, arg1 + 160, 145, 30, colorIndex, arg2);
	}
    }

    private static void drawSidebarTicks(int arg0, int arg1, int arg2) {
	for (int i = 0; i < 5; i++) {
	    ImageCache.drawRegion(11, 29, 164 + arg0, 64 + i * 12 + arg1, 7, 1, 5, 12, (byte) 0, (byte) 0, arg2);
	}
	ImageCache.drawRegion(11, 29, 164 + arg0, 52 + arg1, 7, 0, 5, 13, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 29, 164 + arg0, 121 + arg1, 7, 0, 5, 13, (byte) 0, (byte) 2, arg2);
	ImageCache.drawRegion(11, 29, 163 + arg0, 57 + (selectedIndex / 5) * 65 + arg1, 0, 2, 7, 8, (byte) 0, (byte) 0, arg2);
    }

    private static void drawDetailPanel(int arg0, int arg1, int arg2) {
	BattleUnit unit = GameData.units[GameData.party[actorIndex]];
	drawBottomBar(arg0, arg1, arg2);
	drawPageArrows(arg0, arg1, arg2 + 1);
	drawStatBars(unit, arg0, arg1, arg2);
	drawStatsPanel(unit, arg0, arg1, arg2);
	drawStatValues(unit, arg0, arg1, arg2);
	drawEquipSlots(unit, arg0, arg1 + 15, arg2);
	drawTurnIndicator(arg0, arg1, arg2);
	drawUnitIcon(arg0 + 51, arg1 + 85, arg2 + 1);
	drawNavArrows(arg0, arg1, 0, 0, 10000);
    }

    static void drawUnitIcon(int arg0, int arg1, int arg2) {
	int si = MainCanvas.tickCounter / 5 % 2;
	byte type = GameData.units[GameData.party[actorIndex]].unitType;
	ImageCache.drawSprite(10, type, GameDataLoader.spriteFrameData[type], GameDataLoader.spriteFrames[type], arg0, arg1, si, false, (byte) 2, arg2);
    }

    public static void drawStatsPanel(BattleUnit state, int arg0, int arg1, int arg2) {
	ImageCache.drawRect(arg0 + 37, arg1 + 42, 47, 46, false, (byte) 0, 83041, arg2);
	ImageCache.drawRect(arg0 + 38, arg1 + 43, 45, 44, false, (byte) 0, 12579831, arg2);
	ImageCache.drawRect(arg0 + 39, arg1 + 44, 44, 43, true, (byte) 0, 0, arg2);

	// 五个格子的位置
	byte[][] offsets = new byte[][] {
		{24, 52},
		{52, 32},
		{78, 52},
		{71, 78},
		{31, 78}
	};
	for (int i = 0; i < 5; i++) {
	    ImageCache.drawFrame(11, 16, arg0 + offsets[i][0], arg1 + offsets[i][1], 5, 1, i, 0, (byte) 0, (byte) 0, arg2);
	    if (state.skills[i] != null) {
		boolean rare = i == 3;
		byte iconIdx = GameData.itemDefs[state.skills[i][0]].iconIndex;
		ImageCache.drawFrame(11, rare ? 37 : 22, arg0 + offsets[i][0] + 1, arg1 + offsets[i][1] + 1, rare ? 6 : 18, 1, iconIdx, 0,
			(byte) 0, (byte) 0, arg2);
	    }
	}

	if (MainCanvas.currentState != 31) {
	    drawIconCell(arg0 + offsets[slotIndex][0] - 3, arg1 + offsets[slotIndex][1] - 2, arg2 + 2);
	    if (MainCanvas.currentState != 38) {
		drawScrollingList(messages, TileMapView.scrollX + 48, TileMapView.scrollY + 210, 143, 30, 16777215, arg2 + 1);
	    }
	}
    }

    private static void drawTurnIndicator(int arg0, int arg1, int arg2) {
	switch (MainCanvas.currentState) {
	    case 39:
		ImageCache.drawFrame(11, 31, arg0 + 95, arg1 + 105, 2, 1, (buttonIndex + 1) % 2, 0, (byte) 4, (byte) 0, arg2 + 1);
		ImageCache.fillAlphaRect(arg0 + 95 - 90, arg1 + 105 - 25, 180, 50, 0x7F000000, arg2);//底阴影（透明黑）
		break;
	    case 46:
		ImageCache.drawFrame(11, 40, arg0 + 95, arg1 + 105, 2, 1, buttonIndex, 0, (byte) 4, (byte) 0, arg2 + 1);
		ImageCache.fillAlphaRect(arg0 + 95 - 90, arg1 + 105 - 25, 180, 50, 0x7F000000, arg2);
		break;
	    case 48:
	    case 50:
		ImageCache.drawFrame(11, 32, arg0 + 95, arg1 + 105, 2, 1, buttonIndex, 0, (byte) 4, (byte) 0, arg2 + 1);
		ImageCache.fillAlphaRect(arg0 + 95 - 90, arg1 + 105 - 25, 180, 50, 0x7F000000, arg2);
		break;
	    default:
		break;
	}
    }

    private static void drawPageArrows(int arg0, int arg1, int arg2) {
	int count = GameData.party.length;
	BattleUnit state = GameData.units[GameData.party[actorIndex]];
	arg2 = arg2 + 1;
	ImageCache.drawFrame(11, 20, arg0 + 190 - 35 + actorIndex * 11, 28 + arg1, 3, 1, state.unitType, 0, (byte) 8, (byte) 0, arg2);
	ImageCache.drawFrame(11, 44, arg0 + 190 - 80 + actorIndex * 11, 27 + arg1, 3, 1, state.unitType, 0, (byte) 8, (byte) 0, arg2);
	// 前面还有角色
	if (actorIndex != 0) {
	    ImageCache.drawRegion(11, 5, arg0 + 88 + 11 * actorIndex, 26 + arg1, 0, 0, actorIndex > 1 ? 23 : 12, 16, (byte) 8, (byte) 1, arg2);
	    ImageCache.drawImage(11, 9, arg0 + 90 + 11 * actorIndex, 14 + arg1, (byte) 6, (byte) 0, arg2);
	}
	// 后面还有角色
	if (count - actorIndex > 1) {
	    ImageCache.drawRegion(11, 5, arg0 + 190 - 35 + 11 * actorIndex, 26 + arg1, 0, 0, count - actorIndex > 2 ? 23 : 12, 16, (byte) 2, (byte) 0, arg2);
	    ImageCache.drawImage(11, 9, arg0 + 190 - 37 + 11 * actorIndex, 13 + arg1, (byte) 0, (byte) 1, arg2);
	}
    }

    private static void drawStatBars(BattleUnit unit, int arg0, int arg1, int arg2) {
	ImageCache.drawImage(11, 24, 16 + arg0, 104 + arg1, (byte) 0, (byte) 0, arg2);
	arg0 += 33;
	arg1 += 6;
	ImageCache.drawRegion(11, 23, arg0, arg1 + 101, 0, 17, 51 + 2, 3 + 4, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 23, arg0 + 1, arg1 + 102, 0, 0, unit.hp * 51 / unit.maxHp, 3 + 2, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 23, arg0, arg1 + 116, 0, 25, 51 + 2, 3 + 4, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 23, arg0 + 1, arg1 + 117, 0, 6, unit.mp * 51 / unit.maxMp, 3 + 2, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 23, arg0, arg1 + 132, 0, 33, 77 + 2, 3 + 3, (byte) 0, (byte) 0, arg2);
	ImageCache.drawRegion(11, 23, arg0 + 1, arg1 + 133, 0, 12, unit.exp * 77 / unit.expNeeded, 3 + 1, (byte) 0, (byte) 0, arg2);
    }

    private static void drawStatValues(BattleUnit unit, int arg0, int arg1, int arg2) {
	ImageCache.drawNumber(unit.hp, 11, 18, 60 + arg0, 102 + arg1, 11, 1, (byte) 6, arg2);
	ImageCache.drawRegion(11, 18, 62 + arg0, 102 + arg1, 61, 0, 4, 7, (byte) 0, (byte) 0, arg2);
	ImageCache.drawNumber(unit.maxHp, 11, 18, 67 + arg0, 102 + arg1, 11, 1, (byte) 0, arg2);
	ImageCache.drawNumber(unit.mp, 11, 18, 60 + arg0, 117 + arg1, 11, 1, (byte) 6, arg2);
	ImageCache.drawRegion(11, 18, 62 + arg0, 117 + arg1, 61, 0, 4, 7, (byte) 0, (byte) 0, arg2);
	ImageCache.drawNumber(unit.maxMp, 11, 18, 67 + arg0, 117 + arg1, 11, 1, (byte) 0, arg2);
	ImageCache.drawNumber(unit.exp, 11, 18, 59 + arg0, 133 + arg1, 11, 1, (byte) 6, arg2);
	ImageCache.drawRegion(11, 18, 61 + arg0, 133 + arg1, 61, 0, 4, 7, (byte) 0, (byte) 0, arg2);
	ImageCache.drawNumber(unit.expNeeded, 11, 18, 66 + arg0, 133 + arg1, 11, 1, (byte) 0, arg2);
    }

    private static void drawEquipSlots(BattleUnit state, int arg0, int arg1, int arg2) {
	ImageCache.drawImage(11, 25, arg0 + 112, arg1 + 30, (byte) 0, (byte) 0, arg2);
	ImageCache.drawNumber(state.level, 11, 19, arg0 + 160, arg1 + 33, 10, 1, (byte) 3, arg2);
	short[] temp = new short[] {
	    state.attack,
	    state.defense,
	    (short) state.luck,
	    (short) state.magic
	};

	for (int i = 1; i < 5; i++) {
	    ImageCache.drawImage(11, 26, arg0 + 144, arg1 + 35 + i * 17, (byte) 0, (byte) 0, arg2);
	    ImageCache.drawNumber(temp[i - 1], 11, 17, arg0 + 160, arg1 + 38 + i * 17, 10, 1, (byte) 3, arg2);
	}
    }

    private static void drawBottomBar(int arg0, int arg1, int arg2) {
	if (MainCanvas.currentState != 38) {
	    ImageCache.drawRect(arg0 + 95 - 75, arg1 + 210 - 22, 150, 36, true, (byte) 2, 0, arg2);
	    if (helpLines[0] != null) {
		drawCharList(helpLines, arg0 + 95 - 70, arg1 + 210 - 58, 145, 33, 7, arg2);
	    }
	} else {
	    drawInventoryGrid(arg0, arg1, arg2);
	    drawItemList(arg0, arg1, arg2);
	}
    }

    private static void drawInventoryGrid(int arg0, int arg1, int arg2) {
	ImageCache.drawFrame(11, 30, arg0 + 13, arg1 + 210 - 25, 5, 1, slotIndex, 0, (byte) 2, (byte) 0, arg2);
	for (int i = 0; i < 14; i++) { //道具格子
	    ImageCache.drawRect(arg0 + i % 7 * 19 + 31, arg1 + i / 7 * 18 + 151, 17, 17, false, (byte) 0, 12579831, arg2);
	    ImageCache.drawRect(arg0 + i % 7 * 19 + 32, arg1 + i / 7 * 18 + 152, 16, 16, true, (byte) 0, 83041, arg2);
	}
	drawIconCell(arg0 + selectedIndex % 7 * 19 + 27, arg1 + selectedIndex % 14 / 7 * 18 + 149, arg2 + 1);//选中的道具
	ImageCache.drawRegion(11, 29, arg0 + 190 - 15, arg1 + 210 - 40, 7, 0, 5, 13, (byte) 8, (byte) 0, arg2);//滚动条背景
	ImageCache.drawRegion(11, 29, arg0 + 190 - 15, arg1 + 210 - 40, 7, 0, 5, 13, (byte) 6, (byte) 2, arg2);//滚动条背景
	ImageCache.drawRegion(11, 29, arg0 + 190 - 14, arg1 + 210 - 51 + selectedIndex / 14 * 15, 0, 2, 7, 8, (byte) 6, (byte) 0, arg2);//滚动条指针
    }

    private static void drawItemList(int arg0, int arg1, int arg2) {
	int step = selectedIndex / 14;
	int limit = 14;
	boolean flag = slotIndex == 3;
	short[] source = flag ? equipItems : itemIds;
	int length = source.length;
	for (int i = 0; i < limit; i++) {
	    int offset = i + step * limit;
	    if (offset < length) {
		short[] entry = (short[]) itemList.elementAt(source[offset]);
		short itemCode = GameData.itemDefIndex(entry[1]);
		byte si = GameData.itemDefs[itemCode].iconIndex;//道具贴图
		short n = entry[2];//数量
		ImageCache.drawFrame(11, flag ? 37 : 22, arg0 + i % 7 * 19 + 31, arg1 + i / 7 * 18 + 151, flag ? 6 : 18, 1, si, 0, (byte) 0, (byte) 0, arg2);
		ImageCache.drawNumber(n, 11, 18, arg0 + i % 7 * 19 + 48, arg1 + i / 7 * 18 + 168, 11, 1, (byte) 8, arg2);
	    }
	}
	if (flag) {
	    drawDetailPopup(arg1 + selectedIndex / 7 * 40 + 169, 180, arg2 + 3);
	} else {
	    drawTooltip(arg1 + selectedIndex / 7 * 18 + 169, 180, arg2 + 3);
	}
    }

    // 左右两个翻页箭头，arg2/arg3 小于 0 时不画对应一侧
    private static void drawNavArrows(int arg0, int arg1, int arg2, int arg3, int arg4) {
	if (arg2 > -1) {
	    ImageCache.drawFrame(11, 11, arg0 + 9, arg1 + 210 - 4, 2, 2, 0, pendingAction == 0 ? 0 : 1, (byte) 2, (byte) 0, arg4);
	}
	if (arg3 > -1) {
	    ImageCache.drawFrame(11, 11, arg0 + 190 - 9, arg1 + 210 - 4, 2, 2, 1, pendingAction == 1 ? 0 : 1, (byte) 8, (byte) 0, arg4);
	}
    }

    private static void drawNavArrowsSmall(int arg0, int arg1, int arg2, int arg3, int arg4) {
	if (arg2 > -1) {
	    ImageCache.drawFrame(11, 11, arg0 + 9, arg1 + 174 - 4, 2, 2, 0, pendingAction == 0 ? 0 : 1, (byte) 2, (byte) 0, arg4);
	}
	if (arg3 > -1) {
	    ImageCache.drawFrame(11, 11, arg0 + 160 - 9, arg1 + 174 - 4, 2, 2, 1, pendingAction == 1 ? 0 : 1, (byte) 8, (byte) 0, arg4);
	}
    }

    private static void drawTabbedPage(int arg0, int arg1, int arg2) {
	ImageCache.drawPanel(arg0 + 95 - 82, arg1 + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
	drawNavArrows(arg0, arg1, 0, 0, 10000);
	// 三个页签，当前页签画成展开状态
	for (int i = 0; i < 3; i++) {
	    if (slotIndex == i) {
		ImageCache.drawRegion(11, 33, arg0 + 30 * i + 58, arg1 + 27, i * 29 + (i == 2 ? 29 : 0), 0, 29, 22, (byte) 2, (byte) 0,
			arg2 + 101);
	    } else {
		ImageCache.drawRegion(11, 33, arg0 + 30 * i + 58, arg1 + 26, i * 29 + (i == 2 ? 29 : 0), 22, 29, 15, (byte) 2, (byte) 0,
			arg2 + 101);
	    }
	}
	switch (slotIndex) {
	    case 0:
		drawFirstTab(arg0, arg1, arg2);
		break;
	    case 1:
		drawSecondTab(arg0, arg1, arg2);
		break;
	    case 2:
		drawThirdTab(arg0, arg1, arg2);
		break;
	    default:
		break;
	}
	drawMoney(arg0, arg1, 10000);
    }

    private static void drawMoney(int arg0, int arg1, int arg2) {
	ImageCache.drawRect(arg0 + 95 - 33, arg1 + 165, 70, 15, true, (byte) 0, 83041, arg2);
	ImageCache.drawImage(11, 39, arg0 + 95 - 10, arg1 + 178, (byte) 8, (byte) 0, arg2);
	ImageCache.drawNumber(GameData.money, 11, 18, arg0 + 95 - 5, arg1 + 177, 11, 1, (byte) 2, arg2);
    }

    private static void drawThirdTab(int arg0, int arg1, int arg2) {
	drawRepeatedGrid(11, 36, arg0 + 24, arg1 + 46, 18, 18, 0, 0, 7, 6, 2, 1, (byte) 0, (byte) 0, arg2);
	drawGridItems(arg0, arg1, arg2);
	if (MainCanvas.currentState != 32) {
	    drawIconCell(arg0 + 20 + selectedIndex % 7 * 20, arg1 + 44 + selectedIndex % 42 / 7 * 19, arg2 + 1);
	}
	drawTurnIndicator(arg0, arg1, arg2);
	drawGridFooter(arg0, arg1, arg2);
    }
}
