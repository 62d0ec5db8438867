import java.util.Vector;

/**
 * Menu screen renderers and helpers.
 */
public class MenuScreen {
    private static int offsetX = 25;
    static int selectedIndex;
    static int actorIndex;
    static int slotIndex;
    static String[] classNames;
    static String[] statLabels;
    static String[] buttonLabels;

    static byte animTick;

    static byte[] itemSlots;
    static int bestRank;
    static byte pageRow;
    static byte pageCol;
    static char[][] helpLines;
    static byte colorIndex;
    static int cursorIndex;
    static int forgeBonus;
    static int forgeTotal;
    static boolean confirmed;
    static byte[] flags;
    static byte[] levelBonusTable;
    static byte rolledValue;
    static int selectedItem;

    static byte[] itemSlots2;
    static short[][] equipList;
    static Vector itemList;
    static short[] itemIds;
    static short[] equipItems;
    static int itemCount;
    static int cursor;
    static String[] messages;

    static char[][] bitmaps;
    static byte lastKey;
    static AssetLoader[] categories;

    static void drawBorderLines(int index) {
        short[] entry;
        int markA = 65;
        int markD = 68;
        int markK = 75;
        Vector vector = new Vector();
        if (itemIds == null || index >= itemIds.length) {
            messages = null;
            return;
        }
        entry = (short[]) itemList.elementAt(itemIds[index]);
        short field3 = entry[3];
        short field4 = entry[4];
        short field5 = entry[5];
        short field6 = entry[6];
        Skill skill = GameData.skillTable[GameData.skillIdOf(entry[1])];
        int stats[] = {
                skill.defense,
                skill.speed,
                skill.cooldown,
                skill.radius,
                skill.level,
                skill.category,
                skill.count,
                field3,
                skill.price
        };
        byte[] statSlots = ItemRules.effectsOf(skill.kind);
        vector.addElement(skill.label);
        vector.addElement(skill.tier +
                "级"
                + classNames[skill.kind]);
        for (int stat = 0; stat < stats.length; stat++) {
            if (stats[stat] > 0) {
                String string = statLabels[stat] + stats[stat];
                for (int slot = 0; slot < statSlots.length; slot++) {
                    if (stat == statSlots[slot]
                            && entry[GameData.bonusSlots[slot]] > 0) {
                        string = statLabels[stat] +
                                (stats[stat] + entry[GameData.bonusSlots[slot]]);
                    }
                }
                vector.addElement(string);
                continue;
            }
            for (int slot = 0; slot < statSlots.length; slot++) {
                if (stat == statSlots[slot] && entry[GameData.bonusSlots[slot]] > 0) {
                    vector.addElement(statLabels[stat]
                            + entry[GameData.bonusSlots[slot]]);
                    continue;
                }
            }
        }
        messages = new String[vector.size()];
        vector.copyInto(messages);
    }

    static void buildSkillLines(int index) {
        short[] entity;
        int markA = 65;
        int markD = 68;
        int markK = 75;
        if (itemList == null || equipItems == null || index >= equipItems.length) {
            messages = null;
            return;
        }
        entity = (short[]) itemList.elementAt(equipItems[index]);
        Skill skill = GameData.skillTable[GameData.skillIdOf(entity[1])];
        short entityId = GameData.skillIdOf(entity[1]);
        String[] skillTexts = GameData.skillNames[entityId - 35];
        short skillIndex = GameData.skillTable[entityId].bonus;
        String modifiedSkillText = skillTexts[0] + skillTexts[skillIndex]
                + skillTexts[3];
        String[] lines = Game.wrapText(modifiedSkillText, 7);
        Vector vector = new Vector();
        vector.addElement(skill.label);
        vector.addElement(classNames[skill.kind]);
        for (int i = 0; i < lines.length; i++) {
            vector.addElement(lines[i]);
        }
        messages = new String[vector.size()];
        vector.copyInto(messages);
    }

