/**
 * A quest (GameData.tasks, from the data's task section). flag: 0 not yet known ("????"), 1 active, 2 done.
 * questLine: the quest line, 0 main / 1 side. Scripts set a quest's state (setQuestState).
 */
public class AssetLoader {
    static byte[] taskFlags;
    String name;
    String descText;
    byte questLine;
    byte flag;

    /**
     * Two passes over the same list: the first counts and the second fills, so the array is
     * exactly sized. It keeps GameData.tasks order and is empty when no quest is on that line.
     */
    static AssetLoader[] questsOfLine(int line) {
        int count = 0;
        for (int i = 0; i < GameData.tasks.length; i++) {
            if (GameData.tasks[i].questLine == line) {
                count++;
            }
        }
        AssetLoader[] group = new AssetLoader[count];
        count = 0;
        for (int i = 0; i < GameData.tasks.length; i++) {
            if (GameData.tasks[i].questLine == line) {
                group[count++] = GameData.tasks[i];
            }
        }
        return group;
    }

    static void setQuestState(int task, int state) {
        // The state is stored as a byte with no range check; the class comment gives 0, 1 and 2 as
        // the values.
        GameData.tasks[task].flag = (byte) state;
    }

    // The data links no item to a quest: quests change state through the scripts only.
    static void onItemCountChanged(int kind, int index, int delta) {
    }
}
