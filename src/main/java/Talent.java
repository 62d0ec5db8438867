// One talent node (db.pak "talent", GameData.loadTalents; 15 per hero).
public class Talent {
    byte index;
    String nameText;
    String descText;
    byte kind;         // 0 damage bonus for skill powerValue, 1-4 skill status, 7-12/16 stat ups, 15 grants skill powerValue
    byte powerValue;   // skill id (Monster.monsterId)
    byte grade;        // value per level
    byte level;        // current level, 0 = not learned
    byte typeB;        // max level
    byte kindB;        // talent points per upgrade
    byte groupId;      // prerequisite talent index, 99 = none
    byte rareFlag;     // icon cell

    // MP (精气) a skill costs its caster.
    static int mpCost(BattleUnit unit, Monster skill) {
        return mpCost(skill);
    }

    static int mpCost(Monster skill) {
        return skill.baseMpCost;
    }

    // Every talent of every party member at its max level.
    static boolean allMaxed() {
        for (int i = 0; i < GameData.partyIndices.length; i++) {
            Talent[] talents = GameData.getMemberTalents(i);
            for (int j = 0; j < talents.length; j++) {
                if (talents[j].level < talents[j].typeB) {
                    return false;
                }
            }
        }
        return true;
    }
}