    static void buildMemberPreview(Skill skill) {
        int markA = 65;
        int markD = 68;
        int markK = 75;
        short skillId = GameData.battleUnits[GameData.partyOrder[actorIndex]].skills[slotIndex][0];
        String[] skillTexts = GameData.skillNames[skillId - 35];
        short skillIndex = GameData.skillTable[skillId].bonus;
        String modifiedSkillText = skillTexts[0] + skillTexts[skillIndex]
                + skillTexts[3];
        String[] lines = Game.wrapText(modifiedSkillText, 7);
        Vector vector = new Vector();
        vector.addElement(skill.label);
        vector.addElement(classNames[skill.kind]);
        for (int i = 2; i < lines.length; i++) {
            vector.addElement(lines[i]);
        }
        messages = new String[vector.size()];
        vector.copyInto(messages);
    }

    public static void showHint(int state) {
        helpLines = new char[2][];
        if (messages != null || bitmaps[0] != null)
            return;
        switch (state) {
            case 35: // '#'
                parseColorMarkup("#B确定键#A替换装备。", helpLines);
                break;

            case 66: // 'B'
            case 87: // 'W'
                parseColorMarkup("#B左右键#A切换主支线，#B上下键#A切换任务。", helpLines);
                break;

            case 63: // '?'
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看绝学。", helpLines);
                break;

            case 65: // 'A'
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看脉络。", helpLines);
                break;

            case 31: // '\037'
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看装备。", helpLines);
                break;
        }
    }

    static void selectCurrent() {
        messages = null;
        bitmaps = new char[2][];
        if (selectedIndex >= itemIds.length) {
            return;
        }
        showEntry((short[]) itemList.elementAt(itemIds[selectedIndex]));

    }

    static void fillSlotHelp() {
        bitmaps = new char[2][];
        if (categories == null || selectedIndex >= categories.length
                || categories[selectedIndex].count == 0) {
            bitmaps[0] = null;
            bitmaps[1] = null;
        } else {
            parseColorMarkup(categories[selectedIndex].text, bitmaps);
        }
    }

    static void loadMemberSlot(BattleUnit member) {
        if (itemIds.length > 0) {
            GameData.equipList(member,
                    new short[] { itemIds[cursor] }, false);
            bitmaps = buildSkillHelp(member.script);
        } else {
            bitmaps = new char[2][];
        }
    }

    static void showMemberSlot(int slot) {
        BattleUnit member = GameData.battleUnits[GameData.partyOrder[actorIndex]];
        if (slot >= member.ownedItems.length) {
            bitmaps = new char[2][];
        } else {
            bitmaps = buildSkillHelp(member.ownedItems[slot]);
        }
    }

    static void setItemLines(ItemData item) {
        messages = buildItemText(item);
    }

    static String[] buildItemText(ItemData item) {
        Vector list = new Vector();
        list.addElement(item.name);
        String[] lines = Game.wrapText(item.details, colorIndex);
        for (int i = 0; i < lines.length; i++) {
            list.addElement(lines[i]);
        }
        String[] out = new String[list.size()];
        list.copyInto(out);
        return out;
    }

    static void showEntry(short[] entry) {
        byte kind = GameData.itemKindOf(entry[1]);
        short id = GameData.skillIdOf(entry[1]);
        switch (kind) {
            case 0:
                buildActionText(GameData.fighterTable[id]);
                break;
            case 1:
                drawBorderLines(selectedIndex);
                break;
        }
    }

    /** 构建类型0条目的提示文字 */
    private static void buildActionText(Fighter fighter) {
        String str = "#K" + fighter.label + "，" + fighter.description + "。#A";
        if (fighter.bodyType == 5) {
            str = "#J" + fighter.label + "，" + fighter.description + "。#A";
        } else if ((fighter.attackPower > 0 || fighter.speed > 0)
                && (fighter.defense > 0 || fighter.jumpPower > 0)) {
            str = "#H" + fighter.label + "，" + fighter.description + "。#A";
        } else if (fighter.attackPower > 0 || fighter.speed > 0) {
            str = "#G" + fighter.label + "，" + fighter.description + "。#A";
        } else if (fighter.defense > 0 || fighter.jumpPower > 0) {
            str = "#L" + fighter.label + "，" + fighter.description + "。#A";
        }
        parseColorMarkup(str, bitmaps);

    }

    private static String getEffectText(Fighter fighter) {
        switch (fighter.level) {
            case 0:
            case 1:
            case 2:
                return "恢复";
            case 3:
                return "解除所有不良状态";
            case 4:
                return "复活并恢复";
            case 5:
                return "永久增加";
            case 6:
                return "有效时间内不会被敌人追赶";
            case 7:
                return "";
            case 8:
                return "回到绑定的地点";
            case 10:
                return "使用后学会技能";
            case 11:
                return "战斗中可以施放";
            default:
                return "";
        }
    }

