/**
 * Models one character on a tile map: its position, facing, queued action, animation frame and the
 * script callback that waits for it. Each update() handles the blink timer, then progress along a
 * walk or path, then updateMovement(), then the AI step; draw() later queues images at the
 * drawX/drawY that updateMovement() computed. Movement works on two levels: moveBy() claims a
 * whole tile (tileX/tileY) after a collision check, and posX/posY then creep toward it by
 * stepSize. Queued actions and turns are committed only when posX == tileX and posY == tileY + 1.
 * Static countdown timers drive player 0's flight and teleport sequences.
 */
public class Player {

  public static final byte KEY_RIGHT = -4;
  GameData game;
  int moveSpeed;
  int speed;
  int baseSpeed;
  /**
   * Pixels moved per step, recomputed every update as tileWidth / speed.
   */
  int stepSize;
  int facing;
  /**
   * Sprite facing applied at the next tile boundary; facing itself selects frame groups, while
   * curFacing sets the direction of motion.
   */
  int nextFacing;
  short width = 16;
  short height = 16;
  /**
   * Unit step direction (-1, 0 or 1 per axis) derived from curFacing while walking.
   */
  int dx = 0;
  int dy = 0;
  byte action;
  /**
   * Requested action; updateMovement copies it into action only at a tile boundary, resetting
   * animTick and frameDelay.
   */
  byte nextAction;
  byte frameIndex;
  int animTick;
  byte aiMode;
  boolean flip;
  int slot;
  String label;
  short spriteType;
  boolean visible = true;
  int drawMode;
  /**
   * Updates left before animTick advances; loadFrameData reloads it only once it reaches zero or
   * below.
   */
  byte frameDelay = 0;
  byte mirror;
  /**
   * Pixel targets as {x, y} pairs, consumed by followPath or looped by the patrol AI.
   */
  short[][] path;
  /**
   * While positive, counts down once per update and fires the callback on reaching zero.
   * blinkPeriod must be nonzero then, because it divides waitTimer. With blinkPeriod 3, waitTimer
   * 2 and 1 give an even quotient, so visibility toggles on those two updates.
   */
  short waitTimer;
  short blinkPeriod;
  public static final byte STATE_STOP = -1;
  public static final byte STATE_WALK_AUTO = -2;
  public static final byte DIR_UP = 0;
  public static final byte DIR_RIGHT = 1;
  public static final byte DIR_DOWN = 2;
  public static final byte DIR_LEFT = 3;
  public static final byte POSE_WALK = 4;
  public static final byte POSE_RUN = 5;
  public static final byte POSE_JUMP = 6;
  public static final byte POSE_SIT = 7;
  public static final byte POSE_HURT = 8;
  public static final byte POSE_FALL = 9;
  public static final byte POSE_SPIN = 10;
  public static final byte POSE_WAVE = 0xb;
  public static final byte POSE_PUSH = 0xc;
  public static final byte POSE_CLIMB = 0xd;
  public static final byte POSE_ATTACK = 0xe;
  public static final byte POSE_DEFEND = 0xf;
  public static final byte FRAME_GROUP_0 = 0;
  public static final byte FRAME_GROUP_1 = 1;
  public static final byte FRAME_GROUP_2 = 2;
  public static final byte FRAME_GROUP_3 = 3;
  public static final byte FRAME_GROUP_4 = 4;
  public static final byte FRAME_GROUP_5 = 5;
  public static final byte FRAME_GROUP_6 = 6;
  public static final byte FACE_UP = 0;
  public static final byte FACE_RIGHT = 1;
  public static final byte FACE_DOWN = 2;
  public static final byte FACE_LEFT = 3;
  static final int FIRST_LAYER = 1;
  int level;
  static boolean needsPurchase;
  /**
   * Positive values count a takeoff down from 20 and negative values count a landing up from -20;
   * zero means idle.
   */
  static int flightTimer = 0;
  static int teleportTimer = 0;
  boolean waiting;
  boolean followingPath;
  boolean atTarget;
  private int frameCount;
  private boolean paused;
  int tileX;
  int tileY;
  boolean toggle;
  byte idleTimer;
  byte pathIndex;
  int posX;
  int posY;
  /**
   * When set, draw depth is 2000 - spriteType instead of following posY.
   */
  static boolean reverseOrder = false;
  int animId;
  int animFrame;
  byte spare;
  byte[][] spriteRectA = { { 0, 0, 21, 19 }, { 21, 0, 21, 19 }, { 42, 0, 21, 19 } };
  byte[][] spriteRectB = { { 0, 0, 33, 64 }, { 33, 0, 33, 64 }, { 66, 0, 33, 64 } };
  byte[][] spriteRectC = { { 0, 0, 48, 32 }, { 0, 32, 48, 32 }, { 0, 64, 48, 32 } };
  /**
   * Rows indexed by animId; each entry is a frame index passed to addPieceEffect by drawAnimFrame.
   * Frames advance every second tick, so a ten-entry row lasts about twenty ticks.
   */
  static byte[][] ANIM_SEQUENCES = { { 0, 1, 2, 3, 17, 18, 17, 18, 17, 18 },
      { 0, 1, 2, 3, 21, 22, 21, 22, 21, 22 }, { 0, 1, 2, 3, 6, 7, 6, 7, 6, 7 },
      { 0, 1, 2, 3, 8, 9, 8, 9, 8, 9 }, { 0, 1, 2, 3, 10, 11, 12, 13, 14 },
      { 0, 1, 2, 3, 15, 15, 16, 15, 16, 15, 16 }, { 0, 1, 2, 3, 19, 20, 19, 20, 19, 20 },
      { 0, 1, 2, 3, 34, 35, 36, 35, 36, 35, 36 }, { 0, 1, 2, 3, 28, 29, 30, 31, 32, 33 },
      { 0, 1, 2, 3, 37, 37, 38, 38, 39, 39 }, { 0, 1, 2, 3, 26, 27, 26, 27, 26, 27 },
      { 0, 1, 2, 3, 40, 41, 40, 41, 40, 41 }, { 0, 1, 2, 3, 4, 5, 4, 5, 4, 5 },
      { 0, 1, 2, 3, 23, 24, 25, 23, 24, 25 }, { 0, 1, 2, 0, 1, 2, 0, 1, 2 },
      { 3, 4, 5, 3, 4, 5, 3, 4, 5 } };
  /**
   * Index into GameData.tasks for the overhead mark; -1 or any out-of-range value draws nothing.
   */
  int taskIndex;
  int ownerSlot;
  int ownerId;
  boolean showHint;
  byte hintFrame;
  boolean moved;
  private static final byte DEFAULT_STATE = 1;
  /**
   * Direction from the last key. It is resolved through chooseDirection only at the next tile
   * boundary, and only for the active player.
   */
  byte facingCommand;
  ScriptRunner callback;
  short callbackArg;
  /**
   * Tiles still to claim in a startWalk; the arrival check needs it at zero.
   */
  int waitSteps;
  boolean walkingToTarget;
  /**
   * Set by requestAction and setDelay. It blocks key input, and the callback fires when the looped
   * animation or the delay ends.
   */
  boolean interrupted;
  int delayCounter;
  /**
   * setSpeedLevel picks baseSpeed from this table. A larger entry means smaller steps, and posX
   * lands exactly on the tile target only when tileWidth is a multiple of the chosen value.
   */
  static byte[] SPEED_TABLE = { 16, 8, 4, 2, 1 };
  /**
   * Becomes frameDelay for the walking groups 3 to 5, so a larger value spends more updates on
   * each step and frame.
   */
  static byte[] SPEED_LEVELS = { 5, 4, 3, 2, 1 };

