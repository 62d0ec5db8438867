import java.util.Vector;

public class MenuScreen {
    final static byte MAGIC_STATE = 3;
    private static int originX = 25;
    private static int originY = 55;
    static int selectedIndex;
    static int envIndex;
    static int lastListIndex;
    static int itemNum;
    static int confirmFlag;
    static int level;
    static int choiceIndex;
    static String[] itemNames;
    static String[] attrNames;
    static String[] confirmTexts;
    static byte menuMode;
    static short menuValue;
    static int[] itemCounts;
    static int orderIndex;
    static int bestRank;
    static byte lastRowIndex;
    static byte lastColIndex;
    static byte excId;
    static byte quotesText;
    static byte[] slotFlags;
    static byte[] slotLevels;
    static short[][] skillTable;
    static Vector itemList;
    static short[] itemIds;
    static short[] equipItems;
    static String[] messages;
    static byte menuType;
    static byte undoCounter;
    static int cursorPos;
    static int fuelTimer;
    final static byte MAX_HISTORY = 5;

    public static void handlePurchaseKey(int keyCode) {
        int itemCount = 9;
        switch (keyCode) {
            case -11:
            case -7:
                if (GameCanvas.currentState == 68) {
                    GameCanvas.setState((byte)3);
                    confirmFlag = 5;
                } else {
                    GameData.menu.open((byte)10, (byte)8);
                }
                selectedIndex = 0;
                return;
            case -6:
            case -5:
                switch (selectedIndex) {
                    case 0:
                        GameCanvas.setState((byte)12);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        byte[] shopItems = new byte[]{2, 7, 1, 4};
                        if (Progress.flags[15] != 1) {
                            GameCanvas.loadFrames(new String[]{"该功能暂未开启"});
                            return;
                        }
                        // 检查全满级
                        if (selectedIndex == 2) {
                            boolean allMaxed = true;
                            for (int index = 0; index < GameData.partyIds.length; ++index) {
                                if (GameData.units[GameData.partyIds[index]].level < 70)
                                    allMaxed = false;
                            }
                            if (allMaxed) {
                                GameCanvas.loadFrames(new String[]{"全部人物满级,无需购买！"});
                                return;
                            }
                        }
                        if (selectedIndex == 4 && Talents.allMaxed()) {
                            GameCanvas.loadFrames(new String[]{"所有天赋已升至顶级,无需购买！"});
                            return;
                        }
                        if (Shop.canBuy(shopItems[selectedIndex - 1])) {
                            GameCanvas.midlet.billing.purchase(shopItems[selectedIndex - 1]);
                            break;
                        } else {
                            GameCanvas.loadFrames(new String[]{"该功能无需重复购买"});
                            break;
                        }
                    case 5:
                        if (Progress.flags[21] == 0) {
                            GameCanvas.loadFrames(new String[]{"功能暂未开启！"});
                            return;
                        }
                        if (Shop.canBuy(3)) {
                            GameCanvas.midlet.billing.purchase(3);
                            break;
                        } else {
                            GameCanvas.loadFrames(new String[]{"该功能无需重复购买"});
                            break;
                        }
                    case 6:
                        GameCanvas.setState((byte)5);
                        break;
                    case 7:
                        GameCanvas.setState((byte)4);
                        break;
                    case 8:
                        GameCanvas.setState((byte)18);
                        return;
                }
                selectedIndex = 0;
                break;
            default:
                break;
            case -2:
                if (selectedIndex == itemCount - 1) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
                break;
            case -1:
                if (selectedIndex == 0) {
                    selectedIndex = itemCount - 1;
                } else {
                    --selectedIndex;
                }
        }

    }

    public static void handleRemoveKey(int keyCode) {
        switch (keyCode) {
            case -11:
            case -7:
                choiceIndex = 0;
                GameCanvas.setState((byte)68);
                break;
            case -6:
            case -5:
                if (choiceIndex == 0) {
                    byte target = 5;
                    byte page = 2;
                    GameData.menu.open(target, page);
                    selectedIndex = 0;
                    confirmFlag = 0;
                } else {
                    GameCanvas.handleMenuKey(GameCanvas.previousState);
                }
                choiceIndex = 0;
                break;
            default:
                break;
            case -2:
            case -1:
                if (choiceIndex == 0) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
        }

    }

