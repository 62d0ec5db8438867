/*
 * Runs a turn-based battle between the party (side 0), enemies (side 1) and helper allies (side
 * 2), all held in one static units array where each unit owns a fixed screen slot. updateBattle
 * steps every unit's script and the phase machine, drawBattle queues sprites and text through
 * ImageCache, and onKey turns key presses into menu moves, target picks and actions. Some state
 * also advances from drawBattle: AI turns start from the command prompt, and the defeat, escape
 * and victory flow runs there. The byte phase, together with the counters phaseStep and subStep,
 * carries the whole flow. Phase 1 judges the outcome and picks the fastest unit that has not yet
 * acted, phase 4 settles poison or disablement, phase 2 is the command menu, phase 3 picks a
 * target slot, and phases 8, 11 and 12 handle the end of the battle. Nearly all of this state is
 * static, so only one battle exists at a time, and initBattle has to fill units before anything
 * else reads it.
 */
import java.util.Vector;

public final class BattleScene {
    static GameData host;
    MainCanvas game;
    /**
     * Banners are centred on half of this width, and it is the right-hand bound passed to
     * ImageCache.limitValue when a floating number is queued.
     */
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    /**
     * These are the values stored in phase. The state machine mostly switches on raw numbers, so
     * the numeric value decides which branch runs: 2 is the command menu, 3 target picking and 4
     * the per-unit pre-action step.
     */
    public static final byte PHASE_NONE = -1;
    public static final byte PHASE_START = 0;
    public static final byte PHASE_ATTACK = 1;
    public static final byte PHASE_WAIT = 2;
    public static final byte PHASE_MENU = 3;
    public static final byte PHASE_ITEM = 4;
    public static final byte PHASE_RESULT = 5;
    public static final byte PHASE_SKILL = 6;
    public static final byte PHASE_SHOP = 7;
    public static final byte PHASE_TARGET = 8;
    public static final byte PHASE_SHOP_LIST = 9;
    public static final byte PHASE_EQUIP = 10;
    public static final byte PHASE_WIN = 11;
    public static final byte PHASE_LEVEL = 12;
    public static final byte PHASE_DEFEAT = 13;
    public static final byte PHASE_END = 14;
    public static final byte PHASE_SKILL_ALT = 6;
    /**
     * The two margins and three rows are the same x and y values that SLOT_POSITIONS uses for the
     * back and front columns and the three rows.
     */
    public static final short MARGIN_SMALL = 35;
    public static final short MARGIN_MID = 60;
    public static final short ROW_A = 160;
    public static final short ROW_B = 190;
    public static final short ROW_C = 225;
    public static final int[][] PARTY_POSITIONS = {new int[]{60, 190}, new int[]{120, 190}, new int[]{180, 190}};
    /**
     * There are twelve screen slots, two per row across three rows (y 160, 190, 225). Slots 0 to 5
     * are on the left, with even slots at x 60 and odd slots at x 35. Slots 6 to 11 are on the
     * right, with even slots at x 180 and odd slots at x 205. Party units are placed on the right
     * and enemies on the left, so the even slot of each pair is the column nearer the centre.
     */
    public static final int[][] SLOT_POSITIONS = {new int[]{60, 160}, new int[]{35, 160}, new int[]{60, 190}, new int[]{35, 190}, new int[]{60, 225}, new int[]{35, 225}, new int[]{180, 160}, new int[]{205, 160}, new int[]{180, 190}, new int[]{205, 190}, new int[]{180, 225}, new int[]{205, 225}};
    public static final byte CMD_0 = 0;
    public static final byte CMD_1 = 1;
    public static final byte CMD_2 = 2;
    public static final byte CMD_3 = 3;
    public static final byte CMD_4 = 4;
    public static final byte CMD_5 = 5;
    /**
     * Every fighter in the current battle, in the order initBattle built it (party, then enemies,
     * then allies), with addAlly appending at the end. currentUnit and targetIndex index into this
     * array, while cursor code works in slot numbers and converts through unitAtSlot.
     */
    public static BattleUnit[] units;
    /**
     * phaseStep has several uses. In phase 0 and phase 4 it counts frames, in phase 3 it holds the
     * slot under the cursor, and in the result screens it is the slide-in step. setPhase zeroes
     * it, so any starting value has to be assigned after setPhase is called.
     */
    public static int phaseStep = 0;
    public static int savedCursor = 0;
    public static int tempCursor = 0;
    /**
     * phase is the current state of the battle machine. lastPhase keeps the state that was active
     * before the most recent setPhase. Target picking in phase 3 uses lastPhase to return on back
     * and to know whether an item, a skill or a plain attack is being confirmed.
     */
    public static byte phase = 0;
    private static byte lastPhase = 0;
    /**
     * outcome is set by updateOutcome: -1 means the battle continues, 0 means no party unit is
     * alive, 1 means no enemy is alive, and 2 means battleOver was raised.
     */
    public static byte outcome;
    static boolean canEscape;
    static boolean trialMode;
    /**
     * While autoBattle is set, the command prompt hands player units to performAction just like AI
     * units. Phase 2 then ignores every key except KEY_0.
     */
    static boolean autoBattle;
    static byte pendingResult = -1;
    /**
     * currentUnit is the index into units of the unit whose turn it is. startTurn sets it, and
     * phase 1 resets it to 0 once the battle is decided.
     */
    static byte currentUnit = 0;
    static boolean battleOver;
    /**
     * When inputEnabled is false, startTurn and onKey return at once and the blinking auto-battle
     * label is not drawn.
     */
    static boolean inputEnabled = true;
    /**
     * targetIndex is an index into units, not a slot. The player path gets it from
     * unitAtSlot(phaseStep), while the AI path and forceAction store a unit index directly.
     */
    public static byte targetIndex;
    static final byte MODE_NONE = 0;
    static final byte MODE_ONE = 1;
    static final byte MODE_TWO = 2;
    static final byte MODE_THREE = 3;
    String actionMessage;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_DONE = 2;
    static byte backgroundMode;
    /**
     * The frame table for floating numbers: row 0 is the x drift (always 0) and row 1 is the y
     * rise, which climbs to -35 and then holds. The row length of 9 is the default lifetime in
     * frames that drawEffects gives each entry.
     */
    byte[][] offsets = {new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{0, -12, -18, -26, -30, -32, -35, -35, -35}};
    // each entry: {value, kind, x, y, frame, depth}
    static Vector effects = new Vector();
    public static final byte ACT_ATTACK = 0;
    public static final byte ACT_ITEM = 1;
    public static final byte ACT_SKILL = 2;
    public static final byte ACT_DEFEND = 3;
    public static final byte ACT_MOVE = 4;
    public static final byte ACT_WAIT = 5;
    public static final byte ACT_FLEE = 6;
    /**
     * menuSelection is computed in phase 2 as 2 * cursorOffset[0] + cursorOffset[1]. The cursor
     * moves only one axis at a time within -1..1, so it takes only the values -2, -1, 0, 1 and 2.
     */
    public static int menuSelection;
    /**
     * firstTurn is static, so the command tutorial opens automatically on the first player prompt
     * only, and never again while the class stays loaded.
     */
    static boolean firstTurn = true;
    static final int PANEL_WIDTH = 160;
    static final int PANEL_HEIGHT = 174;
    /**
     * cursorOffset holds the command-menu cursor as {x, y}, each in -1..1, with positive y meaning
     * up on screen. The tutorial cursor also writes to it, so the tutorial leaves the menu cursor
     * where its last page pointed.
     */
    static int[] cursorOffset = new int[2];
    static int PANEL_TOP = 40;
    static int PANEL_LEFT = 42;
    /**
     * enemyStart is reset to units.length - partyCount + 1 and is nudged by the up and down keys
     * during target picking. It never goes above units.length or below that reset value.
     */
    static int enemyStart = 0;
    static boolean moveMode = false;
    /**
     * expMultiplier and goldMultiplier scale every defeated unit's exp and goldDrop in sumExp and
     * sumGold. rollExpMultiplier reassigns expMultiplier each time rewards are computed.
     */
    static byte expMultiplier = 1;
    static byte goldMultiplier = 1;
    /**
     * subStep counts the frames spent in the reward and level-up screens. Work is done at 0, and
     * every later frame only draws the result.
     */
    static int subStep;
    /**
     * goldGain and the fields after it hold what grantRewards and showLevelUp computed on their
     * first frame, so the following frames can draw it again without recomputing.
     */
    int goldGain;
    int expGain;
    int bonusExp;
    int dropItem;
    int dropCount;
    String bonusName;
    static byte roundLimit = 20;
    String levelUpName;
    int newLevel;
    static final byte MAX_SLOTS = 3;
    static final byte MIN_SLOTS = 2;
    /**
     * listener is a one-shot callback: notifyListener passes listenerArg to it and then clears it.
     */
    ScriptRunner listener;
    short listenerArg;

    /**
     * host is static, so the GameData given to the most recently created scene is the one every
     * static method in this class reaches.
     */
    public BattleScene(GameData gameData) {
        host = gameData;
        this.game = MainCanvas.instance;
    }

    public void clearUnits() {
        units = null;
    }

    /**
     * Every phase change goes through here, so phaseStep and subStep always start from 0 in a new
     * phase. The phase being left is kept in lastPhase.
     */
    public static void setPhase(byte newPhase) {
        phaseStep = 0;
        lastPhase = phase;
        phase = newPhase;
        subStep = 0;
    }

    /**
     * Builds one {index, side, slot} entry per fighter, then creates or fetches the BattleUnit
     * objects and places them. The layout tables cover 1 to 6 members per side; any other count
     * gets a null layout.
     */
    public void initBattle() {
        Vector entries = new Vector();
        if (GameData.partyIndices != null) {
            for (int i = 0; i < GameData.partyIndices.length; i++) {
                byte[] layout = layoutFor(GameData.partyIndices.length);
                // Adding 6 moves the party layout onto the right-hand slots. For example, a party
                // of 3 with layout {3, 0, 4} lands in slots 9, 6 and 10.
                entries.addElement(new byte[]{(byte) i, 0, (byte) (layout[i] + 6)});
            }
        }
        if (GameData.enemyTable != null) {
            for (int i = 0; i < GameData.enemyTable.length; i++) {
                byte[] layout = layoutFor(GameData.enemyTable.length);
                entries.addElement(new byte[]{(byte) i, 1, layout[i]});
            }
        }
        if (GameData.allyTable != null) {
            for (int i = 0; i < GameData.allyTable.length; i++) {
                // Every ally is given slot 6. unitAtSlot returns the first match in array order,
                // so cursor lookups on slot 6 find only the earliest unit standing there.
                entries.addElement(new byte[]{(byte) i, 2, 6});
            }
        }
        units = new BattleUnit[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            byte[] entry = (byte[]) entries.elementAt(i);
            byte index = entry[0];
            byte side = entry[1];
            byte slot = entry[2];
            switch (side) {
                case 0:
                    // Party fighters are the same objects stored in GameData.units, not copies, so
                    // damage and level changes made during battle stay on them afterwards.
                    units[i] = GameData.units[GameData.partyIndices[index]];
                    break;
                case 1:
                    units[i] = new BattleUnit();
                    units[i].init(GameData.enemyTable[index], GameData.enemyNames[index]);
                    break;
                case 2:
                    units[i] = new BattleUnit();
                    units[i].init(GameData.allyTable[index], GameData.allyNames[index]);
                    break;
            }
            // initUnit runs for party units as well, so their buffs, position, acted flag and
            // state are rebuilt at the start of each battle.
            initUnit(units[i], side, slot);
        }
        GameData.gameCleared = false;
        autoBattle = false;
        GameData.battleActive = true;
        menuSelection = 0;
        phaseStep = 0;
        battleOver = false;
        inputEnabled = true;
        drawIdle();
        // Same starting value that the target-confirm paths restore after an action is launched.
        enemyStart = units.length - GameData.partyIndices.length + 1;
    }

