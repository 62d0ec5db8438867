import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * Record layout: records 1 and 2 hold slots 0 and 1 (slot + 1), and record 3 holds the option
 * bytes. initStore creates all three, in that order, on an empty store.
 */
public final class SaveStore {
    static String storeName = "sg_rpg";
    static byte SLOT_COUNT = 2;
    /**
     * Per slot: {month 1-12, day, hour, minute}. A day of 0 marks the slot as unused.
     */
    static byte[][] slotDates = new byte[SLOT_COUNT][4];
    static short[][] slotMembers = new short[SLOT_COUNT][];
    static byte[][] slotMemberLevels = new byte[SLOT_COUNT][];
    static String[] slotNames = new String[SLOT_COUNT];
    static RecordStore recordStore;

    static void saveSlot(int slot) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        slotDates[slot][0] = (byte)(now.get(Calendar.MONTH) + 1);
        slotDates[slot][1] = (byte)now.get(Calendar.DAY_OF_MONTH);
        slotDates[slot][2] = (byte)now.get(Calendar.HOUR_OF_DAY);
        slotDates[slot][3] = (byte)now.get(Calendar.MINUTE);
        // Keeps a reference to partyIndices, not a copy. loadSlot assigns a new array instead of
        // writing into the old one.
        slotMembers[slot] = GameData.partyIndices;
        slotMemberLevels[slot] = new byte[GameData.partyIndices.length];

        for(int i = 0; i < GameData.partyIndices.length; ++i) {
            slotMemberLevels[slot][i] = GameData.units[GameData.partyIndices[i]].level;
        }

