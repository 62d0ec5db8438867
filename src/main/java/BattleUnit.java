/*
 * Models one combatant in a turn-based battle: its stats, its per-tick animation state machine,
 * and the scripted actions it performs on other units. init reads a small record, then recalcStats
 * builds the stats in a fixed chain: class row, level growth, talents, equipment, hard mode. Each
 * tick, update picks a frame table and per-frame offsets for the current state and moves the unit,
 * and draw queues its sprites. runScript walks the rows of the attached Monster's rawGrid step by
 * step, changing the states, HP and statuses of the targets. When an action ends, control goes
 * back through BattleScene and the owning ScriptRunner. assignTalents and loadLearnedSkills must
 * run before a recalcStats that should apply talents.
 */
import java.util.Vector;

public final class BattleUnit {
  public static final byte KIND_IDLE = 0;
  public static final byte KIND_MOVE = 1;
  public static final byte KIND_ATTACK = 2;
  public static final byte KIND_DEFEND = 3;
  public static final byte KIND_SKILL = 4;
  public static final byte KIND_ITEM = 5;
  public static final byte KIND_MAGIC = 6;
  public static final byte KIND_SUPPORT = 7;
  public static final byte KIND_HEAL = 8;
  public static final byte KIND_ESCAPE = 9;
  public static final byte KIND_WAIT = 10;
  public static final byte KIND_TALK = 11;
  public static final byte KIND_SPECIAL_A = 12;
  public static final byte KIND_SPECIAL_B = 13;
  public static final byte KIND_SPECIAL_C = 14;
  public static final byte KIND_SPECIAL_D = 15;
  public static final byte KIND_SPECIAL_E = 17;
  /**
   * Facing and frame codes share one numbering: facings use 0–3 and frame codes carry on from 4 to
   * 16.
   */
  public static final byte FACING_DOWN = 0;
  public static final byte FACING_LEFT = 1;
  public static final byte FACING_RIGHT = 2;
  public static final byte FACING_UP = 3;
  public static final byte FRAME_STAND = 4;
  public static final byte FRAME_WALK = 5;
  public static final byte FRAME_ATTACK = 6;
  public static final byte FRAME_HURT = 7;
  public static final byte FRAME_CAST = 8;
  public static final byte FRAME_BOW = 9;
  public static final byte FRAME_GUARD = 10;
  public static final byte FRAME_DIE = 11;
  public static final byte FRAME_VICTORY = 12;
  public static final byte FRAME_ITEM = 13;
  public static final byte FRAME_HEAL = 14;
  public static final byte FRAME_SPECIAL = 15;
  public static final byte FRAME_EXTRA = 16;

  public static final byte SIDE_PLAYER   = 0;
  public static final byte SIDE_ENEMY    = 1;
  public static final byte SIDE_ALLY     = 2;
  public static final byte SIDE_NEUTRAL  = 3;
  public static final byte SIDE_BOSS     = 4;
  public static final byte SIDE_MINOR    = 5;
  public static final byte SIDE_COUNT    = 5;

  public static final byte LEVEL_LOW     = 0;
  public static final byte LEVEL_MID     = 1;
  public static final byte LEVEL_HIGH    = 2;
  public static final byte LEVEL_TOP     = 3;
  public static final byte LEVEL_MAX     = 4;

  /**
   * TIER_NONE and TIER_ZERO are both 0; getClassTier returns TIER_ZERO whenever no tier matches.
   */
  public static final byte TIER_NONE     = 0;
  public static final byte TIER_ZERO     = 0;
  public static final byte TIER_ONE      = 1;
  public static final byte TIER_TWO      = 2;
  public static final byte TIER_THREE    = 3;
  public static final byte TIER_FOUR     = 4;
  public static final byte TIER_FIVE     = 5;

  /**
   * Maps a position in an equipment kind's bonusStats list to a column of an equipSlots row, so
   * the first listed stat reads column 3, the second column 4 and the third column 5; a bonusStats
   * list must have at most three entries or the lookup leaves this array.
   */
  public static final byte[]    SKILL_SLOT_OFFSETS = {3, 4, 5};

  public static final byte GROUP_A      = 0;
  public static final byte GROUP_B      = 1;
  static final byte ADVANCED_FROM = 70;
  static final byte ADVANCED_TO = 70;
  static final byte STAGE_FIRST = 0;
  static final byte STAGE_SECOND = 1;
  static final byte STAGE_THIRD = 2;

  /**
   * Animation state read by the switch in update (0–14); savedState keeps the state that was left
   * by the last real change, for restoreState.
   */
  byte state;
  byte savedState;

  int    posX;

  int    posY;

  /**
   * Per-frame position deltas indexed by frameIndex; update sets both arrays to null every tick
   * and the frame setters rebuild them, so a state without offsets never reuses stale movement.
   */
  short[]  offsetX;

  short[]  offsetY;

  boolean facingLeft;

  int      frameIndex;
  int      savedFrameIndex;
  /**
   * Maps frameIndex to the sprite frame number that updatePosition copies into currentFrame.
   */
  byte[]   frameTable;
  byte     currentFrame;

  boolean  visible = true;


  /**
   * Sprite origin: the logical position minus the per-frame anchor offset from fighterOffsets.
   */
  int drawX;

  int drawY;


  /**
   * Destination for dash and slide moves; the death animation's default branch also overwrites
   * targetX and targetY with random values.
   */
  short    targetX;

  short    targetY;

  /**
   * Position recorded by setTarget; computeSlide measures the move from here, not from the current
   * position.
   */
  short    startX;

  short    startY;


  /**
   * Action whose rawGrid drives runScript; its effectKind, status and power fields decide what the
   * action does to the targets.
   */
  Monster script;
  BattleUnit[]  targets;

  /**
   * runScript does nothing unless active is true and paused is false.
   */
  boolean active;

  boolean paused;

  /**
   * Both update and runScript decrement this and skip their work while it is positive.
   */
  byte    waitTicks;

  /**
   * Row index into fighterInfo and fighterSkills; values 0–2 get starting gear, talents and
   * weapon-level bonuses, and 24–36 count as advanced classes.
   */
  byte unitType;

  String   name;

  /**
   * Starts at 1; stat formulas receive level - 1 as the number of level-ups.
   */
  byte     level = 1;


  /**
   * Row in GameDataLoader.formulas; for advanced classes applyAdvancedStats replaces it with a
   * rank row from levelToRank.
   */
  byte     classId;

  /**
   * Sprite sheet index; also selects which frame table each animation setter builds.
   */
  byte fighterImage;

  int      maxHp;
  int      hp;

  short      maxMp;
  short      mp;

  /**
   * exp is set in init from the class row or from GameData.monsterExp, while expNeeded always
   * comes from GameData.expForLevel(level).
   */
  int      expNeeded;
          int      exp;

  short      attack;

  short      defense;

  short      speed;


  /**
   * Grows by the level difference in changeLevel and shrinks when the level is lowered.
   */
  short       talentPoints = 0;

