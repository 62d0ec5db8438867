/*
 * Draws a scrolling tile map, its placed entities and screen-wide effects, and answers tile and
 * hit-box queries for a level. applyConfig reads the level settings. startLevel then clears old
 * map data, builds a wrap-around off-screen tile buffer, loads the map from map.pak and the entity
 * deck from deck.pak. Each drawFrame copies the visible part of that buffer straight to the
 * screen, queues overlapping tiles, entities and stage art into ImageCache with a depth value, and
 * advances the current phase effect. Map geometry, scroll position and effect state are static and
 * shared. The camera methods move scrollX/scrollY within the world, and followCamera can fire a
 * one-shot ScriptRunner callback once the view settles.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView
{

  byte stage;
  String caption;
  String mapName;
  String deckPath;
  static int musicId = 0;
  short[] spawnIds;
  String[] spawnNames;
  byte enemyLevel;
  short delay;
  static byte phase = 0;
 
  /**
   * One cell array per layer, stored column by column: the cell index is column * mapDims[1] +
   * row. The low 6 bits of each byte pick a tile name and bits 6-7 hold its direction.
   */
  static byte[][] tileLayers;
  /**
   * One flag word per tile name and layer, in the same order as tileNames. Bit 15 marks a passable
   * tile, and bits 14 and 13 mark tiles that draw over sprites.
   */
  static short[][] tileFlags;
  static String[][] tileNames;
  static byte tileWidth;
  static byte tileHeight;
  /**
   * Column and row counts. loadMap overwrites them for every layer, so the last layer's size is
   * what remains.
   */
  static int[] mapDims = new int[2];
  static int layerCount;
  static int viewWidth;
  static int viewHeight;
  static int worldWidth;
  static int worldHeight;
  int anchorX;
  int anchorY;
  /**
   * Top-left corner of the view in world pixels. It can go negative when the world is smaller than
   * the view.
   */
  static int scrollX;
  static int scrollY;
  static int shotSpeed;
  static int shotX;
  static int shotY;
  /**
   * Parallel arrays indexed by particle number. They are filled by initParticles and are null
   * until phase 3 first starts.
   */
  static int[] particleX;
  static int[] particleY;
  static int[] particleType;
  static int[] particleLength;
  static int[] particleLimit;
  /**
   * Horizontal offset of the shot from shotX. It runs from -204 up to 480.
   */
  static int shotOffset;
  static int frameCount = 0;
  public static final byte depthOffset = 20;
  /**
   * Twenty [x, y] world positions, with matching per-faller maximum steps in fallerVelocity.
   */
  static int[][] fallers;
  static byte[][] fallerVelocity;
  static int highlightX;
  static int highlightY;
  /**
   * -1 turns the highlight off. Otherwise it is drawn only while stage equals this value.
   */
  static int highlightKind = -1;
  /**
   * Each entry is a short[5] holding {image, x, y, transform, tag}.
   */
  static Vector markers = new Vector();
  static byte dirty;
  int frameIndex;
  /**
   * Vertical offsets stepped through one per drawText call. The constructor sets a single zero, so
   * the caption does not move.
   */
  byte[] offsets;
  byte charIndex;
  boolean active;
  public static final byte TYPE_EMPTY = 0;
  public static final byte TYPE_WALL = 1;
  public static final byte TYPE_DOOR = 2;
  public static final byte TYPE_ITEM = 3;
  public static final byte LEVEL_0 = 0;
  public static final byte LEVEL_1 = 1;
  public static final byte LEVEL_2 = 2;
  public static final byte LEVEL_3 = 3;
  public static final byte LEVEL_4 = 4;
  public static final byte LEVEL_5 = 5;
  public static final byte LEVEL_6 = 6;
  static GameData host;
  static TileMapView instance;
  /**
   * Rows read as [type, imageId, layerMode, dx, dy, hitWidth, hitHeight].
   */
  static short[][] entityTypes;
  /**
   * Rows read as [type, x, y, transform]. It is null until loadDeck succeeds.
   */
  static short[][] entityTable;
  public static byte scrollSpeed = 10;
  /**
   * Depth values passed to ImageCache. Sprites sorted by row use LAYER_1 + y.
   */
  static final short LAYER_0 = 0;
  static final short LAYER_1 = 1000;
  static final short LAYER_2 = 2000;
  static final short LAYER_3 = 3000;
  static final short LAYER_4 = 4000;
  static final short LAYER_5 = 5000;
  static final short LAYER_10 = 10000;
  static final short LAYER_11 = 11000;
  static final short LAYER_12 = 12000;
  static final short LAYER_20 = 20000;
  /**
   * While true, followCamera fires the callback the first time the camera reaches its clamped
   * target.
   */
  static boolean pendingMove = false;
  ScriptRunner callback;
  short callbackCode;
 /**
  * Wrap-around tile cache, one tile larger than the view in each direction. Tile column c is
  * stored at c * tileWidth % bufferWidth. cacheX..cacheRight and cacheY..cacheBottom give the tile
  * columns and rows it currently holds.
  */
 Image buffer;
 int bufferWidth;
 int bufferHeight;
 Graphics bufferGraphics;
 boolean bufferDirty;
 int cacheX;
 int cacheY;
 int cacheRight;
 int cacheBottom;

  /**
   * Maps indices 0, 1 and 2 to their layer bases and any other value to LAYER_20. For example,
   * index 5 gives 20000.
   */
  public static short layerFor(int index)
  {
    switch (index)
    {
      case 0:
        return LAYER_0;
      case 1:
        return LAYER_1;
      case 2:
        return LAYER_2;
      default:
        return LAYER_20;
    }
  }
  
  /**
   * Stores the view size and the GameData host in statics, and publishes this object as instance
   * so static code can reach the current view.
   */
  public TileMapView(GameData gameData, int width, int height)
  {
    this.offsets = new byte[] {0};
    viewWidth = width;
    viewHeight = height;
    setScroll(0 , 0);
    host = gameData;
    instance = this;
  }

 /**
  * Drops the markers and all map arrays, then asks for collection so the old map can be freed
  * before the next one is allocated.
  */
 public void clearCaches()
 {
  markers.removeAllElements();
  tileLayers = null;
  tileFlags = null;
  tileNames = null;
  System.gc();
 }
 /**
  * keys[0..7] index the GameState tables in a fixed order. Call this before startLevel, which
  * relies on mapName and deckPath.
  */
 public void applyConfig(short[] keys)
 {
  stage = (byte)Config.lookupInt(keys[0], GameState.strings, GameState.numbers);
  caption = Config.lookupString(keys[1], GameState.strings);
  mapName = Config.lookupString(keys[2], GameState.strings);
  deckPath = Config.lookupString(keys[3], GameState.strings);
  delay = (short)Config.lookupInt(keys[4], GameState.strings, GameState.numbers);
  enemyLevel = (byte)Config.lookupInt(keys[5], GameState.strings, GameState.numbers);
  spawnIds = Config.lookupShorts(keys[6], GameState.shortTable);
  // The literal text "null" for key 7 means no spawn names. Any other text is split on commas.
  if (Config.lookupString(keys[7], GameState.strings).equals("null"))
  {
   spawnNames = null;
  }
  else
  {
   spawnNames = Config.split(Config.lookupString(keys[7], GameState.strings), ",");
  }
 }
 /**
  * initBuffer must run before initWorldSize: it sets 16-pixel tile sizes only when first creating
  * the buffer, and loadMap then replaces them with the map's values.
  */
 public void startLevel()
 {
  this.clearCaches();
  this.initBuffer();
  entityTable = null;
  // The camera keeps its target at the horizontal centre and 20 pixels below the vertical centre
  // of the view.
  this.anchorX = viewWidth / 2;
  this.anchorY = viewHeight / 2 + 20;
  MainCanvas.debugLog("", false);
  this.initWorldSize();
  MainCanvas.debugLog("", false);
  MainCanvas.debugLog("", false);
  this.loadDeck();
  MainCanvas.debugLog("", true);
  TileMapView.setPhase((byte)0);
 }
 /**
  * After the deck rows load, collectEntityNames loads each distinct image they use.
  */
 void loadDeck()
 {
  entityTable = null;
  entityTable = GameDataLoader.loadShortTableSection("/data/deck.pak" , deckPath);
  this.collectEntityNames();
 }
 /**
  * The world size comes from the last layer's dimensions. For example, 30 x 20 tiles of 16 pixels
  * give 480 x 320.
  */
 void initWorldSize()
 {
  this.loadMap(mapName);
  ImageCache.loadTileImages(tileNames);
  worldWidth = mapDims[0] * tileWidth;
  worldHeight = mapDims[1] * tileHeight;
 }
  /**
   * Reads one named section. It holds an unsigned layer count, then for each layer: unsigned
   * columns and rows, signed tile width and height, one byte per cell, a short name count, and for
   * each name a length byte, its bytes and a short flag word.
   */
  public void loadMap(String name)
  {
    DataInputStream stream = ImageCache.openResource("/data/map.pak");
    int section = GameDataLoader.seekSection(stream , name);

    try
    {
      // For a missing section the map arrays stay null (clearCaches already emptied them), so
      // drawFrame draws nothing.
      if (section == -1)
      {
        stream.close();
        return;
      }

      layerCount = unsignedByte(stream.readByte());
      tileLayers = new byte[layerCount][];
      tileFlags = new short[layerCount][];
      tileNames = new String[layerCount][];

      for (int layer = 0; layer < layerCount; ++layer)
      {
        mapDims[0] = unsignedByte(stream.readByte());
        mapDims[1] = unsignedByte(stream.readByte());
        tileWidth = stream.readByte();
        tileHeight = stream.readByte();
        int cellCount = mapDims[0] * mapDims[1];
        tileLayers[layer] = new byte[cellCount];
        stream.readFully(tileLayers[layer]);
        short nameCount = stream.readShort();
        tileNames[layer] = new String[nameCount];
        tileFlags[layer] = new short[nameCount];

        for (int n = 0; n < nameCount; ++n)
        {
          byte[] nameBytes = new byte[stream.readByte()];
          stream.readFully(nameBytes);
          tileNames[layer][n] = new String(nameBytes);
          tileFlags[layer][n] = stream.readShort();
        }
      }

      stream.close();
    }
    catch (IOException e)
    {
      System.out.println("************* Read Map Error !!! ******************");
    }
  }
  /**
   * The buffer copy goes straight to g first. The later steps only queue ImageCache work with
   * depths, so they end up over the background.
   */
  public void drawFrame(Graphics g)
  {
    if (tileLayers != null)
    {
      this.drawScrolledView(g , scrollX , scrollY);
      this.drawTiles(g);
      this.drawStage();
      this.drawHighlight();
      this.runPhase();
    }
  }

  /**
   * Setting a phase prepares the state that runPhase then advances every frame.
   */
  static void setPhase(byte phase)
 {
  TileMapView.phase = phase;
  switch (TileMapView.phase)
  {
   case 0:
    break;
   case 1:
    // Resetting frameCount makes the next updateFallers call rebuild all fallers.
    frameCount = 0;
    clearFallers();
    break;
   case 2:
    // The shot starts 204 pixels left of the view edge, at a random row and speed.
    shotOffset = -204;
    shotSpeed = ImageCache.randomRange(5, 10);
    shotX = scrollX;
    shotY = scrollY + ImageCache.randomRange(0, 240);
    break;
   case 3:
    initParticles(70);
    break;
   case 4:
    break;
  }
 }
  /**
   * Phase 4 only dims the view, while phase 3 dims it and also draws particles.
   */
  void runPhase()
 {
  switch (phase)
  {
   case 0:
    break;
   case 1:
    this.updateFallers(4500);
    break;
   case 2:
    this.updateShot(shotX, shotY, (short)4000);
    break;
   case 3:
    this.updateParticles();
    break;
   case 4:
    this.fillScreen(4000);
    break;
   default:
    ;
  }
 }
 /**
  * Covers exactly the visible area at the current scroll position with one fixed-colour fill at
  * the given depth.
  */
 private void fillScreen(int layer)
 {
  ImageCache.addRgbFill(scrollX, scrollY, viewWidth, viewHeight, -2013265920, layer);
 }
 private static void initParticles(int count)
 {
  System.out.println("init");
  particleX = new int[count];
  particleY = new int[count];
  particleType = new int[count];
  particleLength = new int[count];
  particleLimit = new int[count];
  for (int i=0 ; i<count ; i++)
  {
   // Start x spans from one view width left of the view, because the streaks drift right as they
   // fall.
   particleX[i] = (TileMapView.scrollX - TileMapView.viewWidth + ImageCache.randomRange(0, 480));
   particleY[i] = TileMapView.scrollY;
   particleType[i] = ImageCache.randomRange(0, 2);
   particleLength[i] = ImageCache.randomRange(10, 20);
   particleLimit[i] = TileMapView.scrollY + ImageCache.randomRange(0, 480);
  }
 }
 /**
  * Each frame a particle moves right by half its length and down by its full length. For example,
  * length 14 gives +7 x and +14 y.
  */
 private void updateParticles()
 {
  int x, y;
  if (TileMapView.particleType == null)
  {
   System.out.println("error");
   return;
  }
  // A flash starts once every 150 ticks.
  if (MainCanvas.tickCounter % 150 == 0)
   GameData.startFlash(2, 0);
  this.fillScreen(4000);
  for ( int idx=0 ; idx<particleType.length ; ++idx)
  {
   x = particleX[idx];
   y = particleY[idx];
   ImageCache.addImageRegion(9, 4, x, y, 6 * particleType[idx], 0, 6, 12, (byte)2, (byte)1, 4000);
   // a particle that reached its limit splashes and restarts at the top
   if ((y + particleLength[idx]) >= particleLimit[idx])
   {
    this.drawSplash(5, x+5, y+3, 4000);
    particleX[idx] = (TileMapView.scrollX - TileMapView.viewWidth + ImageCache.randomRange(0, 480));
    particleY[idx] = TileMapView.scrollY;
    // Respawned particles get a limit from a 0..320 range, while initParticles used 0..480.
    particleLimit[idx] = TileMapView.scrollY + ImageCache.randomRange(0, 320);
   }
   else
   {
    particleX[idx] += particleLength[idx] / 2;
    particleY[idx] += particleLength[idx];
   }
  }
 }
 /**
  * Kind 5 draws two single pixels and a half arc. Kinds 3 and 4 plot every point of their tables
  * at 1 or 2 pixels.
  */
 private void drawSplash(int kind, int x, int y, int layer)
 {
  int mode = 0;
  int color = 16777215;
  boolean filled = true;
  int[][] points;
  int i;

  switch (kind)
  {
   case 3:
    points = new int[][] {};
    for (i = 0; i < points.length; ++i)
    {
     ImageCache.addRect(x + points[i][0], y + points[i][1], 1, 1, filled, (byte)0, color, layer);
    }

    break;
   case 4:
    points = new int[][] {};

    for (i = 0; i < points.length; ++i)
    {
     ImageCache.addRect(x + points[i][0], y + points[i][1], 2, 2, filled, (byte)0, color, layer);
    }

    break;
   case 5:
    ImageCache.addRect(x + 3, y - 3, 1, 1, filled, (byte)mode, color, layer);
    ImageCache.addRect(x + 3, y, 1, 1, filled, (byte)mode, color, layer);
    ImageCache.addArc(x, y - 3, 4, 4, 180, 180, false, (byte)0, color, layer);
  }

  if (MainCanvas.tickCounter % 3 == 0 && kind > 0)
  {
   --kind;
  }
 }
 /**
  * The offset can pass 480 by up to one step; the next call caps it at 480 and restarts phase 2
  * with a new speed and row. For example, at speed 7 the offset goes from -204 to 482 after 98
  * calls, then restarts on the 99th.
  */
 private void updateShot(int x, int y, short layer)
 {
  ImageCache.addImage(9, 3, x + TileMapView.shotOffset, y, (byte)2, (byte)0, layer);
  TileMapView.shotOffset = TileMapView.shotOffset < 480 ? TileMapView.shotOffset + TileMapView.shotSpeed : 480;
  if (TileMapView.shotOffset == 480)
  {
   TileMapView.setPhase(TileMapView.phase);
  }
 }
 /**
  * The layer argument is the depth for every faller. Each faller moves right by a random 0..vx and
  * down by a random 1..vy per frame, using one of seven random source frames.
  */
 void updateFallers(int layer)
 {
  int i;
  if (frameCount == 0)
  {
   initFallers(5, 2);
  }

  for (i = 0; i < 20; ++i)
  {
   fallers[i][0] += ImageCache.randomRange(0, fallerVelocity[i][0]);
   fallers[i][1] += ImageCache.randomRange(1, fallerVelocity[i][1]);
   ImageCache.addImageRegion(9, 20, fallers[i][0], fallers[i][1], ImageCache.randomUpTo(7) * 6, 0, 6, 5, (byte)0, (byte)0, layer);
  }

  for (i = 0; i < 20; ++i)
  {
   // A faller leaves play once it is 10 pixels past a 240-wide view or below a 320-high view, and
   // it is then respawned at an edge.
   if (fallers[i][0] >= scrollX + 240 + 10 || fallers[i][1] >= scrollY + 320)
   {
    respawnFaller(i);
   }
  }

  ++frameCount;
 }
 /**
  * Each faller is placed on an edge and then pulled back up and left by a random multiple of its
  * velocity. With dx 5 that is 25..100 pixels, so the fallers come in staggered rather than
  * together.
  */
 void initFallers(int dx, int dy)
 {
  fallers = new int[20][2];
  fallerVelocity = new byte[20][2];
 
  for (int i = 0; i < 20; ++i)
  {
   fallerVelocity[i][0] = (byte)dx;
   fallerVelocity[i][1] = (byte)dy;
   respawnFaller(i);
   fallers[i][0] -= dx * ImageCache.randomRange(5, 20);
   fallers[i][1] -= dy * ImageCache.randomRange(5, 25);
  }
 }
 /**
  * About half of the fallers start above the top edge and the rest left of the left edge.
  */
 void respawnFaller(int index)
 {
  byte side = (byte)ImageCache.randomRange(0, 1);
  if (side == 0)
  {
   fallers[index][0] = scrollX + ImageCache.randomRange(0, 120);
   fallers[index][1] = scrollY - ImageCache.randomRange(0, 40);
  }
  else
  {
   fallers[index][0] = scrollX - ImageCache.randomRange(0, 30);
   fallers[index][1] = scrollY + ImageCache.randomRange(0, 160);
  }
 }
 static void clearFallers()
 {
  fallers = null;
  fallerVelocity = null;
 }
 private void drawHighlight()
 {
  if (highlightKind != -1 && stage == highlightKind)
  {
   // The frame is tickCounter % 6 / 2, giving 0, 1, 2 with each held two ticks, times the 17-pixel
   // frame width. The depth highlightY + 31 sorts it by its bottom row.
   ImageCache.addImageRegion(9, 2, highlightX + 1, highlightY, MainCanvas.tickCounter % 6 / 2 * 17, 0, 17, 32, (byte)2, (byte)0, highlightY + 31);
   return;
  }
 }
 /**
  * Every value is narrowed to short when it is stored.
  */
 static void addMarker(int image, int x, int y, int transform, int tag)
 {
  markers.addElement(new short[] {(short)image, (short)x, (short)y, (short)transform, (short)tag});
 }
 /**
  * Removes every marker with the tag, walking backwards so removal does not skip entries. imageId
  * ends up as the image of the removed entry with the lowest index.
  */
 static void removeMarkers(int tag)
 {
  int size = markers.size();
  short imageId = -1;
  boolean release = true;

  for (int i = size - 1; i >= 0; --i)
  {
   short[] entry = (short[])markers.elementAt(i);
   if (entry[4] == tag)
   {
    markers.removeElementAt(i);
    imageId = entry[0];
   }
  }

  for (int i = 0; i < markers.size(); ++i)
  {
   if (((short[])markers.elementAt(i))[0] == imageId)
   {
    release = false;
   }
  }

  // the image is freed only when no remaining marker still uses it
  if (release && imageId != -1)
  {
   dirty = 0;
   ImageCache.removeImage(1, imageId);
  }
 }
 /**
  * Markers using image 0 sort just above LAYER_1; all other markers go to 5000.
  */
 void drawMarkers()
 {
  int size = markers.size();

  for (int i = 0; i < size; ++i)
  {
   short[] entry = (short[])markers.elementAt(i);
   int layer;
   if (entry[0] == 0)
   {
    layer = 1001;
   }
   else
   {
    layer = 5000;
   }

   ImageCache.addImage(1, entry[0], entry[1], entry[2], (byte)0, (byte)entry[3], layer);
  }
 }
 /**
  * Steps through a 12-entry frame list once per call and draws nothing after the twelfth call.
  */
 void drawIcon(int x, int y)
 {
  byte[] frames = new byte[] {0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2};
  if (frameIndex >= frames.length)
  {
   return;
  }

  ImageCache.addImageRegion(1, 3, x, y, frames[frameIndex] * 43, 0, 43, 83, (byte)2, (byte)0, 0);
  ++frameIndex;
 }
 /**
  * Always clears a fixed 240 x 320 area, whatever the view size is.
  */
 public void clearScreen(Graphics g)
 {
  g.setColor(0);
  g.fillRect(0, 0, 240, 320);
 }
 void startText()
 {
  active = true;
  charIndex = 0;
 }
 /**
  * The centre x is x + 2 + (length * 20 + 16) / 2. For example, a 5-character caption is centred
  * at x + 60. Stage 0 pins charIndex to the last offset.
  */
 void drawText(int x, int y)
 {
  if (!active)
  {
   return;
  }
  byte length = (byte)this.caption.length();
  ImageCache.addStringEffect(this.caption, x + 2 + (length * 20 + 16) / 2, y + 4 + 10 + this.offsets[this.charIndex], (byte)4, 16776960, 14295360, 9999);
  if (++this.charIndex >= this.offsets.length || this.stage == 0)
  {
   this.charIndex = (byte)(this.offsets.length - 1);
  }
 }
 /**
  * On stage 0 an opaque rectangle covers the view at 999, and two images at 1000 go over it. The
  * second image cycles through three 133-pixel-tall source rows every 3 ticks.
  */
 public void drawStage() {
  this.drawEntities(); {
   if (this.stage == 0) {
    ImageCache.addRect(scrollX, scrollY, viewWidth, viewHeight, true, (byte) 0, 0, 999);
    ImageCache.addImage(1, 5, 0, 0, (byte) 0, (byte) 0, 1000);
    ImageCache.addImageRegion(1, 6, 84, 0, 0, MainCanvas.tickCounter / 3 % 3 * 133, 152, 133, (byte) 0, (byte) 0, 1000);
   }
  }
 }
 /**
  * Linear search that returns the row index of the type, not the type value, or -1 when it is
  * absent. drawEntities switches on that row index.
  */
 int findEntityType(int type)
 {
  for (int i = 0; i < entityTypes.length; i++)
  {
   if (entityTypes[i][0] == type)
   {
    return i;
   }
  }
  return -1;
 }
 /**
  * Rows whose type has no entry in entityTypes are skipped. The special cases below pick their art
  * by row index in entityTypes.
  */
 public void drawEntities()
 {
  if ( entityTable== null)
   return;
  for ( int i=0 ; i<entityTable.length ; ++i )
  {
   short type = entityTable[i][0];
   short x = entityTable[i][1];
   short y = entityTable[i][2];
   byte transform = (byte)entityTable[i][3];
   int typeIndex = findEntityType(type);
   if ( typeIndex == -1)
    continue;
   short dx = entityTypes[typeIndex][3];
   short dy = entityTypes[typeIndex][4];
   short imageId = entityTypes[typeIndex][1];
   short layerMode = entityTypes[typeIndex][2];
   short depth = y;
   // the type's layer mode decides the draw depth
   switch ( layerMode)
   {
    // Mode -1 pins the entity near the back, 0 sorts it by row above LAYER_1, and 1 uses LAYER_3.
    // Any other mode keeps the plain y value.
    case -1:
     depth = 2;
     break;
    case 0:
     depth = (short)(y + LAYER_1);
     break;
    case 1:
     depth = LAYER_3;
     break;
   }
            switch ( typeIndex)
           {
            case 3:
                    ImageCache.addImageTiles(2, 3, x+dx, y+dy, 2, 1, MainCanvas.tickCounter/6%2, 0, (byte)2, (byte)0, LAYER_1+y);
                    break;
            case 6:
                    ImageCache.addImageTiles(2, 6, x+dx, y+dy, 2, 1, MainCanvas.tickCounter/6%2, 0, (byte)2, (byte)0, LAYER_1+y);
                    break;
            case 9:
                    {
                    byte[][] Tframes = {};
                    ImageCache.addImageRegion(2, 9, (x+dx), (y+dy), 28, 0, 108, 183, (byte)2, (byte)0, LAYER_1+y);
                    ImageCache.addImageFromBytes(2, 9, (x+dx)-5, (y+dy)-174, Tframes[MainCanvas.tickCounter/3%3], (byte)2, (byte)0, LAYER_1+y);
                    break;
                    }
            case 10:
                    {
                    byte[][] Tvert = {};
                    byte[][] Thor = {};
                    ImageCache.addImageRegion(2, 10, x+dx, y+dy, 0, 2, 29, 43, (byte)2, (byte)0, LAYER_1+y);
                    ImageCache.addImageRegion(2, 10, x+dx+29, y+dy, 0, 2, 29, 43, (byte)2, (byte)1, LAYER_1+y);
                    ImageCache.addImageFromBytes(2, 10, x+dx+16, y+dy-31, Thor[MainCanvas.tickCounter/3%2], (byte)2, (byte)0, LAYER_1+y);
                    ImageCache.addImageFromBytes(2, 10, x+dx+19, y+dy-38, Tvert[MainCanvas.tickCounter/3%4], (byte)2, (byte)0, LAYER_1+y);
                    break;
                    }
            // Cases 11, 12 and 24 draw the same image twice, with the right half mirrored by
            // transform 1 at a fixed offset.
            case 11:
                    ImageCache.addImage(2, 11, x, y, (byte)2, (byte)0, depth);
                    ImageCache.addImage(2, 11, x+33, y, (byte)2, (byte)1, depth);
                    break;
            case 12:
                    ImageCache.addImage(2, 12, x, y, (byte)2, (byte)0, depth);
                    ImageCache.addImage(2, 12, x+16, y, (byte)2, (byte)1, depth);
                    break;
            case 18:
                    ImageCache.addImageTiles(2, 18, x+dx, y+dy, 3, 1, MainCanvas.tickCounter/3%3, 0, (byte)2, (byte)0, depth);
                    break;
            case 19:
                    {
                    // Each entity plays frames 0-4 and then shows nothing for 12 steps of the
                    // 17-step cycle. The i * 13 term staggers neighbouring entities, and odd rows
                    // use transform 1 instead of their own.
                    int frame = (MainCanvas.tickCounter/2 + i * 13) %17;
                    if ( frame < 5 )    
                     ImageCache.addImageTiles(2, 19, x+dx-17, y+dy, 1, 5,  0, frame, (byte)2, ((i*3)%2)==0?transform:(byte)1, depth);
                    break;
                    }
            case 20:
                    {
                    byte[][] spOfs = {};
                    // The cycle index runs 0..11, and values of 5 or more are held at 4, so the
                    // last frame stays up for most of the cycle.
                    ImageCache.addImageFromBytes(2, 20, x+dx+12, y+dy-11, spOfs[ ((MainCanvas.tickCounter + i * 6)/2%12) < 5 ? ((MainCanvas.tickCounter + i * 6)/2%12) : 4], (byte)4, transform, depth);
                    break;
                    }
            case 21:
                    {
                    ImageCache.addImageRegion(2, 21, x+dx+15, y+dy - 16 + ((MainCanvas.tickCounter/4%2)==0?0:2), 10, 0, 12, 15, (byte)5, transform, 0);
                    byte[][] Fpole = {};
                    ImageCache.addImageFromBytes(2, 21, x+dx+15, y+dy - ((MainCanvas.tickCounter/4%2)==0?4:3), Fpole[MainCanvas.tickCounter/4%2], (byte)5, transform, 0);
                    byte[][] Fflag = {};
                    ImageCache.addImageFromBytes(2, 21, x+dx+15, y+dy + 1, Fflag[MainCanvas.tickCounter/4%2], (byte)5, transform, 0);
                    break;
                    }
            case 22:
                    {
                    byte[][] crd = {};
                    byte[][] Tfeat = {};
                    ImageCache.addImageRegion(2, 22, x+dx, y+dy, 0, 34, 12, 18, (byte)2, transform, depth);
                    ImageCache.addImageFromBytes(2, 22, x+dx+crd[(MainCanvas.tickCounter/4+i*10)%3][0], y+dy+crd[MainCanvas.tickCounter/3%3][1], Tfeat[(MainCanvas.tickCounter/4+i*10)%3], (byte)2, transform, depth);
                    break;
                    }
            case 23:
                    {
                    byte[][] Gtop = {};
                    byte[][] Gmid = {};
                    ImageCache.addImageRegion(2, 23, x+dx+33, y+dy, 27, 0, 33, 71, (byte)2, (byte)0, LAYER_1+y);
                    ImageCache.addImageRegion(2, 23, x+dx, y+dy, 27, 0, 33, 71, (byte)2, (byte)1, LAYER_1+y);
                    ImageCache.addImageFromBytes(2, 23, x+dx+20, y+dy-53, Gtop[MainCanvas.tickCounter/3%3], (byte)2, (byte)0, LAYER_1+y);
                    ImageCache.addImageFromBytes(2, 23, x+dx+28, y+dy-27, Gmid[MainCanvas.tickCounter/3%3], (byte)2, (byte)0, LAYER_1+y);
                    break;
                    }
            case 24:
                    ImageCache.addImage(2, 24, x, y, (byte)2, (byte)0, depth);
                    ImageCache.addImage(2, 24, x+15, y, (byte)2, (byte)1, depth);
                    break;
            case 31:
                    ImageCache.addImageRegion(2, 31, x+dx+6, y+dy-19, 0, 0, 12, 18, (byte)2, (byte)0, depth);
                    ImageCache.addImageRegion(2, 31, x+dx, y+dy, MainCanvas.tickCounter/3%3*24+12, 0, 24, 21, (byte)2, (byte)0, depth);
                    break;
            case 35:
                    {
                    // Frame 0 is drawn one pixel higher, which gives a two-frame bob.
                    int frame = (MainCanvas.tickCounter/4)%2;
                    ImageCache.addImageTiles(2, 35, x+dx, y+dy + ((frame==0)?-1:0), 2 , 1, frame, 0, (byte)2, transform, depth);
                    break;
                    }
            default:
                    switch ( typeIndex)
                    {
                     // Row 0 sits at LAYER_1 and the listed rows at LAYER_3 + 2. Row 36 hits
                     // continue, which moves the outer loop to the next entity without drawing.
                     case 0:
                      depth = LAYER_1;
                      break;
                     case 25:
                     case 26:
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 32:
                     case 33:
                     case 34:
                      depth = LAYER_3 + 2;
                      break;
                     case 36:
                      continue;
                    }
                    ImageCache.addImage(2, imageId, x+dx, y+dy, (byte)2, transform, depth);
                    break;
           }
   
  }
 }
 /**
  * Collects each distinct image id as decimal text, so ids 7, 7, 12 become {"7", "12"}, and loads
  * them as image group 2.
  */
 void collectEntityNames()
 {
  if (entityTable == null)
  {
   return;
  }
  Vector names = new Vector();
  for (int i = 0; i < entityTable.length; ++i)
  {
   int typeIndex = findEntityType(entityTable[i][0]);
   if (typeIndex >= 0)
   {
    String name = entityTypes[typeIndex][1] + "";
    if (!names.contains(name))
    {
     names.addElement(name);
    }
   }
  }

  String[] nameArray = new String[names.size()];
  names.copyInto(nameArray);
  ImageCache.loadImageGroupNamed(2, nameArray);
 }
 public static void setScroll(int x, int y)
 {
  scrollX = x;
  scrollY = y;
 }
 /**
  * Puts the target at the anchor point, then clamps the view to [0, world - view]. When the world
  * is smaller than the view it is centred instead: a 200-wide world in a 240-wide view gives
  * scrollX = -20.
  */
 public void centerCamera(int x, int y)
 { 
  scrollX = (short)(x - anchorX);
  scrollX = (short)Math.max(scrollX, 0);
  if ( worldWidth >= viewWidth)
   scrollX = (short)Math.min(scrollX, worldWidth-viewWidth);
  else
   scrollX = (worldWidth - viewWidth) / 2;
  scrollY = (short)(y - anchorY);
  scrollY = (short)Math.max(scrollY, 0);
  if (worldHeight >= viewHeight)
   scrollY = (short)Math.min(scrollY, worldHeight-viewHeight);
  else
   scrollY = (worldHeight - viewHeight) / 2;
 }