    private static String getTargetText(Fighter fighter) {
        if ((fighter.level == 0 || fighter.level == 1 || fighter.level == 2)
                && fighter.bodyType == 3) {
            return "全体";
        }
        return "";
    }

    private static String getBlankText(Fighter fighter) {
        return "";
    }

    private static String getStatName(int stat) {
        String[] datas = { "物攻", "物防", "魔攻", "魔防", "血气上限", "精气上限",
                "怒气上限" };
        if (stat >= 0 && stat < datas.length) {
            return datas[stat];
        }
        return "";
    }

    static String[] buildMemberInfo(Skill skill) {
        Vector vector = new Vector();

        vector.addElement(new String(skill.label + "    " + "等级："
                + skill.tier));

        String line = buildStatLine(skill);
        if (!line.equals("")) {

            vector.addElement(line);
        }

        String[] datas = new String[vector.size()];
        for (int i = 0; i < datas.length; i++) {
            datas[i] = (String) vector.elementAt(i);
        }
        return datas;
    }

    private static String buildStatLine(Skill skill) {
        String result = "";
        if (skill.defense != 0) {
            result += "攻击+" + skill.defense + " ";
        }
        if (skill.speed != 0) {
            result += "防御+" + skill.speed + " ";
        }
        if (skill.cooldown != 0) {
            result += "HP+" + skill.cooldown + " ";
        }
        if (skill.radius != 0) {
            result += "MP+" + skill.radius + " ";
        }
        if (skill.category != 0) {
            result += "躲闪+" + skill.category;
        }
        if (skill.level != 0) {
            result += "暴击+" + skill.level;
        }
        return result;
    }

    private static String buildBonusText(short[] bonus) {
        String[] bonuses = new String[] { "血气上限增加", "精气上限增加", "怒气上限增加",
                "暴击率增加", "躲闪率增加", "抗性增加", "连击率增加", "反击率增加", "吸血率增加",
                "物免率增加", "魔免率增加", "血气回复率增加", "精气回复率增加", "怒气回复率增加", "所有伤害提高",
                "获得怒气增加", "施放技能消耗减少", "逃跑成功率提高" };
        if (bonus[0] >= 0 && bonus[0] < bonuses.length) {
            return bonuses[bonus[0]]
                    + (bonus[1] == 0 ? "" : bonus[1] + "%")
                    + (bonus[2] == 0 ? "" : bonus[2] + "点");
        }
        return "";
    }

    static char[][] buildSkillHelp(Monster skill) {
        if (skill.description == null) {
            return null;
        }

        char[][] result = new char[2][];
        String skillPuretext = buildSkillDesc(skill) + buildCostText(skill);
        parseColorMarkup(skillPuretext, result);
        return result;
    }

    static String getTargetKind(Monster skill) {
        String str = "";
        switch (skill.tier) {

            case 1:
            case 4:
            case 7:
                str = "单体";
                break;
            case 0: // 自身

                str = "自身";
                break;
            default:
                str = "群体";
                break;
        }
        return str;

    }

    static String buildSkillDesc(Monster skill) {
        String result = "";
        String kind = getTargetKind(skill);
        int i6 = computeSkillDamage(skill);
        int i7 = skill.experience;

        switch (skill.tier) {

            case 0:
            case 1:
            case 2:
            case 3:
                if (skill.hitPoints == 0 && skill.experience == 0) {

                    result = "#L" + kind + "辅助技能#A，"
                            + (skill.description);
                } else {
                    result = "#G" + kind + "回复#A技能，"
                            + kind + "回复#G" + i6 + "%#A血气值";
                }

                break;

            case 7: // 复活
            case 8:
                result = "#Y" + kind + "复活#A技能，"
                        + (skill.description);
                break;

            default:
                result = "#B" + kind + "攻击#A技能，"
                        + kind + "#B" + i6 + "%#A"
                        + (i7 > 0 ? ("及#B" + i7 + "#A点额外") : "")
                        + "伤害";
                break;
        }
        return result;
    }