    /**
     * Gives the unit a fresh 17x2 buff table, records its side in controlType and its slot in
     * startIndex, and copies that slot's screen position. It also picks a random starting
     * animation frame and ends with reset and recalcStats. Buff rows read in this class are 2
     * (poison damage), 4 (attack bonus), 6 and 7 (defence up and down) and 16 (extra action).
     */
    private static void initUnit(BattleUnit battleUnit, int side, int slot) {
        battleUnit.buffs = new short[17][2];
        battleUnit.controlType = (byte) side;
        battleUnit.startIndex = (byte) slot;
        battleUnit.posX = SLOT_POSITIONS[slot][0];
        battleUnit.posY = SLOT_POSITIONS[slot][1];
        battleUnit.setState((byte) 0);
        battleUnit.frameIndex = ImageCache.randomUpTo(8);
        battleUnit.acted = false;
        battleUnit.reset();
        battleUnit.recalcStats();
    }

    /**
     * Maps a side's member count to slot numbers 0..5, listed in member order. For example, 2
     * members use slots 1 and 5, and 4 members use 0, 2, 4 and 3.
     */
    private static byte[] layoutFor(int count) {
        byte[] layout = null;
        switch (count) {
            case 1:
                layout = new byte[]{3};
                break;
            case 2:
                layout = new byte[]{1, 5};
                break;
            case 3:
                layout = new byte[]{3, 0, 4};
                break;
            case 4:
                layout = new byte[]{0, 2, 4, 3};
                break;
            case 5:
                layout = new byte[]{0, 2, 4, 1, 5};
                break;
            case 6:
                layout = new byte[]{0, 2, 4, 1, 3, 5};
                break;
        }
        return layout;
    }

    private int getInitiative(BattleUnit battleUnit) {
        return battleUnit.speed;
    }

    /**
     * Returns the unit with the highest speed among those that are alive, have not acted this
     * round and are not running an action. Ties keep the earlier index because the comparison is
     * strict. If no unit qualifies, the result is 0. It also resets the map scroll to 0, 0.
     */
    public byte pickNextUnit() {
        byte next = 0;
        int best = -1;
        for (int i = 0; i < units.length; i++) {
            if (!units[i].acted && units[i].isAlive() && !units[i].active && getInitiative(units[i]) > best) {
                best = getInitiative(units[i]);
                next = (byte) i;
            }
        }
        TileMapView.setScroll(0, 0);
        return next;
    }

    /**
     * A round is over when every unit with hp above 0 has acted. Dead units never block the round.
     */
    private boolean allUnitsActed() {
        for (int i = 0; i < units.length; i++) {
            if (!units[i].acted && units[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    private void resetActed() {
        for (int i = 0; i < units.length; i++) {
            units[i].acted = false;
        }
    }

    /**
     * Starts the next unit's turn. If everyone alive has already acted, the round's flags are
     * cleared first. The chosen unit is marked acted at once, before it does anything, so the next
     * pickNextUnit passes over it.
     */
    private void startTurn() {
        if (!inputEnabled) {
            return;
        }
        if (allUnitsActed()) {
            resetActed();
        }
        currentUnit = pickNextUnit();
        setPhase((byte) 4);
        menuSelection = 0;
        units[currentUnit].acted = true;
    }

    /**
     * Phase 1 waits while this is true, so a unit marked paused holds the whole turn order until
     * it is unpaused.
     */
    public static boolean anyPaused() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].paused) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills battleUnit.targets according to the target type of its current script. Types 0, 1, 4
     * and 7 take only units[targetIndex]. Types 2 and 5 take up to two units from the unit's own
     * or the opposing side. Types 3 and 6 take every living unit of that side, type 8 every dead
     * unit on the unit's own side, and type 9 every living unit. Any other type leaves targets
     * null.
     */
    public static void selectTargets(BattleUnit battleUnit) {
        battleUnit.targets = null;
        int count = 2;
        System.out.println(new StringBuffer().append("item range == ").append(battleUnit.script.targetType).toString());
        switch (battleUnit.script.targetType) {
            case 0:
            case 1:
            case 4:
            case 7:
                battleUnit.targets = new BattleUnit[1];
                battleUnit.targets[0] = units[targetIndex];
                break;
            case 2:
                pickSideTargets(battleUnit, allySides(battleUnit.controlType), count);
                break;
            case 3:
                pickAliveTargets(battleUnit, allySides(battleUnit.controlType));
                break;
            case 5:
                pickSideTargets(battleUnit, opponentSides(battleUnit.controlType), count);
                break;
            case 6:
                pickAliveTargets(battleUnit, opponentSides(battleUnit.controlType));
                break;
            case 8:
                pickDeadTargets(battleUnit, allySides(battleUnit.controlType));
                break;
            case 9:
                pickAliveTargets(battleUnit, new byte[]{0, 1, 2});
                break;
        }
    }

    /**
     * The first target is always units[targetIndex], and the array length is the smaller of count
     * and the number of living units on the listed sides. Each extra target is drawn at random and
     * redrawn until it is alive, on a listed side and not already chosen, so the loop ends only
     * when such a unit exists.
     */
    private static void pickSideTargets(BattleUnit battleUnit, byte[] sides, int count) {
        battleUnit.targets = new BattleUnit[Math.min(count, countAlive(sides))];
        battleUnit.targets[0] = units[targetIndex];
        byte[] chosen = new byte[battleUnit.targets.length];
        for (int i = 0; i < chosen.length; i++) {
            chosen[i] = -1;
        }
        chosen[0] = targetIndex;
        for (int i = 1; i < battleUnit.targets.length; i++) {
            byte candidate = (byte) ImageCache.randomUpTo(units.length - 1);
            while (!units[candidate].isAlive() || !hasSideMatch(units[candidate], sides) || !notChosenYet(chosen, candidate, i)) {
                candidate = (byte) ImageCache.randomUpTo(units.length - 1);
            }
            battleUnit.targets[i] = units[candidate];
            chosen[i] = candidate;
        }
    }

    /**
     * Checks only the first count entries of chosen, the ones filled so far. The -1 placeholders
     * after them are never compared.
     */
    private static boolean notChosenYet(byte[] chosen, int index, int count) {
        for (int i = 0; i < count; i++) {
            if (chosen[i] == index) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every living unit of the listed sides in array order. Moving start past each match
     * means no unit is added twice, and the array is sized by countAlive so every entry gets
     * filled.
     */
    private static void pickAliveTargets(BattleUnit battleUnit, byte[] sides) {
        int start = 0;
        battleUnit.targets = new BattleUnit[countAlive(sides)];
        for (int i = 0; i < battleUnit.targets.length; i++) {
            boolean found = false;
            for (int j = start; j < units.length; j++) {
                int k = 0;
                while (true) {
                    if (k >= sides.length) {
                        break;
                    }
                    if (units[j].controlType != sides[k] || !units[j].isAlive()) {
                        k++;
                    } else {
                        battleUnit.targets[i] = units[j];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    start = j + 1;
                    break;
                }
            }
        }
    }

    /**
     * Works the same way as pickAliveTargets, but collects units for which isAlive() is false.
     */
    private static void pickDeadTargets(BattleUnit battleUnit, byte[] sides) {
        int start = 0;
        battleUnit.targets = new BattleUnit[countDead(sides)];
        for (int i = 0; i < battleUnit.targets.length; i++) {
            boolean found = false;
            for (int j = start; j < units.length; j++) {
                int k = 0;
                while (true) {
                    if (k >= sides.length) {
                        break;
                    }
                    if (units[j].controlType != sides[k] || units[j].isAlive()) {
                        k++;
                    } else {
                        battleUnit.targets[i] = units[j];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    start = j + 1;
                    break;
                }
            }
        }
    }

    /**
     * A unit adds one for each listed side that matches its controlType. The side lists used here
     * have no repeats, so each unit is counted at most once.
     */
    private static byte countAlive(byte[] sides) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < sides.length; j++) {
                if (units[i].controlType == sides[j] && units[i].isAlive()) {
                    count = (byte) (count + 1);
                }
            }
        }
        return count;
    }

    private static byte countDead(byte[] sides) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < sides.length; j++) {
                if (units[i].controlType == sides[j] && !units[i].isAlive()) {
                    count = (byte) (count + 1);
                }
            }
        }
        return count;
    }

    /**
     * Party (0) and allies (2) fight together against enemies (1). Any other side value returns
     * null.
     */
    private static byte[] opponentSides(int side) {
        switch (side) {
            case 0:
            case 2:
                return new byte[]{1};
            case 1:
                return new byte[]{0, 2};
            default:
                return null;
        }
    }

    /**
     * Returns the sides that count as the same team as the given side: {0, 2} for party or allies,
     * {1} for enemies, and null for any other side value.
     */
    private static byte[] allySides(int side) {
        switch (side) {
            case 0:
            case 2:
                return new byte[]{0, 2};
            case 1:
                return new byte[]{1};
            default:
                return null;
        }
    }

