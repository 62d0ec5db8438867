/**
 * Stores one fighter's combat amounts as small integer fields on top of Entity, with numbered code
 * tables for stances, movement states, traits and slots; computeKind sorts a fighter into one of
 * three kinds from its health and mana amounts.
 */
public final class Fighter extends Entity {
	byte usage;
	byte cureType;
	short maxHealth;
	short health;
	short hpFlat;
	short mpFlat;
	byte hpPercent;
	byte useEffect;
	byte targetKind;
	byte moveState;
	byte mpPercent;
	byte facing;
	public static final byte STANCE_NONE = 0;
	public static final byte STANCE_ATTACK = 1;
	public static final byte STANCE_DEFEND = 2;
	public static final byte STANCE_SPECIAL = 3;
	public static final byte MOVE_IDLE = 0;
	public static final byte MOVE_WALK = 1;
	public static final byte MOVE_RUN = 2;
	public static final byte MOVE_JUMP = 3;
	public static final byte MOVE_ATTACK = 4;
	public static final byte MOVE_HURT = 5;
	public static final byte MOVE_DEFEND = 6;
	public static final byte MOVE_DIE = 7;
	public static final byte TRAIT_0 = 0;
	public static final byte TRAIT_1 = 1;
	public static final byte TRAIT_2 = 2;
	public static final byte TRAIT_3 = 3;
	public static final byte TRAIT_4 = 4;
	public static final byte TRAIT_5 = 5;
	public static final byte TRAIT_6 = 6;
	public static final byte TRAIT_7 = 7;
	public static final byte TRAIT_8 = 8;
	public static final byte TRAIT_9 = 9;
	public static final byte TRAIT_10 = 10;
	public static final byte TRAIT_11 = 11;
	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_4 = 4;
	public static final byte SLOT_5 = 5;
	public static final byte SLOT_6 = 6;

	public Fighter() {
		sortKey = 99;
	}

	/**
	 * Returns 1 when hpFlat and hpPercent are both zero, whatever the mana fields hold; otherwise
	 * 0 when mpFlat and mpPercent are both zero, else 2. For example hpFlat 0 with hpPercent 0
	 * gives 1, hpFlat 30 with both mana fields 0 gives 0, and hpFlat 30 with mpPercent 10 gives 2.
	 */
	static byte computeKind(Fighter fighter) {
		return (byte) (fighter.hpFlat == 0 && fighter.hpPercent == 0 ? 1 : (fighter.mpFlat == 0 && fighter.mpPercent == 0 ? 0 : 2));
	}
}