  /**
   * Percent chances fed to percentChance by rollCrit and rollHit; as bytes, sums above 127 from
   * talents or equipment wrap around.
   */
  byte     critChance;
  byte     dodgeChance;
  byte     resistance;
  byte     bonusSkillB;

  byte    resist;

  short       hitBonus;
  short      evadeBonus;
  byte     rank;
  byte     rankBonus;
  /**
   * Status table created in init with 17 slots of {turnsLeft, value}; the slot index is the status
   * id, and a nonzero count means the status is active.
   */
  short[][]       buffs;

  /**
   * One row per skill, each holding a single skill id; null when the unit type has no skill list.
   */
  short[][]   skillList;

  /**
   * Five gear slots; a filled row holds the equipment id in column 0, its code in column 2 and
   * per-item bonus values in columns 3–5, and null slots are skipped.
   */
  short[][] equipSlots = new short[5][];

  Talent[]    talentList;

  /**
   * Built by loadLearnedSkills from references into GameData.skillDefs, so the status values
   * applyTalents writes here change those shared definitions.
   */
  Monster[]   learnedSkills;

  int goldDrop;
  byte aiKind;

  int turnCount;

  byte buffType;

  /**
   * Counts finished actions; it goes up in state 11 of update and on the dead-actor path of
   * onScriptEnd.
   */
  short actionCount;
  /**
   * Rolled once, at script step 3; it picks the float-text style and the screen flash in
   * applyDamage.
   */
  boolean critFlag;
  /**
   * Set to true on every target at step 3; rollDodges may clear it, and damage, target effects and
   * statuses only touch targets still flagged.
   */
  boolean hitFlag;
  int damageDealt;
  boolean actedFlag;
  /**
   * When set, onScriptEnd hands the turn to targets[0] instead of returning this unit to its slot.
   */
  boolean endFlag;

  /**
   * A value of 1 makes the unit face left, mirroring all its offsets, and rules out talents.
   */
  byte controlType;
  /**
   * Row in BattleScene.SLOT_POSITIONS that the unit returns to and stays on while idle.
   */
  byte startIndex;

  boolean acted;

  /**
   * Compared against column 1 of each rawGrid row; it only advances on calls where waitTicks is
   * already zero.
   */
  int      scriptStep;

  byte frameCounter;

  /**
   * Told once through finishStep(ownerSlot) when the current action ends; releaseOwner then clears
   * it.
   */
  ScriptRunner owner;
  short ownerSlot;

  /**
   * data[0] is the unit type, data[1] the HP percentage passed to percentOf, and data[2] the
   * level.
   */
  public void init(byte[] data, String name) {
    unitType = data[0];
    this.name = name;
    level = data[2];
    initBuffs();
    loadSkillIds();
    initEquipment();
    // Runs before the exp lookup because loadClassStats inside it sets the classId used on the
    // non-advanced path.
    recalcStats();
    if (isAdvancedClass()) {
      // Advanced classes take exp from GameData.monsterExp one level up and goldDrop from
      // randomExpBonus; other classes read columns 11 and 12 of their class row.
      exp = GameData.monsterExp(level + 1);
      goldDrop = GameData.randomExpBonus(level);
    } else {
      exp = GameDataLoader.formulas[classId][11];
      goldDrop = GameDataLoader.formulas[classId][12];
    }
    // Scaled here only, through percentOf with 200, so later recalcStats calls never scale exp
    // again.
    if (GameData.hardMode) {
      exp = ImageCache.percentOf(exp, 200);
    }
    System.out.println("init name == " + this.name);
    System.out.println("init exp == " + exp);
    // Set after recalcStats, so the clamp and the hp gain in recalcStats only act on the value
    // from the previous HP.
    hp = ImageCache.percentOf(maxHp, data[1]);
    mp = maxMp;
    expNeeded = GameData.expForLevel(level);
    frameCounter = -15;
    // Allocated last; buff methods, drawBuffs and isDisabled all need init to have run first.
    buffs = new short[17][2];
    paused = false;
  }

  /**
   * True for unit types 24 through 36, inclusive at both ends.
   */
  boolean isAdvancedClass() {
    if (unitType >= 24 && unitType <= 36) {
      return true;
    }
    return false;
  }

  /**
   * Only unit types 0–2 get starting gear: type 1 uses the second id row, while types 0 and 2 use
   * the first. Slots 0–2 are filled, with zeroed bonus columns, and slots 3 and 4 stay null.
   */
  void initEquipment() {
    if (unitType > 2) {
      return;
    }
    short[][] equipIds = {{0, 21, 14}, {8, 22, 15}};
    int row = unitType == 1 ? 1 : 0;
    for (int slot = 0; slot < equipIds[row].length; slot++) {
      equipSlots[slot] = new short[6];
      equipSlots[slot][0] = equipIds[row][slot];
      equipSlots[slot][2] = GameData.equipments[equipIds[row][slot]].code;
      equipSlots[slot][3] = 0;
      equipSlots[slot][4] = 0;
      equipSlots[slot][5] = 0;
    }
  }

  private void initBuffs() {}

  /**
   * Copies the type's skill ids into one-column rows; if the type has no list, skillList stays
   * null and getFirstSkillId would fail.
   */
  private void loadSkillIds() {
    skillList = null;
    if (GameDataLoader.fighterSkills[unitType] != null) {
      skillList = new short[GameDataLoader.fighterSkills[unitType].length][1];
      for (int idx = 0; idx < skillList.length; idx++) {
        skillList[idx][0] = GameDataLoader.fighterSkills[unitType][idx];
      }
    } else {
      return;
    }
  }

  /**
   * The order matters: class row, level growth, then talent and equipment additions, then the
   * hard-mode scaling of the totals. HP and MP are clamped last, so current values never exceed
   * the new maxima.
   */
  public void recalcStats() {
    loadClassStats();
    applyLevelStats(classId, level - 1);
    applyTalents();
    applyEquipmentStats();
    applyHardModeBonus();
    expNeeded = GameData.expForLevel(level);
    hp = Math.min(hp, maxHp);
    mp = (short) Math.min(mp, maxMp);
  }

  /**
   * fighterInfo columns: 0 is classId, 1 the sprite sheet, 2 the AI kind.
   */
  private void loadClassStats() {
    classId = GameDataLoader.fighterInfo[unitType][0];
    fighterImage = GameDataLoader.fighterInfo[unitType][1];
    aiKind = GameDataLoader.fighterInfo[unitType][2];
  }

  /**
   * Formula row columns: pairs 0–1, 2–3, 4–5 and 6–7 feed valueAtLevel for HP, MP, attack and
   * defense; 8–10 give speed, crit and dodge directly.
   */
  private void applyLevelStats(int classId, int levelUps) {
    int[] stats = GameDataLoader.formulas[classId];
    maxHp = ImageCache.valueAtLevel(stats[0], stats[1], levelUps);
    maxMp = (short) ImageCache.valueAtLevel(stats[2], stats[3], levelUps);
    attack = (short) ImageCache.valueAtLevel(stats[4], stats[5], levelUps);
    defense = (short) ImageCache.valueAtLevel(stats[6], stats[7], levelUps);
    speed = (short) stats[8];
    critChance = (byte) stats[9];
    dodgeChance = (byte) stats[10];
    // Reset to zero so that talent and equipment resistance is rebuilt from scratch on every
    // recalculation instead of piling up.
    resistance = 0;
    applyAdvancedStats(levelUps);
  }

