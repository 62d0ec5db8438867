/**
 * Holds one skill record as an Entity subclass: its kind, tier, attack value, stat bonuses,
 * duration, price, code, group and flag, plus a shared static cost table. Byte constants name
 * targets, effects, animation ids and elements. The constructor sets only the inherited sortKey;
 * every other field keeps its zero default until it is assigned.
 */
public final class Skill extends Entity {
    byte kind;
    byte tier;
    short attack;
    short bonus;
    short attackBonus;
    short defenseBonus;
    short hpBonus;
    short mpBonus;
    byte critBonus;
    byte dodgeBonus;
    byte resistBonus;
    byte duration;
    short price;
    short code;
    byte group;
    byte flag;
    static short[] costTable;
    public static final byte TARGET_SELF = 0;
    public static final byte TARGET_ENEMY = 1;
    public static final byte TARGET_ALLY = 3;
    public static final byte TARGET_GROUP = 2;
    public static final byte EFFECT_HEAL = 4;
    public static final byte EFFECT_BUFF = 5;
    public static final byte EFFECT_DEBUFF = 6;
    public static final byte ANIM_START = 35;
    public static final byte ANIM_HIT = 36;
    public static final byte ANIM_END = 37;
    public static final byte ANIM_LOOP = 38;
    public static final byte ANIM_FLASH = 39;
    public static final byte ANIM_FADE = 40;
    public static final byte ELEM_FIRE = 0;
    public static final byte ELEM_ICE = 1;
    public static final byte ELEM_WIND = 2;
    public static final byte ELEM_EARTH = 3;
    public static final byte ELEM_WATER = 4;
    public static final byte ELEM_LIGHT = 5;
    public static final byte ELEM_DARK = 6;
    public static final byte ELEM_NONE = 7;

    public Skill() {
        // sortKey comes from Entity, and every Skill starts with the value 1.
        this.sortKey = 1;
    }
}