/**
 * Moves each axis at most scrollSpeed pixels toward the anchored target and snaps once within that
 * distance. For example, a target 100 pixels away takes ten calls at speed 10. The clamping
 * matches centerCamera but uses the map size from mapDims.
 */
public void followCamera(int x, int y)
 {
  int mapSize = 0;
  if (Math.abs(x - scrollX - anchorX) > scrollSpeed)
  {
   if (x - scrollX - anchorX >= scrollSpeed)
   {
    scrollX += scrollSpeed;
   }
   else
   {
    scrollX -= scrollSpeed;
   }
  }
  else
  {
   scrollX = (short)(x - anchorX);
  }

  scrollX = (short)Math.max(scrollX, 0);
  mapSize = mapDims[0] * tileWidth;
  if (mapSize >= viewWidth)
  {
   scrollX = (short)Math.min(scrollX, mapSize - viewWidth);
  }
  else
  {
   scrollX = (mapSize - viewWidth) / 2;
  }

  if (Math.abs(y - scrollY - anchorY) > scrollSpeed)
  {
   if (y - scrollY - anchorY >= scrollSpeed)
   {
    scrollY += scrollSpeed;
   }
   else
   {
    scrollY -= scrollSpeed;
   }
  }
  else
  {
   scrollY = (short)(y - anchorY);
  }

  scrollY = (short)Math.max(scrollY, 0);
  mapSize = mapDims[1] * tileHeight;
  if (mapSize >= viewHeight)
  {
   scrollY = (short)Math.min(scrollY, mapSize - viewHeight);
  }
  else
  {
   scrollY = (mapSize - viewHeight) / 2;
  }

  if (pendingMove && this.isCentered(x , y))
  {
   pendingMove = false;
   this.fireCallback();
  }
 }
 /**
  * Recomputes the clamped position followCamera converges on and reports whether the scroll has
  * reached it exactly.
  */
 public boolean isCentered(int x, int y)
 {
  short clamped = (short)Math.max((short)(x - anchorX), 0);
  int targetX = mapDims[0] * tileWidth;
  if (targetX >= viewWidth)
  {
   targetX = (short)Math.min(clamped, targetX - viewWidth);
  }
  else
  {
   targetX = (short)(targetX - viewWidth) / 2;
  }

  clamped = (short)Math.max((short)(y - anchorY), 0);
  int targetY = mapDims[1] * tileHeight;
  if (targetY > viewHeight)
  {
   targetY = (short)Math.min(clamped, mapDims[1] * tileHeight - viewHeight);
  }
  else
  {
   targetY = (targetY - viewHeight) / 2;
  }

  return scrollX == targetX && scrollY == targetY;
 }
 
 /**
  * The code is passed back to runner.finishStep when the camera arrives.
  */
 public void setCallback(ScriptRunner runner, short code)
 {
  this.callback = runner;
  this.callbackCode = code;
 }
 /**
  * One-shot: the callback is cleared after it fires, so later calls do nothing until setCallback
  * runs again.
  */
 public void fireCallback()
 {
  if (this.callback != null)
  {
   this.callback.finishStep(this.callbackCode);
   this.callback = null;
  }
 }