    /**
     * Returns true when no living unit has the given side, including when units has no unit of
     * that side at all.
     */
    public boolean noneOfSide(byte side) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].controlType == side && units[i].isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The enemy wipe is checked before the party wipe, so if both sides fall on the same frame the
     * result is a win (1).
     */
    private void updateOutcome() {
        if (battleOver) {
            outcome = 2;
        } else if (noneOfSide((byte) 1)) {
            outcome = 1;
        } else if (noneOfSide((byte) 0)) {
            outcome = 0;
        } else {
            outcome = -1;
        }
    }

    /**
     * Starts an AI or auto-battle action: it picks a skill and a target, fills targets, marks the
     * unit active from script step 0, and returns to phase 1, where the outcome is checked again.
     */
    private void performAction(BattleUnit battleUnit) {
        chooseMove(battleUnit);
        selectTargets(battleUnit);
        battleUnit.active = true;
        battleUnit.scriptStep = 0;
        setPhase((byte) 1);
    }

    /**
     * Picks a skill index and sets up the unit's script. The default index comes from
     * GameData.weaponLevel with 35. With aiKind 1, a unit that has more than one skill has a (20 +
     * level/2) percent chance of a random skill from index 1 upward and otherwise uses skill 0; at
     * level 30 that chance is 35 percent. With aiKind 2, actionCount values 1, 4, 7 and so on use
     * skill 1.
     */
    private void chooseMove(BattleUnit battleUnit) {
        byte skillIndex = GameData.weaponLevel(battleUnit, 35);
        switch (battleUnit.aiKind) {
            case 1:
                if (battleUnit.skillList.length == 1) {
                    skillIndex = 0;
                    break;
                } else if (ImageCache.percentChance((byte) (20 + (battleUnit.level / 2)))) {
                    skillIndex = (byte) ImageCache.randomRange(1, battleUnit.skillList.length - 1);
                    break;
                } else {
                    skillIndex = 0;
                    break;
                }
            case 2:
                if (battleUnit.actionCount % 3 == 1) {
                    skillIndex = 1;
                    break;
                }
                break;
        }
        GameData.setupUnit(battleUnit, battleUnit.skillList[skillIndex], true);
        // Unlike pickTargetFor, this returns a unit index, so it can be stored directly in
        // targetIndex.
        targetIndex = pickTargetUnit(battleUnit.script.targetType, battleUnit);
    }

    private boolean rollChance(int bonus) {
        return ImageCache.percentChance(Math.min(10 + bonus, 60));
    }

    /**
     * Types 0 and 9 target the acting unit, types 1 to 3 a random living unit on its own side, and
     * types 4 to 6 a random living opponent. Any other type falls back to index 0.
     */
    private byte pickTargetUnit(byte tier, BattleUnit battleUnit) {
        byte target = 0;
        switch (tier) {
            case 0:
            case 9:
                target = currentUnit;
                break;
            case 1:
            case 2:
            case 3:
                target = pickRandomUnit(allySides(battleUnit.controlType));
                break;
            case 4:
            case 5:
            case 6:
                target = pickRandomUnit(opponentSides(battleUnit.controlType));
                break;
        }
        return target;
    }

    /**
     * Draws random indices until one is alive and on a listed side. It does not return while no
     * such unit exists.
     */
    private byte pickRandomUnit(byte[] sides) {
        byte index = (byte) ImageCache.randomUpTo(units.length - 1);
        while (true) {
            if (units[index].isAlive() && hasSideMatch(units[index], sides)) {
                return index;
            }
            index = (byte) ImageCache.randomUpTo(units.length - 1);
        }
    }

    private static boolean hasSideMatch(BattleUnit battleUnit, byte[] sides) {
        for (int i = 0; i < sides.length; i++) {
            if (battleUnit.controlType == sides[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called once per frame. Every unit's script runs first, then the phase-specific step. Phase 0
     * waits 15 frames before entering phase 1. Phase 1 judges the battle and either starts the
     * next turn or begins the ending. Phase 4 runs unitAct for the current unit.
     */
    public void updateBattle() {
        GameData.updateShake();
        for (int i = 0; i < units.length; i++) {
            units[i].runScript();
        }
        switch (phase) {
            case PHASE_START:
                if (++phaseStep >= 15) {
                    setPhase((byte) 1);
                }
                return;
            case 1:
                cursorOffset[0] = 0;
                cursorOffset[1] = 0;
                updateOutcome();
                updateUnits();
                // A positive buff 16 clears the acted flag, so this unit can be picked again
                // before the round resets.
                if (units[currentUnit].buffs[16][0] > 0) {
                    units[currentUnit].acted = false;
                }
                if (outcome == -1) {
                    // While any unit is paused, no new turn starts and the ending is not entered
                    // either.
                    if (anyPaused()) {
                        return;
                    }
                    startTurn();
                    return;
                }
                if (!anyPaused()) {
                    if (outcome == 0) {
                        // On a party wipe with feature flag 15 set to 1 and effect 5 enabled,
                        // effect 5 plays, and the battle stays in phase 1 without moving to the
                        // end screen.
                        if (Config.featureFlags[15] == 1 && EffectPlayer.isEnabled(5)) {
                            MainCanvas.instance.effectPlayer.play(5);
                            return;
                        }
                        // When trialMode is false, a party wipe shows a popup and revives everyone
                        // through resetAllUnitsForRound. The battle then goes on in phase 1
                        // instead of ending.
                        if (!trialMode) {
                            MainCanvas.showPopup(new String[]{"试玩期间，免费复活！"});
                            resetAllUnitsForRound();
                            return;
                        }
                    }
                    // Every other decided outcome, meaning defeat in trial mode, a win or a
                    // battleOver escape, goes to phase 8, where drawBattle calls finishBattle.
                    setPhase((byte) 8);
                }
                // Also runs while units are still paused after the battle is decided, so
                // currentUnit is already 0 when finishBattle reads it.
                currentUnit = 0;
                return;
            case 4:
                unitAct(units[currentUnit]);
                return;
            default:
                return;
        }
    }

    /**
     * The party and allies get full hp, full mp and state 0. Every enemy is marked as having
     * acted, and living enemies drop to 1 hp, so the next turn goes to a party member or ally and
     * one hit can finish each enemy.
     */
    public static void resetAllUnitsForRound() {
        for (int i = 0; i < units.length; i++) {
            BattleUnit battleUnit = units[i];
            if (battleUnit.controlType != 1) {
                battleUnit.hp = battleUnit.maxHp;
                battleUnit.mp = battleUnit.maxMp;
                battleUnit.setState((byte) 0);
            } else {
                if (battleUnit.hp > 0) {
                    battleUnit.hp = 1;
                }
                battleUnit.acted = true;
            }
        }
    }

    private void updateUnits() {
        for (int i = 0; i < units.length; i++) {
            units[i].update();
        }
    }

    /**
     * The pre-action step for the current unit. A poisoned unit takes its poison damage and a
     * disabled unit shows a message, and either banner stays up while phaseStep counts to 16. With
     * neither condition, phaseStep jumps to 16 so the action starts on the same frame. After that,
     * a dead or disabled unit ends its turn, a party unit opens the command menu, and an enemy or
     * ally acts through performAction.
     */
    private void unitAct(BattleUnit battleUnit) {
        if (phaseStep == 0) {
            this.actionMessage = null;
            if (battleUnit.hasBuff(2)) {
                this.actionMessage = new StringBuffer().append(battleUnit.name).append("毒发").toString();
                applyPoisonHit(battleUnit);
            } else if (battleUnit.isDisabled()) {
                this.actionMessage = new StringBuffer().append(battleUnit.name).append("不能行动").toString();
            } else {
                // 16 plus the increment below gives 17, which passes the 15-frame wait at once.
                phaseStep = 16;
            }
        }
        showBanner(this.actionMessage);
        phaseStep++;
        if (phaseStep <= 15) {
            return;
        }
        // Poison can kill the unit during the wait, and isDisabled is checked again here so a
        // disabled unit skips its action.
        if (!battleUnit.isAlive() || battleUnit.isDisabled()) {
            battleUnit.onScriptEnd();
            setPhase((byte) 1);
            return;
        }
        // The heal runs after setPhase(2) so it applies at the start of each player turn.
        switch (battleUnit.controlType) {
            case 0:
                setPhase((byte) 2);
                applyHeal();
                return;
            case 1:
            case 2:
                performAction(battleUnit);
                return;
            default:
                return;
        }
    }

    /**
     * A regeneration effect: it restores 3 percent of max hp and mp per weaponLevel(35 is skills,
     * 36 here) step, rounded down and capped at the maximum. For example, level 2 gives 6 percent:
     * a max of 500 hp restores 30, and a max of 120 mp restores 7 (720 / 100).
     */
    private void applyHeal() {
        int percent = GameData.weaponLevel(units[currentUnit], 36) * 3;
        System.out.println(new StringBuffer().append("fengyi buff == ").append(percent).toString());
        if (percent == 0) {
            return;
        }
        int hpGain = (units[currentUnit].maxHp * percent) / 100;
        short mpGain = (short) ((units[currentUnit].maxMp * percent) / 100);
        units[currentUnit].hp = Math.min(units[currentUnit].hp + hpGain, units[currentUnit].maxHp);
        units[currentUnit].mp = (short) Math.min(units[currentUnit].mp + mpGain, units[currentUnit].maxMp);
        // The battle unit is indexed by unitType in GameData.units, and that entry receives the
        // new hp and mp values.
        BattleUnit partyUnit = GameData.units[units[currentUnit].unitType];
        partyUnit.hp = units[currentUnit].hp;
        partyUnit.mp = units[currentUnit].mp;
        addFloatText(hpGain, 1, units[currentUnit].posX, units[currentUnit].posY, units[currentUnit].posY + 2000);
        addFloatText(mpGain, 6, units[currentUnit].posX + 10, units[currentUnit].posY - 15, units[currentUnit].posY + 2000);
    }

    /**
     * Queues the scene for this frame: background, floating numbers and units, then the phase
     * overlay. Several overlays also advance state. Phase 2 starts AI actions, phase 8 runs
     * finishBattle, and phases 11 and 12 compute rewards and level-ups on their first frame.
     */
    public void drawBattle() {
        drawBackground();
        drawEffects();
        for (int i = 0; i < units.length; i++) {
            units[i].draw();
        }
        EventScheduler.processScheduled();
        EventScheduler.updateDelayed();
        switch (phase) {
            case PHASE_START:
                showStartMessage();
                return;
            case 2:
                drawCommandPrompt();
                return;
            case 3:
            case 14:
                drawTargetCursor();
                return;
            case 5:
                showBanner("选择物品");
                MenuScreen.drawItemPage();
                return;
            case 7:
                showBanner("选择技能");
                MenuScreen.drawSkillPage(units[currentUnit]);
                return;
            case 8:
                finishBattle();
                return;
            case PHASE_SHOP_LIST:
                showBanner("选择商品");
                MenuScreen.drawShopItems();
                return;
            case 10:
                MenuScreen.showConfirm();
                return;
            case PHASE_WIN:
                showVictory();
                return;
            case PHASE_LEVEL:
                showLevelUp();
                return;
            case 13:
                drawCommandPrompt();
                drawTutorialCursor();
                return;
            default:
                return;
        }
    }

    /**
     * Draws the HUD chosen by backgroundMode, then two copies of image 62 at the top centre with
     * different anchor and transform. The auto-battle label blinks, shown for 3 of every 6 ticks.
     */
    private void drawBackground() {
        drawHud();
        ImageCache.addImage(11, 62, TileMapView.scrollX + (TileMapView.viewWidth / 2), TileMapView.scrollY + 3, (byte) 6, (byte) 0, 11000);
        ImageCache.addImage(11, 62, TileMapView.scrollX + (TileMapView.viewWidth / 2), TileMapView.scrollY + 3, (byte) 0, (byte) 1, 11000);
        if (!inputEnabled) {
            return;
        }
        if (autoBattle && MainCanvas.tickCounter % 6 < 3) {
            ImageCache.addStringEffect("自动", TileMapView.scrollX + 120, TileMapView.scrollY + 50, (byte) 5, 0, 16711680, 2999);
        }
    }

    static void drawIdle() {
        switch (backgroundMode) {
            default:
                return;
        }
    }

    /**
     * Builds a list of distinct fighterImage ids as strings; Vector.contains compares with equals,
     * so repeats are dropped. It then loads image group 4 and the face images for them.
     */
    private static void loadUnitImages() {
        Vector ids = new Vector();
        for (int i = 0; i < units.length; i++) {
            String id = new StringBuffer().append("").append(units[i].fighterImage).toString();
            if (!ids.contains(id)) {
                ids.addElement(id);
            }
        }
        String[] idArray = new String[ids.size()];
        ids.copyInto(idArray);
        ImageCache.loadImageGroupNamed(4, idArray);
        GameDataLoader.loadFaces(idArray);
    }

    /**
     * backgroundMode 0 draws the animated frame. Modes 1 and 2 draw a full overlay box with colour
     * 0 and 16777215 at different depths. Any other mode draws nothing.
     */
    private void drawHud() {
        switch (backgroundMode) {
            case 0:
                drawHudFrame();
                return;
            case 1:
                GameData.drawOverlayBox(0, 0);
                return;
            case 2:
                GameData.drawOverlayBox(16777215, 1999);
                return;
            default:
                return;
        }
    }

    /**
     * The battle frame: one base image plus seven animated strips that share one frame counter.
     * The whole frame shifts vertically by the shake offset while GameData.shakeTimer is non-zero.
     */
    private void drawHudFrame() {
        int x = TileMapView.scrollX;
        int y = TileMapView.scrollY + (GameData.shakeTimer != 0 ? GameData.shakeOffset() : 0);
        // Advances one frame every 3 ticks and cycles 0, 1, 2. For example, tick 7 gives (7 / 3) %
        // 3 = 2. Each clip table below is indexed by this frame.
        int frame = (MainCanvas.tickCounter / 3) % 3;
        int depth = 500;
        ImageCache.addImage(0, 3, x, y, (byte) 0, (byte) 0, depth);
        short[][] innerLeftClips = {new short[]{26, 75, 1, 1}, new short[]{0, 0, 13, 103}, new short[]{13, 0, 13, 103}};
        ImageCache.addImageFromShorts(0, 4, x + 27, y + 37, innerLeftClips[frame], (byte) 0, (byte) 0, depth);
        short[][] outerLeftClips = {new short[]{26, 75, 1, 1}, new short[]{26, 0, 5, 75}, new short[]{31, 0, 5, 75}};
        ImageCache.addImageFromShorts(0, 4, x + 8, y + 53, outerLeftClips[frame], (byte) 0, (byte) 0, depth);
        short[][] innerRightClips = {new short[]{26, 75, 1, 1}, new short[]{36, 0, 4, 75}, new short[]{40, 0, 4, 75}};
        ImageCache.addImageFromShorts(0, 4, x + 181, y + 76, innerRightClips[frame], (byte) 0, (byte) 0, depth);
        short[][] outerRightClips = {new short[]{26, 75, 1, 1}, new short[]{44, 0, 7, 70}, new short[]{51, 0, 7, 70}};
        ImageCache.addImageFromShorts(0, 4, x + 193, y + 69, outerRightClips[frame], (byte) 0, (byte) 0, depth);
        short[][] bottomClips = {new short[]{26, 75, 1, 1}, new short[]{58, 0, 46, 41}, new short[]{104, 0, 46, 41}};
        ImageCache.addImageFromShorts(0, 4, x + 83, y + 267, bottomClips[frame], (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(0, 4, x + 134, y + 33, frame * 49, 103, 49, 23, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(0, 4, x + 188, y + 24, frame * 52, 126, 52, 40, (byte) 0, (byte) 0, depth);
    }

    /**
     * Draws each queued floating effect using its frame entry[4], then advances the frame and
     * removes the entry when it reaches its lifetime. Value kinds are capped at 999999 (99999 for
     * kind 6). Kinds 3 to 5 draw one of three 44x23 image rows.
     */
    private void drawEffects() {
        for (int i = 0; i < effects.size(); i++) {
            int[] entry = (int[]) effects.elementAt(i);
            // The lifetime defaults to the 9-entry offsets table. Only the wave number in kind 2
            // replaces it below.
            int lifetime = this.offsets[0].length;
            switch (entry[1]) {
                case 0:
                    entry[0] = Math.min(999999, entry[0]);
                    ImageCache.addNumberEffect(entry[0], 0, 0, entry[2] + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 11, 1, (byte) 5, entry[5] + 320);
                    break;
                case 1:
                    entry[0] = Math.min(999999, entry[0]);
                    ImageCache.addNumberEffect(entry[0], 0, 5, entry[2] + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 11, 1, (byte) 5, entry[5]);
                    break;
                case 2:
                    entry[0] = Math.min(999999, entry[0]);
                    int digitCount = ImageCache.digitCount(entry[0]);
                    int speed = 2;
                    // The wave number lives for the shake table's length plus 2 frames per digit
                    // plus 5, and is centred on its digits. For 123, the width is 3 * 24 + 2 = 74,
                    // so it starts 37 pixels left of x, then moves 15 to the right.
                    lifetime = ImageCache.shakeOffsets.length + (digitCount * speed) + 5;
                    ImageCache.addWaveNumber(entry[0], 0, 1, (entry[2] - (((digitCount * 24) + (digitCount - 1)) / 2)) + 15, entry[3] - 30, 24, 32, 1, speed, entry[5] + 320, entry[4]);
                    break;
                case 3:
                    ImageCache.addImageRegion(0, 2, (entry[2] - 22) + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 0, 0, 44, 23, (byte) 2, (byte) 0, entry[5]);
                    break;
                case 4:
                    ImageCache.addImageRegion(0, 2, (entry[2] - 22) + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 0, 23, 44, 23, (byte) 2, (byte) 0, entry[5]);
                    break;
                case 5:
                    ImageCache.addImageRegion(0, 2, (entry[2] - 22) + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 0, 46, 44, 23, (byte) 2, (byte) 0, entry[5]);
                    break;
                case 6:
                    entry[0] = Math.min(99999, entry[0]);
                    ImageCache.addNumberEffect(entry[0], 0, 18, entry[2] + this.offsets[0][entry[4]], entry[3] + this.offsets[1][entry[4]], 11, 1, (byte) 5, entry[5]);
                    break;
            }
            // Stepping i back after a removal keeps the loop from skipping the entry that shifts
            // into this index.
            entry[4] = entry[4] + 1;
            if (entry[4] >= lifetime) {
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Queues a floating number as {value, kind, x, y, frame 0, depth}. A zero value queues
     * nothing. The x passes through ImageCache.limitValue with the value, 12, the view's left edge
     * and the screen width.
     */
    public static void addFloatText(int value, int kind, int x, int y, int depth) {
        if (value == 0) {
            return;
        }
        effects.addElement(new int[]{value, kind, ImageCache.limitValue(value, x, 12, TileMapView.scrollX, SCREEN_WIDTH), y, 0, depth});
    }

    /**
     * A null text draws nothing, which lets unitAct pass its message unconditionally.
     */
    public void showBanner(String text) {
        if (text == null) {
            return;
        }
        ImageCache.addText(text, TileMapView.scrollX + (SCREEN_WIDTH / 2), TileMapView.scrollY + 17, (byte) 4, 0, 12000);
    }

    private void showStartMessage() {
        showBanner("战斗即将开始！");
    }

    /**
     * For a player unit with auto-battle off, this draws the name banner, the command cross and,
     * when overlayMode is 0, the unit panel. It opens the tutorial on the very first prompt. In
     * every other case the unit acts at once through performAction, which happens during drawing.
     */
    private void drawCommandPrompt() {
        if (!autoBattle && units[currentUnit].controlType == 0) {
            drawEmptyFrame(units[currentUnit].posX, units[currentUnit].posY);
            showBanner(new StringBuffer().append(units[currentUnit].name).append("行动中").toString());
            drawActionMenu(units[currentUnit], TileMapView.scrollX, TileMapView.scrollY);
            if (MainCanvas.overlayMode == 0) {
                drawUnitPanel(units[currentUnit], TileMapView.scrollX, TileMapView.scrollY + 320, 11000);
            }
            // The tutorial switches to phase 13. drawBattle keeps drawing the prompt there, and
            // firstTurn is cleared so this branch cannot fire again.
            if (firstTurn) {
                setPhase((byte) 13);
                MenuScreen.tutorialId = 2;
                MenuScreen.tutorialPage = 0;
                MenuScreen.showTutorialPage(MenuScreen.tutorialId, MenuScreen.tutorialPage);
                firstTurn = false;
                return;
            }
            return;
        }
        performAction(units[currentUnit]);
    }

    /**
     * The pointer sways 0, 1, 2, 1 pixels with the tick counter. flip mirrors it for targets on
     * the right side, and the depth grows with y so lower pointers sort in front.
     */
    private void drawCursorFrame(int x, int y, boolean flip) {
        byte[] wobble = {0, 1, 2, 1};
        ImageCache.addImage(0, 8, (x - 12) + wobble[MainCanvas.tickCounter % wobble.length], y + 8, (byte) 2, flip ? (byte) 1 : (byte) 0, (y + 1000) + 320);
    }

    private void drawEmptyFrame(int x, int y) {
        byte[] frames = {0, 0, 1, 1, 2, 2};
    }

    /**
     * Points the command cursor at the cell each tutorial page describes. Pages 3 and 5 both point
     * left. The pulsing box is drawn only for pages 0 to 5, at 60 pixels per x step and 50 per y
     * step from the centre.
     */
    private void drawTutorialCursor() {
        int x = TileMapView.scrollX + 120;
        int y = TileMapView.scrollY + 160;
        switch (MenuScreen.tutorialPage) {
            case 0:
                cursorOffset[0] = 0;
                cursorOffset[1] = 0;
                break;
            case 1:
                cursorOffset[0] = 1;
                cursorOffset[1] = 0;
                break;
            case 2:
                cursorOffset[0] = 0;
                cursorOffset[1] = -1;
                break;
            case 3:
            case 5:
                cursorOffset[0] = -1;
                cursorOffset[1] = 0;
                break;
            case 4:
                cursorOffset[0] = 0;
                cursorOffset[1] = 1;
                break;
        }
        if (MenuScreen.tutorialPage < 6) {
            MenuScreen.drawPulsingFrame(x + (cursorOffset[0] * 60) + 10, y - (cursorOffset[1] * 50), 50, 40, 3, 11001);
        }
    }

    /**
     * Draws the five-cell command cross around (130, 160), shifted by the view origin. Cells are
     * offset 60 pixels per x step and 50 per y step, with positive y upward. The cell under
     * cursorOffset uses image 61 instead of 60. icons maps each cell to its icon tile.
     */
    private void drawActionMenu(BattleUnit battleUnit, int x, int y) {
        int[][] cells = {new int[]{0, 0}, new int[]{0, 1}, new int[]{1, 0}, new int[]{0, -1}, new int[]{-1, 0}};
        int[] icons = {0, 4, 2, 3, 1};
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY + 320, SCREEN_WIDTH, 50, true, (byte) 2, 0, 11000);
        ImageCache.addImage(11, 68, x + 130, y + 160, (byte) 8, (byte) 0, 11000);
        ImageCache.addImage(11, 68, x + 129, y + 160, (byte) 2, (byte) 1, 11000);
        ImageCache.addImage(11, 68, x + 130, y + 160, (byte) 6, (byte) 2, 11000);
        ImageCache.addImage(11, 68, x + 129, y + 160, (byte) 0, (byte) 3, 11000);
        for (int i = 0; i < cells.length; i++) {
            ImageCache.addImageTiles(11, (cursorOffset[0] == cells[i][0] && cursorOffset[1] == cells[i][1]) ? 61 : 60, x + 130 + (cells[i][0] * 60), (y + 160) - (cells[i][1] * 50), 5, 1, icons[i], 0, (byte) 4, (byte) 0, 11001);
        }
        // The animated arrow under the centre cell rises from y + 90 to y + 86 while the cursor is
        // on the upper cell (0, 1).
        ImageCache.addImageTiles(11, 67, x + 130, ((cursorOffset[0] == 0 && cursorOffset[1] == 1) ? 86 : 90) + y, 3, 1, (MainCanvas.tickCounter / 2) % 3, 0, (byte) 4, (byte) 0, 11000);
    }

    /**
     * Draws the bottom status panel for one unit: a portrait when fighterImage is below 3, then hp
     * and mp bars and numbers. A unit with no mp shows its level instead of the mp row. Both bars
     * are 55 pixels at full, so hp 120 of 480 fills 13 pixels.
     */
    static void drawUnitPanel(BattleUnit battleUnit, int x, int y, int depth) {
        int viewX = TileMapView.scrollX;
        int viewY = TileMapView.scrollY;
        ImageCache.addRect(viewX, viewY + TileMapView.viewHeight, TileMapView.viewWidth, 50, true, (byte) 2, 0, depth);
        for (int i = 0; i < 3; i++) {
            ImageCache.addImage(11, 63, TileMapView.scrollX + (i * 87), TileMapView.scrollY + 270, (byte) 2, (byte) 0, depth);
        }
        ImageCache.addImage(11, 64, viewX, viewY + 320, (byte) 2, (byte) 0, depth);
        if (battleUnit.fighterImage < 3) {
            ImageCache.addImageRegion(5, battleUnit.fighterImage + 1, x, y, 0, 0, 100, 130, (byte) 2, (byte) 1, depth);
        }
        ImageCache.addImageTiles(11, 65, viewX + 110, viewY + 275, 1, 2, 0, 0, (byte) 0, (byte) 0, depth);
        ImageCache.addImageTiles(11, 66, viewX + 158, viewY + 282, 2, 2, 1, 0, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 66, viewX + 161, viewY + 283, 0, 0, (battleUnit.hp * 55) / battleUnit.maxHp, 5, (byte) 0, (byte) 0, depth);
        ImageCache.addNumberEffect(battleUnit.hp, 11, 18, viewX + 185, y - 36, 10, 0, (byte) 8, depth);
        ImageCache.addImageRegion(11, 18, viewX + 185, y - 36, 60, 0, 6, 7, (byte) 2, (byte) 0, depth);
        ImageCache.addNumberEffect(battleUnit.maxHp, 11, 18, viewX + 191, y - 36, 10, 0, (byte) 2, depth);
        if (battleUnit.maxMp > 0) {
            ImageCache.addImageTiles(11, 65, viewX + 110, viewY + 299, 1, 2, 0, 1, (byte) 0, (byte) 0, depth);
            ImageCache.addImageTiles(11, 66, viewX + 158, viewY + 306, 2, 2, 1, 1, (byte) 0, (byte) 0, depth);
            ImageCache.addImageRegion(11, 66, viewX + 161, y - 13, 0, 9, (battleUnit.mp * 55) / battleUnit.maxMp, 5, (byte) 0, (byte) 0, depth);
            ImageCache.addNumberEffect(battleUnit.mp, 11, 18, viewX + 185, y - 12, 10, 0, (byte) 8, depth);
            ImageCache.addImageRegion(11, 18, viewX + 185, y - 12, 60, 0, 6, 7, (byte) 2, (byte) 0, depth);
            ImageCache.addNumberEffect(battleUnit.maxMp, 11, 18, viewX + 191, y - 12, 10, 0, (byte) 2, depth);
            return;
        }
        ImageCache.addText(new StringBuffer().append("等级：").append(battleUnit.level).toString(), viewX + 170, viewY + 299, (byte) 3, 16777215, depth);
    }

    void drawUnitCard(BattleUnit battleUnit, int x, int y, int depth) {
        ImageCache.addImage(0, 15, x, y, (byte) 8, (byte) 0, 11000);
        int barX = (x - ImageCache.getImageWidth(15)) + 18;
        ImageCache.addText(battleUnit.name, barX - 20, y - 30, (byte) 8, 16777215, depth);
        ImageCache.addImageRegion(11, 66, barX, y - 2, 63, 0, 63, 7, (byte) 8, (byte) 1, depth);
        ImageCache.addImageRegion(11, 66, barX - 1, y - 3, 0, 0, (battleUnit.hp * 55) / battleUnit.maxHp, 5, (byte) 8, (byte) 1, depth);
        ImageCache.addNumberEffect(battleUnit.hp, 11, 18, barX - 32, y - 7, 10, 0, (byte) 8, depth);
        ImageCache.addImageRegion(11, 18, barX - 32, y - 7, 60, 0, 6, 7, (byte) 2, (byte) 0, depth);
        ImageCache.addNumberEffect(battleUnit.maxHp, 11, 18, barX - 26, y - 7, 10, 0, (byte) 2, depth);
    }

    /**
     * The box cycles frames 0, 0, 1, 1, 2, 2 by tick and stays on frame 0 during phase 3. Nothing
     * is drawn unless selected is true.
     */
    void drawCursorBox(int x, int y, boolean selected, int depth) {
        byte[] frames = {0, 0, 1, 1, 2, 2};
        byte frame = frames[MainCanvas.tickCounter % frames.length];
        if (phase == 3) {
            frame = 0;
        }
        if (selected) {
            ImageCache.addImageRegion(0, 7, x + 1, y + 1, frame * 21, 0, 21, 21, (byte) 0, (byte) 0, depth);
        }
    }

    /**
     * The target-picking overlay for the current unit's script. Type 0 marks the acting unit.
     * Types 1, 2, 4, 5 and 7 mark the slot in phaseStep and show that unit's name and panel. Types
     * 3, 6, 8 and 9 mark every living unit of the listed sides at once.
     */
    private void drawTargetCursor() {
        drawEmptyFrame(units[currentUnit].posX, units[currentUnit].posY);
        byte tier = units[currentUnit].script.targetType;
        switch (tier) {
            case 0:
                showBanner(units[currentUnit].name);
                drawCursorFrame(SLOT_POSITIONS[units[currentUnit].startIndex][0] - 30, SLOT_POSITIONS[units[currentUnit].startIndex][1] - 30, true);
                return;
            case 1:
            case 2:
            case 4:
            case 7:
                showBanner(units[unitAtSlot(phaseStep)].name);
                // The pointer sits 30 pixels toward the centre from the slot: right of left-side
                // slots (below 6) and left of right-side slots, which are also drawn mirrored.
                drawCursorFrame(SLOT_POSITIONS[phaseStep][0] + (phaseStep < 6 ? 30 : -30), SLOT_POSITIONS[phaseStep][1] - 30, phaseStep >= 6);
                drawUnitPanel(units[unitAtSlot(phaseStep)], TileMapView.scrollX, TileMapView.scrollY + 320, 11000);
                return;
            case 3:
            case 6:
            case 8:
            case 9:
                byte[] sides = null;
                if (tier == 3) {
                    showBanner("我方全体");
                    sides = new byte[]{0, 2};
                } else if (tier == 6) {
                    showBanner("敌方全体");
                    sides = new byte[]{1};
                } else if (tier == 8) {
                    showBanner("我方死亡全体");
                    sides = new byte[]{0, 2};
                } else {
                    showBanner("全部");
                    sides = new byte[]{0, 2, 1};
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].isAlive() && hasSideMatch(units[i], sides)) {
                        byte slot = units[i].startIndex;
                        drawCursorFrame(SLOT_POSITIONS[slot][0] + (slot < 6 ? 30 : -30), SLOT_POSITIONS[slot][1] - 30, slot >= 6);
                    }
                }
                return;
            case 5:
                showBanner(units[unitAtSlot(phaseStep)].name);
                drawCursorFrame(SLOT_POSITIONS[phaseStep][0] + (phaseStep < 6 ? 30 : -30), SLOT_POSITIONS[phaseStep][1] - 30, phaseStep >= 6);
                drawUnitPanel(units[unitAtSlot(phaseStep)], TileMapView.scrollX, TileMapView.scrollY + 320, 11000);
                return;
            default:
                return;
        }
    }

    /**
     * Runs every frame in phase 8. Every unit's buff table is wiped each time. On defeat the
     * sliding banner stays until the fire key is held. A win moves to phase 11. Any other outcome
     * (the battleOver case) leaves for the transition state at once.
     */
    private void finishBattle() {
        for (int i = 0; i < units.length; i++) {
            units[i].buffs = new short[17][2];
        }
        if (outcome == 0) {
            showBanner("战斗失败！");
            drawDefeatBanner();
            if (MainCanvas.fireHeld) {
                phaseStep = 0;
                MainCanvas.setState(MainCanvas.STATE_TRANSITION);
                return;
            }
            return;
        }
        if (outcome == 1) {
            showBanner("战斗胜利！");
            setPhase(PHASE_WIN);
            return;
        }
        showBanner("逃跑成功！");
        phaseStep = 0;
        MainCanvas.setState(MainCanvas.STATE_TRANSITION);
    }

    public void showVictory() {
        showBanner("战斗胜利！");
        grantRewards();
    }

    /**
     * A result of 1 keeps normal exp when effect 1 is enabled; otherwise exp is tripled.
     */
    public void rollExpMultiplier() {
        expMultiplier = EffectPlayer.isEnabled(1) ? (byte) 1 : (byte) 3;
    }

    /**
     * On the first frame (subStep 0) it sums exp and gold, pays exp to living party units below
     * level 70, adds the gold and rolls a 1 to 3 item drop. Every later frame draws the summary.
     * onKey in phase 11 moves on once subStep is above 3.
     */
    private void grantRewards() {
        if (subStep == 0) {
            this.bonusExp = 0;
            rollExpMultiplier();
            this.goldGain = sumGold();
            this.expGain = sumExp();
            for (int i = 0; i < units.length; i++) {
                if (units[i].controlType == 0 && units[i].hp > 0 && units[i].level < 70) {
                    // weaponLevel with 37 adds 25 percent exp per level. For example, expGain 200
                    // at level 2 gives 200 + 100 = 300. bonusExp and bonusName record only the
                    // last party unit in array order that had a bonus.
                    int bonusPercent = 25 * GameData.weaponLevel(units[i], 37);
                    if (bonusPercent != 0) {
                        this.bonusExp = (this.expGain * bonusPercent) / 100;
                        this.bonusName = units[i].name;
                    }
                    units[i].exp += this.expGain + (this.expGain * bonusPercent) / 100;
                }
            }
            GameData.gold += this.goldGain;
            // canDropItem returns true, so this branch runs on every win.
            if (canDropItem()) {
                this.dropItem = pickDropItem();
                this.dropCount = ImageCache.randomRange(1, 3);
                GameData.tryAddStack(2, this.dropItem, this.dropCount, false);
            } else {
                this.dropItem = -1;
                this.dropCount = 0;
            }
        } else {
            showGrantResult(this.dropItem, this.dropCount, this.expGain, this.bonusName, this.bonusExp, this.goldGain);
        }
        subStep++;
    }

    /**
     * Adds goldDrop times goldMultiplier for each unit whose isLeftFacing() is true. The running
     * total is cast to short after each addition.
     */
    private short sumGold() {
        short gold = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].isLeftFacing()) {
                gold = (short) (gold + (units[i].goldDrop * goldMultiplier));
            }
        }
        return gold;
    }

    /**
     * Adds each unit's exp field times expMultiplier, counting the same isLeftFacing() units as
     * sumGold.
     */
    private int sumExp() {
        int total = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].isLeftFacing()) {
                total += units[i].exp * expMultiplier;
            }
        }
        System.out.println(new StringBuffer().append("exp == ").append(total).toString());
        return total;
    }

    /**
     * The highest unit level opens more of spiritDefs, one third per 20 levels, up to all of it.
     * With 30 definitions, a top level of 10 draws from 0..9 and a top level of 45 draws from
     * 0..29.
     */
    private int pickDropItem() {
        byte maxLevel = 0;
        for (int i = 0; i < units.length; i++) {
            maxLevel = units[i].level > maxLevel ? units[i].level : maxLevel;
        }
        return ImageCache.randomRange(0, ((GameData.spiritDefs.length / 3) * Math.min(3, (maxLevel / 20) + 1)) - 1);
    }

    private boolean canDropItem() {
        return true;
    }

    /**
     * Draws the victory summary sliding in from the right. Its height is 94, plus 20 for a drop
     * line, plus 20 for each bonus line. With a drop and a bonus that is 94 + 20 + 60 = 174.
     */
    private void showGrantResult(int item, int count, int exp, String name, int extraExp, int gold) {
        String[] bonusLines = new String[0];
        if (extraExp > 0) {
            bonusLines = new String[]{"", new StringBuffer().append(name).append("获得").toString(), "额外经验"};
        }
        int width = 160;
        int height = 94 + (count > 0 ? 20 : 0) + (bonusLines.length * 20);
        short left = (short) ((TileMapView.viewWidth - width) / 2);
        short top = (short) ((TileMapView.viewHeight - height) / 2);
        // The slide offsets halve toward 0. With a view width of 240 and left at 40, they are 100,
        // 50, 25 and 0.
        int[] slideOffsets = {(TileMapView.viewWidth - left) / 2, (TileMapView.viewWidth - left) / 4, (TileMapView.viewWidth - left) / 8, 0};
        ImageCache.addBorderedRect(TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)], TileMapView.scrollY + top, 160, height, ImageCache.colorOf('X'), -1442633929, 3000);
        int depth = 3000;
        ImageCache.addText("战斗胜利", TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 80, TileMapView.scrollY + top + 25, (byte) 5, 16711680, 3000);
        ImageCache.addText("经验", TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 20, TileMapView.scrollY + top + 60, (byte) 2, 16777215, 3000);
        ImageCache.addNumberEffect(exp, 11, 19, TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 135, TileMapView.scrollY + top + 55, 10, 0, (byte) 8, 3000);
        ImageCache.addText("金钱", TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 20, TileMapView.scrollY + top + 80, (byte) 2, 16777215, 3000);
        ImageCache.addNumberEffect(gold, 11, 19, TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 135, TileMapView.scrollY + top + 75, 10, 0, (byte) 8, 3000);
        // phaseStep moves one step per frame and stops at the last offset, so the panel settles
        // after four frames.
        phaseStep++;
        if (phaseStep >= slideOffsets.length) {
            phaseStep = slideOffsets.length - 1;
        }
        if (count > 0) {
            ImageCache.addText(GameData.spiritDefs[item].label, TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 20, TileMapView.scrollY + top + 100, (byte) 2, 16777215, 3000);
            ImageCache.addNumberEffect(count, 11, 17, TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 135, TileMapView.scrollY + top + 95, 10, 0, (byte) 8, 3000);
        }
        int i = 0;
        // The bonus block is a blank line, the unit's name line and a label line. The extra exp
        // number is drawn only beside the last line.
        while (i < bonusLines.length) {
            ImageCache.addText(bonusLines[i], TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 20, TileMapView.scrollY + top + (count > 0 ? 120 : 100) + (i * 20), (byte) 2, 16777215, depth);
            if (i == bonusLines.length - 1) {
                ImageCache.addNumberEffect(extraExp, 11, 19, TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + 135, TileMapView.scrollY + top + (count > 0 ? 120 : 100) + (i * 20), 10, 0, (byte) 8, depth);
            }
            i++;
        }
    }

    /**
     * Slides the defeat banner in the same way, from a left of 0: 120, 60, 30, then 0 for a
     * 240-pixel view.
     */
    private void drawDefeatBanner() {
        int left = 0;
        short top = (short) ((TileMapView.viewHeight - 30) / 2);
        int[] slideOffsets = {(TileMapView.viewWidth - left) / 2, (TileMapView.viewWidth - left) / 4, (TileMapView.viewWidth - left) / 8, 0};
        ImageCache.addImage(11, 62, TileMapView.scrollX + slideOffsets[Math.min(phaseStep, 3)] + (TileMapView.viewWidth / 2), TileMapView.scrollY + top, (byte) 6, (byte) 0, 3000);
        ImageCache.addImage(11, 62, TileMapView.scrollX + slideOffsets[Math.min(phaseStep, 3)] + (TileMapView.viewWidth / 2), TileMapView.scrollY + top, (byte) 0, (byte) 1, 3000);
        ImageCache.addText("战斗失败！", TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + (TileMapView.viewWidth / 2), TileMapView.scrollY + top + 4, (byte) 3, 0, 3000);
        phaseStep++;
        if (phaseStep >= slideOffsets.length) {
            phaseStep = slideOffsets.length - 1;
        }
    }

    /**
     * Slides the level-up banner in the same way, with the unit name on the left and the new level
     * on the right.
     */
    private void showLevelGain(String name, int level) {
        int left = 0;
        short top = (short) ((TileMapView.viewHeight - 30) / 2);
        int[] slideOffsets = {(TileMapView.viewWidth - left) / 2, (TileMapView.viewWidth - left) / 4, (TileMapView.viewWidth - left) / 8, 0};
        ImageCache.addImage(11, 62, TileMapView.scrollX + slideOffsets[Math.min(phaseStep, 3)] + 120, TileMapView.scrollY + top, (byte) 6, (byte) 0, 3000);
        ImageCache.addImage(11, 62, TileMapView.scrollX + slideOffsets[Math.min(phaseStep, 3)] + 120, TileMapView.scrollY + top, (byte) 0, (byte) 1, 3000);
        ImageCache.addText(new StringBuffer().append(name).append("升到").toString(), TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + (TileMapView.viewWidth / 2) - 30, TileMapView.scrollY + top + 4, (byte) 3, 0, 3000);
        ImageCache.addText(new StringBuffer().append(level).append("级").toString(), TileMapView.scrollX + left + slideOffsets[Math.min(phaseStep, 3)] + (TileMapView.viewWidth / 2) + 40, TileMapView.scrollY + top + 4, (byte) 3, 3368703, 3000);
        phaseStep++;
        if (phaseStep >= slideOffsets.length) {
            phaseStep = slideOffsets.length - 1;
        }
    }

    /**
     * On its first frame, raises at most one party unit by one level. It takes the first unit
     * below level 70 whose exp covers expNeeded, subtracts that amount and grants one talent
     * point. Later frames slide in the banner, or leave the battle when nobody levelled. onKey
     * resets subStep once the slide finishes, so several level-ups are shown one per key press.
     */
    public void showLevelUp() {
        showBanner("战斗胜利！");
        if (subStep == 0) {
            this.levelUpName = null;
            this.newLevel = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].controlType == 0 && units[i].exp >= units[i].expNeeded && units[i].level < 70) {
                    units[i].exp -= units[i].expNeeded;
                    units[i].changeLevel(++units[i].level);
                    this.newLevel = units[i].level;
                    units[i].talentPoints++;
                    this.levelUpName = units[i].name;
                    break;
                }
            }
        } else {
            if (this.levelUpName != null) {
                showLevelGain(this.levelUpName, this.newLevel);
                return;
            }
            phaseStep = 0;
            MainCanvas.setState(MainCanvas.STATE_TRANSITION);
        }
        subStep++;
    }

    private void setPhaseSkill(byte tier, int direction) {
        moveCursorKind(tier, direction);
        savedCursor = phaseStep;
        moveCursorKind(tier, direction);
        tempCursor = phaseStep;
        phaseStep = savedCursor;
    }

    /**
     * Moves the target cursor in phaseStep. Directions are 0 up, 1 right, 2 down and 3 left. Only
     * single-target types move; the rest keep the cursor. Types 1, 2 and 7 move among right-side
     * slots and types 4 and 5 among left-side slots. Type 7 looks for dead units and the others
     * for living ones.
     */
    private void moveCursorKind(byte tier, int direction) {
        switch (tier) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
                boolean allySide = tier == 1 || tier == 2 || tier == 7;
                int wantDead = tier == 7 ? 1 : 0;
                // Up and down move 2 slots, to the same column in the next row. Left and right
                // move 1 slot, mirrored per side so that right on screen is always the x 205 or x
                // 60 column.
                switch (direction) {
                    case 0:
                        moveCursorSide(direction, allySide, phaseStep - 2, wantDead);
                        return;
                    case 1:
                        moveCursorTo(direction, allySide, phaseStep + (allySide ? 1 : -1), wantDead);
                        return;
                    case 2:
                        moveCursorSide(direction, allySide, phaseStep + 2, wantDead);
                        return;
                    case 3:
                        moveCursorTo(direction, allySide, phaseStep + (allySide ? -1 : 1), wantDead);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Jumps to the slot when it holds a unit in the wanted alive state. It moves there only if
     * that unit is party on the right-side search or an enemy on the left-side search; otherwise
     * the cursor stays. An empty or unsuitable slot falls back to scanning rows with
     * findCursorSlot.
     */
    private void moveCursorSide(int direction, boolean allySide, int slot, int wantDead) {
        byte index = unitAtSlot(slot);
        if (index != -1 && (wantDead == 1 ? !units[unitAtSlot(slot)].isAlive() : units[unitAtSlot(slot)].isAlive())) {
            if ((units[index].controlType == 0 && allySide) || (units[index].controlType == 1 && !allySide)) {
                phaseStep = slot;
                return;
            }
            return;
        }
        byte nextSlot = findCursorSlot(allySide, slot, wantDead, direction);
        if (nextSlot != -1) {
            phaseStep = nextSlot;
        }
    }

    /**
     * Sideways moves stay within a row: a step toward a column the cursor is already in is
     * ignored. For example, on the right side an odd slot is already at x 205. The move happens
     * only when the new slot holds a unit in the wanted alive state.
     */
    private void moveCursorTo(int direction, boolean allySide, int slot, int wantDead) {
        switch (direction) {
            case 1:
                if (allySide && phaseStep % 2 == 1) {
                    return;
                }
                if (!allySide && phaseStep % 2 == 0) {
                    return;
                }
                break;
            case 3:
                if (allySide && phaseStep % 2 == 0) {
                    return;
                }
                if (!allySide && phaseStep % 2 == 1) {
                    return;
                }
                break;
        }
        if (unitAtSlot(slot) != -1 && (wantDead == 1 ? !units[unitAtSlot(slot)].isAlive() : units[unitAtSlot(slot)].isAlive())) {
            phaseStep = slot;
        }
    }

    /**
     * Finds a fallback slot for vertical moves. Up scans backward from the end of the target's row
     * to the first slot of the side. For example, target 2 on the left side scans 3, 2, 1, 0. Down
     * scans forward from the start of the target's row to the end of the side. For example, target
     * 8 on the right side scans 8 to 11. Sideways directions return -1.
     */
    private byte findCursorSlot(boolean allySide, int slot, int wantDead, int direction) {
        switch (direction) {
            case 0:
                // A target row that falls before the side's first slot, such as slot 4 from the
                // right side, makes the loop run zero times, so -1 comes back and the cursor
                // stays.
                int rowEnd = (((slot / 2) * 2) + 2) - 1;
                int sideStart = allySide ? 6 : 0;
                for (int i = rowEnd; i >= sideStart; i--) {
                    if (isSlotUsable(i, wantDead)) {
                        return (byte) i;
                    }
                }
                return -1;
            case 1:
            case 3:
            default:
                return -1;
            case 2:
                int rowStart = (slot / 2) * 2;
                int sideEnd = allySide ? SLOT_POSITIONS.length : 6;
                for (int i = rowStart; i < sideEnd; i++) {
                    if (isSlotUsable(i, wantDead)) {
                        return (byte) i;
                    }
                }
                return -1;
        }
    }

    /**
     * True when a unit stands in the slot and its alive state matches wantDead (0 for living, 1
     * for dead). Only those two values can pass.
     */
    private boolean isSlotUsable(int slot, int wantDead) {
        if (unitAtSlot(slot) != -1) {
            byte index = unitAtSlot(slot);
            switch (wantDead) {
                case 0:
                    if (units[index].isAlive()) {
                        return true;
                    }
                    break;
                case 1:
                    if (!units[index].isAlive()) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Slots outside 0..11 give -1, as does a slot no unit stands in. When several units share a
     * slot, the one earliest in the array wins.
     */
    private static byte unitAtSlot(int slot) {
        if (slot < 0 || slot >= SLOT_POSITIONS.length) {
            return -1;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].startIndex == slot) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Only blocks healing-kind skills (effectKind 3) that are not all-ally (type 3) and have
     * non-zero power. Those cannot target a unit that is already at full hp.
     */
    private boolean canTarget(Monster skill, int index) {
        if (skill.effectKind != 3 || skill.targetType == 3 || (skill.powerPercent == 0 && skill.powerFlat == 0)) {
            return true;
        }
        return units[index].hp != units[index].maxHp;
    }

    /**
     * Returns the slot where the target cursor starts, not a unit index. Self and ally types start
     * on the acting unit. Enemy types start on the first living enemy, or slot 0 when none is
     * alive.
     */
    public static int pickTargetFor(Monster skill) {
        switch (skill.targetType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                return slotOfUnit(currentUnit);
            case 4:
            case 5:
            case 6:
                return findFirstAliveEnemy();
            default:
                return 0;
        }
    }

    private static byte findFirstAliveEnemy() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].isAlive() && units[i].controlType == 1) {
                return slotOfUnit(i);
            }
        }
        return 0;
    }

    private static byte slotOfUnit(int index) {
        if (index < 0 || index >= units.length) {
            return -1;
        }
        return units[index].startIndex;
    }

    /**
     * Key handling for each phase. KEY_0 first clears auto-battle in every phase. In phase 2 the
     * toggle below therefore always switches it on, and once it is on the remaining phase 2 keys
     * do nothing.
     */
    public void onKey(int key) {
        byte button;
        if (!inputEnabled) {
            return;
        }
        if (key == MainCanvas.KEY_0) {
            autoBattle = false;
        }
        switch (phase) {
            case 2:
                menuSelection = 2 * cursorOffset[0] + cursorOffset[1];
                if (autoBattle) {
                    return;
                }
                switch (key) {
                    case MainCanvas.KEY_SOFT_RIGHT:
                        menuSelection = 0;
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_5:
                        // Cell mapping: left (-2) opens the skill list in phase 7, down (-1) the
                        // shop in phase 9, centre (0) a plain attack straight into targeting, up
                        // (1) a feature-gated effect, and right (2) the usable bag items in phase
                        // 5.
                        switch (menuSelection) {
                            case -2:
                                MenuScreen.setItems(null, GameData.learnedSkillIds(units[currentUnit]), true);
                                MenuScreen.loadMemberSlot(units[currentUnit]);
                                setPhase((byte) 7);
                                return;
                            case -1:
                                MenuScreen.showItemList(0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 100);
                                MenuScreen.cursor = 0;
                                MenuScreen.listTop = 0;
                                MenuScreen.selectedIndex = 0;
                                MenuScreen.selectCurrent();
                                setPhase(PHASE_SHOP_LIST);
                                host.initParticles(TileMapView.scrollX + 32, TileMapView.scrollY + 32, 176, 40);
                                return;
                            case 0:
                                byte skillIndex = GameData.weaponLevel(units[currentUnit], 35);
                                GameData.setupUnit(units[currentUnit], units[currentUnit].skillList[skillIndex], true);
                                setPhase((byte) 3);
                                // Must follow setPhase, which zeroes phaseStep, so the cursor
                                // begins on the script's default target slot.
                                phaseStep = pickTargetFor(units[currentUnit].script);
                                return;
                            case 1:
                                if (Config.featureFlags[15] != 1) {
                                    MainCanvas.showPopup(new String[]{"该功能暂未开启"});
                                    return;
                                } else if (EffectPlayer.isEnabled(6)) {
                                    MainCanvas.instance.effectPlayer.play(6);
                                    return;
                                } else {
                                    return;
                                }
                            case 2:
                                MenuScreen.setItems(GameData.bagItems, GameData.indicesOfKind(0), true);
                                MenuScreen.cursor = 0;
                                MenuScreen.listTop = 0;
                                MenuScreen.selectedIndex = 0;
                                MenuScreen.selectCurrent();
                                setPhase((byte) 5);
                                return;
                            case 4:
                                // An escape loads script 22 and starts it straight away without
                                // choosing targets. A popup is shown instead when canEscape is
                                // false.
                                if (canEscape) {
                                    GameData.setupUnit(units[currentUnit], new short[]{22}, true);
                                    setPhase((byte) 1);
                                    units[currentUnit].active = true;
                                    units[currentUnit].scriptStep = 0;
                                    return;
                                }
                                MainCanvas.showPopup(new String[]{"不能逃跑！"});
                                return;
                            default:
                                return;
                        }
                    case MainCanvas.KEY_RIGHT:
                    case MainCanvas.KEY_6:
                        // Each move resets the other axis and clamps at ±1, so the cursor can
                        // reach only the centre and the four arms of the cross.
                        cursorOffset[1] = 0;
                        cursorOffset[0] = cursorOffset[0] == 1 ? 1 : cursorOffset[0] + 1;
                        return;
                    case MainCanvas.KEY_LEFT:
                    case MainCanvas.KEY_4:
                        cursorOffset[1] = 0;
                        cursorOffset[0] = cursorOffset[0] == -1 ? -1 : cursorOffset[0] - 1;
                        return;
                    case MainCanvas.KEY_DOWN:
                    case MainCanvas.KEY_8:
                        cursorOffset[0] = 0;
                        cursorOffset[1] = cursorOffset[1] == -1 ? -1 : cursorOffset[1] - 1;
                        return;
                    case MainCanvas.KEY_UP:
                    case MainCanvas.KEY_2:
                        cursorOffset[0] = 0;
                        cursorOffset[1] = cursorOffset[1] == 1 ? 1 : cursorOffset[1] + 1;
                        return;
                    case MainCanvas.KEY_STAR:
                        setPhase((byte) 13);
                        MenuScreen.tutorialId = 2;
                        MenuScreen.tutorialPage = 0;
                        MenuScreen.showTutorialPage(MenuScreen.tutorialId, MenuScreen.tutorialPage);
                        return;
                    case MainCanvas.KEY_0:
                        autoBattle = !autoBattle;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (key) {
                    case MainCanvas.KEY_BACK:
                    case MainCanvas.KEY_SOFT_RIGHT:
                        // Back returns to the phase that opened targeting: the command menu, the
                        // item list or the skill list.
                        setPhase(lastPhase);
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_5:
                        switch (lastPhase) {
                            case 2:
                            case 5:
                            case 7:
                                // Confirming converts the cursor slot to a unit index. A failed
                                // canTarget shows a popup and keeps targeting. Otherwise, when the
                                // action came from the item list, one of that item is removed from
                                // the bag. The skill cost is paid, targets are fixed and the
                                // unit's action script starts in phase 1.
                                targetIndex = unitAtSlot(phaseStep);
                                if (canTarget(units[currentUnit].script, targetIndex)) {
                                    if (lastPhase == 5) {
                                        GameData.reduceBagItem(MenuScreen.itemIds[MenuScreen.cursor], 1);
                                    }
                                    GameData.payForSkill(units[currentUnit]);
                                    selectTargets(units[currentUnit]);
                                    setPhase((byte) 1);
                                    units[currentUnit].active = true;
                                    units[currentUnit].scriptStep = 0;
                                    enemyStart = units.length - GameData.partyIndices.length + 1;
                                    moveMode = false;
                                    break;
                                }
                                MainCanvas.showPopup(new String[]{"目标不符合"});
                                break;
                            default:
                                break;
                        }
                        // Tutorial page 6 waits for this confirm before moving to the next page.
                        if (MenuScreen.tutorialPage == 6) {
                            MenuScreen.showTutorialPage((byte) 2, ++MenuScreen.tutorialPage);
                        }
                        return;
                    case MainCanvas.KEY_RIGHT:
                    case MainCanvas.KEY_6:
                        moveCursorKind(units[currentUnit].script.targetType, 1);
                        return;
                    case MainCanvas.KEY_LEFT:
                    case MainCanvas.KEY_4:
                        moveCursorKind(units[currentUnit].script.targetType, 3);
                        return;
                    case MainCanvas.KEY_DOWN:
                    case MainCanvas.KEY_8:
                        moveCursorKind(units[currentUnit].script.targetType, 2);
                        // Down and up also step enemyStart within its bounds and set or clear
                        // moveMode.
                        enemyStart = enemyStart < units.length ? enemyStart + 1 : enemyStart;
                        moveMode = true;
                        return;
                    case MainCanvas.KEY_UP:
                    case MainCanvas.KEY_2:
                        moveCursorKind(units[currentUnit].script.targetType, 0);
                        enemyStart = enemyStart > units.length - GameData.partyIndices.length + 1 ? enemyStart - 1 : enemyStart;
                        moveMode = false;
                        return;
                    default:
                        return;
                }
            case 5:
                switch (key) {
                    case MainCanvas.KEY_BACK:
                    case MainCanvas.KEY_SOFT_RIGHT:
                        setPhase((byte) 2);
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                        // The cursor is range-checked against the list first. Items whose usage is
                        // 0 or 1 are refused. The rest configure the current unit's script through
                        // prepareItemUse and open targeting.
                        if (MenuScreen.itemIds.length > 0) {
                            if (MenuScreen.cursor >= MenuScreen.itemIds.length) {
                                return;
                            }
                            short[] item = (short[]) MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.cursor]);
                            Fighter fighter = GameData.consumables[GameData.unpackIndex(item[1])];
                            if (fighter.usage == 0 || fighter.usage == 1) {
                                MainCanvas.showPopup(new String[]{"无法使用！"});
                                return;
                            }
                            prepareItemUse(GameData.unpackIndex(item[1]));
                            setPhase((byte) 3);
                            phaseStep = pickTargetFor(units[currentUnit].script);
                            return;
                        }
                        return;
                    default:
                        MenuScreen.moveCursor(key);
                        return;
                }
            case 7:
                switch (key) {
                    case MainCanvas.KEY_BACK:
                    case MainCanvas.KEY_SOFT_RIGHT:
                        setPhase((byte) 2);
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                        // Nothing happens when the unit has no equipment slots. canAffordSkill
                        // returns -1 when the skill can be paid for, 0 when the spirit resource
                        // falls short and 1 when gold does; each case gets its own popup.
                        if (units[currentUnit].equipSlots.length > 0) {
                            byte shortage = GameData.canAffordSkill(units[currentUnit]);
                            if (shortage == -1) {
                                GameData.setupUnit(units[currentUnit], new short[]{MenuScreen.itemIds[MenuScreen.cursor]}, true);
                                setPhase((byte) 3);
                                phaseStep = pickTargetFor(units[currentUnit].script);
                                return;
                            } else if (shortage == 0) {
                                MainCanvas.showPopup(new String[]{"精气不足"});
                                return;
                            } else if (shortage == 1) {
                                MainCanvas.showPopup(new String[]{"金钱不足"});
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    default:
                        MenuScreen.moveSkillCursor(units[currentUnit], key);
                        return;
                }
            case PHASE_SHOP_LIST:
                switch (key) {
                    case MainCanvas.KEY_SOFT_RIGHT:
                        setPhase((byte) 2);
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_5:
                        // An empty list or an out-of-range cursor never reaches the purchase
                        // confirm.
                        if (MenuScreen.cursor >= MenuScreen.itemIds.length) return;
                        setPhase((byte) 10);
                        return;
                    default:
                        MenuScreen.moveShopCursor(key);
                        return;
                }
            case 10:
                switch (key) {
                    case MainCanvas.KEY_SOFT_RIGHT:
                        setPhase(PHASE_SHOP_LIST);
                        MenuScreen.buttonIndex = 0;
                        return;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                        // Only the first button buys. The purchase needs both enough gold and
                        // enough potential points, and both are charged only if tryAddItem accepts
                        // the item. Either button, and either result, returns to the shop list.
                        if (MenuScreen.buttonIndex == 0) {
                            short[] item = (short[]) MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.cursor]);
                            int price = MenuScreen.getPrice(item);
                            byte itemLevel = MenuScreen.getItemLevel(item);
                            if (GameData.gold >= price && GameData.potential >= itemLevel) {
                                if (GameData.tryAddItem(item, true)) {
                                    GameData.gold -= price;
                                    GameData.potential -= itemLevel;
                                }
                            } else if (GameData.gold < price) {
                                MainCanvas.showPopup(new String[]{"金钱不足！"});
                            } else {
                                MainCanvas.showPopup(new String[]{"潜能点不足！"});
                            }
                        }
                        setPhase(PHASE_SHOP_LIST);
                        return;
                    case MainCanvas.KEY_DOWN:
                    case MainCanvas.KEY_UP:
                        // Up and down both flip between the two confirm buttons.
                        if (MenuScreen.buttonIndex == 0) {
                            button = 1;
                        } else {
                            button = 0;
                        }
                        MenuScreen.buttonIndex = button;
                        return;
                    default:
                        return;
                }
            case PHASE_WIN:
                // Any key after the summary's fourth frame moves on to level-ups.
                if (subStep > 3) {
                    setPhase(PHASE_LEVEL);
                    return;
                }
                return;
            case PHASE_LEVEL:
                // Once the level-up banner has finished sliding in, this zeroes subStep so the
                // next frame checks for another unit to raise. phaseStep is zeroed so the next
                // banner slides in again.
                if (phaseStep >= 3) {
                    subStep = 0;
                    phaseStep = 0;
                    return;
                }
                return;
            case 14:
                // In phase 14, any key launches the action that prepareAction set up.
                startPreparedAction();
                return;
            default:
                return;
        }
    }

    public void setListener(ScriptRunner runner, short arg) {
        this.listener = runner;
        this.listenerArg = arg;
    }

    /**
     * The listener is cleared after it fires, so later calls do nothing until setListener installs
     * a new one.
     */
    public void notifyListener() {
        if (this.listener != null) {
            this.listener.finishStep(this.listenerArg);
            this.listener = null;
        }
    }

    /**
     * Scales the target's max hp by the skill's percent through ImageCache.percentOf and adds the
     * flat power.
     */
    public static int damageFor(BattleUnit target, Monster skill) {
        return ImageCache.percentOf(target.maxHp, skill.powerPercent) + skill.powerFlat;
    }

    /**
     * A target whose hitFlag is false takes 0. Otherwise the base is the percentOf term plus flat
     * power, minus defence. That is scaled by (100 + attack buff - resistance) percent, doubled on
     * a critical hit, varied by about ±10 percent and floored at 1. For example, a base of 300
     * against defence 50, with buff 20 and resistance 10, gives 250 * 110 / 100 = 275, or 550 on a
     * critical.
     */
    public static int computeDamage(BattleUnit attacker, BattleUnit target, Monster skill) {
        if (!target.hitFlag) {
            return 0;
        }
        short attack = attacker.attack;
        int defenseBonus = getDefenseBonus(target);
        short attackBuff = getAttackBuff(attacker);
        byte resist = target.resistance;
        int rate = damageRate(attacker, skill);
        int flat = skill.powerFlat;
        System.out.println(new StringBuffer().append("人物攻击：").append(attack).toString());
        System.out.println(new StringBuffer().append("伤害比率：").append(rate).toString());
        System.out.println(new StringBuffer().append("防御免伤：").append(defenseBonus).toString());
        System.out.println(new StringBuffer().append("BUFF-抗性：").append(attackBuff - resist).toString());
        System.out.println(new StringBuffer().append("提升-吸收：").append(0 - resist).toString());
        return Math.max(varyDamage(((ImageCache.percentOf(attack, rate) + flat) - defenseBonus) * ((100 + attackBuff) - resist) * (attacker.critFlag ? 2 : 1) / 100), 1);
    }

    /**
     * Units with unitType 3 or above use the skill's percent as is. Others add the first kind-0
     * talent tied to this skill's monsterId, worth valuePerLevel times level. For example, 5 per
     * level at level 4 adds 20.
     */
    public static int damageRate(BattleUnit battleUnit, Monster skill) {
        if (battleUnit.unitType >= 3) {
            return skill.powerPercent;
        }
        int bonus = 0;
        int i = 0;
        while (true) {
            if (i >= battleUnit.talentList.length) {
                break;
            } else if (battleUnit.talentList[i].kind != 0 || skill.monsterId != battleUnit.talentList[i].relatedSkill) {
                i++;
            } else {
                bonus = battleUnit.talentList[i].valuePerLevel * battleUnit.talentList[i].level;
                break;
            }
        }
        System.out.println(new StringBuffer().append("天赋加成比率：").append(bonus).toString());
        return skill.powerPercent + bonus;
    }

    /**
     * Adds a random amount between -damage/10 and damage/10, truncated toward zero. For 275 the
     * range is -27..27.
     */
    public static int varyDamage(int damage) {
        return ImageCache.randomRange((-damage) / 10, damage / 10) + damage;
    }

    /**
     * At neutral buffs this is half the defence. Buff 6 raises it and buff 7 lowers it by percent:
     * defence 100 with +20 gives 100 * 120 / 200 = 60.
     */
    public static int getDefenseBonus(BattleUnit battleUnit) {
        return (battleUnit.defense * ((100 + battleUnit.buffs[6][1]) - battleUnit.buffs[7][1])) / 200;
    }

    public static short getAttackBuff(BattleUnit battleUnit) {
        return battleUnit.buffs[4][1];
    }

    public static short getPoisonDamage(BattleUnit battleUnit) {
        return battleUnit.buffs[2][1];
    }

    /**
     * Deals the stored poison amount, shows it as a floating number, clamps hp at 0 and sets state
     * 4 if the unit survives or 5 if it does not. clearBuffSlot runs on every poison hit.
     */
    public static void applyPoisonHit(BattleUnit battleUnit) {
        battleUnit.damageDealt = getPoisonDamage(battleUnit);
        addFloatText(battleUnit.damageDealt, 0, battleUnit.posX, battleUnit.posY, battleUnit.posY + 2000);
        battleUnit.hp -= battleUnit.damageDealt;
        battleUnit.hp = Math.max(0, battleUnit.hp);
        battleUnit.setState(battleUnit.isAlive() ? (byte) 4 : (byte) 5);
        battleUnit.clearBuffSlot();
    }

    public static void pause(BattleUnit battleUnit) {
        battleUnit.paused = true;
    }

    public static void unpause(BattleUnit battleUnit) {
        battleUnit.paused = false;
    }

    /**
     * Leaves only the given unit unpaused, so phase 1 waits on every other unit until they are
     * unpaused.
     */
    public static void pauseOthers(BattleUnit battleUnit) {
        pauseAll();
        unpause(battleUnit);
    }

    public static void pauseAll() {
        for (int i = 0; i < units.length; i++) {
            pause(units[i]);
        }
    }

    public static void unpauseAll() {
        for (int i = 0; i < units.length; i++) {
            units[i].paused = false;
        }
    }

    /**
     * Returns the first unoccupied slot on the right side (6..11) or the left side (0..5), or -1
     * when all six are taken.
     */
    private static byte findFreeSlot(boolean allySide) {
        int first = allySide ? 6 : 0;
        for (int i = first; i < first + 6; i++) {
            if (unitAtSlot(i) == -1) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Starts an action for any unit without touching phase or currentUnit. target is stored as a
     * unit index, not a slot.
     */
    public static void forceAction(int index, int target, int skillId) {
        GameData.setupUnit(units[index], new short[]{(short) skillId}, true);
        targetIndex = (byte) target;
        selectTargets(units[index]);
        units[index].active = true;
        units[index].scriptStep = 0;
    }

    /**
     * Builds a one-off script for the current unit by loading script 8 and overwriting it from the
     * consumable. The consumable's targetKind values 0, 1, 2 and 5 map to target types 0, 1, 3 and
     * 7; any other kind keeps script 8's own type.
     */
    public static void prepareItemUse(int item) {
        GameData.setupUnit(units[currentUnit], new short[]{8}, true);
        units[currentUnit].script.name = GameData.consumables[item].label;
        switch (GameData.consumables[item].targetKind) {
            case 0:
                units[currentUnit].script.targetType = 0;
                break;
            case 1:
                units[currentUnit].script.targetType = 1;
                break;
            case 2:
                units[currentUnit].script.targetType = 3;
                break;
            case 5:
                units[currentUnit].script.targetType = 7;
                break;
        }
        boolean healsHp = false;
        boolean healsMp = false;
        if (GameData.consumables[item].hpFlat > 0 || GameData.consumables[item].hpPercent > 0) {
            healsHp = true;
        }
        if (GameData.consumables[item].mpFlat > 0 || GameData.consumables[item].mpPercent > 0) {
            healsMp = true;
        }
        // Items with useEffect 11 keep script 8's own effect and power. Only the name and target
        // type change.
        if (GameData.consumables[item].useEffect == 11) {
            return;
        }
        // Restoring both hp and mp selects effect 6, mp alone 5, and hp alone 4. An item that
        // restores neither keeps script 8's effect kind. Gold and mp costs are then zeroed.
        if (healsHp && healsMp) {
            units[currentUnit].script.effectKind = 6;
        } else if (healsMp) {
            units[currentUnit].script.effectKind = 5;
        } else if (healsHp) {
            units[currentUnit].script.effectKind = 4;
        }
        units[currentUnit].script.powerPercent = GameData.consumables[item].hpPercent;
        units[currentUnit].script.powerFlat = GameData.consumables[item].hpFlat;
        units[currentUnit].script.mpPowerPercent = GameData.consumables[item].mpPercent;
        units[currentUnit].script.mpPowerFlat = GameData.consumables[item].mpFlat;
        units[currentUnit].script.cureStatus = GameData.consumables[item].cureType;
        units[currentUnit].script.aiType = 0;
        units[currentUnit].script.goldCost = 0;
        units[currentUnit].script.baseMpCost = 0;
    }

    /**
     * Loads script 24 for the current unit and fixes its targets at once from the default cursor
     * slot, with no player choice. startPreparedAction then launches it.
     */
    public static void prepareAction() {
        GameData.setupUnit(units[currentUnit], new short[]{24}, true);
        phaseStep = pickTargetFor(units[currentUnit].script);
        targetIndex = unitAtSlot(phaseStep);
        selectTargets(units[currentUnit]);
    }

    public static void startPreparedAction() {
        setPhase((byte) 1);
        units[currentUnit].active = true;
        units[currentUnit].scriptStep = 0;
        enemyStart = units.length - GameData.partyIndices.length + 1;
        moveMode = false;
    }

    public static void commitItem() {
        GameData.setupUnit(units[currentUnit], new short[]{MenuScreen.itemIds[MenuScreen.cursor]}, true);
        setPhase((byte) 3);
        phaseStep = pickTargetFor(units[currentUnit].script);
    }

    /**
     * Finishes targeting without the item, cost or canTarget steps of the phase 3 confirm. It also
     * marks the unit as having acted.
     */
    public static void commitMove() {
        targetIndex = unitAtSlot(phaseStep);
        selectTargets(units[currentUnit]);
        setPhase((byte) 1);
        units[currentUnit].active = true;
        units[currentUnit].scriptStep = 0;
        enemyStart = units.length - GameData.partyIndices.length + 1;
        moveMode = false;
        units[currentUnit].acted = true;
    }

    /**
     * Returns the array index of the nth unit (counting from 0) whose controlType equals side, or
     * -1 when there are fewer.
     */
    public static byte findUnitOfKind(int side, int nth) {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].controlType == side) {
                if (count == nth) {
                    return (byte) i;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * Adds a helper ally on the first free right-side slot and does nothing when all six are
     * taken. The units array is replaced by a copy one entry longer, so indices of existing units
     * stay the same.
     */
    public void addAlly(byte[] data, String name) {
        byte slot = findFreeSlot(true);
        if (slot == -1) {
            return;
        }
        BattleUnit[] oldUnits = units;
        units = new BattleUnit[oldUnits.length + 1];
        for (int i = 0; i < oldUnits.length; i++) {
            units[i] = oldUnits[i];
        }
        units[oldUnits.length] = new BattleUnit();
        units[oldUnits.length].init(data, name);
        System.out.println("================== 添加友军 ===================");
        initUnit(units[oldUnits.length], 2, slot);
        units[oldUnits.length].turnCount = 0;
    }
}
