import billing.SmsBilling;

/**
 * The paid features (billing points), bought through the operator's SMS billing (stubs/billing).
 * Point: 0 full game, 1 triple exp, 2 gold, 3 flying, 4 talent points, 5 revive, 6 battle command 杀,
 * 7 level-up. optionBytes[point] != 0 = bought (RMS record 3); 0, 1 and 3 are bought once, the others each time.
 */
public class EffectPlayer {
    static byte[] optionBytes = new byte[8];
    static final byte[] REWARDS = {10, 0, 6, 4, 40, 2, 8, 5};
    static final String[] NAMES = {"正版激活", "三倍经验", "20000金钱", "御剑飞行", "10点天赋", "满状态复活", "杀", "等级提升三级"};
    static int point = -1;

    static boolean isEnabled(int n) {
        return optionBytes[n] == 0;
    }

    void play(int n) {
        point = n;
        MainCanvas.setState((byte) 99);
    }

    void playAt(int x, int y, int depth) {
        ImageCache.addRect(x, y, 240, 320, true, (byte) 0, 0, depth);
        ImageCache.addText("购买" + NAMES[point], x + 120, y + 130, (byte) 4, 0xFFFFFF, depth + 1);
        ImageCache.addText("资费" + (point == 0 ? 4 : 2) + "元，是否购买？", x + 120, y + 160, (byte) 4, 0xFFFFFF, depth + 1);
        MainCanvas.instance.drawCommands(null, "确定", "返回", depth + 1);
    }

    void onKey(int key) {
        int n = point;
        if (key == MainCanvas.KEY_SOFT_LEFT || key == MainCanvas.KEY_FIRE) {
            if (SmsBilling.pay(n, n == 0 ? 4 : 2)) {
                if (n == 0 || n == 1 || n == 3) {
                    optionBytes[n] = 1;
                }
                SaveStore.saveOptions();
                MainCanvas.grantReward(REWARDS[n]);
            } else {
                MainCanvas.handleAfterPurchase(REWARDS[n]);
            }
        } else if (key == MainCanvas.KEY_SOFT_RIGHT) {
            MainCanvas.handleAfterPurchase(REWARDS[n]);
        }
    }

    static void stopAll() {
        point = -1;
    }
}
