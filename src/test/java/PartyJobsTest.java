/*
 * Plays one new game, begun once before all tests, through the party, shop, bag, equipment, skill,
 * talent, quest, paid-feature and forge screens with key presses. After that it calls the bag,
 * talent and forge rules directly. JUnit runs the tests in name order and each leaves the game
 * where the next one starts: most end on the map (state 8), and d_ to h_ end in the menu (state
 * 3). Bag entries are short[] stacks in GameData.bagItems: entry and count find one by the packed
 * code at [1] and read its count at [2], and listed maps a cursor position through
 * MenuScreen.itemIds to the stack shown there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Team change, shop, equipment, bag, skills, talents, quests, paid features and forge, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyJobsTest extends GameHarness {
    /**
     * In this file the codes match the kind and id given to addStack as kind * 1024 + id. WHIP
     * 1032 is kind 1, id 8, the id found in equipSlots once it is worn, and SPIRIT 2048 is kind 2,
     * id 0.
     */
    static final short HERB = 0, QI_POWDER = 2, WOOD_SWORD = 1024, WHIP = 1032, JADE = 1047, STONE = 3072, SPIRIT = 2048;
    /**
     * By the same rule these are kind 1, ids 15 and 22. d_ expects both back in the bag once 苏瑶's
     * clothes and helmet are replaced.
     */
    static final short LEATHER_ARMOUR = 1039, LEATHER_HELMET = 1046;

    @BeforeClass
    public static void begin() throws Exception {
        // Runs once for the class, so every test shares this one game and its state.
        newGame();
    }

    /** Presses FIRE through dialogs and messages (overlays 1, 2) until done holds. */
    static void talkUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            // Only overlays 1 and 2 get FIRE, and otherwise two frames pass. After at most 80
            // rounds the assert reports the state.
            if (MainCanvas.overlayMode == 1 || MainCanvas.overlayMode == 2) press(FIRE);
            else frames(2);
        }
        assertTrue("state " + MainCanvas.currentState, done.getAsBoolean());
    }

    static void openMenu(int tab) throws Exception {
        waitFor(() -> GameState.inputEnabled && MainCanvas.overlayMode == 0, 50);
        press(LSK);
        waitState(3, 50);
        frames(6);
        while (MenuScreen.menuPage != tab) press(RIGHT);
        press(FIRE);
    }

    static void closeMenu() throws Exception {
        press(RSK);
        waitState(8, 100);
    }

    static short[] entry(int packed) {
        for (int i = 0; i < GameData.bagItems.size(); i++) {
            short[] stack = (short[]) GameData.bagItems.elementAt(i);
            // Returns the first stack with the code, or null. When a code spans several stacks
            // (over 99 items), count sees only that first one.
            if (stack[1] == packed) return stack;
        }
        return null;
    }

    static int count(int packed) {
        short[] stack = entry(packed);
        return stack == null ? 0 : stack[2];
    }

    /** Moves a grid cursor right until it points at the bag entry of an item. */
    static void pick(BooleanSupplier there) throws Exception {
        // The condition is read again after each RIGHT, at most 20 times, so it has to look at the
        // current cursor, such as MenuScreen.selectedSlot.
        for (int i = 0; i < 20 && !there.getAsBoolean(); i++) press(RIGHT);
        assertTrue(there.getAsBoolean());
    }

    static short[] listed(int index) {
        // itemIds maps the cursor position to an index in itemList, so listed(0) is the first
        // entry shown, not bagItems' first.
        return (short[]) MenuScreen.itemList.elementAt(MenuScreen.itemIds[index]);
    }

    @Test
    public void a_teamChange() throws Exception {
        walkTo(2, 10);
        walkTo(2, 4);
        // From (2,4) one step right to (3,4), then UP turns the hero toward the elder above.
        walkTo(3, 4);
        step(UP);
        press(FIRE);
        // The talk sets flag 32 and brings unit 2 (石坚) into the party as {0, 1, 2}.
        talkUntil(() -> Config.featureFlags[32] == 1 && MainCanvas.overlayMode == 0 && GameState.inputEnabled);
        assertEquals("队伍变更中", MainCanvas.teamText);
        assertArrayEquals(new short[] {0, 1, 2}, GameData.partyIndices);
        assertEquals(1, GameData.units[2].learnedSkills.length);
        // the chest: gold and supplies
        walkTo(7, 4);
        walkTo(7, 3);
        step(UP);
        press(FIRE);
        // Flag 30 marks the chest as opened, and it gives 200 gold and three herbs.
        talkUntil(() -> Config.featureFlags[30] == 1 && MainCanvas.overlayMode == 0 && GameState.inputEnabled);
        assertEquals(200, GameData.gold);
        assertEquals(3, count(HERB));
    }

    @Test
    public void b_shopBuyChecksMoney() throws Exception {
        walkTo(7, 4);
        walkTo(11, 4);
        step(UP);
        press(FIRE);
        talkUntil(() -> MainCanvas.currentState == 53);
        // State 53 is the shop list. Two RIGHTs reach the qi powder, and the FIRE in state 54 buys
        // it for 30 gold: 200 → 170.
        press(RIGHT, RIGHT, FIRE);
        waitState(54, 10);
        press(FIRE);
        assertEquals(170, GameData.gold);
        assertEquals(1, count(QI_POWDER));
        free();
        // With 10 gold the same purchase is refused, and gold and the powder count stay unchanged.
        GameData.gold = 10;
        press(FIRE, FIRE);
        free();
        assertEquals(10, GameData.gold);
        assertEquals(1, count(QI_POWDER));
        GameData.gold = 170;
        press(RSK);
        // RSK returns to the shop, and the wait holds until a five-entry list shows. The whip
        // there costs 40 (170 → 130).
        talkUntil(() -> MainCanvas.currentState == 53 && MenuScreen.itemIds.length == 5);
        press(RIGHT, FIRE, FIRE);
        assertEquals(130, GameData.gold);
        assertEquals(1, count(WHIP));
        free();
        press(RSK);
        waitState(52, 20);
    }

    @Test
    public void c_shopSellsTheChosenItemAtHalfPrice() throws Exception {
        // In state 52, listed(1) is the qi powder, and DOWN moves the cursor onto it.
        assertEquals(QI_POWDER, listed(1)[1]);
        press(DOWN, FIRE);
        waitState(58, 10);
        press(FIRE);
        assertEquals(0, count(QI_POWDER));
        assertEquals(3, count(HERB));
        // The powder sells for half its buying price of 30: 130 + 15 = 145.
        assertEquals(145, GameData.gold);
        free();
        press(FIRE, RIGHT, FIRE);
        // With one RIGHT between the FIREs two herbs go, 3 → 1, for 20 gold (145 → 165), 10 each.
        assertEquals(1, count(HERB));
        assertEquals(165, GameData.gold);
        free();
        press(RSK);
        waitState(8, 20);
    }

    @Test
    public void d_equipmentReplaceAndRemove() throws Exception {
        openMenu(0);
        waitState(31, 10);
        press(RIGHT, RIGHT, FIRE, FIRE, FIRE);
        waitState(38, 10);
        press(FIRE);
        // The whip goes on unit 2, so slot 0 holds id 8 and the wooden sword it held returns to
        // the bag.
        assertEquals(8, GameData.units[2].equipSlots[0][0]);
        assertEquals(0, count(WHIP));
        assertEquals(1, count(WOOD_SWORD));
        free();
        press(FIRE, DOWN, FIRE);
        // FIRE, DOWN, FIRE take the weapon off: slot 0 becomes null and the whip returns to the
        // bag.
        assertNull(GameData.units[2].equipSlots[0]);
        assertEquals(1, count(WHIP));
        free();
        // 苏瑶: a 布帽 (equip 21) and a 布衣 (14) replace her 皮盔 in the helmet slot 1 and her 皮甲 in the clothes slot 2
        BattleUnit su = GameData.units[1];
        // Kept to check her stats after the swap: the cloth pieces give 30 less max HP and 7 less
        // defense than the leather ones.
        int maxHp = su.maxHp, defense = su.defense;
        GameData.addStack(1, 21, 1, false);
        GameData.addStack(1, 14, 1, false);
        press(RSK, LEFT, FIRE, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(21, su.equipSlots[1][0]);
        assertEquals(1, count(LEATHER_HELMET));
        free();
        press(RIGHT, FIRE, FIRE, FIRE);
        assertEquals(14, su.equipSlots[2][0]);
        assertEquals(1, count(LEATHER_ARMOUR));
        assertEquals(maxHp - 30, su.maxHp);
        assertEquals(defense - 7, su.defense);
        free();
        press(RSK, RSK);
        waitState(3, 10);
    }

    @Test
    public void e_bagUseSellEquipMaterials() throws Exception {
        GameData.addStack(0, 7, 1, false); // 行军散: heals the whole party
        press(RIGHT, FIRE);
        waitState(32, 10);
        BattleUnit hero = GameData.units[0];
        hero.hp = 10;
        press(RIGHT, FIRE, FIRE, FIRE);
        waitState(78, 10);
        press(FIRE);
        // Using the last herb raises 林逸 from 10 to 60 HP, and count(HERB) drops to 0.
        assertEquals(60, hero.hp);
        assertEquals(0, count(HERB));
        free();
        // a party of 林逸 and 石坚: 行军散 heals them, not 苏瑶 outside the party
        BattleUnit su = GameData.units[1], shi = GameData.units[2];
        int suHp = su.hp, shiHp = shi.hp;
        // The party is swapped only for this use and restored before the asserts. 石坚 rises from 10
        // to 110 while 苏瑶, outside the party, stays at 10, and both HP values are put back
        // afterwards.
        GameData.partyIndices = new short[] {0, 2};
        su.hp = shi.hp = 10;
        press(FIRE, FIRE);
        waitState(78, 10);
        press(FIRE);
        GameData.partyIndices = new short[] {0, 1, 2};
        assertEquals(110, shi.hp);
        assertEquals(10, su.hp);
        su.hp = suHp;
        shi.hp = shiHp;
        free();
        press(RSK, LEFT, FIRE);
        waitState(45, 10);
        pick(() -> listed(MenuScreen.selectedSlot)[1] == JADE);
        press(FIRE, FIRE, FIRE);
        // The jade is worn by 林逸 in equipment slot 4 as id 23.
        assertEquals(23, hero.equipSlots[4][0]);
        free();
        pick(() -> listed(MenuScreen.selectedSlot)[1] == WOOD_SWORD);
        // FIRE, DOWN, FIRE sell the wooden sword for 20 (165 → 185).
        press(FIRE, DOWN, FIRE);
        assertEquals(0, count(WOOD_SWORD));
        assertEquals(185, GameData.gold);
        free();
        press(RSK, LEFT, FIRE);
        waitState(51, 10);
        // The materials page (state 51) lists the stone first.
        assertEquals(STONE, listed(0)[1]);
        press(RSK, RSK);
        waitState(3, 10);
    }

    @Test
    public void f_skillsHealOutOfBattle() throws Exception {
        press(RIGHT, FIRE, RIGHT, FIRE);
        waitState(33, 10);
        BattleUnit healer = GameData.units[1], hero = GameData.units[0];
        hero.hp = 10;
        int mp = healer.mp;
        press(FIRE);
        // The heal gives 30% of max HP plus 10, with integer division: at 160 max HP, 10 + 48 + 10
        // = 68. The healer pays 8 MP.
        assertEquals(10 + hero.maxHp * 30 / 100 + 10, hero.hp);
        assertEquals(mp - 8, healer.mp);
        free();
        press(RSK, RSK);
        waitState(3, 10);
    }

    @Test
    public void g_talentUpgrade() throws Exception {
        BattleUnit hero = GameData.units[0];
        int attack = hero.attack;
        press(RIGHT, FIRE, FIRE, RIGHT, RIGHT, FIRE);
        waitState(69, 10);
        press(FIRE);
        waitState(77, 10);
        assertEquals(2, hero.talentPoints);
        assertEquals(1, hero.talentList[2].level);
        // Learning the third talent leaves 2 talent points and adds 3 attack.
        assertEquals(attack + 3, hero.attack);
        // a talent at its max level answers in the talent screen, not in the tutorial
        press(RSK, LEFT, LEFT, FIRE);
        waitState(77, 10);
        assertEquals("该技能已到达最高级！", MenuScreen.messageDetail);
        press(RSK);
        waitState(64, 10);
        press(RSK, RSK);
        waitState(3, 10);
    }

    @Test
    public void h_questLists() throws Exception {
        press(RIGHT, FIRE);
        waitState(66, 10);
        assertEquals("村长的嘱托", MenuScreen.questList[0].name);
        // RIGHT switches between the two quest lists, and each one shows its own first quest.
        press(RIGHT);
        assertEquals("精魄之道", MenuScreen.questList[0].name);
        press(RSK);
        waitState(3, 10);
    }

    @Test
    public void i_paidFeatureAnswersUnpaid() throws Exception {
        press(RIGHT, FIRE, DOWN, FIRE);
        waitState(99, 10);
        press(FIRE);
        // Unpaid, the offer screen (state 99) leads on to state 68 without adding gold.
        waitState(68, 10);
        assertEquals(185, GameData.gold);
        try {
            press(DOWN, FIRE);
            waitState(99, 10);
            // Marked paid, the second feature adds 20000 gold (185 → 20185). The finally resets
            // billing so later tests run unpaid.
            billing.SmsBilling.setPaid(true);
            press(FIRE);
            assertEquals(20185, GameData.gold);
        } finally {
            billing.SmsBilling.setPaid(false);
        }
        free();
        press(RSK);
        waitState(3, 10);
        closeMenu();
    }

    @Test
    public void j_forgeWithSpirits() throws Exception {
        GameData.tryAddStack(2, 0, 4, false); // 初阶力魄, as a won battle drops them
        walkTo(2, 4);
        walkTo(2, 8);
        step(RIGHT);
        press(FIRE);
        // State 79 is the forge, and FIRE opens its equipment grid (state 83).
        talkUntil(() -> MainCanvas.currentState == 79);
        int gold = GameData.gold;
        press(FIRE);
        waitState(83, 10);
        pick(() -> listed(MenuScreen.selectedSlot)[1] == WHIP);
        short[] whip = listed(MenuScreen.selectedSlot);
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        // Forging the whip (id 8) with one spirit costs 10 gold, the same 10 that t_ computes. It
        // sets [3] to 1 and [4] to 3 and uses one of the four spirits.
        assertEquals(gold - 10, GameData.gold);
        assertEquals(1, whip[3]);
        assertEquals(3, whip[4]);
        assertEquals(3, count(SPIRIT));
        free();
        press(RSK);
        waitState(8, 10);
    }

    @Test
    public void k_combineSpirits() throws Exception {
        walkTo(2, 10);
        walkTo(10, 10);
        walkTo(10, 8);
        step(RIGHT);
        press(FIRE);
        talkUntil(() -> MainCanvas.currentState == 86);
        int gold = GameData.gold;
        press(FIRE, FIRE, RIGHT, RIGHT, FIRE, FIRE);
        // Three spirits of id 0 combine into one of id 7 for 60 gold.
        assertEquals(0, count(SPIRIT));
        assertEquals(1, count(SPIRIT + 7));
        assertEquals(gold - 60, GameData.gold);
        free();
        press(RSK);
        waitState(8, 10);
    }

    @Test
    public void r_bagStackingAndLimits() throws Exception {
        GameData.bagItems.removeAllElements();
        GameData.addStack(0, 1, 150, false);
        // 150 of one item split into stacks of 99 and 51, and the next 10 fill the partial stack
        // to 61.
        assertEquals(2, GameData.bagItems.size());
        assertEquals(99, ((short[]) GameData.bagItems.elementAt(0))[2]);
        assertEquals(51, ((short[]) GameData.bagItems.elementAt(1))[2]);
        GameData.addStack(0, 1, 10, false);
        assertEquals(61, ((short[]) GameData.bagItems.elementAt(1))[2]);
        // reduceBagItem takes a bag index, and taking all 61 from index 1 removes that stack.
        GameData.reduceBagItem(1, 61);
        assertEquals(1, GameData.bagItems.size());
        GameData.addStack(1, 0, 99, false); // equipment does not stack: 99 slots
        // 99 equipment entries plus the one stack make 100. At that size tryAddStack refuses a new
        // kind and hasRoom refuses even one more of kind 0, id 1, while a count of 0 still fits.
        assertEquals(100, GameData.bagItems.size());
        assertFalse(GameData.tryAddStack(0, 2, 1, false));
        assertTrue(GameData.hasRoom(0, 1, 0));
        assertFalse(GameData.hasRoom(0, 1, 1));
        assertEquals(100, GameData.bagItems.size());
        GameData.bagItems.removeAllElements();
        GameData.addStack(0, 1, 150, false);
        // Only one stack of 90 remains, so the 60 came from the last stack first: all 51 of it,
        // then 9 of the 99.
        GameData.removeItems(0, 1, 60); // more than the last stack (51) holds
        assertEquals(1, GameData.bagItems.size());
        assertEquals(90, count(1));
        GameData.bagItems.removeAllElements();
    }

    @Test
    public void s_talentUpgradeRules() throws Exception {
        BattleUnit healer = GameData.units[1];
        Talent[] talents = healer.talentList;
        healer.talentPoints = 5;
        // Each refusal leaves its reason in messageDetail. A success spends one point (1 → 0) and
        // raises the level from 0 to 1.
        MenuScreen.upgradeTalent(healer, talents[8]); // needs 臂力 at level 3
        assertEquals("需要：臂力3级", MenuScreen.messageDetail);
        MenuScreen.upgradeTalent(healer, talents[0]); // 回春: max level 1
        assertEquals("该技能已到达最高级！", MenuScreen.messageDetail);
        healer.talentPoints = 0;
        MenuScreen.upgradeTalent(healer, talents[2]);
        assertEquals("天赋不足！", MenuScreen.messageDetail);
        assertEquals(0, talents[2].level);
        healer.talentPoints = 1;
        MenuScreen.upgradeTalent(healer, talents[2]);
        assertEquals("升级成功！", MenuScreen.messageDetail);
        assertEquals(1, talents[2].level);
        assertEquals(0, healer.talentPoints);
    }

    @Test
    public void t_forgeCost() throws Exception {
        short[] blade = GameData.newEquipEntry(1, 10, 1, (short) 30, (short) 0, (short) 0, (short) 0); // 铁鞭: level 6
        short[] spirits = GameData.newItemEntry(2, 7, 2); // 中阶力魄 x2 (strength 20 each)
        // A level-6 blade with two spirits costs 2 * 2 * 2 * 6 = 48. Below, 47 gold is refused and
        // 48 is spent in full.
        assertEquals(2 * 2 * 2 * 6, MenuScreen.computeCraftCost(blade, spirits));
        assertEquals(10, MenuScreen.computeCraftCost(GameData.newEquipEntry(1, 8, 1, (short) 11, (short) 0, (short) 0, (short) 0), GameData.newItemEntry(2, 0, 1)));
        GameData.bagItems.removeAllElements();
        GameData.bagItems.addElement(spirits);
        MenuScreen.chosenEquip = blade;
        MenuScreen.chosenSpirit = spirits;
        GameData.gold = 47;
        assertFalse(MenuScreen.craftItem(blade, spirits, (short) 1)); // gold short
        GameData.gold = 48;
        assertFalse(MenuScreen.craftItem(blade, spirits, (short) 2)); // strength 30 < 40
        assertTrue(MenuScreen.craftItem(blade, spirits, (short) 1));
        assertEquals(0, GameData.gold);
        // A count-1 forge takes [3] from 30 to 10, sets [4] to 8 and uses one of the two spirits.
        assertEquals(10, blade[3]);
        assertEquals(8, blade[4]);
        assertEquals(1, spirits[2]);
        // FIRE on 锻造 forges the chosen count (2); the next spirit's count starts again at 1
        spirits[2] = 2;
        blade[3] = 40;
        GameData.gold = 48;
        MenuScreen.chosenEquip = blade;
        MenuScreen.chosenSpirit = spirits;
        MenuScreen.chosenCount = 2;
        MenuScreen.slotIndex = 2;
        // With slotIndex 2, FIRE forges chosenCount = 2 spirits. [4] goes from 8 to 24 and
        // chosenCount falls back to 1.
        MenuScreen.onForgeKey(FIRE);
        assertEquals(24, blade[4]);
        assertEquals(1, MenuScreen.chosenCount);
    }
}