    public static void handleCharacterKey(int keyCode) {
        int maxIndex = GameData.partyIds.length;
        switch (keyCode) {
            case -11:
            case -7:
                envIndex = 0;
                lastListIndex = envIndex;
                GameCanvas.setState((byte)3);
                break;
            case -6:
            case -5:
                loadEquipInfo();
                GameCanvas.setState((byte)35);
                showHint(35);
                break;
            case -4:
                if (envIndex == maxIndex - 1) {
                    envIndex = maxIndex - 1;
                } else {
                    ++envIndex;
                }
                showHint(31);
                break;
            case -3:
                if (envIndex == 0) {
                    envIndex = 0;
                } else {
                    --envIndex;
                }
                showHint(31);
        }

        Draw.loadImageIndex(10, GameData.partyIds[envIndex]);
        Sprites.loadSprites(new String[]{new StringBuffer().append("").append(GameData.partyIds[envIndex]).toString()});
    }

    public static void handleSlotKey(int keyCode) {
        byte slotCount = 5;
        switch (keyCode) {
            case -11:
            case -7:
                itemNum = 0;
                messages = null;
                showHint(31);
                GameCanvas.setState((byte)31);
                break;
            case -6:
            case -5:
                GameCanvas.setState((byte)39);
                break;
            default:
                break;
            case -4:
            case -1:
                if (itemNum == slotCount - 1) {
                    itemNum = 0;
                } else {
                    ++itemNum;
                }
                break;
            case -3:
            case -2:
                if (itemNum == 0) {
                    itemNum = slotCount - 1;
                } else {
                    --itemNum;
                }
        }

        loadEquipInfo();
        showHint(35);
    }

    public static void handleEquipKey(int keyCode) {
        switch (keyCode) {
            case -11:
            case -7:
                GameCanvas.setState((byte)35);
                showHint(35);
                break;
            case -6:
            case -5:
                BattleUnit unit = GameData.units[GameData.partyIds[envIndex]];
                if (unit.skills[itemNum] == null && choiceIndex == 1) {
                    GameCanvas.setState((byte)35);
                    GameCanvas.loadFrames(new String[]{"没有装备！"});
                } else if (choiceIndex == 0) {
                    byte[] slotTypes = Sprites.unusedByteTable[GameData.partyIds[envIndex]][itemNum];
                    setItems(GameData.bagItems, GameData.filterItems(slotTypes), true);
                    if (itemNum == 3) {
                        equipItems = itemIds;
                        buildSkillLines(selectedIndex);
                    } else {
                        buildEquipDetail(selectedIndex);
                    }

                    GameCanvas.setState((byte)38);
                } else {
                    GameData.unequip(unit, itemNum);
                    unit.recalcStats();
                    GameCanvas.loadFrames(new String[]{"卸除成功！"});
                    messages = null;
                    GameCanvas.setState((byte)35);
                }
                choiceIndex = 0;
                showHint(35);
                break;
            default:
                break;
            case -2:
            case -1:
                if (choiceIndex == 0) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
        }

    }

    public static void handleItemKey(int keyCode) {
        boolean isMagic = itemNum == 3;
        switch (keyCode) {
            case -11:
            case -7:
                selectedIndex = 0;
                GameCanvas.setState((byte)35);
                loadEquipInfo();
                showHint(35);
                return;
            case -6:
            case -5:
                if (itemIds != null && selectedIndex < itemIds.length) {
                    BattleUnit unit = GameData.units[GameData.partyIds[envIndex]];
                    lastListIndex = envIndex;
                    short[] list = isMagic ? equipItems : itemIds;
                    short[] entry = (short[])itemList.elementAt(list[selectedIndex]);
                    if (entry[0] == 1) {
                        GameCanvas.loadFrames(equipItem(unit, entry));
                        selectedIndex = 0;
                        unit.recalcStats();
                        loadEquipInfo();
                        showHint(35);
                    } else {
                        GameCanvas.loadFrames(new String[]{"该物品正在使用中！"});
                    }
                    GameCanvas.setState((byte)35);
                    return;
                }
                return;
            case -4:
                if (selectedIndex == 27) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
                break;
            case -3:
                if (selectedIndex == 0) {
                    selectedIndex = 27;
                } else {
                    --selectedIndex;
                }
                break;
            case -2:
                if (selectedIndex + 7 >= 28) {
                    selectedIndex %= 7;
                } else {
                    selectedIndex += 7;
                }
                break;
            case -1:
                if (selectedIndex < 7) {
                    selectedIndex = 21 + selectedIndex;
                } else {
                    selectedIndex -= 7;
                }
        }

        if (isMagic) {
            buildSkillLines(selectedIndex);
        } else {
            buildEquipDetail(selectedIndex);
        }
    }

