/**
 * A spirit (精魄, GameData.spiritDefs): attrType = the stat it adds (0 攻击 1 防御 2 血气 3 精气 4 暴击 5 闪避 6 抗性),
 * bonus = the amount it adds, strengthCost = the 蕴灵 it takes from the equipment, flags = its icon.
 * KIND_STATS: the stats spirits may add to each equipment kind (0 剑 1 鞭 2 衣服 3 头盔 4 饰品 5 灵器);
 * only the weapons' {攻击, 暴击} is given by the game (forge tutorial), the others are chosen to cover every stat.
 */
public class AppContext extends Entity {
    static final byte[][] KIND_STATS = {{0, 4}, {0, 4}, {1, 2, 6}, {1, 3, 6}, {2, 3, 5}, {0, 3, 5}};
    byte attrType;
    byte bonus;
    short strengthCost;

    static byte[] bonusStats(int equipKind) {
        return KIND_STATS[equipKind];
    }

    /**
     * Lists the equipment kinds whose KIND_STATS row holds stat, in kind order. For example, stat
     * 3 (精气) gives {3, 4, 5} and stat 0 (攻击) gives {0, 1, 5}.
     */
    static byte[] craftTypes(int stat) {
        int count = 0;
        // Sized to the number of kinds. This holds only while no row lists a stat twice, since
        // each match takes one slot.
        byte[] kinds = new byte[KIND_STATS.length];
        for (int k = 0; k < KIND_STATS.length; k++) {
            for (int i = 0; i < KIND_STATS[k].length; i++) {
                if (KIND_STATS[k][i] == stat) {
                    kinds[count++] = (byte) k;
                }
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(kinds, 0, result, 0, count);
        return result;
    }
}
