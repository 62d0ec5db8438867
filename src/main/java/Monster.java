/**
 * Holds fields resolved from key indices: rawFields is filled elsewhere, and loadFields or
 * loadFieldsWithId turn its first seventeen keys into strings and numbers through Config lookups
 * against the shared static tables monsterStrings, monsterInts and monsterLists. Both methods null
 * rawFields afterwards, so each object is resolved once; mpPowerPercent, mpPowerFlat and rawGrid
 * are set by neither.
 */
public class Monster {
	int monsterId;
	String name;
	String description;
	byte effectKind;
	byte element;
	byte useContext;
	byte targetType;
	short powerPercent;
	short mpPowerPercent;
	int powerFlat;
	int mpPowerFlat;
	byte statusId;
	byte statusChance;
	short statusValue;
	byte statusTurns;
	byte cureStatus;
	short baseMpCost;
	byte aiType;
	short goldCost;
	byte iconIndex;
	short[] rawFields;
	short[][] rawGrid;
	public static final byte ATTACK_TYPE_0 = 0;
	public static final byte ATTACK_TYPE_1 = 1;
	public static final byte ATTACK_TYPE_2 = 2;
	public static final byte ATTACK_TYPE_3 = 3;
	public static final byte ATTACK_TYPE_4 = 4;
	public static final byte ATTACK_TYPE_5 = 5;
	public static final byte ATTACK_TYPE_6 = 6;
	public static final byte FLAG_OFF = 0;
	public static final byte FLAG_ON = 1;
	public static final byte RANK_0 = 0;
	public static final byte RANK_1 = 1;
	public static final byte RANK_2 = 2;
	public static final byte RANK_3 = 3;
	public static final byte ELEMENT_0 = 0;
	public static final byte ELEMENT_1 = 1;
	public static final byte ELEMENT_2 = 2;
	public static final byte ELEMENT_3 = 3;
	public static final byte ELEMENT_4 = 4;
	public static final byte ELEMENT_5 = 5;
	public static final byte ELEMENT_6 = 6;
	public static final byte ELEMENT_7 = 7;
	public static final byte ELEMENT_8 = 8;
	public static final byte ELEMENT_9 = 9;
	static final short FIELD_0 = 0;
	static final short FIELD_1 = 1;
	static final short FIELD_2 = 2;
	static final short FIELD_3 = 3;
	static final short FIELD_4 = 4;
	static final short FIELD_5 = 5;
	static final short FIELD_6 = 6;
	static final short FIELD_7 = 7;
	static final short FIELD_8 = 8;
	static final short FIELD_9 = 9;
	static final short FIELD_10 = 10;
	static final short FIELD_11 = 11;
	static final short FIELD_12 = 12;
	static final short FIELD_13 = 13;
	static final short FIELD_14 = 14;
	static final short FIELD_15 = 15;
	static final short FIELD_16 = 16;
	static final short FIELD_17 = 17;
	static final short FIELD_18 = 18;
	static final short FIELD_19 = 19;
	static final short FIELD_20 = 20;
	static final short FIELD_21 = 21;
	static final short FIELD_22 = 22;
	static final short FIELD_23 = 23;
	/**
	 * Shared by every instance; each lookup helper below passes these tables to Config.
	 */
	static String[] monsterStrings;
	static int[] monsterInts;
	static short[][] monsterLists;

	/**
	 * Each helper forwards a key to Config with the tables it needs: ints use the strings and ints
	 * tables, booleans and strings only the strings table, short lists only the lists table.
	 */
	static int lookupInt(short key) {
		return Config.lookupInt(key, monsterStrings, monsterInts);
	}

	static boolean lookupBool(short key) {
		return Config.lookupBool(key, monsterStrings);
	}

	static String lookupString(short key) {
		return Config.lookupString(key, monsterStrings);
	}

	static short[] lookupShorts(short key) {
		return Config.lookupShorts(key, monsterLists);
	}

	void loadFields() {
		// rawFields holds keys, not values, and needs at least seventeen of them, read in fixed
		// order from index 0 to 16.
		this.name = lookupString(this.rawFields[0]);
		this.description = lookupString(this.rawFields[1]);
		// lookupInt results are narrowed by cast with no range check: 300 stored in a byte field
		// becomes 44, and 70000 in a short becomes 4464.
		this.effectKind = (byte) lookupInt(this.rawFields[2]);
		this.element = (byte) lookupInt(this.rawFields[3]);
		this.useContext = (byte) lookupInt(this.rawFields[4]);
		this.targetType = (byte) lookupInt(this.rawFields[5]);
		this.powerPercent = (short) lookupInt(this.rawFields[6]);
		this.powerFlat = lookupInt(this.rawFields[7]);
		this.statusId = (byte) lookupInt(this.rawFields[8]);
		this.statusChance = (byte) lookupInt(this.rawFields[9]);
		this.statusValue = (short) lookupInt(this.rawFields[10]);
		this.statusTurns = (byte) lookupInt(this.rawFields[11]);
		this.cureStatus = (byte) lookupInt(this.rawFields[12]);
		this.baseMpCost = (short) lookupInt(this.rawFields[13]);
		this.aiType = (byte) lookupInt(this.rawFields[14]);
		this.goldCost = (short) lookupInt(this.rawFields[15]);
		this.iconIndex = (byte) lookupInt(this.rawFields[16]);
		// With the keys dropped, a second call fails on the null array.
		this.rawFields = null;
	}

	/**
	 * Same resolution as loadFields with the id stored first; a field added to one method has to
	 * be added to the other as well.
	 */
	void loadFieldsWithId(int monsterId) {
		this.monsterId = monsterId;
		this.name = lookupString(this.rawFields[0]);
		this.description = lookupString(this.rawFields[1]);
		this.effectKind = (byte) lookupInt(this.rawFields[2]);
		this.element = (byte) lookupInt(this.rawFields[3]);
		this.useContext = (byte) lookupInt(this.rawFields[4]);
		this.targetType = (byte) lookupInt(this.rawFields[5]);
		this.powerPercent = (short) lookupInt(this.rawFields[6]);
		this.powerFlat = lookupInt(this.rawFields[7]);
		this.statusId = (byte) lookupInt(this.rawFields[8]);
		this.statusChance = (byte) lookupInt(this.rawFields[9]);
		this.statusValue = (short) lookupInt(this.rawFields[10]);
		this.statusTurns = (byte) lookupInt(this.rawFields[11]);
		this.cureStatus = (byte) lookupInt(this.rawFields[12]);
		this.baseMpCost = (short) lookupInt(this.rawFields[13]);
		this.aiType = (byte) lookupInt(this.rawFields[14]);
		this.goldCost = (short) lookupInt(this.rawFields[15]);
		this.iconIndex = (byte) lookupInt(this.rawFields[16]);
		this.rawFields = null;
	}
}
