// One talent node (db.pak "talent", GameData.loadTalents; 15 per hero).
public class Talent {
    byte index;
    String nameText;
    String descText;
    byte kind;         // 0 damage bonus for skill relatedSkill, 1-4 skill status, 7-12/16 stat ups, 15 grants skill relatedSkill
    byte relatedSkill;   // skill id (Monster.monsterId)
    byte valuePerLevel;        // value per level
    byte level;        // current level, 0 = not learned
    byte maxLevel;        // max level
    byte pointCost;        // talent points per upgrade
    byte prereqIndex;      // prerequisite talent index, 99 = none
    byte iconCell;     // icon cell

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
                if (talents[j].level < talents[j].maxLevel) {
                    return false;
                }
            }
        }
        return true;
    }
}