  /**
   * Starts at level 0 with animation, task and owner set to -1. The slot is narrowed to byte, so
   * values above 127 wrap.
   */
  public Player(GameData game, int slot) {
    this.level = 0;
    this.toggle = true;
    this.animId = -1;
    this.taskIndex = -1;
    this.ownerId = -1;
    this.ownerSlot = -1;
    this.slot = (byte) slot;
    this.game = game;
  }

  /**
   * Each config entry is a key resolved through the Config lookups against GameState tables. Entry
   * 5 yields a record of sprite, x, y, width, height and facing. For example, y 100 with height 32
   * gives posY 84, and sprite type 24 is shifted 32 pixels left. The action is reset to stop with
   * speeds 4, 4 and 1.
   */
  public void applyConfig(short[] config) {
    label = Config.lookupString(config[0], GameState.strings);
    visible = Config.lookupBool(config[1], GameState.strings);
    aiMode = (byte) Config.lookupInt(config[2], GameState.strings, GameState.numbers);
    flip = Config.lookupBool(config[3], GameState.strings);
    drawMode = Config.lookupInt(config[4], GameState.strings, GameState.numbers);

    short[] fields = Config.lookupShorts(config[5], GameState.shortTable);
    spriteType = fields[0];
    posX = fields[1] - (spriteType == 24 ? 32 : 0);
    posY = fields[2] - fields[4] + 16;
    width = fields[3];
    height = fields[4];
    short startFacing = fields[5];
    targetFacing = startFacing;
    curFacing = startFacing;
    facing = startFacing;
    nextFacing = startFacing;
    // Aligns the tile target with the new pixel position, so the first update sees atTarget and
    // can commit actions.
    syncTile();
    action = -1;
    nextAction = -1;
    animTick = 0;
    frameDelay = 0;
    pathIndex = 0;
    path = null;
    speed = 4;
    baseSpeed = 4;
    moveSpeed = 1;
  }

  /**
   * tileY sits one below posY, which is why arrival checks compare posY with tileY + 1.
   */
  public void syncTile() {
    tileX = posX;
    tileY = posY - 1;
  }

  /**
   * Returns a fresh array on every call.
   */
  public static byte[] getStartFrames() {
    return new byte[] { 0, 21 };
  }