  // Advanced classes take their stat row from the level-based rank instead.
  private void applyAdvancedStats(int levelUps) {
    if (isAdvancedClass()) {
      // Receives level-ups, not the level: level 9 gives 8 level-ups and rank 24, while level 10
      // gives 9 and rank 25. Only HP and attack are replaced; MP, defense, speed, crit and dodge
      // keep the values from the original class row.
      classId = levelToRank(levelUps);
      int[] stats = GameDataLoader.formulas[classId];
      // Column 2 of the rank row is subtracted from the level-up count here rather than read as
      // MP.
      maxHp = ImageCache.valueAtLevel(stats[0], stats[1], levelUps - stats[2]);
      attack = (short) ImageCache.valueAtLevel(stats[4], stats[5], levelUps - stats[2]);
    }
  }

  /**
   * Picks a rank row by thresholds checked from the top: 45 gives 28, 46 or more gives 29, and
   * anything under 9 gives 24.
   */
  static byte levelToRank(int level) {
    if (level >= 46) {
      return 29;
    }
    if (level >= 36) {
      return 28;
    }
    if (level >= 26) {
      return 27;
    }
    if (level >= 18) {
      return 26;
    }
    if (level >= 9) {
      return 25;
    }
    return 24;
  }

  /**
   * Unit types 0–2 with a talent list only; learnedSkills must be set when any talent's
   * relatedSkill is below skillDefs.length.
   */
  private void applyTalents() {
    if (unitType >= 3) {
      return;
    }
    if (talentList == null) {
      return;
    }
    for (int idx = 0; idx < talentList.length; idx++) {
      Talent talent = talentList[idx];
      Monster skill = null;
      if (talent.relatedSkill < GameData.skillDefs.length) {
        // With duplicate ids the last matching learned skill wins.
        for (int j = 0; j < learnedSkills.length; j++) {
          if (learnedSkills[j].monsterId == talent.relatedSkill) {
            skill = learnedSkills[j];
          }
        }
      }
      // For example, valuePerLevel 4 at talent level 3 gives 12: kinds 7, 8, 11, 12 and 16 add it
      // flat, while kinds 9 and 10 add that percent of the current maximum (200 HP becomes 224).
      int amount = talent.valuePerLevel * talent.level;
      switch (talent.kind) {
        case 7:
          attack += amount;
          break;
        case 8:
          defense += amount;
          break;
        case 9:
          maxHp += maxHp * amount / 100;
          break;
        case 10:
          maxMp += maxMp * amount / 100;
          break;
        case 11:
          critChance += amount;
          break;
        case 12:
          dodgeChance += amount;
          break;
        case 16:
          resistance += amount;
          break;
      }
      if (skill != null) {
        switch (talent.kind) {
          case 1:
            // The chance is amount times the level again, so 4 per level at level 3 gives 36,
            // capped at 100; kinds 1–4 differ only in the status id and value they set.
            skill.statusChance = (byte) Math.min(100, amount * talent.level);
            skill.statusId = 2;
            skill.statusTurns = 5;
            skill.statusValue = 10;
            break;
          case 2:
            skill.statusChance = (byte) Math.min(100, amount * talent.level);
            skill.statusId = 11;
            skill.statusTurns = 5;
            break;
          case 3:
            skill.statusChance = (byte) Math.min(100, amount * talent.level);
            skill.statusId = 10;
            skill.statusTurns = 5;
            break;
          case 4:
            skill.statusChance = (byte) Math.min(100, amount * talent.level);
            skill.statusId = 13;
            skill.statusTurns = 5;
            break;
        }
      }
    }
  }

  /**
   * Flat item bonuses come first; for types 0–2 a percentage of 5 per level of weaponLevel(this,
   * 39) then raises the totals, and 15 dodge per level of weaponLevel(this, 38) is added flat.
   */
  private void applyEquipmentStats() {
    if (equipSlots == null) {
      return;
    }
    attack += sumEquipmentStat(0);
    defense += sumEquipmentStat(1);
    critChance += sumEquipmentStat(4);
    dodgeChance += sumEquipmentStat(5);
    maxHp += sumEquipmentStat(2);
    maxMp += sumEquipmentStat(3);
    // Stat 6 has no fixed per-item field in sumEquipmentStat, so resistance only comes from
    // bonusStats entries equal to 6.
    resistance += sumEquipmentStat(6);
    if (unitType < 3) {
      int pct = GameData.weaponLevel(this, 39) * 5;
      int flat = GameData.weaponLevel(this, 38) * 15;
      // With weapon level 2, pct is 10 and attack 50 becomes 55; integer division drops fractions,
      // so small stats like 5 gain nothing.
      attack += attack * pct / 100;
      defense += defense * pct / 100;
      critChance += critChance * pct / 100;
      dodgeChance += dodgeChance * pct / 100 + flat;
      maxHp += maxHp * pct / 100;
      // Current HP and MP also gain pct of the new maximum on each recalcStats call, capped by the
      // clamp at the end of recalcStats.
      hp += maxHp * pct / 100;
      maxMp += maxMp * pct / 100;
      mp += maxMp * pct / 100;
    }
  }

  /**
   * For each filled slot, every bonusStats position whose code equals stat adds that slot's
   * matching column. When the list ends, the item's fixed bonus for stats 0–5 is added. For
   * example, with list {0, 4} and stat 0, the sum gains column 3 plus attackBonus.
   */
  private int sumEquipmentStat(int stat) {
    int sum = 0;
    for (int k = 0; k < equipSlots.length; k++) {
      if (equipSlots[k] != null) {
        short equipId = equipSlots[k][0];
        byte[] bonusStats = AppContext.bonusStats(GameData.equipments[equipId].kind);
        int pos = 0;
        // Leaves only through the break once pos passes the end of the list, so the fixed bonus is
        // added exactly once per slot.
        while (true) {
          if (pos >= bonusStats.length) {
            switch (stat) {
              case 0:
                sum += GameData.equipments[equipId].attackBonus;
                break;
              case 1:
                sum += GameData.equipments[equipId].defenseBonus;
                break;
              case 2:
                sum += GameData.equipments[equipId].hpBonus;
                break;
              case 3:
                sum += GameData.equipments[equipId].mpBonus;
                break;
              case 4:
                sum += GameData.equipments[equipId].critBonus;
                break;
              case 5:
                sum += GameData.equipments[equipId].dodgeBonus;
                break;
            }
            break;
          }
          if (bonusStats[pos] == stat) {
            sum += equipSlots[k][SKILL_SLOT_OFFSETS[pos]];
          }
          pos++;
        }
      }
    }
    return sum;
  }

