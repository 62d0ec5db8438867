/*
 * JUnit tests that run in name order against one game, each continuing from the state the previous
 * test left behind. Through MainCanvas key presses they cover a scripted fight, attacks, a skill,
 * an auto battle and its rewards, a roaming fight, the battle shop, medicine, and two paid offers
 * left unpaid. From k on, they call the BattleScene, BattleUnit and GameData rules directly on
 * hand-built units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle, played through MainCanvas keys in one game, then the battle rules by direct calls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    /**
     * Filled by d_autoBattleWins and checked by e_winExpGoldLevelUp, which works only because the
     * tests run in name order.
     */
    static int goldBefore, expBefore, bonusBefore;

    static BattleUnit current() {
        return BattleScene.units[BattleScene.currentUnit];
    }

    /**
     * Sums hp over the units whose controlType equals side. Side 1 holds the units that e takes
     * goldDrop and exp from, and j expects side 0 to be at zero after a loss.
     */
    static int sideHp(int side) {
        int sum = 0;
        for (BattleUnit unit : BattleScene.units) sum += unit.controlType == side ? unit.hp : 0;
        return sum;
    }

    /** Dismisses messages/tutorial pages until a hero waits on the command cross, then presses the keys. */
    static void command(int... keys) throws Exception {
        // For at most 400 rounds, FIRE closes any overlay and otherwise one frame passes, until
        // state 71, phase 2 and no overlay hold together. The assert fails fast if phase 2 was
        // never reached.
        for (int i = 0; i < 400 && !(MainCanvas.currentState == 71 && BattleScene.phase == 2 && MainCanvas.overlayMode == 0); i++) {
            if (MainCanvas.overlayMode != 0) press(FIRE); else frames(1);
        }
        assertEquals(2, BattleScene.phase);
        press(keys);
    }

    /** Walks next to an actor (from below), faces it and talks until the battle runs. */
    static void fight(String actor) throws Exception {
        // npc stays null if no player has this label, and reading its position then throws. Tiles
        // are pixel positions divided by 16, so x=112 is column 7.
        Player npc = null;
        for (Player player : GameData.players) if (player != null && actor.equals(player.label)) npc = player;
        walkTo(npc.posX / 16, npc.posY / 16);
        hold(UP, 2);
        // For at most 60 rounds, FIRE is pressed while in state 8 and otherwise five frames pass.
        // waitState then still requires state 71.
        for (int i = 0; i < 60 && MainCanvas.currentState != 71; i++) {
            if (MainCanvas.currentState == 8) press(FIRE); else frames(5);
        }
        waitState(71, 200);
    }

    @Test
    public void a_scriptedEncounter() throws Exception {
        // walkTo and step take tile coordinates. Stepping down from (7,18) is expected to reach
        // scene 2 in state 8.
        newGame();
        walkTo(7, 18);
        step(DOWN);
        waitFor(() -> GameData.nextScene == 2 && MainCanvas.currentState == 8, 400);
        walkTo(7, 8);
        hold(DOWN, 2);
        for (int i = 0; i < 60 && MainCanvas.currentState != 71; i++) {
            if (MainCanvas.currentState == 8) press(FIRE); else frames(5);
        }
        waitState(71, 200);
        // In this encounter the enemies fill slots 2 and 3, with the leader at level 2.
        assertEquals("山贼头目", BattleScene.units[2].name);
        assertEquals(2, BattleScene.units[2].level);
        assertEquals("山贼", BattleScene.units[3].name);
    }

    @Test
    public void b_attack() throws Exception {
        // Attacks can miss, so up to five rounds are tried, and the test passes on the first round
        // that lowers the enemies' total hp.
        for (int i = 0; i < 5; i++) {
            int before = sideHp(1);
            command(LEFT, LEFT, RIGHT, FIRE);
            assertEquals(3, BattleScene.phase);
            // After FIRE confirms, the round runs until phase is no longer 1.
            assertTrue(BattleScene.phaseStep < 6);
            press(FIRE);
            waitFor(() -> BattleScene.phase != 1, 300);
            if (sideHp(1) < before) return;
        }
        assertTrue("five attacks missed", false);
    }

    @Test
    public void c_skill() throws Exception {
        command(LEFT, FIRE);
        assertEquals(7, BattleScene.phase);
        BattleUnit caster = current();
        // The skill list is expected to show the caster's first learned skill first.
        assertEquals(caster.learnedSkills[0].monsterId, MenuScreen.itemIds[0]);
        press(FIRE);
        assertEquals(3, BattleScene.phase);
        // Once the skill is chosen, caster.script holds it, and the next FIRE must spend exactly
        // its mpCost, which is baseMpCost.
        int mp = caster.mp, cost = Talent.mpCost(caster.script);
        assertTrue(cost > 0);
        press(FIRE);
        assertEquals(mp - cost, caster.mp);
        waitFor(() -> BattleScene.phase != 1, 300);
    }

    @Test
    public void d_autoBattleWins() throws Exception {
        // The snapshot is taken before the auto battle so that e can add the enemies' drops to it.
        goldBefore = GameData.gold;
        expBefore = GameData.units[0].exp;
        bonusBefore = GameData.units[0].talentPoints;
        // Key '0' turns on auto battle. Phase 11 with outcome 1 is then expected.
        command('0');
        assertTrue(BattleScene.autoBattle);
        waitFor(() -> BattleScene.phase == 11, 3000);
        assertEquals(1, BattleScene.outcome);
    }

    @Test
    public void e_winExpGoldLevelUp() throws Exception {
        // The expected rewards are the sums of goldDrop and exp over every enemy unit.
        int gold = 0, exp = 0;
        for (BattleUnit unit : BattleScene.units) {
            if (unit.controlType == 1) {
                gold += unit.goldDrop;
                exp += unit.exp;
            }
        }
        BattleUnit hero = GameData.units[0];
        for (int i = 0; i < 100 && MainCanvas.currentState != 8; i++) press(FIRE);
        waitState(8, 200);
        assertEquals(goldBefore + gold, GameData.gold);
        // Total exp is rebuilt as the remaining exp plus expForLevel for each level passed. For
        // example, a level 3 hero with 5 left totals 5 + expForLevel(1) + expForLevel(2).
        int total = hero.exp;
        for (int level = 1; level < hero.level; level++) total += GameData.expForLevel(level);
        assertEquals(expBefore + exp, total);
        assertTrue(hero.level > 1);
        // Each level gained adds one talent point, and the hero ends at full hp.
        assertEquals(bonusBefore + hero.level - 1, hero.talentPoints);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void f_roamingEncounter() throws Exception {
        // Overlays are closed first. DOWN is held until the hero reaches y 240 or the state
        // changes, then released before waiting for state 71.
        frames(20);
        for (int i = 0; i < 40 && MainCanvas.overlayMode != 0; i++) press(FIRE);
        access().keyPressed(DOWN);
        waitFor(() -> hero().posY >= 240 || MainCanvas.currentState != 8, 200);
        access().keyReleased(DOWN);
        waitState(71, 600);
        int enemies = 0;
        for (BattleUnit unit : BattleScene.units) {
            if (unit.controlType == 1) {
                enemies++;
                // Every roaming enemy has the map's enemyLevel and one of two names, and there are
                // two or three of them.
                assertEquals(GameData.mapView.enemyLevel, unit.level);
                assertTrue(unit.name.equals("山贼") || unit.name.equals("野狼"));
            }
        }
        assertTrue(enemies >= 2 && enemies <= 3);
    }

    @Test
    public void g_shop() throws Exception {
        // The bag is padded to 100 entries so that the first purchase meets a full bag. setSize
        // trims it back before the real purchase.
        int gold = GameData.gold, bag = GameData.bagItems.size();
        command(DOWN, FIRE);
        assertEquals(9, BattleScene.phase);
        while (GameData.bagItems.size() < 100) GameData.bagItems.addElement(GameData.newItemEntry(2, 0, 1));
        press(FIRE, FIRE); // a full bag takes nothing and costs nothing
        assertEquals(gold, GameData.gold);
        GameData.bagItems.setSize(bag);
        for (int i = 0; i < 20 && MainCanvas.overlayMode != 0; i++) press(FIRE);
        press(FIRE);
        assertEquals(10, BattleScene.phase);
        press(FIRE);
        // The bought item is consumables[0], and gold drops by its value. The single kind-0 entry
        // is what h later uses up.
        assertEquals(gold - GameData.consumables[0].value, GameData.gold);
        assertEquals(1, GameData.indicesOfKind(0).length);
        for (int i = 0; i < 20 && MainCanvas.overlayMode != 0; i++) press(FIRE);
        press(LEFT);
        assertEquals(47, MenuScreen.cursor);
        press(FIRE, FIRE);
        assertEquals(9, BattleScene.phase);
        press(RSK);
        assertEquals(2, BattleScene.phase);
    }

    @Test
    public void h_medicine() throws Exception {
        command(RIGHT, FIRE);
        assertEquals(5, BattleScene.phase);
        BattleUnit user = current();
        // hp is lowered by 100 so that the heal is visible. Using the medicine then leaves no
        // kind-0 entries in the bag.
        user.hp -= 100;
        int hp = user.hp;
        press(FIRE);
        assertEquals(3, BattleScene.phase);
        press(FIRE);
        assertEquals(0, GameData.indicesOfKind(0).length);
        // Healing lands over later frames, so the check waits for hp to rise by the item's hpFlat.
        waitFor(() -> user.hp == hp + GameData.consumables[0].hpFlat, 100);
    }

    @Test
    public void i_killCommandUnpaid() throws Exception {
        // State 99 is the one EffectPlayer.play sets for a purchase prompt. FIRE on it tries the
        // payment, and the test expects gold and enemy hp unchanged and a return to state 71 phase
        // 2. Auto battle then finishes the fight.
        int gold = GameData.gold, enemyHp = sideHp(1);
        command(UP, FIRE);
        waitState(99, 10);
        press(FIRE);
        assertEquals(71, MainCanvas.currentState);
        assertEquals(2, BattleScene.phase);
        assertEquals(gold, GameData.gold);
        assertEquals(enemyHp, sideHp(1));
        press('0');
        waitFor(() -> BattleScene.phase == 11, 3000);
        for (int i = 0; i < 100 && MainCanvas.currentState != 8; i++) press(FIRE);
        waitState(8, 200);
    }

    @Test
    public void j_loseReviveOfferUnpaidGameOver() throws Exception {
        // Overlays left from i are closed before walking to 魔头. The loss raises the prompt for
        // point 5, and after FIRE the heroes stay at 0 hp with gold unchanged. Holding FIRE then
        // leads to state 9.
        for (int i = 0; i < 40 && MainCanvas.overlayMode != 0; i++) press(FIRE);
        fight("魔头");
        int gold = GameData.gold;
        command('0');
        waitState(99, 3000);
        assertEquals(5, EffectPlayer.point);
        press(FIRE);
        assertEquals(8, BattleScene.phase);
        assertEquals(0, sideHp(0));
        assertEquals(gold, GameData.gold);
        hold(FIRE, 3);
        waitState(9, 100);
    }

    @Test
    public void k_damageRule() {
        BattleUnit attacker = new BattleUnit(), target = new BattleUnit();
        attacker.unitType = 5;
        attacker.attack = 50;
        attacker.buffs = new short[17][2];
        target.defense = 20;
        target.buffs = new short[17][2];
        Monster skill = new Monster();
        skill.powerPercent = 100;
        skill.powerFlat = 10;
        // With hitFlag false, computeDamage gives 0.
        assertEquals(0, BattleScene.computeDamage(attacker, target, skill));
        target.hitFlag = true;
        // (atk*rate% + flat - def*(100+def up-def down)/200) * (100 + atk up - resist)% * (crit 2), +-10%
        int[][] cases = {{0, 0, 0, 0, 0, 50}, {1, 0, 0, 0, 0, 100}, {0, 20, 0, 0, 0, 60},
            {0, 0, 100, 0, 0, 40}, {0, 0, 0, 100, 0, 60}, {0, 0, 0, 0, 20, 40}};
        // Each row gives crit, attacker buff 4, target buffs 6 and 7, resistance and the expected
        // damage. Base is 50 + 10 - 20*100/200 = 50, and crit doubles it to 100. Buff 4 at 20
        // gives 60. Buff 6 at 100 makes the defense term 20 for 40, and buff 7 at 100 makes it 0
        // for 60. Resistance 20 gives 40.
        for (int[] row : cases) {
            attacker.critFlag = row[0] == 1;
            attacker.buffs[4][1] = (short) row[1];
            target.buffs[6][1] = (short) row[2];
            target.buffs[7][1] = (short) row[3];
            target.resistance = (byte) row[4];
            for (int i = 0; i < 20; i++) {
                int damage = BattleScene.computeDamage(attacker, target, skill);
                // The spread is a tenth using integer division, so 50 allows 45 to 55.
                assertTrue(damage + " for " + row[5], damage >= row[5] - row[5] / 10 && damage <= row[5] + row[5] / 10);
            }
        }
        // 50 + 10 - 250 is below 1, and the result is held at 1.
        target.defense = 500;
        assertEquals(1, BattleScene.computeDamage(attacker, target, skill));
        // For unitType 0, a kind-0 talent on skill 1 at level 2 with 10 per level raises the rate
        // for that skill from 100 to 120.
        Talent bonus = new Talent();
        bonus.kind = 0;
        bonus.relatedSkill = 1;
        bonus.valuePerLevel = 10;
        bonus.level = 2;
        attacker.unitType = 0;
        attacker.talentList = new Talent[] {bonus};
        skill.monsterId = 1;
        assertEquals(120, BattleScene.damageRate(attacker, skill));
    }

    @Test
    public void l_healAndStatusRules() {
        BattleUnit unit = new BattleUnit();
        unit.maxHp = 200;
        unit.hp = 100;
        unit.buffs = new short[17][2];
        Monster heal = new Monster();
        heal.powerPercent = 30;
        heal.powerFlat = 10;
        // 30% of maxHp 200 plus 10 gives 70.
        assertEquals(70, BattleScene.damageFor(unit, heal));
        unit.buffs[2] = new short[] {2, 7};
        assertTrue(unit.hasBuff(2));
        // Buff 2 with value 7 takes 7 hp per poison hit, so 100 drops to 93.
        BattleScene.applyPoisonHit(unit);
        assertEquals(93, unit.hp);
        assertFalse(unit.isDisabled());
        unit.buffs[11] = new short[] {3, 0};
        assertTrue(unit.isDisabled());
        // Buff 11 for 3 turns disables the unit, and rollHit against it is expected to succeed. A
        // further poison hit clears the disable.
        assertTrue(new BattleUnit().rollHit(unit));
        BattleScene.applyPoisonHit(unit);
        assertFalse(unit.isDisabled());
        // After tickBuffs, buff 10 with one turn does not disable, and buff 2's count drops from 2
        // to 1.
        unit.buffs[10] = new short[] {1, 0};
        unit.tickBuffs();
        assertFalse(unit.isDisabled());
        assertEquals(1, unit.buffs[2][0]);
        // applyBuffById(15) clears buffs 2 and 13.
        unit.buffs[13] = new short[] {3, 1};
        unit.applyBuffById(15);
        assertFalse(unit.hasBuff(2) || unit.hasBuff(13));
    }

    @Test
    public void m_levelStatsRule() {
        BattleUnit enemy = new BattleUnit();
        // {3, 50, 5} is formula row 3, hp at half maxHp, and level 5, so each per-level step is
        // taken 4 times.
        enemy.init(new byte[] {3, 50, 5}, "山贼");
        int[] formula = GameDataLoader.formulas[3];
        assertEquals(formula[0] + formula[1] * 4, enemy.maxHp);
        assertEquals(formula[4] + formula[5] * 4, enemy.attack);
        assertEquals(formula[6] + formula[7] * 4, enemy.defense);
        assertEquals(enemy.maxHp / 2, enemy.hp);
        assertEquals(formula[11], enemy.exp);
        BattleUnit hero = GameData.units[0];
        int attack = hero.attack, maxHp = hero.maxHp;
        // One level up adds formula index 1 to maxHp and index 5 to attack, and refills hp.
        hero.changeLevel(hero.level + 1);
        assertEquals(maxHp + GameDataLoader.formulas[hero.classId][1], hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        attack += GameDataLoader.formulas[hero.classId][5];
        assertEquals(attack, hero.attack);
        // Once resetUnit recomputes, talents[2] at level 2 adds twice its valuePerLevel to attack.
        GameData.talents[2].level = 2;
        GameData.resetUnit(hero);
        assertEquals(attack + 2 * GameData.talents[2].valuePerLevel, hero.attack);
    }

    @Test
    public void n_hardModeRule() {
        // hardMode is static, so finally restores it for the tests that follow.
        GameData.hardMode = true;
        try {
            BattleUnit enemy = new BattleUnit();
            enemy.init(new byte[] {3, 100, 5}, "山贼");
            int[] formula = GameDataLoader.formulas[3];
            assertEquals(formula[11] * 2, enemy.exp);
            enemy.recalcStats(); // as BattleScene.initUnit does at the battle's start
            // Hard mode doubles exp, triples maxHp and sets attack to 120%, so base attack 30
            // becomes 36. These factors still hold after changeLevel(6).
            assertEquals((formula[0] + formula[1] * 4) * 3, enemy.maxHp);
            assertEquals(enemy.maxHp, enemy.hp);
            assertEquals((formula[4] + formula[5] * 4) * 120 / 100, enemy.attack);
            enemy.changeLevel(6);
            assertEquals((formula[0] + formula[1] * 5) * 3, enemy.maxHp);
            assertEquals((formula[4] + formula[5] * 5) * 120 / 100, enemy.attack);
            assertEquals(formula[11] * 2, enemy.exp);
        } finally {
            GameData.hardMode = false;
        }
    }

    @Test
    public void o_allySideRules() {
        // Two heroes sit on slots 6 and 7 and one enemy on slot 3. targetType 2 picks the chosen
        // ally plus the next one.
        BattleUnit[] units = new BattleUnit[3];
        for (int i = 0; i < 3; i++) {
            units[i] = new BattleUnit();
            units[i].init(new byte[] {3, 100, 1}, "u" + i);
            units[i].controlType = (byte) (i < 2 ? 0 : 1);
            units[i].startIndex = (byte) (i < 2 ? 6 + i : 3);
        }
        BattleScene.units = units;
        BattleScene.targetIndex = 0;
        units[0].script = new Monster();
        units[0].script.targetType = 2; // the chosen ally and one more
        BattleScene.selectTargets(units[0]);
        assertEquals(2, units[0].targets.length);
        assertTrue(units[0].targets[0] == units[0] && units[0].targets[1] == units[1]);
        // addAlly appends at index 3 and is expected to take slot 8, after the heroes' 6 and 7.
        GameData.battleScene.addAlly(new byte[] {3, 100, 1}, "友军");
        assertEquals(8, BattleScene.units[3].startIndex);
    }
}
