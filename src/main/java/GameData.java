/*
 * Holds the game's shared static state and logic for the overworld: the item bag, battle units,
 * talents and the definition tables read from binary data, plus the per-frame map loop, screen
 * effects and roaming enemies. The loader methods fill static arrays that the bag, item-use and
 * skill methods then index by item kind and number. Each frame, tick() advances scripts, roaming
 * enemies, players, camera and shake, and paintGame() queues the map, players, enemies and
 * overlays into ImageCache with draw priorities. Fade and letterbox effects report completion
 * through a one-shot script callback, and scene changes run on a Timer after changeState().
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameData {
    MainCanvas canvas;
    static BattleScene battleScene;
    public static GameData instance;
    /**
     * Per-layer switches read by paintGame and tick: index 0 map frame, 1 players, 2 roaming
     * enemies (both drawn and updated), 3 scheduled events, 4 map markers; startLevel sets every
     * entry back to true.
     */
    static boolean[] layerVisible;
    static final byte MODE_IDLE;
    static final byte MODE_ONE;
    static final byte MODE_TWO;
    static final byte MODE_THREE;
    static final byte MODE_FOUR;
    static Talent[] talents;
    static final byte PARTY_SIZE;
    static final byte TALENT_COUNT;
    /**
     * Bag contents: each element is a short[] of {flag, packed kind and index, count}, and
     * equipment entries carry four more slots for strength and three bonuses; element order is the
     * bag index that the menu and equip methods pass around.
     */
    static Vector bagItems;
    static final int BAG_LIMIT;
    static AssetLoader[] tasks;
    static Fighter[] consumables;
    static Skill[] equipments;
    static AppContext[] spiritDefs;
    static Entity[] others;
    static final byte KIND_0;
    static final byte KIND_1;
    static final byte KIND_2;
    static final byte KIND_3;
    static final byte KIND_4;
    static final byte KIND_5;
    static final byte KIND_6;
    static final byte[] BONUS_COLUMNS;
    /**
     * Set by startFlying and cleared by stopFlying; while true, roaming enemies do not start
     * chasing the player.
     */
    static boolean flyingMode;
    static final byte MAX_SLOTS;
    /**
     * Scratch list reused by every indices... method and by the skill lists; each call clears it
     * first, so a result must be taken before the next such call.
     */
    static Vector indexBuffer;
    static Vector unusedList;
    static final byte KIND_TWO;
    static Monster[] skillDefs;
    static Player[] players;
    public static TileMapView mapView;
    /**
     * Index into players of the character the camera follows and that receives key input.
     */
    public static byte activePlayer;
    /**
     * Scene or script number; startLevel loads the script with this number when pendingScript is
     * set and chooses level images from it.
     */
    static byte nextScene;
    public static boolean gameCleared;
    public static int gold;
    public static short potential;
    /**
     * Battle units indexed by slot; partyIndices holds the slots of the current party members.
     */
    public static BattleUnit[] units;
    public static final byte MAX_UNITS;
    public static short[] partyIndices;
    public static byte[][] allyTable;
    public static String[] allyNames;
    public static byte[][] enemyTable;
    public static String[] enemyNames;
    static boolean battleActive;
    /**
     * Letterbox direction: +1 grows the bars, -1 shrinks them, 0 holds; updateLetterbox resets it
     * to 0 on reaching a limit.
     */
    static int letterboxDir;
    int letterboxHeight;
    static final int TEXT_SPEED_HALF = 30;
    static final int TEXT_LINE_WIDTH = 15;
    static final int TEXT_STEP = 3;
    /**
     * Column counters for drawFade: fadeOutStep widens the black columns, fadeInStep then narrows
     * them again.
     */
    static int fadeOutStep;
    static int fadeInStep;
    /**
     * 0 off, 1 covering the screen, 2 uncovering it; set through setFadeIn.
     */
    static byte fadeMode;
    /**
     * Typewriter position for drawIntroText: lineIndex is the line being typed and typeIndex the
     * last character shown in it.
     */
    int typeIndex;
    int lineIndex;
    String[][] introLines;
    static boolean introActive;
    static int introPage;
    static int introX;
    static int introY;
    /**
     * Each streak is {x, y, length} relative to the view; streakTimer counts frames left, and a
     * negative value is never counted down.
     */
    static short[][] streaks;
    static int streakTimer;
    static byte streakDir;
    static byte targetStage;
    static byte stageDelay;
    static int markerX;
    static int markerY;
    static String[][] skillDescs;
    static byte tipIndex;
    static short textScrollPos;
    static boolean skipReady;
    static char[][] tipTextChars;
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteVX;
    static int[] spriteVY;
    public static int cameraFocusX;
    public static int cameraFocusY;
    static boolean cameraLocked;
    /**
     * Stored player position and facing, -1 meaning none; applyPlayerPos copies them onto the
     * active player.
     */
    static short playerX;
    static short playerY;
    static short playerFacing;
    static boolean playerVisible;
    static boolean pendingScript;
    /**
     * Frames left in the current flash; startFlash sets it to twice the requested duration.
     */
    static short flashTimer;
    static int flashColor;
    static int rippleTimer;
    static int rippleThreshold;
    static int rippleX;
    static int rippleY;
    static int rippleAngle;
    static int rippleStep;
    static boolean rippleShrink;
    static int rippleRadius;
    static boolean dimmed;
    /**
     * Sixteen fill colours indexed by dimLevel, which drawDim moves by one step every third tick.
     */
    static int[] fadeColors;
    static int dimLevel;
    static int dimPriority;
    static int shakeTimer;
    static int shakeAmount;
    /**
     * Save slot to load at the next startLevel, or -1 for none.
     */
    static byte lastSaveSlot;
    /**
     * Frames to wait before the HUD is drawn; startLevel sets it to 30.
     */
    static byte hudDelay;
    /**
     * Enemies queued by queueEnemy for the next scripted battle, as {id, hpPercent, level} bytes,
     * with names kept in the parallel queuedEnemyNames list.
     */
    private static Vector queuedEnemies;
    private static Vector queuedEnemyNames;
    static boolean canLoseBattle;
    static boolean hardMode;
    /**
     * Roaming enemy rows, one short[9] per enemy with columns in the order of the COL_ constants;
     * null when the stage has no enemy section.
     */
    short[][] enemyPositions;
    static boolean levelDone;
    static boolean paused;
    private static final byte ENEMY_TURN_STEPS;
    private static final byte ENEMY_SIGHT;
    private static final byte ENEMY_STEP;
    private static final byte CHASE_STEPS;
    private static final byte COL_TYPE;
    private static final byte COL_X;
    private static final byte COL_Y;
    private static final byte COL_DIR;
    private static final byte COL_STATE;
    private static final byte COL_TIMER;
    private static final byte COL_CHASE;
    private static final byte COL_FRAME;
    private static final byte COL_FLIP;
    private static final byte DIR_UP;
    private static final byte DIR_RIGHT;
    private static final byte DIR_DOWN;
    private static final byte DIR_LEFT;
    private static final byte STATE_IDLE;
    private static final byte STATE_CHASE;
    private static final byte STATE_DEFEATED;
    private static final byte STATE_COUNT;
    private static final short RESPAWN_FRAMES;
    static byte enemyLayer;
    private static final byte ENEMY_SIZE;
    private static final byte ENEMY_HALF_WIDTH;
    static final byte SCENE_0;
    static final byte SCENE_1;
    static final byte SCENE_2;
    static final byte SCENE_3;
    static final byte SCENE_4;
    static final byte SCENE_5;
    static final byte SCENE_6;
    static final byte SCENE_7;
    static final byte SCENE_8;
    static final byte SCENE_9;
    static final byte SCENE_10;
    static final byte SCENE_11;
    static final byte SCENE_12;
    static boolean loadFinished;
    /**
     * Stored by changeState for the scene change it schedules.
     */
    byte pendingMode;
    /**
     * One-shot callback run by runScriptCallback when a fade or letterbox finishes.
     */
    static ScriptRunner scriptCallback;
    static short scriptCallbackArg;
    /**
     * Rising particles, each {x, y, clip index, speed}; null until initParticles runs.
     */
    short[][] particles;
    
    // item kind in the upper bits, index in the lower 10 bits
    public static short packItem(final int kind, final int index) {
        // Example: kind 1, index 5 gives 1 << 10 | 5 = 1029; index must stay below 1024 or it
        // spills into the kind bits, and kinds up to 31 fit a positive short.
        return (short)(kind << 10 | index);
    }
    
    /**
     * Arithmetic shift of the packed value: 1029 >> 10 gives kind 1.
     */
    public static byte unpackKind(final int packed) {
        return (byte)(packed >> 10);
    }
    
    /**
     * Masks the low 10 bits: 1029 & 0x3FF gives index 5.
     */
    public static short unpackIndex(final int packed) {
        return (short)(packed & 0x3FF);
    }
    
    /**
     * Sums the counts of every bag stack matching kind and index, since one item can be split over
     * several stacks; returns 0 when none match.
     */
    static short countItems(final int kind, final int index) {
        short total = 0;
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            final byte k = unpackKind(entry[1]);
            final short idx = unpackIndex(entry[1]);
            if (k == kind && idx == index) {
                total += entry[2];
            }
        }
        return total;
    }
    
    /**
     * Compares the packed id directly and returns the first matching bag index, or -1 when the
     * item is absent.
     */
    static int findBagIndex(final int packed) {
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            if (((short[])GameData.bagItems.elementAt(i))[1] == packed) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * entry uses the bag layout; the add is all-or-nothing, since nothing is added unless hasRoom
     * says the whole count fits.
     */
    static boolean tryAddItem(final short[] entry, final boolean show) {
        final byte kind = unpackKind(entry[1]);
        final short index = unpackIndex(entry[1]);
        final short count = entry[2];
        if (hasRoom(kind, index, count)) {
            addStack(kind, index, count, show);
            return true;
        }
        return false;
    }
    
    /**
     * Same as tryAddItem, but new equipment stacks get the given strength and bonuses instead of
     * the definition's code and zero bonuses.
     */
    static boolean tryAddItemWithExtras(final short[] entry, final short strength, final short bonus1, final short bonus2, final short bonus3, final boolean show) {
        final byte kind = unpackKind(entry[1]);
        final short index = unpackIndex(entry[1]);
        final short count = entry[2];
        if (hasRoom(kind, index, count)) {
            addStackWithExtra(kind, index, count, strength, bonus1, bonus2, bonus3, show);
            return true;
        }
        return false;
    }
    
    static boolean tryAddStack(final int kind, final int index, final int count, final boolean show) {
        if (hasRoom(kind, index, count)) {
            addStack(kind, index, count, show);
            return true;
        }
        return false;
    }
    
    /**
     * The definition's sortKey serves as the per-stack limit for this item.
     */
    static boolean hasRoom(final int kind, final int index, final int count) {
        final short perStack = itemOfKind(kind, index).sortKey;
        final int size = GameData.bagItems.size();
        // Free capacity from empty slots under the 100-entry limit. Example: 98 entries, limit 99,
        // adding 150 gives (100-98)*99 = 198 >= 150, so true at once.
        int capacity = (100 - size) * perStack;
        if (capacity >= count) {
            return true;
        }
        // Otherwise adds the space left in existing stacks of the same item, returning as soon as
        // enough is found; when the bag walk ends short, a popup is shown and false returned.
        for (int i = 0; i < size; ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            final byte k = unpackKind(entry[1]);
            final short idx = unpackIndex(entry[1]);
            if (k == kind && idx == index) {
                capacity += perStack - entry[2];
            }
            if (capacity >= count) {
                return true;
            }
        }
        MainCanvas.showPopup(new String[] { "\u7a7a\u95f4\u4e0d\u8db3\uff01" });
        return false;
    }
    
    /**
     * Fills existing matching stacks first in bag order, then appends new stacks of at most
     * perStack each until count is used up. It expects hasRoom to have passed: the loop stops at
     * slot 100, and only a complete add shows the popup and sends the item-count notice.
     */
    static void addStack(final int kind, final int index, int count, final boolean show) {
        final int total = count;
        final short perStack = itemOfKind(kind, index).sortKey;
        int slot = 0;
        while (slot < 100) {
            if (slot < GameData.bagItems.size()) {
                final short[] entry = (short[])GameData.bagItems.elementAt(slot);
                final byte k = unpackKind(entry[1]);
                final short idx = unpackIndex(entry[1]);
                if (k == kind && idx == index) {
                    // Tops up a matching stack: with limit 99, a stack of 90 and count 20, 9 go
                    // here and 11 carry on to later slots.
                    final int min = Math.min(count, perStack - entry[2]);
                    entry[2] += (short)min;
                    count -= min;
                }
            }
            else {
                // Past the last entry a new stack is appended; equipment gets the seven-slot
                // layout with its definition's code as strength and zero bonuses.
                final int min = Math.min(count, perStack);
                if (kind == 1) {
                    GameData.bagItems.addElement(newEquipEntry(kind, index, min, GameData.equipments[index].code, (short)0, (short)0, (short)0));
                }
                else {
                    GameData.bagItems.addElement(newItemEntry(kind, index, min));
                }
                count -= min;
            }
            // After an append, the next slot is the new end of the vector, so another stack is
            // appended if count still remains.
            if (count != 0) {
                ++slot;
            }
            else {
                if (show) {
                    MainCanvas.showPopup(new String[] { "\u83b7\u5f97" + itemOfKind(kind, index).label + "x" + total });
                }
                // The notice carries the whole amount, once, after the add completes.
                AssetLoader.onItemCountChanged(kind, index, total);
                break;
            }
        }
    }
    
    /**
     * Same loop as addStack; only the strength and bonus values given to new equipment stacks
     * differ.
     */
    static void addStackWithExtra(final int kind, final int index, int count, final short strength, final short bonus1, final short bonus2, final short bonus3, final boolean show) {
        final int total = count;
        final short perStack = itemOfKind(kind, index).sortKey;
        int slot = 0;
        while (slot < 100) {
            if (slot < GameData.bagItems.size()) {
                final short[] entry = (short[])GameData.bagItems.elementAt(slot);
                final byte k = unpackKind(entry[1]);
                final short idx = unpackIndex(entry[1]);
                if (k == kind && idx == index) {
                    final int min = Math.min(count, perStack - entry[2]);
                    entry[2] += (short)min;
                    count -= min;
                }
            }
            else {
                final int min = Math.min(count, perStack);
                if (kind == 1) {
                    GameData.bagItems.addElement(newEquipEntry(kind, index, min, strength, bonus1, bonus2, bonus3));
                }
                else {
                    GameData.bagItems.addElement(newItemEntry(kind, index, min));
                }
                count -= min;
            }
            if (count != 0) {
                ++slot;
            }
            else {
                if (show) {
                    MainCanvas.showPopup(new String[] { "\u83b7\u5f97" + itemOfKind(kind, index).label + "x" + total });
                }
                AssetLoader.onItemCountChanged(kind, index, total);
                break;
            }
        }
    }
    
    /**
     * Every kind gets the same three-slot layout {flag 1, packed id, count}.
     */
    public static short[] newItemEntry(final int kind, final int index, final int count) {
        switch (kind) {
            default: {
                return new short[] { 1, packItem(kind, index), (short)count };
            }
        }
    }
    
    /**
     * Seven-slot equipment layout {flag 1, packed id, count, strength, bonus1, bonus2, bonus3},
     * read back by setEquipSlot from indices 3 to 6.
     */
    public static short[] newEquipEntry(final int kind, final int index, final int count, final short strength, final short bonus1, final short bonus2, final short bonus3) {
        switch (kind) {
            default: {
                return new short[] { 1, packItem(kind, index), (short)count, strength, bonus1, bonus2, bonus3 };
            }
        }
    }
    
    /**
     * Walks from the end so removing an element does not shift entries still to visit. Each
     * matching stack reports its removed amount, then is deleted if it holds no more than what is
     * still owed, or shrunk otherwise. Returns false when the request ends by shrinking a stack,
     * true when it ends by deleting stacks or runs out of matching entries.
     */
    public static boolean removeItems(final int kind, final int index, int count) {
        for (int i = GameData.bagItems.size() - 1; i >= 0; --i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            final byte k = unpackKind(entry[1]);
            final short idx = unpackIndex(entry[1]);
            if (k == kind && idx == index) {
                // Example: owing 5 from a stack of 3 reports -3, removes the stack and goes on
                // owing 2.
                AssetLoader.onItemCountChanged(kind, index, -Math.min(count, entry[2]));
                if (entry[2] <= count) {
                    GameData.bagItems.removeElementAt(i);
                    count -= entry[2];
                    if (count > 0) {
                        continue;
                    }
                    return true;
                }
                entry[2] = (short)Math.max(0, entry[2] - count);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Takes amount from the stack at this bag index, deleting the whole entry when it holds amount
     * or fewer; later bag indices then shift down by one.
     */
    public static void reduceBagItem(final int slot, final int amount) {
        final short[] entry = (short[])GameData.bagItems.elementAt(slot);
        if (entry[2] > amount) {
            entry[2] -= (short)amount;
        }
        else {
            GameData.bagItems.removeElementAt(slot);
            System.out.println("dropIndex == " + slot);
        }
    }
    
    /**
     * Collects the bag indices of entries with this kind, in bag order; the indices pass through
     * indexBuffer as strings and are parsed back into the result.
     */
    public static short[] indicesOfKind(final int kind) {
        indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            if (unpackKind(((short[])GameData.bagItems.elementAt(i))[1]) == kind) {
                indexBuffer.addElement("" + i);
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Keeps an index when its kind matches and the equipment definition's kind differs from type;
     * the equipments lookup means kind is expected to be 1.
     */
    public static short[] indicesExcludingType(final int kind, final byte type) {
        GameData.indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (unpackKind(entry[1]) == kind && GameData.equipments[unpackIndex(entry[1])].kind != type) {
                GameData.indexBuffer.addElement("" + i);
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Consumables only: an index is kept when its definition's usage equals any listed value, and
     * the inner break adds each bag index at most once.
     */
    public static short[] indicesOfItemUsages(final byte[] usages) {
        GameData.indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (unpackKind(entry[1]) == 0) {
                final Fighter fighter = GameData.consumables[unpackIndex(entry[1])];
                for (int j = 0; j < usages.length; ++j) {
                    if (fighter.usage == usages[j]) {
                        GameData.indexBuffer.addElement("" + i);
                        break;
                    }
                }
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Kind-2 entries whose definition's attrType is in types, each bag index at most once.
     */
    public static short[] indicesOfCrude(final byte[] types) {
        GameData.indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (unpackKind(entry[1]) == 2) {
                final AppContext crude = GameData.spiritDefs[unpackIndex(entry[1])];
                for (int j = 0; j < types.length; ++j) {
                    if (crude.attrType == types[j]) {
                        GameData.indexBuffer.addElement("" + i);
                        break;
                    }
                }
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Equipment entries (kind 1) whose definition's kind is in kinds, each bag index at most once.
     */
    public static short[] indicesOfEquipKinds(final byte[] kinds) {
        GameData.indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (unpackKind(entry[1]) == 1) {
                final Skill equip = GameData.equipments[unpackIndex(entry[1])];
                for (int j = 0; j < kinds.length; ++j) {
                    if (equip.kind == kinds[j]) {
                        GameData.indexBuffer.addElement("" + i);
                        break;
                    }
                }
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Single-kind form of indicesOfEquipKinds.
     */
    public static short[] indicesOfEquipKind(final byte kind) {
        GameData.indexBuffer.removeAllElements();
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (unpackKind(entry[1]) == 1 && GameData.equipments[unpackIndex(entry[1])].kind == kind) {
                GameData.indexBuffer.addElement("" + i);
            }
        }
        final short[] result = new short[GameData.indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)GameData.indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Slot layout {equipment index, left 0, strength, bonus1, bonus2, bonus3}; entry must be a
     * seven-slot equipment entry.
     */
    public static void setEquipSlot(final BattleUnit unit, final int slot, final short[] entry) {
        unit.equipSlots[slot] = new short[6];
        unit.equipSlots[slot][0] = unpackIndex(entry[1]);
        unit.equipSlots[slot][2] = entry[3];
        unit.equipSlots[slot][3] = entry[4];
        unit.equipSlots[slot][4] = entry[5];
        unit.equipSlots[slot][5] = entry[6];
    }
    
    /**
     * The item already in the slot goes back first through clearSlot, then the new one is copied
     * in. Equipment of kind 5 stays in the bag with its flag cleared to 0, while every other kind
     * leaves the bag through reduceBagItem.
     */
    public static void equipFromBag(final BattleUnit unit, final int slot, final int bagIndex) {
        clearSlot(unit, slot);
        final short[] entry = (short[])GameData.bagItems.elementAt(bagIndex);
        setEquipSlot(unit, slot, entry);
        final Skill equip = GameData.equipments[unpackIndex(entry[1])];
        System.out.println("equip name == " + equip.label);
        if (equip.kind == 5) {
            entry[0] = 0;
            // Puts the bag entry into MenuScreen.itemList at bagIndex in place of the element
            // there.
            MenuScreen.itemList.removeElementAt(bagIndex);
            MenuScreen.itemList.insertElementAt(entry, bagIndex);
            final short[] used = (short[])MenuScreen.itemList.elementAt(bagIndex);
            System.out.println(bagIndex + "\u662f\u5426\u4f7f\u7528 == " + used[0]);
        }
        else {
            reduceBagItem(bagIndex, 1);
        }
    }
    
    /**
     * Slot 3 is handled by flag only: the matching kind-1 bag entry's flag goes back to 1. Other
     * slots re-add the item with its stored strength and bonuses and no popup. Either way the slot
     * is emptied only if that step succeeds, so a full bag leaves the item equipped.
     */
    public static void clearSlot(final BattleUnit unit, final int slot) {
        if (unit.equipSlots[slot] == null) {
            return;
        }
        if (slot == 3) {
            if (markItemUnequipped(1, unit.equipSlots[slot][0])) {
                unit.equipSlots[slot] = null;
            }
            return;
        }
        final short strength = unit.equipSlots[slot][2];
        final short bonus1 = unit.equipSlots[slot][3];
        final short bonus2 = unit.equipSlots[slot][4];
        final short bonus3 = unit.equipSlots[slot][5];
        if (tryAddItemWithExtras(new short[] { 0, packItem(1, unit.equipSlots[slot][0]), 1 }, strength, bonus1, bonus2, bonus3, false)) {
            unit.equipSlots[slot] = null;
        }
    }
    
    /**
     * Sets the flag of the first bag entry with this packed id to 1; false when the bag has none.
     */
    static boolean markItemUnequipped(final int kind, final int index) {
        final short packed = packItem(kind, index);
        for (int i = 0; i < GameData.bagItems.size(); ++i) {
            final short[] entry = (short[])GameData.bagItems.elementAt(i);
            if (entry[1] == packed) {
                entry[0] = 1;
                return true;
            }
        }
        return false;
    }
    
    public static Entity itemFor(final short[] entry) {
        return itemOfKind(unpackKind(entry[1]), unpackIndex(entry[1]));
    }
    
    /**
     * Kinds 0 to 3 select consumables, equipment, kind-2 definitions and others; any other kind
     * prints a message and returns null.
     */
    public static Entity itemOfKind(final int kind, final int index) {
        switch (kind) {
            case 0: {
                return GameData.consumables[index];
            }
            case 1: {
                return GameData.equipments[index];
            }
            case 2: {
                return GameData.spiritDefs[index];
            }
            case 3: {
                return GameData.others[index];
            }
            default: {
                System.out.println("no such kind item!");
                return null;
            }
        }
    }
    
    /**
     * Sets flag slot 0 of every short[] element in the vector to 0.
     */
    public static void clearFlags(final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            ((short[])vector.elementAt(i))[0] = 0;
        }
    }
    
    /**
     * Clamped at zero: gold 50 with delta -80 ends at 0, while the popup still reports 80.
     */
    public static void addGold(final int delta) {
        GameData.gold = Math.max(0, GameData.gold + delta);
        MainCanvas.showPopup(new String[] { ((delta >= 0) ? "\u5f97\u5230" : "\u5931\u53bb") + Math.abs(delta) + "\u91d1\u94b1" });
    }
    
    /**
     * Same clamp for potential, then narrowed to short.
     */
    public static void addPotential(final int delta) {
        GameData.potential = (short)Math.max(0, GameData.potential + delta);
        MainCanvas.showPopup(new String[] { ((delta >= 0) ? "\u83b7\u5f97" : "\u5931\u53bb") + Math.abs(delta) + "\u70b9\u6f5c\u80fd" });
    }
    
    /**
     * Integer division comes first: value 10 gives 10/4*3 = 6, then randomRange(4, 6) is added.
     */
    public static int randomExpBonus(final int value) {
        return value / 4 * 3 + ImageCache.randomRange(4, 6);
    }
    
    /**
     * entry[1] is used directly as a consumable index, which equals the packed id for kind 0
     * because its kind bits are zero.
     */
    public static boolean canUseItem(final short[] entry) {
        final Fighter fighter = GameData.consumables[entry[1]];
        // usage 0 is never usable; usage 1 is refused in battle and usage 2 outside it; effects 6,
        // 8 and 9 are refused in both.
        if (fighter.usage == 0) {
            return false;
        }
        if (GameData.battleActive) {
            if (fighter.usage == 1) {
                return false;
            }
        }
        else if (fighter.usage == 2) {
            return false;
        }
        switch (fighter.useEffect) {
            case 6:
            case 8:
            case 9: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Percent of value plus flat, then scaled by 100+bonusPercent percent. Example: value 200,
     * percent 50, flat 10, bonus 20 gives (100+10)*120/100 = 132.
     */
    static int scaleValue(final int value, final int percent, final int flat, final int bonusPercent) {
        return (value * percent / 100 + flat) * (100 + bonusPercent) / 100;
    }
    
    public static void applyItem(final short[] entry, final BattleUnit unit) {
        final Fighter fighter = GameData.consumables[entry[1]];
        // Effects 0, 1, 2 and 4 restore HP or MP capped at the maximum; any other effect does
        // nothing here. The popup shows the computed amount before capping.
        switch (fighter.useEffect) {
            case 0: {
                // Example: maxHp 500, hpPercent 20, hpFlat 30 restores 100+30 = 130.
                final int amount = unit.maxHp * fighter.hpPercent / 100 + fighter.hpFlat;
                unit.hp += amount;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                MainCanvas.showPopup(new String[] { "HP\u6062\u590d\u4e86" + amount + "\u70b9" });
                break;
            }
            case 1: {
                // MP restore reuses the hpPercent and hpFlat fields.
                final int amount = unit.maxMp * fighter.hpPercent / 100 + fighter.hpFlat;
                unit.mp += (short)amount;
                unit.mp = (short)Math.min(unit.mp, unit.maxMp);
                MainCanvas.showPopup(new String[] { "MP\u6062\u590d\u4e86" + amount + "\u70b9" });
                break;
            }
            case 2: {
                // Effect 2 reads hpPercent as the HP percent and hpFlat as the MP percent, with no
                // flat part.
                final int hpAmount = unit.maxHp * fighter.hpPercent / 100;
                unit.hp += hpAmount;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                final int mpAmount = unit.maxMp * fighter.hpFlat / 100;
                unit.mp += (short)mpAmount;
                unit.mp = (short)Math.min(unit.mp, unit.maxMp);
                MainCanvas.showPopup(new String[] { "HP\u6062\u590d\u4e86" + hpAmount + "\u70b9", "MP\u6062\u590d\u4e86" + mpAmount + "\u70b9" });
                break;
            }
            case 4: {
                final int amount = unit.maxHp * fighter.hpPercent / 100;
                unit.hp += amount;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                MainCanvas.showPopup(new String[] { "HP\u6062\u590d\u4e86" + amount + "\u70b9" });
                break;
            }
        }
    }
    
    /**
     * MP is checked first, so 0 means not enough MP even if gold is also short, 1 means not enough
     * gold, and -1 means affordable.
     */
    public static byte canAffordSkill(final BattleUnit unit) {
        final Monster monster = unit.script;
        if (unit.mp < Talent.mpCost(unit, monster)) {
            return 0;
        }
        if (GameData.gold < monster.goldCost) {
            return 1;
        }
        return -1;
    }
    
    /**
     * Takes the MP cost from Talent.mpCost and the skill's gold cost, then clamps MP and HP at
     * zero.
     */
    public static void payForSkill(final BattleUnit unit) {
        unit.mp -= Talent.mpCost(unit, unit.script);
        GameData.gold -= unit.script.goldCost;
        unit.mp = (short)Math.max(0, unit.mp);
        unit.hp = (short)Math.max(0, unit.hp);
    }
    
    /**
     * Only effectKind 3 acts: the target heals by BattleScene.damageFor, capped at maxHp, then
     * gets the skill's cureStatus buff.
     */
    public static void applySkillEffect(final BattleUnit unit, final BattleUnit target) {
        switch (unit.script.effectKind) {
            case 3: {
                final int amount = BattleScene.damageFor(target, unit.script);
                target.hp += amount;
                target.hp = Math.min(target.hp, target.maxHp);
                target.applyBuffById(unit.script.cureStatus);
                break;
            }
        }
    }
    
    /**
     * Creates the unit's Monster on first use, then copies every scalar field from
     * skillDefs[entry[0]]; rawGrid is copied only when reset is true, otherwise the unit keeps its
     * current grid.
     */
    public static void setupUnit(final BattleUnit unit, final short[] entry, final boolean reset) {
        if (unit.script == null) {
            unit.script = new Monster();
        }
        final short index = entry[0];
        unit.script.name = GameData.skillDefs[index].name;
        unit.script.iconIndex = GameData.skillDefs[index].iconIndex;
        unit.script.targetType = GameData.skillDefs[index].targetType;
        unit.script.effectKind = GameData.skillDefs[index].effectKind;
        unit.script.powerFlat = GameData.skillDefs[index].powerFlat;
        unit.script.powerPercent = GameData.skillDefs[index].powerPercent;
        unit.script.mpPowerPercent = GameData.skillDefs[index].mpPowerPercent;
        unit.script.mpPowerFlat = GameData.skillDefs[index].mpPowerFlat;
        unit.script.statusId = GameData.skillDefs[index].statusId;
        unit.script.statusValue = GameData.skillDefs[index].statusValue;
        unit.script.element = GameData.skillDefs[index].element;
        unit.script.baseMpCost = GameData.skillDefs[index].baseMpCost;
        unit.script.statusTurns = GameData.skillDefs[index].statusTurns;
        unit.script.cureStatus = GameData.skillDefs[index].cureStatus;
        unit.script.statusChance = GameData.skillDefs[index].statusChance;
        unit.script.monsterId = GameData.skillDefs[index].monsterId;
        unit.script.goldCost = GameData.skillDefs[index].goldCost;
        unit.script.description = GameData.skillDefs[index].description;
        if (reset) {
            copySkillData(unit, entry);
        }
        initUnitExtras(unit, entry);
    }
    
    /**
     * Deep copy row by row, so later edits to the unit's grid leave the shared definition in
     * skillDefs unchanged.
     */
    public static void copySkillData(final BattleUnit unit, final short[] entry) {
        final short index = entry[0];
        unit.script.rawGrid = new short[GameData.skillDefs[index].rawGrid.length][];
        for (int i = 0; i < unit.script.rawGrid.length; ++i) {
            unit.script.rawGrid[i] = new short[GameData.skillDefs[index].rawGrid[i].length];
            for (int j = 0; j < unit.script.rawGrid[i].length; ++j) {
                unit.script.rawGrid[i][j] = GameData.skillDefs[index].rawGrid[i][j];
            }
        }
    }
    
    public static void initUnitExtras(final BattleUnit unit, final short[] entry) {
    }
    
    /**
     * Lists skill slot indices from 2 up to skillList.length-1: a length of 5 gives {2, 3, 4}, and
     * a null list or a length of 2 or less gives an empty array.
     */
    static short[] learnableSlots(final BattleUnit unit) {
        indexBuffer.removeAllElements();
        if (unit.skillList != null) {
            for (int i = 2; i < unit.skillList.length; ++i) {
                if (i > 0) {
                    indexBuffer.addElement("" + i);
                }
            }
        }
        short[] result = new short[indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Collects relatedSkill of every talent of kind 15 with a level above 0, then adds 26 plus the
     * level of equipment 40 when worn in slot 3. Example: level 2 adds 28.
     */
    static short[] learnedSkillIds(final BattleUnit unit) {
        indexBuffer.removeAllElements();
        for (int i = 0; i < unit.talentList.length; ++i) {
            final Talent talent = unit.talentList[i];
            if (talent.kind == 15 && talent.level > 0) {
                final short value = talent.relatedSkill;
                indexBuffer.addElement(new String("" + value));
            }
        }
        final byte extra = weaponLevel(unit, 40);
        if (extra > 0) {
            indexBuffer.addElement(new String("" + (26 + extra)));
        }
        short[] result = new short[indexBuffer.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Short.parseShort((String)indexBuffer.elementAt(i));
        }
        return result;
    }
    
    /**
     * Rank 1 to 4 opens slots 0 to rank-1, rank 5 to 8 opens slots 4 to rank-1, higher ranks slots
     * 4 to 8. Example: rank 6 gives {4, 5}, rank 4 gives {0, 1, 2, 3}, rank 0 an empty array.
     */
    static short[] equipSlotsAvailable(final BattleUnit unit) {
        short[] result;
        if (unit.rank <= 4) {
            result = new short[unit.rank];
            for (short i = 0; i < result.length; ++i) {
                result[i] = i;
            }
            return result;
        }
        if (unit.rank <= 8) {
            result = new short[unit.rank - 4];
            for (short i = 0; i < unit.rank - 4; ++i) {
                result[i] = (short)(i + 4);
            }
            return result;
        }
        result = new short[] { 4, 5, 6, 7, 8 };
        return result;
    }
    
    public GameData() {
        // Intro pages, one array of lines per page, read by drawIntroText.
        this.introLines = new String[][] { { "\u4e00\u5ff5\u5343\u5e74 \u601d\u60c5\u96be\u6e6e  ", "\u8eab\u8eaf\u9999\u6d88 \u771f\u7231\u4e0d\u6b92  ", "\u6ca7\u6d77\u6851\u7530 \u96be\u6539\u5bb9\u989c  ", "\u53ea\u4e3a\u6765\u4e16 \u671b\u4f60\u4e00\u773c  " }, { "\u60f3\u5ff5\u4e00\u4e2a\u4eba   ", "\u5374\u518d\u4e5f\u89c1\u4e0d\u5230\u4ed6   ", "\u6211\u77e5\u9053   ", "\u90a3\u65f6\u5019\u7684\u5fc3\u4e00\u5b9a\u4f1a\u5f88\u75db\u5427   ", "\u6bd4\u53d7\u4e86\u4efb\u4f55\u4f24\u90fd\u8981\u75db\u3002\u3002\u3002   " }, { "\u5929\u715e \u5996\u754c\u9b3c\u5e1d   ", "\u9189\u5fc3\u4e8e\u6b66\u6280   ", "\u89c6\u795e\u6b66\u4e3a\u5bbf\u654c   ", "\u8bd5\u56fe\u96c4\u9738\u5929\u4e0b \u4e00\u7edf\u4e09\u754c   " }, { "\u795e\u6b66 \u4ed9\u754c\u6700\u5f3a\u795e\u5c06   ", "\u4e3a\u4ed9\u754c\u7684\u5b88\u62a4\u8005   ", "\u591a\u6b21\u62b5\u5fa1\u5996\u754c\u5165\u4fb5   ", "\u88ab\u8a89\u4e3a\u4ed9\u754c\u7b2c\u4e00\u9ad8\u624b   " }, { "\u4f60\u8ddf \u6216\u8005\u4e0d\u8ddf\u6211 \u6211\u7684\u624b\u5c31\u5728\u4f60\u624b\u91cc \u4e0d\u820d\u4e0d\u5f03", "\u4f60\u7231 \u6216\u8005\u4e0d\u7231\u6211 \u7231\u5c31\u5728\u90a3\u91cc \u4e0d\u589e\u4e0d\u51cf", "\u4f60\u5ff5 \u6216\u8005\u4e0d\u5ff5\u6211 \u60c5\u5c31\u5728\u90a3\u91cc \u4e0d\u6765\u4e0d\u53bb", "\u4f60\u89c1 \u6216\u8005\u4e0d\u89c1\u6211 \u6211\u5c31\u5728\u90a3\u91cc \u4e0d\u60b2\u4e0d\u559c" } };
        this.lineIndex = 0;
        this.typeIndex = 0;
        // Needs MainCanvas.instance set before construction; this instance is registered before
        // the map view and battle scene are built around it.
        GameData.instance = this;
        this.canvas = MainCanvas.instance;
        GameData.mapView = new TileMapView(this, 240, 320);
        GameData.battleScene = new BattleScene(this);
    }
    
    /**
     * Clears the stored player position, cleared flag, gold, potential and bag, then reinitializes
     * GameState before reading scene, frame delay, active player and party through Config lookups
     * keyed by entry[0] to entry[3] against GameState's tables.
     */
    static void resetGame(final short[] entry) {
        GameData.playerX = -1;
        GameData.playerY = -1;
        GameData.playerFacing = -1;
        GameData.gameCleared = false;
        GameData.gold = 0;
        GameData.potential = 0;
        GameData.bagItems.removeAllElements();
        GameState.init();
        GameData.nextScene = (byte)Config.lookupInt(entry[0], GameState.globalStrings, GameState.globalNumbers);
        GMIDlet.frameDelay = (short)Config.lookupInt(entry[1], GameState.globalStrings, GameState.globalNumbers);
        GameData.activePlayer = (byte)Config.lookupInt(entry[2], GameState.globalStrings, GameState.globalNumbers);
        GameData.partyIndices = Config.lookupShorts(entry[3], GameState.globalShortTable);
        TileMapView.musicId = AppLifecycle.mapTrack;
    }
    
    /**
     * Phase 1 loads startup sprites, UI info, the database, skills, several image groups, faces
     * and effect data; phase 2 loads battle, effect and UI images, object types, global events,
     * both save slots and the options. Each step is bracketed by debugLog calls, false before and
     * true after.
     */
    void loadResources(final int phase) {
        switch (phase) {
            case 1: {
                this.canvas.debugLog("\u5f00\u673a\u7cbe\u7075\u56fe\u7247\u53ca\u6570\u636e", false);
                ImageCache.loadImageGroupNamed(10, new String[] { "0", "21" });
                GameDataLoader.loadSprites(new String[] { "0", "21" });
                this.canvas.debugLog("\u5f00\u673a\u7cbe\u7075\u56fe\u7247\u53ca\u6570\u636e", true);
                this.canvas.debugLog("UI", false);
                MenuScreen.loadGameInfo();
                this.canvas.debugLog("UI", true);
                this.canvas.debugLog("\u6570\u636e\u5e93", false);
                GameDataLoader.loadDatabase();
                this.canvas.debugLog("\u6570\u636e\u5e93", true);
                this.canvas.debugLog("\u4efb\u52a1", false);
                this.canvas.debugLog("\u4efb\u52a1", true);
                this.canvas.debugLog("\u6280\u80fd", false);
                loadSkills();
                this.canvas.debugLog("\u6280\u80fd", true);
                this.canvas.debugLog("other\u56fe\u7247", false);
                ImageCache.loadImageGroup(9);
                this.canvas.debugLog("other\u56fe\u7247", true);
                this.canvas.debugLog("load\u56fe\u7247", false);
                ImageCache.loadImageGroup(6);
                this.canvas.debugLog("load\u56fe\u7247", true);
                this.canvas.debugLog("head\u56fe\u7247", false);
                ImageCache.loadImageGroup(5);
                ImageCache.loadImageGroup(12);
                GameDataLoader.loadFaces(new String[] { "0", "1" });
                this.canvas.debugLog("head\u56fe\u7247", true);
                this.canvas.debugLog("\u6548\u679c\u6570\u636e", false);
                GameDataLoader.loadEffects();
                this.canvas.debugLog("\u6548\u679c\u6570\u636e", true);
                this.canvas.debugLog("\u7279\u6548\u7ec4", false);
                this.loadEftGroups();
                this.canvas.debugLog("\u7279\u6548\u7ec4", true);
                this.canvas.debugLog("open\u56fe\u7247", false);
                ImageCache.loadImageGroup(8);
                this.canvas.debugLog("open\u56fe\u7247", true);
                break;
            }
            case 2: {
                this.canvas.debugLog("\u6548\u679c\u56fe\u7247", false);
                ImageCache.loadImageGroup(3);
                this.canvas.debugLog("\u6548\u679c\u56fe\u7247", true);
                this.canvas.debugLog("\u6218\u6597\u56fe\u7247", false);
                ImageCache.loadImageGroup(0);
                this.canvas.debugLog("\u6218\u6597\u56fe\u7247", true);
                this.canvas.debugLog("UI\u56fe\u7247", false);
                ImageCache.loadImageGroup(11);
                this.canvas.debugLog("UI\u56fe\u7247", true);
                TileMapView.entityTypes = GameDataLoader.loadShortGrid("/data/Def_Obj.dat");
                // A failure in GameState.loadAll is printed and loading goes on to the save data.
                try {
                    this.canvas.debugLog("\u5168\u5c40\u4e8b\u4ef6", false);
                    GameState.loadAll();
                    this.canvas.debugLog("\u5168\u5c40\u4e8b\u4ef6", true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                this.canvas.debugLog("\u5b58\u6863", false);
                SaveStore.initStore();
                SaveStore.loadSlot(0, false);
                SaveStore.loadSlot(1, false);
                SaveStore.loadOptions();
                this.canvas.debugLog("\u5b58\u6863", true);
                break;
            }
        }
    }
    
    /**
     * Moves 5 pixels per call. Example from 0 with direction +1: 5, 10 ... 30, then the seventh
     * call reaches 35, is clamped to 30 and stops; the callback runs at that moment and the
     * direction resets to 0, so it fires once.
     */
    public void updateLetterbox() {
        this.letterboxHeight += GameData.letterboxDir * 5;
        if (this.letterboxHeight < 0) {
            this.letterboxHeight = 0;
            GameData.letterboxDir = 0;
            runScriptCallback();
        }
        else if (this.letterboxHeight > 30) {
            this.letterboxHeight = 30;
            GameData.letterboxDir = 0;
            runScriptCallback();
        }
        // Both bars are queued every frame at priority 4999, at the top and bottom of the 240 by
        // 320 view; at height 0 they have no size.
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, 240, this.letterboxHeight, true, (byte)0, 0, 4999);
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY + 320, 240, this.letterboxHeight, true, (byte)2, 0, 4999);
    }
    
    /**
     * Uncovering (true) keeps fadeOutStep at its end value so drawFade subtracts from fully
     * covered columns; covering (false) restarts both counters.
     */
    static void setFadeIn(final boolean in) {
        if (in) {
            GameData.fadeMode = 2;
        }
        else {
            GameData.fadeMode = 1;
            GameData.fadeOutStep = 0;
            GameData.fadeInStep = 0;
        }
    }
    
    static void drawFade(final int priority) {
        if (GameData.fadeMode == 0) {
            return;
        }
        // Seventeen 15-pixel columns span the 240-pixel width (17*15 = 255).
        int columns = 17;
        for (int i = 0; i < columns; ++i) {
            // Column i is its covered width minus its uncovered width, each min(15, (step-i)*3)
            // and at least 0. Example: fadeOutStep 3 makes column 0 9 wide, column 1 6, column 2 3
            // and the rest 0, so the black wipes in from the left.
            final int w = Math.max(0, Math.max(0, Math.min(15, (GameData.fadeOutStep - i) * 3)) - Math.max(0, Math.min(15, (GameData.fadeInStep - i) * 3)));
            ImageCache.addRect(TileMapView.scrollX + i * 15, TileMapView.scrollY, w, 320, true, (byte)0, 0, priority);
        }
        switch (GameData.fadeMode) {
            case 1: {
                // Covering finishes after step 22 (17+5), once the last column is full; the
                // callback is cleared after its first run, and the screen stays black until
                // uncovered.
                if (++GameData.fadeOutStep > columns + 5) {
                    runScriptCallback();
                }
                break;
            }
            case 2: {
                // Uncovering finishes the same way and then switches the fade off.
                if (++GameData.fadeInStep > columns + 5) {
                    runScriptCallback();
                    GameData.fadeMode = 0;
                }
                break;
            }
        }
    }
    
    void drawIntroText() {
        // Returns and rewinds the typewriter when the page index is out of range, the page is
        // null, typeIndex has passed the current line's end, or the intro is inactive.
        if (GameData.introPage >= this.introLines.length || this.introLines[GameData.introPage] == null || this.typeIndex >= this.introLines[GameData.introPage][this.lineIndex].length() || !GameData.introActive) {
            this.lineIndex = 0;
            this.typeIndex = 0;
            return;
        }
        final int lineH = 4;
        final int charW = 10;
        int step = 7;
        // Text is vertical: characters step down 18 pixels and each later line sits 24 pixels left
        // of the one before.
        final int x = TileMapView.scrollX + GameData.introX;
        final int y = TileMapView.scrollY + GameData.introY;
        // Pages 1 to 3 type every 3 ticks, the others every 7.
        if (GameData.introPage == 1 || GameData.introPage == 2 || GameData.introPage == 3) {
            step = 3;
        }
        if (GameData.introPage == 0) {
            ImageCache.addRgbFill(TileMapView.scrollX, TileMapView.scrollY, 240, 320, -2013265920, 4000);
        }
        // Earlier lines are drawn in full, the current line only up to typeIndex.
        for (int i = 0; i <= this.lineIndex; ++i) {
            for (int j = 0; j <= ((i < this.lineIndex) ? (this.introLines[GameData.introPage][i].length() - 1) : this.typeIndex); ++j) {
                ImageCache.addStringEffect(this.introLines[GameData.introPage][i].substring(j, j + 1), x - i * (charW + 14), y + j * (lineH + 14), (byte)0, ImageCache.colorOf('H'), 16777215, 11000);
            }
        }
        // One character is added per step ticks until the last one shows; on that same tick the
        // next line begins if one remains. On the final line the text stays fully shown.
        if (MainCanvas.tickCounter % step == 0 && this.typeIndex + 1 < this.introLines[GameData.introPage][this.lineIndex].length()) {
            ++this.typeIndex;
        }
        if (MainCanvas.tickCounter % step == 0 && this.typeIndex == this.introLines[GameData.introPage][this.lineIndex].length() - 1 && this.lineIndex + 1 < this.introLines[GameData.introPage].length) {
            ++this.lineIndex;
            this.typeIndex = 0;
        }
    }
    
    /**
     * Each streak gets a random x in 0..240, y in -60..320 and length 20..80 through randomRange.
     */
    static void initBubbles(final byte count, final byte dir, final short timer) {
        GameData.streaks = new short[count][];
        GameData.streakTimer = timer;
        GameData.streakDir = dir;
        for (int i = 0; i < GameData.streaks.length; ++i) {
            GameData.streaks[i] = new short[3];
            GameData.streaks[i][0] = (short)ImageCache.randomRange(0, 240);
            GameData.streaks[i][1] = (short)ImageCache.randomRange(-60, 320);
            GameData.streaks[i][2] = (short)ImageCache.randomRange(20, 80);
        }
    }
    
    static void drawStreaks() {
        // Nothing is drawn at timer 0; a negative timer keeps the effect running because it is
        // only decremented while positive.
        if (GameData.streakTimer == 0 || GameData.streaks == null) {
            return;
        }
        // Black background at priority 1003 under 1-pixel-wide lines of colour 16777215.
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, true, (byte)0, 0, 1003);
        for (int i = 0; i < GameData.streaks.length; ++i) {
            final short x = GameData.streaks[i][0];
            final short y = GameData.streaks[i][1];
            final short size = GameData.streaks[i][2];
            ImageCache.addRect(TileMapView.scrollX + x, TileMapView.scrollY + y, 1, size, true, (byte)0, 16777215, 1003);
            // Moves 40 pixels per frame, up for direction 0 and down for 1.
            GameData.streaks[i][1] = (short)(y + ((GameData.streakDir == 0) ? -40 : 40));
            // Up: a streak whose bottom has left the top is reborn at y 320; example y 10, length
            // 20 gives 10-40+20 = -10 < 0. Down: one past 320 is reborn just above the top at y =
            // -length.
            if (GameData.streakDir == 0 && y - 40 + size < 0) {
                GameData.streaks[i][0] = (short)ImageCache.randomRange(0, 240);
                GameData.streaks[i][1] = 320;
                GameData.streaks[i][2] = (short)ImageCache.randomRange(20, 80);
            }
            else if (GameData.streakDir == 1 && y + 40 > 320) {
                GameData.streaks[i][0] = (short)ImageCache.randomRange(0, 240);
                GameData.streaks[i][2] = (short)ImageCache.randomRange(20, 80);
                GameData.streaks[i][1] = (short)(-GameData.streaks[i][2]);
            }
        }
        if (GameData.streakTimer > 0) {
            --GameData.streakTimer;
        }
    }
    
    /**
     * drawMarker shows the marker only when stageDelay is at most 0 and the map is on stage.
     */
    static void setMarker(final byte stage, final byte delay, final int x, final int y) {
        GameData.targetStage = stage;
        GameData.stageDelay = delay;
        GameData.markerX = x;
        GameData.markerY = y;
    }
    
    public void drawMarker() {
        if (GameData.stageDelay > 0 || GameData.mapView.stage != GameData.targetStage) {
            return;
        }
        final short[][] srcA = { { 0, 0, 39, 52 }, { 50, 0, 49, 65 }, { 0, 52, 58, 77 } };
        final short[][] srcB = { { 58, 65, 22, 47 }, { 80, 65, 16, 36 } };
        // Three-frame cycle changing every 3 ticks; the second piece uses srcB[0] on frame 2 and
        // srcB[1] otherwise, both at priority 5000.
        final int frame = MainCanvas.tickCounter / 3 % 3;
        final int priority = 5000;
        ImageCache.addImageFromShorts(9, 5, GameData.markerX, GameData.markerY, srcA[frame % 3], (byte)4, (byte)0, priority);
        ImageCache.addImageFromShorts(9, 5, GameData.markerX, GameData.markerY, srcB[(frame == 2) ? 0 : 1], (byte)4, (byte)0, priority);
    }
    
    /**
     * buildTip needs tipIndex set first, and the sparks are placed from the current scroll before
     * the canvas switches to the tip state.
     */
    static void startTip(final byte index) {
        GameData.tipIndex = index;
        GameData.textScrollPos = 0;
        GameData.skipReady = false;
        buildTip();
        initSparks(50);
        MainCanvas.setState(MainCanvas.STATE_TIP);
    }
    
    static void buildTip() {
        final short level = GameData.equipments[GameData.tipIndex + 35].bonus;
        // Row layout of skillDescs: columns 0, 1 and 3 form the first sentence, 4, 2 and 3 the
        // second, and column 5 goes into the third.
        final String effect = GameData.skillDescs[GameData.tipIndex][0] + GameData.skillDescs[GameData.tipIndex][1] + GameData.skillDescs[GameData.tipIndex][3];
        final String upgraded = GameData.skillDescs[GameData.tipIndex][4] + GameData.skillDescs[GameData.tipIndex][2] + GameData.skillDescs[GameData.tipIndex][3];
        final String advice = "\u5efa\u8bae\u6311\u6218\u7b49\u7ea7\u4e3a" + GameData.skillDescs[GameData.tipIndex][5] + "\u7ea7";
        // Both sentences go through ImageCache.padRight with width 7, the row width drawTipPanel
        // uses, and the marked-up text is parsed into the two tipTextChars arrays.
        final String text = "#D" + ImageCache.padRight(effect, 7) + ImageCache.padRight(upgraded, 7) + advice;
        GameData.tipTextChars = new char[2][];
        MenuScreen.parseColorMarkup(text, GameData.tipTextChars);
    }
    
    static void updateTip() {
        // tipIndex -1 means no tip is open.
        if (GameData.tipIndex == -1) {
            return;
        }
        updateSparks();
        drawTipPanel();
    }
    
    static void drawTipPanel() {
        final int x = TileMapView.scrollX;
        final int y = TileMapView.scrollY;
        final int w = 240;
        final int h = 320;
        final int priority = 10000;
        ImageCache.addRect(x, y, w, h, true, (byte)0, 0, priority);
        ImageCache.addImage(1, 8, x + w / 2, y + 100, (byte)4, (byte)0, priority);
        // The tip's sprite bobs 0 to 2 pixels as the tick advances.
        ImageCache.addPieceEffect(10, 27 + GameData.tipIndex, GameDataLoader.spriteFrames[27 + GameData.tipIndex], GameDataLoader.spriteRegions[27 + GameData.tipIndex], x + w / 2 - 15, y + MainCanvas.tickCounter / 4 % 3 + 110, 0, false, (byte)2, priority);
        // Text is clipped to a 160 by 100 window while it scrolls upward through it.
        ImageCache.addClipEffect(x + 50, y + 190, 160, 100, priority + 1);
        ImageCache.addCharPieces(GameData.tipTextChars, x + (240 - 7 * MainCanvas.lineHeight) / 2, y + 320 - GameData.textScrollPos, MainCanvas.lineHeight + 1, MainCanvas.fontHeight + 2, 7, (byte)0, priority + 2);
        // Scrolls 2 pixels per frame; after one full pass it restarts from the bottom and the skip
        // prompt appears. Example: 30 characters give (30/7+1)*20+130 = 230, reached after 115
        // frames.
        GameData.textScrollPos += 2;
        if (GameData.textScrollPos >= (GameData.tipTextChars[0].length / 7 + 1) * 20 + 130) {
            GameData.textScrollPos = 0;
            GameData.skipReady = true;
        }
        if (GameData.skipReady) {
            ImageCache.addText("\u8df3\u8fc7", x + 15, y + 320 - 15, (byte)2, 16777215, priority);
        }
    }
    
    public static void handleTipKey(final int key) {
        switch (key) {
            // Soft-left closes the tip only after one full scroll pass; every other key is
            // ignored.
            case MainCanvas.KEY_SOFT_LEFT: {
                if (GameData.skipReady) {
                    GameData.tipIndex = -1;
                    MainCanvas.setState(MainCanvas.STATE_MAP);
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Sparks start in a 480-pixel-wide band beginning one view width left of the screen, 40 to 160
     * pixels above the bottom, and drift right 1..10 and up 3..5 pixels per frame.
     */
    private static void initSparks(final int count) {
        GameData.spriteX = new int[count];
        GameData.spriteY = new int[count];
        GameData.spriteVX = new int[count];
        GameData.spriteVY = new int[count];
        for (int i = 0; i < count; ++i) {
            GameData.spriteX[i] = TileMapView.scrollX - TileMapView.viewWidth + ImageCache.randomRange(0, 480);
            GameData.spriteY[i] = TileMapView.scrollY + TileMapView.viewHeight - ImageCache.randomRange(40, 160);
            GameData.spriteVX[i] = ImageCache.randomRange(1, 10);
            GameData.spriteVY[i] = ImageCache.randomRange(3, 5);
        }
    }
    
    private static void updateSparks() {
        for (int i = 0; i < GameData.spriteVY.length; ++i) {
            final int x = GameData.spriteX[i];
            final int y = GameData.spriteY[i];
            ImageCache.addImageFromBytes(1, 7, x, y, (new byte[][] { { 0, 0, 9, 9 }, { 0, 10, 10, 10 }, { 0, 20, 11, 11 } })[(MainCanvas.tickCounter / 5 + i) % 3], (byte)2, (byte)1, 10001);
            int nx;
            int ny;
            // A spark that would pass the top or right edge is reborn in the starting band, this
            // time 0 to 160 pixels above the bottom.
            if (y + GameData.spriteVY[i] <= TileMapView.scrollY || x + GameData.spriteVX[i] >= TileMapView.scrollX + TileMapView.viewWidth) {
                nx = TileMapView.scrollX - TileMapView.viewWidth + ImageCache.randomRange(0, 480);
                ny = TileMapView.scrollY + TileMapView.viewHeight - ImageCache.randomRange(0, 160);
            }
            else {
                nx = x + GameData.spriteVX[i];
                ny = y - GameData.spriteVY[i];
            }
            GameData.spriteX[i] = nx;
            GameData.spriteY[i] = ny;
        }
    }
    
    public void paintGame(final Graphics graphics) {
        // Layer 3 runs the event scheduler here as part of painting, and the HUD waits out
        // hudDelay frames after a level starts; most overlay calls after it return early when
        // their effect is idle.
        GameData.mapView.clearScreen(graphics);
        if (GameData.layerVisible[0]) {
            GameData.mapView.drawFrame(graphics);
        }
        if (GameData.layerVisible[1]) {
            drawPlayers(graphics);
        }
        if (GameData.layerVisible[2]) {
            drawBombs();
        }
        if (GameData.layerVisible[3]) {
            EventScheduler.processScheduled();
            EventScheduler.updateDelayed();
        }
        if (GameData.layerVisible[4]) {
            GameData.mapView.drawMarkers();
        }
        if (GameData.hudDelay == 0) {
            drawHud(graphics, TileMapView.scrollX, TileMapView.scrollY);
        }
        else {
            --GameData.hudDelay;
        }
        this.updateLetterbox();
        drawFade(5000);
        drawDim();
        drawIntroText();
        drawStreaks();
        drawRipple();
        drawMarker();
        updateTip();
    }
    
    public void tick() {
        // Scripts advance only when no overlay is open, and roaming enemies only when layer 2 is
        // visible.
        if (MainCanvas.overlayMode == MainCanvas.OVERLAY_NONE) {
            GameState.update();
        }
        if (GameData.layerVisible[2]) {
            updateBombs();
        }
        updatePlayers();
        // Focus is the active player's centre, lifted half a tile, unless cameraLocked holds it in
        // place.
        if (!GameData.cameraLocked) {
            GameData.cameraFocusX = GameData.players[GameData.activePlayer].posX + GameData.players[GameData.activePlayer].width / 2;
            GameData.cameraFocusY = GameData.players[GameData.activePlayer].posY - TileMapView.tileHeight / 2 + GameData.players[GameData.activePlayer].height / 2;
        }
        GameData.mapView.followCamera(GameData.cameraFocusX, GameData.cameraFocusY);
        // Shake runs after followCamera, so its offset lands on the scroll the camera just set.
        updateShake();
    }
    
    public void updatePlayers() {
        if (GameData.players != null) {
            for (int i = 0; i < GameData.players.length; ++i) {
                GameData.players[i].update();
            }
        }
    }
    
    public void drawPlayers(final Graphics graphics) {
        if (GameData.players != null) {
            for (int i = 0; i < GameData.players.length; ++i) {
                GameData.players[i].draw();
            }
        }
    }
    
    /**
     * Checked only with more than one player and input enabled; returns the first other visible,
     * unflipped player whose tile rectangle overlaps the box, or -1.
     */
    public int findCollision(final int self, final int x, final int y, final int w, final int h) {
        if (GameData.players.length > 1 && GameState.inputEnabled) {
            for (int i = 0; i < GameData.players.length; ++i) {
                if (i != self && GameData.players[i].visible && !GameData.players[i].flip && ImageCache.rectsOverlap(x, y, w, h, GameData.players[i].tileX, GameData.players[i].tileY, GameData.players[i].width, GameData.players[i].height)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * A key release asks the active player to stop.
     */
    public void onPlayerRelease(final int key) {
        if (GameData.players == null) {
            return;
        }
        GameData.players[GameData.activePlayer].setStopRequested();
    }
    
    public void onPlayerKey(final int key) {
        if (!GameState.inputEnabled) {
            return;
        }
        // The key goes to the active player first; only when that player is atTarget do the soft
        // keys open menus through changeState kind 9, with soft-right also selecting menu page 5.
        GameData.players[GameData.activePlayer].handleKey(key);
        if (GameData.players[GameData.activePlayer].atTarget) {
            switch (key) {
                case MainCanvas.KEY_SOFT_RIGHT: {
                    MenuScreen.menuPage = 5;
                    changeState((byte)9, (byte)59);
                    break;
                }
                case MainCanvas.KEY_SOFT_LEFT: {
                    changeState((byte)9, (byte)3);
                    break;
                }
            }
        }
    }
    
    public void applyPlayerPos() {
        if (GameData.players == null) {
            return;
        }
        // -1 in any stored field means there is nothing to restore.
        if (GameData.playerX == -1 || GameData.playerY == -1 || GameData.playerFacing == -1) {
            return;
        }
        final Player player = GameData.players[GameData.activePlayer];
        player.posX = GameData.playerX;
        player.posY = GameData.playerY;
        final short facing = GameData.playerFacing;
        // All four facing fields get the stored facing before syncTile updates the tile position
        // from the new pixel position.
        player.curFacing = facing;
        player.targetFacing = facing;
        player.facing = facing;
        player.nextFacing = facing;
        player.visible = GameData.playerVisible;
        player.syncTile();
    }
    
    /**
     * Stores a position for applyPlayerPos; enterBattle uses it to keep the player's place across
     * a battle.
     */
    public static void setPlayerPos(final int x, final int y, final int facing, final boolean visible) {
        GameData.playerX = (short)x;
        GameData.playerY = (short)y;
        GameData.playerFacing = (short)facing;
        GameData.playerVisible = visible;
    }
    
    public static void loadNpcs(final short[][] data) {
        // players is cleared first, so a null table leaves it null.
        GameData.players = null;
        if (data == null) {
            System.out.println("Load npc Data Fail");
            return;
        }
        GameData.players = new Player[data.length];
        for (int i = 0; i < GameData.players.length; ++i) {
            // Each Player is built with GameData.instance, which the constructor sets.
            GameData.players[i] = new Player(GameData.instance, i);
            GameData.players[i].applyConfig(data[i]);
        }
    }
    
    public static void loadNpcSprites() {
        // Sprite type 21, the one startFlying switches to, is added first; the rest are added once
        // each by string comparison, and the same names go to both the image group and the sprite
        // loader.
        final Vector types = new Vector();
        types.addElement("21");
        for (int i = 0; i < GameData.players.length; ++i) {
            final String type = "" + GameData.players[i].spriteType;
            if (!types.contains(type)) {
                types.addElement(type);
            }
        }
        final String[] names = new String[types.size()];
        types.copyInto(names);
        ImageCache.loadImageGroupNamed(10, names);
        GameDataLoader.loadSprites(names);
    }
    
    /**
     * Collects each distinct fighter image id, column 1 of fighterInfo, from party ids, the first
     * byte of each ally row and enemy ids; a null list is skipped.
     */
    static void loadFighterImages(final short[] party, final byte[][] allies, final short[] enemies) {
        final Vector imageIds = new Vector();
        if (party != null) {
            for (int i = 0; i < party.length; ++i) {
                final String imageId = "" + GameDataLoader.fighterInfo[party[i]][1];
                if (!imageIds.contains(imageId)) {
                    imageIds.addElement(imageId);
                }
            }
        }
        if (allies != null) {
            for (int i = 0; i < allies.length; ++i) {
                final String imageId = "" + GameDataLoader.fighterInfo[allies[i][0]][1];
                if (!imageIds.contains(imageId)) {
                    imageIds.addElement(imageId);
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                final String imageId = "" + GameDataLoader.fighterInfo[enemies[i]][1];
                if (!imageIds.contains(imageId)) {
                    imageIds.addElement(imageId);
                }
            }
        }
        final String[] names = new String[imageIds.size()];
        imageIds.copyInto(names);
        ImageCache.loadImageGroupNamed(4, names);
        GameDataLoader.loadFighters(names);
    }
    
    /**
     * Only records the request: the canvas moves to the transition state and startLevel later
     * loads script index because pendingScript is set.
     */
    public static void startScript(final int index) {
        MainCanvas.setState(MainCanvas.STATE_TRANSITION);
        GameData.pendingScript = true;
        GameData.nextScene = (byte)index;
        ScriptRunner.hasPending = false;
    }
    
    static void startFlash(final int duration, final int kind) {
        // Kinds 0 to 5 pick a colour; kinds 6, 7 and 8 store the values 6, 7 and 8, and drawFlash
        // matches 6 and 7 as special cases. Duration is doubled into frames.
        final int[] colors = { 16777215, 16711680, 255, 16776960, 65280, 0, 6, 7, 8 };
        GameData.flashTimer = (short)(duration * 2);
        GameData.flashColor = colors[kind];
    }
    
    static void drawFlash() {
        // Timer 0 draws nothing; a negative timer is not decremented and keeps flashing.
        if (GameData.flashTimer == 0) {
            return;
        }
        if (GameData.flashTimer > 0) {
            --GameData.flashTimer;
        }
        switch (GameData.flashColor) {
            case 6: {
                // Offsets are indexed by the remaining timer, so the four corner images start 53
                // and 50 pixels out at timer 11 and meet at the centre from timer 7 down; the
                // timer must be at most 12 here.
                final int[] dx = { 0, 0, 0, 0, 0, 0, 0, 0, 15, 30, 50, 53, 55 };
                final int[] dy = { 0, 0, 0, 0, 0, 0, 0, 0, 15, 30, 47, 50, 52 };
                if (MainCanvas.tickCounter % 3 == 0) {
                    ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, TileMapView.viewWidth, TileMapView.viewHeight, true, (byte)0, 0, 4999);
                }
                ImageCache.addImage(9, 19, TileMapView.scrollX + 120 - dx[GameData.flashTimer], TileMapView.scrollY + 160 - dy[GameData.flashTimer], (byte)8, (byte)2, 5000);
                ImageCache.addImage(9, 19, TileMapView.scrollX + 120 + dx[GameData.flashTimer], TileMapView.scrollY + 160 - dy[GameData.flashTimer], (byte)2, (byte)3, 5000);
                ImageCache.addImage(9, 19, TileMapView.scrollX + 120 - dx[GameData.flashTimer], TileMapView.scrollY + 160 + dy[GameData.flashTimer], (byte)6, (byte)0, 5000);
                ImageCache.addImage(9, 19, TileMapView.scrollX + 120 + dx[GameData.flashTimer], TileMapView.scrollY + 160 + dy[GameData.flashTimer], (byte)0, (byte)1, 5000);
                break;
            }
            case 7: {
                final int[] frames = { -1, 1, 0, -2, 3, 3, 3, 2, -2, -1 };
                // Steps through frames as the timer falls: timer 9 gives step 1. Values 0 and 1
                // draw effect 3 anchored at the right edge, others at the left; -2 makes the fill
                // 16777215 instead of 0, and negative values draw no effect.
                final int step = frames.length - GameData.flashTimer;
                if (step >= frames.length) {
                    return;
                }
                final int y = TileMapView.scrollY;
                int x;
                int anchor;
                switch (frames[step]) {
                    case 0:
                    case 1: {
                        x = TileMapView.scrollX + 240;
                        anchor = 6;
                        break;
                    }
                    default: {
                        x = TileMapView.scrollX;
                        anchor = 0;
                        break;
                    }
                }
                ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, true, (byte)0, (frames[step] == -2) ? 16777215 : 0, 5000);
                if (frames[step] >= 0) {
                    ImageCache.addPieceEffect(3, 3, GameDataLoader.effectFrames[3], GameDataLoader.effectRegions[3], x, y, frames[step], false, (byte)anchor, 5001);
                }
                break;
            }
            default: {
                // Plain flash: a rectangle twice the view size around it in flashColor, on every
                // other frame.
                if (GameData.flashTimer % 2 == 0) {
                    ImageCache.addRect(TileMapView.scrollX - TileMapView.viewWidth / 2, TileMapView.scrollY - TileMapView.viewHeight / 2, TileMapView.viewWidth * 2, TileMapView.viewHeight * 2, true, (byte)0, GameData.flashColor, 5000);
                }
                break;
            }
        }
    }
    
    static void startRipple(final int timer, final int x, final int y, final boolean shrink) {
        GameData.rippleTimer = timer;
        // Threshold five frames below the start delays the growth in the growing mode.
        GameData.rippleThreshold = timer - 5;
        GameData.rippleX = x;
        GameData.rippleY = y;
        GameData.rippleShrink = shrink;
        GameData.rippleRadius = (shrink ? 5 : 640);
    }
    
    static void drawRipple() {
        final int x = TileMapView.scrollX;
        final int y = TileMapView.scrollY;
        final int w = 240;
        final int h = 320;
        // Decrements before testing, so a timer set to n draws n-1 frames; on expiry the radius is
        // reset for the next ripple.
        if (--GameData.rippleTimer <= 0) {
            GameData.rippleRadius = (GameData.rippleShrink ? 5 : 640);
            return;
        }
        // Rotates the arcs by rippleStep degrees per frame, backwards in one mode and forwards in
        // the other, wrapped to 0..359.
        if (GameData.rippleShrink) {
            GameData.rippleAngle = (GameData.rippleAngle - GameData.rippleStep + 360) % 360;
        }
        else {
            GameData.rippleAngle = (GameData.rippleAngle + GameData.rippleStep) % 360;
        }
        ImageCache.addRect(x, y, w, h, true, (byte)0, 0, 1000);
        for (int i = 0; i < 3; ++i) {
            // Three 30-degree arcs 120 degrees apart on a 640-pixel circle around the ripple
            // point.
            ImageCache.addArc(GameData.rippleX - 320, GameData.rippleY - 320, 640, 640, (i * 120 + GameData.rippleAngle) % 360, 30, true, (byte)0, 16777215, 2000);
        }
        ImageCache.addArc(GameData.rippleX - GameData.rippleRadius / 2, GameData.rippleY - GameData.rippleRadius / 2, GameData.rippleRadius, GameData.rippleRadius, 0, 360, true, (byte)0, 16777215, 2000);
        // With rippleShrink set, the disc grows by half each frame once the timer is below
        // rippleThreshold, capped at 640: 5, 7, 10, 15, 22. Otherwise it shrinks to two thirds
        // each frame and drops to 0 below 5: 640, 426, 284.
        if (GameData.rippleTimer < GameData.rippleThreshold && GameData.rippleShrink) {
            GameData.rippleRadius = ((GameData.rippleRadius * 3 / 2 > 640) ? 640 : (GameData.rippleRadius * 3 / 2));
        }
        else if (!GameData.rippleShrink) {
            GameData.rippleRadius = ((GameData.rippleRadius * 2 / 3 < 5) ? 0 : (GameData.rippleRadius * 2 / 3));
        }
    }
    
    public static void drawDim() {
        // Every third tick dimLevel moves one step toward 15 while dimmed and toward 0 otherwise;
        // undimming also restores priority 1900.
        if (GameData.dimLevel + 1 < GameData.fadeColors.length && GameData.dimmed && MainCanvas.tickCounter % 3 == 0) {
            ++GameData.dimLevel;
        }
        if (GameData.dimLevel > 0 && !GameData.dimmed && MainCanvas.tickCounter % 3 == 0) {
            --GameData.dimLevel;
            GameData.dimPriority = 1900;
        }
        // At level 0 nothing is drawn and the player and scheduler flags below keep their last
        // values.
        if (GameData.dimLevel == 0) {
            return;
        }
        ImageCache.addRgbFill(TileMapView.scrollX, TileMapView.scrollY, 240, 320, GameData.fadeColors[GameData.dimLevel], GameData.dimPriority);
        Player.reverseOrder = GameData.dimmed;
        EventScheduler.fastMode = GameData.dimmed;
    }
    
    static void updateShake() {
        // A positive timer counts down to 0; a negative one shakes until changed elsewhere.
        if (GameData.shakeTimer == 0) {
            return;
        }
        if (GameData.shakeTimer > 0) {
            --GameData.shakeTimer;
        }
        TileMapView.scrollY += shakeOffset();
    }
    
    /**
     * Alternates +shakeAmount and -shakeAmount on even and odd GMIDlet ticks: 2, -2, 2 with the
     * default amount.
     */
    public static int shakeOffset() {
        return (GMIDlet.tickCount % 2 == 0) ? GameData.shakeAmount : (-GameData.shakeAmount);
    }
    
    /**
     * Map text needs input enabled; the soft-key icons also need canvas state 8, and the last icon
     * is left out when debugEnabled is set.
     */
    void drawHud(final Graphics graphics, final int x, final int y) {
        if (GameState.inputEnabled) {
            GameData.mapView.drawText(x, y);
        }
        if (MainCanvas.currentState == 8 && GameState.inputEnabled) {
            ImageCache.addImage(11, 12, x + 2, y + TileMapView.viewHeight - 2, (byte)2, (byte)0, 20000);
            ImageCache.addImage(11, 54, x + TileMapView.viewWidth / 2 - 10, y + TileMapView.viewHeight - 2, (byte)8, (byte)0, 20000);
            ImageCache.addImage(11, 53, x + TileMapView.viewWidth / 2 + 10, y + TileMapView.viewHeight - 2, (byte)2, (byte)0, 20000);
            if (!MainCanvas.debugEnabled) {
                ImageCache.addImage(11, 13, x + TileMapView.viewWidth - 2, y + TileMapView.viewHeight - 2, (byte)8, (byte)0, 20000);
            }
        }
    }
    
    /**
     * Drops players, the enemy table, map caches, scene state, scheduled events, image groups 2,
     * 10, 1 and 4, and sprite data.
     */
    void unloadAll() {
        GameData.players = null;
        GameData.enemyTable = null;
        GameData.mapView.clearCaches();
        GameState.clearScene();
        EventScheduler.scheduled.removeAllElements();
        ImageCache.clearGroup(2);
        ImageCache.clearGroup(10);
        ImageCache.clearGroup(1);
        ImageCache.clearGroup(4);
        GameDataLoader.clearSpriteData();
    }
    
    void resetTalentsAndTasks() {
        resetTalents();
        clearTaskFlags();
    }
    
    public void startLevel() {
        // A save requested through lastSaveSlot is loaded first and the request cleared; the
        // resets below then apply on top of the loaded state.
        if (GameData.lastSaveSlot >= 0) {
            SaveStore.loadSlot(GameData.lastSaveSlot, true);
            GameData.lastSaveSlot = -1;
        }
        GameData.paused = false;
        GameData.mapView.charIndex = 0;
        GameData.mapView.active = false;
        GameData.gameCleared = false;
        TileMapView.setScroll(0, 0);
        GameData.cameraLocked = false;
        BattleScene.trialMode = false;
        TileMapView.scrollSpeed = 10;
        BattleScene.canEscape = true;
        MainCanvas.tickCounter = 0;
        GameData.activePlayer = 0;
        GameData.battleActive = false;
        for (int i = 0; i < GameData.layerVisible.length; ++i) {
            GameData.layerVisible[i] = true;
        }
        // Script load errors are only printed and the level still starts.
        if (GameData.pendingScript) {
            this.canvas.debugLog("\u811a\u672c" + GameData.nextScene, false);
            try {
                GameState.loadScript(GameData.nextScene);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.canvas.debugLog("\u811a\u672c" + GameData.nextScene, true);
            GameData.pendingScript = false;
        }
        this.applyPlayerPos();
        GameData.mapView.startLevel();
        this.loadLevelResources();
        AppLifecycle.playTrack(TileMapView.musicId, -1);
        // loadBomb reads the enemy section for mapView.stage and runs after mapView.startLevel.
        this.loadBomb();
        GameData.pendingScript = false;
        loadNpcSprites();
        loadFighterImages(GameData.partyIndices, GameData.allyTable, GameData.mapView.spawnIds);
        GameState.start();
        resetAllUnits();
        // Busy-waits on this thread until GameState reports it has finished, so level start blocks
        // until then.
        while (!GameState.isFinished()) {}
        if (GameData.flyingMode) {
            startFlying();
        }
        // Centres on the same player reference point, posX+8 and posY-8, that roaming enemies
        // chase.
        GameData.mapView.centerCamera(GameData.players[GameData.activePlayer].posX + 8, GameData.players[GameData.activePlayer].posY - 8);
        System.out.println("\u5173\u5361\u8f7d\u5165\u5b8c\u6210\uff01");
        GameData.hudDelay = 30;
    }
    
    private void loadLevelResources() {
        // Only scenes 0 and 50 load extra named images into group 1; other scenes load none here.
        switch (GameData.nextScene) {
            case 0: {
                ImageCache.loadImageGroupNamed(1, new String[] { "5", "6" });
                break;
            }
            case 50: {
                ImageCache.loadImageGroupNamed(1, new String[] { "7", "8" });
                break;
            }
        }
    }
    
    /**
     * Centre-based filled ellipse drawn as a 360-degree arc.
     */
    static void fillEllipse(final int x, final int y, final int w, final int h, final int color, final int priority) {
        ImageCache.addArc(x - w / 2, y - h / 2, w, h, 0, 360, true, (byte)0, color, priority);
    }
    
    public void enterBattle() {
        // Saves the active player's place first so a later applyPlayerPos can restore it.
        setPlayerPos(GameData.players[GameData.activePlayer].posX, GameData.players[GameData.activePlayer].posY, GameData.players[GameData.activePlayer].facing, GameData.players[GameData.activePlayer].visible);
        GameData.battleScene.initBattle();
        BattleScene.setPhase(BattleScene.PHASE_NONE);
    }
    
    public void returnToMap() {
        GameData.battleActive = false;
        GameData.mapView.centerCamera(GameData.players[GameData.activePlayer].posX + 8, GameData.players[GameData.activePlayer].posY - 8);
        AppLifecycle.playTrack(TileMapView.musicId, -1);
        // Party members at 0 HP or below come back with 1 HP; clearing levelDone lets roaming
        // enemies move and draw again.
        for (int i = 0; i < GameData.partyIndices.length; ++i) {
            if (GameData.units[GameData.partyIndices[i]].hp <= 0) {
                GameData.units[GameData.partyIndices[i]].hp = 1;
            }
        }
        GameData.levelDone = false;
    }
    
    /**
     * Values are stored as bytes, so id, hpPercent and level must fit in -128..127.
     */
    public static void queueEnemy(final int id, final int hpPercent, final int level, final String name) {
        GameData.queuedEnemies.addElement(new byte[] { (byte)id, (byte)hpPercent, (byte)level });
        GameData.queuedEnemyNames.addElement(new String(name));
    }
    
    static void drawOverlayBox(final int color, final int priority) {
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY - 20, TileMapView.viewWidth, TileMapView.viewHeight + 40, true, (byte)0, color, priority);
    }
    
    /**
     * Enemies are chosen before the state change; the player is stopped, canLose goes to
     * BattleScene.trialMode and canLoseFlag to canLoseBattle, and random battles also set
     * pendingResult to -1.
     */
    public static void startBattle(final boolean randomEnemies, final boolean canEscape, final boolean canLose, final boolean canLoseFlag) {
        buildEnemyTable(randomEnemies);
        GameData.players[GameData.activePlayer].setStopRequested();
        BattleScene.canEscape = canEscape;
        BattleScene.trialMode = canLose;
        System.out.println("canLose = " + canLose);
        GameData.canLoseBattle = canLoseFlag;
        MainCanvas.setState(MainCanvas.STATE_SLIDE_OUT);
        AppLifecycle.playTrack(AppLifecycle.battleTrack, -1);
        if (randomEnemies) {
            BattleScene.pendingResult = -1;
        }
    }
    
    static void buildEnemyTable(final boolean randomEnemies) {
        // Random: randomEnemyCount rows picked from the map's spawn lists at 100 percent HP and
        // the map's enemy level. Otherwise the queued rows are copied in order and both queues
        // emptied, so each queue feeds one battle.
        if (randomEnemies) {
            final int count = randomEnemyCount();
            GameData.enemyTable = new byte[count][3];
            GameData.enemyNames = new String[count];
            for (int i = 0; i < GameData.enemyTable.length; ++i) {
                final byte pick = (byte)ImageCache.randomUpTo(GameData.mapView.spawnIds.length - 1);
                GameData.enemyTable[i][0] = (byte)GameData.mapView.spawnIds[pick];
                GameData.enemyTable[i][1] = 100;
                GameData.enemyTable[i][2] = GameData.mapView.enemyLevel;
                GameData.enemyNames[i] = GameData.mapView.spawnNames[pick];
            }
            return;
        }
        final int size = GameData.queuedEnemies.size();
        GameData.enemyTable = new byte[size][3];
        GameData.enemyNames = new String[size];
        for (int i = 0; i < size; ++i) {
            final byte[] queued = (byte[])GameData.queuedEnemies.elementAt(i);
            GameData.enemyTable[i][0] = queued[0];
            GameData.enemyTable[i][1] = queued[1];
            GameData.enemyTable[i][2] = queued[2];
            GameData.enemyNames[i] = (String)GameData.queuedEnemyNames.elementAt(i);
        }
        GameData.queuedEnemies.removeAllElements();
        GameData.queuedEnemyNames.removeAllElements();
    }
    
    /**
     * randomRange between party size and one more, capped at 3; with 3 members the cap keeps it at
     * most 3.
     */
    static int randomEnemyCount() {
        return Math.min(3, ImageCache.randomRange(GameData.partyIndices.length, GameData.partyIndices.length + 1));
    }
    
    public void loadBomb() {
        this.enemyPositions = null;
        // The section name is the stage zero-padded to two digits: stage 7 reads "07", stage 12
        // reads "12".
        final short[][] rows = GameDataLoader.loadShortTableSection("/data/bomb.pak", ((GameData.mapView.stage < 10) ? "0" : "") + GameData.mapView.stage);
        if (rows == null) {
            System.out.println("\u5173\u5361: " + GameData.mapView.stage + " \u654c\u4eba\u672a\u8f7d\u5165\uff01");
            return;
        }
        this.enemyPositions = new short[rows.length][9];
        for (int i = 0; i < this.enemyPositions.length; ++i) {
            this.enemyPositions[i][0] = rows[i][0];
            this.enemyPositions[i][1] = rows[i][1];
            this.enemyPositions[i][2] = rows[i][2];
            this.enemyPositions[i][3] = rows[i][3];
            // Types 2 and 4 start idle (state 0) facing down (2); all others patrol (state 1) in
            // their loaded direction.
            if (this.enemyPositions[i][0] == 2 || this.enemyPositions[i][0] == 4) {
                this.enemyPositions[i][3] = 2;
                this.enemyPositions[i][4] = 0;
            }
            else {
                this.enemyPositions[i][4] = 1;
            }
            // The timer starts at 6, so the first patrol leg turns after 7 frames instead of 13;
            // the animation frame starts random and flip at 0.
            this.enemyPositions[i][5] = 6;
            this.enemyPositions[i][7] = (short)ImageCache.randomUpTo(2);
            this.enemyPositions[i][8] = 0;
        }
    }
    
    /**
     * Divides the distance by steps. Example: from (100, 100) to (130, 80) in 10 steps gives (3,
     * -2). When both parts truncate to 0 it returns (1, 1) so the mover still moves; steps must
     * not be 0.
     */
    public static short[] computeMove(final int x1, final int y1, final int x2, final int y2, final int steps) {
        final short[] result = new short[2];
        result[0] = (short)((x2 - x1) / steps);
        result[1] = (short)((y2 - y1) / steps);
        if (result[0] == 0 && result[1] == 0) {
            result[0] = 1;
            result[1] = 1;
        }
        return result;
    }
    
    public void updateBombs() {
        // Nothing moves while levelDone or paused; the target point is the active player's posX+8,
        // posY-8.
        if (this.enemyPositions == null || GameData.levelDone || GameData.paused) {
            return;
        }
        final int px = GameData.players[GameData.activePlayer].posX + 8;
        final int py = GameData.players[GameData.activePlayer].posY - 8;
        for (int i = 0; i < this.enemyPositions.length; ++i) {
            // Defeated enemies stay hidden for 450 frames, then return patrolling with a fresh
            // timer.
            if (this.enemyPositions[i][4] == 3) {
                this.enemyPositions[i][5] = (short)(this.enemyPositions[i][5] + 1);
                if (this.enemyPositions[i][5] >= 450) {
                    this.enemyPositions[i][4] = 1;
                    this.enemyPositions[i][5] = 0;
                }
            }
            else {
                switch (this.enemyPositions[i][4]) {
                    case 0: {
                        // Sight check: within 31 pixels on both axes while not flying starts a
                        // chase with step divisor 10.
                        if (Math.abs(this.enemyPositions[i][1] - px) < 31 && Math.abs(this.enemyPositions[i][2] - py) < 31 && !GameData.flyingMode) {
                            this.enemyPositions[i][4] = 2;
                            this.enemyPositions[i][6] = 10;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Direction codes: 0 up, 1 right, 2 down, 3 left; the flip column follows
                        // the horizontal motion.
                        final int dx = (this.enemyPositions[i][3] == 1) ? 1 : ((this.enemyPositions[i][3] == 3) ? -1 : 0);
                        final int dy = (this.enemyPositions[i][3] == 2) ? 1 : ((this.enemyPositions[i][3] == 0) ? -1 : 0);
                        if (dx > 0) {
                            this.enemyPositions[i][8] = 1;
                        }
                        if (dx < 0) {
                            this.enemyPositions[i][8] = 0;
                        }
                        this.enemyPositions[i][1] += (short)(4 * dx);
                        this.enemyPositions[i][2] += (short)(4 * dy);
                        this.enemyPositions[i][5] = (short)(this.enemyPositions[i][5] + 1);
                        if (this.enemyPositions[i][5] > 12) {
                            this.enemyPositions[i][5] = 0;
                            // XOR 2 swaps 0 with 2 and 1 with 3, reversing direction once the
                            // timer passes 12, so each leg is 13 steps of 4 pixels.
                            this.enemyPositions[i][3] ^= 2;
                        }
                        if (Math.abs(this.enemyPositions[i][1] - px) < 31 && Math.abs(this.enemyPositions[i][2] - py) < 31 && !GameData.flyingMode) {
                            this.enemyPositions[i][4] = 2;
                            this.enemyPositions[i][6] = 10;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Leaving the 31-pixel box ends the chase and returns to patrol without
                        // resetting the timer.
                        if (Math.abs(this.enemyPositions[i][1] - px) >= 31 || Math.abs(this.enemyPositions[i][2] - py) >= 31) {
                            this.enemyPositions[i][4] = 1;
                            break;
                        }
                        final short[] step = computeMove(this.enemyPositions[i][1], this.enemyPositions[i][2], px, py, this.enemyPositions[i][6]);
                        // Each frame covers 1/divisor of the remaining gap while the divisor falls
                        // toward 1, so the chase speeds up until it lands on the target.
                        if (this.enemyPositions[i][6] > 1) {
                            --this.enemyPositions[i][6];
                        }
                        if (step[0] > 0) {
                            this.enemyPositions[i][8] = 1;
                        }
                        if (step[0] < 0) {
                            this.enemyPositions[i][8] = 0;
                        }
                        this.enemyPositions[i][1] += step[0];
                        this.enemyPositions[i][2] += step[1];
                        // Contact within 5 pixels starts a random, escapable battle only in canvas
                        // state 8, with the player exactly on its tile and input enabled; the
                        // enemy becomes defeated, and types 3 and above pass true as canLoseFlag.
                        if (Math.abs(this.enemyPositions[i][1] - px) < 5 && Math.abs(this.enemyPositions[i][2] - py) < 5 && MainCanvas.currentState == 8 && GameData.players[GameData.activePlayer].posX == GameData.players[GameData.activePlayer].tileX && GameData.players[GameData.activePlayer].posY == GameData.players[GameData.activePlayer].tileY + 1 && GameState.inputEnabled) {
                            this.enemyPositions[i][4] = 3;
                            startBattle(true, true, false, this.enemyPositions[i][0] >= 3);
                            break;
                        }
                        break;
                    }
                }
                // The walking frame toggles between 0 and 1 every frame for enemies that are not
                // defeated.
                this.enemyPositions[i][7] = (short)(this.enemyPositions[i][7] + 1);
                if (this.enemyPositions[i][7] >= 2) {
                    this.enemyPositions[i][7] = 0;
                }
            }
        }
    }
    
    /**
     * Skips defeated enemies and draws a shadow under the rest, with priority y+1000. Type 0 uses
     * 22 by 21 frames; other types use 19 by 35 frames plus an 8 by 7 piece from row 35 at an
     * offset.
     */
    public void drawBombs() {
        if (this.enemyPositions == null || GameData.levelDone || GameData.paused) {
            return;
        }
        for (int i = 0; i < this.enemyPositions.length; ++i) {
            if (this.enemyPositions[i][4] != 3) {
                fillEllipse(this.enemyPositions[i][1], this.enemyPositions[i][2], 14, 6, 0, 30);
                if (this.enemyPositions[i][0] == 0) {
                    ImageCache.addImageRegion(9, this.enemyPositions[i][0], this.enemyPositions[i][1] - 11, this.enemyPositions[i][2] - 4, 22 * this.enemyPositions[i][7], 0, 22, 21, (byte)2, (this.enemyPositions[i][8] == 0) ? (byte)0 : (byte)1, this.enemyPositions[i][2] + 1000);
                }
                else {
                    ImageCache.addImageRegion(9, this.enemyPositions[i][0], this.enemyPositions[i][1] - 11, this.enemyPositions[i][2] - 4, 19 * this.enemyPositions[i][7], 0, 19, 35, (byte)2, (this.enemyPositions[i][8] == 0) ? (byte)0 : (byte)1, this.enemyPositions[i][2] + 1000);
                    ImageCache.addImageRegion(9, this.enemyPositions[i][0], this.enemyPositions[i][1] - 6, this.enemyPositions[i][2] - 7, 1, 35, 8, 7, (byte)2, (this.enemyPositions[i][8] == 0) ? (byte)0 : (byte)1, this.enemyPositions[i][2] + 1000);
                }
            }
        }
    }
    
    /**
     * Layout: count, then per talent a length-prefixed UTF-8 name and description followed by
     * eight bytes in the order below. On IOException a message is printed and the array keeps what
     * was filled, with nulls after.
     */
    static void loadTalents(final DataInputStream in) {
        try {
            final short count = in.readShort();
            GameData.talents = new Talent[count];
            for (int i = 0; i < count; ++i) {
                final Talent talent = new Talent();
                talent.index = (byte)i;
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                talent.nameText = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                talent.descText = new String(descBytes, "UTF-8");
                talent.kind = in.readByte();
                talent.relatedSkill = in.readByte();
                talent.valuePerLevel = in.readByte();
                talent.level = in.readByte();
                talent.maxLevel = in.readByte();
                talent.pointCost = in.readByte();
                talent.prereqIndex = in.readByte();
                talent.iconCell = in.readByte();
                GameData.talents[i] = talent;
            }
        }
        catch (IOException e) {
            System.out.println("talent data exception!");
        }
    }
    
    /**
     * Per record: UTF-8 name, tier, kind, two shorts whose fields depend on kind, then HP, MP,
     * crit, duration, price, code and flag. Any exception leaves the rest of the array null.
     */
    static void loadEquipment(final DataInputStream in) {
        try {
            GameData.equipments = new Skill[in.readShort()];
            for (int i = 0; i < GameData.equipments.length; ++i) {
                GameData.equipments[i] = new Skill();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.equipments[i].label = new String(nameBytes, "UTF-8");
                GameData.equipments[i].tier = in.readByte();
                GameData.equipments[i].kind = in.readByte();
                // Kind 5 stores its two shorts as attack and bonus; bonus is the value weaponLevel
                // and partyWeaponLevel return for a worn item.
                switch (GameData.equipments[i].kind) {
                    case 5: {
                        GameData.equipments[i].attack = in.readShort();
                        GameData.equipments[i].bonus = in.readShort();
                        break;
                    }
                    default: {
                        GameData.equipments[i].attackBonus = in.readShort();
                        GameData.equipments[i].defenseBonus = in.readShort();
                        break;
                    }
                }
                GameData.equipments[i].hpBonus = in.readShort();
                GameData.equipments[i].mpBonus = in.readShort();
                GameData.equipments[i].critBonus = in.readByte();
                GameData.equipments[i].duration = in.readByte();
                GameData.equipments[i].price = in.readShort();
                GameData.equipments[i].code = in.readShort();
                GameData.equipments[i].flag = in.readByte();
            }
        }
        catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }
    
    /**
     * Per record: UTF-8 label and description, then target kind, usage, hpFlat, useEffect, mpFlat,
     * hpPercent, cureType, value and flags, in stream order.
     */
    static void loadItems(final DataInputStream in) {
        try {
            GameData.consumables = new Fighter[in.readShort()];
            for (int i = 0; i < GameData.consumables.length; ++i) {
                GameData.consumables[i] = new Fighter();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.consumables[i].label = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                GameData.consumables[i].description = new String(descBytes, "UTF-8");
                GameData.consumables[i].targetKind = in.readByte();
                GameData.consumables[i].usage = in.readByte();
                GameData.consumables[i].hpFlat = in.readShort();
                GameData.consumables[i].useEffect = in.readByte();
                GameData.consumables[i].mpFlat = in.readShort();
                GameData.consumables[i].hpPercent = in.readByte();
                GameData.consumables[i].cureType = in.readByte();
                GameData.consumables[i].value = in.readShort();
                GameData.consumables[i].flags = in.readByte();
            }
        }
        catch (Exception e) {
            System.out.println("item data error!");
        }
    }
    
    /**
     * Per record: UTF-8 label and description, then one flags byte.
     */
    static void loadOthers(final DataInputStream in) {
        try {
            GameData.others = new Entity[in.readShort()];
            for (int i = 0; i < GameData.others.length; ++i) {
                GameData.others[i] = new Entity();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.others[i].label = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                GameData.others[i].description = new String(descBytes, "UTF-8");
                GameData.others[i].flags = in.readByte();
            }
        }
        catch (Exception e) {
            System.out.println("other data error!");
        }
    }
    
    /**
     * Kind-2 definitions: UTF-8 label, attrType, bonus, strengthCost and flags.
     */
    static void loadCrudes(final DataInputStream in) {
        try {
            GameData.spiritDefs = new AppContext[in.readShort()];
            for (int i = 0; i < GameData.spiritDefs.length; ++i) {
                GameData.spiritDefs[i] = new AppContext();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.spiritDefs[i].label = new String(nameBytes, "UTF-8");
                GameData.spiritDefs[i].attrType = in.readByte();
                GameData.spiritDefs[i].bonus = in.readByte();
                GameData.spiritDefs[i].strengthCost = in.readShort();
                GameData.spiritDefs[i].flags = in.readByte();
            }
        }
        catch (Exception e) {
            System.out.println("crude data error!");
        }
    }
    
    /**
     * Layout: group count, then per group an id, a frame count, and per frame a length-prefixed
     * row whose first value stays raw and the rest pass through Monster.lookupInt. A missing file
     * prints a message; an IOException leaves the remaining groups null.
     */
    public void loadEftGroups() {
        final DataInputStream in = ImageCache.openResource("/data/eftGroup.dat");
        try {
            if (in == null) {
                System.out.println("loadScript : 'eftGroup.dat' not found !!!");
                return;
            }
            final short groupCount = in.readShort();
            GameDataLoader.effectGroups = new short[groupCount][][];
            for (int i = 0; i < groupCount; ++i) {
                // group id, not kept
                in.readShort();
                final short frameCount = in.readShort();
                GameDataLoader.effectGroups[i] = new short[frameCount][];
                for (int j = 0; j < frameCount; ++j) {
                    final short length = in.readShort();
                    GameDataLoader.effectGroups[i][j] = new short[length];
                    GameDataLoader.effectGroups[i][j][0] = in.readShort();
                    for (int k = 1; k < length; ++k) {
                        GameDataLoader.effectGroups[i][j][k] = (short)Monster.lookupInt(in.readShort());
                    }
                }
            }
            in.close();
            return;
        }
        catch (IOException ex) {}
    }
    
    /**
     * Layout: skill count; per skill a raw field list and a grid of rows (first value raw, the
     * rest through Monster.lookupInt); then the string, int and short-list tables stored on
     * Monster. loadFieldsWithId runs for each skill only after all three tables are read. A
     * missing file returns quietly.
     */
    static void loadSkills() {
        final DataInputStream in = ImageCache.openResource("/data/skill.dat");
        try {
            if (in == null) {
                return;
            }
            final short length = in.readShort();
            System.out.println("len: " + length);
            GameData.skillDefs = new Monster[length];
            for (int i = 0; i < length; ++i) {
                GameData.skillDefs[i] = new Monster();
                final short fieldCount = in.readShort();
                GameData.skillDefs[i].rawFields = new short[fieldCount];
                for (int j = 0; j < fieldCount; ++j) {
                    GameData.skillDefs[i].rawFields[j] = in.readShort();
                }
                final short rowCount = in.readShort();
                GameData.skillDefs[i].rawGrid = new short[rowCount][];
                for (int j = 0; j < rowCount; ++j) {
                    final short rowLength = in.readShort();
                    GameData.skillDefs[i].rawGrid[j] = new short[rowLength];
                    GameData.skillDefs[i].rawGrid[j][0] = in.readShort();
                    for (int k = 1; k < rowLength; ++k) {
                        GameData.skillDefs[i].rawGrid[j][k] = (short)Monster.lookupInt(in.readShort());
                    }
                }
            }
            final short stringCount = in.readShort();
            Monster.monsterStrings = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                final byte[] buffer = new byte[in.readShort()];
                in.read(buffer);
                Monster.monsterStrings[i] = new String(buffer, "UTF-8");
            }
            final short intCount = in.readShort();
            Monster.monsterInts = new int[intCount];
            for (int i = 0; i < intCount; ++i) {
                Monster.monsterInts[i] = in.readInt();
            }
            final short listCount = in.readShort();
            Monster.monsterLists = new short[listCount][];
            for (int i = 0; i < listCount; ++i) {
                final short listLength = in.readShort();
                Monster.monsterLists[i] = new short[listLength];
                for (int j = 0; j < listLength; ++j) {
                    Monster.monsterLists[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < GameData.skillDefs.length; ++i) {
                GameData.skillDefs[i].loadFieldsWithId(i);
            }
            in.close();
            return;
        }
        catch (IOException ex) {}
    }
    
    /**
     * Each task's flag is kept both on the task and in AssetLoader.taskFlags, which is sized to
     * the task count.
     */
    static void loadTasks(final DataInputStream in) {
        try {
            final short count = in.readShort();
            GameData.tasks = new AssetLoader[count];
            AssetLoader.taskFlags = new byte[count];
            for (int i = 0; i < GameData.tasks.length; ++i) {
                GameData.tasks[i] = new AssetLoader();
                byte[] nameBytes = new byte[in.readShort()];
                in.read(nameBytes);
                GameData.tasks[i].name = new String(nameBytes, "UTF-8");
                byte[] descBytes = new byte[in.readShort()];
                in.read(descBytes);
                GameData.tasks[i].descText = new String(descBytes, "UTF-8");
                GameData.tasks[i].questLine = in.readByte();
                GameData.tasks[i].flag = in.readByte();
                AssetLoader.taskFlags[i] = GameData.tasks[i].flag;
            }
        }
        catch (IOException e) {
            System.out.println("load task error!");
        }
    }
    
    /**
     * Each role has five comma-separated number lists: "1,3" becomes {1, 3}.
     */
    static void loadRoleEquipTypes(final DataInputStream in) {
        try {
            GameDataLoader.roleEquipKinds = new byte[in.readShort()][][];
            for (int i = 0; i < GameDataLoader.roleEquipKinds.length; ++i) {
                GameDataLoader.roleEquipKinds[i] = new byte[5][];
                for (int j = 0; j < GameDataLoader.roleEquipKinds[i].length; ++j) {
                    final byte[] payload = new byte[in.readShort()];
                    in.read(payload);
                    final String[] parts = Config.split(new String(payload, "UTF-8"), ",");
                    GameDataLoader.roleEquipKinds[i][j] = new byte[parts.length];
                    for (int k = 0; k < parts.length; ++k) {
                        GameDataLoader.roleEquipKinds[i][j][k] = (byte)Config.parseInt(parts[k]);
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("roleEquipType data error!");
        }
    }
    
    /**
     * Per fighter: byte 0, a UTF-8 skill list (the text null gives a null list), then the image id
     * in column 1 used by loadFighterImages and a third byte.
     */
    static void loadFighters(final DataInputStream in) {
        try {
            final short len = in.readShort();
            System.out.println("len:; " + len);
            GameDataLoader.fighterSkills = new byte[len][];
            GameDataLoader.fighterInfo = new byte[len][3];
            for (int i = 0; i < len; ++i) {
                GameDataLoader.fighterInfo[i][0] = in.readByte();
                final byte[] payload = new byte[in.readShort()];
                in.read(payload);
                final String text = new String(payload, "UTF-8");
                if (!text.equals("null")) {
                    final String[] parts = Config.split(text, ",");
                    GameDataLoader.fighterSkills[i] = new byte[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        GameDataLoader.fighterSkills[i][j] = (byte)Config.parseInt(parts[j]);
                    }
                }
                else {
                    GameDataLoader.fighterSkills[i] = null;
                }
                GameDataLoader.fighterInfo[i][1] = in.readByte();
                GameDataLoader.fighterInfo[i][2] = in.readByte();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("fighter data error!");
        }
    }
    
    /**
     * Thirteen columns per row: column 0 is read as an int, the other twelve as shorts.
     */
    static void loadFormulas(final DataInputStream in) {
        try {
            GameDataLoader.formulas = new int[in.readShort()][];
            int columns = 13;
            for (int i = 0; i < GameDataLoader.formulas.length; ++i) {
                GameDataLoader.formulas[i] = new int[columns];
                for (int j = 0; j < GameDataLoader.formulas[i].length; ++j) {
                    if (j == 0) {
                        GameDataLoader.formulas[i][j] = in.readInt();
                    }
                    else {
                        GameDataLoader.formulas[i][j] = in.readShort();
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("formula data error!");
        }
    }
    
    static void createUnit(final int slot, final byte[] data, final String name) {
        GameData.units[slot] = new BattleUnit();
        GameData.units[slot].init(data, name);
    }
    
    public void removeUnit(final int slot) {
        GameData.units[slot] = null;
    }
    
    /**
     * Allocates 10 slots, discarding any existing units; unit i gets data {i, 100, levels[i]}, so
     * names and levels must be parallel and at most 10 long.
     */
    static void createUnits(final String[] names, final short[] levels) {
        GameData.units = new BattleUnit[10];
        for (int i = 0; i < names.length; ++i) {
            createUnit(i, new byte[] { (byte)i, 100, (byte)levels[i] }, names[i]);
        }
    }
    
    /**
     * Levels come in bands of 10; each full band r adds 10 levels at 35+5*(r-1) each, the current
     * band's levels cost 35+5*bands each, plus 85. Example: level 23 has 2 bands, 10*35 + 10*40 =
     * 750, then 3*45 = 135, plus 85 gives 970; level 5 gives 5*35+85 = 260.
     */
    public static int baseExp(final int level) {
        final int span = 10;
        final int start = 35;
        final int step = 5;
        final byte bands = (byte)(level / span);
        final short perLevel = (short)(bands * step + start);
        int total = 0;
        final int base = 85;
        for (int r = 1; r < bands + 1; ++r) {
            total += span * ((r - 1) * step + start);
        }
        return total + ((level - bands * span) * perLevel + base);
    }
    
    /**
     * 2.5 times baseExp in integer maths: level 5 gives 260*25/10 = 650.
     */
    public static int battleExp(final int level) {
        return baseExp(level) * 25 / 10;
    }
    
    /**
     * Scaled to 125 percent from level 10 on. Example: level 5 gives (18+20)*65 = 2470, /40 = 61,
     * *100/100 = 61, then rounded by roundTo to the unit roundUnit picks.
     */
    public static int expForLevel(final int level) {
        final int target = (level < 10) ? 100 : 125;
        final int raw = (3 * (level + 1) + (level - 1) * level) * (11 * level + 10) / 40 * target / 100;
        return roundTo(raw, roundUnit(raw));
    }
    
    /**
     * Level need as a percentage of the battle total, then rounded the same way.
     */
    public static int monsterExp(final int level) {
        final int raw = expForLevel(level) * 100 / battleExp(level);
        return roundTo(raw, roundUnit(raw));
    }
    
    /**
     * digitCount results 3, 4, 5 and 6 give units 5, 10, 50 and 100; anything else gives 2.
     */
    private static int roundUnit(final int value) {
        switch (ImageCache.digitCount(value)) {
            case 3: {
                return 5;
            }
            case 4: {
                return 10;
            }
            case 5: {
                return 50;
            }
            case 6: {
                return 100;
            }
            default: {
                return 2;
            }
        }
    }
    
    /**
     * Rounds half up on the absolute value, then restores the sign: 61 with unit 2 gives 62, 1234
     * with unit 10 gives 1230, -7 with unit 2 gives -8, and 0 stays 0.
     */
    private static int roundTo(final int value, final int unit) {
        final int abs = Math.abs(value);
        return (abs / unit + ((abs % unit >= unit / 2) ? 1 : 0)) * unit * ((value > 0) ? 1 : -1);
    }
    
    /**
     * Prints the four experience values for levels 1 to 70.
     */
    public static void dumpExpTable() {
        for (int i = 1; i < 71; ++i) {
            System.out.println("\u7ecf\u9a8c\u503c[" + i + "]:" + expForLevel(i));
            System.out.println("\u6218\u6597\u573a\u6b21100\u500d[" + i + "]:" + baseExp(i));
            System.out.println("\u6740\u602a\u6570\u91cf100\u500d[" + i + "]:" + battleExp(i));
            System.out.println("\u5355\u4e2a\u602a\u7ecf\u9a8c[" + i + "]:" + monsterExp(i));
        }
    }
    
    /**
     * Only an auto-walking active player is stopped, with its animation restarted.
     */
    public static void stopPlayerWalk() {
        if (GameData.players[GameData.activePlayer].action == Player.STATE_WALK_AUTO) {
            GameData.players[GameData.activePlayer].setNextAction(Player.STATE_STOP);
            GameData.players[GameData.activePlayer].animTick = 0;
        }
    }
    
    public static void showEnding() {
        MainCanvas.setState(MainCanvas.STATE_TRANSITION);
        GameData.gameCleared = true;
    }
    
    static void clearUnitStates(final short[] slots) {
        for (int i = 0; i < slots.length; ++i) {
            GameData.units[slots[i]].reset();
        }
    }
    
    public void changeState(final byte kind, final byte next) {
        // Kinds 7 to 10 keep the current screen; every other kind shows the loading state first.
        // next is stored in pendingMode and the work passes to scheduleScene.
        switch (kind) {
            case 7:
            case 8:
            case 9:
            case 10: {
                break;
            }
            default: {
                MainCanvas.setState(MainCanvas.STATE_LOADING);
                break;
            }
        }
        this.pendingMode = next;
        scheduleScene(kind);
    }
    
    /**
     * Clears loadFinished and runs an NClosure for kind on a new java.util.Timer after
     * GMIDlet.frameDelay milliseconds, so the scene change happens on the timer's thread rather
     * than the caller's.
     */
    public void scheduleScene(final byte kind) {
        GameData.loadFinished = false;
        new Timer().schedule(new NClosure(this, kind), GMIDlet.frameDelay);
    }
    
    /**
     * Scenes 0 and 7 keep the flying sprite; elsewhere player 0 returns to sprite type 0 and
     * roaming enemies can chase again.
     */
    public static void stopFlying() {
        if (GameData.nextScene != 0 && GameData.nextScene != 7) {
            GameData.players[0].animTick = 0;
            GameData.players[0].setSpriteType(0);
            GameData.flyingMode = false;
        }
    }
    
    /**
     * Player 0 switches to sprite type 21, which loadNpcSprites preloads.
     */
    public static void startFlying() {
        GameData.players[0].setSpriteType(21);
        GameData.flyingMode = true;
    }
    
    public void onBattleStart() {
        this.enterBattle();
    }
    
    public void onBattleEnd() {
        GameData.battleScene.clearUnits();
    }
    
    public void onEnter() {
        MenuScreen.scrollOffset = 0;
        MenuScreen.menuOpen = true;
    }
    
    public void onExit() {
    }
    
    /**
     * Full rebuild: unload everything, then startLevel.
     */
    public void onInit() {
        unloadAll();
        this.startLevel();
    }
    
    /**
     * Drops image group 8, resets talents and task flags and reloads GameState before starting the
     * level; a GameState failure is only printed.
     */
    public void onLoad() {
        ImageCache.clearGroup(8);
        resetTalentsAndTasks();
        try {
            GameState.loadAll();
        }
        catch (Exception e) {
            System.out.println("init exception");
        }
        this.startLevel();
    }
    
    public void onUnload() {
        unloadAll();
        ImageCache.loadImageGroup(8);
    }
    
    public void onLoadPhase1() {
        loadResources(1);
    }
    
    public void onLoadPhase2() {
        loadResources(2);
    }
    
    public void onOpenPromotion() {
        ImageCache.loadImageGroup(7);
    }
    
    public void onClosePromotion() {
        ImageCache.clearGroup(7);
    }
    
    /**
     * Clears battle units, fighter images and fighter data, then unloads the level and reloads
     * image group 8.
     */
    public void onGameOver() {
        GameData.battleScene.clearUnits();
        ImageCache.clearGroup(4);
        GameDataLoader.clearFighterData();
        unloadAll();
        ImageCache.loadImageGroup(8);
    }
    
    public void onTeamChange() {
        loadFighterImages(GameData.partyIndices, GameData.allyTable, GameData.mapView.spawnIds);
    }
    
    /**
     * Keeps one callback and its argument; a later call replaces them before they run.
     */
    static void setScriptCallback(final ScriptRunner callback, final short arg) {
        GameData.scriptCallback = callback;
        GameData.scriptCallbackArg = arg;
    }
    
    /**
     * One-shot: the callback is cleared after it runs, so repeated calls from drawFade do nothing
     * more.
     */
    static void runScriptCallback() {
        if (GameData.scriptCallback != null) {
            GameData.scriptCallback.finishStep(GameData.scriptCallbackArg);
            GameData.scriptCallback = null;
        }
    }
    
    /**
     * Adds gold and 99 each of equipment 0 to 46 and consumables 0 to 13 straight through
     * addStack, without hasRoom.
     */
    public void addTestItems() {
        addGold(10000);
        for (int i = 0; i < 47; ++i) {
            addStack(1, i, 99, true);
        }
        for (int j = 0; j < 14; ++j) {
            addStack(0, j, 99, true);
        }
    }
    
    /**
     * Refuses with a popup only when the item would have no effect: full HP for effect 0, full MP
     * for 1, both full for 2, and no matching active buff for 3. Other effects are allowed.
     */
    public static boolean canUseItemOn(final byte unitIndex, final short[] entry) {
        final Fighter fighter = GameData.consumables[entry[1]];
        final BattleUnit unit = GameData.units[GameData.partyIndices[unitIndex]];
        switch (fighter.useEffect) {
            case 0: {
                if (unit.hp == unit.maxHp) {
                    MainCanvas.showPopup(new String[] { "\u8840\u6c14\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528" });
                    return false;
                }
                break;
            }
            case 1: {
                if (unit.mp == unit.maxMp) {
                    MainCanvas.showPopup(new String[] { "\u6280\u529b\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528" });
                    return false;
                }
                break;
            }
            case 2: {
                if (unit.hp == unit.maxHp && unit.mp == unit.maxMp) {
                    MainCanvas.showPopup(new String[] { "\u72b6\u6001\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528" });
                    return false;
                }
                break;
            }
            case 3: {
                boolean curable = false;
                for (int i = 0; i < unit.buffs.length; ++i) {
                    // cureType 15 matches any active buff; any other value matches only the buff
                    // at that index. A buff counts as active when its slot 0 is non-zero.
                    if (fighter.cureType == 15) {
                        if (unit.buffs[i][0] == 0) {
                            continue;
                        }
                        curable = true;
                    }
                    else {
                        if (unit.buffs[i][0] == 0 || fighter.cureType != i) {
                            continue;
                        }
                        curable = true;
                    }
                }
                if (curable) {
                    break;
                }
                MainCanvas.showPopup(new String[] { "\u65e0\u9700\u4f7f\u7528" + fighter.label });
                return false;
            }
        }
        return true;
    }
    
    /**
     * Cycles the effect's first motion track by tick; motion positions 3 and 5 are negated into x
     * and y offsets, and position 0 gives the frame.
     */
    public static void drawEffectAt(final int effect, final int x, final int y, final int priority) {
        final byte[][] motion = GameDataLoader.effectMotions[effect][0];
        final int step = MainCanvas.tickCounter % motion.length;
        int dx = ImageCache.getMotionValue(motion[step], 3) * -1;
        int dy = ImageCache.getMotionValue(motion[step], 5) * -1;
        final int frame = ImageCache.getMotionValue(motion[step], 0);
        ImageCache.addPieceEffect(3, effect, GameDataLoader.effectFrames[effect], GameDataLoader.effectRegions[effect], x + dx, y + dy, frame, false, (byte)2, priority);
    }
    
    /**
     * Twelve particles spread over the given box.
     */
    public void initParticles(final int x, final int y, final int w, final int h) {
        this.particles = new short[12][4];
        for (int i = 0; i < this.particles.length; ++i) {
            resetParticle(i, x, y, w, h);
        }
    }
    
    /**
     * Random position inside the box, clip from randomUpTo(2), rise speed from randomRange(2, 4).
     */
    public void resetParticle(final int index, final int x, final int y, final int w, final int h) {
        this.particles[index][0] = (short)ImageCache.randomRange(x, x + w);
        this.particles[index][1] = (short)ImageCache.randomRange(y, y + h);
        this.particles[index][2] = (short)ImageCache.randomUpTo(2);
        this.particles[index][3] = (short)ImageCache.randomRange(2, 4);
    }
    
    public void clearParticles() {
        this.particles = null;
    }
    
    /**
     * Each particle rises by its speed and is reborn inside the box once it reaches the top edge
     * y; initParticles must have run first.
     */
    public void updateParticles(final int x, final int y, final int w, final int h, final int priority) {
        final byte[][] clips = { { 0, 0, 5, 7 }, { 5, 0, 5, 9 }, { 10, 0, 7, 11 } };
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][1] -= this.particles[i][3];
            if (this.particles[i][1] <= y) {
                resetParticle(i, x, y, w, h);
            }
            ImageCache.addImageFromBytes(11, 82, this.particles[i][0], this.particles[i][1], clips[this.particles[i][2]], (byte)2, (byte)0, priority);
        }
    }
    
    public static void clearTaskFlags() {
        for (int i = 0; i < GameData.tasks.length; ++i) {
            GameData.tasks[i].flag = 0;
        }
    }
    
    public static Talent[] getMemberTalents(final int member) {
        return GameData.units[GameData.partyIndices[member]].talentList;
    }
    
    public static void resetUnit(final BattleUnit unit) {
        unit.assignTalents();
        unit.loadLearnedSkills();
        unit.recalcStats();
    }
    
    /**
     * Clears every talent level, then sets talents 0, 15 and 30 to level 1, one per block of 15,
     * before re-deriving the party's skills and stats.
     */
    public static void resetTalents() {
        for (int i = 0; i < GameData.talents.length; ++i) {
            GameData.talents[i].level = 0;
        }
        for (int i = 0; i < 3; ++i) {
            GameData.talents[i * 15].level = 1;
        }
        resetAllUnits();
    }
    
    /**
     * For each party unit: assign talents, then load learned skills, then recalculate stats, in
     * that order.
     */
    public static void resetAllUnits() {
        for (int i = 0; i < GameData.partyIndices.length; ++i) {
            final BattleUnit unit = GameData.units[GameData.partyIndices[i]];
            unit.assignTalents();
            unit.loadLearnedSkills();
            unit.recalcStats();
        }
    }
    
    /**
     * Returns the bonus of equipIndex if any party member wears it in slot 3, else 0.
     */
    static byte partyWeaponLevel(final int equipIndex) {
        byte result = 0;
        for (int i = 0; i < GameData.partyIndices.length; ++i) {
            final BattleUnit unit = GameData.units[GameData.partyIndices[i]];
            if (unit.equipSlots[3] != null && unit.equipSlots[3][0] == equipIndex) {
                result = (byte)GameData.equipments[equipIndex].bonus;
            }
        }
        return result;
    }
    
    /**
     * Same check for one unit; null equipSlots gives 0.
     */
    static byte weaponLevel(final BattleUnit unit, final int equipIndex) {
        if (unit.equipSlots == null) {
            return 0;
        }
        byte result = 0;
        if (unit.equipSlots[3] != null && unit.equipSlots[3][0] == equipIndex) {
            result = (byte)GameData.equipments[equipIndex].bonus;
        }
        return result;
    }
    
    static {
        GameData.layerVisible = new boolean[10];
        MODE_IDLE = 0;
        MODE_ONE = 1;
        MODE_TWO = 2;
        MODE_THREE = 3;
        MODE_FOUR = 4;
        PARTY_SIZE = 3;
        TALENT_COUNT = 15;
        GameData.bagItems = new Vector();
        // Bag limit, matching the literal 100 used by hasRoom and addStack.
        BAG_LIMIT = 100;
        KIND_0 = 0;
        KIND_1 = 1;
        KIND_2 = 2;
        KIND_3 = 3;
        KIND_4 = 4;
        KIND_5 = 5;
        KIND_6 = 6;
        BONUS_COLUMNS = new byte[] { 4, 5, 6 };
        MAX_SLOTS = 10;
        GameData.indexBuffer = new Vector();
        GameData.unusedList = new Vector();
        KIND_TWO = 2;
        GameData.nextScene = 0;
        GameData.gameCleared = false;
        MAX_UNITS = 10;
        GameData.introActive = false;
        // Default intro page 3, drawn from (180, 40) relative to the view.
        GameData.introPage = 3;
        GameData.introX = 180;
        GameData.introY = 40;
        // Starts above 0, so drawMarker stays hidden until setMarker lowers it.
        GameData.stageDelay = 1;
        GameData.skillDescs = new String[][] { { "\u7834\u654c\u6b62\u6218\u4e91\u96e8\u6708\u519b\u5203\u6b87\u9b42\u4e07\u5343\u8840\u529f\u80fd\uff1a\u666e\u901a\u653b\u51fb\u53ef\u989d\u5916\u653b\u51fb", "1", "2", "\u4e2a\u76ee\u6807", "\u5f3a\u5316\u540e\u666e\u901a\u653b\u51fb\u53ef\u989d\u5916\u653b\u51fb", "8" }, { "\u98ce\u8fc7\u697c\u5170\u6ee1\u5730\u4f24\u7ffc\u5c55\u4e5d\u6cc9\u68a6\u65ad\u80a0\u529f\u80fd\uff1a\u6bcf\u56de\u5408\u81ea\u52a8\u56de\u590d", "3", "6", "%\u7684\u8840\u6c14\u548c\u7cbe\u6c14", "\u5f3a\u5316\u540e\u6bcf\u56de\u5408\u81ea\u52a8\u56de\u590d", "16" }, { "\u6708\u7167\u6f20\u5317\u585e\u5916\u98de\u5f71\u7559\u94f6\u96ea\u7f00\u5bd2\u6885\u529f\u80fd\uff1a\u6218\u6597\u80dc\u5229\u53ef\u989d\u5916\u83b7\u5f97", "25", "50", "%\u7684\u7ecf\u9a8c", "\u5f3a\u5316\u540e\u6218\u6597\u80dc\u5229\u53ef\u989d\u5916\u83b7\u5f97", "24" }, { "\u58a8\u67d3\u5929\u4e0b\u534a\u58c1\u5c71\u9999\u6e32\u7ea2\u7c89\u5728\u6c5f\u5357\u529f\u80fd\uff1a\u589e\u52a0\u81ea\u8eab", "15", "30", "%\u95ea\u907f\u51e0\u7387", "\u5f3a\u5316\u540e\u589e\u52a0\u81ea\u8eab", "32" }, { "\u5929\u7eb5\u5f8b\u5c3a\u4e5d\u53e0\u97f5\u7f61\u70c8\u82cd\u9f99\u5343\u91cc\u5bfb\u529f\u80fd\uff1a\u81ea\u8eab\u6240\u6709\u5c5e\u6027\u4e0a\u5347", "5", "10", "%", "\u5f3a\u5316\u540e\u81ea\u8eab\u6240\u6709\u5c5e\u6027\u4e0a\u5347", "40" }, { "\u8e0f\u8d70\u71d5\u5c71\u5c3d\u98de\u96ea\u4e91\u4f34\u6d41\u98ce\u5343\u53e4\u7edd\u529f\u80fd\uff1a\u83b7\u5f97\u91d1\u94b1\u9556\u6280\u80fd\uff0c\u6bcf\u6b21\u6d88\u8017\u4e00\u5b9a\u7684\u91d1\u94b1\uff0c\u5bf9\u654c\u4eba\u9020\u6210\u5927\u91cf\u4f24\u5bb3", "", "", "", "\u5f3a\u5316\u540e\u91d1\u94b1\u9556\u6d88\u8017\u51cf\u5c11", "48" } };
        // -1 means no tip is open.
        GameData.tipIndex = -1;
        GameData.cameraLocked = false;
        GameData.playerX = -1;
        GameData.playerY = -1;
        GameData.playerFacing = -1;
        GameData.flashTimer = 0;
        GameData.flashColor = 0;
        GameData.rippleTimer = 0;
        GameData.rippleThreshold = 5;
        GameData.rippleX = 120;
        GameData.rippleY = 160;
        GameData.rippleAngle = 0;
        GameData.rippleStep = 33;
        GameData.rippleShrink = true;
        GameData.rippleRadius = 5;
        GameData.dimmed = false;
        GameData.fadeColors = new int[] { 0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216 };
        GameData.dimLevel = 0;
        GameData.dimPriority = 1900;
        GameData.shakeAmount = 2;
        GameData.lastSaveSlot = -1;
        GameData.queuedEnemies = new Vector();
        GameData.queuedEnemyNames = new Vector();
        ENEMY_TURN_STEPS = 12;
        ENEMY_SIGHT = 31;
        ENEMY_STEP = 4;
        CHASE_STEPS = 10;
        // Column order of enemyPositions rows used by loadBomb, updateBombs and drawBombs.
        COL_TYPE = 0;
        COL_X = 1;
        COL_Y = 2;
        COL_DIR = 3;
        COL_STATE = 4;
        COL_TIMER = 5;
        COL_CHASE = 6;
        COL_FRAME = 7;
        COL_FLIP = 8;
        DIR_UP = 0;
        DIR_RIGHT = 1;
        DIR_DOWN = 2;
        DIR_LEFT = 3;
        // Patrol state 1 has no named constant; updateBombs uses the literal.
        STATE_IDLE = 0;
        STATE_CHASE = 2;
        STATE_DEFEATED = 3;
        STATE_COUNT = 4;
        RESPAWN_FRAMES = 450;
        GameData.enemyLayer = 70;
        ENEMY_SIZE = 25;
        ENEMY_HALF_WIDTH = 11;
        SCENE_0 = 0;
        SCENE_1 = 1;
        SCENE_2 = 2;
        SCENE_3 = 3;
        SCENE_4 = 4;
        SCENE_5 = 5;
        SCENE_6 = 6;
        SCENE_7 = 7;
        SCENE_8 = 8;
        SCENE_9 = 9;
        SCENE_10 = 10;
        SCENE_11 = 11;
        SCENE_12 = 12;
    }
}