/**
 * Inside the map bounds every layer is checked. An empty base cell blocks, empty upper cells are
 * ignored, and any present tile must carry the passable flag.
 */
public boolean isPassable(int x, int y)
  {
    if (x >= 0 && x <= mapDims[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapDims[1] * tileHeight)
    {
      for (int layer = 0; layer < layerCount; ++layer) {
        if ( tileAt(x,y,layer) == -1)
        {
          if ( layer == LAYER_0)
            return false;
          else
            continue;
        }       
        if (!this.checkTile(x , y,layer))
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }
 /**
  * Tests bit 15 of the flag word for the tile's name. An empty cell counts as not passable.
  */
 public boolean checkTile(int x, int y, int layer)
 {
  int tile = tileAt(x, y, layer);
  if (tile == -1)
  {
   return false;
  }
  else
  {
   return ImageCache.testBit(tileFlags[layer][tileIndex(tileAt(x, y, layer))], (byte)15);
  }
 }
 /**
  * True when layer 0 or layer 1 has a tile and the point is inside the same bounds isPassable
  * uses. It reads layer 1, so the map needs at least two layers.
  */
 public boolean isOpenCell(int x, int y) {
  if(TileMapView.tileAt(x, y, 0) == -1 && TileMapView.tileAt(x, y, 1) == -1) {
   return false;
  }
  if(x < 0 || x > TileMapView.mapDims[0] * TileMapView.tileHeight - TileMapView.tileHeight || y < TileMapView.tileHeight - 1 || y > TileMapView.mapDims[1] * TileMapView.tileHeight) {
   return false;
  }
  return true;
 }
 /**
  * Column-major lookup. With 16-pixel tiles and 20 rows, point (40, 70) gives 2 * 20 + 4 = 44.
  * Division truncates toward zero, so x from -1 to -15 still maps to column 0. Cells outside the
  * array return -1.
  */
 public static byte tileAt(int x, int y, int layer) {
  int cell = x / tileWidth * mapDims[1] + y / tileHeight;
  return cell >= 0 && cell < tileLayers[layer].length ? tileLayers[layer][cell] : -1;
 }
 /**
  * Bits 6-7 of the cell byte. For example, 0x85 read as the signed byte -123 gives -123 >> 6 = -2,
  * and -2 & 3 = 2.
  */
 public static int tileDirection(int value)
 {
    return value >> 6 & 3;
 }
 /**
  * Yields bit 6 of the value. For example, 0x40 shifted left becomes 0x80, and 0x80 >> 7 = 1.
  */
 public static int tileFlagBit(int value)
 {
    return value << 1 >> 7 & 1;
 }
 /**
  * Low 6 bits, so the result is 0..63. It indexes tileNames and tileFlags for the layer.
  */
 public static int tileIndex(int value) {
  return value & 0x3f;
 }
 /**
  * Gives the 0..255 reading of a byte. For example, -1 becomes 255.
  */
 static int unsignedByte(byte value)
 {
  int result = value;
  if (value < 0)
  {
   result += 256;
  }

  return result;
 }
 /**
  * Returns the first entity whose hit box overlaps the query rectangle moved down one pixel. Types
  * with zero hit width or height never match.
  */
 public int findEntityAt(int x, int y, int width, int height)
 {
  if (entityTable == null)
  {
   return -1;
  }
  else
  {
   for (int i = 0; i < this.entityTable.length; ++i)
   {
    int typeIndex;
    if ((typeIndex = findEntityType(this.entityTable[i][0])) != -1)
    {
     short hitWidth = this.entityTypes[typeIndex][5];
     short hitHeight = this.entityTypes[typeIndex][6];
     if (hitWidth != 0 && hitHeight != 0 && ImageCache.rectsOverlap(x, y + 1, width, height, this.entityTable[i][1], this.entityTable[i][2], hitWidth, hitHeight))
     {
      return i;
     }
    }
   }

   return -1;
  }
 }
 public static int tileFrame(int value)
 {
  return value & 0x3f;
 }
 
 public int tileFrameAt(int x, int y, int layer)
 {
  return tileFrame( tileAt(x, y, layer));
 }
 /**
  * Returns -1 for an empty cell, 1 when bit 14 is set (this wins over bit 13), 2 when only bit 13
  * is set, and 0 otherwise.
  */
 private int tileKind(int tile, int layer)
 {
  if (tile == -1)
  {
   return -1;
  }
  else if (ImageCache.testBit(tileFlags[layer][tileIndex(tile)], (byte)14))
  {
   return 1;
  }

  else if (ImageCache.testBit(tileFlags[layer][tileIndex(tile)], (byte)13))
   {
    return 2;
   }
   else
   {
    return 0;
   }
  
 }
 /**
  * Scans the visible cells plus two extra columns and rows. Only layers above 0 are queued, and
  * only their overlap tiles, because the buffer already holds every layer as background.
  */
 public void drawTiles(Graphics g)
 {
  int start = scrollX / tileWidth * mapDims[1] + scrollY / tileHeight;
  int columns = viewWidth / tileWidth + 2;
  int rows = viewHeight / tileHeight + 2;
  
  for (int col = 0; col < columns; ++col)
  {
   int first = start + col * mapDims[1];
   for (int cell = first; cell < first + rows; ++cell)
   {
    if (cell < tileLayers[0].length && cell >= 0)
    {
     int drawX = cell / mapDims[1] * tileHeight;
     int drawY = cell % mapDims[1] * tileWidth;
 
     for (int layer = 1; layer < layerCount; ++layer)
     {        
      int index = tileIndex( tileLayers[layer][cell]);
      int kind = tileKind(tileLayers[layer][cell], layer);
      int depth;
      // only tiles flagged to overlap sprites are drawn again, sorted by row
      switch(kind)
      {
       // Both kinds are sorted with the sprites at LAYER_1 + row, shifted by 320 or by 32. The
       // shift decides how far below the tile a sprite must stand to be drawn over it.
       case 1:
        depth = drawY + LAYER_1 + 320;
        break;
       case 2:
        depth = drawY + LAYER_1 + 32;
        break;
       default:
        continue;
      }
      ImageCache.addImageRegion(ImageCache.groupCount + layer, index, drawX, drawY, 0, 0, tileWidth, tileHeight, (byte)0, (byte)tileDirection(tileLayers[layer][cell]), depth);
     }
    }
   }
  }

 }
 /**
  * Always marks the buffer for a full redraw, but creates it only once. Each side is the view size
  * rounded up to whole tiles plus one: 240 x 320 gives 256 x 336.
  */
 void initBuffer()
 {
  this.bufferDirty = true;
  
  if (this.buffer == null)
  {
   TileMapView.tileWidth = 16;
   TileMapView.tileHeight = 16;
   this.bufferWidth = (TileMapView.viewWidth + TileMapView.tileWidth - 1) / TileMapView.tileWidth + 1;
   this.bufferWidth *= TileMapView.tileWidth;
   this.bufferHeight = (TileMapView.viewHeight + TileMapView.tileHeight - 1) / TileMapView.tileHeight + 1;
   this.bufferHeight *= TileMapView.tileHeight;
   this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
   this.bufferGraphics = this.buffer.getGraphics();
  }
 }
 /**
  * Clips to the destination rectangle and offsets the image so buffer point (srcX, srcY) lands at
  * (destX, destY). Anchor 20 is TOP | LEFT. The clip is then restored to the whole view.
  */
 void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
 {
  g.setClip(destX, destY, width, height);
  g.drawImage(this.buffer, destX - srcX, destY - srcY, 20);
  g.setClip(0, 0, viewWidth, viewHeight);
 }
 /**
  * After a full fill, only the tile columns and rows that scrolled in are redrawn into their
  * wrapped slots. The view is then copied in up to four pieces where it crosses the buffer's right
  * or bottom edge.
  */
 void drawScrolledView(Graphics g, int x, int y)
 {
  int firstCol = x / tileWidth;
  int lastCol = firstCol + (viewWidth + tileWidth - 1) / TileMapView.tileWidth;
  int firstRow = y / tileHeight;
  int lastRow = firstRow + (viewHeight + tileHeight - 1) / tileHeight;
  if (this.bufferDirty)
  {
   this.bufferDirty = false;
   this.drawBufferTiles(this.bufferGraphics, firstCol, firstRow, lastCol, lastRow);
   this.cacheX = firstCol;
   this.cacheY = firstRow;
   this.cacheRight = lastCol;
   this.cacheBottom = lastRow;
  }

  // redraw only the columns and rows that scrolled into view
  if (this.cacheX != firstCol)
  {
   int from;
   int to;
   if (this.cacheX < firstCol)
   {
    from = this.cacheRight + 1;
    to = lastCol;
   }
   else
   {
    from = firstCol;
    to = this.cacheX - 1;
   }

   this.drawBufferTiles(this.bufferGraphics, from, firstRow, to, lastRow);
   this.cacheX = firstCol;
   this.cacheRight = lastCol;
  }

  if (this.cacheY != firstRow)
  {
   int from;
   int to;
   if (this.cacheY < firstRow)
   {
    from = this.cacheBottom + 1;
    to = lastRow;
   }
   else
   {
    from = firstRow;
    to = this.cacheY - 1;
   }

   this.drawBufferTiles(this.bufferGraphics, firstCol, from, lastCol, to);
   this.cacheY = firstRow;
   this.cacheBottom = lastRow;
  }

  int srcX = x % this.bufferWidth;
  int srcY = y % this.bufferHeight;
  int endX = (x + viewWidth) % this.bufferWidth;
  int endY = (y + viewHeight) % this.bufferHeight;
  // Example: with a 256-wide buffer, x = 200 and a 240-wide view, srcX is 200 and endX is 440 %
  // 256 = 184. That wraps, so 56 columns come from 200..255 and the remaining 184 from 0 are
  // placed at screen x 56.
  if (endX > srcX)
  {
   if (endY > srcY)
   {
    this.drawBufferRegion(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
   }
   else
   {
    this.drawBufferRegion(g, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
    this.drawBufferRegion(g, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
   }
  }
  else if (endY > srcY)
  {
   this.drawBufferRegion(g, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
   this.drawBufferRegion(g, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
  }
  else
  {
   this.drawBufferRegion(g, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
   this.drawBufferRegion(g, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
   this.drawBufferRegion(g, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
   this.drawBufferRegion(g, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
  }

 }
/**
 * Draws every layer bottom-up into each cell's wrapped slot, stepping bufX and bufY back by the
 * buffer size when they pass its edge. Tile images are looked up as (groupCount + layer) * 1000 +
 * frame.
 */
void drawBufferTiles(Graphics g, int left, int top, int right, int bottom)
 {
  int bufY = top * tileHeight % this.bufferHeight;

  for (int row = top; row <= bottom; ++row)
  {
   int bufX = left * tileWidth % this.bufferWidth;

   for (int col = left; col <= right; ++col)
   {
    for (int layer = 0; layer < TileMapView.layerCount; ++layer)
    {                                      
     byte tile=tileAt(col * tileWidth, row * tileHeight, layer);
     int frame=tileFrame(tile);
     int flip = tileDirection(tile);
     if(tile != -1)
     {
      g.setClip(bufX, bufY, tileWidth, tileHeight);
      ImageCache.drawImageRegion(g, (ImageCache.groupCount + layer) * 1000 + frame, bufX, bufY, 0, 0, tileWidth, tileHeight, (byte)0, flip);
      g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
     }
     else 
      if ( layer == 0)
      { // empty base cell: black fill with the background pattern
            g.setClip(bufX, bufY, tileWidth, tileHeight);
            g.setColor(0);
            g.fillRect(bufX, bufY, tileWidth, tileHeight);
            // The pattern is sampled at bufX % 64, bufY % 64, so it repeats every 64 pixels across
            // empty cells.
            ImageCache.drawImageRegion(g, 2036, bufX, bufY, bufX % 64, bufY % 64, tileWidth, tileHeight, (byte)0, 0);    
            g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      }
    }

    bufX += tileWidth;
    if (bufX >= this.bufferWidth)
    {
     bufX -= this.bufferWidth;
    }
   }

   bufY += tileHeight;
   if (bufY >= this.bufferHeight)
   {
    bufY -= this.bufferHeight;
   }
  }

 }
}