  /**
   * Ignored during any scripted movement. Direction keys only queue a walk and store
   * facingCommand; the turn itself waits for the next tile boundary in updateMovement.
   */
  public void handleKey(int key) {
    if (followingPath || interrupted || walkingToTarget) {
      return;
    }
    switch (key) {
      case MainCanvas.KEY_UP:
      case MainCanvas.KEY_2:
        setNextAction(STATE_WALK_AUTO);
        facingCommand = DIR_UP;
        finishInput();
        return;

      case MainCanvas.KEY_DOWN:
      case MainCanvas.KEY_8:
        setNextAction(STATE_WALK_AUTO);
        facingCommand = DIR_DOWN;
        finishInput();
        return;

      case MainCanvas.KEY_LEFT:
      case MainCanvas.KEY_4:
        setNextAction(STATE_WALK_AUTO);
        facingCommand = DIR_LEFT;
        finishInput();
        return;

      case MainCanvas.KEY_RIGHT:
      case MainCanvas.KEY_6:
        setNextAction(STATE_WALK_AUTO);
        facingCommand = DIR_RIGHT;
        finishInput();
        return;

      // Loads line-0 quests into the menu, then switches the canvas to state 87 on menu page 4.
      case MainCanvas.KEY_STAR:
        MenuScreen.questList = AssetLoader.questsOfLine(0);
        MenuScreen.fillSlotHelp();
        MenuScreen.showHint(87);
        MenuScreen.menuPage = 4;
        MainCanvas.setState((byte) 87);
        return;

      case MainCanvas.KEY_7:
        tryTeleport();
        return;

      case MainCanvas.KEY_9: {
        // Recomputed on every press from EffectPlayer's flag 3, before either branch reads it.
        needsPurchase = !EffectPlayer.isEnabled(3);
        // While flying, the same key lands. Landing is refused unless the current tile is passable
        // and free of both players and map entities.
        if (GameData.flyingMode) {
          // landing needs a free, passable tile
          if (!GameData.mapView.isPassable(tileX, tileY)
              || game.findCollision(slot, tileX, tileY, width, height) != -1
              || GameData.mapView.findEntityAt(tileX, tileY, width, height) != -1) {
            MainCanvas.showPopup(new String[] { "\u65E0\u6CD5\u964D\u843D\uFF01" });
            finishInput();
            return;
          }
          setFlying(false);
          finishInput();
          return;
        }
        // Feature flag 6 must be on. When flag 21 is also 1, takeoff further requires
        // needsPurchase; otherwise a popup appears.
        if (Config.featureFlags[6] == 1) {
          if (Config.featureFlags[21] != 1) {
            setFlying(true);
          } else if (needsPurchase) {
            setFlying(true);
          } else {
            MainCanvas.showPopup(new String[] { "\u8BF7\u5728\u5546\u57CE\u4E2D\u8D2D\u4E70\u8BE5\u529F\u80FD" });
          }
        } else {
          MainCanvas.showPopup(new String[] { "\u529F\u80FD\u5C1A\u672A\u5F00\u542F\uFF01" });
        }
        finishInput();
        return;
      }
    }
  }

  /**
   * Ignores a request already running in the same direction; a reverse request restarts the timer
   * from ±20. Disables input and queues action 0 on player 0 for the sequence.
   */
  static void setFlying(boolean flying) {
    if (flying && flightTimer > 0 || !flying && flightTimer < 0) {
      return;
    }
    if (GameState.inputEnabled) {
      GameState.inputEnabled = false;
      GameData.players[0].setNextAction(0);
    }
    flightTimer = flying ? 20 : -20;
  }

  /**
   * Each call fires the event for the current timer value, then moves the timer one step toward
   * zero. Takeoff runs 20, 10, 1 and lands in startFlying with input restored. Landing runs -20,
   * -10, -1 and ends in stopFlying. The player is hidden from step ±10 until ±1.
   */
  static void tickFlight() {
    switch (flightTimer) {
      case -20:
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 25, 0, 0, 1032);
        break;

      case -10:
        GameData.players[0].visible = false;
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 10, 39, 0, 1000);
        break;

      case -1:
        GameState.inputEnabled = true;
        GameData.players[0].visible = true;
        GameData.stopFlying();
        break;

      case 0:
        return;

      case 1:
        GameState.inputEnabled = true;
        GameData.players[0].visible = true;
        GameData.startFlying();
        break;