    private static void drawPanel(int aa, int aso, int zc) {
        int border = 10;
        boolean useConfirm = confirmFlag == 5;
        Draw.fillRect(aa + border / 2, aso + 6, 180, 200, true, 
                (byte)0, 8686746, zc);

        Draw.drawImage(11, 3, aa + 95, useConfirm ? aso + 315 / 3 : aso + 315 / 3 + 66 / 3, 
                (byte)2, (byte)1, zc);

        Draw.drawImage(11, 3, aa + 95, useConfirm ? aso + 315 / 3 : aso + 315 / 3 + 66 / 3, 
                (byte)8, (byte)0, zc);

        Draw.drawImage(11, 3, aa + 95, aso + 315 / 3, 
                (byte)6, (byte)2, zc);

        Draw.drawImage(11, 3, aa + 95, aso + 315 / 3, 
                (byte)0, (byte)3, zc);

        Draw.drawImage(11, 8, 
                aa, aso, 
                (byte)0, (byte)1, zc);

        Draw.drawImage(11, 8, 
                aa + 190, aso, 
                (byte)6, (byte)0, zc);

        Draw.fillRect(aa + 95 + 1, aso + 2, 60, 3 / 3, true, 
                (byte)3, 16777215, zc);

        Draw.fillRect(aa + 95 + 1, aso + 3, 60, 3 / 3, true, 
                (byte)3, 5395026, zc);

        Draw.fillRect(aa + 95 + 1, aso + 4, 60, 6 / 3, true, 
                (byte)3, 0, zc);

        Draw.fillRect(aa + 95 - 55, aso + 210 - 4, 112, 6 / 3, true, 
                (byte)5, 0, zc);

        Draw.fillRect(aa + 95 - 55, aso + 210 - 2, 112, 3 / 3, true, 
                (byte)5, 5395026, zc);

        Draw.fillRect(aa + 95 - 55, aso + 210 - 1, 112, 3 / 3, true, 
                (byte)5, 16777215, zc);

        Draw.drawImage(11, 4, aa + 3 / 3, aso - 33 / 3, 
                (byte)0, (byte)0, zc + 1);

        Draw.drawNumber(11, 15, aa + 13, aso, 11, 
                3 / 3, level > confirmFlag ? level : confirmFlag, 0, (byte)0, 
                (byte)0, zc + 1);
    }

    private static void drawBackground() {
        Draw.fillAlphaRect(Camera.scrollX, Camera.scrollY, 240, 320, -2013265920, 9999);
    }

    public static void drawGrid(int stx, int sty, int width, int height, int rows, int cols, int colSpace, int rowSpace, boolean k2, int color, byte anchor, int zc) {
        int xSpace = width + colSpace;
        int ySpace = height + rowSpace;

        for (int count = 0; count < rows * cols; ++count) {
            Draw.fillRect(stx + count % rows * xSpace, sty + count / rows * ySpace + 3 / 3, width - 6 / 3, height - 6 / 3, k2, anchor, color, zc);
        }

    }

    public static void drawRepeated(int slx, int sly, int imageLen, int imageHeight, int imageWidth, int imageIndex, int width, int height, int rowSpace, int colSpace, byte lenPer, byte anchor, int zc) {
        int deltx = imageWidth + rowSpace;
        int delty = imageIndex + colSpace;

        for (int index = 0; index < width * height; ++index) {
            Draw.drawImage(slx, sly, imageLen + index % width * deltx, imageHeight + index / width * delty, lenPer, anchor, zc);
        }

    }