    // 技能基础值加上对应物品的加成
    static int computeSkillDamage(Monster script) {
        for (int i = 0; i < GameData.items.length; i++) {
            ItemData item = GameData.items[i];
            if (item.targetId == script.monsterId && item.amount > 0
                    && item.kind == 0) {
                return script.hitPoints + item.amount * item.multiplier;
            }

        }
        return script.hitPoints;
    }

    private static String buildCostText(Monster script) {
        String cost = "";
        if (script.critRate != 0) {
            int costSpirit = ItemData.spiritCost(script);
            cost += "，消耗#L" + costSpirit + "#A点精气";
        }
        if (script.respawnTime != 0) {
            cost += "，消耗#Y" + script.respawnTime + "#A金钱";
        }
        return cost;

    }

    static void handleMenuKey(int key) {
        switch (key) {
            case -7: // '\uFFF9'
                Game.setState((byte) 60);
                break;

            case -6: // '\uFFFA'
            case -5: // '\uFFFB'
                short[] item = (short[]) (itemList
                        .elementAt(itemIds[pageRow * 5 + pageCol]));
                if (GameData.canUseItem(
                        (byte) (GameData.partyOrder[cursorIndex]),
                        item)) {
                    if (cursorIndex == -1) {
                        for (int i = 0; i < GameData.partyOrder.length; i++) {
                            GameData.applyItem(item,
                                    GameData.battleUnits[GameData.partyOrder[i]]);
                        }
                    } else {
                        GameData.applyItem(item,
                                GameData.battleUnits[GameData.partyOrder[cursorIndex]]);
                    }

                    GameData.markUsed(itemIds[pageRow * 5 + pageCol],
                            1);
                    setItems(
                            GameData.menuItems,
                            GameData.itemsOfKind(itemSlots[bestRank]),
                            false);
                    selectCurrent();
                    Game.setState((byte) 60);
                }
                break;
            case -2: // '\uFFFE'
            case -1: // '\uFFFF'
                if (key == -2) {
                    if (cursorIndex >= 0 && cursorIndex < GameData.partyOrder.length - 1) {
                        cursorIndex++;
                    }
                    break;
                }
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                break;

        }
    }

    static void drawFrame(int i, int j, int k, int l) {
        Renderer.addRect(11, 59, i, j, (byte) 0, (byte) 0, 10000);
    }

    static void drawBorder(int i, int j, int k, int l) {

        Renderer.addFrame(i, j, k, l, true,
                (byte) 0, 6045999, 10000);
        Renderer.addFrame(i, j, k, l, false,
                (byte) 0, 3021583, 10000);
        Renderer.addFrame(i + 1, j + 1, k - 2, l - 2, false,
                (byte) 0, 11967076, 10000);
    }

    static void drawWindow(int i, int j) {
        Renderer.addFrame(i, j, 72, 69, true,
                (byte) 0, 6045999, 10000);
        Renderer.addFrame(i, j, 72, 69, false,
                (byte) 0, 3021583, 10000);
        Renderer.addFrame(i + 1, j + 1, 70, 67, false,
                (byte) 0, 11967076, 10000);
        drawGrid(i + 3, j + 3, 23, 23, 9, 3, 10000);
    }

    static void handleTabKey(int key) {
        int l = 5;
        switch (key) {
            case -7: // '\uFFF9'
                Game.setState((byte) 36);
                break;
            case -6: // '\uFFFA'
            case -5: // '\uFFFB'
                byte kind;
                if (forgeBonus == 0) {
                    if (actorIndex == 2)
                        kind = 1;
                    else
                        kind = 0;
                } else {
                    if (forgeBonus == 1 || forgeBonus == 2)
                        kind = (byte) (forgeBonus + 1);
                    else if (forgeBonus == 3)
                        kind = (byte) (forgeBonus + 2);
                    else
                        kind = (byte) forgeBonus;
                }
                setItems(
                        GameData.menuItems,
                        GameData.itemsOfKinds(new byte[] { kind }),
                        true);
                selectCurrent();
                forgeTotal = 0;
                confirmed = true;
                Game.setState((byte) 38);
                break;

            case -1: // '\uFFFF'
                switch (forgeBonus) {
                    case 0:
                    case 1:
                        forgeBonus = 4;
                        break;
                    case 2:
                    case 3:
                        forgeBonus -= 2;
                        break;
                    case 4:
                        forgeBonus = 2;
                        break;
                }
                updateTab();
                break;
            case -2: // '\uFFFE'
                switch (forgeBonus) {
                    case 0:
                    case 1:
                        forgeBonus += 2;
                        break;
                    case 2:
                    case 3:
                        forgeBonus = 4;
                        break;
                    case 4:
                        forgeBonus = 0;
                        break;
                }
                updateTab();
                break;
            case -4: // '\uFFFC'
                switch (forgeBonus) {
                    case 0: // '\0'
                    case 2: // '\002'
                        forgeBonus++;
                        break;
                    case 1: // '\001'
                    case 3: // '\003'
                    case 4: // '\004'
                        forgeBonus--;
                        break;
                }
                updateTab();
                break;
            case -3: // '\uFFFD'
                switch (forgeBonus) {
                    case 0: // '\0'
                    case 2: // '\002'
                        forgeBonus++;
                        break;
                    case 1: // '\001'
                    case 3: // '\003'
                        forgeBonus--;
                        break;
                    case 4: // '\004'
                        forgeBonus -= 2;
                        break;
                }
                updateTab();
                break;
        }
    }