      case 10:
        GameData.players[0].visible = false;
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 10, 11, 0, 1000);
        break;

      case 20:
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 10, 0, 0, 1032);
        break;
    }
    if (flightTimer > 0) {
      flightTimer--;
    } else if (flightTimer < 0) {
      flightTimer++;
    }
  }

  /**
   * Does nothing while a countdown is running. When nextScene is 50 it loads snapshot 1 at once;
   * otherwise it saves snapshot 1, disables input and starts a 25-call countdown.
   */
  public static void tryTeleport() {
    if (teleportTimer > 0) {
      return;
    }
    if (Config.featureFlags[9] != 1) {
      MainCanvas.showPopup(new String[] { "\u529F\u80FD\u5C1A\u672A\u5F00\u542F\uFF01" });
    } else if (GameData.nextScene == 50) {
      ScriptRunner.loadSnapshot(1);
    } else {
      if (GameState.inputEnabled) {
        GameState.inputEnabled = false;
      }
      teleportTimer = 25;
      ScriptRunner.saveSnapshot(1);
    }
  }

  /**
   * Plays effects at 25, 20 and 8, hiding the player at 8. At 1 it restores input, places the
   * player at 224,256 facing 0 and starts script 50.
   */
  public static void tickTeleport() {
    switch (teleportTimer) {
      case 0:
        return;

      case 1:
        if (!GameState.inputEnabled) {
          GameState.inputEnabled = true;
        }
        GameData.setPlayerPos(224, 256, 0, true);
        GameData.startScript(50);
        break;

      case 8:
        GameData.players[0].visible = false;
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 10, 11, 0, 1000);
        break;

      case 20:
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 25, 30, 0, 1000);
        break;

      case 25:
        EventScheduler.schedule(GameData.players[0].posX + 7, GameData.players[0].posY - 4, 9, 0, 1000);
        break;
    }
    if (teleportTimer > 0) {
      teleportTimer--;
    }
  }

  /**
   * Clears a pending stop request; when standing still, the idle animation restarts from its first
   * frame.
   */
  public void finishInput() {
    waiting = false;
    if (action == STATE_STOP) {
      animTick = 0;
    }
  }

  /**
   * Marks an input-driven walk to stop at the next tile boundary. Ignored while input is disabled.
   */
  public void setStopRequested() {
    if (!GameState.inputEnabled) {
      return;
    }
    waiting = true;
  }

  /**
   * Uses group 0's length when the requested group is absent, and returns 0 when the sprite has no
   * motion data.
   */
  private int getFrameCount(byte group) {
    if (GameDataLoader.spriteMotions[spriteType] == null) {
      return 0;
    }
    if (GameDataLoader.spriteMotions[spriteType][group] == null) {
      return GameDataLoader.spriteMotions[spriteType][0].length;
    }
    return GameDataLoader.spriteMotions[spriteType][group].length;
  }

  /**
   * For a present group, indexes directly by animTick, relying on updateMovement to wrap animTick
   * below frameCount. A missing group falls back to animTick modulo group 0's length; type 24 then
   * reads group 2 with that index.
   */
  private byte getFrameValue(byte group, byte field) {
    if (GameDataLoader.spriteMotions[spriteType] == null) {
      return 0;
    }
    if (GameDataLoader.spriteMotions[spriteType][group] == null) {
      int index = animTick % GameDataLoader.spriteMotions[spriteType][0].length;
      if (spriteType == 24) {
        return (byte) ImageCache.getMotionValue(GameDataLoader.spriteMotions[spriteType][2][index], field);
      }
      return (byte) ImageCache.getMotionValue(GameDataLoader.spriteMotions[spriteType][0][index], field);
    }
    return (byte) ImageCache.getMotionValue(GameDataLoader.spriteMotions[spriteType][group][animTick], field);
  }

  /**
   * Field 0 gives the frame, fields 3 and 4 the x offset (4 when mirrored), field 5 the y offset
   * and field 1 the mirror flag, which is inverted for mirrored groups. Offsets are negated into
   * drawX/drawY before updateMovement adds the position. Walking groups 3 to 5 take their delay
   * from moveSpeed.
   */
  private void loadFrameData(byte group, boolean mirrored) {
    frameIndex = getFrameValue(group, (byte) 0);
    drawX += getFrameValue(group, mirrored ? (byte) 4 : (byte) 3) * -1;
    drawY += getFrameValue(group, (byte) 5) * -1;
    mirror = (byte) (mirrored ? getFrameValue(group, (byte) 1) ^ 1 : getFrameValue(group, (byte) 1));
    if (frameDelay <= 0) {
      switch (group) {
        case FRAME_GROUP_3:
        case FRAME_GROUP_4:
        case FRAME_GROUP_5:
          frameDelay = (byte) moveSpeed;
          break;

        default:
          frameDelay = getFrameValue(group, (byte) 2);
          break;
      }
    }
    frameCount = getFrameCount(group);
  }

  /**
   * The order matters: timers and arrival checks run before updateMovement commits the next
   * action, and the AI runs last.
   */
  public void update() {
    if (waitTimer > 0) {
      if (waitTimer / blinkPeriod % 2 == 0) {
        visible = !visible;
      }
      if (--waitTimer == 0) {
        fireCallback();
      }
    }

    if (walkingToTarget) {
      // Arrival needs every requested tile claimed and the pixel position settled on the last one.
      if (waitSteps == 0 && posX == tileX && posY == tileY + 1) {
        setNextAction(STATE_STOP);
        walkingToTarget = false;
        // Aligns the movement direction with the sprite facing, so a reversed walk does not leave
        // them apart.
        targetFacing = facing;
        fireCallback();
      }
    } else if (followingPath) {
      followPath();
    }

    updateMovement();
    updateAi();
  }

  /**
   * Closes the x gap before the y gap, so each leg is L-shaped. When a point is reached it
   * advances and recurses, choosing the next direction in the same update; reaching the end stops
   * the walk and fires the callback.
   */
  public void followPath() {
    short targetX = path[pathIndex][0];
    short targetY = path[pathIndex][1];

    if (posX < targetX) {
      setFacing(DIR_RIGHT);
    } else if (posX > targetX) {
      setFacing(DIR_LEFT);
    } else if (posY < targetY) {
      setFacing(DIR_DOWN);
    } else if (posY > targetY) {
      setFacing(DIR_UP);
    } else {
      if (++pathIndex >= path.length) {
        setNextAction(STATE_STOP);
        followingPath = false;
        fireCallback();
      } else {
        followPath();
      }
    }
  }

  /**
   * Draw offsets are rebuilt from zero on every call. All commits happen only at a tile boundary,
   * so a turn or action change never starts mid-tile.
   */
  public void updateMovement() {
    moveFlag = 0;
    drawX = 0;
    drawY = 0;
    atTarget = posX == tileX && posY == tileY + 1;
    if (atTarget) {
      // A stop request ends only a key-driven walk, never a path or target walk.
      if (action == STATE_WALK_AUTO && waiting && !followingPath && !walkingToTarget) {
        setNextAction(STATE_STOP);
        waiting = false;
        animTick = 0;
      }
      if (action != nextAction) {
        action = nextAction;
        frameDelay = 0;
        animTick = 0;
      }
      // The active player walks at speed 2 under input, and the command may be diverted sideways
      // by chooseDirection.
      if (GameState.inputEnabled && action == STATE_WALK_AUTO && slot == GameData.activePlayer) {
        speed = 2;
        baseSpeed = 2;
        setFacing(chooseDirection(facingCommand));
      }
      curFacing = targetFacing;
      facing = nextFacing;
      speed = baseSpeed;
    }

    // With a tile width of 16 and speed 4, stepSize is 4, so a tile takes four steps.
    stepSize = TileMapView.tileWidth / speed;
    switch (action) {
      default:
        // Any other action value is used directly as a frame group, mirrored when facing right.
        // After one full loop, a requestAction is finished and its callback fires.
        loadFrameData(action, facing == DIR_RIGHT);
        if (--frameDelay <= 0 && ++animTick >= frameCount) {
          animTick = 0;
          frameDelay = 0;
          if (interrupted) {
            fireCallback();
            interrupted = false;
          }
        }
        break;

      // Idle frames by facing; right reuses the left group mirrored. A setDelay counts down here
      // and fires the callback at zero.
      case STATE_STOP:
        switch (facing) {
          case DIR_UP:
            loadFrameData(FRAME_GROUP_1, false);
            break;

          case DIR_RIGHT:
            loadFrameData(FRAME_GROUP_2, true);
            break;

          case DIR_DOWN:
            loadFrameData(FRAME_GROUP_0, false);
            break;

          case DIR_LEFT:
            loadFrameData(FRAME_GROUP_2, false);
            break;
        }
        waiting = false;
        if (--frameDelay <= 0 && ++animTick >= frameCount) {
          animTick = 0;
          frameDelay = 0;
        }
        if (delayCounter > 0 && --delayCounter == 0) {
          interrupted = false;
          fireCallback();
        }
        break;

      case STATE_WALK_AUTO:
        switch (facing) {
          case DIR_UP:
            loadFrameData(FRAME_GROUP_4, false);
            break;

          case DIR_RIGHT:
            loadFrameData(FRAME_GROUP_5, true);
            break;

          case DIR_DOWN:
            loadFrameData(FRAME_GROUP_3, false);
            break;

          case DIR_LEFT:
            loadFrameData(FRAME_GROUP_5, false);
            break;

          default: break;
        }

        // Motion follows curFacing, which can differ from the sprite facing after a reversed
        // startWalk.
        dx = curFacing == DIR_RIGHT ? 1 : curFacing == DIR_LEFT ? -1 : 0;
        dy = curFacing == DIR_DOWN ? 1 : curFacing == DIR_UP ? -1 : 0;
        // At each boundary the next tile ahead is claimed. If it is blocked, moved stays false and
        // the character animates in place.
        if (atTarget) {
          moveBy(dx * TileMapView.tileWidth, dy * TileMapView.tileWidth);
          if (waitSteps > 0) {
            waitSteps--;
          }
        }

        // Position advances only when frameDelay expires, so moveSpeed paces motion as well as
        // animation.
        if (--frameDelay <= 0) {
          if (moved) {
            posX += dx * stepSize;
            posY += dy * stepSize;
          }
          if (++animTick >= frameCount) {
            animTick = 0;
            frameDelay = 0;
          }
        }
        break;

      // Holds the idle frame and lifts the sprite through BOUNCE_OFFSETS, one entry per update.
      // After five updates it returns to stop and fires the callback.
      case POSE_ATTACK:
        animTick = 0;
        switch (facing) {
          case DIR_UP:
            loadFrameData(FRAME_GROUP_1, false);
            break;

          case DIR_RIGHT:
            loadFrameData(FRAME_GROUP_2, true);
            break;

          case DIR_DOWN:
            loadFrameData(FRAME_GROUP_0, false);
            break;

          case DIR_LEFT:
            loadFrameData(FRAME_GROUP_2, false);
            break;

          default: break;
        }
        drawY += BOUNCE_OFFSETS[bounceIndex];
        if (++bounceIndex >= BOUNCE_OFFSETS.length) {
          bounceIndex = 0;
          setNextAction(STATE_STOP);
          fireCallback();
          interrupted = false;
        }
        break;
    }
    // The sprite is anchored at the horizontal centre, 4 pixels above posY.
    drawX += posX + width / 2;
    drawY += posY - 4;
  }

  /**
   * Mode 1 wanders: every 20 to 40 updates it alternates a random facing with the reverse of
   * curFacing (XOR 2 swaps up and down, right and left), walking 2 tiles each time. Mode 2 patrols
   * path forever, wrapping pathIndex with the modulo, and builds a two-point path 10 pixels to the
   * right if none exists.
   */
  void updateAi() {
    switch (aiMode) {
      case 1:
        if (--idleTimer <= 0) {
          if (toggle) {
            setFacing(ImageCache.randomUpTo(new byte[] { 0, 2, 3, 1 }.length - 1));
            startWalk(false, 2);
            toggle = false;
          } else {
            setFacing(curFacing ^ 2);
            startWalk(false, 2);
            toggle = true;
          }
          idleTimer = (byte) ImageCache.randomRange(20, 40);
        }
        break;

      case 2:
        if (path == null) {
          path = (new short[][] { { (short) posX, (short) posY }, { (short) (posX + 10), (short) posY } });
          System.out.println("path==null");
        }

        short targetX = path[pathIndex][0];
        short targetY = path[pathIndex][1];
        if (posX < targetX) {
          setFacing(DIR_RIGHT);
        } else if (posX > targetX) {
          setFacing(DIR_LEFT);
        } else if (posY < targetY) {
          setFacing(DIR_DOWN);
        } else if (posY > targetY) {
          setFacing(DIR_UP);
        } else {
          setNextAction(STATE_STOP);
          pathIndex = (byte) ((pathIndex + 1) % path.length);
        }
        if (action != STATE_WALK_AUTO) {
          setNextAction(STATE_WALK_AUTO);
        }
        break;
    }
  }

  /**
   * Mode 1 draws an ellipse at the feet. Mode 6 loops four frames: tickCounter % 8 / 2 gives 0 to
   * 3, each shown for two ticks.
   */
  void drawEffect() {
    if (spriteType == 24 || spriteType == 20) {
      return;
    }
    switch (drawMode) {
      case 1: {
        GameData.fillEllipse(posX + width / 2, posY - 4 - 4 + 4, 16, 8, 0, posY + 1000);
        break;
      }
      case 6: {
        byte[][] frames = {{0, 0, 19, 13}, {0, 13, 19, 13}, {19, 13, 19, 13}, {19, 0, 19, 13}};
        ImageCache.addImageFromBytes(9, 16, posX + width / 2 - 9, posY - 13, frames[MainCanvas.tickCounter % 8 / 2], (byte) 0, (byte) 0, posY + 1000);
        break;
      }
    }
  }

  /**
   * Depth 1000 + posY draws lower characters over higher ones; reverseOrder and the listed sprite
   * types override it. The draw call used depends on which motion, region and frame data the
   * sprite has.
   */
  public void draw() {
    if (!visible || spriteType == -1) {
      return;
    }
    if (drawMode != 0) {
      boolean hideA = spriteType == 20 || spriteType == 23 || spriteType == 25 || spriteType == 35;
      boolean hideB = spriteType == 0 && action == 7;
      boolean hideC = spriteType == 5 && action == POSE_JUMP;
      boolean hideD = spriteType == 6 && action == POSE_JUMP;
      if (!hideA && !hideB && !hideC && !hideD) {
        drawEffect();
      }
    }

    int depth = 1000 + posY;
    if (reverseOrder) {
      depth = 2000 - spriteType;
    }
    if (spriteType == 21 || spriteType == 26) {
      depth = 3003;
    } else if (spriteType > 26 && spriteType < 33) {
      depth = 3000;
    }

    if (GameDataLoader.spriteRegions[spriteType] == null) {
      if (GameDataLoader.spriteMotions[spriteType] == null) {
        System.out.println("MotionData===null");
        ImageCache.addImage(10, spriteType, posX + width / 2 - ImageCache.getImage(10, spriteType).getWidth() / 2, posY - 4, (byte) 2, (byte) 0, depth);
      } else {
        System.out.println("ClipData===null");
        ImageCache.addImage(10, spriteType, drawX, drawY, (byte) 2, (byte) 0, depth);
      }
    } else if (GameDataLoader.spriteFrames[spriteType] == null) {
      System.out.println("FrameData===null");
      ImageCache.addImageFromBytes(10, spriteType, drawX, drawY, GameDataLoader.spriteRegions[spriteType][frameIndex], (byte) 2, mirror == 0 ? (byte) 0 : (byte) 1, depth);
    } else {
      ImageCache.addPieceEffect(10, spriteType, GameDataLoader.spriteFrames[spriteType], GameDataLoader.spriteRegions[spriteType], drawX, spriteType == 21 ? drawY - 10 : drawY, frameIndex, mirror != 0, (byte) 2, depth);
    }

    drawAnimFrame(posX - 7, posY - 40, 5000 + posY);
    drawTaskMark(posX - 5, posY - 40, 5000);
    drawTurnIndicator(posX, posY, posY + 1000);
  }

  /**
   * -4 cancels the current animation and fires the callback.
   */
  public void setAnim(int anim) {
    if (anim == -4) {
      animId = -1;
      fireCallback();
      return;
    }
    animId = anim;
    animFrame = 0;
  }

  /**
   * Rows 14 and 15 use the second face sheet and cycle through three position offsets. When the
   * row ends, the animation clears itself and fires the callback.
   */
  public void drawAnimFrame(int screenX, int screenY, int depth) {
    if (animId == -1) {
      return;
    }
    if (animId != 15 && animId != 14) {
      ImageCache.addPieceEffect(12, 0, GameDataLoader.faceFrames[0], GameDataLoader.faceRegions[0], screenX, screenY, ANIM_SEQUENCES[animId][animFrame], false, (byte) 2, depth);
    } else {
      int[] offsetsX = new int[] { 10, 15, 40 };
      int[] offsetsY = new int[] { 20, 14, 0 };
      ImageCache.addPieceEffect(12, 1, GameDataLoader.faceFrames[1], GameDataLoader.faceRegions[1], screenX - offsetsX[animFrame % 3], screenY - offsetsY[animFrame % 3], ANIM_SEQUENCES[animId][animFrame], false, (byte) 2, depth);
    }
    if (MainCanvas.tickCounter % 2 == 0) {
      animFrame++;
    }
    if (animFrame >= ANIM_SEQUENCES[animId].length) {
      animFrame = 0;
      animId = -1;
      fireCallback();
    }
  }

  public void setOwner(int ownerId, int ownerSlot, int taskIndex) {
    this.ownerId = ownerId;
    this.ownerSlot = ownerSlot;
    this.taskIndex = taskIndex;
  }

  /**
   * Drawn only while the task flag is below 2. The single form applies when owner id equals owner
   * slot, otherwise the paired form.
   */
  public void drawTaskMark(int px, int py, int depth) {
    if (taskIndex < 0 || taskIndex >= GameData.tasks.length) {
      return;
    }
    byte state = GameData.tasks[taskIndex].flag;
    if (state < 2) {
      if (ownerId == ownerSlot) {
        drawSingleMark(state, px, py, depth);
      } else {
        drawPairedMark(state, px, py, depth);
      }
    }
  }

  /**
   * The owner's slot reads the right-hand column at row state - 1, and others read the left column
   * at row state. tickCounter % 4 / 2 bobs the mark down 1 pixel on two ticks out of every four.
   */
  private void drawPairedMark(int state, int px, int py, int depth) {
    if (slot != ownerSlot) {
      ImageCache.addImageRegion(9, 2, px, py + 2 + (MainCanvas.tickCounter % 4 / 2 == 0 ? 1 : 0), 0, 18 * state, 29, 18, (byte) 2, (byte) 0, depth);
    } else {
      ImageCache.addImageRegion(9, 2, px, py + 2 + (MainCanvas.tickCounter % 4 / 2 == 0 ? 1 : 0), 29, (state - 1) * 18, 29, 18, (byte) 2, (byte) 0, depth);
    }
  }

  /**
   * state selects the cell; callers pass only 0 or 1.
   */
  private void drawSingleMark(int state, int px, int py, int depth) {
    byte[][] cells = { { 0, 0, 29, 18 }, { 29, 0, 29, 18 }, { 29, 0, 29, 18 } };
    ImageCache.addImageFromBytes(9, 2, px, py + 2 + (MainCanvas.tickCounter % 4 / 2 == 0 ? 1 : 0), cells[state], (byte) 2, (byte) 0, depth);
  }

  /**
   * hintFrame advances on every draw, showing each of the four frames for two draws before
   * wrapping. Facing left mirrors the image, shifts it 15 pixels and uses anchor 2.
   */
  public void drawTurnIndicator(int px, int py, int depth) {
    if (!showHint) {
      return;
    }
    byte[][] frames = {{0, 0, 20, 23}, {20, 0, 19, 23}, {39, 0, 23, 23}, {62, 0, 27, 23}};
    int transform = 0;
    int anchor = 8;
    switch (facing) {
      case DIR_LEFT:
        px += 15;
        transform = 1;
        anchor = 2;
        break;

      default:
        break;
    }
    ImageCache.addImageFromBytes(1, 4, px + 1, py - 2, frames[hintFrame / 2], (byte) anchor, (byte) transform, depth);
    if (++hintFrame / 2 >= frames.length) {
      hintFrame = 0;
    }
  }

  public int getTileX() {
    return tileX;
  }

  /**
   * Uses the same one-row offset as posY, so it matches the position at rest.
   */
  public int getTileYNext() {
    return tileY + 1;
  }

  /**
   * Moves only the tile target; the walking branch reads moved to decide whether the pixel
   * position follows.
   */
  public void moveBy(int dx, int dy) {
    if (canMoveTo(tileX + dx, tileY + dy)) {
      tileX += dx;
      tileY += dy;
      moved = true;
    } else {
      moved = false;
    }
  }

  /**
   * Path-following ignores all collisions, and type 21 checks only isOpenCell. Any other character
   * needs passable terrain, no other player's box and no map entity.
   */
  public boolean canMoveTo(int tx, int ty) {
    TileMapView tileMap = GameData.mapView;
    if (followingPath || spriteType == 21) {
      if (spriteType == 21) {
        return tileMap.isOpenCell(tx, ty);
      }
      return true;
    }
    if (tileMap.isPassable(tx, ty)
        && this.game.findCollision(slot, tx, ty, width, height) == -1
        && tileMap.findEntityAt(tx, ty, width, height) == -1) {
      return true;
    }
    return false;
  }

  /**
   * Applies only when the cell ahead is blocked by terrain or an entity but not by another player.
   * It probes the cells beside the blocked one and slides toward the open side. For example,
   * pressing up with the up-left cell open, the up-right cell blocked and the tile to the left
   * free returns LEFT. Otherwise the direction is kept.
   */
  byte chooseDirection(byte dir) {
    int dx = dir == DIR_RIGHT ? 1 : dir == DIR_LEFT ? -1 : 0;
    int dy = dir == DIR_DOWN ? 1 : dir == DIR_UP ? -1 : 0;
    int candX = tileX + dx * TileMapView.tileWidth;
    int candY = tileY + dy * TileMapView.tileHeight;
    // blocked by terrain only: try to slide around the obstacle sideways
    if (!canMoveTo(candX, candY) && game.findCollision(slot, candX, candY, width, height) == -1) {
      switch (dir) {
        case DIR_UP:
        case DIR_DOWN:
        {
          int distNeg = probeDistance(candX, candY, -TileMapView.tileWidth, 0);
          int distPos = probeDistance(candX, candY, TileMapView.tileWidth, 0);
          if (distNeg < distPos && canMoveAlong(-TileMapView.tileWidth, 0, distNeg)
              || distNeg > distPos && distNeg <= 1
                 && canMoveAlong(-TileMapView.tileWidth, 0, distNeg)
                 && !canMoveAlong(TileMapView.tileWidth, 0, distPos)) {
            return DIR_LEFT;
          }
          if (distPos < distNeg && canMoveAlong(TileMapView.tileWidth, 0, distPos)
              || distNeg < distPos && distPos <= 1
                 && canMoveAlong(TileMapView.tileWidth, 0, distPos)
                 && !canMoveAlong(-TileMapView.tileWidth, 0, distNeg)) {
            return DIR_RIGHT;
          }
          break;
        }
        case DIR_RIGHT:
        case DIR_LEFT:
        {
          int distNeg = probeDistance(candX, candY, 0, -TileMapView.tileWidth);
          int distPos = probeDistance(candX, candY, 0, TileMapView.tileWidth);
          if (distNeg < distPos && canMoveAlong(0, -TileMapView.tileWidth, distNeg)
              || distNeg > distPos && distNeg <= 1
                 && canMoveAlong(0, -TileMapView.tileWidth, distNeg)
                 && !canMoveAlong(0, TileMapView.tileWidth, distPos)) {
            return DIR_UP;
          }
          if (distPos < distNeg && canMoveAlong(0, TileMapView.tileWidth, distPos)
              || distNeg < distPos && distPos <= 1
                 && canMoveAlong(0, TileMapView.tileWidth, distPos)
                 && !canMoveAlong(0, -TileMapView.tileWidth, distNeg)) {
            return DIR_DOWN;
          }
          break;
        }
      }
      return dir;
    }
    return dir;
  }

  /**
   * Only the adjacent cell is tested, so the result is 1 or Integer.MAX_VALUE.
   */
  int probeDistance(int x0, int y0, int dirX, int dirY) {
    for (int step = 1; step <= 1; step++) {
      if (canMoveTo(x0 + dirX * step, y0 + dirY * step)) {
        return step;
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Checks at most one tile from the character's own tile; steps of 0 or less return true without
   * checking.
   */
  boolean canMoveAlong(int dirX, int dirY, int steps) {
    for (int step = 1; step <= Math.min(steps, 1); step++) {
      if (!canMoveTo(tileX + dirX * step, tileY + dirY * step)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Holds one callback at a time; a new call replaces the previous one without firing it.
   */
  public void setCallback(ScriptRunner callback, short callbackArg) {
    this.callback = callback;
    this.callbackArg = callbackArg;
  }

  /**
   * Fires at most once. It clears the field after finishStep returns, so a callback registered
   * inside finishStep is dropped.
   */
  public void fireCallback() {
    if (callback != null) {
      callback.finishStep(callbackArg);
      callback = null;
    }
  }

  /**
   * Reads flat x, y pairs, so an odd trailing value is ignored. followingPath also makes canMoveTo
   * skip collision checks.
   */
  public void setPath(short[] points) {
    path = new short[points.length / 2][2];
    for (int i = 0; i < path.length; i++) {
      path[i][0] = points[i * 2];
      path[i][1] = points[1 + i * 2];
    }
    pathIndex = 0;
    setNextAction(STATE_WALK_AUTO);
    followingPath = true;
  }

  /**
   * A reverse changes only targetFacing, so the character moves backward while the sprite keeps
   * its facing. steps counts tiles to claim before arrival.
   */
  public void startWalk(boolean reverse, int steps) {
    if (reverse) {
      targetFacing = (curFacing + 2) % 4;
    }
    waitSteps = steps;
    setNextAction(STATE_WALK_AUTO);
    walkingToTarget = true;
  }

  public void requestAction(int action) {
    interrupted = true;
    setNextAction(action);
  }

  /**
   * Idles for delay stop-state updates, then fires the callback. A delay of 0 never fires from the
   * counter.
   */
  public void setDelay(int delay) {
    interrupted = true;
    delayCounter = delay;
    setNextAction(STATE_STOP);
  }

  /**
   * Takes effect at the next tile boundary. An input-driven walk by the active player overrides it
   * with 2.
   */
  public void setSpeedLevel(int level) {
    if (level >= SPEED_TABLE.length) {
      return;
    }
    baseSpeed = SPEED_TABLE[level];
  }

  public void setMoveSpeed(int level) {
    if (level >= SPEED_LEVELS.length) {
      return;
    }
    moveSpeed = SPEED_LEVELS[level];
  }

  /**
   * Resets animTick so the frame index stays inside the new sprite's groups.
   */
  void setSpriteType(int type) {
    animTick = 0;
    spriteType = (short) type;
  }

  /**
   * Sets all four facing fields so no turn stays pending, then re-syncs the tile target.
   */
  public void setPosition(int posX, int posY, int dir) {
    visible = true;
    this.posX = posX;
    this.posY = posY;
    curFacing = dir;
    nextFacing = dir;
    targetFacing = dir;
    facing = dir;
    syncTile();
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Starts patrol mode 2 without setting followingPath, so collision checks still apply.
   */
  void setPathAndState(short[] points) {
    aiMode = 2;
    path = new short[points.length / 2][2];
    for (int i = 0; i < path.length; i++) {
      path[i][0] = points[i * 2];
      path[i][1] = points[1 + i * 2];
    }
    pathIndex = 0;
  }

  /**
   * Both fields are committed into curFacing and facing only at the next tile boundary.
   */
  public void setFacing(int face) {
    targetFacing = face;
    nextFacing = face;
  }

  public void setNextAction(int next) {
    nextAction = (byte) next;
  }

  int moveFlag;
  /**
   * Screen anchor built from frame offsets plus position in updateMovement and read by draw().
   */
  int drawX;
  int drawY;
  /**
   * Direction of motion; copied from targetFacing at each tile boundary.
   */
  int curFacing;
  int targetFacing;
  byte bounceIndex;
  /**
   * Vertical offsets for the bounce pose, one per update.
   */
  static byte[] BOUNCE_OFFSETS = { 0, -4, -8, -4, 0 };

}