  // In hard mode HP and attack are scaled up (experience once, in init).
  private void applyHardModeBonus() {
    if (!GameData.hardMode) {
      return;
    }
    // recalcStats clamps HP after this, and init sets HP from the scaled maxHp, so units start
    // with the hard-mode total.
    maxHp = ImageCache.percentOf(maxHp, 300);
    attack = (short) ImageCache.percentOf(attack, 120);
  }

  /**
   * Dead units show no status overlays; only statuses 2, 7, 10 and 13 have one, each drawn at
   * depth posY + 1000 like the body.
   */
  private void drawBuffs() {
    if (!isAlive()) {
      return;
    }
    for (int slot = 0; slot < buffs.length; slot++) {
      if (buffs[slot][0] != 0) {
        switch (slot) {
          case 2:
            drawMarker();
            break;
          case 7:
            drawEffect();
            break;
          case 10:
            drawCursor();
            break;
          case 13:
            drawIcon();
            break;
        }
      }
    }
  }

  private void drawMarker() {
    // The marker sits 20 pixels ahead of the unit on the side it faces, with a small random offset
    // each tick.
    ImageCache.addImage(0, 10, posX + (isLeftFacing() ? -20 : 20) - 8 + ImageCache.randomRange(0, 2) - 1, posY - 20 + 8 + ImageCache.randomRange(0, 2) - 1, (byte) 2, (byte) 0, posY + 1000);
  }

  private void drawCursor() {
    int cycle = 57;
    // The source region scrolls down one row per tick within a 57-row cycle and is 19 rows tall
    // (57 / 3); at tick 60 it starts at row 3.
    ImageCache.addImageRegion(0, 23, posX, posY - 75, 0, MainCanvas.tickCounter % cycle, 35, cycle / 3, (byte) 3, (byte) 0, posY + 1000);
  }

  private void drawIcon() {
    byte[][] cells = {{0, 0, 17, 17}, {18, 1, 15, 15}};
    // Switches between the two source cells every 5 ticks.
    ImageCache.addImageFromBytes(0, 20, posX + 12, posY - 75, cells[MainCanvas.tickCounter / 5 % 2], (byte) 4, (byte) 0, posY + 1000);
  }

  private void drawEffect() {
    ImageCache.addImage(0, 25, posX, posY - 75, (byte) 4, (byte) 0, posY + 1000);
    // The region's x steps through 0, 5, 10, 15, 20 and moves on every 5 ticks.
    ImageCache.addImageRegion(0, 26, posX, posY - 75, MainCanvas.tickCounter / 5 % 5 * 5, 0, 5, 7, (byte) 4, (byte) 0, posY + 1000);
  }

  /**
   * The shadow layer uses a fixed depth of 1000. The body's depth is raised by 10 when the acting
   * unit has the same unitType, so units sharing a type all get the raise.
   */
  public void draw() {
    if (!visible) {return;}
    int depth = posY + 1000;
    ImageCache.addImage(0, 11, posX - 18, posY - 18, (byte) 0, isLeftFacing() ? (byte) 1 : (byte) 0, 1000);
    if (BattleScene.units[BattleScene.currentUnit].unitType == unitType) {depth += 10;}
    ImageCache.addPieceEffect(4, fighterImage, GameDataLoader.fighterFrames[fighterImage], GameDataLoader.fighterRegions[fighterImage], drawX, drawY, currentFrame, facingLeft, (byte) 2, depth);
    drawBuffs();
  }

  /**
   * Must run after a frame setter and before frameIndex advances: it applies this frame's offset,
   * then takes the anchor from fighterOffsets, using column 1 when facing left, column 0
   * otherwise, and column 3 for y.
   */
  void updatePosition() {
    currentFrame = frameTable[frameIndex];
    posX += offsetX == null ? 0 : offsetX[frameIndex];
    posY += offsetY == null ? 0 : offsetY[frameIndex];
    drawX = posX - GameDataLoader.fighterOffsets[fighterImage][currentFrame][facingLeft ? 1 : 0];
    drawY = posY + GameDataLoader.fighterOffsets[fighterImage][currentFrame][3];
  }

  /**
   * Schedules the effect relative to the map scroll only on the tick when frameIndex equals frame.
   */
  void drawAt(int frame, int dx, int dy, int effectId, int facing, int depth) {
    if (frameIndex == frame) {
      EventScheduler.schedule(TileMapView.scrollX + dx, TileMapView.scrollY + dy, effectId, facing, depth);
    }
  }