    private static void updateTab() {
        BattleUnit member = GameData.battleUnits[GameData.partyOrder[actorIndex]];
        if (forgeBonus >= member.skills.length ||
                member.skills[forgeBonus] == null) {
            messages = null;
        } else {
            short[] entry = {
                    0, GameData.skillValue(
                            1,
                            member.skills[forgeBonus][0]),
                    1
            };
        }
    }

    static void rollWeighted(BattleUnit member, int which) {
        rolledValue = 0;
        if (which == 0) {
            int r = member.hitBonus;
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] > r) {
                    rolledValue = (byte) (flags[i] - r);
                    return;
                }
                r -= flags[i];
                member.bonusSkillB = (byte) (i + 1);
            }
        } else if (which == 1) {
            int r = member.evadeBonus;
            for (int i = 0; i < levelBonusTable.length; i++) {
                if (levelBonusTable[i] > r) {
                    rolledValue = (byte) (levelBonusTable[i] - r);
                    return;
                }
                r -= levelBonusTable[i];
                member.resist = (byte) (i + 1);
            }
        }
    }

    static void drawEntryPanel(int i, int j) {
        if (Game.currentState != 3) {
            Renderer.addRect(11, 8, i + 103, j + 84, (byte) 2, (byte) 0, 10001);
        }
        Renderer.addImageRect(11, 71, i + 12, j + 62, 0, 0, 145, 24, (byte) 0, (byte) 0,
                10000);
        drawBorder(i + 7, j + 105, 162, 77);
        if (itemIds == null || itemIds.length <= 0 || selectedItem == -1)
            return;
        short[] entry = (short[]) itemList.elementAt(itemIds[0]);

        Renderer.addText("",
                i + 17, j + 66,
                (byte) 0, 8663318, 10000);
        drawTitleOrText(i + 10, j + 110, 150, 75);
    }

    static void drawScrollList(int i, int j) {
        Renderer.addImageRect(11, 71, i + 14, j + 56 + (cursor - itemCount) * (20 + 9), 0,
                47, 113, 20, (byte) 0, (byte) 0,
                10000);
        Renderer.addRect(11, 8, i + 103, j + 77 + (cursor - itemCount) * 29, (byte) 2, (byte) 0,
                10001);
        for (int row = 0; row < 3; row++) {
            int l = itemCount + row;

            Renderer.addImageRect(11, 71, i + 12, j + 54 + row * 29,
                    0, 0, 145, 24, (byte) 0, (byte) 0,
                    10000);
            if (l < itemIds.length) {
                short[] entry = (short[]) itemList.elementAt(itemIds[l]);
                String s = "";
                if (AssetLoader.kinds[entry[1]] == 3) {
                    Renderer.addRect(11, 57, i + 125, j + 52 + row * 29,
                            (byte) 0, (byte) 0, 10000);

                }
                Renderer.addText(s,
                        i + 17, j + 58 + row * 29, (byte) 0, ((l == cursor) ? 16777145 : 8663318),
                        10000);
            }
        }

        drawBorder(i + 7, j + 137, 162, 46);

        drawTitleOrText(i + 10, j + 140, 150, 45);
    }

}
