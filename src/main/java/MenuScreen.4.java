import java.util.Vector;

public class MenuScreen {
    static final byte ITEM_KIND_NONE = 2;
    private static int offsetY = 55;
    static byte animTick;
    static int level;
    static int confirmFlag;
    static int slotIndex;
    static int lastListIndex;
    static int counter = 0;
    static int selectedIndex = 0;
    static short damageMultiplier;
    static short[] selectedEntry;
    static short defenseMultiplier;
    static int blinkTimer;
    static int actorIndex = 0;
    static String messages[];
    static String message;
    static String messageDetail;
    static byte caseIndex;
    static byte pageIndex;
    static int stage;
    static int selectedSlot;
    static char[][] helpLines;
    static int offset;
    static byte[] stateBytes;
    static byte[] slotBytes;
    static byte[] typeBytes;
    static short[][] itemTable;
    static byte[] markBytes;
    static byte mode;
    static byte subMode;
    static byte cursor;
    static final byte FOURTH = 4;
    static Vector itemList;
    static short itemIds[];
    static short[] equipItems;
    static byte tab;
    static final byte FIFTH = 5;
    static AssetLoader[] categories;
    static final byte FIRST = 0;


    /**
     * 绘制背包界面
     */
    static void drawItems(int x, int y, int level) {
        // 遍历所有物品以绘制它们
        for (int i = 0; i < itemIds.length; i++) {
            // 检索篮子中基于其索引的元素数据
            short[] elementData = (short[]) itemList.elementAt(itemIds[i]);
            // 获取当前物品的数量
            short amount = elementData[2];
            // 根据元素数据获取元素信息
            Element element = GameData.elements[GameData.indexOf(elementData[1])];
            // 绘制物品网格单元格
            Gfx.drawTileFrame(11, 22, x + 24 + i % 7 * 20, y + 46 + i / 7 * 19, 18, 1, element.flags
                    , 0, (byte) 0, (byte) 0, level);
            // 绘制数量
            Gfx.drawNumber(amount, 11, 18, x + i % 7 * 20 + 41, y + i / 7 * 19 + 64, 11, 1, (byte) 8, level);

            if (i == selectedIndex && MainCanvas.currentState != 32) {
                drawItemTooltip(element, x + 95 - 90, y + 64 + i / 7 * 19, 180, 60, level + 2);
            }


        }

    }

    private static void drawItemTooltip(Element element, int x, int y, int w, int h, int layer) {
        if (!drawPopupStep(x, y, w, h, layer)) return;
        Gfx.drawString(element.label, x + w / 2, y + 3, (byte) 3, 0xFFFFFF, layer);
        char[][] content = Gfx.parseText("#K" + element.description);
        drawCharList(content, x + 10, y + 20, w - 20, h - 20, 8, layer);
    }

    private static void drawSkillPanel(int x, int y, int layer) {
        drawRepeatedGrid(11, 36, x + 24, y + 46, 18, 18, 0, 0, 7, 6, 2, 1, (byte) 0, (byte) 0, layer);
        if (MainCanvas.currentState != 32 && MainCanvas.currentState != 85) {
            drawIconCell(x + 20 + selectedIndex % 7 * 20, y + 44 + selectedIndex % 42 / 7 * 19, layer + 1);
            drawTextPanel(y + 64 + selectedIndex % 42 / 7 * 19, 180, layer + 1);
        }
        drawRunes(x, y, layer);
        drawTurnIndicator(x, y, layer);
        drawFrame2(x, y, layer);
    }

    private static void drawRunes(int x, int y, int level) {
        for (int i = 0; i < itemIds.length; i++) {
            short[] elementData = (short[]) itemList.elementAt(itemIds[i]);
            short t = GameData.indexOf(elementData[1]);
            short amount = elementData[2];
            byte id = GameData.runes[t].iconIndex;
            Gfx.drawImageRegion(11, 10, x + i % 7 * 20 + 26, y + i / 7 * 19 + 48, id % 4 * 14, 0, 14, 14, (byte) 0, (byte) 0, level);
            // 绘制数量
            Gfx.drawNumber(amount, 11, 18, x + i % 7 * 20 + 41, y + i / 7 * 19 + 64, 11, 1, (byte) 8, level);
        }
    }
    private static void drawTextPanel(int y, int w, int layer) {
        if (messages == null) return;
        int x = TileMapView.scrollX + (240 - w) / 2;
        if (!drawPopupStep(x, y, w, (messages.length + 1) / 2 * 17 + 20, layer)) return;
        Gfx.drawString(messages[0], x + 90, y + 3, (byte) 3, 0xFFFFFF, layer);
        Gfx.drawString(messages[1], x + 10, y + 20, (byte) 0, Gfx.color('D'), layer);
        drawScrollingText(messages[2], x + 10, y + 37, w - 20, 17, Gfx.color('K'), layer);
    }