  /**
   * Advances one tick. A positive waitTicks freezes the unit entirely, and every branch calls
   * updatePosition before incrementing frameIndex, so offsets apply to the frame being shown.
   */
  public void update() {
    offsetX = null;
    offsetY = null;
    if (waitTicks > 0) {
      waitTicks--;
      return;
    }
    facingLeft = isLeftFacing();
    visible = true;
    switch (state) {
      case 0:
        setIdleFrames();
        updatePosition();
        // Idle pins the unit to its home slot after updatePosition, so idle movement never builds
        // up; disabled units hold frame 0.
        posX = BattleScene.SLOT_POSITIONS[startIndex][0];
        posY = BattleScene.SLOT_POSITIONS[startIndex][1];
        if (isDisabled()) {
          frameIndex = 0;
          break;
        }
        if (++frameIndex >= frameTable.length) {
          frameIndex = 0;
        }
        break;
      case 1:
        frameTable = new byte[] {0};
        frameIndex = 0;
        updatePosition();
        break;
      case 2:
        setAttackFrames();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          setState((byte) 1);
        }
        break;
      case 3:
        setFramesG();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
        }
        break;
      case 4:
        setHurtFrames();
        updatePosition();
        // Hurt plays once and then restoreState returns to the state and frame index saved when
        // the hurt state began.
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
          restoreState();
        }
        break;
      case 5:
        setDeathFrames();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
        }
        break;
      case 6:
        // facingLeft is forced true when the target lies on the side the unit faces, right for a
        // right-facing unit and left for a left-facing one.
        if (!isLeftFacing() && targetX > posX || isLeftFacing() && targetX < posX) {
          facingLeft = true;
        }
        setDashFrames();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          // Snaps to the exact target at the end, so rounding in computeSlide never leaves the
          // unit off its spot.
          posX = targetX;
          posY = targetY;
          setState((byte) 1);
        }
        break;
      case 7:
        // The slide has three frames, so only the first three of computeSlide's four steps apply
        // before the snap to the target.
        frameTable = new byte[] {0, 0, 0};
        computeSlide();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          posX = targetX;
          posY = targetY;
          setState((byte) 0);
        }
        break;
      case 8:
        setDodgeFrames();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
        }
        break;
      case 9:
        setDodgeBackFrames();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          setState((byte) 0);
        }
        break;
      case 10:
        setEscapeFrames();
        updatePosition();
        // The escape roll happens once, on frame 4: at 70 percent it ends the battle, otherwise it
        // shows the failure popup and the unit returns to idle.
        if (frameIndex == 4) {
          if (ImageCache.percentChance(70)) {
            BattleScene.battleOver = true;
          } else {
            MainCanvas.showPopup(new String[] {"逃跑失败！"});
          }
        }
        if (++frameIndex >= frameTable.length) {
          setState((byte) 0);
        }
        break;
      case 11:
        setIdleFrames();
        updatePosition();
        posX = BattleScene.SLOT_POSITIONS[startIndex][0];
        posY = BattleScene.SLOT_POSITIONS[startIndex][1];
        // Finishes after one frame: statuses tick down, action fields reset, all units unpause,
        // the unit goes idle, the action is counted and the owner is released.
        if (++frameIndex >= 1) {
          tickBuffs();
          reset();
          BattleScene.unpauseAll();
          setState((byte) 0);
          actionCount++;
          releaseOwner();
        }
        break;
      case 12:
        setFramesG();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
        }
        break;
      case 13:
        setFramesD();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          setState((byte) 1);
        }
        break;
      case 14:
        setFramesC();
        updatePosition();
        if (++frameIndex >= frameTable.length) {
          frameIndex = frameTable.length - 1;
        }
        break;
      default:
        break;
    }
  }

  private void setFramesA() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {15, 15, 15, 15, 16, 16, 16, 16, 17, 17, 17, 17, 16, 16, 16, 16};
      break;
    case 1:
      frameTable = new byte[] {11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 12, 12, 12, 12};
      break;
    case 2:
      frameTable = new byte[] {14, 14, 14, 14, 15, 15, 15, 15, 16, 16, 16, 16, 15, 15, 15, 15};
      break;
    }
    negateOffsets();
  }

  private void setEscapeFrames() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {8, 9, 10, 0, 0, 0, 0};
      offsetX = new short[] {21, 2, 1, 0, 0, 0, 0};
      break;
    }
    negateOffsets();
  }

  // Mirrors horizontal offsets for units facing left.
  private void negateOffsets() {
    // Flips the arrays in place; every setter allocates fresh arrays each tick, so the sign is
    // never flipped twice.
    if (offsetX != null && isLeftFacing()) {
      for (int i = 0; i < offsetX.length; i++) {
        offsetX[i] = (short) (offsetX[i] * -1);
      }
    } else {
      return;
    }
  }

  private void setFramesC() {
    switch (fighterImage) {
    case 0:
    case 1:
    case 2:
      frameTable = new byte[29];
      break;
    }
  }

  private void setFramesD() {
    switch (fighterImage) {
    case 0:
    case 1:
    case 2:
      frameTable = new byte[21];
      offsetX = new short[] {0, 0, 0, 1, 1, 0, -6, -10, 0, 1, 1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0};
      break;
    }
  }

  /**
   * The forward steps total 24 pixels and setDodgeBackFrames totals −24, so a dodge followed by
   * its return ends where it started, on either facing.
   */
  private void setDodgeFrames() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {8, 9, 10, 0};
      break;
    case 18:
      frameTable = new byte[] {12, 13, 14, 0};
      break;
    default:
      frameTable = new byte[] {0, 0, 0, 0};
      break;
    }
    offsetX = new short[] {21, 2, 1, 0};
    negateOffsets();
  }

  private void setDodgeBackFrames() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {8, 9, 10, 0};
      break;
    case 18:
      frameTable = new byte[] {12, 13, 14, 0};
      break;
    default:
      frameTable = new byte[] {0, 0, 0, 0};
      break;
    }
    offsetX = new short[] {-21, -2, -1, 0};
    negateOffsets();
  }

  private void setFramesG() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {11, 11, 11, 12, 12, 13, 13, 14, 14};
      break;
    case 1:
      frameTable = new byte[] {7, 7, 7, 8, 8, 9, 9, 10, 10};
      break;
    case 2:
      frameTable = new byte[] {11, 11, 11, 12, 12, 12, 13, 13, 13};
      break;
    case 18:
      frameTable = new byte[] {3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
      break;
    default:
      frameTable = new byte[] {0};
      break;
    }
  }

  private void setIdleFrames() {
    switch (fighterImage) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 9:
    case 10:
      frameTable = new byte[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
      break;
    default:
      frameTable = new byte[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
      break;
    }
  }

  /**
   * The slide offsets already carry the sign of the distance, so dashes skip negateOffsets;
   * four-frame tables use all four steps, while three-frame tables drop the final zero step.
   */
  private void setDashFrames() {
    switch (fighterImage) {
    case 0:
    case 1:
    case 2:
      frameTable = new byte[] {3, 3, 3, 3};
      break;
    case 18:
      frameTable = new byte[] {3, 3, 3};
      break;
    default:
      frameTable = new byte[] {0, 0, 0};
      break;
    }
    computeSlide();
  }

  private void setAttackFrames() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {3, 3, 4, 4, 5, 5, 6, 7, 7, 0};
      // The steps total zero (−18 then +18), so the attack ends where it began; image 2's table
      // below also totals zero (−43 then +43).
      offsetX = new short[] {0, 0, 0, 0, 0, -4, -4, -6, -4, 18};
      break;
    case 1:
      frameTable = new byte[] {4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 0};
      offsetX = new short[] {-8, -4, -4, -4, -2, 0, 0, 0, 0, 0, 0, 0};
      offsetY = new short[] {-4, -4, 3, 3, 2, 0, 0, 0, 0, 0, 0, 0};
      break;
    case 2:
      frameTable = new byte[] {4, 4, 4, 4, 5, 6, 7, 8, 9, 10, 10, 10, 0};
      offsetX = new short[] {-30, 0, 0, 0, -1, -1, -1, -1, -1, -4, -4, 0, 43};
      break;
    case 18:
      frameTable = new byte[] {7, 3, 8, 8, 9, 9, 10, 10, 11, 11};
      offsetX = new short[] {0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1};
      break;
    default:
      frameTable = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
      offsetX = new short[] {-2, 0, -1, 0, 2, 0, 1, 0};
      break;
    }
    negateOffsets();
  }

  private void setHurtFrames() {
    switch (fighterImage) {
    default:
      frameTable = new byte[6];
      offsetX = new short[] {0, 7, -2, 6, 0, -7, -4};
      break;
    }
    negateOffsets();
  }

  /**
   * Images 0–2 hold one fallen frame. On the default branch, update sets visible back to true each
   * tick, but on the last of 11 frames this sets it false again before draw, so the unit stays
   * hidden while state 5 holds that frame.
   */
  private void setDeathFrames() {
    switch (fighterImage) {
    case 0:
      frameTable = new byte[] {18};
      break;
    case 1:
      frameTable = new byte[] {14};
      break;
    case 2:
      frameTable = new byte[] {17};
      break;
    default:
      frameTable = new byte[11];
      targetX = (byte) ImageCache.randomRange(10, 12);
      targetY = (byte) (ImageCache.randomUpTo(10) * (ImageCache.randomUpTo(1) == 0 ? -1 : 1));
      offsetX = new short[] {-5, 5, -5, 5, -15, 5, 0, 0, 0, -30, -30, -30};
      if (frameIndex == frameTable.length - 1) {
        visible = false;
      }
      break;
    }
  }

  // Splits the distance to the target into per-frame steps.
  void computeSlide() {
    // If both deltas are zero, nothing is set and the offsets update cleared stay null, so there
    // is no movement.
    int dx = targetX - startX;
    int dy = targetY - startY;
    if (dx == 0 && dy == 0) {
      return;
    } else {
      // The steps always add up to dx: 50 gives 44, 4, 2, 0, and dx 0 gives 6, −4, −2, which sums
      // to zero.
      short firstX = (short) (dx > 0 ? dx - 6 : dx + 6);
      short secondX = (short) (dx > 0 ? 4 : -4);
      short thirdX = (short) (dx > 0 ? 2 : -2);
      short thirdY, secondY, firstY;
      // Vertical distances from −7 to 7 give dy / 8 == 0 and no vertical steps; otherwise 20
      // splits into 16, 3, 1. The final snap to the target covers the skipped part.
      if (dy == 0 || dy / 8 == 0) {
        thirdY = 0;
        secondY = 0;
        firstY = 0;
      } else {
        firstY = (short) (dy > 0 ? dy - 4 : dy + 4);
        secondY = (short) (dy > 0 ? 3 : -3);
        thirdY = (short) (dy > 0 ? 1 : -1);
      }
      offsetX = new short[] {firstX, secondX, thirdX, 0};
      offsetY = new short[] {firstY, secondY, thirdY, 0};
    }
  }

  /**
   * Records the current position as the start for computeSlide; all four values are cut to short.
   */
  void setTarget(int tx, int ty) {
    startX = (short) posX;
    startY = (short) posY;
    targetX = (short) tx;
    targetY = (short) ty;
  }

  /**
   * Saves the previous state only on a real change, so entering the same state again restarts its
   * animation but keeps the older saved state. Going from idle to hurt saves idle and its frame.
   */
  public void setState(byte state) {
    if (this.state != state) {
      savedState = this.state;
      savedFrameIndex = frameIndex;
    }
    frameIndex = 0;
    this.state = state;
  }

  /**
   * Leaves the saved values in place, so calling it again returns to the same state.
   */
  public void restoreState() {
    frameIndex = savedFrameIndex;
    state = savedState;
  }

  /**
   * Refills HP and MP to their maxima.
   */
  public void saveStats() {
    hp = maxHp;
    mp = maxMp;
  }

  /**
   * talentPoints moves by the level difference, so going from level 5 to 7 adds 2. Stats are
   * rebuilt and then fully refilled.
   */
  public void changeLevel(int newLevel) {
    talentPoints += (short) (newLevel - level);
    level = (byte) newLevel;
    recalcStats();
    saveStats();
  }

  // Runs the script commands scheduled for the current step.
  void runScript() {
    // Rows run when column 1 equals scriptStep, in grid order, and several commands can share one
    // step. A dead actor only runs command 23, so it can still end its action.
    if (script == null || !active || paused) {return;}
    if (waitTicks > 0) {
      waitTicks--;
    } else {
      if (scriptStep == 0) {
        BattleScene.pauseOthers(this);
      }
      // Marking all targets hit and rolling the crit before the step-3 rows lets commands on that
      // step, such as dodge rolls or damage, see fresh flags.
      if (scriptStep == 3 && targets != null) {
        for (int t = 0; t < targets.length; t++) {
          targets[t].hitFlag = true;
        }
        waitTicks = 0;
        critFlag = rollCrit();
      }
      for (int row = 0; row < script.rawGrid.length; row++) {
        short cmd = script.rawGrid[row][0];
        if (script.rawGrid[row][1] == scriptStep && (isAlive() || cmd == 23)) {
          switch (cmd) {
          case 0:
            setState((byte) script.rawGrid[row][2]);
            break;
          case 1:
            byte newState = (byte) script.rawGrid[row][2];
            for (int ti = 0; ti < targets.length; ti++) {
              targets[ti].setState(newState);
            }
            break;
          case 2:
            // Moves next to the first target, with the x offset mirrored for left-facing units.
            setTarget(targets[0].posX + script.rawGrid[row][2] * (isLeftFacing() ? -1 : 1), targets[0].posY + script.rawGrid[row][3]);
            break;
          case 3:
            setTarget(BattleScene.SLOT_POSITIONS[startIndex][0], BattleScene.SLOT_POSITIONS[startIndex][1]);
            break;
          case 4:
            short slot = script.rawGrid[row][2];
            // Left-facing units swap party slots 0 and 2 and keep slot 1, mirroring the formation.
            if (isLeftFacing() && slot != 1) {
              slot = (slot == 0 ? (short) 2 : (short) 0);
            }
            setTarget(BattleScene.PARTY_POSITIONS[slot][0] + script.rawGrid[row][3] * (isLeftFacing() ? -1 : 1), BattleScene.PARTY_POSITIONS[slot][1] + script.rawGrid[row][4]);
            break;
          case 5:
          case 8:
            short sprite = script.rawGrid[row][2];
            int px = posX + script.rawGrid[row][3] * (isLeftFacing() ? -1 : 1);
            int py = posY + script.rawGrid[row][4];
            short flipFlag = script.rawGrid[row][5];
            if (isLeftFacing()) {flipFlag = (flipFlag == 0 ? (short) 1 : (short) 0);}
            short layerOffset = TileMapView.layerFor(script.rawGrid[row][6]);
            // Commands 5, 6 and 7 schedule their effect at once, while 8, 9 and 10 use
            // queueDelayed; all else is shared.
            if (cmd == 5) {
              EventScheduler.schedule(px, py, sprite, flipFlag, posY + layerOffset);
            } else {
              EventScheduler.queueDelayed(px, py, sprite, flipFlag, posY + layerOffset);
            }
            break;
          case 6:
          case 9:
            for (int ti = 0; ti < targets.length; ti++) {
              // A zero in column 2 plays the effect on every target; any other value limits it to
              // targets still hit.
              if ((byte) script.rawGrid[row][2] == 0 || targets[ti].hitFlag) {
                sprite = script.rawGrid[row][3];
                px = targets[ti].posX + script.rawGrid[row][4] * (isLeftFacing() ? -1 : 1);
                py = targets[ti].posY + script.rawGrid[row][5];
                flipFlag = script.rawGrid[row][6];
                // The flip is inverted when the target faces right, which is the opposite test to
                // the actor-based effects.
                if (!targets[ti].isLeftFacing()) {flipFlag = (flipFlag == 0 ? (short) 1 : (short) 0);}
                layerOffset = TileMapView.layerFor(script.rawGrid[row][7]);
                if (cmd == 6) {
                  EventScheduler.schedule(px, py, sprite, flipFlag, targets[ti].posY + layerOffset);
                } else {
                  EventScheduler.queueDelayed(px, py, sprite, flipFlag, targets[ti].posY + layerOffset);
                }
              }
            }
            break;
          case 7:
          case 10:
            sprite = script.rawGrid[row][2];
            slot = script.rawGrid[row][3];
            if (isLeftFacing() && slot != 1) {
              slot = (slot == 0 ? (byte) 2 : (byte) 0);
            }
            px = BattleScene.PARTY_POSITIONS[slot][0] + script.rawGrid[row][4] * (isLeftFacing() ? -1 : 1);
            py = BattleScene.PARTY_POSITIONS[slot][1] + script.rawGrid[row][5];
            flipFlag = script.rawGrid[row][6];
            if (isLeftFacing()) {flipFlag = (flipFlag == 0 ? (short) 1 : (short) 0);}
            layerOffset = TileMapView.layerFor(script.rawGrid[row][7]);
            if (cmd == 7) {
              EventScheduler.schedule(px, py, sprite, flipFlag, py + layerOffset);
            } else {
              EventScheduler.queueDelayed(px, py, sprite, flipFlag, py + layerOffset);
            }
            break;
          case 11:
            short power = script.rawGrid[row][2];
            byte killFlag = (byte) script.rawGrid[row][3];
            // Effect kind 3 heals by percent, kinds 4–6 restore by the script's percent and flat
            // values, and any other kind deals damage, which is lethal only when column 3 is 1.
            switch (script.effectKind) {
            case 3:
              heal(power);
              break;
            case 4:
            case 5:
            case 6:
              applyHealEffect(script.effectKind);
              break;
            default:
              applyDamage(power, killFlag == 1);
              break;
            }
            break;
          case 12:
            rollDodges();
            break;
          case 13:
            restoreDodgers();
            break;
          case 16:
            for (int ti = 0; ti < targets.length; ti++) {
              if (targets[ti].canApplyBuff(script.statusId, script.statusChance, script.statusValue)) {
                System.out.println("buffType == " + script.statusId);
                System.out.println("buffVaule == " + script.statusValue);
                targets[ti].setBuff(script.statusId, script.statusValue, script.statusTurns);
              }
            }
            break;
          case 17:
            for (int ti = 0; ti < targets.length; ti++) {
              targets[ti].applyBuffById(script.cureStatus);
            }
            break;
          case 18:
            // Sets a delay; the step still advances now, so a value of 5 makes the next five calls
            // only count down before the next step runs.
            waitTicks = (byte) script.rawGrid[row][2];
            break;
          case 19:
            setState((byte) 10);
            break;
          case 20:
            BattleScene.backgroundMode = (byte) script.rawGrid[row][2];
            break;
          case 21:
            // Columns 3 and 2 are passed to startFlash in that order.
            GameData.startFlash(script.rawGrid[row][3], script.rawGrid[row][2]);
            break;
          case 22:
            GameData.shakeTimer = script.rawGrid[row][2];
            GameData.shakeAmount = script.rawGrid[row][3];
            break;
          case 23:
            onScriptEnd();
            break;
          default:
            break;
          }
        }
      }
      scriptStep++;
    }
  }

  /**
   * Counts down each positive status by one; a slot that reaches zero is replaced with a fresh {0,
   * 0}, clearing its value too. Negative counts are left as they are and still count as active.
   */
  void tickBuffs() {
    for (int slot = 0; slot < buffs.length; slot++) {
      if (buffs[slot][0] > 0) {
        buffs[slot][0]--;
      }
      if (buffs[slot][0] == 0) {
        buffs[slot] = new short[2];
      }
    }
  }

  /**
   * Id 1 returns the unit to idle without clearing slot 1, id 15 clears the group of slots 2, 5, 7
   * and 9–14, and any other id clears just that slot, so it must be within 0–16.
   */
  void applyBuffById(int id) {
    switch (id) {
    case 1:
      setState((byte) 0);
      break;
    case 15:
      buffs[2] = new short[2];
      buffs[5] = new short[2];
      buffs[7] = new short[2];
      buffs[9] = new short[2];
      buffs[10] = new short[2];
      buffs[11] = new short[2];
      buffs[12] = new short[2];
      buffs[13] = new short[2];
      buffs[14] = new short[2];
      break;
    default:
      buffs[id] = new short[2];
    }
  }

  private boolean canApplyBuff(int buffId, int chance, int limit) {
    // A stronger existing status is kept: with value 10 active, a new value of 8 is refused while
    // 10 or more is allowed. The chance is rolled only for hit, living targets.
    if (hitFlag && isAlive() && ImageCache.percentChance(chance) && (!hasBuff(buffId) || buffs[buffId][1] <= limit)) {
      return true;
    }
    return false;
  }

  private void setBuff(int buffId, int value, int turns) {
    buffs[buffId][0] = (short) turns;
    buffs[buffId][1] = (short) value;
  }

  /**
   * Three endings. With endFlag set, the turn passes to targets[0] without counting the action or
   * releasing the owner. A living actor goes to state 11 to walk home and clean up. A dead actor
   * does the same cleanup at once.
   */
  void onScriptEnd() {
    if (endFlag) {
      endFlag = false;
      BattleScene.pause(this);
      BattleScene.unpause(targets[0]);
      targets = null;
      actedFlag = false;
      active = false;
      scriptStep = 0;
    } else if (isAlive()) {
      setState((byte) 11);
    } else {
      reset();
      BattleScene.unpauseAll();
      actionCount++;
      releaseOwner();
    }
  }

  void reset() {
    active = false;
    actedFlag = false;
    endFlag = false;
    targets = null;
    turnCount = 0;
    scriptStep = 0;
    paused = false;
  }

  /**
   * Each missed target gets float text and the dodge state 8, which restoreDodgers later turns
   * into the return step, state 9.
   */
  private void rollDodges() {
    for (int i = 0; i < targets.length; i++) {
      targets[i].hitFlag = rollHit(targets[i]);
      if (targets[i].hitFlag == false) {
        BattleScene.addFloatText(1, 5, targets[i].posX, targets[i].posY, targets[i].posY + 2000);
        targets[i].setState((byte) 8);
      }
    }
  }

  private void restoreDodgers() {
    for (int i = 0; i < targets.length; i++) {
      if (targets[i].state == 8) {
        targets[i].setState((byte) 9);
      }
    }
  }

  /**
   * Disabled targets are always hit; otherwise the target dodges with its dodgeChance percent.
   */
  boolean rollHit(BattleUnit target) {
    if (target.isDisabled()) {
      return true;
    }
    return !ImageCache.percentChance(target.dodgeChance);
  }

  /**
   * Only hit targets are affected. Damage is at least 1 after power scaling, HP stops at 0, and
   * status slot 11 ends on any hit. A target at 0 HP from a non-lethal hit enters hurt state 4,
   * not death.
   */
  private void applyDamage(int power, boolean lethal) {
    for (int t = 0; t < targets.length; t++) {
      if (targets[t].hitFlag) {
        targets[t].damageDealt = BattleScene.computeDamage(this, targets[t], script);
        targets[t].damageDealt = Math.max(1, ImageCache.percentOf(targets[t].damageDealt, power));
        BattleScene.addFloatText(targets[t].damageDealt, critFlag ? 2 : 0, targets[t].posX, targets[t].posY, targets[t].posY + 2000);
        targets[t].hp -= targets[t].damageDealt;
        targets[t].hp = Math.max(0, targets[t].hp);
        targets[t].clearBuffSlot();
        if (critFlag) {
          GameData.startFlash(6, 6);
        }
        if (lethal && !targets[t].isAlive()) {
          targets[t].setState((byte) 5);
        } else {
          targets[t].setState((byte) 4);
        }
      }
    }
  }

  /**
   * Heals every target whatever its hit flag, capped at maxHp, and leaves the target's state
   * unchanged.
   */
  private void heal(int percent) {
    for (int t = 0; t < targets.length; t++) {
      targets[t].damageDealt = BattleScene.damageFor(targets[t], script);
      targets[t].damageDealt = ImageCache.percentOf(targets[t].damageDealt, percent);
      BattleScene.addFloatText(targets[t].damageDealt, 1, targets[t].posX, targets[t].posY, targets[t].posY + 2000);
      targets[t].hp += targets[t].damageDealt;
      targets[t].hp = Math.min(targets[t].maxHp, targets[t].hp);
    }
  }

  private void applyHealEffect(byte kind) {
    switch (kind) {
    case 4:
      for (int t = 0; t < targets.length; t++) {
        int amount = ImageCache.percentOf(targets[t].maxHp, script.powerPercent) + script.powerFlat;
        System.out.println("SF_HPHEAL == " + amount);
        targets[t].damageDealt = amount;
        BattleScene.addFloatText(targets[t].damageDealt, 1, targets[t].posX, targets[t].posY, targets[t].posY + 2000);
        targets[t].hp += targets[t].damageDealt;
        targets[t].hp = Math.min(targets[t].maxHp, targets[t].hp);
        if (targets[t].state == 5) {
          // A downed target is revived by writing state directly, bypassing setState, so
          // savedState and frameIndex are kept.
          targets[t].state = 0;
        }
      }
      break;
    case 5:
      for (int t = 0; t < targets.length; t++) {
        int amount = ImageCache.percentOf(targets[t].maxMp, script.mpPowerPercent) + script.mpPowerFlat;
        System.out.println("SF_MPHEAL == " + amount);
        targets[t].damageDealt = amount;
        BattleScene.addFloatText(targets[t].damageDealt, 6, targets[t].posX, targets[t].posY, targets[t].posY + 2000);
        targets[t].mp += targets[t].damageDealt;
        targets[t].mp = (short) Math.min(targets[t].maxMp, targets[t].mp);
      }
      break;
    case 6:
      for (int t = 0; t < targets.length; t++) {
        int amount = ImageCache.percentOf(targets[t].maxHp, script.powerPercent) + script.powerFlat;
        int mpAmount = ImageCache.percentOf(targets[t].maxMp, script.mpPowerPercent) + script.mpPowerFlat;
        System.out.println("SF_ALLHEAL" + amount + "  SF_ALLHEAL == " + mpAmount);
        // damageDealt records only the HP amount; the MP amount is shown but not stored.
        targets[t].damageDealt = amount;
        BattleScene.addFloatText(amount, 1, targets[t].posX, targets[t].posY, targets[t].posY + 2000);
        BattleScene.addFloatText(mpAmount, 6, targets[t].posX + 10, targets[t].posY - 15, targets[t].posY + 2000);
        targets[t].hp += targets[t].damageDealt;
        targets[t].hp = Math.min(targets[t].maxHp, targets[t].hp);
        targets[t].mp += mpAmount;
        targets[t].mp = (short) Math.min(targets[t].maxMp, targets[t].mp);
      }
      break;
    }
  }

  boolean isAlive() {
    return hp > 0;
  }

  /**
   * Returns false at the first target with hitFlag cleared; an empty array gives true.
   */
  private boolean allReady() {
    for (int i = 0; i < targets.length; i++) {
      if (!targets[i].hitFlag) {
        return false;
      }
    }
    return true;
  }

  /**
   * An empty array gives false.
   */
  private boolean anyAlive() {
    for (int i = 0; i < targets.length; i++) {
      if (targets[i].isAlive()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Needs a non-null, non-empty skillList, which loadSkillIds leaves null for types without
   * skills.
   */
  int getFirstSkillId() {
    return skillList[0][0];
  }

  private boolean rollCrit() {
    return ImageCache.percentChance(critChance);
  }

  boolean isLeftFacing() {
    return controlType == 1;
  }

  boolean hasBuff(int buffId) {
    return buffs[buffId][0] != 0;
  }

  /**
   * Statuses 1, 10, 11 and 12 disable a unit, making it hold idle frame 0 and unable to dodge.
   */
  boolean isDisabled() {
    return hasBuff(1) || hasBuff(10) || hasBuff(12) || hasBuff(11);
  }

  void clearBuffSlot() {
    buffs[11] = new short[2];
  }

  public void setOwner(ScriptRunner runner, short slot) {
    owner = runner;
    ownerSlot = slot;
  }

  /**
   * Clearing owner after the call means finishStep runs at most once for each setOwner.
   */
  public void releaseOwner() {
    if (owner == null) {return;}
    owner.finishStep(ownerSlot);
    owner = null;
  }

  /**
   * The tier follows the weapon id in slot 0: 5, 6 and 7 give tiers 1–3 and anything else gives 0,
   * including both starting weapons 0 and 8.
   */
  public byte getClassTier() {
    if (equipSlots == null || equipSlots[0] == null) {return TIER_ZERO;}
    byte weaponId = (byte) equipSlots[0][0];
    if (weaponId == 5) {return TIER_ONE;}
    if (weaponId == 6) {return TIER_TWO;}
    if (weaponId == 7) {return TIER_THREE;}
    return TIER_ZERO;
  }

  /**
   * Each of types 0–2 takes 15 consecutive talents, so type 1 gets GameData.talents 15 to 29; the
   * entries are shared references, not copies.
   */
  public void assignTalents() {
    if (unitType >= 3 || controlType == 1) {return;}
    talentList = new Talent[15];
    int index = 0;
    for (int i = unitType * 15; i < (unitType + 1) * 15; i++) {
      talentList[index] = GameData.talents[i];
      index++;
    }
  }

  /**
   * Needs assignTalents first; it gathers the skill definitions of kind-15 talents with a level
   * above zero, for applyTalents to find by monsterId.
   */
  public void loadLearnedSkills() {
    if (unitType >= 3 || controlType == 1) {return;}
    Vector learned = new Vector();
    for (int i = 0; i < talentList.length; i++) {
      if (talentList[i].kind == 15 && talentList[i].level > 0) {
        learned.addElement(GameData.skillDefs[talentList[i].relatedSkill]);
      }
    }
    learnedSkills = new Monster[learned.size()];
    learned.copyInto(learnedSkills);
  }
}
