/**
 * Holds a label, description and small numeric fields, alongside four byte type-code constants.
 */
public class Entity {
    static final byte TYPE_NONE = 0;
    static final byte TYPE_PLAYER = 1;
    static final byte TYPE_ENEMY = 2;
    static final byte TYPE_ITEM = 3;
    String label;
    String description;
    short value;
    byte slot;
    byte flags;
    short sortKey;

    public Entity() {
        // New instances start with sort key 99 instead of the default zero.
        this.sortKey = 99;
    }
}