    private static void drawFrame2(int x, int y, int level) {
        for (int i = (byte) 0; i < 7; i++) {
            Gfx.drawImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0, (byte) 0, level);
        }
        Gfx.drawImageRegion(11, 29, x + 168, y + 50, 7, 0, 5, 13, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 29, x + 168, y + 140, 7, 0, 5, 13, (byte) 0, (byte) 2, level);
        Gfx.drawImageRegion(11, 29, x + 167, y + 55 + selectedIndex / 42 * 28, 0, 2, 7, 8, (byte) 0,
                (byte) 0, level);
    }

    private static void drawGrid(int x, int y, int level) {
        for (int i = (byte) 0; i < 42; i++) {
            Gfx.drawImageRegion(11, 36, x + 24 + i % 7 * 20, y + 46 + i / 7 * 19, 0, 0, 18, 18, (byte) 0, (byte) 0, level);
        }
        if (MainCanvas.currentState != 32) {
            drawIconCell(x + 20 + selectedIndex % 7 * 20, y + 44 + selectedIndex % 42 / 7 * 19, level + 1);
        }
        drawPagedItems(x, y, level);
        drawSlotFrame(x, y, level);
        drawTurnIndicator(x, y, level);
    }

    /**
     * 绘制当前页的物品，每页7列6行
     */
    private static void drawPagedItems(int x, int y, int level) {
        if (itemIds == null || itemIds.length < 1) return;

        final int COLUMNS = 7;
        int selection = selectedIndex / (COLUMNS * 6);
        int remaining = itemIds.length - selection * (COLUMNS * 6);
        int count = remaining < COLUMNS * 6 ? (remaining) : (COLUMNS * 6);

        for (int i = (byte) 0; i < count; i++) {
            short[] elementData = (short[]) itemList.elementAt(itemIds[i + selection * (COLUMNS * 6)]);
            short t = GameData.indexOf(elementData[1]);
            byte id = GameData.gems[t].iconIndex;
            short amount = elementData[2];

            Gfx.drawTileFrame(11, 21, x + i % COLUMNS * 20 + 24, y + i / COLUMNS * 19 + 46, 18,
                    1, id, 0, (byte) 0, (byte) 0, level);

            Gfx.drawNumber(amount, 11, 18, x + i % COLUMNS * 20 + 42, y + i / COLUMNS * 19 + 64, 11,
                    1, (byte) 8, level);

            if (selectedIndex == i + selection * (COLUMNS * 6) && MainCanvas.currentState == 47) {
                drawGemTooltip(GameData.gems[t], x + 95 - 90, y + selectedIndex % 42 / COLUMNS * 19 + 64, 180, 40, level + 1);
            }
        }


    }

    private static void drawGemTooltip(Fighter fighter, int x, int y, int w, int h, int layer) {
        if (!drawPopupStep(x, y, w, h, layer)) return;
        Gfx.drawString(fighter.name, x + w / 2, y + 3, (byte) 3, 0xFFFFFF, layer);
        drawScrollingCharText(bitmaps, x + 10, y + 20, w - 20, 17, layer);
    }
    static char[][] bitmaps;

    private static void drawSlotFrame(int x, int y, int level) {
        for (int i = (byte) 0; i < 7; i++) {
            Gfx.drawImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0, (byte) 0, level);
        }
        Gfx.drawImageRegion(11, 29, x + 168, y + 50, 7, 0, 5, 13, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 29, x + 168, y + 140, 7, 0, 5, 13, (byte) 0, (byte) 2, level);
        Gfx.drawImageRegion(11, 29, x + 167, y + 55 + selectedIndex / 42 * 28, 0, 2, 7, 8, (byte) 0,
                (byte) 0, level);
    }
    /**
     * 绘制队伍成员总览
     */

    public static void drawSummary() {
        int widthBg = 180;
        int heightBg = 60;
        int bgX = TileMapView.scrollX + 120 - 90;
        int bgY = TileMapView.scrollY + (320 - heightBg) / 2;
        int i = 10003; // 起始层级

        // 绘制静态背景
        Gfx.fillTranslucentRect(bgX, bgY, widthBg, heightBg, -1442840576, i);

        // 绘制每个英雄详情
        for (int index = 0; index < GameData.partyOrder.length; index++) {
            drawHeroCard(GameData.units[GameData.partyOrder[index]], bgX + index * widthBg / 3, bgY, widthBg / 3, heightBg, i);
        }

        // 绘制当前选中框
        Gfx.drawRect(bgX + lastListIndex * widthBg / 3, bgY, widthBg / 3, heightBg, false, (byte) 0, 0xFF0000, i + 1);
        Gfx.drawRect(bgX + lastListIndex * widthBg / 3 + 1, bgY + 1, widthBg / 3 - 2, heightBg - 2, false, (byte) 0, 0xFF0000, i + 1);
    }
    public static void drawQuantityDialog() {
        int widthBg = 180;
        int heightBg = 60;
        int bgX = TileMapView.scrollX + 120 - 90;
        int bgY = TileMapView.scrollY + (320 - heightBg) / 2;
        int i = 10001;

        Gfx.fillTranslucentRect(bgX, bgY, widthBg, heightBg, -1442840576, i);
        Gfx.drawRect(bgX + (widthBg - heightBg) / 2, bgY + 1, heightBg, heightBg - 2, true, (byte) 0, 0x014461, i);
        Gfx.drawImage(11, 9, bgX + widthBg / 2 - 10, bgY + 35, (byte) 6, (byte) 0, i);
        Gfx.drawImage(11, 9, bgX + widthBg / 2 + 10, bgY + 35, (byte)0, (byte) 1, i);
        Gfx.drawString("数量", bgX + widthBg / 2, bgY + 13, (byte) 3, 0xFFFFFF, i);
        Gfx.drawNumber(damageMultiplier, 11, 19, bgX + widthBg / 2, bgY + 36, 10, 1, (byte) 3, i);
    }

    public static void onQuantityKey2(int keyCode) {
        // 处理按键
        switch (keyCode) {
            case -11:
            case -7:
                damageMultiplier = defenseMultiplier = 1;
                MainCanvas.setState((byte) 82);
                return;
            case -5:
            case -6:
                selectedEntry = (short[]) itemList.elementAt(itemIds[selectedIndex]);
                if (level == 10) {
                    MainCanvas.setState((byte) 79);
                    slotIndex = 2;
                } else {
                    MainCanvas.setState((byte) 86);
                    slotIndex = 1;
                }
                confirmFlag = selectedIndex = 0;
                return;

            case -4:
                damageMultiplier = damageMultiplier == defenseMultiplier ? 1 :
                        (short) (++damageMultiplier);

                break;
            case -3:
                damageMultiplier = damageMultiplier == 1 ? defenseMultiplier :
                        (short) (--damageMultiplier);

                break;
        }
    }
    private static void drawHeroCard(BattleUnit BattleUnit, int x, int y, int w, int h, int level) {
        Gfx.drawRect(x, y, w, h, false, (byte) 0, 0, level);
        Gfx.drawRect(x+3, y+3, w - 6, h - 6, true, (byte) 0, 0x014461, level);
        // 角色名称居中
        Gfx.drawOutlinedString(BattleUnit.name, x + w / 2, y + 3, (byte) 3, 0xAF4A00, 0xFFFFB9, level);
        // 绘制属性条容器
        Gfx.drawImageRegion(11, 23, x + 5, y + 30, 0, 17, 53, 7, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 23, x + 6, y + 31, 0, 0, BattleUnit.hp * 51 / BattleUnit.maxHp, 5, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 23, x + 5, y + 45, 0, 25, 53, 7, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 23, x + 6, y + 46, 0, 6, BattleUnit.mp * 51 / BattleUnit.maxMp, 5, (byte) 0, (byte) 0, level);
        // 文本属性
        Gfx.drawNumber(BattleUnit.hp, 11, 18, x + 28, y + 28, 11, 1, (byte) 6, level);
        Gfx.drawImageRegion(11, 18, x + 30, y + 28, 61, 0, 4, 7, (byte) 0, (byte) 0, level);
        Gfx.drawNumber(BattleUnit.maxHp, 11, 18, x + 35, y + 28, 11, 1, (byte) 0, level);
        Gfx.drawNumber(BattleUnit.mp, 11, 18, x + 28, y + 43, 11, 1, (byte) 6, level);
        Gfx.drawImageRegion(11, 18, x + 30, y + 43, 61, 0, 4, 7, (byte) 0, (byte) 0, level);
        Gfx.drawNumber(BattleUnit.maxMp, 11, 18, x + 35, y + 43, 11, 1, (byte) 0, level);
    }

    /**
     * 绘制总界面
     */
    private static void drawMainScreen(int x, int y, int level) {
        drawTabs(x + 3, y, level);
        drawBagItems(x, y, level);
        drawSelection(x, y, level);
        drawPagedSkills(x, y, level);
       drawBagFrame(x, y, level);
        drawTurnIndicator(x, y, level);

    }

    private static void drawBagItems(int x, int y, int level) {
        if (equipItems == null)
            return;
        // 遍历项目并绘制它们
        for (int i = (byte) 0; i < equipItems.length; i++) {

            short t = GameData.indexOf(((short[]) itemList.elementAt(equipItems[i]))[1]);
            Skill it = GameData.skills[t];

            Gfx.drawTileFrame(
                    11,
                    41, x + 20 + i % 2 * 37, y + i / 2 * 40 + 46, 2, 3, it.flag % 2,
                    it.flag / 2, (byte) 0, (byte) 0, level);
            boolean enter = MainCanvas.currentState != 46 && MainCanvas.currentState != 32 && MainCanvas.currentState != 78;
            if (counter == i && enter) {
                drawDetailPopup(y + i / 2 * 40 + 78, 180, level + 1);
            }

        }

    }


    private static void drawBagFrame(int x, int y, int level) {
        for (int i = (byte) 0; i < 7; i++) {
            Gfx.drawImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0,
                    (byte) 0, level);
        }
        Gfx.drawImageRegion(11, 29, x + 168, y + 50, 7, 0, 5,
                13, (byte) 0, (byte) 0, level);
        Gfx.drawImageRegion(11, 29, x + 168, y + 140, 7, 0, 5,
                13, (byte) 0, (byte) 2, level);
        Gfx.drawImageRegion(11, 29, x + 167, y + 55 + selectedSlot / 24 * 28, 0, 2, 7, 8,
                (byte) 0, (byte) 0, level);
    }


    /**
     * 绘制槽位格子
     */
    private static void drawTabs(int x, int y, int level) {
        for (int i = (byte) 0; i < 6; i++) {
            Gfx.drawImage(11, 34, x + 17 + i % 2 * 37, y + i / 2 * 40 + 46, (byte) 0, (byte) 0, level);
            Gfx.drawRect(x + i % 2 * 37 + 16, y + i / 2 * 40 + 45, 31, 31, false, (byte) 0,
                    0, level);
            // 绘制选中框
            if (counter > -1 && MainCanvas.currentState != 32) {
                Gfx.drawRect(x + counter % 2 * 37 + 15, y + counter / 2 * 40 + 44, 33, 33,
                        false, (byte) 0, 0xFF0000, level + 1);
                Gfx.drawRect(x + counter % 2 * 37 + 16, y + counter / 2 * 40 + 45, 31, 31,
                        false, (byte) 0, 0xFF0000, level + 1);
            }
        }

    }

    private static void drawSelection(int x, int y, int level) {
        drawRepeatedGrid(11, 36, x + 90, y + 45, 18, 18, 0, 0, 4, 6, 1, 1, (byte) 0, (byte) 0, level);
        if (selectedSlot > -1 && MainCanvas.currentState != 32) { // 仅在有选中索引时绘制
            drawIconCell(x + selectedSlot % 4 * 19 + 86, y + selectedSlot % 24 / 4 * 19 + 43, level + 1);
        }
    }

    private static void drawPagedSkills(int x, int y, int level) {
        if (itemIds == null || itemIds.length < 1) return;

        final int COLUMNS = 4;
        int selection = selectedSlot / (COLUMNS * 6);
        int remaining = itemIds.length - selection * (COLUMNS * 6);
        int count = remaining < COLUMNS * 6 ? (remaining) : (COLUMNS * 6);

        for (int i = (byte) 0; i < count; i++) {
            short[] elementData = (short[]) itemList.elementAt(itemIds[i + selection * (COLUMNS * 6)]);
            short t = GameData.indexOf(elementData[1]);
            byte id = GameData.skills[t].flag;
            short amount = elementData[2];

            Gfx.drawTileFrame(11, 22, x + i % COLUMNS * 19 + 91, y + i / COLUMNS * 19 + 46, 18,
                    1, id, 0, (byte) 0, (byte) 0, level);

            boolean isEnter = MainCanvas.currentState != 32 && MainCanvas.currentState != 46 && MainCanvas.currentState != 78;
            if (selectedSlot == i + selection * (COLUMNS * 6) && isEnter) {
                drawTooltip(y + i / COLUMNS * 19 + 63, 180, level +
                        3);
            }
        }


    }

    public static void onMenuKey(int keyCode) {
        int length = GameData.partyOrder.length;
        switch (keyCode) {
            case -11:
            case -7:
                actorIndex = 0;
                MainCanvas.setState((byte) 3);
                System.out.println("set status midmenu");
                return;
            case -6:
            case -5:
                // 切换到选择角色界面
                setItemLines(GameData.units[GameData.partyOrder[actorIndex]].levelEntries[0]);
                MainCanvas.setState((byte) 64);
                MenuScreen.showHint(64);
                break;
            case -4:
                // 选择下一个角色
                actorIndex = actorIndex == length - 1 ? length - 1 : ++actorIndex;
                break;
            case -3:
                // 选择上一个角色
                actorIndex = actorIndex == 0 ? 0 : --actorIndex;
                break;
        }
    }

    public static void onUpgradeKey(int keyCode) {
        int elementCount = 1; // 元素数量
        int elementsPerRow = 5; // 每行的元素数量
        int rows = 3; // 行数
        switch (keyCode) {

            case -11:
            case -7:
                selectedIndex = 0;
                messages = null;
                if (MainCanvas.currentState == 64) {
                    MainCanvas.setState((byte) 65);
                    MenuScreen.showHint(65);
                    return;
                }
                animTick = 8;
                GameData.scene.switchTo((byte) 10, animTick);
                confirmFlag = 0;
                actorIndex = 0;
                return;
            case -6:
            case -5:
                BattleUnit BattleUnit = GameData.units[GameData.partyOrder[actorIndex]];
                ItemData skill = BattleUnit.levelEntries[selectedIndex];
                boolean isLocked = skill.currentLevel < skill.maxLevel;
                if (!isLocked) {
                    message = "";
                    messageDetail = "该技能已到达最高级！";
                    MainCanvas.setState(MainCanvas.currentState == 69 ? (byte) 77 : 43);
                    break;
                }
                MainCanvas.setState(MainCanvas.currentState == 64 ? (byte) 69 : 89);
                break;
            case -4:
                // 选择下一个
                selectedIndex = selectedIndex == elementsPerRow * rows * elementCount - 1 ? 0 : ++selectedIndex;

                break;
            case -3:
                // 选择上一个
                selectedIndex = selectedIndex == 0 ? elementsPerRow * rows * elementCount - 1 : --selectedIndex;
                break;
            case (-1):
                selectedIndex = selectedIndex < elementsPerRow ? selectedIndex + elementsPerRow * (rows * elementCount - 1) :
                        selectedIndex - elementsPerRow;
                break;
            case (-2):
                selectedIndex = elementsPerRow * rows * elementCount - 1 - selectedIndex < elementsPerRow ?
                        selectedIndex % elementsPerRow : selectedIndex + elementsPerRow;
                break;
            case 42: // 星号键
                MainCanvas.setState((byte) 81);
                caseIndex = pageIndex = 0;
                showTutorialPage(caseIndex, pageIndex);
                break;
        }

        setItemLines(GameData.units[GameData.partyOrder[actorIndex]].levelEntries[selectedIndex]);


    }

    public static void onConfirmKey(int keyCode) {

        BattleUnit BattleUnit = GameData.units[GameData.partyOrder[actorIndex]];
        ItemData skill = BattleUnit.levelEntries[selectedIndex];
        switch (keyCode) {

            case -11:
            case -7:
                if (MainCanvas.currentState == 69) {
                    MainCanvas.setState((byte) 64);
                } else {
                    MainCanvas.setState((byte) 81);
                }
                return;
        case -6:
        case -5:
                upgradeSkill(BattleUnit, skill);
                if (MainCanvas.currentState == 69) {
                    MainCanvas.setState((byte) 77);
                } else {
                    MainCanvas.setState((byte) 43);
                }

            break;
        }

    }

    static void upgradeSkill(BattleUnit BattleUnit, ItemData skill) {
        boolean hasPre = skill.prerequisite != 99;
        ItemData pre = GameData.skillData[hasPre ? skill.prerequisite : selectedIndex];
        byte preLv = pre.currentLevel;
        boolean preReq = hasPre ? preLv >= pre.maxLevel : true;
        boolean isLocked = skill.currentLevel < skill.maxLevel;
        boolean isPoint = BattleUnit.levelBonus >= skill.cost;
        boolean success = preReq && isLocked && isPoint;
        if (!preReq) {
            message = "";
            messageDetail = "需要：" + pre.name + 
                            pre.maxLevel + "级";
        } else if (!isLocked) {
            message = "";
            messageDetail = "该技能已到达最高级！";
        } else if (!isPoint) {
            message = "";
            messageDetail = "天赋不足！";
        } else {
            message = "";
            messageDetail = "升级成功！";

            BattleUnit.levelBonus -= skill.cost;
            skill.currentLevel++;

            GameData.refreshUnit(BattleUnit);
            blinkTimer = 50;

        }
    }

    public static void onCancelKey2(int keyCode) {

        switch (keyCode) {

            case -11:
            case -7:

                if (MainCanvas.currentState == 43) {
                    MainCanvas.setState((byte) 81);
                } else {
                    MainCanvas.setState((byte) 64);
                }
                break;
        }
    }

    public static void onTabKey(int keyCode)
    {
        int length = categories.length;
        int p = 4;
        int pageCount = length % p == 0 ? length / p : length / p + 1;
        switch (keyCode) {

            case -11:
            case -7:
                // 返回逻辑
                slotIndex = 0;
                selectedIndex = 0;
                bitmaps = new char[2][];
                if (MainCanvas.currentState == 66) {
                    MainCanvas.setState((byte) 3);
                } else {
                    confirmFlag = 0;
                    MainCanvas.setState((byte) 8);
                }
                return;

            case -2: // 下翻
                selectedIndex = selectedIndex == -1 + length
                        ? 0
                        : ++selectedIndex;
                break;
            case -1: // 上翻
                selectedIndex = selectedIndex == 0
                        ? -1 + length
                        : --selectedIndex;
                break;
            case -4:
            case -3: // 切换分类
                selectedIndex = 0;
                slotIndex = slotIndex == 0 ? 1 : 0;
                categories = AssetLoader.loadGroup(slotIndex == 0 ? 0 : 1);
                break;

        }
        fillSlotHelp();

        showHint(66);

    }
    public static void onItemKey2(int keyCode) {
        int length = GameData.partyOrder.length;
        switch (keyCode) {
            case -11:
            case -7:
                actorIndex = 0;
                MainCanvas.setState((byte) 3);
                return;

        case -6:
        case -5:
                // 切换到选择槽位界面
                selectedIndex = 0;
                showMemberSlot(selectedIndex);
                helpLines = new char[2][];
                MainCanvas.setState((byte) 33);
                break;
            case -4:
                // 选择下一个角色
                actorIndex = actorIndex == length - 1 ? length - 1 : ++actorIndex;
                System.out.println(actorIndex);
                break;
            case -3:
                // 选择上一个角色
                actorIndex = actorIndex == 0 ? 0 : --actorIndex;
                System.out.println(actorIndex);
                break;
        }
    }

}
