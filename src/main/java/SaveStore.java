import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    static String storeName = "sg_rpg";
    static byte SLOT_COUNT = 2;
    static byte[][] slotDates = new byte[SLOT_COUNT][4];
    static short[][] slotLevels = new short[SLOT_COUNT][];
    static byte[][] slotCounts = new byte[SLOT_COUNT][];
    static String[] slotNames = new String[SLOT_COUNT];
    static RecordStore recordStore;

    static void saveSlot(int slot) {
        Calendar now = Calendar.getInstance();
        slotDates[slot][0] = (byte)(now.get(2) + 1);
        slotDates[slot][1] = (byte)now.get(5);
        slotDates[slot][2] = (byte)now.get(11);
        slotDates[slot][3] = (byte)now.get(12);
        slotLevels[slot] = GameData.partyIds;
        slotCounts[slot] = new byte[GameData.partyIds.length];

        for(int i = 0; i < GameData.partyIds.length; ++i) {
            slotCounts[slot][i] = GameData.units[GameData.partyIds[i]].level;
        }

        slotNames[slot] = GameData.mapView.caption;
    }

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
            if(recordStore.getNumRecords() < 1) {
                byte[] empty = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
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

    static boolean handleAction(int slot, int action) {
        switch(action) {
            case 2:
                GameData.savePosition(GameData.players[GameData.activeSlot].getTileX(), GameData.players[GameData.activeSlot].getTileYNext(), GameData.players[GameData.activeSlot].curFacing, GameData.players[GameData.activeSlot].visible);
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
                    ByteArrayOutputStream e = new ByteArrayOutputStream();
                    DataOutputStream s = new DataOutputStream(e);
                    s.writeUTF(slotNames[slot]);

                    for(int i = 0; i < slotDates[slot].length; ++i) {
                        s.writeByte(slotDates[slot][i]);
                    }

                    s.writeByte(slotLevels[slot].length);

                    for(int i = 0; i < slotLevels[slot].length; ++i) {
                        s.writeShort(slotLevels[slot][i]);
                    }

                    for(int i = 0; i < slotCounts[slot].length; ++i) {
                        s.writeByte(slotCounts[slot][i]);
                    }

                    for(int i = 0; i < 300; ++i) {
                        s.writeByte(Config.settings[i]);
                    }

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

                    s.writeByte(GameData.chapter);
                    s.writeByte(GameData.difficulty);
                    s.writeInt(GameData.totalGold);
                    s.writeInt(GameData.playTime);
                    s.writeShort(GameData.cursorX);
                    s.writeShort(GameData.cursorY);
                    s.writeShort(GameData.mapLevel);
                    s.writeBoolean(GameData.soundOn);
                    s.writeByte(GameData.activeSlot);
                    s.writeByte(GameData.partyLeader);
                    int itemCount = GameData.itemSlots.length;

                    for(int i = 0; i < itemCount; ++i) {
                        s.writeByte(GameData.itemSlots[i].count);
                    }

                    s.writeBoolean(BattleScene.autoBattle);
                    s.writeShort(MainCanvas.paidAmount);
                    s.writeInt(GameData.bankedExp);
                    s.writeShort(GameData.turnCount);
                    short[][] buffs = null;
                    int buffCount = GameData.buffList.size();
                    if(buffCount != 0) {
                        buffs = new short[buffCount][];

                        for(int i = 0; i < buffCount; ++i) {
                            buffs[i] = (short[])GameData.buffList.elementAt(i);
                        }
                    }

                    if(buffs != null) {
                        s.writeShort(buffs.length);

                        for(int i = 0; i < buffs.length; ++i) {
                            for(int j = 0; j < buffs[i].length; ++j) {
                                s.writeShort(buffs[i][j]);
                                // short entries are padded with -1 so the reader can tell them apart
                                if(j == 2 && buffs[i].length == 3) {
                                    s.writeShort(-1);
                                }
                            }
                        }
                    } else {
                        s.writeShort(0);
                    }

                    for(int i = 0; i < GameData.skillDefs.length; ++i) {
                        Skill skill = GameData.skillDefs[i];
                        if(skill.kind == 5) {
                            s.writeShort(skill.bonus);
                        }
                    }

                    s.writeBoolean(GameData.tutorialDone);
                    s.writeByte(GameData.partyIds.length);

                    for(int i = 0; i < GameData.partyIds.length; ++i) {
                        s.writeShort(GameData.partyIds[i]);
                    }

                    for(int i = 0; i < GameData.doorStates.length; ++i) {
                        s.writeByte(GameData.doorStates[i].state);
                    }

                    for(int i = 0; i < GameData.units.length; ++i) {
                        BattleUnit unit = GameData.units[i];
                        if(unit != null) {
                            s.writeByte(unit.level);
                            s.writeInt(unit.hp);
                            s.writeShort(unit.mp);
                            s.writeInt(unit.exp);
                            s.writeShort(unit.levelBonus);
                            System.out.println("write point == " + unit.levelBonus);

                            for(int j = 0; j < unit.skills.length; ++j) {
                                if(unit.skills[j] != null) {
                                    for(int k = 0; k < unit.skills[j].length; ++k) {
                                        s.writeShort(unit.skills[j][k]);
                                    }
                                } else {
                                    s.writeShort(-1);
                                }
                            }
                        } else {
                            s.writeByte(-1);
                        }
                    }

                    byte[] record = e.toByteArray();
                    e.close();
                    s.close();

                    try {
                        recordStore.setRecord(slot + 1, record, 0, record.length);
                    } catch (Exception ex) {
                        recordStore.addRecord(record, 0, record.length);
                    }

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
            slotLevels[slot] = new short[partySize];
            slotCounts[slot] = new byte[partySize];

            for(int i = 0; i < slotLevels[slot].length; ++i) {
                slotLevels[slot][i] = data.readShort();
            }

            for(int i = 0; i < slotCounts[slot].length; ++i) {
                slotCounts[slot][i] = data.readByte();
            }

            if(fullLoad) {
                Config.settings = new byte[300];

                for(int i = 0; i < 300; ++i) {
                    Config.settings[i] = data.readByte();
                }

                for(int i = 0; i < 2; ++i) {
                    byte stateLength = data.readByte();
                    ScriptRunner.savedStates[i] = new int[stateLength];

                    for(int j = 0; j < stateLength; ++j) {
                        ScriptRunner.savedStates[i][j] = data.readInt();
                    }
                }

                GameData.chapter = data.readByte();
                GameData.difficulty = data.readByte();
                GameData.totalGold = data.readInt();
                GameData.playTime = data.readInt();
                GameData.cursorX = data.readShort();
                GameData.cursorY = data.readShort();
                GameData.mapLevel = data.readShort();
                GameData.soundOn = data.readBoolean();
                GameData.activeSlot = data.readByte();
                GameData.partyLeader = data.readByte();
                int itemCount = GameData.itemSlots.length;

                for(int i = 0; i < itemCount; ++i) {
                    GameData.itemSlots[i].count = data.readByte();
                }

                BattleScene.autoBattle = data.readBoolean();
                MainCanvas.paidAmount = data.readShort();
                GameData.bankedExp = data.readInt();
                GameData.turnCount = data.readShort();
                GameData.buffList.removeAllElements();
                short buffCount = data.readShort();
                if(buffCount > 0) {
                    short[][] buffs = new short[buffCount][7];

                    for(int i = 0; i < buffs.length; ++i) {
                        buffs[i][0] = data.readShort();
                        buffs[i][1] = data.readShort();
                        buffs[i][2] = data.readShort();
                        short marker = data.readShort();
                        if(marker != -1) {
                            buffs[i][3] = marker;
                            buffs[i][4] = data.readShort();
                            buffs[i][5] = data.readShort();
                            buffs[i][6] = data.readShort();
                        }

                        GameData.buffList.addElement(buffs[i]);
                    }
                }

                for(int i = 0; i < GameData.skillDefs.length; ++i) {
                    if(GameData.skillDefs[i].kind == 5) {
                        GameData.skillDefs[i].bonus = data.readShort();
                    }
                }

                GameData.tutorialDone = data.readBoolean();
                GameData.partyIds = new short[data.readByte()];

                for(int i = 0; i < GameData.partyIds.length; ++i) {
                    GameData.partyIds[i] = data.readShort();
                }

                for(int i = 0; i < GameData.doorStates.length; ++i) {
                    GameData.doorStates[i].state = data.readByte();
                }

                GameData.refreshUnits();

                for(int i = 0; i < GameData.units.length; ++i) {
                    BattleUnit unit = GameData.units[i];
                    int level = data.readByte();
                    if(level != -1) {
                        unit.level = (byte)level;
                        unit.expNeeded = GameData.expForLevel(unit.level);
                        unit.hp = data.readInt();
                        unit.mp = data.readShort();
                        unit.exp = data.readInt();
                        unit.levelBonus = data.readShort();
                        System.out.println("read fighter name == " + unit.name);
                        System.out.println("read fighter point == " + unit.levelBonus);

                        for(int j = 0; j < unit.skills.length; ++j) {
                            short first = data.readShort();
                            if(first != -1) {
                                unit.skills[j] = new short[6];
                                unit.skills[j][0] = first;

                                for(int k = 1; k < unit.skills[j].length; ++k) {
                                    unit.skills[j][k] = data.readShort();
                                }
                            } else {
                                unit.skills[j] = null;
                            }
                        }

                        int savedExp = unit.exp;
                        unit.recalcStats();
                        unit.hp = Math.min(unit.hp, unit.maxHp);
                        unit.mp = (short)Math.min(unit.mp, unit.maxMp);
                        unit.exp = savedExp;
                    } else {
                        BattleUnit skipped = null;
                    }
                }
            }

            input.close();
            data.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