    public static void drawRepeatedGrid(int slx, int sly, int imageLen, int imageHeight, int imageWidth, int imageIndex, int width, int height,
            int rowSpace, int colSpace, int rx, int ry, byte rwidth, byte rheight, int aa) {
        int deltx = imageWidth + rx;
        int delty = imageIndex + ry;
        for (int index = 0; index < rowSpace * colSpace; ++index) {
            Draw.drawImageRegion(slx, sly, imageLen + index % rowSpace * deltx,
                    imageHeight + index / rowSpace * delty, width, height, imageWidth, imageIndex,
                    rwidth, rheight, aa);
        }

    }

    public static void drawIconCell(int ax, int ay, int aa) {
        int sx = 26 * (GameCanvas.tickCounter / 3 % 4);
        Draw.drawImageRegion(11, 27, ax, ay, sx, 0, 26, 23, (byte)0, (byte)0, aa);
    }

    public static void clampRect(int[] rect) {
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    public static void drawFrame() {
        int left = Camera.scrollX;
        int top = Camera.scrollY;
        Draw.fillRect(Camera.scrollX, Camera.scrollY, 240, 320, true, (byte)0, 0, 0);
    }

    static void drawMainMenu() {
        
        int context = Camera.scrollX + originX;
        int top = Camera.scrollY + originY;
        
        drawPanel(context, top, 10000);
        Draw.drawImageRegion(11, 9, context + 136 / 2, top + 9, 0, 0, 90 / 2, 29 / 2, (byte)0, (byte)0, 10000);
        Draw.drawImage(11, 10, context + 16 / 2, top + 84 / 2, (byte)0, (byte)0, 10000);
        Draw.drawImage(11, 10, context + 166 / 2, top + 84 / 2, (byte)0, (byte)1, 10000);
        Draw.drawImage(11, 10, context + 16 / 2, top + 178, (byte)0, (byte)0, 10000);
        Draw.drawImage(11, 10, context + 166 / 2, top + 178, (byte)0, (byte)1, 10000);
        int listX = context + 95 - 85;
        int listY = top + 70;
        
        for (int index = 0; index < itemCounts.length; ++index) {
            if (index == orderIndex) {
                Draw.drawImage(11, 8, context + 190 - 32, listY + 18 / 2 + (50 / 2) * index, 
                        (byte)2, (byte)0, 10001);
            }

            Draw.drawImageRegion(11, 77, context + 95 - 37, listY + 18 / 2 + (50 / 2) * index, 
                    0, 11 * itemCounts[index], 74, 11, (byte)2, (byte)0, 10000);

            if (index == 0 && !Shop.canBuy(3) || index == 1 && !Shop.canBuy(1)) {
                Draw.drawImage(11, 78, context + 95 + 37 - 29, listY + 18 / 2 + (50 / 2) * index + 18 / 2, (byte)2, (byte)0, 
                        10000);
            }
        }

        drawArrows(1, 0);
    }

    static void handleCycleKey(int keyCode) {
        int itemCount = itemCounts.length;
        switch (keyCode) {
            case -6:
            case -5:
                switch (orderIndex) {
                    case 0:
                        if (Shop.canBuy(3)) {
                            GameCanvas.midlet.billing.purchase(3);
                        }
                        break;
                    case 1:
                        if (Shop.canBuy(1)) {
                            GameCanvas.midlet.billing.purchase(1);
                        }
                        break;
                    case 2:
                        GameCanvas.midlet.billing.purchase(2);
                        break;
                    case 3:
                        GameCanvas.midlet.billing.purchase(4);
                }
                break;
            case -7:
                GameData.menu.open((byte)10, (byte)8);
                break;
            case -2:
                orderIndex = (orderIndex + 1) % itemCount;
                break;
            case -1:
                orderIndex = (orderIndex + itemCount - 1) % itemCount;
        }
    }

    static void handleBagKey(int keyCode) {
        switch (keyCode) {
            case -7:
                lastRowIndex = 0;
                lastColIndex = 0;
                GameCanvas.setState((byte)32);
                break;
            case -6:
            case -5:
                if (lastRowIndex * 5 + lastColIndex < itemIds.length) {
                    GameCanvas.setState((byte)61);
                }
                break;
            case -4:
                if (lastColIndex < 4) {
                    ++lastColIndex;
                } else {
                    lastColIndex = 0;
                }
                break;
            case -3:
                if (lastColIndex > 0) {
                    --lastColIndex;
                } else {
                    lastColIndex = 4;
                }
                break;
            case -2:
                if (lastRowIndex < Math.max(3, itemIds.length / 5)) {
                    ++lastRowIndex;
                    excId = (byte)(lastRowIndex - 3 > excId ? lastRowIndex - 3 : excId);
                }
                break;
            case -1:
                if (lastRowIndex > 0) {
                    --lastRowIndex;
                    excId = lastRowIndex < excId ? lastRowIndex : excId;
                }
        }
    }

    static void handleActionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                GameCanvas.setState((byte)60);
                break;
            case -6:
            case -5:
                switch (GameCanvas.frameCounter) {
                    case 0:
                        if (bestRank == 1) {
                            GameCanvas.loadFrames(new String[]{"装备只能在装备界面使用"});
                        } else {
                            GameCanvas.setState((byte)34);
                        }
                        break;
                    case 1:
                        selectListItem(itemIds[lastRowIndex * 5 + lastColIndex]);
                }
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                if (GameCanvas.frameCounter == 1) {
                    GameCanvas.frameCounter = 0;
                } else {
                    GameCanvas.frameCounter = 1;
                }
        }

    }

    public static void drawTooltip(int lefy, int w, int zc) {
        if (messages == null)
            return;
        int ty = 20;
        int startx = Camera.scrollX + (240 - w) / 2;
        int hh = (messages.length + 1) / 2 * ty + ty;
        int starty = lefy;
        if (starty - Camera.scrollY + hh > originY + 210) {
            starty = lefy - hh - ty;
        }
        int zc_2 = zc;
        if (!drawPopupStep(startx, starty, w, hh, zc_2)) {
            return;
        }

        Draw.drawString(messages[0], startx + 90, starty + 9 / 3, (byte)3, 16777215, zc_2);
        for (int index = 1; index < messages.length; ++index) {
            int deltx;
            if (index == 1) {
                deltx = 10 / 2;
                Draw.drawString(messages[index], startx + deltx, starty + ty, (byte)0,
                        Draw.colorOf('D'), zc_2);
            } else {
                deltx = 10 / 2 + index % 2 * 85;
                Draw.drawString(messages[index], startx + deltx, starty + (ty + (index / 2) * ty),
                        (byte)0, Draw.colorOf('K'), zc_2);
            }
        }

    }

    public static boolean drawPopupStep(int startx, int starty, int w, int hh, int aa) {
        boolean anibegin;
        int left;
        int top;
        int _w;
        int _h;
        if (GameCanvas.stateEntered) {
            undoCounter = 10 * 2;
            cursorPos = 0;
            fuelTimer = 0;
            quotesText = 1;
        }
        anibegin = false;
        _w = quotesText * w / 5;
        _h = quotesText * hh / 5;
        left = startx + (w - _w) / 2;
        top = starty + (hh - _h) / 2;
        Draw.drawPopupBox(left, top, _w, _h, Draw.colorOf('X'), -872208585, aa);
        if (quotesText < 5) {
            anibegin = true;
            ++quotesText;
        }

        return !anibegin;
    }

    public static void drawDetailPopup(int lefy, int w, int zc) {
        if (messages == null)
            return;
        int startx = Camera.scrollX + (240 - w) / 2;
        int hh = 60;
        int starty = lefy;
        if (starty - Camera.scrollY + hh > originY + 210) {
            starty = lefy - hh - 18;
        }
        int zc_2 = zc;
        if (!drawPopupStep(startx, starty, w, hh, zc_2))
            return;

        Draw.drawString(messages[0], startx + 85, starty + 9 / 3, (byte)6, Draw.colorOf('J'), zc_2);
        Draw.drawString(messages[1], startx + 95, starty + 3, (byte)0, Draw.colorOf('D'), zc_2);
        Vector itemVec = new Vector();

        for (int index = 0; index < messages.length; ++index) {
            if (index > 1) {
                itemVec.addElement(messages[index]);
            }
        }

        String[] itemStrings = new String[itemVec.size()];
        itemVec.copyInto(itemStrings);
        drawScrollingList(itemStrings, startx + 30, starty + 20,
                140, hh - 23, Draw.colorOf('K'), zc_2);
    }

    public static void loadEquipInfo() {
        int slot = itemNum;
        BattleUnit unit = GameData.units[GameData.partyIds[envIndex]];
        short[] equip;
        if ((equip = unit.skills[slot]) == null) {
            messages = null;
        } else {
            Skill skill = GameData.skills[equip[0]];
            System.out.println(new StringBuffer().append("equip name == ").append(skill.name).toString());
            if (slot == 3) {
                buildMemberPreview(skill);
            } else {
                loadItemTooltip(skill, equip[2], equip[3], equip[4], equip[5]);
            }
        }
    }

    static void loadGemInfo(int listIndex) {
        if (itemIds != null && selectedIndex < itemIds.length) {
            String[] gradeNames = new String[]{"初级宝石", "中级宝石", "高级宝石"};
            short[] entry = (short[])itemList.elementAt(itemIds[listIndex]);
            short gemIndex = GameData.gemIndex(entry[1]);
            AppContext gem = GameData.gems[gemIndex];
            String bonusText = new StringBuffer().append("增加").append(gem.value).append(getStatUnit(gem.stat)).append(getCraftInfo(gem.stat)).toString();
            Vector lines = new Vector();
            lines.addElement(gem.name);
            lines.addElement(gradeNames[gemIndex / 7]);
            lines.addElement(bonusText);
            messages = new String[lines.size()];
            lines.copyInto(messages);
        } else {
            messages = null;
        }
    }

    static String getStatUnit(int stat) {
        String[] statStr = new String[]{"攻击", "防御", "血气", "精气", "暴击", "闪避", "抗性"};
        String fix = "%";

        switch (stat) {
            case 0:
            case 1:
            case 2:
            case 3:
                fix = "点";
            case 4:
            case 5:
            case 6:
            default:
                return new StringBuffer().append(fix).append(statStr[stat]).toString();
        }
    }

    static String getCraftInfo(int stat) {
        byte[] itemIds = AppContext.craftTypes((byte)stat);
        if (itemIds != null && itemIds.length >= 1) {
            String info = "，可以锻造";

            for (int index = 0; index < itemIds.length; ++index) {
                info = new StringBuffer().append(info).append(index > 0 ? "、" : "").toString();
                info = new StringBuffer().append(info).append(itemNames[itemIds[index]]).toString();
            }

            return info;
        } else {
            return "";
        }
    }

    static void loadItemTooltip(Skill skill, short extBonus, short bonus0, short bonus1, short bonus2) {
        int charA = 65;
        int charD = 68;
        int charK = 75;
        int[] vs = new int[]{skill.defense, skill.speed, skill.cooldown, skill.radius, skill.level, skill.category, skill.count, extBonus, skill.price};
        byte[] us = AppContext.bonusStats(skill.kind);
        short[] sbonus = new short[]{bonus0, bonus1, bonus2};
        Vector messageVec = new Vector();
        messageVec.addElement(skill.name);
        messageVec.addElement(new StringBuffer().append(skill.tier).append("级").append(itemNames[skill.kind]).toString());

        for (int index = 0; index < vs.length; ++index) {
            String info = "";
            if (vs[index] > 0) {
                info = new StringBuffer().append(attrNames[index]).append(vs[index]).toString();
            }

            for (int usIndex = 0; usIndex < us.length; ++usIndex) {
                if (index == us[usIndex] && sbonus[usIndex] > 0) {
                    info = new StringBuffer().append(attrNames[index]).append(vs[index] + sbonus[usIndex]).append("").toString();
                }
            }

            if (info.length() > 0) {
                messageVec.addElement(info);
            }
        }

        messages = new String[messageVec.size()];
        messageVec.copyInto(messages);
    }

}