        slotNames[slot] = GameData.mapView.caption;
    }

    /**
     * On failure the exception is swallowed and recordStore keeps its previous value.
     */
    private static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
        }

    }

    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }

    }

    public static void initStore() {
        openStore();

        try {
            // Writes the records only for an empty store, so existing saves and options are kept.
            // The slot records are 4 zero bytes.
            if(recordStore.getNumRecords() < 1) {
                byte[] empty = new byte[]{0, 0, 0, 0};
                recordStore.addRecord(empty, 0, empty.length);
                recordStore.addRecord(empty, 0, empty.length);
                recordStore.addRecord(EffectPlayer.optionBytes, 0, EffectPlayer.optionBytes.length);
            }
        } catch (Exception ex) {
        }

        closeStore();
    }

    static boolean hasSavedSlot() {
        for(int i = 0; i < SLOT_COUNT; ++i) {
            if(slotDates[i][1] != 0) {
                return true;
            }
        }

        return false;
    }

    static void loadOptions() {
        openStore();

        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
            // Fills optionBytes from the start of record 3. If the record is shorter, the
            // remaining option bytes keep their current values.
            data.read(EffectPlayer.optionBytes);
            data.close();
        } catch (Exception ex) {
        }

        closeStore();
    }

    public static void saveOptions() {
        openStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);

        try {
            data.write(EffectPlayer.optionBytes);
            byte[] record = bytes.toByteArray();
            recordStore.setRecord(3, record, 0, record.length);
            bytes.close();
            data.close();
        } catch (Exception ex) {
        }

        closeStore();
    }

    /**
     * Saving is spread over calls with increasing step numbers. Step 2 snapshots the player and
     * the slot header, 3 opens the store, 4 writes the record and closes the store. Only step 8
     * returns true.
     */
    static boolean runSaveStep(int slot, int step) {
        switch(step) {
            case 2:
                GameData.setPlayerPos(GameData.players[GameData.activePlayer].getTileX(), GameData.players[GameData.activePlayer].getTileYNext(), GameData.players[GameData.activePlayer].curFacing, GameData.players[GameData.activePlayer].visible);
                saveSlot(slot);
                break;
            case 3:
                openStore();
                break;
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 4:
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream s = new DataOutputStream(bytes);
                    // Field order must match loadSlot exactly. The name, date, party and levels
                    // come first because loadSlot reads only these when fullLoad is false.
                    s.writeUTF(slotNames[slot]);

                    for(int i = 0; i < slotDates[slot].length; ++i) {
                        s.writeByte(slotDates[slot][i]);
                    }

                    // Written as a byte and read back as a signed byte, so the party size must
                    // stay below 128.
                    s.writeByte(slotMembers[slot].length);

                    for(int i = 0; i < slotMembers[slot].length; ++i) {
                        s.writeShort(slotMembers[slot][i]);
                    }

                    for(int i = 0; i < slotMemberLevels[slot].length; ++i) {
                        s.writeByte(slotMemberLevels[slot][i]);
                    }

                    // The fixed count of 300 matches the 300 bytes loadSlot reads back.
                    for(int i = 0; i < 300; ++i) {
                        s.writeByte(Config.featureFlags[i]);
                    }

                    // loadSlot reads exactly two states, each with a signed-byte length, so this
                    // array must keep two entries of at most 127 ints.
                    for(int i = 0; i < ScriptRunner.savedStates.length; ++i) {
                        if(ScriptRunner.savedStates[i] != null) {
                            s.writeByte(ScriptRunner.savedStates[i].length);
                            System.out.println("write len = " + ScriptRunner.savedStates[i].length);

                            for(int j = 0; j < ScriptRunner.savedStates[i].length; ++j) {
                                s.writeInt(ScriptRunner.savedStates[i][j]);
                                System.out.println("write count = " + ScriptRunner.savedStates[i][j]);
                            }
                        } else {
                            s.writeByte(0);
                            System.out.println("write len = 0");
                        }
                    }

                    s.writeByte(GameData.targetStage);
                    s.writeByte(GameData.stageDelay);
                    s.writeInt(GameData.markerX);
                    s.writeInt(GameData.markerY);
                    s.writeShort(GameData.playerX);
                    s.writeShort(GameData.playerY);
                    s.writeShort(GameData.playerFacing);
                    s.writeBoolean(GameData.playerVisible);
                    s.writeByte(GameData.activePlayer);
                    s.writeByte(GameData.nextScene);
                    int talentCount = GameData.talents.length;

                    for(int i = 0; i < talentCount; ++i) {
                        s.writeByte(GameData.talents[i].level);
                    }

                    s.writeBoolean(BattleScene.autoBattle);
                    s.writeShort(MainCanvas.paidAmount);
                    s.writeInt(GameData.gold);
                    s.writeShort(GameData.potential);
                    // Item count is a short. A 3-short item is padded with -1, so {a, b, c} is
                    // written as a, b, c, -1. Any other item must have exactly 7 shorts, since
                    // loadSlot reads 3 more after a non -1 fourth value.
                    short[][] items = null;
                    int itemCount = GameData.bagItems.size();
                    if(itemCount != 0) {
                        items = new short[itemCount][];

                        for(int i = 0; i < itemCount; ++i) {
                            items[i] = (short[])GameData.bagItems.elementAt(i);
                        }
                    }

                    if(items != null) {
                        s.writeShort(items.length);

                        for(int i = 0; i < items.length; ++i) {
                            for(int j = 0; j < items[i].length; ++j) {
                                s.writeShort(items[i][j]);
                                // short entries are padded with -1 so the reader can tell them apart
                                if(j == 2 && items[i].length == 3) {
                                    s.writeShort(-1);
                                }
                            }
                        }
                    } else {
                        s.writeShort(0);
                    }

                    // Only kind 5 equipment stores its bonus, so loadSlot must see the same kinds
                    // in the same order.
                    for(int i = 0; i < GameData.equipments.length; ++i) {
                        Skill skill = GameData.equipments[i];
                        if(skill.kind == 5) {
                            s.writeShort(skill.bonus);
                        }
                    }

                    s.writeBoolean(GameData.flyingMode);
                    s.writeByte(GameData.partyIndices.length);

                    for(int i = 0; i < GameData.partyIndices.length; ++i) {
                        s.writeShort(GameData.partyIndices[i]);
                    }

                    for(int i = 0; i < GameData.tasks.length; ++i) {
                        s.writeByte(GameData.tasks[i].flag);
                    }

                    // A level byte of -1 stands for a null unit. A null equip slot is written as
                    // one -1 short, and any other slot must have 6 shorts with a first value other
                    // than -1.
                    for(int i = 0; i < GameData.units.length; ++i) {
                        BattleUnit unit = GameData.units[i];
                        if(unit != null) {
                            s.writeByte(unit.level);
                            s.writeInt(unit.hp);
                            s.writeShort(unit.mp);
                            s.writeInt(unit.exp);
                            s.writeShort(unit.talentPoints);
                            System.out.println("write point == " + unit.talentPoints);

                            for(int j = 0; j < unit.equipSlots.length; ++j) {
                                if(unit.equipSlots[j] != null) {
                                    for(int k = 0; k < unit.equipSlots[j].length; ++k) {
                                        s.writeShort(unit.equipSlots[j][k]);
                                    }
                                } else {
                                    s.writeShort(-1);
                                }
                            }
                        } else {
                            s.writeByte(-1);
                        }
                    }

                    byte[] record = bytes.toByteArray();
                    bytes.close();
                    s.close();

                    // If setRecord fails, the record is added instead.
                    try {
                        recordStore.setRecord(slot + 1, record, 0, record.length);
                    } catch (Exception ex) {
                        recordStore.addRecord(record, 0, record.length);
                    }

                    // Closes the store that step 3 opened.
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            case 8:
                return true;
        }

        return false;
    }

    /**
     * Returns false on any read error, including a missing or truncated record, after closing the
     * store.
     */
    static boolean loadSlot(int slot, boolean fullLoad) {
        openStore();

        try {
            ByteArrayInputStream input = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream data = new DataInputStream(input);
            slotNames[slot] = data.readUTF();

            for(int i = 0; i < slotDates[slot].length; ++i) {
                slotDates[slot][i] = data.readByte();
            }

            byte partySize = data.readByte();
            slotMembers[slot] = new short[partySize];
            slotMemberLevels[slot] = new byte[partySize];

            for(int i = 0; i < slotMembers[slot].length; ++i) {
                slotMembers[slot][i] = data.readShort();
            }

            for(int i = 0; i < slotMemberLevels[slot].length; ++i) {
                slotMemberLevels[slot][i] = data.readByte();
            }

            if(fullLoad) {
                Config.featureFlags = new byte[300];

                for(int i = 0; i < 300; ++i) {
                    Config.featureFlags[i] = data.readByte();
                }

                for(int i = 0; i < 2; ++i) {
                    byte stateLength = data.readByte();
                    ScriptRunner.savedStates[i] = new int[stateLength];

                    for(int j = 0; j < stateLength; ++j) {
                        ScriptRunner.savedStates[i][j] = data.readInt();
                    }
                }

                GameData.targetStage = data.readByte();
                GameData.stageDelay = data.readByte();
                GameData.markerX = data.readInt();
                GameData.markerY = data.readInt();
                GameData.playerX = data.readShort();
                GameData.playerY = data.readShort();
                GameData.playerFacing = data.readShort();
                GameData.playerVisible = data.readBoolean();
                GameData.activePlayer = data.readByte();
                GameData.nextScene = data.readByte();
                int talentCount = GameData.talents.length;

                for(int i = 0; i < talentCount; ++i) {
                    GameData.talents[i].level = data.readByte();
                }

                BattleScene.autoBattle = data.readBoolean();
                MainCanvas.paidAmount = data.readShort();
                GameData.gold = data.readInt();
                GameData.potential = data.readShort();
                GameData.bagItems.removeAllElements();
                short itemCount = data.readShort();
                if(itemCount > 0) {
                    // Loaded items are always 7 shorts long. Padded items leave positions 3 to 6
                    // at 0.
                    short[][] items = new short[itemCount][7];

                    for(int i = 0; i < items.length; ++i) {
                        items[i][0] = data.readShort();
                        items[i][1] = data.readShort();
                        items[i][2] = data.readShort();
                        short marker = data.readShort();
                        if(marker != -1) {
                            items[i][3] = marker;
                            items[i][4] = data.readShort();
                            items[i][5] = data.readShort();
                            items[i][6] = data.readShort();
                        }

                        GameData.bagItems.addElement(items[i]);
                    }
                }

                for(int i = 0; i < GameData.equipments.length; ++i) {
                    if(GameData.equipments[i].kind == 5) {
                        GameData.equipments[i].bonus = data.readShort();
                    }
                }

                GameData.flyingMode = data.readBoolean();
                GameData.partyIndices = new short[data.readByte()];

                for(int i = 0; i < GameData.partyIndices.length; ++i) {
                    GameData.partyIndices[i] = data.readShort();
                }

                for(int i = 0; i < GameData.tasks.length; ++i) {
                    GameData.tasks[i].flag = data.readByte();
                }

                // Units are reset first, so a unit saved as -1 keeps its reset state.
                GameData.resetAllUnits();

                for(int i = 0; i < GameData.units.length; ++i) {
                    BattleUnit unit = GameData.units[i];
                    int level = data.readByte();
                    if(level != -1) {
                        unit.level = (byte)level;
                        // expNeeded is not stored; it is derived from the level.
                        unit.expNeeded = GameData.expForLevel(unit.level);
                        unit.hp = data.readInt();
                        unit.mp = data.readShort();
                        unit.exp = data.readInt();
                        unit.talentPoints = data.readShort();
                        System.out.println("read fighter name == " + unit.name);
                        System.out.println("read fighter point == " + unit.talentPoints);

                        for(int j = 0; j < unit.equipSlots.length; ++j) {
                            short first = data.readShort();
                            if(first != -1) {
                                unit.equipSlots[j] = new short[6];
                                unit.equipSlots[j][0] = first;

                                for(int k = 1; k < unit.equipSlots[j].length; ++k) {
                                    unit.equipSlots[j][k] = data.readShort();
                                }
                            } else {
                                unit.equipSlots[j] = null;
                            }
                        }

                        // exp is kept across recalcStats, and hp and mp are clamped to the
                        // recalculated maxima.
                        int savedExp = unit.exp;
                        unit.recalcStats();
                        unit.hp = Math.min(unit.hp, unit.maxHp);
                        unit.mp = (short)Math.min(unit.mp, unit.maxMp);
                        unit.exp = savedExp;
                    }
                }
            }

            input.close();
            data.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeStore();
            return false;
        }
    }
}
