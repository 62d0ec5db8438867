import java.util.Vector;

public class MenuScreen {
    private static int offsetX = 25;
    static int selectedIndex;
    static int actorIndex;
    static int lastListIndex;
    static int slotIndex;
    static int confirmFlag;
    static int level;
    static int buttonIndex;
    static byte[] equipTypeMap;
    static String[] classNames;
    static String[] buttonLabels;
    static boolean inBattle;
    static byte animTick;
    static int counter;
    static int selectedSlot;
    static short defenseMultiplier;
    static byte[] flags2;
    static short[][] itemSlots2;
    static int count;
    static byte[] bufferC;
    static byte flagByte;
    static Vector itemList;
    static short[] itemIds;
    static short[] equipItems;
    static String[] messages;
    static char[][] bitmaps;
    static byte lastKey;
    static final byte MAX_INDEX = 5;
    static AssetLoader[] categories;

    public static void onItemKey(final int key) {
        final BattleUnit partyMember = GameData.battleUnits[GameData.partyIndices[actorIndex]];
        final int itemCount = partyMember.ownedItems.length;
        switch (key) {
            case -11:
            case -7:
                selectedIndex = 0;
                MainCanvas.setState((byte) 63);
                MenuScreen.bitmaps = new char[2][];
                showHint(63);
                return;
            case -6:
            case -5:
                if (partyMember.ownedItems != null && selectedIndex < partyMember.ownedItems.length) {
                    System.out.println("skillType == " + partyMember.ownedItems[selectedIndex].family);
                    final Monster unit = partyMember.ownedItems[selectedIndex];
                    byte screenId = 33;
                    switch (unit.family) {
                        case 0: {
                            MainCanvas.loadFrames(new String[]{"\u65e0\u6cd5\u4f7f\u7528"});
                            break;
                        }
                        default: {
                            switch (unit.tier) {
                                case 0:
                                case 3: {
                                    useSkill(unit, partyMember);
                                    break;
                                }
                                case 1: {
                                    screenId = 78;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            MainCanvas.loadFrames(new String[]{"\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528"});
                            break;
                        }
                    }
                    MainCanvas.setState(screenId);
                    break;
                }
                break;
            case -2: {
                selectedIndex = ((selectedIndex == itemCount - 1) ? (itemCount - 1) : (++selectedIndex));
                break;
            }
            case -1: {
                selectedIndex = ((selectedIndex == 0) ? 0 : (--selectedIndex));
                break;
            }
        }
        showMemberSlot(selectedIndex);
    }

    public static void useSkill(final Monster unit, final BattleUnit partyMember) {
        final int apCost = ItemData.computeCost(partyMember, unit);
        if (partyMember.mp < apCost) {
            MainCanvas.loadFrames(new String[]{"\u7cbe\u6c14\u4e0d\u8db3\uff01"});
            return;
        }
        switch (unit.tier) {
            case 3: {
                for (int i = 0; i < GameData.partyIndices.length; ++i) {
                    final BattleUnit p2 = GameData.battleUnits[GameData.partyIndices[i]];
                    final int skillHeal = p2.maxHp * unit.hitPoints + unit.experience;
                    p2.hp = Math.min(p2.maxHp, p2.hp + skillHeal);
                }
                partyMember.mp -= apCost;
                MainCanvas.loadFrames(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + apCost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            case 1: {
                final BattleUnit p3 = GameData.battleUnits[GameData.partyIndices[lastListIndex]];
                final int skillHeal3 = p3.maxHp * unit.hitPoints + unit.experience;
                p3.hp = Math.min(p3.maxHp, p3.hp + skillHeal3);
                partyMember.mp -= apCost;
                MainCanvas.loadFrames(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + apCost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            case 0: {
                final BattleUnit p4 = partyMember;
                final int skillHeal2 = p4.maxHp * unit.hitPoints + unit.experience;
                p4.hp = Math.min(p4.maxHp, p4.hp + skillHeal2);
                partyMember.mp -= apCost;
                MainCanvas.loadFrames(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + apCost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            default: {
                MainCanvas.loadFrames(new String[]{"\u76ee\u6807\u65e0\u6548\uff01"});
                break;
            }
        }
    }

    public static void onSubmenuKey(final int key) {
        final byte[] itemType = { 1, 0, 3 };
        switch (key) {
            case -11:
            case -7:
                slotIndex = 0;
                MainCanvas.setState((byte)3);
                MenuScreen.messages = null;
                break;
            case -6:
            case -5:
                switch (slotIndex) {
                    case 0: {
                        MenuScreen.selectedSlot = 0;
                        MainCanvas.setState((byte)45);
                        buildEquipDetail(MenuScreen.selectedSlot);
                        return;
                    }
                    case 1: {
                        selectCurrent();
                        MainCanvas.setState((byte)47);
                        break;
                    }
                    case 2: {
                        selectCurrent();
                        MainCanvas.setState((byte)51);
                        break;
                    }
                }
                break;
            case -4: {
                slotIndex = ((slotIndex == 2) ? 0 : (++slotIndex));
                if (slotIndex == 0) {
                    setItems(GameData.itemVector, GameData.loadItemRow(1, (byte)5), false);
                    setBufferItems(GameData.itemVector, GameData.loadItemRowFor((byte)5), (byte)5, false);
                    break;
                }
                setItems(GameData.itemVector, GameData.loadSlotRow(itemType[slotIndex]), false);
                break;
            }
            case -3: {
                slotIndex = ((slotIndex == 0) ? 2 : (--slotIndex));
                if (slotIndex == 0) {
                    setItems(GameData.itemVector, GameData.loadItemRow(1, (byte)5), false);
                    setBufferItems(GameData.itemVector, GameData.loadItemRowFor((byte)5), (byte)5, false);
                    break;
                }
                setItems(GameData.itemVector, GameData.loadSlotRow(itemType[slotIndex]), false);
                break;
            }
        }
    }

    public static void onGridKey(final int key) {
        final int GridWidth = 7;
        final int cols = 6;
        final int rows = 1;
        switch (key) {
            case -4: {
                selectedIndex = ((selectedIndex == GridWidth * cols * rows - 1) ? 0 : (++selectedIndex));
                break;
            }
            case -3: {
                selectedIndex = ((selectedIndex == 0) ? (GridWidth * cols * rows - 1) : (--selectedIndex));
                break;
            }
            case -2: {
                selectedIndex = ((GridWidth * cols * rows - 1 - selectedIndex < GridWidth) ? (selectedIndex % GridWidth) : (selectedIndex + GridWidth));
                break;
            }
            case -1: {
                selectedIndex = ((selectedIndex < GridWidth) ? (selectedIndex + GridWidth * (cols * rows - 1)) : (selectedIndex - GridWidth));
                break;
            }
            case -11:
            case -7: {
                MainCanvas.setState((byte)32);
                selectedIndex = 0;
                break;
            }
        }
    }

    public static void onCancelKey(final int key) {
        switch (key) {
            case -11:
            case -7: {
                MainCanvas.setState((byte)51);
                break;
            }
        }
    }

    public static void onEquipKey(final int key) {
        final int GridWidth = 7;
        final int GridHeight = 6;
        final int gridSize = GridWidth * GridHeight;
        switch (key) {
            case -4: {
                selectedIndex = ((selectedIndex == gridSize - 1) ? 0 : (++selectedIndex));
                break;
            }
            case -3: {
                selectedIndex = ((selectedIndex == 0) ? (gridSize - 1) : (--selectedIndex));
                break;
            }
            case -2: {
                selectedIndex = ((selectedIndex + GridWidth >= gridSize) ? (selectedIndex % GridWidth) : (selectedIndex + GridWidth));
                break;
            }
            case -1: {
                selectedIndex = ((selectedIndex < GridWidth) ? (selectedIndex + gridSize - GridWidth) : (selectedIndex - GridWidth));
                break;
            }
            case -11:
            case -7: {
                if (MainCanvas.currentState != 82) {
                    MainCanvas.setState((byte)32);
                }
                else if (MenuScreen.level == 10) {
                    MainCanvas.setState((byte)79);
                    slotIndex = 1;
                }
                else {
                    slotIndex = 0;
                    MainCanvas.setState((byte)86);
                }
                selectedIndex = 0;
                break;
            }
            case -6:
            case -5: {
                if (selectedIndex >= MenuScreen.itemIds.length) {
                    return;
                }
                if (MainCanvas.currentState != 82) {
                    MainCanvas.loadFrames(new String[]{ "\u53ea\u80fd\u5728\u953b\u9020\u65f6\u4f7f\u7528\uff01" });
                    MainCanvas.setState((byte)49);
                }
                else {
                    MainCanvas.setState((byte)85);
                    MenuScreen.defenseMultiplier = ((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[2];
                }
                break;
            }
        }
        loadGemInfo(selectedIndex);
    }

    public static void onToggleKey(final int key) {
        switch (key) {
            case -11:
            case -7: {
                MenuScreen.buttonIndex = 0;
                MainCanvas.setState((byte)49);
                break;
            }
            case -2:
            case -1: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
        }
    }

    public static void onBagKey(final int key) {
        switch (key) {
            case -4: {
                selectedIndex = ((selectedIndex == 167) ? 0 : (++selectedIndex));
                break;
            }
            case -3: {
                selectedIndex = ((selectedIndex == 0) ? 167 : (--selectedIndex));
                break;
            }
            case -2: {
                selectedIndex = ((167 - selectedIndex < 7) ? (selectedIndex % 7) : (selectedIndex + 7));
                break;
            }
            case -1: {
                selectedIndex = ((selectedIndex < 7) ? (selectedIndex + 168 - 7) : (selectedIndex - 7));
                break;
            }
            case -6:
            case -5: {
                final int itemCount2 = MenuScreen.itemIds.length;
                if (selectedIndex < itemCount2) {
                    MainCanvas.setState((byte)48);
                }
                MenuScreen.buttonIndex = 0;
                break;
            }
            case -11:
            case -7: {
                selectedIndex = 0;
                MainCanvas.setState((byte)32);
                break;
            }
        }
        selectCurrent();
    }

    public static void onItemUseKey(final int key) {
        switch (key) {
            case -11:
            case -7: {
                MainCanvas.setState((byte)47);
                break;
            }
            case -6:
            case -5: {
                final short itemIndex = GameData.itemTypeIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[1]);
                final Fighter skillType = GameData.fighterDefs[itemIndex];
                if (MenuScreen.buttonIndex == 0) {
                    final String[] message = getUseError(skillType);
                    if (message == null) {
                        MainCanvas.setState((byte)78);
                    }
                    else {
                        MainCanvas.loadFrames(message);
                    }
                }
                else {
                    GameData.consumeItem(MenuScreen.itemIds[selectedIndex], 1);
                    GameData.gold += skillType.value / 2;
                    MainCanvas.loadFrames(new String[]{ "\u83b7\u5f97\u91d1\u94b1\uff1a" + skillType.value / 2 });
                    setItems(GameData.itemVector, GameData.loadSlotRow(0), false);
                    MainCanvas.setState((byte)47);
                }
                MenuScreen.buttonIndex = 0;
                break;
            }
            case -2:
            case -1: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
        }
    }

    public static String[] getUseError(final Fighter skillType) {
        String[] message = null;
        String message_msg = "";
        switch (skillType.stance) {
            case 0: {
                message = new String[] { "\u65e0\u6cd5\u4f7f\u7528\uff01" };
                break;
            }
            case 2: {
                message = new String[] { "\u5fc5\u987b\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01" };
                break;
            }
        }
        return message;
    }

    public static String[] useItem(final BattleUnit role, final Fighter itemType, final int itemIndices) {
        final String[] message = null;
        if (itemType.stance == 1) {
            role.levelBonus++;
            final String[] result = { role.name + "\u5929\u8d4b\u63d0\u9ad81\u70b9\uff01" };
            GameData.consumeItem(itemIndices, 1);
            setItems(GameData.itemVector, GameData.loadSlotRow(0), false);
            return result;
        }
        int recoverHp = itemType.attackPower + role.maxHp * itemType.speed / 100;
        int recoverMp = itemType.defense + role.maxMp * itemType.jumpPower / 100;
        final byte type = Fighter.computeKind(itemType);
        String[] result = null;
        // Nonzero when the stats this item restores are already full
        int isFull = 0;
        switch (type) {
            case 1: {
                isFull = ((role.mp == role.maxMp) ? 1 : 0);
                break;
            }
            case 0: {
                isFull = ((role.hp == role.maxHp) ? 1 : 0);
                break;
            }
            case 2: {
                isFull = ((role.hp == role.maxHp && role.mp == role.maxMp) ? 1 : 0);
                break;
            }
        }
        if (isFull == 0) {
            switch (itemType.bodyType) {
                case 1: {
                    role.hp = (role.hp + recoverHp > role.maxHp) ? role.maxHp : (role.hp + recoverHp);
                    role.mp = (short)((role.mp + recoverMp > role.maxMp) ? role.maxMp : (role.mp + recoverMp));
                    role.recalcStats();
                    result = new String[] { ((recoverHp > 0) ? "\u6c14\u8840\u589e\u52a0\uff1a" + recoverHp + "\u70b9" : "") + ((recoverHp > 0 && recoverMp > 0) ? ", " : "") + ((recoverMp > 0) ? (" \u7cbe\u6c14\u589e\u52a0\uff1a" + recoverMp + "\u70b9\uff01") : "") };
                    break;
                }
                case 2: {
                    for (int i = 0; i < GameData.partyIndices.length; ++i) {
                        final BattleUnit p = GameData.battleUnits[i];
                        p.hp = (p.hp + recoverHp > p.maxHp) ? p.maxHp : (p.hp + recoverHp);
                        p.mp = (short)((p.mp + recoverMp > p.maxMp) ? p.maxMp : (p.mp + recoverMp));
                        p.recalcStats();
                    }
                    result = new String[] { itemType.description + "\uff01" };
                    break;
                }
                default: {
                    return new String[] { "\u65e0\u6548\u76ee\u6807\uff01" };
                }
            }
            GameData.consumeItem(itemIndices, 1);
            setItems(GameData.itemVector, GameData.loadSlotRow(0), false);
        }
        else {
            result = new String[] { role.name + "\u4e0d\u5fc5\u4f7f\u7528\u8be5\u7269\u54c1" };
        }
        return result;
    }

    static String[] equipItem(final BattleUnit partyMember, final short[] item) {
        final Skill type = GameData.skillDefs[GameData.itemTypeIndex(item[1])];
        if (type.tier > partyMember.level) {
            return new String[] { "\u7b49\u7ea7\u4e0d\u8db3\uff01" };
        }
        final byte[] partyEquipType = GameDataLoader.unusedByteTable[GameData.partyIndices[MenuScreen.lastListIndex]][MenuScreen.equipTypeMap[type.kind]];
        boolean canEquip = false;
        for (int i = 0; i < partyEquipType.length; ++i) {
            System.out.println("roleEquipType[i] = " + partyEquipType[i]);
            if (partyEquipType[i] == type.kind) {
                canEquip = true;
            }
        }
        if (canEquip) {
            short idx = -1;
            if (MenuScreen.selectedSlot > -1) {
                idx = MenuScreen.itemIds[MenuScreen.selectedSlot];
            }
            else if (MenuScreen.counter > -1) {
                idx = MenuScreen.equipItems[MenuScreen.counter];
            }
            else {
                idx = MenuScreen.itemIds[selectedIndex];
            }
            GameData.equipToSlot(partyMember, MenuScreen.equipTypeMap[type.kind], idx);
            final String[] result = { "\u3010" + type.label + "\u3011\u88c5\u5907\u6210\u529f\uff01" };
            return result;
        }
        return new String[] { partyMember.name + "\u4e0d\u80fd\u4f7f\u7528" + MenuScreen.classNames[type.kind] };
    }

    public static void onRoleKey(final int key) {
        final int len = GameData.partyIndices.length;
        switch (key) {
            case -6:
            case -5: {
                final BattleUnit p = GameData.battleUnits[GameData.partyIndices[MenuScreen.lastListIndex]];
                switch (MenuScreen.confirmFlag) {
                    case 2: {
                        useSkill(p.ownedItems[selectedIndex], p);
                        break;
                    }
                    case 1: {
                        switch (slotIndex) {
                            case 0: {
                                short[] item = null;
                                if (MenuScreen.selectedSlot > -1) {
                                    item = (short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.selectedSlot]);
                                }
                                else {
                                    item = (short[])MenuScreen.itemList.elementAt(MenuScreen.equipItems[MenuScreen.counter]);
                                }
                                MainCanvas.loadFrames(equipItem(p, item));
                                p.recalcStats();
                                setItems(GameData.itemVector, GameData.loadItemRow(1, (byte)5), false);
                                setBufferItems(GameData.itemVector, GameData.loadItemRowFor((byte)5), (byte)5, false);
                                refreshCursor();
                                MainCanvas.setState((byte)45);
                                break;
                            }
                            case 1: {
                                final short itemIndex = GameData.itemTypeIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[1]);
                                final Fighter itemType = GameData.fighterDefs[itemIndex];
                                MainCanvas.loadFrames(useItem(p, itemType, MenuScreen.itemIds[selectedIndex]));
                                selectCurrent();
                                MainCanvas.setState((byte)47);
                                break;
                            }
                        }
                        lastListIndex = 0;
                        break;
                    }
                }
                break;
            }
            case -4: {
                lastListIndex = ((lastListIndex == len - 1) ? 0 : (++lastListIndex));
                break;
            }
            case -3: {
                lastListIndex = ((lastListIndex == 0) ? (len - 1) : (--lastListIndex));
                break;
            }
            case -11:
            case -7: {
                lastListIndex = 0;
                switch (slotIndex) {
                    case 0: {
                        MainCanvas.setState((byte)45);
                        break;
                    }
                    case 1: {
                        MainCanvas.setState((byte)47);
                        break;
                    }
                }
                break;
            }
        }
    }

    // The cursor is either in the bag grid (selectedSlot) or on the equipped slots (counter); -1 marks the inactive one
    public static void onSlotKey(final int key) {
        final int itemCount = MenuScreen.itemIds.length;
        final int equipCount = MenuScreen.equipItems.length;
        final int cols = 4;
        final int GridWidth = 2;
        final int GridHeight = 3;
        switch (key) {
            case -4: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.counter % 2 == 1) ? (MenuScreen.counter / 2 * 8) : MenuScreen.selectedSlot);
                    MenuScreen.counter = ((MenuScreen.counter % 2 == 1) ? -1 : (++MenuScreen.counter));
                    break;
                }
                if (MenuScreen.counter < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot == 95) ? 0 : (++MenuScreen.selectedSlot));
                    break;
                }
                break;
            }
            case -3: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.counter = ((MenuScreen.counter == 0) ? (GridWidth * GridHeight - 1) : (--MenuScreen.counter));
                    break;
                }
                if (MenuScreen.counter < 0) {
                    MenuScreen.counter = ((MenuScreen.selectedSlot % cols == 0) ? (MenuScreen.selectedSlot % 24 / 8 * GridWidth + 1) : MenuScreen.counter);
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot % cols == 0) ? -1 : (--MenuScreen.selectedSlot));
                    break;
                }
                break;
            }
            case -2: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.counter = ((GridWidth * GridHeight - 1 - MenuScreen.counter < GridWidth) ? (MenuScreen.counter - cols) : (MenuScreen.counter + GridWidth));
                }
                if (MenuScreen.counter < 0) {
                    MenuScreen.selectedSlot = ((95 - MenuScreen.selectedSlot < cols) ? (MenuScreen.selectedSlot % cols) : (MenuScreen.selectedSlot + cols));
                    break;
                }
                break;
            }
            case -1: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.counter = ((MenuScreen.counter < GridWidth) ? (cols + MenuScreen.counter) : (MenuScreen.counter - GridWidth));
                }
                if (MenuScreen.counter < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot < cols) ? (92 + MenuScreen.selectedSlot) : (MenuScreen.selectedSlot - cols));
                    break;
                }
                break;
            }
            case -11:
            case -7: {
                MainCanvas.setState((byte)32);
                MenuScreen.selectedSlot = -1;
                MenuScreen.counter = -1;
                break;
            }
            case -6:
            case -5: {
                final boolean itemExisted = MenuScreen.selectedSlot < itemCount && MenuScreen.selectedSlot > -1;
                final boolean equiped = MenuScreen.counter < equipCount && MenuScreen.counter > -1;
                if (itemExisted) {
                    MainCanvas.setState((byte)46);
                }
                if (equiped) {
                    if (((short[])MenuScreen.itemList.elementAt(MenuScreen.equipItems[MenuScreen.counter]))[0] == 1) {
                        MainCanvas.setState((byte)78);
                    }
                    else {
                        MainCanvas.loadFrames(new String[]{ "\u8be5\u7269\u54c1\u6b63\u5728\u4f7f\u7528\u4e2d\uff01" });
                        MainCanvas.setState((byte)45);
                    }
                    break;
                }
                break;
            }
        }
        refreshCursor();
    }

    public static void onSellKey(final int key) {
        switch (key) {
            case -2:
            case -1: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
            case -11:
            case -7: {
                MainCanvas.setState((byte)45);
                break;
            }
            case -6:
            case -5: {
                final BattleUnit role = GameData.battleUnits[GameData.partyIndices[actorIndex]];
                if (MenuScreen.buttonIndex == 1 && MenuScreen.counter > -1) {
                    MainCanvas.loadFrames(new String[]{ "\u65e0\u6cd5\u51fa\u552e\u795e\u5668\uff01" });
                }
                else if (MenuScreen.buttonIndex == 0) {
                    MainCanvas.setState((byte)78);
                    break;
                }
                else {
                    final short itemIndex = GameData.itemTypeIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.selectedSlot]))[1]);
                    final Skill itemType = GameData.skillDefs[itemIndex];
                    GameData.consumeItem(MenuScreen.itemIds[MenuScreen.selectedSlot], 1);
                    GameData.gold += itemType.price / 2;
                    MainCanvas.loadFrames(new String[]{ "\u83b7\u5f97\u91d1\u94b1\uff1a" + itemType.price / 2 });
                }
                setItems(GameData.itemVector, GameData.loadItemRow(1, (byte)5), false);
                setBufferItems(GameData.itemVector, GameData.loadItemRowFor((byte)5), (byte)5, false);
                refreshCursor();
                MainCanvas.setState((byte)45);
                MenuScreen.buttonIndex = 0;
                break;
            }
        }
    }

    public static void refreshCursor() {
        if (MenuScreen.selectedSlot > -1) {
            buildEquipDetail(MenuScreen.selectedSlot);
        }
        else if (MenuScreen.counter > -1) {
            buildSkillLines(MenuScreen.counter);
        }
    }

    public static void onMainKey(final int key) {
        switch (key) {
            case -4: {
                confirmFlag = ((confirmFlag == 5) ? 0 : (++confirmFlag));
                break;
            }
            case -3: {
                confirmFlag = ((confirmFlag == 0) ? 5 : (--confirmFlag));
                break;
            }
            case -6:
            case -5: {
                switch (confirmFlag) {
                    case 0: {
                        MainCanvas.setState((byte)31);
                        showHint(31);
                        break;
                    }
                    case 1: {
                        MainCanvas.setState((byte)32);
                        setItems(GameData.itemVector, GameData.loadItemRow(1, (byte)5), true);
                        setBufferItems(GameData.itemVector, GameData.loadItemRowFor((byte)5), (byte)5, false);
                        break;
                    }
                    case 2: {
                        actorIndex = 0;
                        MainCanvas.setState((byte)63);
                        showHint(63);
                        break;
                    }
                    case 3: {
                        if (Config.featureFlags[13] == 1) {
                            MainCanvas.setState((byte)65);
                            showHint(65);
                            break;
                        }
                        MainCanvas.loadFrames(new String[]{ "\u529f\u80fd\u6682\u672a\u5f00\u542f\uff01" });
                        break;
                    }
                    case 4: {
                        MenuScreen.categories = AssetLoader.loadCategories(0);
                        fillSlotHelp();
                        showHint(66);
                        MainCanvas.setState((byte)66);
                        break;
                    }
                    case 5: {
                        MainCanvas.setState((byte)68);
                        break;
                    }
                }
                break;
            }
            case -11:
            case -7: {
                MenuScreen.animTick = 8;
                MenuScreen.inBattle = false;
                break;
            }
        }
    }
}
