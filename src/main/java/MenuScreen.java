/*
 * Renders and drives the in-game menu system: the character, bag, skill, talent, quest and system
 * pages, the forge and spirit-combine panels, the shop and sell lists, the save records, and the
 * help and about text. All state is held in static fields. A key handler moves shared cursors such
 * as menuPage, slotIndex, selectedIndex, selectedSlot, artifactCursor, actorIndex and
 * memberCursor, switches MainCanvas to another numeric state, and rebuilds the detail text held in
 * messages or in the glyph/colour pair detailChars; the drawing methods for that state read these
 * on the next frame. Drawing never paints directly: it queues images, rectangles and text with
 * ImageCache at depths around 10000, so overlays stack above the panel. Bag screens see items only
 * through itemList plus the index arrays itemIds and artifactIds, which setItems and
 * setBufferItems replace and which must be reloaded after any change to the bag.
 */
import java.util.Vector;
import javax.microedition.lcdui.game.Sprite;

public class MenuScreen
{
  static final int thresholdHigh = 190;
  static final int thresholdTop = 210;
  static final int thresholdMid = 160;
  static final int thresholdBase = 174;
  static final int defaultDelay = 40;
  static final int SEED_BASE = 12309122;
  static final int typeNone = 0;
  static final int slotCount = 19;
  static final int qualityTiers = 5;
  static final int levelCap = 5;
  static final int gridSize = 3;
  static final byte tierMin = 3;
  static final byte ITEM_LIMIT = 6;
  static final byte ITEM_KIND_NONE = 2;
  static final byte MAGIC_FLAG = 3;
  static final byte categoryTwo = 2;
  static final byte categoryOne = 1;
  static final int NULL_MARGIN = 170;
  static final int nullCodeAlt = 170;
  static int initialSeedA = 115;
  static int initialSeedB = 103;
  static int lineBreak = 10;
  static int maxSeed = 153;
  /**
   * General-purpose list cursor shared by most grids: bag cells, skill rows, talent cells, quest
   * rows, system rows and shop cells. Each key handler wraps or clamps it to its own grid size, so
   * a screen that reuses it must reset it (usually to 0) on entry or exit, or it may point past
   * the new list.
   */
  static int selectedIndex = 0;
  /**
   * Index into GameData.partyIndices for the member whose character, skill, talent or equipment
   * page is shown. The member-switching handlers clamp it to the party size rather than wrapping.
   */
  static int actorIndex = 0;
  /**
   * Party member picked in the target picker (state 78). equipItem, useSkill and onRoleKey read
   * it, so handleItemKey copies actorIndex into it before equipping from the character screen.
   */
  static int memberCursor = 0;
  /**
   * Row or tab cursor whose meaning depends on the screen: forge rows (0 equipment, 1 spirit, 2
   * forge button), combine row or button, bag tab (0 to 2), equipment slot (0 to 4, where 3 is the
   * artifact slot), or quest line (0 main, 1 side).
   */
  static int slotIndex = 0;
  public static final byte tierCount = 5;
  /**
   * Main menu tab from 0 to 5, chosen by onMainKey and dispatched by drawPanelByState. Forge flows
   * temporarily force it to 1 to reuse the bag drawing, or to 10 so that drawPanel picks a
   * different title tile.
   */
  static int menuPage = 0;
  /**
   * Compared with 10 in the spirit picker and the quantity dialog: 10 sends the player back to the
   * forge (state 79), any other value back to the combine panel (state 86). drawPanel draws title
   * tile max(craftMode, menuPage).
   */
  static int craftMode = 0;
  /**
   * Which of the two navigation arrows (0 left, 1 right) is drawn with its first tile row; the
   * other uses the second row.
   */
  static int litArrow = 0;
  /**
   * Selected button of two-choice dialogs and popups, 0 or 1. Handlers toggle it on up and down
   * and put it back to 0 after a choice, so every dialog opens on its first button.
   */
  static int buttonIndex = 0;
  static boolean boolFlagA = false;
  static boolean boolFlagB = false;
  /**
   * Maps an equipment kind (the index used with kindNames) to an equip slot: kinds 0 and 1 go to
   * slot 0, kind 2 to slot 2, kind 3 to slot 1, kind 4 to slot 4 and kind 5 to slot 3, the slot
   * that drawEquippedSlots draws with the artifact icon sheet.
   */
  static byte[] equipTypeMap = new byte[] { 0, 0, 2, 1, 4, 3 };
  /**
   * Display names indexed by equipment kind (sword, whip, clothing, helmet, accessory, spirit
   * artifact). They appear in tooltips, in craft-kind lists and in the message shown when a member
   * cannot use an item.
   */
  static String[] kindNames = new String[] { new String(new char[] { '剑' }), new String(new char[] { '鞭' }), new String(new char[] { '衣', '服' }), new String(new char[] { '头', '盔' }), new String(new char[] { '饰', '品' }), new String(new char[] { '灵', '器' }) };
  /**
   * Stat labels in the order used by the stats arrays of loadItemTooltip and buildEquipDetail:
   * attack, defence, blood, spirit energy, critical, dodge, resistance, the entry's strength
   * value, then sale price. Index 6 has no trailing colon.
   */
  static String[] statLabels = new String[] { new String(new char[] { '攻', '击', '：' }), new String(new char[] { '防', '御', '：' }), new String(new char[] { '血', '气', '：' }), new String(new char[] { '精', '气', '：' }), new String(new char[] { '暴', '击', '：' }), new String(new char[] { '闪', '避', '：' }), new String(new char[] { '抗', '性' }), new String(new char[] { '蕴', '灵', '：' }), new String(new char[] { '售', '价', '：' }) };
  static String[] buttonLabels = new String[] { new String(new char[] { '攻', '击' }), new String(new char[] { '防', '御' }), new String(new char[] { '血', '气' }), new String(new char[] { '精', '气' }), new String(new char[] { '暴', '击' }), new String(new char[] { '闪', '避' }), new String(new char[] { '抗', '性' }) };
  /**
   * Vertical slide offset of the tab bar in updateScroll, stepped by 8 between 0 and 40.
   */
  static int scrollOffset = 0;
  /**
   * While true, updateScroll slides the tab bar in; onMainKey clears it on back, and updateScroll
   * then slides the bar out and leaves the menu.
   */
  static boolean menuOpen;
  /**
   * Second argument passed to GameData.instance.changeState once the menu finishes closing;
   * onMainKey and onTalentKey set it to 8.
   */
  static byte returnState;
  /**
   * The bag entry picked for forging. It is the element object taken from itemList, not a copy, so
   * consumeMaterials writing into it changes the item held in the bag.
   */
  static short[] chosenEquip;
  /**
   * The bag entry picked as the spirit for forging or combining; index 1 holds the packed spirit
   * id.
   */
  static short[] chosenSpirit;
  static byte selectedSkill = -1;
  
  /**
   * Success chance in percent for combining. tryCombine fails when ImageCache.randomRange(1, 100)
   * exceeds it, and combineCost charges one third as much when it lies between 50 and 99.
   */
  static int combineChance;
  
  /**
   * Frames remaining of the blink on the newest talent level dot; upgradeTalent sets it to 50 and
   * drawTalentLevels counts it down.
   */
  static int blinkTimer = 0;
  /**
   * Headline and detail line for drawMessageBox; the talent handlers leave the headline empty and
   * put the result in messageDetail.
   */
  static String message;
  static String messageDetail;
  /**
   * Cell in the 2x3 artifact grid (0 to 5) or -1. The equipment screens keep exactly one of
   * artifactCursor and selectedSlot at -1 to mark which grid owns the cursor.
   */
  static int artifactCursor = -1;
  /**
   * Cell in the 4-column equipment grid, 0 to 95 (four pages of 24), or -1 when the cursor is on
   * the artifact grid.
   */
  static int selectedSlot = -1;
  /**
   * Quantity chosen in the spirit quantity dialog; it runs from 1 to chosenMax and is put back to
   * 1 whenever a forge or combine flow ends.
   */
  static short chosenCount = 1;
  
  /**
   * Upper bound for chosenCount, taken from the stack size of the selected bag entry (or an item's
   * sortKey in the shop).
   */
  static short chosenMax = 1;
  
  static byte[] elementIds = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
  static int byteCount;
  private static byte equipTemplates = 0;
  private static byte mapWidth = 3;
  private static byte mapHeight = 26;
  private static byte mapLimit = 50;
  static final byte fullSlotCount = 25;
  static int[] itemCounts = new int[] { 2, 0, 1, 3 };
  static int orderIndex;
  static byte[] rankBytes = new byte[] { 0, 1, 2, 3 };
  static byte[] itemSlots = new byte[] { 0, 1, 2, 3 };
  static int listKind = -1;
  static byte pageRow = 0;
  static byte pageCol = 0;
  static byte enchantLevel = 0;
  static byte maxRefine = 5;
  static byte maxEnchant = 4;
  static byte animStep = 0;
  /**
   * Bottom help line as two parallel arrays filled by parseColorMarkup: [0] holds the glyphs and
   * [1] the colour code of each glyph. A null [0] means no help line is drawn.
   */
  static char[][] helpLines = new char[2][];
  /**
   * Glyphs per wrapped line for skill and talent descriptions.
   */
  static byte charsPerLine = 7;
  /**
   * Party target of handleMenuKey; -1 applies the item to the whole party.
   */
  static int cursorIndex;
  /**
   * Equipment slot cursor of handleTabKey: 0 and 1 form the top row, 2 and 3 the middle row, and 4
   * sits alone at the bottom.
   */
  static int equipSlotCursor;
  static int forgeTotal;
  static boolean confirmed;
  /**
   * Step sizes walked by rollWeighted for the hit bonus; entry i must be covered before
   * bonusSkillB can reach i + 1. The first step is 0, so level 1 is always reached.
   */
  static byte[] flags = new byte[] { 0, 3, 5, 7, 9, 11, 13, 15 };
  /**
   * Step sizes walked by rollWeighted for the evade bonus, setting resist the same way as the
   * table above.
   */
  static byte[] levelBonusTable = new byte[] { 2, 4, 6, 8, 10, 12, 14, 16, 10 };
  static String[][] skillNamesBySect = new String[][] { { "御剑诀一重", "养生术一重", "焚心诀一重", "逍遥步一重", "御剑诀二重", "养生术二重", "焚心诀二重", "逍遥步二重", "全属性提升" }, { "明镜诀一重", "洛神诀一重", "真元术一重", "枯心诀一重", "明镜诀二重", "洛神诀二重", "真元术二重", "枯心诀二重", "全属性提升" }, { "灵体术一重", "绝情咒一重", "朝元气一重", "巧战诀一重", "灵体术二重", "绝情咒二重", "朝元气二重", "巧战诀二重", "全属性提升" } };
  static String[][] talentDescriptions = new String[][] { { "伤害增加率提升5%", "血上限提升5%", "暴击率提升5%", "躲闪率提升5%", "伤害增加率提升10%", "血上限提升10%", "爆击率提升10%", "躲闪率提升10%", "全属性提升3%" }, { "蓝上限提升5%", "伤害增加率提升5%", "血上限提升5%", "暴击率提升5%", "蓝上限提升10%", "伤害增加率提升10%", "血上限提升10%", "暴击率提升10%", "全属性提升3%" }, { "血上限提升5%", "伤害增加率提升5%", "蓝上限提升5%", "暴击率提升5%", "血上限提升10%", "伤害增加率提升10%", "蓝上限提升10%", "暴击率提升5%", "全属性提升3%" } };
  /**
   * Set by rollWeighted to the amount still missing to reach the next step, or 0 when every step
   * is covered.
   */
  static byte rolledValue;
  static int selectedItem;
  static byte[] mountCodes = new byte[] { 4, 5 };
  static byte[] flags2 = new byte[] { 0, 1, 2, 3, 4 };
  static int talentRankTotal;
  static byte talentFlag = 0;
  static boolean talentUnlocked = false;
  static byte[] talentIndexMap = new byte[] { 0, 1, 2, 3, 4, 5, 8, 7, 6, 9 };
  static byte[] talentCosts = new byte[] { 5, 6, 11, 8, 5, 4, 10, 4, 11, 11 };
  static byte[] talentThresholds = new byte[] { 5, 10, 15, 20, 25, 30, 32, 35, 38, 40 };
  static String[] flavorTexts = new String[] { "美艳的蒙面女杀手，蒙面也掩不住摄人心魄的美丽，不蒙面的话，连自己的心魄就会被吓飞……", "丐帮第一百零八代弟子，因偷学打狗棒法被逐出丐帮，是一带出了名的山匪。", "离世公子的二舅，依仗恶势力横行霸道，没人敢说他一个不字。", "虽外表绝美实而毒蝎心肠，在离世岛里做着见不得人的少女买卖，让人恨之入骨。", "传言是离世公子的情人，虽是女人但出手比男人更加残忍。", "江湖人称离世公子，剑出如风，既准且狠，往往一招夺命。", "人送外号盗圣，最爱吃鱼，每次偷盗都能凭借一身上等轻功逃过追捕。", "为人阴险贪财，素有一身好武艺却都用在旁门左道，为人所不齿。", "外表憨厚，深藏不漏，爱和人比武，不曾遇过敌手，人称独孤求败。", "一代大侠，杀人只需一刀，可惜十年前华山一战身中情花之毒，至此之后成为江湖最大采花组织头领。" };
  static short[][] itemSlots2 = new short[][] { { 1068, 1, 5, 1023 }, { 1052, 2, 1023 }, { 1029, 6, 1023 }, { 1038, 9, 1023 }, { 1046, 12, 1023 }, { 1062, 3, 1023 }, { 1054, 7, 1023 }, { 1047, 10, 1023 }, { 1071, 10, 1023 }, { 1055, 13, 1023 } };
  /**
   * Selected save slot in drawRecords, wrapped modulo SaveStore.SLOT_COUNT.
   */
  static int recordIndex;
  /**
   * Progress step 0 to 10 of the running save; each frame of drawRecords performs one
   * SaveStore.runSaveStep and advances it.
   */
  static int animFrame;
  /**
   * True while a save is in progress; drawRecords clears it after step 10.
   */
  static boolean animating;
  /**
   * Percentage of the base value charged or paid by getPrice: the caller's value for shop lists
   * and 50 for selling.
   */
  static int pricePercent;
  /**
   * Quantity in the sell dialog, kept between 1 and maxCount.
   */
  static int count;
  static int maxCount;
  static int unitPrice;
  /**
   * Price shown and charged for the current quantity, recomputed as unitPrice times the count
   * after each change.
   */
  static int totalPrice;
  /**
   * Pixel scroll of the help and about text, kept between 0 and the content height minus the box
   * height.
   */
  static int scrollY;
  static final byte spiritLimit = 5;
  /**
   * Help scroll direction set by onHelpKey; drawTextList and drawImageList add five times it to
   * scrollY each frame until resetScroll zeroes it.
   */
  static byte helpScrollSpeed = 0;
  static byte pillKind = 2;
  static byte pillTier = 1;
  static byte pillCount = 2;
  static byte pillMax = 7;
  static byte[] extraFlags = new byte[] { 1 };
  static byte shopTier = 2;
  static byte shopKind = 1;
  static byte shopPrice = 30;
  static byte shopStock = 2;
  static byte shopLimit = 6;
  static byte mountKind = 1;
  static byte mountLevel = 2;
  /**
   * Frame sequence read by drawBottomBar, advanced one entry every two ticks.
   */
  static byte[] frames = new byte[] { 0, 1, 2, 1 };
  static byte mountRank = 1;
  static byte mountFlag = 1;
  static byte mountSlot = 3;
  static byte petKind = 1;
  static byte flagByte = 1;
  static byte petSlot = 3;
  static int attackBase = 25;
  static int defenseBase = 50;
  static int bloodBase = 50;
  static int spiritBase = 4;
  /**
   * Six values shown by drawIcons; it refreshes entries 0, 1, 4 and 5 from the unit before drawing
   * all six.
   */
  static short[] slotData = new short[6];
  static byte buffTurns = 6;
  static byte buffKind = 1;
  static int buffPower = 68;
  static int colorTitle = 4727552;
  static int colorBorder = 9395758;
  /**
   * Vector the index arrays point into; usually GameData.bagItems, but shop lists install a fresh
   * vector of generated entries.
   */
  static Vector itemList;
  /**
   * Positions in itemList of the artifact (kind 5) equipment shown in the artifact grid.
   */
  static short[] artifactIds;
  /**
   * Positions in itemList of the items shown by the current list or grid; a cell index converts to
   * an entry through itemList.elementAt(itemIds[i]).
   */
  static short[] itemIds;
  /**
   * Cursor of the windowed lists (sell list, battle skills); listTop is the first visible row, and
   * setItems keeps both inside the list.
   */
  static int cursor;
  static int listTop;
  static short[] slotIds;
  static int charCount = 16711422;
  static int colorAccent = 12944203;
  /**
   * Lines of the help section read by loadGameInfo; buildGameText slices them for the game text
   * page.
   */
  static String[] helpTextLines;
  /**
   * Glyph/colour pair for detail text, like helpLines. A fresh new char[2][] (both halves null)
   * means "no detail", which drawing code tests through detailChars[0].
   */
  static char[][] detailChars = new char[2][];
  static int sectIndexA = 137;
  static int sectIndexB = 92;
  static int sectIndexC = 26;
  static int panelWidth = 108;
  static int sectIndexE = 94;
  static final byte lineHeight = 20;
  static byte sectDefault = 13;
  /**
   * Row pitch in pixels of the auto-scrolling text lists; it also decides how many rows fit a box.
   */
  static byte textRowHeight = 17;
  static final byte pageCount = 2;
  static byte menuState;
  static int panelX;
  static int panelY;
  /**
   * Width of the drawListScrollbar track; thumbHeight below is subtracted from the track height to
   * find the thumb's range.
   */
  static byte scrollbarWidth = 4;
  static byte thumbHeight = 9;
  static final byte modeNormal = 0;
  static final byte modeBattle = 1;
  static final byte modeShop = 2;
  static final byte modeBag = 3;
  static final byte modeSkill = 4;
  static final byte modeEnd = 5;
  static char[][] nameChars;
  static char[][] descChars;
  static char[][] tipChars;
  static String[] tipTexts;
  static Sprite[] sprites;
  static final byte modeList = 0;
  static final byte modeSelect = 1;
  static final byte modeDetail = 2;
  /**
   * Tutorial being shown (0 talents, 1 forge, 2 battle) and its page; -1 on the page means no
   * tutorial is running.
   */
  static byte tutorialId = -1;
  static byte tutorialPage = -1;
  /**
   * Tutorial pages per tutorial, written in the same "#" colour-code markup that parseColorMarkup
   * reads.
   */
  static String[][] tutorialTexts = new String[][] { { "这里是人物尚未分配的#B天赋#A， 人物在升级时可以自动获得#B1#A点，也可以通过使用特殊道具#B太极图挂#A来获得", "每个角色都有#B3#A系天赋，分别是", "#B单攻系#A：可习得强大的#B单体攻击#A技能。", "#B群攻系#A：可习得#B群体伤害#A技能。", "#B辅助系#A：可习得#B辅助#A、#B恢复#A类技能。", "每个系都有#B5层#A天赋，需要#B从左至右#A逐层提升，即将#B箭头左边#A的天赋升至#B顶级#A，才能升级#B箭头右边#A的天赋。", "提升每层天赋所需的天赋会#B有所浮动#A，#B天赋右边的灰色圆点#A表示该天赋的#B等级上限#A。" }, { "游戏中所有的装备都可以经过#B锻造#A变得更为强大。", "选用不同的精魄可以打造出完全#B个性化#A的装备。", "上边的空格放入#B需打造的装备#A。", "装备必须先进行#B卸载#A，才可以打造。", "下边的空格放入#B精魄#A。", "装备必须与精魄的类型相同，如#B武器#A只能附魂增加#B攻击#A和#B暴击#A的精魄，不能附魂#B防御#A等其它类的精魄。", "锻造装备#B不会失败#A，但会#B扣除装备蕴灵#A，蕴灵为#B“0”#A的装备#B无法再次锻造#A。" }, { "选择#B攻#A指令，使用普通攻击打击敌人。", "选择#B药#A指令，可以在战斗中使用药物。", "选择#B商#A指令，可以在战斗中购买药物。", "选择#B技#A指令，运用掌握的技能给敌人#B造成更高的伤害#A或#B辅助友方#A。", "选择#B杀#A指令，给敌人造成巨大的伤害，可以用来对付#B难以战胜#A的敌人，但需要#B付费使用#A。", "下面是技能演示", "这里是你可以使用的技能，使用技能会消耗#B精力#A，当精力不足时，无法施放技能。", "技能不仅可以给敌人造成更高的伤害，某些技能还有#B附加效果#A，如#B昏迷#A、#B中毒#A等。" } };
  static final byte kindNone = 0;
  static final byte kindOne = 1;
  static final byte kindTwo = 2;
  static final byte kindThree = 3;
  static final byte kindFour = 4;

  /**
   * Offset of the 190x210 menu panel from the map scroll position; most screens add it to
   * TileMapView.scrollX and scrollY.
   */
  private static int offsetX = 25;
  private static int offsetY = 55;

	static String strings[];
	/**
	 * Row height of the sell list in drawSellPanel.
	 */
	static final byte BAR_HEIGHT = 20;
	/**
	 * Track segments of the quest scrollbar.
	 */
	final static byte SCROLLBAR_SEGMENTS = 5;
	/**
	 * Help text turned into glyph/colour pieces by loadGameInfo and shown when the state is 5.
	 */
	static char helpText[][];

	/**
	 * Puts the menu back to its first tab and clears forge selections. detailChars gets a new
	 * empty pair, so showHint and the panels treat it as "no detail".
	 */
	public static void reset() {
		menuPage = 0;
		slotIndex = selectedIndex = actorIndex = craftMode = 0;
		strings = null;
		detailChars = new char[2][];
		chosenCount = 1;
		chosenEquip = chosenSpirit = null;
	}

	/**
	 * Runs the tab bar's slide animation once per frame. When opening, the offset grows by 8 until
	 * it reaches 40 (0, 8, 16, 24, 32, 40). When closing, it shrinks by 8; the frame after it
	 * reaches 0 the menu leaves through changeState(10, returnState). From 40, that happens on the
	 * sixth frame.
	 */
	public static void updateScroll() {
		int originX = TileMapView.scrollX + offsetX;
		int depth = 10000;
		drawBackground();
		drawButtons(originX, TileMapView.scrollY + scrollOffset, depth);
		if (menuOpen) {
			scrollOffset = scrollOffset >= 40 ? scrollOffset : (scrollOffset + 8);
		} else if (!menuOpen) {
			if (scrollOffset > 0)
				scrollOffset -= 8;
			else {
				menuPage = 0;
				GameData.instance.changeState((byte) 10, returnState);
			}
		}
	}

	/**
	 * Draws the tab bar: the bar image twice at the panel centre with different anchor and
	 * transform bytes, then six tab icons 26 px apart.
	 */
	private static void drawButtons(int originX, int originY, int depth) {
		ImageCache.addImage(11, 0, originX + 95, originY, (byte) 8, (byte) 0,
				depth);
		ImageCache.addImage(11, 0, originX + 95, originY,(byte) 2, (byte) 1,
				depth);
		for (int btn = 0; btn < ITEM_LIMIT; btn++) {
			// The open tab comes from the tall tile strip and sits 5 px higher than the others,
			// which are cut from a 16-px-pitch strip.
			if (btn == menuPage) {
				ImageCache.addImageTiles(11, 1, originX + 30 + btn * 26, originY - 36, ITEM_LIMIT, 1, btn, 0, (byte) 3, (byte) 0, depth);
			} else {
				ImageCache.addImageRegion(11, 2, originX + 30 + btn * 26, originY - 31, btn * 16, 0, 15, 23, (byte) 3, (byte) 0, depth);
			}

		}

	}

	/**
	 * Clears behind the panel, draws the frame, then draws the page for menuPage 0 to 5. Any other
	 * value draws only the frame.
	 */
	public static void drawPanelByState() {
        int originX = TileMapView.scrollX + offsetX;
        int originY = TileMapView.scrollY + offsetY;
        int depth = 10000;

        drawBackground();
        drawPanel(originX, originY, depth);

        switch (menuPage) {
            case 0:
                drawCharacterScreen(originX, originY, depth);
                break;

            case 1:
                drawBagScreen(originX, originY, depth);
                break;

            case 2:
                drawSkillScreen(originX, originY, depth);
                break;

            case 3:
                drawTalentScreen(originX, originY, depth);
                break;
            case 4:
                drawQuestScreen(originX, originY, depth);
                break;
            case 5:
                drawSystemMenu(originX, originY, depth);
                break;
        }
    }

	/**
	 * Draws the forge panel with the highlight for the current forge tutorial page. Pages 3 and 5
	 * force the bag screen so the tutorial can point at the equipment or spirit list; pages 2 and
	 * 4 blink a frame over the equipment row (y+40) or the spirit row (y+70).
	 */
	static void drawForgeScreen() {
		int originX = TileMapView.scrollX + offsetX;
		int originY = TileMapView.scrollY + offsetY;
		int depth = 10000;
		switch (tutorialPage) {
		case 3:
			// Page 3 fakes an opened equipment list with its first cell selected.
			menuPage = 1;
			slotIndex = 0;
			selectedSlot = 0;
			buildEquipDetail(selectedSlot);
			drawPanelByState();
			break;
		case 5:
			// Page 5 loads the kind-2 bag entries into the list and shows the first one's gem
			// detail.
			menuPage = 1;
			slotIndex = 2;
			selectedIndex = 0;
			setItems(GameData.bagItems, GameData.indicesOfKind(2), true);
			loadGemInfo(selectedIndex);
			drawPanelByState();
			break;
		case 4:
			// Clearing selectedSlot keeps the equipment tooltip from showing while the spirit row
			// is highlighted.
			selectedSlot = -1;
			drawRoundedFrame(originX + 22, originY + 70, 140, 28, 2, depth + 1);
			drawForgePanel();
			break;
		case 2:
			drawRoundedFrame(originX + 22, originY + 40, 140, 28, 2, depth + 1);
			drawForgePanel();
			break;
		default:
			// Outside a tutorial, menuPage 10 is what makes drawPanel show title tile 10 for the
			// forge.
			menuPage = 10;
			drawForgePanel();
			break;
		}
	}

	
	/**
	 * Draws the forge panel: gold total, an equipment row and a spirit row, each with an icon box
	 * and a label bar, and the forge button. Rows sit 30 px apart from y+45. slotIndex 0 or 1
	 * frames a row's icon; 2 frames the button. Labels start as "select equipment"/"select spirit"
	 * and are replaced by the chosen item's label, the spirit's with " x count".
	 */
	static void drawForgePanel() {
	    String[] menuLabels = {"选择装备", "选择精魄"};
	    
	    int originX = TileMapView.scrollX + offsetX;
	    int originY = TileMapView.scrollY + offsetY;
	    int depth = 10000;

	    drawPanel(originX, originY, depth);
	    ImageCache.addRectPair(originX + 95 - 82, originY + 35, 164, 117, 0, ImageCache.colorOf('Z'), depth);

	    ImageCache.addImage(11, 39, originX + 95 + 25, originY + 12, (byte) 0, (byte) 0, depth);
	    ImageCache.addNumberEffect(GameData.gold, 11, 17, originX + 95 + 45, originY + 14, 10, 1, (byte) 0, depth);

	    // 绘制选中的装备项
	    if (chosenEquip != null) {
	        Skill itemData = GameData.equipments[GameData.unpackIndex(chosenEquip[1])];
	        menuLabels[0] = itemData.label;
	        ImageCache.addImageTiles(11, 22, originX + 27, originY + 45, 18, 1, itemData.flag, 0, (byte) 0, (byte) 0, depth + 1);
	    }

	    // 绘制选中的精魄项
	    if (chosenSpirit != null) {
	        AppContext entryData = GameData.spiritDefs[GameData.unpackIndex(chosenSpirit[1])];
	        menuLabels[1] = new StringBuffer().append(entryData.label).append(" x ").append(chosenCount).toString();
	        ImageCache.addImageTiles(11, 10, originX + 29, originY + 77, 4, 1, entryData.flags, 0, (byte) 0, (byte) 0, depth + 1);
	    }

	    // 绘制选择界面
	    for (int idx = 0; idx < 2; idx++) {
	        // The selected row uses the second strip of the label bar and white text; other rows
	        // use black text.
	        boolean isSelected = (idx == slotIndex);
	        
	        ImageCache.addImage(11, 36, originX + 27, originY + idx * 30 + 45, (byte) 0, (byte) 0, depth);
	        
	        ImageCache.addImageRegion(11, 43, originX + 52, originY + idx * 30 + 45, 0,
	                isSelected ? 0 : 20, 107, 20, (byte) 0, (byte) 0, depth);
	        
	        // 选项文字
	        ImageCache.addText(menuLabels[idx], originX + 105, originY + idx * 30 + 46, (byte) 3,
	                isSelected ? 0xFFFFFF : 0, depth);
	    }

	    // 选中框
	    if (slotIndex < 2) {
	        ImageCache.addRect(originX + 27, originY + slotIndex * 30 + 45, 17, 17, false, (byte) 0,
	                0xFFA200, depth + 1);
	        ImageCache.addRect(originX + 28, originY + slotIndex * 30 + 46, 15, 15, false, (byte) 0,
	                0xFFF000, depth + 1);
	    } else {
	        ImageCache.addRect(originX + 95 - 20, originY + 120, 40, 27, false, (byte) 0,
	                0xFFA200, depth + 2);
	        ImageCache.addRect(originX + 95 - 19, originY + 121, 38, 25, false, (byte) 0,
	                0xFFF000, depth + 2);
	        ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true, (byte) 0,
	                0x014461, depth + 1);
	    }

	    // 锻造按钮
	    boolean craftable = (chosenEquip != null && chosenSpirit != null);
	    ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, false, (byte) 0, 0,
	            depth + 1);
	    ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true, (byte) 0,
	            0x65D8EB, depth);
	    ImageCache.addText("锻造", originX + 95, originY + 125, (byte) 3, craftable ? ImageCache.colorOf('G')
	            : 0xFFFFFF, depth + 1);

	    // 锻造消耗显示
	    if (craftable) {
	        ImageCache.addStringEffect("消耗金钱：", originX + 27, originY + 95, (byte) 0, 0, ImageCache.colorOf('C'), depth);
	        int cost = computeCraftCost(chosenEquip, chosenSpirit);
	        ImageCache.addNumberEffect(cost, 11, 17, originX + 127, originY + 105, 10, 1, (byte) 0, depth);
	    }
	}

	/**
	 * 锻造所需金钱，最少为10
	 */
	static int computeCraftCost(short equipEntry[], short spiritEntry[]) {
		// Cost is 2 x entry[2] x grade x equipment tier, at least 10. entry[2] is the field read
		// elsewhere as the stack amount, and the grade is spiritIndex / 7 + 1. For example amount
		// 3, spirit index 9 (grade 2) and tier 4 give 2*3*2*4 = 48. A tier or amount of 0 gives 0,
		// which the floor turns into 10.
		Skill equipment = GameData.equipments[GameData.unpackIndex(equipEntry[1])];
		short spiritIndex = GameData.unpackIndex(spiritEntry[1]);
		int base = spiritEntry[2];
		return Math.max(2 * base * ((spiritIndex / 7) + 1) * equipment.tier, 10);
	}

	/**
	 * 作用:锻造界面的按键监听
	 */
	static void onForgeKey(int keyCode) {
		// Key handler of the forge panel (state 79). Up and down move among the three rows and
		// stop at the ends instead of wrapping.
		final int limit = 3;
		switch (keyCode) {
		case MainCanvas.KEY_DOWN:
		   slotIndex = (slotIndex == limit - 1) ? limit - 1 : slotIndex + 1;
			break;
		case MainCanvas.KEY_UP:
			slotIndex = (slotIndex == 0) ? 0 : slotIndex - 1;
			break;
		// Leaving the forge drops both selections and the quantity so the next visit starts empty.
		case MainCanvas.KEY_BACK:
		case MainCanvas.KEY_SOFT_RIGHT:
			chosenCount = 1;
			chosenEquip = chosenSpirit = null;
			menuPage = craftMode = slotIndex = selectedIndex = 0;
			MainCanvas.setState(MainCanvas.STATE_MAP);
			break;
		// Star opens the forge tutorial (tutorial 1) in state 80 from its first page.
		case MainCanvas.KEY_STAR:
			MainCanvas.setState((byte) 80);
			tutorialId = 1;
			tutorialPage = 0;
			showTutorialPage((byte) 1, tutorialPage);
			break;
		case MainCanvas.KEY_SOFT_LEFT:
		case MainCanvas.KEY_FIRE:
			switch (slotIndex) {
			// The equipment row fills itemIds with equipment other than kind 5 and artifactIds
			// with kind-5 equipment, then opens the picker (state 83) with the grid cursor on the
			// first cell.
			case 0:
				setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte) 5), true);
				setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte) 5), (byte) 5, true);
				menuPage = 1;
				slotIndex = selectedSlot = 0;
				buildEquipDetail(selectedIndex);
				MainCanvas.setState((byte) 83);
				break;
			case 1:
				// A spirit can only be picked after the equipment, because the allowed spirit
				// types come from that equipment's kind through AppContext.bonusStats.
				if (chosenEquip == null) {
					MainCanvas.showPopup(new String[] { "请选择装备！" });
					break;
				}
				byte types[] = AppContext.bonusStats(GameData.equipments[GameData.unpackIndex(chosenEquip[1])].kind);
				setItems(GameData.bagItems, GameData.indicesOfCrude(types), false);
				MainCanvas.setState((byte)82);
				loadGemInfo(selectedIndex);
				menuPage = 1;
				slotIndex = 2;
				break;
			// The forge button tries the craft with the chosen quantity; craftItem shows its own
			// result popup.
			case 2:
				craftItem(chosenEquip, chosenSpirit, chosenCount);
			}

		}
	}

	/**
	 * 作用：校验强度与金钱并执行锻造，返回是否成功
	 */
	static boolean craftItem(short[] equipEntry, short[] spiritEntry, short count) {
		// Checks, in this order, that an equipment and a spirit are chosen, that the equipment's
		// strength (entry[3]) covers strengthCost times the count, and that gold covers the cost.
		// Only then are materials consumed and gold deducted. With strength 30 and strengthCost 8,
		// a count of 3 needs 24 and passes, while 4 needs 32 and fails. Every path ends in exactly
		// one popup.
		boolean success = false;
		String text;

		// 校验兵器
		if (equipEntry == null) {
			text = "请选择装备";
		}
		// 校验精魄
		else if (spiritEntry == null) {
			text = "请选择精魄";
		} else {
			Skill baseWeapon = GameData.equipments[GameData.unpackIndex(chosenEquip[1])];
			AppContext spirit = GameData.spiritDefs[GameData.unpackIndex(chosenSpirit[1])];
			short requirement = chosenEquip[3];
			int craftCost = computeCraftCost(equipEntry, spiritEntry);

			if (requirement < spirit.strengthCost * count) {
				text = "强度不够，无法锻造！";
			} else if (craftCost > GameData.gold) {
				text = "金钱不足，无法锻造！";
			} else {
				consumeMaterials(equipEntry, spiritEntry, count);
				text = "锻造成功！";
				GameData.gold -= craftCost;
				// After a success the selections are cleared so the button cannot forge again with
				// a spirit stack that has already been used up.
				chosenCount = chosenMax = 1;
				chosenEquip = chosenSpirit = null;
				slotIndex = 0;
				success = true;
			}
		}

		MainCanvas.showPopup(new String[] { text });
		return success;
	}

	/**
	 * 作用：按精魄属性提升装备数值并扣除强度，然后更新精魄记录
	 */
	private static void consumeMaterials(short[] equipEntry, short[] spiritEntry, short quantity) {
		// Applies the spirit to the equipment entry. For each bonus position of the equipment kind
		// that matches the spirit's attribute, it adds bonus x quantity to the matching column
		// from GameData.BONUS_COLUMNS and takes strengthCost x quantity from entry[3]. With bonus
		// 5 and quantity 3 the column gains 15. The spirit stack is then reduced by the quantity
		// even when no position matched.
		Skill weapon = GameData.equipments[GameData.unpackIndex(equipEntry[1])];
		AppContext spirit = GameData.spiritDefs[GameData.unpackIndex(spiritEntry[1])];
		byte[] attrs = AppContext.bonusStats(weapon.kind);
		int statValue;
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] == spirit.attrType) {
				statValue = spirit.bonus;
				equipEntry[GameData.BONUS_COLUMNS[i]] += (short) (statValue * quantity);
				equipEntry[3] -= spirit.strengthCost * quantity;
			}
		}
		// The spirit is found again by its packed id rather than through the picker index, because
		// the bag vector may have been reloaded since it was chosen.
		int bagIndex = GameData.findBagIndex(spiritEntry[1]);
		short hold[] = (short[]) GameData.bagItems.elementAt(bagIndex);
		GameData.reduceBagItem(bagIndex,  quantity);
	}

	/**
	 * 作用：装备选择界面的按键处理，移动光标、确认或返回
	 */
	 public static void onForgeEquipKey(int keyCode) {
	        // Key handler of the forge equipment picker (state 83). The cursor moves between the
	        // 2x3 artifact grid and the 4-column, 96-cell equipment grid, and whichever cursor is
	        // not in use stays at -1.
	        switch (keyCode) {
	            case MainCanvas.KEY_RIGHT:
	                if (selectedSlot < 0) {
	                    // Moving right from the right artifact column jumps into the grid.
	                    // Artifact row r maps to grid slot r*8, the start of grid row 2r, so
	                    // artifact 3 (row 1) lands on slot 8.
	                    selectedSlot = artifactCursor % 2 == 1 ? artifactCursor / 2 * 8 : selectedSlot;
	                    artifactCursor = artifactCursor % 2 == 1 ? -1 : artifactCursor + 1;
	                    break;
	                }
	                if (artifactCursor < 0) {
	                    // Inside the grid, right runs through all 96 cells and wraps from 95 back
	                    // to 0.
	                    selectedSlot = selectedSlot == 95 ? 0 : selectedSlot + 1;
	                }
	                break;
	                
	            case MainCanvas.KEY_LEFT:
	                if (selectedSlot < 0) {
	                    // Left on the artifact grid cycles through all six cells, wrapping from 0
	                    // to 5.
	                    artifactCursor = artifactCursor == 0 ? 5 : artifactCursor - 1;
	                    break;
	                }
	                if (artifactCursor < 0) {
	                    // Left from grid column 0 returns to the right artifact cell of the
	                    // matching row, (slot % 24 / 8) * 2 + 1. Slot 12 gives 12/8 = 1 and so
	                    // artifact 3.
	                    artifactCursor = selectedSlot % 4 == 0 ? selectedSlot % 24 / 8 * 2 + 1 : artifactCursor;
	                    selectedSlot = selectedSlot % 4 == 0 ? -1 : selectedSlot - 1;
	                }
	                break;
	                
	            case MainCanvas.KEY_DOWN:
	                if (selectedSlot < 0) {
	                    // Down from the bottom artifact row (cells 4 and 5) wraps to the top row
	                    // by subtracting 4; otherwise it moves down one row (+2). The grid check
	                    // below then does nothing, because artifactCursor is still set.
	                    artifactCursor = 5 - artifactCursor < 2 ? artifactCursor - 4 : artifactCursor + 2;
	                }
	                if (artifactCursor < 0) {
	                    // Down from the last grid row (92 to 95) wraps to the same column of row
	                    // 0.
	                    selectedSlot = 95 - selectedSlot < 4 ? selectedSlot % 4 : selectedSlot + 4;
	                }
	                break;
	                
	            case MainCanvas.KEY_UP:
	                if (selectedSlot < 0) {
	                    // Up from the top artifact row wraps to the bottom row (+4).
	                    artifactCursor = artifactCursor < 2 ? 4 + artifactCursor : artifactCursor - 2;
	                }
	                if (artifactCursor < 0) {
	                    // Up from grid row 0 wraps to the same column of the last row, slot 92 +
	                    // column.
	                    selectedSlot = selectedSlot < 4 ? 92 + selectedSlot : selectedSlot - 4;
	                }
	                break;
	                
	            case MainCanvas.KEY_SOFT_LEFT:
	            case MainCanvas.KEY_FIRE:
	                // 处理选择确认
	                if (artifactCursor > -1 && artifactCursor < artifactIds.length) {
	                    MainCanvas.showPopup(new String[]{"神器不能锻造！"});
	                } else if (selectedSlot > -1 && selectedSlot < itemIds.length) {
	                    // A grid pick stores the bag entry itself and returns to the forge with
	                    // the spirit row selected.
	                    chosenEquip = (short[]) itemList.elementAt(itemIds[selectedSlot]);
	                    MainCanvas.setState((byte) 79);
	                    menuPage = 0;
	                    selectedSlot = -1;
	                    slotIndex = 1;
	                }
	                break;
	                
	            case MainCanvas.KEY_BACK:
	            case MainCanvas.KEY_SOFT_RIGHT:
	                // 处理取消选择
	                MainCanvas.setState((byte) 79);
	                menuPage = 0;
	                slotIndex = 0;
	                selectedSlot = -1;
	                artifactCursor = -1;
	                break;
	        }
	        
	        // 更新界面显示
	        if (selectedSlot > -1) {
	            buildEquipDetail(selectedSlot);
	        } else if (artifactCursor > -1) {
	            buildSkillLines(artifactCursor);
	        }
	    }

	/**
	 * 合成精魄的界面
	 * 
	 */
	static void drawCombinePanel() {
		// Draws the spirit combine panel: the gold total, one spirit row at y+75 and the combine
		// button. slotIndex 0 frames the row and 1 frames the button. Once a spirit is chosen, its
		// label with the count and the combine cost are shown.
		String menuLabels[] = { "选择精魄" };
		int originX = TileMapView.scrollX + offsetX;
		int originY = TileMapView.scrollY + offsetY;
		int depth = 10000;

		drawPanel(originX, originY, depth);
		ImageCache.addRectPair(originX + 95 - 82, originY + 35, 164, 117, 0, ImageCache.colorOf('Z'), depth);

		ImageCache.addImage(11, 39, originX + 95 + 25, originY + 12, (byte) 0, (byte) 0,
				depth);
		ImageCache.addNumberEffect(GameData.gold, 11, 17, originX + 95 + 45, originY + 14,
				10, 1, (byte) 0, depth);

		if (chosenSpirit != null) {
			AppContext entryItem = GameData.spiritDefs[GameData.unpackIndex(chosenSpirit[1])];
			menuLabels[0] = new StringBuffer().append(entryItem.label)
					.append(" x ").append(chosenCount).toString();
			ImageCache.addImageTiles(11, 10, originX + 29, originY + 77, 4, 1, entryItem.flags, 0, (byte) 0, (byte) 0, depth +1);
		}

		ImageCache.addImage(11, 36, originX + 27, originY + 75, (byte) 0, (byte) 0, depth);
		ImageCache.addImageRegion(11, 43, originX + 52, originY + 75, 0,
				slotIndex == 0 ? 0 : 20, 107, 20, (byte) 0, (byte) 0, depth);
		ImageCache.addText(menuLabels[0], originX + 105, originY + 76, (byte) 3,
				slotIndex == 0 ? 0xFFFFFF : 0, depth);

		if (slotIndex < 1) {
			ImageCache.addRect(originX + 27, originY + 75, 17, 17, false,(byte) 0,
					0xFFA200, depth + 1);
			ImageCache.addRect(originX + 28, originY + 76, 15, 15, false,(byte) 0,
					0xFFF000, depth + 1);
		} else {
			ImageCache.addRect(originX + 95 - 20, originY + 120, 40, 27,false, (byte) 0,
					0xFFA200, depth + 2);
			ImageCache.addRect(originX + 95 - 19, originY + 121, 38, 25,false, (byte) 0,
					0xFFF000, depth + 2);
			ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5,
					5, true, (byte) 0, 0x014461, depth + 1);
		}
		boolean hasSpirit = (chosenSpirit != null);

		ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, false,
				(byte) 0, 0, depth + 1);
		ImageCache.addRoundRect(originX + 95 - 20, originY + 120, 40, 27, 5, 5, true,
				(byte) 0, 0x65D8EB, depth);
		ImageCache.addText("合成", originX + 95, originY + 125, (byte) 3,
				hasSpirit ? ImageCache.colorOf('G') : 0xFFFFFF, depth + 1);

		if (hasSpirit) {
			ImageCache.addStringEffect("消耗金钱：", originX + 27, originY + 95, (byte) 0, 0,
					ImageCache.colorOf('C'), depth);
			int cost = combineCost(chosenSpirit);
			ImageCache.addNumberEffect(cost, 11, 17, originX + 127, originY + 105,
					10, 1, (byte) 0, depth);
		}
	}

	/**
	 * 精魄合成所需金钱
	 * 
	 */
	public static int combineCost(short[] spiritEntry) {
		// Cost is batches x 20 x grade factor x chance factor. Batches are chosenCount / 3, the
		// grade factor is index / 3 + 1, and the chance factor is 1 when combineChance / 50 equals
		// 1 (chance 50 to 99) and 3 otherwise, including 100. Index 4, count 7 and chance 60 give
		// 2*20*2*1 = 80; chance 30 gives 240. Fewer than three spirits cost 0.
		int gradeFactor = GameData.unpackIndex(spiritEntry[1]) / 3 + 1;
		int batches = chosenCount / 3;
		int batchPrice = 20;
		boolean isExactly50 = (combineChance / 50) == 1;
		int chanceFactor = isExactly50 ? 1 : 3;
		return batches * batchPrice * gradeFactor * chanceFactor;
	}

	/**
	 * Combines spirits three to one into the same slot of the next grade. spiritDefs is treated as
	 * three equal grade blocks: with 21 definitions, index i becomes i + 7 and indices from 14 up
	 * are already top grade. Spirits and gold are taken whether the roll succeeds or not, and only
	 * whole batches are used: a count of 7 uses 6 and leaves chosenCount at 1.
	 */
	private static boolean tryCombine(short[] spiritEntry) {
		if (spiritEntry == null) {
			MainCanvas.showPopup(new String[] { "请选择精魄！" });
			return false;
		}
		if (chosenCount < 3) {
			MainCanvas.showPopup(new String[] { "精魄数量不足！" });
			return false;
		}
		short spiritIndex = GameData.unpackIndex(spiritEntry[1]);
		int topGradeStart = GameData.spiritDefs.length / 3 * 2;

		if (spiritIndex >= topGradeStart) {
			MainCanvas.showPopup(new String[] { "精魄已升至最高级！" });
			return false;
		}
		int cost = combineCost(spiritEntry);

		if (GameData.gold < cost) {
			MainCanvas.showPopup(new String[] { "金钱不足！" });
			return false;
		}
		// The roll fails when randomRange(1, 100) exceeds combineChance, so chance 100 always
		// succeeds and 0 always fails.
		if (ImageCache.randomRange(1, 100) > combineChance) {
			MainCanvas.showPopup(new String[] { "合成失败！" });
			GameData.removeItems(2, spiritIndex, chosenCount / 3 * 3);
			chosenCount -= chosenCount / 3 * 3;
			GameData.gold -= cost;
			return false;
		} else {
			// Success adds one next-grade spirit per batch before removing the inputs.
			GameData.addStack(2, spiritIndex + GameData.spiritDefs.length / 3, chosenCount / 3, true);
			GameData.removeItems(2, spiritIndex, chosenCount / 3 * 3);
			chosenCount -= chosenCount / 3 * 3;
			GameData.gold -= cost;
			return true;
		}

	}

	/**
	 * 作用：精魄合成界面的按键监听
	 */
	public static void onCombineKey(int keyCode) {
		// Key handler of the combine panel (state 86). Up and down toggle between the spirit row
		// and the button.
		switch (keyCode) {
		case MainCanvas.KEY_DOWN:
		case MainCanvas.KEY_UP:
			slotIndex = (slotIndex == 0) ? 1 : 0;
			break;
		case MainCanvas.KEY_BACK:
		case MainCanvas.KEY_SOFT_RIGHT:
			chosenSpirit = null;
			slotIndex = 0;
			craftMode = 0;
			chosenCount = 1;
			MainCanvas.setState(MainCanvas.STATE_MAP);
			break;

		case MainCanvas.KEY_SOFT_LEFT:
		case MainCanvas.KEY_FIRE:
			// The spirit row opens the spirit picker (state 82) with slotIndex 2, loading every
			// kind-2 bag entry.
			if (slotIndex == 0) {
				menuPage = 1;
				slotIndex = 2;
				setItems(GameData.bagItems, GameData.indicesOfKind(2), true);
				loadGemInfo(selectedIndex);
				MainCanvas.setState((byte) 82);
			} else {
				tryCombine(chosenSpirit);
			}
			break;
		}
	}

	/**
	 * Draws the nine system menu rows 18 px apart from strips 50 (normal) and 51 (selected); the
	 * nine rows match the nine entries of handlePurchaseKey.
	 */
	private static void drawSystemMenu(int originX, int originY, int depth) {
		drawNavArrows(originX, originY, 0, 0, depth);
		int rows = 9;
		for (int i = 0; i < rows; i++) {
			boolean isSelected = selectedIndex == i;
			// The highlight is drawn at the selected row's position on every pass, so it always
			// sits under the selected label.
			ImageCache.addImageTiles(11, 47, originX + 95, originY + selectedIndex * 18 + 27, 1,
					2, 0, 0, (byte) 3, (byte) 0, depth);
			ImageCache.addImageRegion(11, isSelected ? 51 : 50, originX + 95, originY + i * 18 + 27, 0, i * 17,
					136, 17, (byte) 3, (byte) 0, depth + 1);
		}
	}

	/**
	 * Quest page: list box, right arrow only, bottom bar, line tabs, four-row list and scrollbar.
	 */
	private static void drawQuestScreen(int originX, int originY, int depth) {
		ImageCache.addRectPair(originX + 95 - 82, originY + 34, 164, 117, 0, ImageCache.colorOf('Z'), depth);
		drawNavArrows(originX, originY, -1, 0, depth);
		drawBottomBar(originX, originY, depth);
		drawQuestTabs(originX, originY, depth + 1);
		drawQuestList(originX, originY, depth);
		drawQuestScrollbar(originX, originY, depth);

	}

	private static void drawQuestTabs(int originX, int originY, int depth) {
		// slotIndex 0 is the main line. The active tab is cut 22 px tall and sits one pixel lower
		// than the 15-px inactive tab.
		boolean mainTab = slotIndex == 0;
		if (mainTab) {
			ImageCache.addImageRegion(11, 48, originX + 95 + 19, originY + 27, 0, 15, 29, 22,
					(byte) 8, (byte) 0, depth);
			ImageCache.addImageRegion(11, 48, originX + 95 + 21, originY + 26, 29, 0, 29, 15,
					(byte) 2, (byte) 0, depth);
		} else {
			ImageCache.addImageRegion(11, 48, originX + 95 + 19, originY + 26, 0, 0, 29, 15,
					(byte) 8, (byte) 0, depth);
			ImageCache.addImageRegion(11, 48, originX + 95 + 21, originY + 27, 29, 15, 29, 22,
					(byte) 2, (byte) 0, depth);
		}
	}

	// 物品项绘制
	private static void drawQuestList(int originX, int originY, int depth) {
		// Shows the page of four quests that holds selectedIndex and highlights its row. With
		// selectedIndex 6 the page is 1, rows show quests 4 to 7, and row 2 is highlighted. Quests
		// with flag 0 show "????", and flag 2 adds a marker icon.
		int rows = 4;
		int page = selectedIndex / rows;
		int start = page * rows;
		int end = (questList.length);
		for (int idx = 0; idx < rows; ++idx) {
			boolean isSelected = selectedIndex % rows == idx;
			ImageCache.addImageTiles(11, 43, originX + 95, originY + idx * 27 + 44, 1, 2, 0,
					isSelected ? 0 : 1, (byte) 3, (byte) 0, depth);
			if (idx < end - start) {
				AssetLoader quest = questList[page * rows + idx];
				ImageCache.addText(
						quest.flag == 0 ? "????" : quest.name,
						originX + 95 - 4, originY + idx * 27 + 45, (byte) 3, (isSelected ? 0xFFFFFF : 0),
						depth + 1);
				if (quest.flag == 2) {
					ImageCache.addImage(11, 49, originX + 120, originY + idx * 27 + 40, (byte) 0,(byte) 0,depth + 1);
				}
			}
			// Only the selected row draws the description, so it is drawn once per frame under the
			// list.
			if (isSelected && detailChars[0] != null) {
				drawCharList(detailChars, originX + 95 - 70, originY + 155, 140, 28, 7, depth);
			}
		}
	}

	// 滚动条绘制
	private static void drawQuestScrollbar(int originX, int originY, int depth) {
		// Draws the track, its two end caps and a thumb that moves by 65 / (pages - 1) pixels per
		// page, with the division done first. Ten quests give three pages and a step of 32, so
		// selectedIndex 9 (page 2) puts the thumb 64 px down.
		int totalItems = questList.length;
		int pageSize = 4;
		int totalPages = (totalItems % pageSize) == 0 ? (totalItems / pageSize) : (totalItems / pageSize + 1);
		for (int i = 0; i < SCROLLBAR_SEGMENTS; i++) {
			ImageCache.addImageRegion(11, 29, originX + 164, originY + 10 + 54 + i * 12, 7, 1, 5,
					12, (byte) 0, (byte) 0, depth);
		}
		ImageCache.addImageRegion(11, 29, originX + 164, originY + 10 + 42, 7, 0, 5, 13,
				(byte) 0, (byte) 0, depth);
		ImageCache.addImageRegion(11, 29, originX + 164, originY + 121, 7, 0, 5, 13,
				(byte) 0, (byte) 2, depth);
		ImageCache.addImageRegion(11, 29, originX + 163,
				originY + 10 + 47 + (65 / Math.max(totalPages - 1, 1)) * (selectedIndex / pageSize), 0, 2, 7, 8, (byte) 0, (byte) 0,
				depth);
	}

	private static void drawTalentScreen(int originX, int originY, int depth) {
		// Talent page for the member at actorIndex: points and grid, navigation, bottom bar,
		// member tabs, level dots and the tutorial highlight, drawn last and one layer higher.
		BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
		ImageCache.addRectPair(originX + 95 - 82, originY + 34,164, 117, 0, ImageCache.colorOf('Z'), depth);
		drawTalentGrid(unit, originX, originY, depth);
		drawNavArrows(originX, originY, 0, 0, depth);
		drawBottomBar(originX, originY, depth);
		drawMemberTabs(originX, originY, depth);
		drawTalentLevels(unit, originX, originY, depth);
		drawTalentTutorialMark(originX, originY, depth + 2);
	}


    static byte[] bufferB;
    static byte[] bufferC;
    static short[] cache;
    static String[] messages;

    /**
     * Draws the available points and the 5x3 talent grid; four columns come from one grid call and
     * the fifth from a second call. The selection frame and the scrolling description are skipped
     * in state 65, where the player is still choosing a member.
     */
    private static void drawTalentGrid(BattleUnit unit, int x, int y, int depth) {
	ImageCache.addImageTiles(11, 46, x + 133, y + 47, 1, 2, 0, 0, (byte) 4, (byte) 0, depth);
	ImageCache.addText("天赋：" + unit.talentPoints, x + 130, y + 46, (byte) 4, 16777215, depth);
	ImageCache.addRect(x + 18, y + 58, 155, 88, true, (byte) 0, 8686746, depth);
	drawRepeatedGrid(11, 45, x + 26, y + 66, 27, 20, 0, 0, 4, 3, 0, 6, (byte) 0, (byte) 0, depth);
	drawRepeatedGrid(11, 45, x + 134, y + 66, 20, 20, 0, 20, 1, 3, 0, 6, (byte) 0, (byte) 0, depth);
	if (MainCanvas.currentState != 65) {
	    // 选中格的双层边框
	    ImageCache.addRect(x + selectedIndex % 5 * 27 + 26, y + selectedIndex / 5 * 26 + 66, 19, 19, false, (byte) 0, 16753152, depth);
	    ImageCache.addRect(x + selectedIndex % 5 * 27 + 27, y + selectedIndex / 5 * 26 + 67, 17, 17, false, (byte) 0, 16773120, depth);
	    drawScrollingList(messages, x + 25, y + 155, 145, 30, 16777215, depth + 1);
	}
    }

    /**
     * Adds the talent tutorial's highlight for the current page. Page 0 pulses around the points
     * counter, pages 2 to 4 blink around one grid row each, page 5 walks the cursor along the
     * first row every 10 ticks to show the left-to-right order, and page 6 fixes the cursor on
     * talent 1 and frames its level dots.
     */
    static void drawTalentTutorialMark(int x, int y, int depth) {
	switch (tutorialPage) {
	    case 0:
		drawPulsingFrame(x + 133, y + 44, 80, 25, 3, depth);
		break;
	    case 2:
	    case 3:
	    case 4:
		drawRoundedFrame(x + 20, y + 26 * (tutorialPage - 2) + 60, 140, 30, 2, depth);
		break;
	    case 5:
		if (MainCanvas.tickCounter % 10 == 0) {
		    // The cursor cycles 0 to 4 and the description follows it.
		    selectedIndex = ++selectedIndex % 5;
		    setItemLines(GameData.getMemberTalents(actorIndex)[selectedIndex]);
		}
		break;
	    case 6:
		selectedIndex = 1;
		setItemLines(GameData.getMemberTalents(actorIndex)[selectedIndex]);
		drawRoundedFrame(x + 153, y + 65, 20, 70, 2, depth);
		break;
	    default:
		break;
	}
    }

    /**
     * Draws each talent icon, using the learned column when its level is above 0, then a column of
     * maxLevel dots 13 px apart for the selected talent. Filled dot i comes from y = 50 -
     * (maxLevel - i) * 10 of the strip and empty ones from y = 50. With maxLevel 3 and level 2 the
     * sources are 20, 30 and 50.
     */
    private static void drawTalentLevels(BattleUnit unit, int x, int y, int depth) {
	int length = unit.talentList.length;
	for (int i = 0; i < length; i++) {
	    boolean learned = unit.talentList[i].level > 0;
	    ImageCache.addImageTiles(11, 42, x + i % 5 * 27 + 28, y + i / 5 * 26 + 68, 2, 4, learned ? 0 : 1,
		    unit.talentList[i].iconCell, (byte) 0, (byte) 0, depth);
	}
	byte rank = unit.talentList[selectedIndex].level;
	byte maxRank = unit.talentList[selectedIndex].maxLevel;
	if (MainCanvas.currentState != 65) {
	    for (int i = 0; i < maxRank; i++) {
		ImageCache.addImageRegion(11, 52, x + 159, y + i * 13 + 70, 0, rank > i ? 50 - (maxRank - i) * 10 : 50, 10, 10,
			(byte) 0, (byte) 0, depth);
	    }
	    // 最高一级闪烁
	    if (rank > 0) {
		ImageCache.addImageRegion(11, 52, x + 159, y + (rank - 1) * 13 + 70, 0,
			blinkTimer % 10 < 5 ? 50 - (maxRank - rank + 1) * 10 : 50, 10, 10, (byte) 0, (byte) 0, depth);
	    }
	    if (blinkTimer > 0) {
		blinkTimer--;
	    }
	}
    }

    /**
     * Shows the point cost of the selected talent and a yes/no prompt in a box centred on the
     * panel. Its width is 20 px per character plus 4, sized from the cost line.
     */
    public static void drawUpgradeConfirm() {
	Talent[] talents = GameData.getMemberTalents(actorIndex);
	int x = TileMapView.scrollX + offsetX;
	int y = TileMapView.scrollY + offsetY;
	String text = "升级所需天赋 " + talents[selectedIndex].pointCost;
	int width = text.length() * 20 + 4;
	ImageCache.addBorderedRect(x + 95 - width / 2, y + 105 - 32, width, 64, ImageCache.colorOf('X'), -872208585, 10000);
	ImageCache.addText(text, x + 95, y + 105 - 20, (byte) 4, 16777215, 10000);
	ImageCache.addText("是否升级？", x + 95, y + 105, (byte) 4, 16777215, 10000);
	ImageCache.addText("是", x + 95 - (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
	ImageCache.addText("否", x + 95 + (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
    }

    /**
     * Shows the talent result box, sized from the longer of the two text lines at 20 px per
     * character, with only a back label.
     */
    public static void drawMessageBox() {
	int x = TileMapView.scrollX + offsetX;
	int y = TileMapView.scrollY + offsetY;
	int width = Math.max(message.length(), messageDetail.length()) * 20 + 4;
	ImageCache.addBorderedRect(x + 95 - width / 2, y + 105 - 32, width, 64, ImageCache.colorOf('X'), -872208585, 10000);
	ImageCache.addText(message, x + 95, y + 105 - 20, (byte) 4, 16777215, 10000);
	ImageCache.addText(messageDetail, x + 95, y + 105, (byte) 4, 16777215, 10000);
	ImageCache.addText("返回", x + 95 + (width - 40) / 2, y + 105 + 20, (byte) 4, 16776960, 10000);
    }

    /**
     * Skill page: list box, arrows, bottom bar, member tabs, scrollbar, and the list drawn 5 px
     * higher.
     */
    private static void drawSkillScreen(int x, int y, int depth) {
	ImageCache.addRectPair(x + 95 - 82, y + 34, 164, 117, 0, ImageCache.colorOf('Z'), depth);
	drawNavArrows(x, y, 0, 0, depth);
	drawBottomBar(x, y, depth);
	drawMemberTabs(x, y, depth);
	drawSkillScrollbar(x, y, depth);
	drawSkillList(x, y - 5, depth);
    }

    /**
     * Draws five skill rows per page, 22 px apart, with icons and names; rows past the member's
     * skill count show "????". The page is selectedIndex / 5, so index 7 shows skills 5 to 9 with
     * row 2 highlighted. In state 63, where a member is being chosen, no row is highlighted and
     * the description is hidden.
     */
    private static void drawSkillList(int x, int y, int depth) {
	drawRepeatedGrid(11, 36, x + 27, y + 45, 18, 18, 0, 0, 1, 5, 0, 4, (byte) 0, (byte) 0, depth);
	drawRepeatedGrid(11, 43, x + 52, y + 45, 107, 20, 0, 20, 1, 5, 0, 2, (byte) 0, (byte) 0, depth);
	BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
	int perPage = 5;
	int len = unit.learnedSkills.length;
	for (int i = 0; i < perPage; i++) {
	    boolean selected = selectedIndex % perPage == i && MainCanvas.currentState != 63;//是否选中
	    int itemIndex = i + selectedIndex / perPage * perPage;
	    if (i < len - selectedIndex / perPage * perPage) {
		ImageCache.addImageTiles(11, 42, x + 28, y + i * 22 + 46, 2, 4, 0, unit.learnedSkills[itemIndex].iconIndex, (byte) 0, (byte) 0, depth);
	    }
	    ImageCache.addText(i < len - selectedIndex / 5 * 5 ? unit.learnedSkills[itemIndex].name : "????", x + 106,
		    y + i % 5 * 22 + 46, (byte) 3, selected ? 16777215 : 0, depth + 1);
	}
	if (MainCanvas.currentState != 63) {
	    ImageCache.addRect(x + 27, y + 45 + selectedIndex % 5 * 22, 17, 17, false, (byte) 0, 16753152, depth);
	    ImageCache.addRect(x + 28, y + 46 + selectedIndex % 5 * 22, 15, 15, false, (byte) 0, 16773120, depth);
	    ImageCache.addImageTiles(11, 43, x + 52, y + selectedIndex % 5 * 22 + 45, 1, 2, 0, 0, (byte) 0, (byte) 0, depth);
	    drawCharList(detailChars, x + 25, y + 160, 145, 30, charsPerLine, depth);
	}
    }

    /**
     * Draws the skill scrollbar; the thumb moves 65 px per page of five skills.
     */
    private static void drawSkillScrollbar(int x, int y, int depth) {
	for (int i = 0; i < 5; i++) {
	    ImageCache.addImageRegion(11, 29, 164 + x, 64 + i * 12 + y, 7, 1, 5, 12, (byte) 0, (byte) 0, depth);
	}
	ImageCache.addImageRegion(11, 29, 164 + x, 52 + y, 7, 0, 5, 13, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 29, 164 + x, 121 + y, 7, 0, 5, 13, (byte) 0, (byte) 2, depth);
	ImageCache.addImageRegion(11, 29, 163 + x, 57 + (selectedIndex / 5) * 65 + y, 0, 2, 7, 8, (byte) 0, (byte) 0, depth);
    }

    /**
     * Character page: bars, equipped slots, values, level and stats, any open choice popup, and
     * the animated portrait.
     */
    private static void drawCharacterScreen(int x, int y, int depth) {
	BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
	drawBottomBar(x, y, depth);
	drawMemberTabs(x, y, depth + 1);
	drawStatBars(unit, x, y, depth);
	drawEquippedSlots(unit, x, y, depth);
	drawStatValues(unit, x, y, depth);
	drawLevelAndStats(unit, x, y + 15, depth);
	drawChoicePopup(x, y, depth);
	drawUnitIcon(x + 51, y + 85, depth + 1);
	drawNavArrows(x, y, 0, 0, 10000);
    }

    /**
     * Alternates between frames 0 and 1 every five ticks to animate the member's sprite.
     */
    static void drawUnitIcon(int x, int y, int depth) {
	int frame = MainCanvas.tickCounter / 5 % 2;
	byte type = GameData.units[GameData.partyIndices[actorIndex]].unitType;
	ImageCache.addPieceEffect(10, type, GameDataLoader.spriteFrames[type], GameDataLoader.spriteRegions[type], x, y, frame, false, (byte) 2, depth);
    }

    /**
     * Draws the member's five equip slots around the portrait box at the fixed offsets below. Slot
     * 3 uses the artifact icon sheet (6 tiles) instead of the equipment sheet (18 tiles). Equipped
     * slot arrays hold a plain equipment index at [0], not a packed id.
     */
    public static void drawEquippedSlots(BattleUnit unit, int x, int y, int depth) {
	ImageCache.addRect(x + 37, y + 42, 47, 46, false, (byte) 0, 83041, depth);
	ImageCache.addRect(x + 38, y + 43, 45, 44, false, (byte) 0, 12579831, depth);
	ImageCache.addRect(x + 39, y + 44, 44, 43, true, (byte) 0, 0, depth);

	// 五个格子的位置
	byte[][] offsets = new byte[][] {
		{24, 52},
		{52, 32},
		{78, 52},
		{71, 78},
		{31, 78}
	};
	for (int i = 0; i < 5; i++) {
	    ImageCache.addImageTiles(11, 16, x + offsets[i][0], y + offsets[i][1], 5, 1, i, 0, (byte) 0, (byte) 0, depth);
	    if (unit.equipSlots[i] != null) {
		boolean rare = i == 3;
		byte iconIdx = GameData.equipments[unit.equipSlots[i][0]].flag;
		ImageCache.addImageTiles(11, rare ? 37 : 22, x + offsets[i][0] + 1, y + offsets[i][1] + 1, rare ? 6 : 18, 1, iconIdx, 0,
			(byte) 0, (byte) 0, depth);
	    }
	}

	// State 31 means the player is still choosing a member, so no slot cursor is drawn. In state
	// 38 the bottom bar shows the inventory, so the equipped item's text is not scrolled there.
	if (MainCanvas.currentState != 31) {
	    drawIconCell(x + offsets[slotIndex][0] - 3, y + offsets[slotIndex][1] - 2, depth + 2);
	    if (MainCanvas.currentState != 38) {
		drawScrollingList(messages, TileMapView.scrollX + 48, TileMapView.scrollY + 210, 143, 30, 16777215, depth + 1);
	    }
	}
    }

    private static void drawChoicePopup(int x, int y, int depth) {
	// Draws the two-button choice for the open dialog state over a half-transparent dark strip.
	// State 39 picks the tile with (buttonIndex + 1) % 2, the opposite of states 46, 48 and 50.
	switch (MainCanvas.currentState) {
	    case 39:
		ImageCache.addImageTiles(11, 31, x + 95, y + 105, 2, 1, (buttonIndex + 1) % 2, 0, (byte) 4, (byte) 0, depth + 1);
		ImageCache.addRgbFill(x + 95 - 90, y + 105 - 25, 180, 50, 0x7F000000, depth);//底阴影（透明黑）
		break;
	    case 46:
		ImageCache.addImageTiles(11, 40, x + 95, y + 105, 2, 1, buttonIndex, 0, (byte) 4, (byte) 0, depth + 1);
		ImageCache.addRgbFill(x + 95 - 90, y + 105 - 25, 180, 50, 0x7F000000, depth);
		break;
	    case 48:
	    case 50:
		ImageCache.addImageTiles(11, 32, x + 95, y + 105, 2, 1, buttonIndex, 0, (byte) 4, (byte) 0, depth + 1);
		ImageCache.addRgbFill(x + 95 - 90, y + 105 - 25, 180, 50, 0x7F000000, depth);
		break;
	    default:
		break;
	}
    }

    /**
     * Draws the member tabs, shifted 11 px per index so the current member's tab moves with
     * actorIndex. Arrows show only when there are members before or after; the strip is cut 23 px
     * wide when at least two lie on that side and 12 px otherwise.
     */
    private static void drawMemberTabs(int x, int y, int depth) {
	int count = GameData.partyIndices.length;
	BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
	depth = depth + 1;
	ImageCache.addImageTiles(11, 20, x + 190 - 35 + actorIndex * 11, 28 + y, 3, 1, unit.unitType, 0, (byte) 8, (byte) 0, depth);
	ImageCache.addImageTiles(11, 44, x + 190 - 80 + actorIndex * 11, 27 + y, 3, 1, unit.unitType, 0, (byte) 8, (byte) 0, depth);
	// 前面还有角色
	if (actorIndex != 0) {
	    ImageCache.addImageRegion(11, 5, x + 88 + 11 * actorIndex, 26 + y, 0, 0, actorIndex > 1 ? 23 : 12, 16, (byte) 8, (byte) 1, depth);
	    ImageCache.addImage(11, 9, x + 90 + 11 * actorIndex, 14 + y, (byte) 6, (byte) 0, depth);
	}
	// 后面还有角色
	if (count - actorIndex > 1) {
	    ImageCache.addImageRegion(11, 5, x + 190 - 35 + 11 * actorIndex, 26 + y, 0, 0, count - actorIndex > 2 ? 23 : 12, 16, (byte) 2, (byte) 0, depth);
	    ImageCache.addImage(11, 9, x + 190 - 37 + 11 * actorIndex, 13 + y, (byte) 0, (byte) 1, depth);
	}
    }

    /**
     * Draws the blood, spirit and experience bars. Fill widths are value x 51 / max for the first
     * two and exp x 77 / expNeeded for experience, so hp 30 of 120 fills 12 px. A maximum of 0
     * throws an ArithmeticException.
     */
    private static void drawStatBars(BattleUnit unit, int x, int y, int depth) {
	ImageCache.addImage(11, 24, 16 + x, 104 + y, (byte) 0, (byte) 0, depth);
	x += 33;
	y += 6;
	ImageCache.addImageRegion(11, 23, x, y + 101, 0, 17, 51 + 2, 3 + 4, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 23, x + 1, y + 102, 0, 0, unit.hp * 51 / unit.maxHp, 3 + 2, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 23, x, y + 116, 0, 25, 51 + 2, 3 + 4, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 23, x + 1, y + 117, 0, 6, unit.mp * 51 / unit.maxMp, 3 + 2, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 23, x, y + 132, 0, 33, 77 + 2, 3 + 3, (byte) 0, (byte) 0, depth);
	ImageCache.addImageRegion(11, 23, x + 1, y + 133, 0, 12, unit.exp * 77 / unit.expNeeded, 3 + 1, (byte) 0, (byte) 0, depth);
    }

    /**
     * Prints current and maximum values on either side of a slash glyph cut from the digit sheet
     * at x 61.
     */
    private static void drawStatValues(BattleUnit unit, int x, int y, int depth) {
	ImageCache.addNumberEffect(unit.hp, 11, 18, 60 + x, 102 + y, 11, 1, (byte) 6, depth);
	ImageCache.addImageRegion(11, 18, 62 + x, 102 + y, 61, 0, 4, 7, (byte) 0, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.maxHp, 11, 18, 67 + x, 102 + y, 11, 1, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.mp, 11, 18, 60 + x, 117 + y, 11, 1, (byte) 6, depth);
	ImageCache.addImageRegion(11, 18, 62 + x, 117 + y, 61, 0, 4, 7, (byte) 0, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.maxMp, 11, 18, 67 + x, 117 + y, 11, 1, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.exp, 11, 18, 59 + x, 133 + y, 11, 1, (byte) 6, depth);
	ImageCache.addImageRegion(11, 18, 61 + x, 133 + y, 61, 0, 4, 7, (byte) 0, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.expNeeded, 11, 18, 66 + x, 133 + y, 11, 1, (byte) 0, depth);
    }

    /**
     * Draws the level and four stat rows (attack, defence, dodge, critical) 17 px apart; the loop
     * runs from 1 so that row 1 holds stats[0].
     */
    private static void drawLevelAndStats(BattleUnit unit, int x, int y, int depth) {
	ImageCache.addImage(11, 25, x + 112, y + 30, (byte) 0, (byte) 0, depth);
	ImageCache.addNumberEffect(unit.level, 11, 19, x + 160, y + 33, 10, 1, (byte) 3, depth);
	short[] stats = new short[] {
	    unit.attack,
	    unit.defense,
	    unit.dodgeChance,
	    unit.critChance
	};

	for (int i = 1; i < 5; i++) {
	    ImageCache.addImage(11, 26, x + 144, y + 35 + i * 17, (byte) 0, (byte) 0, depth);
	    ImageCache.addNumberEffect(stats[i - 1], 11, 17, x + 160, y + 38 + i * 17, 10, 1, (byte) 3, depth);
	}
    }

    /**
     * Outside state 38 it draws the dark help box and the help line. In state 38, the equipment
     * choice list, the bar shows the inventory grid and items instead.
     */
    private static void drawBottomBar(int x, int y, int depth) {
	if (MainCanvas.currentState != 38) {
	    ImageCache.addRect(x + 95 - 75, y + 210 - 22, 150, 36, true, (byte) 2, 0, depth);
	    if (helpLines[0] != null) {
		drawCharList(helpLines, x + 95 - 70, y + 210 - 58, 145, 33, 7, depth);
	    }
	} else {
	    drawInventoryGrid(x, y, depth);
	    drawItemList(x, y, depth);
	}
    }

    /**
     * Draws the 7x2 inventory grid of the equipment choice list, its tab, the cursor and a
     * scrollbar whose thumb moves 15 px per 14-cell page.
     */
    private static void drawInventoryGrid(int x, int y, int depth) {
	ImageCache.addImageTiles(11, 30, x + 13, y + 210 - 25, 5, 1, slotIndex, 0, (byte) 2, (byte) 0, depth);
	for (int i = 0; i < 14; i++) { //道具格子
	    ImageCache.addRect(x + i % 7 * 19 + 31, y + i / 7 * 18 + 151, 17, 17, false, (byte) 0, 12579831, depth);
	    ImageCache.addRect(x + i % 7 * 19 + 32, y + i / 7 * 18 + 152, 16, 16, true, (byte) 0, 83041, depth);
	}
	drawIconCell(x + selectedIndex % 7 * 19 + 27, y + selectedIndex % 14 / 7 * 18 + 149, depth + 1);//选中的道具
	ImageCache.addImageRegion(11, 29, x + 190 - 15, y + 210 - 40, 7, 0, 5, 13, (byte) 8, (byte) 0, depth);//滚动条背景
	ImageCache.addImageRegion(11, 29, x + 190 - 15, y + 210 - 40, 7, 0, 5, 13, (byte) 6, (byte) 2, depth);//滚动条背景
	ImageCache.addImageRegion(11, 29, x + 190 - 14, y + 210 - 51 + selectedIndex / 14 * 15, 0, 2, 7, 8, (byte) 6, (byte) 0, depth);//滚动条指针
    }

    /**
     * Draws the current 14-cell page of the equipment choice list with icons and counts. When
     * slotIndex is 3 (the artifact slot) it reads artifactIds and the artifact sheet, otherwise
     * itemIds. It then shows the matching detail popup for the selected cell.
     */
    private static void drawItemList(int x, int y, int depth) {
	int page = selectedIndex / 14;
	int limit = 14;
	boolean artifacts = slotIndex == 3;
	short[] source = artifacts ? artifactIds : itemIds;
	int length = source.length;
	for (int i = 0; i < limit; i++) {
	    int index = i + page * limit;
	    if (index < length) {
		short[] entry = (short[]) itemList.elementAt(source[index]);
		short itemCode = GameData.unpackIndex(entry[1]);
		byte icon = GameData.equipments[itemCode].flag;//道具贴图
		short amount = entry[2];//数量
		ImageCache.addImageTiles(11, artifacts ? 37 : 22, x + i % 7 * 19 + 31, y + i / 7 * 18 + 151, artifacts ? 6 : 18, 1, icon, 0, (byte) 0, (byte) 0, depth);
		ImageCache.addNumberEffect(amount, 11, 18, x + i % 7 * 19 + 48, y + i / 7 * 18 + 168, 11, 1, (byte) 8, depth);
	    }
	}
	if (artifacts) {
	    drawDetailPopup(y + selectedIndex / 7 * 40 + 169, 180, depth + 3);
	} else {
	    drawTooltip(y + selectedIndex / 7 * 18 + 169, 180, depth + 3);
	}
    }

    // 左右两个翻页箭头，left/right 小于 0 时不画对应一侧
    private static void drawNavArrows(int x, int y, int left, int right, int depth) {
	// Draws the bottom navigation arrows 9 px inside the panel edges; a negative argument omits
	// that side.
	if (left > -1) {
	    ImageCache.addImageTiles(11, 11, x + 9, y + 210 - 4, 2, 2, 0, litArrow == 0 ? 0 : 1, (byte) 2, (byte) 0, depth);
	}
	if (right > -1) {
	    ImageCache.addImageTiles(11, 11, x + 190 - 9, y + 210 - 4, 2, 2, 1, litArrow == 1 ? 0 : 1, (byte) 8, (byte) 0, depth);
	}
    }

    /**
     * Same arrows for the smaller 160-px panels used by the purchase pages, positioned at y+170.
     */
    private static void drawNavArrowsSmall(int x, int y, int left, int right, int depth) {
	if (left > -1) {
	    ImageCache.addImageTiles(11, 11, x + 9, y + 174 - 4, 2, 2, 0, litArrow == 0 ? 0 : 1, (byte) 2, (byte) 0, depth);
	}
	if (right > -1) {
	    ImageCache.addImageTiles(11, 11, x + 160 - 9, y + 174 - 4, 2, 2, 1, litArrow == 1 ? 0 : 1, (byte) 8, (byte) 0, depth);
	}
    }

    /**
     * Bag page: list box, arrows, three tabs, the open tab's content, then gold. Tabs are drawn
     * 101 layers up so they overlap the box.
     */
    private static void drawBagScreen(int x, int y, int depth) {
	ImageCache.addRectPair(x + 95 - 82, y + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
	drawNavArrows(x, y, 0, 0, 10000);
	// 三个页签，当前页签画成展开状态
	for (int i = 0; i < 3; i++) {
	    if (slotIndex == i) {
		// The third tab's art starts one 29-px column further into the strip than its index alone
		// gives.
		ImageCache.addImageRegion(11, 33, x + 30 * i + 58, y + 27, i * 29 + (i == 2 ? 29 : 0), 0, 29, 22, (byte) 2, (byte) 0,
			depth + 101);
	    } else {
		ImageCache.addImageRegion(11, 33, x + 30 * i + 58, y + 26, i * 29 + (i == 2 ? 29 : 0), 22, 29, 15, (byte) 2, (byte) 0,
			depth + 101);
	    }
	}
	switch (slotIndex) {
	    case 0:
		drawFirstTab(x, y, depth);
		break;
	    case 1:
		drawGrid(x, y, depth);
		break;
	    case 2:
		drawThirdTab(x, y, depth);
		break;
	    default:
		break;
	}
	drawMoney(x, y, 10000);
    }

    /**
     * Gold total in a dark strip under the bag grid.
     */
    private static void drawMoney(int x, int y, int depth) {
	ImageCache.addRect(x + 95 - 33, y + 165, 70, 15, true, (byte) 0, 83041, depth);
	ImageCache.addImage(11, 39, x + 95 - 10, y + 178, (byte) 8, (byte) 0, depth);
	ImageCache.addNumberEffect(GameData.gold, 11, 18, x + 95 - 5, y + 177, 11, 1, (byte) 2, depth);
    }

    /**
     * Third bag tab: 7x6 grid, items, cursor (hidden in state 32 while the tab row has focus),
     * choice popup and scrollbar.
     */
    private static void drawThirdTab(int x, int y, int depth) {
	drawRepeatedGrid(11, 36, x + 24, y + 46, 18, 18, 0, 0, 7, 6, 2, 1, (byte) 0, (byte) 0, depth);
	drawItems(x, y, depth);
	if (MainCanvas.currentState != 32) {
	    drawIconCell(x + 20 + selectedIndex % 7 * 20, y + 44 + selectedIndex % 42 / 7 * 19, depth + 1);
	}
	drawChoicePopup(x, y, depth);
	drawGridScrollbar(x, y, depth);
    }

    static int stage;
    static int offset;
    static byte[] stateBytes;
    static byte[] slotBytes;
    static byte[] typeBytes;
    static short[][] itemTable;
    static byte[] markBytes;
    static byte mode;
    static byte subMode;
    static final byte FOURTH = 4;
    static byte tab;
    static final byte FIFTH = 5;
    static AssetLoader[] questList;
    static final byte FIRST = 0;


    /**
     * 绘制背包界面
     */
    static void drawItems(int x, int y, int depth) {
        // 遍历所有物品以绘制它们
        for (int i = 0; i < itemIds.length; i++) {
            // 检索篮子中基于其索引的元素数据
            short[] entry = (short[]) itemList.elementAt(itemIds[i]);
            // 获取当前物品的数量
            short amount = entry[2];
            // 根据元素数据获取元素信息
            Entity element = GameData.itemFor(entry);
            // 绘制物品网格单元格
            ImageCache.addImageTiles(11, 22, x + 24 + i % 7 * 20, y + 46 + i / 7 * 19, 18, 1, element.flags
                    , 0, (byte) 0, (byte) 0, depth);
            // 绘制数量
            ImageCache.addNumberEffect(amount, 11, 18, x + i % 7 * 20 + 41, y + i / 7 * 19 + 64, 11, 1, (byte) 8, depth);

            // Only the selected cell shows the item tooltip, and not in state 32, where the tab
            // row still has focus.
            if (i == selectedIndex && MainCanvas.currentState != 32) {
                drawItemTooltip(element, x + 95 - 90, y + 64 + i / 7 * 19, 180, 60, depth + 2);
            }


        }

    }

    /**
     * Grows the tooltip box with drawPopupStep and draws its contents only once the box is full
     * size. The description is prefixed with colour code K before it is split into glyph pieces.
     */
    private static void drawItemTooltip(Entity element, int x, int y, int w, int h, int layer) {
        if (!drawPopupStep(x, y, w, h, layer)) return;
        ImageCache.addText(element.label, x + w / 2, y + 3, (byte) 3, 0xFFFFFF, layer);
        char[][] content = ImageCache.parseCharPieces("#K" + element.description);
        drawCharList(content, x + 10, y + 20, w - 20, h - 20, 8, layer);
    }

    /**
     * Spirit-style grid with a text panel for the selected cell, hidden in states 32 and 85, then
     * the rune icons, choice popup and scrollbar.
     */
    private static void drawSkillPanel(int x, int y, int layer) {
        drawRepeatedGrid(11, 36, x + 24, y + 46, 18, 18, 0, 0, 7, 6, 2, 1, (byte) 0, (byte) 0, layer);
        if (MainCanvas.currentState != 32 && MainCanvas.currentState != 85) {
            drawIconCell(x + 20 + selectedIndex % 7 * 20, y + 44 + selectedIndex % 42 / 7 * 19, layer + 1);
            drawTextPanel(y + 64 + selectedIndex % 42 / 7 * 19, 180, layer + 1);
        }
        drawRunes(x, y, layer);
        drawChoicePopup(x, y, layer);
        drawFrame2(x, y, layer);
    }

    /**
     * Draws each listed spirit as a 14-px icon whose column is its icon number % 4, plus its stack
     * count.
     */
    private static void drawRunes(int x, int y, int depth) {
        for (int i = 0; i < itemIds.length; i++) {
            short[] entry = (short[]) itemList.elementAt(itemIds[i]);
            short index = GameData.unpackIndex(entry[1]);
            short amount = entry[2];
            byte icon = GameData.spiritDefs[index].flags;
            ImageCache.addImageRegion(11, 10, x + i % 7 * 20 + 26, y + i / 7 * 19 + 48, icon % 4 * 14, 0, 14, 14, (byte) 0, (byte) 0, depth);
            // 绘制数量
            ImageCache.addNumberEffect(amount, 11, 18, x + i % 7 * 20 + 41, y + i / 7 * 19 + 64, 11, 1, (byte) 8, depth);
        }
    }
    /**
     * Expects the three-line layout built by loadGemInfo: name centred, grade line in colour D,
     * bonus text scrolling sideways in colour K. The height allows 17 px per pair of lines plus
     * 20.
     */
    private static void drawTextPanel(int y, int w, int layer) {
        if (messages == null) return;
        int x = TileMapView.scrollX + (240 - w) / 2;
        if (!drawPopupStep(x, y, w, (messages.length + 1) / 2 * 17 + 20, layer)) return;
        ImageCache.addText(messages[0], x + 90, y + 3, (byte) 3, 0xFFFFFF, layer);
        ImageCache.addText(messages[1], x + 10, y + 20, (byte) 0, ImageCache.colorOf('D'), layer);
        drawScrollingText(messages[2], x + 10, y + 37, w - 20, 17, ImageCache.colorOf('K'), layer);
    }

    /**
     * Seven-segment scrollbar for 42-cell grids; the thumb moves 28 px per page.
     */
    private static void drawFrame2(int x, int y, int depth) {
        for (int i = 0; i < 7; i++) {
            ImageCache.addImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0, (byte) 0, depth);
        }
        ImageCache.addImageRegion(11, 29, x + 168, y + 50, 7, 0, 5, 13, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 29, x + 168, y + 140, 7, 0, 5, 13, (byte) 0, (byte) 2, depth);
        ImageCache.addImageRegion(11, 29, x + 167, y + 55 + selectedIndex / 42 * 28, 0, 2, 7, 8, (byte) 0,
                (byte) 0, depth);
    }

    /**
     * Consumable tab: 42 empty cells, the cursor unless state 32, the current page of items,
     * scrollbar and choice popup.
     */
    private static void drawGrid(int x, int y, int depth) {
        for (int i = 0; i < 42; i++) {
            ImageCache.addImageRegion(11, 36, x + 24 + i % 7 * 20, y + 46 + i / 7 * 19, 0, 0, 18, 18, (byte) 0, (byte) 0, depth);
        }
        if (MainCanvas.currentState != 32) {
            drawIconCell(x + 20 + selectedIndex % 7 * 20, y + 44 + selectedIndex % 42 / 7 * 19, depth + 1);
        }
        drawPagedItems(x, y, depth);
        drawGridScrollbar(x, y, depth);
        drawChoicePopup(x, y, depth);
    }

    /**
     * 绘制当前页的物品，每页7列6行
     */
    private static void drawPagedItems(int x, int y, int depth) {
        if (itemIds == null || itemIds.length < 1) return;

        final int COLUMNS = 7;
        int page = selectedIndex / (COLUMNS * 6);
        int remaining = itemIds.length - page * (COLUMNS * 6);
        int count = remaining < COLUMNS * 6 ? (remaining) : (COLUMNS * 6);

        for (int i = 0; i < count; i++) {
            short[] entry = (short[]) itemList.elementAt(itemIds[i + page * (COLUMNS * 6)]);
            short index = GameData.unpackIndex(entry[1]);
            byte icon = GameData.consumables[index].flags;
            short amount = entry[2];

            ImageCache.addImageTiles(11, 21, x + i % COLUMNS * 20 + 24, y + i / COLUMNS * 19 + 46, 18,
                    1, icon, 0, (byte) 0, (byte) 0, depth);

            ImageCache.addNumberEffect(amount, 11, 18, x + i % COLUMNS * 20 + 42, y + i / COLUMNS * 19 + 64, 11,
                    1, (byte) 8, depth);

            // The consumable tooltip appears only in state 47, the consumable grid's own state.
            if (selectedIndex == i + page * (COLUMNS * 6) && MainCanvas.currentState == 47) {
                drawConsumableTooltip(GameData.consumables[index], x + 95 - 90, y + selectedIndex % 42 / COLUMNS * 19 + 64, 180, 40, depth + 1);
            }
        }


    }

    /**
     * Tooltip box for a consumable; after the grow animation it shows the label and scrolls
     * detailChars sideways.
     */
    private static void drawConsumableTooltip(Fighter fighter, int x, int y, int w, int h, int layer) {
        if (!drawPopupStep(x, y, w, h, layer)) return;
        ImageCache.addText(fighter.label, x + w / 2, y + 3, (byte) 3, 0xFFFFFF, layer);
        drawScrollingCharText(detailChars, x + 10, y + 20, w - 20, 17, layer);
    }

    /**
     * Same scrollbar as drawFrame2, for the consumable grid: 28 px per 42-cell page.
     */
    private static void drawGridScrollbar(int x, int y, int depth) {
        for (int i = 0; i < 7; i++) {
            ImageCache.addImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0, (byte) 0, depth);
        }
        ImageCache.addImageRegion(11, 29, x + 168, y + 50, 7, 0, 5, 13, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 29, x + 168, y + 140, 7, 0, 5, 13, (byte) 0, (byte) 2, depth);
        ImageCache.addImageRegion(11, 29, x + 167, y + 55 + selectedIndex / 42 * 28, 0, 2, 7, 8, (byte) 0,
                (byte) 0, depth);
    }
    /**
     * 绘制队伍成员总览
     */

    public static void drawMemberPicker() {
        // Draws a 180x60 strip centred on a 240x320 screen, split into one 60-px card per party
        // member, with a double red frame around the card at memberCursor. It assumes at most
        // three members, since the width is divided by 3.
        int widthBg = 180;
        int heightBg = 60;
        int bgX = TileMapView.scrollX + 120 - 90;
        int bgY = TileMapView.scrollY + (320 - heightBg) / 2;
        int depth = 10003; // 起始层级

        // 绘制静态背景
        ImageCache.addRgbFill(bgX, bgY, widthBg, heightBg, -1442840576, depth);

        // 绘制每个英雄详情
        for (int index = 0; index < GameData.partyIndices.length; index++) {
            drawHeroCard(GameData.units[GameData.partyIndices[index]], bgX + index * widthBg / 3, bgY, widthBg / 3, heightBg, depth);
        }

        // 绘制当前选中框
        ImageCache.addRect(bgX + memberCursor * widthBg / 3, bgY, widthBg / 3, heightBg, false, (byte) 0, 0xFF0000, depth + 1);
        ImageCache.addRect(bgX + memberCursor * widthBg / 3 + 1, bgY + 1, widthBg / 3 - 2, heightBg - 2, false, (byte) 0, 0xFF0000, depth + 1);
    }
    /**
     * Quantity dialog: "quantity" label, chosenCount, and arrow images on both sides of the
     * number.
     */
    public static void drawQuantityDialog() {
        int widthBg = 180;
        int heightBg = 60;
        int bgX = TileMapView.scrollX + 120 - 90;
        int bgY = TileMapView.scrollY + (320 - heightBg) / 2;
        int depth = 10001;

        ImageCache.addRgbFill(bgX, bgY, widthBg, heightBg, -1442840576, depth);
        ImageCache.addRect(bgX + (widthBg - heightBg) / 2, bgY + 1, heightBg, heightBg - 2, true, (byte) 0, 0x014461, depth);
        ImageCache.addImage(11, 9, bgX + widthBg / 2 - 10, bgY + 35, (byte) 6, (byte) 0, depth);
        ImageCache.addImage(11, 9, bgX + widthBg / 2 + 10, bgY + 35, (byte)0, (byte) 1, depth);
        ImageCache.addText("数量", bgX + widthBg / 2, bgY + 13, (byte) 3, 0xFFFFFF, depth);
        ImageCache.addNumberEffect(chosenCount, 11, 19, bgX + widthBg / 2, bgY + 36, 10, 1, (byte) 3, depth);
    }

    /**
     * Key handler of the quantity dialog (state 85). Left and right wrap chosenCount between 1 and
     * chosenMax, so with chosenMax 4, right from 4 gives 1 and left from 1 gives 4. Back cancels
     * to the spirit picker.
     */
    public static void onPickCountKey(int keyCode) {
        // 处理按键
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                chosenCount = chosenMax = 1;
                MainCanvas.setState((byte) 82);
                return;
            case MainCanvas.KEY_FIRE:
            case MainCanvas.KEY_SOFT_LEFT:
                // The spirit entry is taken from the picker cell under selectedIndex, so the
                // picker's list must still be loaded at this point.
                chosenSpirit = (short[]) itemList.elementAt(itemIds[selectedIndex]);
                // craftMode 10 returns to the forge with the forge button selected; otherwise it
                // returns to the combine panel with the combine button selected.
                if (craftMode == 10) {
                    MainCanvas.setState((byte) 79);
                    slotIndex = 2;
                } else {
                    MainCanvas.setState((byte) 86);
                    slotIndex = 1;
                }
                menuPage = selectedIndex = 0;
                return;

            case MainCanvas.KEY_RIGHT:
                chosenCount = chosenCount == chosenMax ? 1 :
                        ++chosenCount;

                break;
            case MainCanvas.KEY_LEFT:
                chosenCount = chosenCount == 1 ? chosenMax :
                        --chosenCount;

                break;
        }
    }
    /**
     * One member card: framed box, centred name, blood and spirit bars filled value x 51 / max,
     * and current/max numbers.
     */
    private static void drawHeroCard(BattleUnit unit, int x, int y, int w, int h, int depth) {
        ImageCache.addRect(x, y, w, h, false, (byte) 0, 0, depth);
        ImageCache.addRect(x+3, y+3, w - 6, h - 6, true, (byte) 0, 0x014461, depth);
        // 角色名称居中
        ImageCache.addStringEffect(unit.name, x + w / 2, y + 3, (byte) 3, 0xAF4A00, 0xFFFFB9, depth);
        // 绘制属性条容器
        ImageCache.addImageRegion(11, 23, x + 5, y + 30, 0, 17, 53, 7, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 23, x + 6, y + 31, 0, 0, unit.hp * 51 / unit.maxHp, 5, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 23, x + 5, y + 45, 0, 25, 53, 7, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 23, x + 6, y + 46, 0, 6, unit.mp * 51 / unit.maxMp, 5, (byte) 0, (byte) 0, depth);
        // 文本属性
        ImageCache.addNumberEffect(unit.hp, 11, 18, x + 28, y + 28, 11, 1, (byte) 6, depth);
        ImageCache.addImageRegion(11, 18, x + 30, y + 28, 61, 0, 4, 7, (byte) 0, (byte) 0, depth);
        ImageCache.addNumberEffect(unit.maxHp, 11, 18, x + 35, y + 28, 11, 1, (byte) 0, depth);
        ImageCache.addNumberEffect(unit.mp, 11, 18, x + 28, y + 43, 11, 1, (byte) 6, depth);
        ImageCache.addImageRegion(11, 18, x + 30, y + 43, 61, 0, 4, 7, (byte) 0, (byte) 0, depth);
        ImageCache.addNumberEffect(unit.maxMp, 11, 18, x + 35, y + 43, 11, 1, (byte) 0, depth);
    }

    /**
     * 绘制总界面
     */
    private static void drawFirstTab(int x, int y, int depth) {
        // Equipment tab: the 2x3 artifact slots and their items on the left, the 4x6 equipment
        // grid and its items on the right, then scrollbar and choice popup.
        drawArtifactSlots(x + 3, y, depth);
        drawArtifactItems(x, y, depth);
        drawEquipGrid(x, y, depth);
        drawEquipItems(x, y, depth);
       drawEquipScrollbar(x, y, depth);
        drawChoicePopup(x, y, depth);

    }

    private static void drawArtifactItems(int x, int y, int depth) {
        if (artifactIds == null)
            return;
        // 遍历项目并绘制它们
        for (int i = 0; i < artifactIds.length; i++) {

            // Artifact icons come from a 2-column, 3-row sheet, so flag % 2 selects the column and
            // flag / 2 the row.
            short index = GameData.unpackIndex(((short[]) itemList.elementAt(artifactIds[i]))[1]);
            Skill equipment = GameData.equipments[index];

            ImageCache.addImageTiles(
                    11,
                    41, x + 20 + i % 2 * 37, y + i / 2 * 40 + 46, 2, 3, equipment.flag % 2,
                    equipment.flag / 2, (byte) 0, (byte) 0, depth);
            // The artifact detail popup is hidden while a choice (46), the tab row (32) or the
            // target picker (78) is active.
            boolean showPopup = MainCanvas.currentState != 46 && MainCanvas.currentState != 32 && MainCanvas.currentState != 78;
            if (artifactCursor == i && showPopup) {
                drawDetailPopup(y + i / 2 * 40 + 78, 180, depth + 1);
            }

        }

    }


    /**
     * Equipment grid scrollbar; the thumb moves 28 px per page of 24 cells.
     */
    private static void drawEquipScrollbar(int x, int y, int depth) {
        for (int i = 0; i < 7; i++) {
            ImageCache.addImageRegion(11, 29, x + 168, y + 62 + i * 12, 7, 1, 5, 12, (byte) 0,
                    (byte) 0, depth);
        }
        ImageCache.addImageRegion(11, 29, x + 168, y + 50, 7, 0, 5,
                13, (byte) 0, (byte) 0, depth);
        ImageCache.addImageRegion(11, 29, x + 168, y + 140, 7, 0, 5,
                13, (byte) 0, (byte) 2, depth);
        ImageCache.addImageRegion(11, 29, x + 167, y + 55 + selectedSlot / 24 * 28, 0, 2, 7, 8,
                (byte) 0, (byte) 0, depth);
    }


    /**
     * 绘制槽位格子
     */
    private static void drawArtifactSlots(int x, int y, int depth) {
        // Draws the six artifact slots in two columns 37 px apart and rows 40 px apart. The red
        // double frame marks artifactCursor unless the tab row has focus, and it is drawn at the
        // same place on every pass.
        for (int i = 0; i < 6; i++) {
            ImageCache.addImage(11, 34, x + 17 + i % 2 * 37, y + i / 2 * 40 + 46, (byte) 0, (byte) 0, depth);
            ImageCache.addRect(x + i % 2 * 37 + 16, y + i / 2 * 40 + 45, 31, 31, false, (byte) 0,
                    0, depth);
            // 绘制选中框
            if (artifactCursor > -1 && MainCanvas.currentState != 32) {
                ImageCache.addRect(x + artifactCursor % 2 * 37 + 15, y + artifactCursor / 2 * 40 + 44, 33, 33,
                        false, (byte) 0, 0xFF0000, depth + 1);
                ImageCache.addRect(x + artifactCursor % 2 * 37 + 16, y + artifactCursor / 2 * 40 + 45, 31, 31,
                        false, (byte) 0, 0xFF0000, depth + 1);
            }
        }

    }

    /**
     * Draws the 4x6 equipment grid; the cursor cell uses selectedSlot % 4 as column and
     * selectedSlot % 24 / 4 as row, so every page reuses the same 24 cells.
     */
    private static void drawEquipGrid(int x, int y, int depth) {
        drawRepeatedGrid(11, 36, x + 90, y + 45, 18, 18, 0, 0, 4, 6, 1, 1, (byte) 0, (byte) 0, depth);
        if (selectedSlot > -1 && MainCanvas.currentState != 32) { // 仅在有选中索引时绘制
            drawIconCell(x + selectedSlot % 4 * 19 + 86, y + selectedSlot % 24 / 4 * 19 + 43, depth + 1);
        }
    }

    /**
     * Draws the page of up to 24 equipment items that holds selectedSlot, with the tooltip above
     * the selected one unless a choice, the tab row or the target picker is active.
     */
    private static void drawEquipItems(int x, int y, int depth) {
        if (itemIds == null || itemIds.length < 1) return;

        final int COLUMNS = 4;
        int page = selectedSlot / (COLUMNS * 6);
        int remaining = itemIds.length - page * (COLUMNS * 6);
        int count = remaining < COLUMNS * 6 ? (remaining) : (COLUMNS * 6);

        for (int i = 0; i < count; i++) {
            short[] entry = (short[]) itemList.elementAt(itemIds[i + page * (COLUMNS * 6)]);
            short index = GameData.unpackIndex(entry[1]);
            byte icon = GameData.equipments[index].flag;
            short amount = entry[2];

            ImageCache.addImageTiles(11, 22, x + i % COLUMNS * 19 + 91, y + i / COLUMNS * 19 + 46, 18,
                    1, icon, 0, (byte) 0, (byte) 0, depth);

            boolean showTooltip = MainCanvas.currentState != 32 && MainCanvas.currentState != 46 && MainCanvas.currentState != 78;
            if (selectedSlot == i + page * (COLUMNS * 6) && showTooltip) {
                drawTooltip(y + i / COLUMNS * 19 + 63, 180, depth +
                        3);
            }
        }


    }

    /**
     * Member selection for the talent page (state 65). Left and right clamp at the party ends;
     * fire loads talent 0's text and opens the grid (state 64).
     */
    public static void onTalentMemberKey(int keyCode) {
        int length = GameData.partyIndices.length;
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                actorIndex = 0;
                MainCanvas.setState((byte) 3);
                System.out.println("set status midmenu");
                return;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                // 切换到选择角色界面
                setItemLines(GameData.units[GameData.partyIndices[actorIndex]].talentList[0]);
                MainCanvas.setState((byte) 64);
                MenuScreen.showHint(64);
                break;
            case MainCanvas.KEY_RIGHT:
                // 选择下一个角色
                actorIndex = actorIndex == length - 1 ? length - 1 : ++actorIndex;
                break;
            case MainCanvas.KEY_LEFT:
                // 选择上一个角色
                actorIndex = actorIndex == 0 ? 0 : --actorIndex;
                break;
        }
    }

    /**
     * Key handler of the 15-cell talent grid (5 columns, 3 rows), used in state 64 and in the
     * tutorial's state 81. Moves wrap: up from 2 gives 12, and down from 12 gives 12 % 5 = 2,
     * because 14 - 12 < 5.
     */
    public static void onTalentKey(int keyCode) {
        int elementCount = 1; // 元素数量
        int elementsPerRow = 5; // 每行的元素数量
        int rows = 3; // 行数
        switch (keyCode) {

            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                selectedIndex = 0;
                messages = null;
                // From the normal grid, back returns to member selection. The other path closes
                // the whole menu.
                if (MainCanvas.currentState == 64) {
                    MainCanvas.setState((byte) 65);
                    MenuScreen.showHint(65);
                    return;
                }
                returnState = 8;
                GameData.instance.changeState((byte) 10, returnState);
                menuPage = 0;
                actorIndex = 0;
                return;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
                Talent talent = unit.talentList[selectedIndex];
                // A maxed talent goes straight to the message state; otherwise the confirm dialog
                // opens, 69 for the normal flow and 89 for the tutorial flow.
                boolean belowMax = talent.level < talent.maxLevel;
                if (!belowMax) {
                    message = "";
                    messageDetail = "该技能已到达最高级！";
                    MainCanvas.setState(MainCanvas.currentState == 64 ? (byte) 77 : 43);
                    break;
                }
                MainCanvas.setState(MainCanvas.currentState == 64 ? (byte) 69 : 89);
                break;
            case MainCanvas.KEY_RIGHT:
                // 选择下一个
                selectedIndex = selectedIndex == elementsPerRow * rows * elementCount - 1 ? 0 : ++selectedIndex;

                break;
            case MainCanvas.KEY_LEFT:
                // 选择上一个
                selectedIndex = selectedIndex == 0 ? elementsPerRow * rows * elementCount - 1 : --selectedIndex;
                break;
            case MainCanvas.KEY_UP:
                selectedIndex = selectedIndex < elementsPerRow ? selectedIndex + elementsPerRow * (rows * elementCount - 1) :
                        selectedIndex - elementsPerRow;
                break;
            case MainCanvas.KEY_DOWN:
                selectedIndex = elementsPerRow * rows * elementCount - 1 - selectedIndex < elementsPerRow ?
                        selectedIndex % elementsPerRow : selectedIndex + elementsPerRow;
                break;
            case MainCanvas.KEY_STAR: // 星号键
                MainCanvas.setState((byte) 81);
                tutorialId = tutorialPage = 0;
                showTutorialPage(tutorialId, tutorialPage);
                break;
        }

        // The description is rebuilt after every key that does not return early, so it follows the
        // cursor.
        setItemLines(GameData.units[GameData.partyIndices[actorIndex]].talentList[selectedIndex]);


    }

    /**
     * Key handler of the upgrade confirm. Back returns to the grid state it came from, 64 or the
     * tutorial's 81. Fire attempts the upgrade and shows the result in 77 or 43.
     */
    public static void onTalentConfirmKey(int keyCode) {

        BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
        Talent talent = unit.talentList[selectedIndex];
        switch (keyCode) {

            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                if (MainCanvas.currentState == 69) {
                    MainCanvas.setState((byte) 64);
                } else {
                    MainCanvas.setState((byte) 81);
                }
                return;
        case MainCanvas.KEY_SOFT_LEFT:
        case MainCanvas.KEY_FIRE:
                upgradeTalent(unit, talent);
                if (MainCanvas.currentState == 69) {
                    MainCanvas.setState((byte) 77);
                } else {
                    MainCanvas.setState((byte) 43);
                }

            break;
        }

    }

    /**
     * Checks, in order, that the prerequisite is at its maximum level, that the talent is below
     * its maximum, and that the member has enough points, leaving the first failure in
     * messageDetail. prereqIndex 99 means no prerequisite; the lookup then uses selectedIndex only
     * as a placeholder, and its result is ignored.
     */
    static void upgradeTalent(BattleUnit unit, Talent talent) {
        boolean hasPrereq = talent.prereqIndex != 99;
        Talent prereq = GameData.talents[hasPrereq ? talent.prereqIndex : selectedIndex];
        byte prereqLevel = prereq.level;
        boolean prereqMet = hasPrereq ? prereqLevel >= prereq.maxLevel : true;
        boolean belowMax = talent.level < talent.maxLevel;
        boolean enoughPoints = unit.talentPoints >= talent.pointCost;
        if (!prereqMet) {
            message = "";
            messageDetail = "需要：" + prereq.nameText + 
                            prereq.maxLevel + "级";
        } else if (!belowMax) {
            message = "";
            messageDetail = "该技能已到达最高级！";
        } else if (!enoughPoints) {
            message = "";
            messageDetail = "天赋不足！";
        } else {
            message = "";
            messageDetail = "升级成功！";

            // With pointCost 5 and 7 points, the member keeps 2 and the level rises by one;
            // resetUnit recomputes the unit and blinkTimer 50 makes the new dot blink for five
            // cycles.
            unit.talentPoints -= talent.pointCost;
            talent.level++;

            GameData.resetUnit(unit);
            blinkTimer = 50;

        }
    }

    /**
     * Closes the talent result message, back to 81 when it came from the tutorial (43) and to 64
     * otherwise.
     */
    public static void onTalentMessageKey(int keyCode) {

        switch (keyCode) {

            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:

                if (MainCanvas.currentState == 43) {
                    MainCanvas.setState((byte) 81);
                } else {
                    MainCanvas.setState((byte) 64);
                }
                break;
        }
    }

    /**
     * Quest list handler (state 66, or another quest state). Up and down wrap through the list;
     * left and right swap between the main and side lines, reload the list and restart at the top.
     * The description and hint are rebuilt after every key that stays on the page.
     */
    public static void onQuestKey(int keyCode)
    {
        int length = questList.length;
        switch (keyCode) {

            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                // 返回逻辑
                slotIndex = 0;
                selectedIndex = 0;
                detailChars = new char[2][];
                // Opened from the menu (state 66), back returns to the main menu; from anywhere
                // else it returns to the map and resets the tab.
                if (MainCanvas.currentState == 66) {
                    MainCanvas.setState((byte) 3);
                } else {
                    menuPage = 0;
                    MainCanvas.setState(MainCanvas.STATE_MAP);
                }
                return;

            case MainCanvas.KEY_DOWN: // 下翻
                selectedIndex = selectedIndex == -1 + length
                        ? 0
                        : ++selectedIndex;
                break;
            case MainCanvas.KEY_UP: // 上翻
                selectedIndex = selectedIndex == 0
                        ? -1 + length
                        : --selectedIndex;
                break;
            case MainCanvas.KEY_RIGHT:
            case MainCanvas.KEY_LEFT: // 切换分类
                selectedIndex = 0;
                slotIndex = slotIndex == 0 ? 1 : 0;
                questList = AssetLoader.questsOfLine(slotIndex == 0 ? 0 : 1);
                break;

        }
        fillSlotHelp();

        showHint(66);

    }
    /**
     * Member selection for the skill page. Fire opens the member's skill list (state 33) on its
     * first skill and clears the help line so the skill description has the space.
     */
    public static void onSkillMemberKey(int keyCode) {
        int length = GameData.partyIndices.length;
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                actorIndex = 0;
                MainCanvas.setState((byte) 3);
                return;

        case MainCanvas.KEY_SOFT_LEFT:
        case MainCanvas.KEY_FIRE:
                // 切换到选择槽位界面
                selectedIndex = 0;
                showMemberSlot(selectedIndex);
                helpLines = new char[2][];
                MainCanvas.setState((byte) 33);
                break;
            case MainCanvas.KEY_RIGHT:
                // 选择下一个角色
                actorIndex = actorIndex == length - 1 ? length - 1 : ++actorIndex;
                System.out.println(actorIndex);
                break;
            case MainCanvas.KEY_LEFT:
                // 选择上一个角色
                actorIndex = actorIndex == 0 ? 0 : --actorIndex;
                System.out.println(actorIndex);
                break;
        }
    }



    /**
     * Key handler of the skill list (state 33). Fire checks where the skill may be used.
     * useContext 0 is never usable and 2 only in battle; any other value is usable here, casting
     * at once on self (targetType 0) or the party (3), or opening the target picker (state 78) for
     * one ally (1). The default label before case 2 does not change matching, since Java compares
     * every case label first.
     */
    public static void onSkillKey(final int key) {
        final BattleUnit partyMember = GameData.units[GameData.partyIndices[actorIndex]];
        final int skillCount = partyMember.learnedSkills.length;
        switch (key) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                selectedIndex = 0;
                MainCanvas.setState((byte) 63);
                MenuScreen.detailChars = new char[2][];
                showHint(63);
                return;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (partyMember.learnedSkills != null && selectedIndex < partyMember.learnedSkills.length) {
                    System.out.println("skillType == " + partyMember.learnedSkills[selectedIndex].useContext);
                    final Monster skill = partyMember.learnedSkills[selectedIndex];
                    byte nextState = 33;
                    switch (skill.useContext) {
                        case 0: {
                            MainCanvas.showPopup(new String[]{"\u65e0\u6cd5\u4f7f\u7528"});
                            break;
                        }
                        default: {
                            switch (skill.targetType) {
                                case 0:
                                case 3: {
                                    useSkill(skill, partyMember);
                                    break;
                                }
                                case 1: {
                                    nextState = 78;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            MainCanvas.showPopup(new String[]{"\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528"});
                            break;
                        }
                    }
                    MainCanvas.setState(nextState);
                    break;
                }
                break;
            case MainCanvas.KEY_DOWN: {
                // Up and down clamp at the ends of the list instead of wrapping.
                selectedIndex = ((selectedIndex == skillCount - 1) ? (skillCount - 1) : (++selectedIndex));
                break;
            }
            case MainCanvas.KEY_UP: {
                selectedIndex = ((selectedIndex == 0) ? 0 : (--selectedIndex));
                break;
            }
        }
        // The description is rebuilt on every key, including after a cast.
        showMemberSlot(selectedIndex);
    }

    /**
     * Casts a healing skill outside battle. The MP cost from Talent.mpCost is checked before
     * anything else. The heal is ImageCache.percentOf(maxHp, powerPercent) + powerFlat, capped at
     * maxHp: a heal of 50 on 190/200 leaves 200. MP is only deducted when the target type is
     * valid; an unknown type costs nothing and shows an invalid-target popup.
     */
    public static void useSkill(final Monster skill, final BattleUnit caster) {
        final int cost = Talent.mpCost(caster, skill);
        if (caster.mp < cost) {
            MainCanvas.showPopup(new String[]{"\u7cbe\u6c14\u4e0d\u8db3\uff01"});
            return;
        }
        switch (skill.targetType) {
            case 3: {
                for (int i = 0; i < GameData.partyIndices.length; ++i) {
                    final BattleUnit member = GameData.units[GameData.partyIndices[i]];
                    final int heal = ImageCache.percentOf(member.maxHp, skill.powerPercent) + skill.powerFlat;
                    member.hp = Math.min(member.maxHp, member.hp + heal);
                }
                caster.mp -= cost;
                MainCanvas.showPopup(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + cost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            case 1: {
                // The single-ally case heals the member picked in the target picker.
                final BattleUnit target = GameData.units[GameData.partyIndices[memberCursor]];
                final int heal = ImageCache.percentOf(target.maxHp, skill.powerPercent) + skill.powerFlat;
                target.hp = Math.min(target.maxHp, target.hp + heal);
                caster.mp -= cost;
                MainCanvas.showPopup(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + cost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            case 0: {
                final BattleUnit target = caster;
                final int heal = ImageCache.percentOf(target.maxHp, skill.powerPercent) + skill.powerFlat;
                target.hp = Math.min(target.maxHp, target.hp + heal);
                caster.mp -= cost;
                MainCanvas.showPopup(new String[]{"\u65bd\u653e\u6210\u529f\uff0c\u6d88\u8017" + cost + "\u70b9\u7cbe\u6c14\u3002"});
                break;
            }
            default: {
                MainCanvas.showPopup(new String[]{"\u76ee\u6807\u65e0\u6548\uff01"});
                break;
            }
        }
    }

    /**
     * Tab row handler of the bag (state 32). Left and right wrap over three tabs and reload the
     * list: tab 0 splits equipment into the grid (everything but kind 5) and the artifact slots
     * (kind 5); tabs 1 and 2 load the bag kinds in tabKinds. Fire moves focus into the tab's grid
     * state: 45, 47 or 51.
     */
    public static void onBagTabKey(final int key) {
        final byte[] tabKinds = { 1, 0, 3 };
        switch (key) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                slotIndex = 0;
                MainCanvas.setState((byte)3);
                MenuScreen.messages = null;
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                switch (slotIndex) {
                    case 0: {
                        // Entering the equipment grid puts the cursor on the first grid cell and
                        // shows its detail.
                        MenuScreen.selectedSlot = 0;
                        MainCanvas.setState((byte)45);
                        buildEquipDetail(MenuScreen.selectedSlot);
                        return;
                    }
                    case 1: {
                        selectCurrent();
                        MainCanvas.setState((byte)47);
                        break;
                    }
                    case 2: {
                        selectCurrent();
                        MainCanvas.setState((byte)51);
                        break;
                    }
                }
                break;
            case MainCanvas.KEY_RIGHT: {
                slotIndex = ((slotIndex == 2) ? 0 : (++slotIndex));
                if (slotIndex == 0) {
                    setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), false);
                    setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                    break;
                }
                setItems(GameData.bagItems, GameData.indicesOfKind(tabKinds[slotIndex]), false);
                break;
            }
            case MainCanvas.KEY_LEFT: {
                slotIndex = ((slotIndex == 0) ? 2 : (--slotIndex));
                if (slotIndex == 0) {
                    setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), false);
                    setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                    break;
                }
                setItems(GameData.bagItems, GameData.indicesOfKind(tabKinds[slotIndex]), false);
                break;
            }
        }
    }

    /**
     * Third bag tab grid handler: 42 cells (7x6) wrapping in every direction; back returns focus
     * to the tab row.
     */
    public static void onThirdTabKey(final int key) {
        final int columns = 7;
        final int rows = 6;
        final int pages = 1;
        switch (key) {
            case MainCanvas.KEY_RIGHT: {
                selectedIndex = ((selectedIndex == columns * rows * pages - 1) ? 0 : (++selectedIndex));
                break;
            }
            case MainCanvas.KEY_LEFT: {
                selectedIndex = ((selectedIndex == 0) ? (columns * rows * pages - 1) : (--selectedIndex));
                break;
            }
            case MainCanvas.KEY_DOWN: {
                selectedIndex = ((columns * rows * pages - 1 - selectedIndex < columns) ? (selectedIndex % columns) : (selectedIndex + columns));
                break;
            }
            case MainCanvas.KEY_UP: {
                selectedIndex = ((selectedIndex < columns) ? (selectedIndex + columns * (rows * pages - 1)) : (selectedIndex - columns));
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState((byte)32);
                selectedIndex = 0;
                break;
            }
        }
    }

    /**
     * Closes a dialog over the third tab and returns to its grid (state 51).
     */
    public static void onCancelKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState((byte)51);
                break;
            }
        }
    }

    /**
     * Spirit grid handler, shared by the bag's spirit tab and the forge/combine spirit picker
     * (state 82). The 42 cells wrap; down from cell 38 (38 + 7 >= 42) goes to column 38 % 7 = 3.
     */
    public static void onSpiritPickKey(final int key) {
        final int columns = 7;
        final int rows = 6;
        final int cellCount = columns * rows;
        switch (key) {
            case MainCanvas.KEY_RIGHT: {
                selectedIndex = ((selectedIndex == cellCount - 1) ? 0 : (++selectedIndex));
                break;
            }
            case MainCanvas.KEY_LEFT: {
                selectedIndex = ((selectedIndex == 0) ? (cellCount - 1) : (--selectedIndex));
                break;
            }
            case MainCanvas.KEY_DOWN: {
                selectedIndex = ((selectedIndex + columns >= cellCount) ? (selectedIndex % columns) : (selectedIndex + columns));
                break;
            }
            case MainCanvas.KEY_UP: {
                selectedIndex = ((selectedIndex < columns) ? (selectedIndex + cellCount - columns) : (selectedIndex - columns));
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                // In the bag, back returns to the tab row. In the picker, it returns to the forge
                // or combine panel depending on craftMode.
                if (MainCanvas.currentState != 82) {
                    MainCanvas.setState((byte)32);
                }
                else if (MenuScreen.craftMode == 10) {
                    MainCanvas.setState((byte)79);
                    slotIndex = 1;
                }
                else {
                    slotIndex = 0;
                    MainCanvas.setState((byte)86);
                }
                selectedIndex = 0;
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                // Empty cells are ignored; the return also skips the gem detail refresh.
                if (selectedIndex >= MenuScreen.itemIds.length) {
                    return;
                }
                // Outside the picker, spirits cannot be used, so a popup explains that and the
                // choice state 49 is entered.
                if (MainCanvas.currentState != 82) {
                    MainCanvas.showPopup(new String[]{ "\u53ea\u80fd\u5728\u953b\u9020\u65f6\u4f7f\u7528\uff01" });
                    MainCanvas.setState((byte)49);
                }
                else {
                    MainCanvas.setState((byte)85);
                    MenuScreen.chosenCount = 1;
                    // The quantity dialog's maximum is the picked stack's count in entry[2].
                    MenuScreen.chosenMax = ((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[2];
                }
                break;
            }
        }
        loadGemInfo(selectedIndex);
    }

    /**
     * Toggle handler for a two-button dialog; back returns to state 49 with the first button
     * selected.
     */
    public static void onToggleKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MenuScreen.buttonIndex = 0;
                MainCanvas.setState((byte)49);
                break;
            }
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
        }
    }

    /**
     * Consumable grid handler (state 47): 168 cells, four pages of 42, wrapping. Fire on an
     * occupied cell opens the use/sell choice (state 48). The detail is refreshed after every key.
     */
    public static void onBagKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_RIGHT: {
                selectedIndex = ((selectedIndex == 167) ? 0 : (++selectedIndex));
                break;
            }
            case MainCanvas.KEY_LEFT: {
                selectedIndex = ((selectedIndex == 0) ? 167 : (--selectedIndex));
                break;
            }
            case MainCanvas.KEY_DOWN: {
                selectedIndex = ((167 - selectedIndex < 7) ? (selectedIndex % 7) : (selectedIndex + 7));
                break;
            }
            case MainCanvas.KEY_UP: {
                selectedIndex = ((selectedIndex < 7) ? (selectedIndex + 168 - 7) : (selectedIndex - 7));
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                if (selectedIndex < MenuScreen.itemIds.length) {
                    MainCanvas.setState((byte)48);
                }
                MenuScreen.buttonIndex = 0;
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                selectedIndex = 0;
                MainCanvas.setState((byte)32);
                break;
            }
        }
        selectCurrent();
    }

    /**
     * Use/sell choice for a consumable. Button 0 checks getUseError and, when it is null, opens
     * the target picker (state 78). Button 1 sells one unit for half its value, so a value of 25
     * pays 12, then reloads the consumable list.
     */
    public static void onItemUseKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState((byte)47);
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                final short itemIndex = GameData.unpackIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[1]);
                final Fighter item = GameData.consumables[itemIndex];
                if (MenuScreen.buttonIndex == 0) {
                    final String[] error = getUseError(item);
                    if (error == null) {
                        MainCanvas.setState((byte)78);
                    }
                    else {
                        MainCanvas.showPopup(error);
                    }
                }
                else {
                    GameData.reduceBagItem(MenuScreen.itemIds[selectedIndex], 1);
                    GameData.gold += item.value / 2;
                    MainCanvas.showPopup(new String[]{ "\u83b7\u5f97\u91d1\u94b1\uff1a" + item.value / 2 });
                    setItems(GameData.bagItems, GameData.indicesOfKind(0), false);
                    MainCanvas.setState((byte)47);
                }
                MenuScreen.buttonIndex = 0;
                break;
            }
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
        }
    }

    /**
     * Returns a popup for items that cannot be used from the menu: usage 0 is never usable and
     * usage 2 only in battle. Any other usage returns null, which callers treat as usable.
     */
    public static String[] getUseError(final Fighter item) {
        String[] error = null;
        switch (item.usage) {
            case 0: {
                error = new String[] { "\u65e0\u6cd5\u4f7f\u7528\uff01" };
                break;
            }
            case 2: {
                error = new String[] { "\u5fc5\u987b\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01" };
                break;
            }
        }
        return error;
    }

    /**
     * Applies a consumable to one member or the whole party and returns the popup lines. Usage 1
     * grants a talent point. Otherwise the recovery is flat + max x percent / 100: hpFlat 50 and
     * 10% of 250 give 75. The item is only used up when something can be restored.
     */
    public static String[] useItem(final BattleUnit role, final Fighter item, final int bagIndex) {
        if (item.usage == 1) {
            role.talentPoints++;
            final String[] result = { role.name + "\u5929\u8d4b\u63d0\u9ad81\u70b9\uff01" };
            GameData.reduceBagItem(bagIndex, 1);
            setItems(GameData.bagItems, GameData.indicesOfKind(0), false);
            return result;
        }
        int recoverHp = item.hpFlat + role.maxHp * item.hpPercent / 100;
        int recoverMp = item.mpFlat + role.maxMp * item.mpPercent / 100;
        // computeKind sorts the item as blood (0), spirit (1) or both (2); if every stat it
        // restores is already full, the item is kept and the member is said not to need it.
        final byte kind = Fighter.computeKind(item);
        String[] result = null;
        // Nonzero when the stats this item restores are already full
        int isFull = 0;
        switch (kind) {
            case 1: {
                isFull = ((role.mp == role.maxMp) ? 1 : 0);
                break;
            }
            case 0: {
                isFull = ((role.hp == role.maxHp) ? 1 : 0);
                break;
            }
            case 2: {
                isFull = ((role.hp == role.maxHp && role.mp == role.maxMp) ? 1 : 0);
                break;
            }
        }
        if (isFull == 0) {
            switch (item.targetKind) {
                case 1: {
                    // targetKind 1 heals only this member, capped at each maximum; the message
                    // lists only the stats that recover a positive amount.
                    role.hp = (role.hp + recoverHp > role.maxHp) ? role.maxHp : (role.hp + recoverHp);
                    role.mp = (short)((role.mp + recoverMp > role.maxMp) ? role.maxMp : (role.mp + recoverMp));
                    role.recalcStats();
                    result = new String[] { ((recoverHp > 0) ? "\u6c14\u8840\u589e\u52a0\uff1a" + recoverHp + "\u70b9" : "") + ((recoverHp > 0 && recoverMp > 0) ? ", " : "") + ((recoverMp > 0) ? (" \u7cbe\u6c14\u589e\u52a0\uff1a" + recoverMp + "\u70b9\uff01") : "") };
                    break;
                }
                // targetKind 2 heals every party member by the same amounts computed from the
                // chosen member's maximums.
                case 2: {
                    for (int i = 0; i < GameData.partyIndices.length; ++i) {
                        final BattleUnit member = GameData.units[GameData.partyIndices[i]];
                        member.hp = (member.hp + recoverHp > member.maxHp) ? member.maxHp : (member.hp + recoverHp);
                        member.mp = (short)((member.mp + recoverMp > member.maxMp) ? member.maxMp : (member.mp + recoverMp));
                        member.recalcStats();
                    }
                    result = new String[] { item.description + "\uff01" };
                    break;
                }
                // Other targets return before the bag is touched, so nothing is used up.
                default: {
                    return new String[] { "\u65e0\u6548\u76ee\u6807\uff01" };
                }
            }
            GameData.reduceBagItem(bagIndex, 1);
            setItems(GameData.bagItems, GameData.indicesOfKind(0), false);
        }
        else {
            result = new String[] { role.name + "\u4e0d\u5fc5\u4f7f\u7528\u8be5\u7269\u54c1" };
        }
        return result;
    }

    /**
     * Equips an item from the bag on a member. Tier above the member's level is refused. The
     * allowed kinds come from GameDataLoader.roleEquipKinds for the member at memberCursor and the
     * slot from equipTypeMap. If the kind is allowed, the bag index is taken from the grid cursor,
     * else the artifact cursor, else selectedIndex from the character screen list.
     */
    static String[] equipItem(final BattleUnit partyMember, final short[] entry) {
        final Skill equipment = GameData.equipments[GameData.unpackIndex(entry[1])];
        if (equipment.tier > partyMember.level) {
            return new String[] { "\u7b49\u7ea7\u4e0d\u8db3\uff01" };
        }
        final byte[] allowedKinds = GameDataLoader.roleEquipKinds[GameData.partyIndices[MenuScreen.memberCursor]][MenuScreen.equipTypeMap[equipment.kind]];
        boolean canEquip = false;
        for (int i = 0; i < allowedKinds.length; ++i) {
            System.out.println("roleEquipType[i] = " + allowedKinds[i]);
            if (allowedKinds[i] == equipment.kind) {
                canEquip = true;
            }
        }
        if (canEquip) {
            short bagIndex = -1;
            if (MenuScreen.selectedSlot > -1) {
                bagIndex = MenuScreen.itemIds[MenuScreen.selectedSlot];
            }
            else if (MenuScreen.artifactCursor > -1) {
                bagIndex = MenuScreen.artifactIds[MenuScreen.artifactCursor];
            }
            else {
                bagIndex = MenuScreen.itemIds[selectedIndex];
            }
            GameData.equipFromBag(partyMember, MenuScreen.equipTypeMap[equipment.kind], bagIndex);
            return new String[] { "\u3010" + equipment.label + "\u3011\u88c5\u5907\u6210\u529f\uff01" };
        }
        return new String[] { partyMember.name + "\u4e0d\u80fd\u4f7f\u7528" + MenuScreen.kindNames[equipment.kind] };
    }

    /**
     * Target picker (state 78). Left and right wrap memberCursor over the party. Fire acts for the
     * current tab: tab 2 casts the chosen skill, and tab 1 equips (bag tab 0) or uses a consumable
     * (bag tab 1), then reloads the lists and returns to the grid state.
     */
    public static void onRoleKey(final int key) {
        final int memberCount = GameData.partyIndices.length;
        switch (key) {
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                final BattleUnit member = GameData.units[GameData.partyIndices[MenuScreen.memberCursor]];
                switch (MenuScreen.menuPage) {
                    case 2: {
                        useSkill(member.learnedSkills[selectedIndex], member);
                        break;
                    }
                    case 1: {
                        switch (slotIndex) {
                            case 0: {
                                short[] entry = null;
                                if (MenuScreen.selectedSlot > -1) {
                                    entry = (short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.selectedSlot]);
                                }
                                else {
                                    entry = (short[])MenuScreen.itemList.elementAt(MenuScreen.artifactIds[MenuScreen.artifactCursor]);
                                }
                                MainCanvas.showPopup(equipItem(member, entry));
                                // Stats are recalculated and both lists reloaded, because
                                // equipping moves entries in and out of the bag.
                                member.recalcStats();
                                setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), false);
                                setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                                refreshCursor();
                                MainCanvas.setState((byte)45);
                                break;
                            }
                            case 1: {
                                final short itemIndex = GameData.unpackIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[selectedIndex]))[1]);
                                final Fighter item = GameData.consumables[itemIndex];
                                MainCanvas.showPopup(useItem(member, item, MenuScreen.itemIds[selectedIndex]));
                                selectCurrent();
                                MainCanvas.setState((byte)47);
                                break;
                            }
                        }
                        memberCursor = 0;
                        break;
                    }
                }
                break;
            }
            case MainCanvas.KEY_RIGHT: {
                memberCursor = ((memberCursor == memberCount - 1) ? 0 : (++memberCursor));
                break;
            }
            case MainCanvas.KEY_LEFT: {
                memberCursor = ((memberCursor == 0) ? (memberCount - 1) : (--memberCursor));
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                memberCursor = 0;
                switch (slotIndex) {
                    case 0: {
                        MainCanvas.setState((byte)45);
                        break;
                    }
                    case 1: {
                        MainCanvas.setState((byte)47);
                        break;
                    }
                }
                break;
            }
        }
    }

    // The cursor is either in the bag grid (selectedSlot) or on the equipped slots (artifactCursor); -1 marks the inactive one
    public static void onSlotKey(final int key) {
        // Key handler of the bag's equipment tab (state 45), with the same two-grid navigation as
        // onForgeEquipKey. Artifact cells 0 to 5 sit in 2 columns and 3 rows; grid slots 0 to 95
        // sit in 4 columns.
        final int gridItemCount = MenuScreen.itemIds.length;
        final int artifactCount = MenuScreen.artifactIds.length;
        final int gridColumns = 4;
        final int artifactColumns = 2;
        final int artifactRows = 3;
        switch (key) {
            case MainCanvas.KEY_RIGHT: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.artifactCursor % 2 == 1) ? (MenuScreen.artifactCursor / 2 * 8) : MenuScreen.selectedSlot);
                    MenuScreen.artifactCursor = ((MenuScreen.artifactCursor % 2 == 1) ? -1 : (++MenuScreen.artifactCursor));
                    break;
                }
                if (MenuScreen.artifactCursor < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot == 95) ? 0 : (++MenuScreen.selectedSlot));
                    break;
                }
                break;
            }
            case MainCanvas.KEY_LEFT: {
                if (MenuScreen.selectedSlot < 0) {
                    MenuScreen.artifactCursor = ((MenuScreen.artifactCursor == 0) ? (artifactColumns * artifactRows - 1) : (--MenuScreen.artifactCursor));
                    break;
                }
                if (MenuScreen.artifactCursor < 0) {
                    MenuScreen.artifactCursor = ((MenuScreen.selectedSlot % gridColumns == 0) ? (MenuScreen.selectedSlot % 24 / 8 * artifactColumns + 1) : MenuScreen.artifactCursor);
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot % gridColumns == 0) ? -1 : (--MenuScreen.selectedSlot));
                    break;
                }
                break;
            }
            case MainCanvas.KEY_DOWN: {
                if (MenuScreen.selectedSlot < 0) {
                    // The bottom artifact row wraps to the top by subtracting gridColumns (4),
                    // which equals the six cells minus one row of two. Cell 5 becomes 1.
                    MenuScreen.artifactCursor = ((artifactColumns * artifactRows - 1 - MenuScreen.artifactCursor < artifactColumns) ? (MenuScreen.artifactCursor - gridColumns) : (MenuScreen.artifactCursor + artifactColumns));
                }
                if (MenuScreen.artifactCursor < 0) {
                    MenuScreen.selectedSlot = ((95 - MenuScreen.selectedSlot < gridColumns) ? (MenuScreen.selectedSlot % gridColumns) : (MenuScreen.selectedSlot + gridColumns));
                    break;
                }
                break;
            }
            case MainCanvas.KEY_UP: {
                if (MenuScreen.selectedSlot < 0) {
                    // The top artifact row wraps to the bottom by adding 4.
                    MenuScreen.artifactCursor = ((MenuScreen.artifactCursor < artifactColumns) ? (gridColumns + MenuScreen.artifactCursor) : (MenuScreen.artifactCursor - artifactColumns));
                }
                if (MenuScreen.artifactCursor < 0) {
                    MenuScreen.selectedSlot = ((MenuScreen.selectedSlot < gridColumns) ? (92 + MenuScreen.selectedSlot) : (MenuScreen.selectedSlot - gridColumns));
                    break;
                }
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState((byte)32);
                MenuScreen.selectedSlot = -1;
                MenuScreen.artifactCursor = -1;
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                // Fire acts on an occupied cell only. A grid item opens the equip/sell choice
                // (state 46). An artifact whose entry[0] is 1 opens the target picker; otherwise
                // the "in use" popup is shown.
                final boolean onGridItem = MenuScreen.selectedSlot < gridItemCount && MenuScreen.selectedSlot > -1;
                final boolean onArtifact = MenuScreen.artifactCursor < artifactCount && MenuScreen.artifactCursor > -1;
                if (onGridItem) {
                    MainCanvas.setState((byte)46);
                }
                if (onArtifact) {
                    if (((short[])MenuScreen.itemList.elementAt(MenuScreen.artifactIds[MenuScreen.artifactCursor]))[0] == 1) {
                        MainCanvas.setState((byte)78);
                    }
                    else {
                        MainCanvas.showPopup(new String[]{ "\u8be5\u7269\u54c1\u6b63\u5728\u4f7f\u7528\u4e2d\uff01" });
                        MainCanvas.setState((byte)45);
                    }
                    break;
                }
                break;
            }
        }
        // Every key ends by rebuilding the detail for whichever cursor is active.
        refreshCursor();
    }

    /**
     * Equip/sell choice for equipment (state 46). Button 0 opens the target picker. Button 1 sells
     * one unit for half the equipment's price, except when the artifact cursor is active, which
     * shows a refusal. The lists and detail are then reloaded and the grid reopens.
     */
    public static void onSellKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP: {
                MenuScreen.buttonIndex = ((MenuScreen.buttonIndex == 0) ? 1 : 0);
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState((byte)45);
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                final BattleUnit role = GameData.units[GameData.partyIndices[actorIndex]];
                if (MenuScreen.buttonIndex == 1 && MenuScreen.artifactCursor > -1) {
                    MainCanvas.showPopup(new String[]{ "\u65e0\u6cd5\u51fa\u552e\u795e\u5668\uff01" });
                }
                else if (MenuScreen.buttonIndex == 0) {
                    MainCanvas.setState((byte)78);
                    break;
                }
                else {
                    final short itemIndex = GameData.unpackIndex(((short[])MenuScreen.itemList.elementAt(MenuScreen.itemIds[MenuScreen.selectedSlot]))[1]);
                    final Skill equipment = GameData.equipments[itemIndex];
                    GameData.reduceBagItem(MenuScreen.itemIds[MenuScreen.selectedSlot], 1);
                    GameData.gold += equipment.price / 2;
                    MainCanvas.showPopup(new String[]{ "\u83b7\u5f97\u91d1\u94b1\uff1a" + equipment.price / 2 });
                }
                setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), false);
                setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                refreshCursor();
                MainCanvas.setState((byte)45);
                MenuScreen.buttonIndex = 0;
                break;
            }
        }
    }

    /**
     * Rebuilds the detail text for the active cursor: equipment detail for the grid, artifact
     * description for the artifact slots. With neither active, messages is left unchanged.
     */
    public static void refreshCursor() {
        if (MenuScreen.selectedSlot > -1) {
            buildEquipDetail(MenuScreen.selectedSlot);
        }
        else if (MenuScreen.artifactCursor > -1) {
            buildSkillLines(MenuScreen.artifactCursor);
        }
    }

    /**
     * Main tab row handler. Left and right wrap over the six tabs. Fire opens the tab's first
     * state: 31 character, 32 bag with the equipment lists loaded, 63 skills, 65 talents (only
     * when Config.featureFlags[13] is 1), 66 quests with the main line, 68 system. Back starts the
     * closing slide with return state 8.
     */
    public static void onMainKey(final int key) {
        switch (key) {
            case MainCanvas.KEY_RIGHT: {
                menuPage = ((menuPage == 5) ? 0 : (++menuPage));
                break;
            }
            case MainCanvas.KEY_LEFT: {
                menuPage = ((menuPage == 0) ? 5 : (--menuPage));
                break;
            }
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                switch (menuPage) {
                    case 0: {
                        MainCanvas.setState((byte)31);
                        showHint(31);
                        break;
                    }
                    case 1: {
                        MainCanvas.setState((byte)32);
                        setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), true);
                        setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                        break;
                    }
                    case 2: {
                        actorIndex = 0;
                        MainCanvas.setState((byte)63);
                        showHint(63);
                        break;
                    }
                    case 3: {
                        if (Config.featureFlags[13] == 1) {
                            MainCanvas.setState((byte)65);
                            showHint(65);
                            break;
                        }
                        MainCanvas.showPopup(new String[]{ "\u529f\u80fd\u6682\u672a\u5f00\u542f\uff01" });
                        break;
                    }
                    case 4: {
                        MenuScreen.questList = AssetLoader.questsOfLine(0);
                        fillSlotHelp();
                        showHint(66);
                        MainCanvas.setState((byte)66);
                        break;
                    }
                    case 5: {
                        MainCanvas.setState((byte)68);
                        break;
                    }
                }
                break;
            }
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT: {
                MenuScreen.returnState = 8;
                MenuScreen.menuOpen = false;
                break;
            }
        }
    }

    static String[] confirmTexts;
    static byte menuMode;
    static short menuValue;
    static byte bagTopRow;
    static byte popupStep;
    static byte[] slotFlags;
    static byte[] slotLevels;
    static short[][] skillTable;
    static byte menuType;
    static byte undoCounter;
    static int cursorPos;
    static int fuelTimer;
    final static byte MAX_HISTORY = 5;

    /**
     * System menu handler with nine entries, using raw key codes: -11 and -7 go back, -6 and -5
     * confirm, -2 moves down and -1 moves up, both wrapping. Entries 1 to 4 need feature flag 15
     * and play the effect listed in shopItems. Entry 2 is refused when every member is level 70 or
     * higher, and entry 4 when every talent is maxed. Effects that are not enabled are refused as
     * already bought.
     */
    public static void handlePurchaseKey(int keyCode) {
        int itemCount = 9;
        switch (keyCode) {
            case -11:
            case -7:
                // From the menu's system page (state 68), back returns to the main menu with the
                // system tab selected; elsewhere it leaves the menu.
                if (MainCanvas.currentState == 68) {
                    MainCanvas.setState((byte)3);
                    menuPage = 5;
                } else {
                    GameData.instance.changeState((byte)10, (byte)8);
                }
                selectedIndex = 0;
                return;
            case -6:
            case -5:
                switch (selectedIndex) {
                    case 0:
                        MainCanvas.setState((byte)12);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        byte[] shopItems = new byte[]{2, 7, 1, 4};
                        if (Config.featureFlags[15] != 1) {
                            MainCanvas.showPopup(new String[]{"该功能暂未开启"});
                            return;
                        }
                        // 检查全满级
                        if (selectedIndex == 2) {
                            boolean allMaxed = true;
                            for (int index = 0; index < GameData.partyIndices.length; ++index) {
                                if (GameData.units[GameData.partyIndices[index]].level < 70)
                                    allMaxed = false;
                            }
                            if (allMaxed) {
                                MainCanvas.showPopup(new String[]{"全部人物满级,无需购买！"});
                                return;
                            }
                        }
                        if (selectedIndex == 4 && Talent.allMaxed()) {
                            MainCanvas.showPopup(new String[]{"所有天赋已升至顶级,无需购买！"});
                            return;
                        }
                        if (EffectPlayer.isEnabled(shopItems[selectedIndex - 1])) {
                            MainCanvas.instance.effectPlayer.play(shopItems[selectedIndex - 1]);
                            break;
                        } else {
                            MainCanvas.showPopup(new String[]{"该功能无需重复购买"});
                            break;
                        }
                    // Entry 5 plays effect 3 and needs feature flag 21.
                    case 5:
                        if (Config.featureFlags[21] == 0) {
                            MainCanvas.showPopup(new String[]{"功能暂未开启！"});
                            return;
                        }
                        if (EffectPlayer.isEnabled(3)) {
                            MainCanvas.instance.effectPlayer.play(3);
                            break;
                        } else {
                            MainCanvas.showPopup(new String[]{"该功能无需重复购买"});
                            break;
                        }
                    case 6:
                        MainCanvas.setState((byte)5);
                        break;
                    case 7:
                        MainCanvas.setState((byte)4);
                        break;
                    // Entry 8 returns before the cursor reset, so selectedIndex stays on it.
                    case 8:
                        MainCanvas.setState((byte)18);
                        return;
                }
                selectedIndex = 0;
                break;
            default:
                break;
            case -2:
                if (selectedIndex == itemCount - 1) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
                break;
            case -1:
                if (selectedIndex == 0) {
                    selectedIndex = itemCount - 1;
                } else {
                    --selectedIndex;
                }
        }

    }

    /**
     * Return-to-title confirmation. Button 0 calls changeState(5, 2) and resets the menu cursors;
     * button 1 restores the previous state.
     */
    public static void onReturnToTitleKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                buttonIndex = 0;
                MainCanvas.setState((byte)68);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (buttonIndex == 0) {
                    byte target = 5;
                    byte page = 2;
                    GameData.instance.changeState(target, page);
                    selectedIndex = 0;
                    menuPage = 0;
                } else {
                    MainCanvas.setState(MainCanvas.previousState);
                }
                buttonIndex = 0;
                break;
            default:
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                if (buttonIndex == 0) {
                    buttonIndex = 1;
                } else {
                    buttonIndex = 0;
                }
        }

    }

    /**
     * Character page member selection (state 31). Left and right clamp at the party ends, and fire
     * opens the equipment slots (state 35). Whatever the key, the current member's portrait image
     * and sprite are reloaded so the next draw has them.
     */
    public static void handleCharacterKey(int keyCode) {
        int maxIndex = GameData.partyIndices.length;
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                actorIndex = 0;
                memberCursor = actorIndex;
                MainCanvas.setState((byte)3);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                loadEquipInfo();
                MainCanvas.setState((byte)35);
                showHint(35);
                break;
            case MainCanvas.KEY_RIGHT:
                if (actorIndex == maxIndex - 1) {
                    actorIndex = maxIndex - 1;
                } else {
                    ++actorIndex;
                }
                showHint(31);
                break;
            case MainCanvas.KEY_LEFT:
                if (actorIndex == 0) {
                    actorIndex = 0;
                } else {
                    --actorIndex;
                }
                showHint(31);
        }

        ImageCache.loadImageIndex(10, GameData.partyIndices[actorIndex]);
        GameDataLoader.loadSprites(new String[]{new StringBuffer().append("").append(GameData.partyIndices[actorIndex]).toString()});
    }

    /**
     * Equip slot handler (state 35). Right and up go forward, left and down go back, wrapping over
     * five slots; fire opens the equip/unequip choice (state 39). The slot's detail and hint are
     * rebuilt after every key.
     */
    public static void handleSlotKey(int keyCode) {
        byte slotCount = 5;
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                slotIndex = 0;
                messages = null;
                showHint(31);
                MainCanvas.setState((byte)31);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                MainCanvas.setState((byte)39);
                break;
            default:
                break;
            case MainCanvas.KEY_RIGHT:
            case MainCanvas.KEY_UP:
                if (slotIndex == slotCount - 1) {
                    slotIndex = 0;
                } else {
                    ++slotIndex;
                }
                break;
            case MainCanvas.KEY_LEFT:
            case MainCanvas.KEY_DOWN:
                if (slotIndex == 0) {
                    slotIndex = slotCount - 1;
                } else {
                    --slotIndex;
                }
        }

        loadEquipInfo();
        showHint(35);
    }

    /**
     * Equip/unequip choice (state 39). Button 0 lists the bag items of the kinds this member may
     * wear in this slot and opens that list (state 38). Button 1 removes the equipped item, or
     * shows a popup when the slot is empty.
     */
    public static void handleEquipKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState((byte)35);
                showHint(35);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
                if (unit.equipSlots[slotIndex] == null && buttonIndex == 1) {
                    MainCanvas.setState((byte)35);
                    MainCanvas.showPopup(new String[]{"没有装备！"});
                } else if (buttonIndex == 0) {
                    byte[] slotTypes = GameDataLoader.roleEquipKinds[GameData.partyIndices[actorIndex]][slotIndex];
                    setItems(GameData.bagItems, GameData.indicesOfEquipKinds(slotTypes), true);
                    // For the artifact slot (3) the same list is also installed as artifactIds,
                    // because the artifact description and drawItemList read that array.
                    if (slotIndex == 3) {
                        artifactIds = itemIds;
                        buildSkillLines(selectedIndex);
                    } else {
                        buildEquipDetail(selectedIndex);
                    }

                    MainCanvas.setState((byte)38);
                } else {
                    GameData.clearSlot(unit, slotIndex);
                    unit.recalcStats();
                    MainCanvas.showPopup(new String[]{"卸除成功！"});
                    messages = null;
                    MainCanvas.setState((byte)35);
                }
                buttonIndex = 0;
                showHint(35);
                break;
            default:
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                if (buttonIndex == 0) {
                    buttonIndex = 1;
                } else {
                    buttonIndex = 0;
                }
        }

    }

    /**
     * Equipment choice list (state 38): 28 cells, two pages of 14, wrapping. Fire equips the entry
     * under the cursor when entry[0] is 1, otherwise it shows the "in use" popup. It returns to
     * the slot page either way.
     */
    public static void handleItemKey(int keyCode) {
        boolean isMagic = slotIndex == 3;
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                selectedIndex = 0;
                MainCanvas.setState((byte)35);
                loadEquipInfo();
                showHint(35);
                return;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (itemIds != null && selectedIndex < itemIds.length) {
                    BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
                    // equipItem reads memberCursor, so it is pointed at the member being edited
                    // before the call.
                    memberCursor = actorIndex;
                    short[] list = isMagic ? artifactIds : itemIds;
                    short[] entry = (short[])itemList.elementAt(list[selectedIndex]);
                    if (entry[0] == 1) {
                        MainCanvas.showPopup(equipItem(unit, entry));
                        selectedIndex = 0;
                        unit.recalcStats();
                        loadEquipInfo();
                        showHint(35);
                    } else {
                        MainCanvas.showPopup(new String[]{"该物品正在使用中！"});
                    }
                    MainCanvas.setState((byte)35);
                    return;
                }
                return;
            case MainCanvas.KEY_RIGHT:
                if (selectedIndex == 27) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }
                break;
            case MainCanvas.KEY_LEFT:
                if (selectedIndex == 0) {
                    selectedIndex = 27;
                } else {
                    --selectedIndex;
                }
                break;
            case MainCanvas.KEY_DOWN:
                if (selectedIndex + 7 >= 28) {
                    selectedIndex %= 7;
                } else {
                    selectedIndex += 7;
                }
                break;
            case MainCanvas.KEY_UP:
                if (selectedIndex < 7) {
                    selectedIndex = 21 + selectedIndex;
                } else {
                    selectedIndex -= 7;
                }
        }

        // The detail of the cell under the cursor is rebuilt after each move, using the artifact
        // form for slot 3.
        if (isMagic) {
            buildSkillLines(selectedIndex);
        } else {
            buildEquipDetail(selectedIndex);
        }
    }

    /**
     * Draws the 190x210 menu frame: background fill, the body image in four orientations around
     * the centre, the top and bottom edge lines, the corner ornaments and the title tile. On the
     * system tab the lower body piece sits 22 px higher. The "3 / 3" and "6 / 3" terms evaluate to
     * 1 and 2.
     */
    private static void drawPanel(int x, int y, int depth) {
        int border = 10;
        boolean systemTab = menuPage == 5;
        ImageCache.addRect(x + border / 2, y + 6, 180, 200, true, 
                (byte)0, 8686746, depth);

        ImageCache.addImage(11, 3, x + 95, systemTab ? y + 315 / 3 : y + 315 / 3 + 66 / 3, 
                (byte)2, (byte)1, depth);

        ImageCache.addImage(11, 3, x + 95, systemTab ? y + 315 / 3 : y + 315 / 3 + 66 / 3, 
                (byte)8, (byte)0, depth);

        ImageCache.addImage(11, 3, x + 95, y + 315 / 3, 
                (byte)6, (byte)2, depth);

        ImageCache.addImage(11, 3, x + 95, y + 315 / 3, 
                (byte)0, (byte)3, depth);

        ImageCache.addImage(11, 8, 
                x, y, 
                (byte)0, (byte)1, depth);

        ImageCache.addImage(11, 8, 
                x + 190, y, 
                (byte)6, (byte)0, depth);

        ImageCache.addRect(x + 95 + 1, y + 2, 60, 3 / 3, true, 
                (byte)3, 16777215, depth);

        ImageCache.addRect(x + 95 + 1, y + 3, 60, 3 / 3, true, 
                (byte)3, 5395026, depth);

        ImageCache.addRect(x + 95 + 1, y + 4, 60, 6 / 3, true, 
                (byte)3, 0, depth);

        ImageCache.addRect(x + 95 - 55, y + 210 - 4, 112, 6 / 3, true, 
                (byte)5, 0, depth);

        ImageCache.addRect(x + 95 - 55, y + 210 - 2, 112, 3 / 3, true, 
                (byte)5, 5395026, depth);

        ImageCache.addRect(x + 95 - 55, y + 210 - 1, 112, 3 / 3, true, 
                (byte)5, 16777215, depth);

        ImageCache.addImage(11, 4, x + 3 / 3, y - 33 / 3, 
                (byte)0, (byte)0, depth + 1);

        // The title tile is max(craftMode, menuPage), so forge flows can raise it above the tab
        // index.
        ImageCache.addImageTiles(11, 15, x + 13, y, 11, 
                3 / 3, craftMode > menuPage ? craftMode : menuPage, 0, (byte)0, 
                (byte)0, depth + 1);
    }

    /**
     * Darkens the whole 240x320 screen at depth 9999, just below the panels at 10000.
     */
    private static void drawBackground() {
        ImageCache.addRgbFill(TileMapView.scrollX, TileMapView.scrollY, 240, 320, -2013265920, 9999);
    }

    /**
     * Draws cols x rows rectangles; each cell is shrunk by 2 px and moved down 1 px. Cell i sits
     * at column i % cols and row i / cols, spaced by size plus gap.
     */
    public static void drawGrid(int x, int y, int width, int height, int cols, int rows, int colSpace, int rowSpace, boolean fill, int color, byte anchor, int depth) {
        int xSpace = width + colSpace;
        int ySpace = height + rowSpace;

        for (int cell = 0; cell < cols * rows; ++cell) {
            ImageCache.addRect(x + cell % cols * xSpace, y + cell / cols * ySpace + 3 / 3, width - 6 / 3, height - 6 / 3, fill, anchor, color, depth);
        }

    }

    /**
     * Draws one image cols x rows times; index i goes to column i % cols and row i / cols,
     * stepping by cell size plus gap.
     */
    public static void drawRepeated(int dir, int imageId, int x, int y, int cellWidth, int cellHeight, int cols, int rows, int colGap, int rowGap, byte anchor, byte flip, int depth) {
        int stepX = cellWidth + colGap;
        int stepY = cellHeight + rowGap;

        for (int index = 0; index < cols * rows; ++index) {
            ImageCache.addImage(dir, imageId, x + index % cols * stepX, y + index / cols * stepY, anchor, flip, depth);
        }

    }

    /**
     * Draws the same image region in a cols x rows grid. With cellWidth 27, cols 4 and no gap, the
     * x offsets are 0, 27, 54 and 81.
     */
    public static void drawRepeatedGrid(int dir, int imageId, int x, int y, int cellWidth, int cellHeight, int regionX, int regionY,
            int cols, int rows, int colGap, int rowGap, byte anchor, byte flip, int depth) {
        int stepX = cellWidth + colGap;
        int stepY = cellHeight + rowGap;
        for (int index = 0; index < cols * rows; ++index) {
            ImageCache.addImageRegion(dir, imageId, x + index % cols * stepX,
                    y + index / cols * stepY, regionX, regionY, cellWidth, cellHeight,
                    anchor, flip, depth);
        }

    }

    /**
     * Animated selection cursor: four 26-px frames, each shown for 3 ticks, so a cycle lasts 12
     * ticks.
     */
    public static void drawIconCell(int x, int y, int depth) {
        int sx = 26 * (MainCanvas.tickCounter / 3 % 4);
        ImageCache.addImageRegion(11, 27, x, y, sx, 0, 26, 23, (byte)0, (byte)0, depth);
    }

    /**
     * Keeps a list window valid after its length changes. rect holds cursor, top row, item count
     * and visible rows. The cursor is clamped to count - 1 (0 when empty) and the top pulled back
     * so the window fits: {9, 6, 8, 5} becomes cursor 7, top 3.
     */
    public static void clampListWindow(int[] rect) {
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    /**
     * Fills the whole screen black at depth 0, below everything else.
     */
    public static void drawFrame() {
        ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, true, (byte)0, 0, 0);
    }

    /**
     * Draws a panel listing the itemCounts entries 25 px apart, with the pointer beside
     * orderIndex. Entry 0 gets an extra marker when effect 3 is not enabled, and entry 1 when
     * effect 1 is not enabled.
     */
    static void drawMainMenu() {
        
        int left = TileMapView.scrollX + offsetX;
        int top = TileMapView.scrollY + offsetY;
        
        drawPanel(left, top, 10000);
        ImageCache.addImageRegion(11, 9, left + 136 / 2, top + 9, 0, 0, 90 / 2, 29 / 2, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 10, left + 16 / 2, top + 84 / 2, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 10, left + 166 / 2, top + 84 / 2, (byte)0, (byte)1, 10000);
        ImageCache.addImage(11, 10, left + 16 / 2, top + 178, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 10, left + 166 / 2, top + 178, (byte)0, (byte)1, 10000);
        int listY = top + 70;
        
        for (int index = 0; index < itemCounts.length; ++index) {
            if (index == orderIndex) {
                ImageCache.addImage(11, 8, left + 190 - 32, listY + 18 / 2 + (50 / 2) * index, 
                        (byte)2, (byte)0, 10001);
            }

            ImageCache.addImageRegion(11, 77, left + 95 - 37, listY + 18 / 2 + (50 / 2) * index, 
                    0, 11 * itemCounts[index], 74, 11, (byte)2, (byte)0, 10000);

            if (index == 0 && !EffectPlayer.isEnabled(3) || index == 1 && !EffectPlayer.isEnabled(1)) {
                ImageCache.addImage(11, 78, left + 95 + 37 - 29, listY + 18 / 2 + (50 / 2) * index + 18 / 2, (byte)2, (byte)0, 
                        10000);
            }
        }

        drawArrows(1, 0);
    }

    /**
     * Handler of that panel, with raw key codes. Confirm plays the effect for the entry (0 and 1
     * only when their effect is enabled), -7 leaves the menu, and -2 and -1 cycle modulo the entry
     * count: from 0, up gives (0 + 4 - 1) % 4 = 3.
     */
    static void handleCycleKey(int keyCode) {
        int itemCount = itemCounts.length;
        switch (keyCode) {
            case -6:
            case -5:
                switch (orderIndex) {
                    case 0:
                        if (EffectPlayer.isEnabled(3)) {
                            MainCanvas.instance.effectPlayer.play(3);
                        }
                        break;
                    case 1:
                        if (EffectPlayer.isEnabled(1)) {
                            MainCanvas.instance.effectPlayer.play(1);
                        }
                        break;
                    case 2:
                        MainCanvas.instance.effectPlayer.play(2);
                        break;
                    case 3:
                        MainCanvas.instance.effectPlayer.play(4);
                }
                break;
            case -7:
                GameData.instance.changeState((byte)10, (byte)8);
                break;
            case -2:
                orderIndex = (orderIndex + 1) % itemCount;
                break;
            case -1:
                orderIndex = (orderIndex + itemCount - 1) % itemCount;
        }
    }

    /**
     * Five-column list with a four-row window. Fire on an occupied cell (row x 5 + column) opens
     * state 61. Down is allowed up to row max(3, count / 5), so 12 items allow rows 0 to 3.
     * bagTopRow follows so the cursor row stays within four rows of the top: row 5 makes it 2.
     */
    static void handleBagKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                pageRow = 0;
                pageCol = 0;
                MainCanvas.setState((byte)32);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (pageRow * 5 + pageCol < itemIds.length) {
                    MainCanvas.setState((byte)61);
                }
                break;
            case MainCanvas.KEY_RIGHT:
                if (pageCol < 4) {
                    ++pageCol;
                } else {
                    pageCol = 0;
                }
                break;
            case MainCanvas.KEY_LEFT:
                if (pageCol > 0) {
                    --pageCol;
                } else {
                    pageCol = 4;
                }
                break;
            case MainCanvas.KEY_DOWN:
                if (pageRow < Math.max(3, itemIds.length / 5)) {
                    ++pageRow;
                    bagTopRow = (byte)(pageRow - 3 > bagTopRow ? pageRow - 3 : bagTopRow);
                }
                break;
            case MainCanvas.KEY_UP:
                if (pageRow > 0) {
                    --pageRow;
                    bagTopRow = pageRow < bagTopRow ? pageRow : bagTopRow;
                }
        }
    }

    /**
     * Two-button action menu that stores its selection in MainCanvas.frameCounter. Button 0 uses
     * the item, except equipment (listKind 1), which only the equipment screen may use; button 1
     * opens the sell quantity dialog for the cell under pageRow and pageCol.
     */
    static void handleActionKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState((byte)60);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                switch (MainCanvas.frameCounter) {
                    case 0:
                        if (listKind == 1) {
                            MainCanvas.showPopup(new String[]{"装备只能在装备界面使用"});
                        } else {
                            MainCanvas.setState((byte)34);
                        }
                        break;
                    case 1:
                        selectListItem(itemIds[pageRow * 5 + pageCol]);
                }
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
            case MainCanvas.KEY_2:
            case MainCanvas.KEY_8:
                if (MainCanvas.frameCounter == 1) {
                    MainCanvas.frameCounter = 0;
                } else {
                    MainCanvas.frameCounter = 1;
                }
        }

    }

    public static void drawTooltip(int y, int width, int depth) {
        if (messages == null)
            return;
        int rowHeight = 20;
        int left = TileMapView.scrollX + (240 - width) / 2;
        int height = (messages.length + 1) / 2 * rowHeight + rowHeight;
        int top = y;
        if (top - TileMapView.scrollY + height > offsetY + 210) {
            top = y - height - rowHeight;
        }
        if (!drawPopupStep(left, top, width, height, depth)) {
            return;
        }

        ImageCache.addText(messages[0], left + 90, top + 9 / 3, (byte)3, 16777215, depth);
        for (int index = 1; index < messages.length; ++index) {
            int indent;
            if (index == 1) {
                indent = 10 / 2;
                ImageCache.addText(messages[index], left + indent, top + rowHeight, (byte)0,
                        ImageCache.colorOf('D'), depth);
            } else {
                indent = 10 / 2 + index % 2 * 85;
                ImageCache.addText(messages[index], left + indent, top + (rowHeight + (index / 2) * rowHeight),
                        (byte)0, ImageCache.colorOf('K'), depth);
            }
        }

    }

    /**
     * Draws one frame of the popup grow animation and reports whether the contents may be drawn.
     * The box grows from popupStep/5 of its size, centred on the target, by one step per call. It
     * returns true only when a call finds popupStep already at 5, so the contents appear on the
     * frame after the box reaches full size. A key press restarts the growth from step 1 and
     * resets the other counters.
     */
    public static boolean drawPopupStep(int x, int y, int width, int height, int depth) {
        boolean growing;
        int left;
        int top;
        int w;
        int h;
        if (MainCanvas.keyDown) {
            undoCounter = 10 * 2;
            cursorPos = 0;
            fuelTimer = 0;
            popupStep = 1;
        }
        growing = false;
        w = popupStep * width / 5;
        h = popupStep * height / 5;
        left = x + (width - w) / 2;
        top = y + (height - h) / 2;
        ImageCache.addBorderedRect(left, top, w, h, ImageCache.colorOf('X'), -872208585, depth);
        if (popupStep < 5) {
            growing = true;
            ++popupStep;
        }

        return !growing;
    }

    /**
     * Artifact detail popup, 60 px tall and flipped above when it would pass the panel bottom. The
     * title uses colour J and the kind line colour D; lines from index 2 on scroll in a list.
     */
    public static void drawDetailPopup(int y, int width, int depth) {
        if (messages == null)
            return;
        int left = TileMapView.scrollX + (240 - width) / 2;
        int height = 60;
        int top = y;
        if (top - TileMapView.scrollY + height > offsetY + 210) {
            top = y - height - 18;
        }
        if (!drawPopupStep(left, top, width, height, depth))
            return;

        ImageCache.addText(messages[0], left + 85, top + 9 / 3, (byte)6, ImageCache.colorOf('J'), depth);
        ImageCache.addText(messages[1], left + 95, top + 3, (byte)0, ImageCache.colorOf('D'), depth);
        Vector detailLines = new Vector();

        for (int index = 0; index < messages.length; ++index) {
            if (index > 1) {
                detailLines.addElement(messages[index]);
            }
        }

        String[] details = new String[detailLines.size()];
        detailLines.copyInto(details);
        drawScrollingList(details, left + 30, top + 20,
                140, height - 23, ImageCache.colorOf('K'), depth);
    }

    /**
     * Builds the detail of the equipped item in slot slotIndex of the current member, or clears it
     * when the slot is empty. Equipped arrays hold the equipment index at [0], the strength value
     * at [2] and bonuses at [3] to [5]; the artifact slot (3) shows a description instead of
     * stats.
     */
    public static void loadEquipInfo() {
        int slot = slotIndex;
        BattleUnit unit = GameData.units[GameData.partyIndices[actorIndex]];
        short[] equip;
        if ((equip = unit.equipSlots[slot]) == null) {
            messages = null;
        } else {
            Skill skill = GameData.equipments[equip[0]];
            System.out.println(new StringBuffer().append("equip name == ").append(skill.label).toString());
            if (slot == 3) {
                buildMemberPreview(skill);
            } else {
                loadItemTooltip(skill, equip[2], equip[3], equip[4], equip[5]);
            }
        }
    }

    /**
     * Builds three lines for the spirit at listIndex: name, grade label (basic, intermediate or
     * advanced gem, from index / 7), and bonus text such as "增加" + bonus + unit and stat name +
     * the equipment kinds it can forge. messages is cleared when the list has no cell at
     * selectedIndex.
     */
    static void loadGemInfo(int listIndex) {
        if (itemIds != null && selectedIndex < itemIds.length) {
            String[] gradeNames = new String[]{"初级宝石", "中级宝石", "高级宝石"};
            short[] entry = (short[])itemList.elementAt(itemIds[listIndex]);
            short gemIndex = GameData.unpackIndex(entry[1]);
            AppContext gem = GameData.spiritDefs[gemIndex];
            String bonusText = new StringBuffer().append("增加").append(gem.bonus).append(getStatUnit(gem.attrType)).append(getCraftInfo(gem.attrType)).toString();
            Vector lines = new Vector();
            lines.addElement(gem.label);
            lines.addElement(gradeNames[gemIndex / 7]);
            lines.addElement(bonusText);
            messages = new String[lines.size()];
            lines.copyInto(messages);
        } else {
            messages = null;
        }
    }

    /**
     * Prefixes the stat name with its unit. Stats 0 to 3 set "点" (points) and fall through to the
     * shared return; 4 to 6 keep "%". So 2 gives "点血气" and 5 gives "%闪避". Values outside 0 to 6
     * throw ArrayIndexOutOfBoundsException.
     */
    static String getStatUnit(int stat) {
        String[] statNames = new String[]{"攻击", "防御", "血气", "精气", "暴击", "闪避", "抗性"};
        String unit = "%";

        switch (stat) {
            case 0:
            case 1:
            case 2:
            case 3:
                unit = "点";
            case 4:
            case 5:
            case 6:
            default:
                return new StringBuffer().append(unit).append(statNames[stat]).toString();
        }
    }

    /**
     * Lists the equipment kinds a spirit stat can forge, after "，可以锻造" and separated by "、": kinds
     * {0, 1} give "，可以锻造剑、鞭". Returns an empty string when AppContext.craftTypes gives null or
     * nothing.
     */
    static String getCraftInfo(int stat) {
        byte[] craftKinds = AppContext.craftTypes((byte)stat);
        if (craftKinds != null && craftKinds.length >= 1) {
            String info = "，可以锻造";

            for (int index = 0; index < craftKinds.length; ++index) {
                info = new StringBuffer().append(info).append(index > 0 ? "、" : "").toString();
                info = new StringBuffer().append(info).append(kindNames[craftKinds[index]]).toString();
            }

            return info;
        } else {
            return "";
        }
    }

    /**
     * Builds the stat lines of an equipped item: label, "tier 级 kind", then one line per positive
     * stat. When a stat is one of the kind's bonus positions and its bonus is positive, the line
     * shows base plus bonus: attack 20 with bonus 5 shows "攻击：25". A bonus alone also makes a line
     * for a stat whose base is 0.
     */
    static void loadItemTooltip(Skill skill, short extBonus, short bonus0, short bonus1, short bonus2) {
        int[] stats = new int[]{skill.attackBonus, skill.defenseBonus, skill.hpBonus, skill.mpBonus, skill.critBonus, skill.dodgeBonus, skill.resistBonus, extBonus, skill.price};
        byte[] statSlots = AppContext.bonusStats(skill.kind);
        short[] bonuses = new short[]{bonus0, bonus1, bonus2};
        Vector lines = new Vector();
        lines.addElement(skill.label);
        lines.addElement(new StringBuffer().append(skill.tier).append("级").append(kindNames[skill.kind]).toString());

        for (int index = 0; index < stats.length; ++index) {
            String info = "";
            if (stats[index] > 0) {
                info = new StringBuffer().append(statLabels[index]).append(stats[index]).toString();
            }

            for (int slot = 0; slot < statSlots.length; ++slot) {
                if (index == statSlots[slot] && bonuses[slot] > 0) {
                    info = new StringBuffer().append(statLabels[index]).append(stats[index] + bonuses[slot]).append("").toString();
                }
            }

            if (info.length() > 0) {
                lines.addElement(info);
            }
        }

        messages = new String[lines.size()];
        lines.copyInto(messages);
    }





    static short[][] equipList;


    /**
     * Builds the stat lines of a bag equipment entry: label, "tier 级 kind", then each positive
     * base stat with any positive bonus from its BONUS_COLUMNS column added in. A stat whose base
     * is 0 still gets a line with its bonus alone. entry[3] is shown as the strength line and the
     * equipment's price as the last line. An index past the list clears messages.
     */
    static void buildEquipDetail(int index) {
        short[] entry;
        Vector lines = new Vector();
        if (itemIds == null || index >= itemIds.length) {
            messages = null;
            return;
        }
        entry = (short[]) itemList.elementAt(itemIds[index]);
        short extBonus = entry[3];
        short field4 = entry[4];
        short field5 = entry[5];
        short field6 = entry[6];
        Skill skill = GameData.equipments[GameData.unpackIndex(entry[1])];
        int stats[] = {
                skill.attackBonus,
                skill.defenseBonus,
                skill.hpBonus,
                skill.mpBonus,
                skill.critBonus,
                skill.dodgeBonus,
                skill.resistBonus,
                extBonus,
                skill.price
        };
        byte[] statSlots = AppContext.bonusStats(skill.kind);
        lines.addElement(skill.label);
        lines.addElement(skill.tier +
                "级"
                + kindNames[skill.kind]);
        for (int stat = 0; stat < stats.length; stat++) {
            if (stats[stat] > 0) {
                String line = statLabels[stat] + stats[stat];
                for (int slot = 0; slot < statSlots.length; slot++) {
                    if (stat == statSlots[slot]
                            && entry[GameData.BONUS_COLUMNS[slot]] > 0) {
                        line = statLabels[stat] +
                                (stats[stat] + entry[GameData.BONUS_COLUMNS[slot]]);
                    }
                }
                lines.addElement(line);
                continue;
            }
            for (int slot = 0; slot < statSlots.length; slot++) {
                if (stat == statSlots[slot] && entry[GameData.BONUS_COLUMNS[slot]] > 0) {
                    lines.addElement(statLabels[stat]
                            + entry[GameData.BONUS_COLUMNS[slot]]);
                    continue;
                }
            }
        }
        messages = new String[lines.size()];
        lines.copyInto(messages);
    }

    /**
     * Builds the description of the artifact at index in artifactIds: label, kind name, and the
     * text skillDescs[id - 35] parts 0, bonus and 3, joined and wrapped at 7 characters. The
     * offset 35 means only equipment from index 35 up has an entry there, and the equipment's
     * bonus field picks the middle part.
     */
    static void buildSkillLines(int index) {
        short[] entry;
        if (itemList == null || artifactIds == null || index >= artifactIds.length) {
            messages = null;
            return;
        }
        entry = (short[]) itemList.elementAt(artifactIds[index]);
        Skill skill = GameData.equipments[GameData.unpackIndex(entry[1])];
        short skillId = GameData.unpackIndex(entry[1]);
        String[] skillTexts = GameData.skillDescs[skillId - 35];
        short variant = GameData.equipments[skillId].bonus;
        String modifiedSkillText = skillTexts[0] + skillTexts[variant]
                + skillTexts[3];
        String[] descLines = MainCanvas.wrapText(modifiedSkillText, 7);
        Vector lines = new Vector();
        lines.addElement(skill.label);
        lines.addElement(kindNames[skill.kind]);
        for (int i = 0; i < descLines.length; i++) {
            lines.addElement(descLines[i]);
        }
        messages = new String[lines.size()];
        lines.copyInto(messages);
    }

    /**
     * Same description built for the artifact equipped in slot slotIndex of the current member;
     * its [0] holds the plain equipment index.
     */
    static void buildMemberPreview(Skill skill) {
        short skillId = GameData.units[GameData.partyIndices[actorIndex]].equipSlots[slotIndex][0];
        String[] skillTexts = GameData.skillDescs[skillId - 35];
        short variant = GameData.equipments[skillId].bonus;
        String modifiedSkillText = skillTexts[0] + skillTexts[variant]
                + skillTexts[3];
        String[] descLines = MainCanvas.wrapText(modifiedSkillText, 7);
        Vector lines = new Vector();
        lines.addElement(skill.label);
        lines.addElement(kindNames[skill.kind]);
        for (int i = 0; i < descLines.length; i++) {
            lines.addElement(descLines[i]);
        }
        messages = new String[lines.size()];
        lines.copyInto(messages);
    }

    /**
     * Sets the bottom help line for a state, with key names coloured B. It always clears the old
     * line first, and skips the new one when messages or detailChars already hold text, since
     * those share the bottom of the panel.
     */
    public static void showHint(int state) {
        helpLines = new char[2][];
        if (messages != null || detailChars[0] != null)
            return;
        switch (state) {
            case 35:
                parseColorMarkup("#B确定键#A替换装备。", helpLines);
                break;

            case 66:
            case 87:
                parseColorMarkup("#B左右键#A切换主支线，#B上下键#A切换任务。", helpLines);
                break;

            case 63:
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看绝学。", helpLines);
                break;

            case 65:
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看脉络。", helpLines);
                break;

            case 31:
                parseColorMarkup("#B左右键#A切换人物，#B确定键#A查看装备。", helpLines);
                break;
        }
    }

    /**
     * Clears the detail text and rebuilds it for the item under selectedIndex; a cursor past the
     * list leaves it empty.
     */
    static void selectCurrent() {
        messages = null;
        detailChars = new char[2][];
        if (selectedIndex >= itemIds.length) {
            return;
        }
        showEntry((short[]) itemList.elementAt(itemIds[selectedIndex]));

    }

    /**
     * Shows the selected quest's description; hidden (flag 0) quests, an empty list or a cursor
     * past the end leave both halves null.
     */
    static void fillSlotHelp() {
        detailChars = new char[2][];
        if (questList == null || selectedIndex >= questList.length
                || questList[selectedIndex].flag == 0) {
            detailChars[0] = null;
            detailChars[1] = null;
        } else {
            parseColorMarkup(questList[selectedIndex].descText, detailChars);
        }
    }

    /**
     * Battle skill list detail: loads the skill under cursor into the member through
     * GameData.setupUnit and builds the description from the member's script; an empty list clears
     * it.
     */
    static void loadMemberSlot(BattleUnit member) {
        if (itemIds.length > 0) {
            GameData.setupUnit(member,
                    new short[] { itemIds[cursor] }, false);
            detailChars = buildSkillHelp(member.script);
        } else {
            detailChars = new char[2][];
        }
    }

    /**
     * Description of the member's learned skill at slot, or empty when the slot is past the list.
     */
    static void showMemberSlot(int slot) {
        BattleUnit member = GameData.units[GameData.partyIndices[actorIndex]];
        if (slot >= member.learnedSkills.length) {
            detailChars = new char[2][];
        } else {
            detailChars = buildSkillHelp(member.learnedSkills[slot]);
        }
    }

    /**
     * Shows a talent's name and wrapped description in messages.
     */
    static void setItemLines(Talent item) {
        messages = buildItemText(item);
    }

    /**
     * Name first, then the description wrapped at charsPerLine characters per line.
     */
    static String[] buildItemText(Talent item) {
        Vector list = new Vector();
        list.addElement(item.nameText);
        String[] lines = MainCanvas.wrapText(item.descText, charsPerLine);
        for (int i = 0; i < lines.length; i++) {
            list.addElement(lines[i]);
        }
        String[] out = new String[list.size()];
        list.copyInto(out);
        return out;
    }

    /**
     * Builds the detail for a bag entry by its packed kind: consumables (0) get coloured action
     * text, equipment (1) the stat lines of the cell at selectedIndex. Other kinds leave the
     * cleared detail.
     */
    static void showEntry(short[] entry) {
        byte kind = GameData.unpackKind(entry[1]);
        short id = GameData.unpackIndex(entry[1]);
        switch (kind) {
            case 0:
                buildActionText(GameData.consumables[id]);
                break;
            case 1:
                buildEquipDetail(selectedIndex);
                break;
        }
    }

    /** 构建类型0条目的提示文字 */
    private static void buildActionText(Fighter fighter) {
        // Colours a consumable's label and description by effect: colour J for targetKind 5, H
        // when it restores both blood and spirit, G for blood only, L for spirit only, K
        // otherwise. The closing "#A" returns to the default colour.
        String text = "#K" + fighter.label + "，" + fighter.description + "。#A";
        if (fighter.targetKind == 5) {
            text = "#J" + fighter.label + "，" + fighter.description + "。#A";
        } else if ((fighter.hpFlat > 0 || fighter.hpPercent > 0)
                && (fighter.mpFlat > 0 || fighter.mpPercent > 0)) {
            text = "#H" + fighter.label + "，" + fighter.description + "。#A";
        } else if (fighter.hpFlat > 0 || fighter.hpPercent > 0) {
            text = "#G" + fighter.label + "，" + fighter.description + "。#A";
        } else if (fighter.mpFlat > 0 || fighter.mpPercent > 0) {
            text = "#L" + fighter.label + "，" + fighter.description + "。#A";
        }
        parseColorMarkup(text, detailChars);

    }

    /**
     * Verb phrase for a consumable's use effect: 0 to 2 restore, 3 cleanses, 4 revives, 5 raises
     * permanently and so on; other values give an empty string.
     */
    private static String getEffectText(Fighter fighter) {
        switch (fighter.useEffect) {
            case 0:
            case 1:
            case 2:
                return "恢复";
            case 3:
                return "解除所有不良状态";
            case 4:
                return "复活并恢复";
            case 5:
                return "永久增加";
            case 6:
                return "有效时间内不会被敌人追赶";
            case 7:
                return "";
            case 8:
                return "回到绑定的地点";
            case 10:
                return "使用后学会技能";
            case 11:
                return "战斗中可以施放";
            default:
                return "";
        }
    }

    /**
     * Returns "全体" (whole party) for restoring effects 0 to 2 that target kind 3, empty otherwise.
     */
    private static String getTargetText(Fighter fighter) {
        if ((fighter.useEffect == 0 || fighter.useEffect == 1 || fighter.useEffect == 2)
                && fighter.targetKind == 3) {
            return "全体";
        }
        return "";
    }

    private static String getBlankText(Fighter fighter) {
        return "";
    }

    /**
     * Stat name for 0 to 6, empty outside that range.
     */
    private static String getStatName(int stat) {
        String[] names = { "物攻", "物防", "魔攻", "魔防", "血气上限", "精气上限",
                "怒气上限" };
        if (stat >= 0 && stat < names.length) {
            return names[stat];
        }
        return "";
    }

    /**
     * Builds a header line of label and tier, plus the bonus line when any bonus is non-zero.
     */
    static String[] buildMemberInfo(Skill skill) {
        Vector lines = new Vector();

        lines.addElement(new String(skill.label + "    " + "等级："
                + skill.tier));

        String line = buildStatLine(skill);
        if (!line.equals("")) {

            lines.addElement(line);
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Concatenates each non-zero bonus with its label; dodge and critical have no trailing space.
     */
    private static String buildStatLine(Skill skill) {
        String result = "";
        if (skill.attackBonus != 0) {
            result += "攻击+" + skill.attackBonus + " ";
        }
        if (skill.defenseBonus != 0) {
            result += "防御+" + skill.defenseBonus + " ";
        }
        if (skill.hpBonus != 0) {
            result += "HP+" + skill.hpBonus + " ";
        }
        if (skill.mpBonus != 0) {
            result += "MP+" + skill.mpBonus + " ";
        }
        if (skill.dodgeBonus != 0) {
            result += "躲闪+" + skill.dodgeBonus;
        }
        if (skill.critBonus != 0) {
            result += "暴击+" + skill.critBonus;
        }
        return result;
    }

    /**
     * bonus[0] picks the bonus name, bonus[1] adds a percent and bonus[2] a point amount when
     * non-zero: {3, 5, 0} gives "暴击率增加5%". Out-of-range names give an empty string.
     */
    private static String buildBonusText(short[] bonus) {
        String[] bonuses = new String[] { "血气上限增加", "精气上限增加", "怒气上限增加",
                "暴击率增加", "躲闪率增加", "抗性增加", "连击率增加", "反击率增加", "吸血率增加",
                "物免率增加", "魔免率增加", "血气回复率增加", "精气回复率增加", "怒气回复率增加", "所有伤害提高",
                "获得怒气增加", "施放技能消耗减少", "逃跑成功率提高" };
        if (bonus[0] >= 0 && bonus[0] < bonuses.length) {
            return bonuses[bonus[0]]
                    + (bonus[1] == 0 ? "" : bonus[1] + "%")
                    + (bonus[2] == 0 ? "" : bonus[2] + "点");
        }
        return "";
    }

    /**
     * Builds the skill's description and cost as glyph/colour pairs; a skill without a description
     * gives null.
     */
    static char[][] buildSkillHelp(Monster skill) {
        if (skill.description == null) {
            return null;
        }

        char[][] result = new char[2][];
        String text = buildSkillDesc(skill) + buildCostText(skill);
        parseColorMarkup(text, result);
        return result;
    }

    /**
     * Target word: single for types 1, 4 and 7, self for 0, group for all others.
     */
    static String getTargetKind(Monster skill) {
        String target = "";
        switch (skill.targetType) {

            case 1:
            case 4:
            case 7:
                target = "单体";
                break;
            case 0: // 自身

                target = "自身";
                break;
            default:
                target = "群体";
                break;
        }
        return target;

    }

    /**
     * Type 0 to 3 skills are support when both power values are 0 and healing otherwise; 7 and 8
     * revive; all others attack. An attack with 120% damage and 30 flat reads
     * "#B单体攻击#A技能，单体#B120%#A及#B30#A点额外伤害".
     */
    static String buildSkillDesc(Monster skill) {
        String result = "";
        String kind = getTargetKind(skill);
        int damage = computeSkillDamage(skill);
        int extraDamage = skill.powerFlat;

        switch (skill.targetType) {

            case 0:
            case 1:
            case 2:
            case 3:
                if (skill.powerPercent == 0 && skill.powerFlat == 0) {

                    result = "#L" + kind + "辅助技能#A，"
                            + (skill.description);
                } else {
                    result = "#G" + kind + "回复#A技能，"
                            + kind + "回复#G" + damage + "%#A血气值";
                }

                break;

            case 7: // 复活
            case 8:
                result = "#Y" + kind + "复活#A技能，"
                        + (skill.description);
                break;

            default:
                result = "#B" + kind + "攻击#A技能，"
                        + kind + "#B" + damage + "%#A"
                        + (extraDamage > 0 ? ("及#B" + extraDamage + "#A点额外") : "")
                        + "伤害";
                break;
        }
        return result;
    }

    // 技能基础值加上对应物品的加成
    static int computeSkillDamage(Monster skill) {
        // The first talent linked to this skill with kind 0 and a positive per-level value adds
        // valuePerLevel x level to the base percent: base 100, 5 per level and level 3 give 115.
        // Later matching talents are ignored.
        for (int i = 0; i < GameData.talents.length; i++) {
            Talent talent = GameData.talents[i];
            if (talent.relatedSkill == skill.monsterId && talent.valuePerLevel > 0
                    && talent.kind == 0) {
                return skill.powerPercent + talent.valuePerLevel * talent.level;
            }

        }
        return skill.powerPercent;
    }

    /**
     * Appends the MP cost from Talent.mpCost in colour L and any gold cost in colour Y, each
     * preceded by a comma.
     */
    private static String buildCostText(Monster skill) {
        String cost = "";
        if (skill.baseMpCost != 0) {
            int mpCost = Talent.mpCost(skill);
            cost += "，消耗#L" + mpCost + "#A点精气";
        }
        if (skill.goldCost != 0) {
            cost += "，消耗#Y" + skill.goldCost + "#A金钱";
        }
        return cost;

    }

    /**
     * Applies the item under the five-column cursor to the member at cursorIndex, or to every
     * member when cursorIndex is -1, then uses one unit, reloads the list for itemSlots[listKind]
     * and returns to state 60. Down moves only while cursorIndex is 0 or higher.
     */
    static void handleMenuKey(int key) {
        switch (key) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState((byte) 60);
                break;

            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                short[] item = (short[]) (itemList
                        .elementAt(itemIds[pageRow * 5 + pageCol]));
                if (GameData.canUseItemOn(
                        (byte) (GameData.partyIndices[cursorIndex]),
                        item)) {
                    if (cursorIndex == -1) {
                        for (int i = 0; i < GameData.partyIndices.length; i++) {
                            GameData.applyItem(item,
                                    GameData.units[GameData.partyIndices[i]]);
                        }
                    } else {
                        GameData.applyItem(item,
                                GameData.units[GameData.partyIndices[cursorIndex]]);
                    }

                    GameData.reduceBagItem(itemIds[pageRow * 5 + pageCol],
                            1);
                    setItems(
                            GameData.bagItems,
                            GameData.indicesOfKind(itemSlots[listKind]),
                            false);
                    selectCurrent();
                    MainCanvas.setState((byte) 60);
                }
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                if (key == MainCanvas.KEY_DOWN) {
                    if (cursorIndex >= 0 && cursorIndex < GameData.partyIndices.length - 1) {
                        cursorIndex++;
                    }
                    break;
                }
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                break;

        }
    }

    static void drawFrame(int x, int y, int width, int height) {
        ImageCache.addImage(11, 59, x, y, (byte) 0, (byte) 0, 10000);
    }

    /**
     * Box filled with one colour, with a dark outline and a lighter inner line.
     */
    static void drawBorder(int x, int y, int width, int height) {

        ImageCache.addRect(x, y, width, height, true,
                (byte) 0, 6045999, 10000);
        ImageCache.addRect(x, y, width, height, false,
                (byte) 0, 3021583, 10000);
        ImageCache.addRect(x + 1, y + 1, width - 2, height - 2, false,
                (byte) 0, 11967076, 10000);
    }

    /**
     * 72x69 window with a 9x3 grid of 23-px cells inside.
     */
    static void drawWindow(int x, int y) {
        ImageCache.addRect(x, y, 72, 69, true,
                (byte) 0, 6045999, 10000);
        ImageCache.addRect(x, y, 72, 69, false,
                (byte) 0, 3021583, 10000);
        ImageCache.addRect(x + 1, y + 1, 70, 67, false,
                (byte) 0, 11967076, 10000);
        drawGrid(x + 3, y + 3, 23, 23, 9, 3, 10000);
    }

    /**
     * Five-slot equipment handler. Fire lists the bag items of the kind for equipSlotCursor: slot
     * 0 gives kind 1 for actorIndex 2 and kind 0 for the others, slots 1 and 2 give kinds 2 and 3,
     * slot 3 gives 5 and slot 4 gives 4. Arrows move around the 2-2-1 slot layout.
     */
    static void handleTabKey(int key) {
        switch (key) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState((byte) 36);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                byte kind;
                if (equipSlotCursor == 0) {
                    if (actorIndex == 2)
                        kind = 1;
                    else
                        kind = 0;
                } else {
                    if (equipSlotCursor == 1 || equipSlotCursor == 2)
                        kind = (byte) (equipSlotCursor + 1);
                    else if (equipSlotCursor == 3)
                        kind = (byte) (equipSlotCursor + 2);
                    else
                        kind = (byte) equipSlotCursor;
                }
                setItems(
                        GameData.bagItems,
                        GameData.indicesOfEquipKinds(new byte[] { kind }),
                        true);
                selectCurrent();
                forgeTotal = 0;
                confirmed = true;
                MainCanvas.setState((byte) 38);
                break;

            case MainCanvas.KEY_UP:
                switch (equipSlotCursor) {
                    case 0:
                    case 1:
                        equipSlotCursor = 4;
                        break;
                    case 2:
                    case 3:
                        equipSlotCursor -= 2;
                        break;
                    case 4:
                        equipSlotCursor = 2;
                        break;
                }
                updateTab();
                break;
            case MainCanvas.KEY_DOWN:
                switch (equipSlotCursor) {
                    case 0:
                    case 1:
                        equipSlotCursor += 2;
                        break;
                    case 2:
                    case 3:
                        equipSlotCursor = 4;
                        break;
                    case 4:
                        equipSlotCursor = 0;
                        break;
                }
                updateTab();
                break;
            case MainCanvas.KEY_RIGHT:
                switch (equipSlotCursor) {
                    case 0:
                    case 2:
                        equipSlotCursor++;
                        break;
                    case 1:
                    case 3:
                    case 4:
                        equipSlotCursor--;
                        break;
                }
                updateTab();
                break;
            case MainCanvas.KEY_LEFT:
                switch (equipSlotCursor) {
                    case 0:
                    case 2:
                        equipSlotCursor++;
                        break;
                    case 1:
                    case 3:
                        equipSlotCursor--;
                        break;
                    case 4:
                        equipSlotCursor -= 2;
                        break;
                }
                updateTab();
                break;
        }
    }

    /**
     * Clears the detail when the slot under equipSlotCursor is empty or outside the member's
     * slots.
     */
    private static void updateTab() {
        BattleUnit member = GameData.units[GameData.partyIndices[actorIndex]];
        if (equipSlotCursor >= member.equipSlots.length ||
                member.equipSlots[equipSlotCursor] == null) {
            messages = null;
        } else {
            short[] entry = {
                    0, GameData.packItem(
                            1,
                            member.equipSlots[equipSlotCursor][0]),
                    1
            };
        }
    }

    /**
     * Walks a step table with the member's hit bonus (which 0) or evade bonus (which 1), raising
     * bonusSkillB or resist to the number of steps fully covered. rolledValue is left at what is
     * still missing. Hit bonus 10 with {0, 3, 5, 7, ...} covers 0, 3 and 5 (level 3), leaving 2
     * against 7, so rolledValue is 5.
     */
    static void rollWeighted(BattleUnit member, int which) {
        rolledValue = 0;
        if (which == 0) {
            int remaining = member.hitBonus;
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] > remaining) {
                    rolledValue = (byte) (flags[i] - remaining);
                    return;
                }
                remaining -= flags[i];
                member.bonusSkillB = (byte) (i + 1);
            }
        } else if (which == 1) {
            int remaining = member.evadeBonus;
            for (int i = 0; i < levelBonusTable.length; i++) {
                if (levelBonusTable[i] > remaining) {
                    rolledValue = (byte) (levelBonusTable[i] - remaining);
                    return;
                }
                remaining -= levelBonusTable[i];
                member.resist = (byte) (i + 1);
            }
        }
    }

    /**
     * Entry panel: pointer unless state 3, header strip and a bordered text box. The text is drawn
     * only when the list is non-empty and selectedItem is not -1.
     */
    static void drawEntryPanel(int x, int y) {
        if (MainCanvas.currentState != 3) {
            ImageCache.addImage(11, 8, x + 103, y + 84, (byte) 2, (byte) 0, 10001);
        }
        ImageCache.addImageRegion(11, 71, x + 12, y + 62, 0, 0, 145, 24, (byte) 0, (byte) 0,
                10000);
        drawBorder(x + 7, y + 105, 162, 77);
        if (itemIds == null || itemIds.length <= 0 || selectedItem == -1)
            return;
        short[] entry = (short[]) itemList.elementAt(itemIds[0]);

        ImageCache.addText("",
                x + 17, y + 66,
                (byte) 0, 8663318, 10000);
        drawTitleOrText(x + 10, y + 110, 150, 75);
    }

    /**
     * Scrolling list of three rows 29 px apart starting at listTop, with the highlight and pointer
     * on the cursor row. Kind-3 entries get an extra marker.
     */
    static void drawScrollList(int x, int y) {
        ImageCache.addImageRegion(11, 71, x + 14, y + 56 + (cursor - listTop) * (20 + 9), 0,
                47, 113, 20, (byte) 0, (byte) 0,
                10000);
        ImageCache.addImage(11, 8, x + 103, y + 77 + (cursor - listTop) * 29, (byte) 2, (byte) 0,
                10001);
        for (int row = 0; row < 3; row++) {
            int index = listTop + row;

            ImageCache.addImageRegion(11, 71, x + 12, y + 54 + row * 29,
                    0, 0, 145, 24, (byte) 0, (byte) 0,
                    10000);
            if (index < itemIds.length) {
                short[] entry = (short[]) itemList.elementAt(itemIds[index]);
                String label = "";
                if (GameData.unpackKind(entry[1]) == 3) {
                    ImageCache.addImage(11, 57, x + 125, y + 52 + row * 29,
                            (byte) 0, (byte) 0, 10000);

                }
                ImageCache.addText(label,
                        x + 17, y + 58 + row * 29, (byte) 0, ((index == cursor) ? 16777145 : 8663318),
                        10000);
            }
        }

        drawBorder(x + 7, y + 137, 162, 46);

        drawTitleOrText(x + 10, y + 140, 150, 45);
    }



   /**
    * Two header buttons from the coordinate table: active 0 uses regions 0 and 3, active 1 uses 1
    * and 2, any other value uses 1 and 3.
    */
   static void drawPageButtons(int x, int y, int active) {
      int[][] coords = new int[][]{{0, 0, 76, 12}, {76, 0, 63, 12}, {0, 12, 76, 12}, {76, 12, 63, 12}};
      switch(active) {
      case 0:
         ImageCache.addImageFromInts(11, 26, 12 + x, 35 + y, coords[0], (byte)0, (byte)0, 10000);
         ImageCache.addImageFromInts(11, 26, 97 + x, 35 + y, coords[3], (byte)0, (byte)0, 10000);
         break;
      case 1:
         ImageCache.addImageFromInts(11, 26, 12 + x, 35 + y, coords[1], (byte)0, (byte)0, 10000);
         ImageCache.addImageFromInts(11, 26, 97 + x, 35 + y, coords[2], (byte)0, (byte)0, 10000);
         break;
      default:
         ImageCache.addImageFromInts(11, 26, 12 + x, 35 + y, coords[1], (byte)0, (byte)0, 10000);
         ImageCache.addImageFromInts(11, 26, 97 + x, 35 + y, coords[3], (byte)0, (byte)0, 10000);
      }

      ImageCache.addImage(11, 10, 8 + x, 50 + y, (byte)0, (byte)0, 10000);
      ImageCache.addImage(11, 10, 83 + x, 50 + y, (byte)0, (byte)1, 10000);
   }

   /**
    * Draws a number as glyphs stacked vertically 16 px apart, where glyph index n - 1 stands for n
    * and index 9 for ten. 23 gives glyphs 1, 9 and 2; 15 gives 9 and 4; 30 gives 2 and 9; values
    * up to 10 use a single glyph.
    */
   static void drawNumber(int x, int y, int value) {
      if (value <= 10) {
         ImageCache.addNumberEffect(value - 1, 11, 60, x, 16 + y, 10, 0, (byte)0, 10000);
      } else if (value < 20) {
         ImageCache.addNumberEffect(9, 11, 60, x, 8 + y, 10, 0, (byte)0, 10000);
         ImageCache.addNumberEffect(value % 10 - 1, 11, 60, x, 24 + y, 10, 0, (byte)0, 10000);
      } else if (value % 10 == 0) {
         ImageCache.addNumberEffect(value / 10 - 1, 11, 60, x, 8 + y, 10, 0, (byte)0, 10000);
         ImageCache.addNumberEffect(9, 11, 60, x, 24 + y, 10, 0, (byte)0, 10000);
      } else {
         ImageCache.addNumberEffect(value / 10 - 1, 11, 60, x, y, 10, 0, (byte)0, 10000);
         ImageCache.addNumberEffect(9, 11, 60, x, 16 + y, 10, 0, (byte)0, 10000);
         ImageCache.addNumberEffect(value % 10 - 1, 11, 60, x, 32 + y, 10, 0, (byte)0, 10000);
      }

   }

   /**
    * Three bottom strips 91 px apart, then the small panel background.
    */
   private static void drawFrame(int posX, int posY, int depth) {
      for(int xi = 0; xi < 3; ++xi) {
         ImageCache.addImage(11, 63, xi * 91 + TileMapView.scrollX, 270 + TileMapView.scrollY, (byte)2, (byte)0, 0);
      }

      drawBackground(posX, posY, depth);
   }

   /**
    * Small 160-px panel frame with the title tile chosen by battle phase: phase 5 gives 6, 7 gives
    * 8, 9 gives 7, and otherwise 7 in states 53 and 54, else 5.
    */
   private static void drawBackground(int posX, int posY, int depth) {
      ImageCache.addRect(posX + 5, posY + 5, 145, 160, true, (byte)0, 8686746, depth);
      ImageCache.addImageRegion(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)2, (byte)1, depth);
      ImageCache.addImageRegion(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)8, (byte)0, depth);
      ImageCache.addImageRegion(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)6, (byte)2, depth);
      ImageCache.addImageRegion(11, 3, posX + 80, 8 + (posY + 87), 15, 0, 99, 71, (byte)0, (byte)3, depth);
      ImageCache.addRectPair(posX + 80 - 67, posY + 29, 134, 87, 0, ImageCache.colorOf('Z'), depth);
      ImageCache.addRect(posX + 80 - 67, posY + 120, 134, 35, true, (byte)0, 0, depth);
      ImageCache.addRect(posX + 105, posY + 2, 16, 1, true, (byte)0, 16777215, depth);
      ImageCache.addRect(posX + 105, posY + 3, 16, 1, true, (byte)0, 5263440, depth);
      ImageCache.addRect(posX + 105, posY + 4, 16, 4, true, (byte)0, 0, depth);
      ImageCache.addRect(posX + 41, posY + 174 - 4, 80, 1, true, (byte)0, 16777215, depth);
      ImageCache.addRect(posX + 41, posY + 174 - 5, 80, 1, true, (byte)0, 5263440, depth);
      ImageCache.addRect(posX + 41, posY + 174 - 9, 80, 4, true, (byte)0, 0, depth);
      ImageCache.addImageRegion(11, 8, posX, posY + 87, 0, 0, 41, 87, (byte)2, (byte)1, depth);
      ImageCache.addImageRegion(11, 8, posX, posY + 87, 0, 127, 41, 87, (byte)0, (byte)1, depth);
      ImageCache.addImageRegion(11, 8, posX + 160, posY + 87, 0, 0, 41, 87, (byte)8, (byte)0, depth);
      ImageCache.addImageRegion(11, 8, posX + 160, posY + 87, 0, 127, 41, 87, (byte)6, (byte)0, depth);
      ImageCache.addImage(11, 4, posX + 1, posY - 11, (byte)0, (byte)0, depth);
      int titleIdx = -1;
      switch(BattleScene.phase) {
      case 5:
         titleIdx = 6;
         break;
      case 7:
         titleIdx = 8;
         break;
      case 9:
         titleIdx = 7;
         break;
      default:
         if (MainCanvas.currentState == 53 || MainCanvas.currentState == 54) {
            titleIdx = 7;
         }
      }

      ImageCache.addImageTiles(11, 15, posX + 8, posY, 11, 1, titleIdx != -1 ? titleIdx : 5, 0, (byte)0, (byte)0, depth);
   }

   /**
    * Header icon plus a number, such as the potential total.
    */
   private static void drawHeader(int value, int left, int top, int depth) {
      ImageCache.addImageTiles(11, 69, left + 80, top + 9, 2, 1, 1, 0, (byte)0, (byte)0, depth);
      ImageCache.addNumberEffect(value, 11, 18, left + 145, top + 15, 10, 1, (byte)6, depth);
   }

   /**
    * Four-segment scrollbar for 16-cell pages; the thumb moves 31 px per page.
    */
   private static void drawScrollBar(int left, int top, int depth) {
      for(int i = 0; i < 4; ++i) {
         ImageCache.addImageRegion(11, 29, left + 138, top + 55 + i * 12, 7, 1, 5, 12, (byte)0, (byte)0, depth);
      }

      ImageCache.addImageRegion(11, 29, left + 138, top + 43, 7, 0, 5, 13, (byte)0, (byte)0, depth);
      ImageCache.addImageRegion(11, 29, left + 138, top + 115, 7, 0, 5, 13, (byte)2, (byte)2, depth);
      ImageCache.addImageRegion(11, 29, left + 137, top + 44 + selectedIndex / 16 * 31, 0, 2, 7, 8, (byte)0, (byte)0, depth);
   }

   /**
    * Double frame on the selectedIndex cell of a 4x4 grid with 26x20 spacing; the % 16 keeps it on
    * the visible page.
    */
   private static void drawSelector(int left, int top, int depth) {
      ImageCache.addRect(left + selectedIndex % 4 * 26 + 28, top + selectedIndex % 16 / 4 * 20 + 38, 19, 19, false, (byte)0, 16753152, depth);
      ImageCache.addRect(left + selectedIndex % 4 * 26 + 29, top + selectedIndex % 16 / 4 * 20 + 39, 17, 17, false, (byte)0, 16773120, depth);
   }

   private static void drawValueAndMax(int value, int maxValue, int left, int top, int depth) {
      ImageCache.addImageTiles(11, 69, left + 69, top + 9, 2, 1, 0, 0, (byte)0, (byte)0, depth);
      ImageCache.addNumberEffect(value, 11, 18, left + 121, top + 12, 10, 0, (byte)6, depth);
      ImageCache.addImageTiles(11, 18, left + 123, top + 12, 11, 1, 10, 0, (byte)3, (byte)0, depth);
      ImageCache.addNumberEffect(maxValue, 11, 18, left + 124, top + 12, 10, 0, (byte)0, depth);
   }

   /**
    * Battle skill list: MP header, four rows 21 px apart from the page holding cursor, icons and
    * names, the cursor frame, scrollbar and description. There are itemCount / 4 + 1 pages and the
    * thumb steps 60 / (pages - 1) pixels: 6 skills give 2 pages and cursor 5 sits 60 px down.
    */
   static void drawSkillPage(BattleUnit memberUnit) {
      drawBackground();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int depth = 10000;
      drawFrame(left, top, 10000);
      drawValueAndMax(memberUnit.mp, memberUnit.maxMp, left, top, 10000);
      top += -5;
      int itemCount = itemIds == null ? 0 : itemIds.length;

      for(int i = 0; i < 4; ++i) {
         int itemIdx = i + cursor / 4 * 4;
         int isSelected = itemIdx == cursor ? 1 : 0;
         ImageCache.addImageTiles(11, 46, left + 92, top + i * 21 + 36, 1, 2, 0, isSelected != 0 ? 0 : 1, (byte)3, (byte)0, 10000);
         ImageCache.addImageRegion(11, 36, left + 24, top + i * 21 + 36, 0, 0, 18, 18, (byte)0, (byte)0, 10000);
         if (itemIdx < itemCount) {
            Monster item = GameData.skillDefs[itemIds[itemIdx]];
            ImageCache.addImageTiles(11, 42, left + 25, top + i * 21 + 37, 2, 4, 0, item.iconIndex, (byte)0, (byte)0, 10000);
            ImageCache.addText(item.name, left + 92, top + itemIdx % 4 * 21 + 37, (byte)3, isSelected != 0 ? 16777215 : 0, 10001);
         }
      }

      ImageCache.addRect(left + 23, top + cursor % 4 * 21 + 35, 19, 19, false, (byte)0, 16753152, 10000);
      ImageCache.addRect(left + 24, top + cursor % 4 * 21 + 36, 17, 17, false, (byte)0, 16773120, 10000);
      int numPages = itemCount / 4 + 1;
      int currentPage = cursor / 4;

      for(int i = 0; i < 4; ++i) {
         ImageCache.addImageRegion(11, 29, left + 138, top + 55 + i * 12, 7, 1, 5, 12, (byte)0, (byte)0, depth);
      }

      ImageCache.addImageRegion(11, 29, left + 138, top + 43, 7, 0, 5, 13, (byte)0, (byte)0, depth);
      ImageCache.addImageRegion(11, 29, left + 138, top + 115, 7, 0, 5, 13, (byte)2, (byte)2, depth);
      ImageCache.addImageRegion(11, 29, left + 137, top + 44 + currentPage * 60 / Math.max(numPages - 1, 1), 0, 2, 7, 8, (byte)0, (byte)0, depth);
      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   /**
    * Moves the battle skill cursor with clamping and reloads the skill detail.
    */
   static void moveSkillCursor(BattleUnit unit, int keyCode) {
      int itemCount = itemIds == null ? 0 : itemIds.length;
      switch(keyCode) {
      case MainCanvas.KEY_DOWN:
         cursor = cursor == itemCount - 1 ? itemCount - 1 : ++cursor;
         loadMemberSlot(unit);
         break;
      case MainCanvas.KEY_UP:
         cursor = cursor == 0 ? 0 : --cursor;
         loadMemberSlot(unit);
      }

   }

   /**
    * Item page: potential header, 4x4 grid, the page of 16 holding selectedIndex with icons and
    * counts, selector and description.
    */
   static void drawItemPage() {
      drawBackground();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      drawFrame(left, top, 10000);
      drawHeader(GameData.potential, left, top - 2, 10000);
      top += -5;
      drawScrollBar(left, top, 10000);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, 10000);

      for(int i = 0; i < 16; ++i) {
         int pageOffset = selectedIndex / 16;
         if (pageOffset * 16 + i < itemCount) {
            short[] entry = (short[])itemList.elementAt(itemIds[pageOffset * 16 + i]);
            int cellX = left + i % 4 * 26 + 29;
            int cellY = top + i / 4 * 20 + 39;
            short iconIdx = GameData.unpackIndex(entry[1]);
            short amount = entry[2];
            ImageCache.addImageTiles(11, 21, cellX, cellY, 18, 1, GameData.consumables[iconIdx].flags, 0, (byte)0, (byte)0, 10000);
            ImageCache.addNumberEffect(amount, 11, 18, cellX + 18, cellY + 18, 11, 0, (byte)8, 10000);
         }
      }

      drawSelector(left, top, 10001);
      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   /**
    * Cursor over 48 cells (three pages of 16), wrapping. cursor is set to the same value before
    * the detail is rebuilt.
    */
   static void moveCursor(int keyCode) {
      int pages = 3;
      int colCount = 4;
      int rowCount = 4;
      switch(keyCode) {
      case MainCanvas.KEY_RIGHT:
         selectedIndex = selectedIndex == colCount * rowCount * pages - 1 ? 0 : ++selectedIndex;
         break;
      case MainCanvas.KEY_LEFT:
         selectedIndex = selectedIndex == 0 ? colCount * rowCount * pages - 1 : --selectedIndex;
         break;
      case MainCanvas.KEY_DOWN:
         selectedIndex = colCount * rowCount * pages - 1 - selectedIndex < colCount ? selectedIndex % colCount : selectedIndex + colCount;
         break;
      case MainCanvas.KEY_UP:
         selectedIndex = selectedIndex < colCount ? selectedIndex + colCount * (rowCount * pages - 1) : selectedIndex - colCount;
      }

      cursor = selectedIndex;
      selectCurrent();
   }

   /**
    * Shop page with the same 16-cell layout; the loop stops at the end of the list.
    */
   static void drawShopItems() {
      drawBackground();
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      int depth = 10000;
      drawFrame(left, top, depth);
      drawCaption("\u8d2d\u4e70\u5546\u54c1", depth);
      drawHeader(GameData.potential, left, top, depth);
      top += -5;
      drawScrollBar(left, top, depth);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, depth);
      drawSelector(left, top, depth);

      for(int i = 0; i < 16 && selectedIndex / 16 * 16 + i < itemCount; ++i) {
         short[] entry = (short[])itemList.elementAt(itemIds[selectedIndex / 16 * 16 + i]);
         int cellX = left + i % 4 * 26 + 29;
         int cellY = top + i / 4 * 20 + 39;
         short iconIdx = GameData.unpackIndex(entry[1]);
         short amount = entry[2];
         ImageCache.addImageTiles(11, 21, cellX, cellY, 18, 1, GameData.consumables[iconIdx].flags, 0, (byte)0, (byte)0, 10000);
      }

      drawTitleBox(left + 80 - 65, top + 125, 130, 33, 6);
   }

   /**
    * Shop cursor, like moveCursor; an empty cell gets a single blank line so the description box
    * shows nothing instead of stale text.
    */
   static void moveShopCursor(int keyCode) {
      int itemCount = itemIds.length;
      int pages = 3;
      int colCount = 4;
      int rowCount = 4;
      switch(keyCode) {
      case MainCanvas.KEY_RIGHT:
         selectedIndex = selectedIndex == colCount * rowCount * pages - 1 ? 0 : ++selectedIndex;
         break;
      case MainCanvas.KEY_LEFT:
         selectedIndex = selectedIndex == 0 ? colCount * rowCount * pages - 1 : --selectedIndex;
         break;
      case MainCanvas.KEY_DOWN:
         selectedIndex = colCount * rowCount * pages - 1 - selectedIndex < colCount ? selectedIndex % colCount : selectedIndex + colCount;
         break;
      case MainCanvas.KEY_UP:
         selectedIndex = selectedIndex < colCount ? selectedIndex + colCount * (rowCount * pages - 1) : selectedIndex - colCount;
      }

      cursor = selectedIndex;
      selectCurrent();
      if (cursor >= itemIds.length) {
         messages = new String[]{""};
      }

   }

   private static void drawCaption(String caption, int depth) {
   }

   /**
    * Save slot page: one bordered block per slot, 78 px apart, highlighted for recordIndex; slots
    * whose first date field is 0 show an empty-slot label. While animating, one save step runs per
    * frame and the bar fills (100 - 4) x frame / 10 pixels, 48 at frame 5. Steps 0 to 10 all run
    * before animating ends.
    */
   static void drawRecords() {
      int left = offsetX + TileMapView.scrollX;
      int top = offsetY + TileMapView.scrollY;
      drawPanel(left, top, 10000);
      drawNavArrows(left, top, 0, 0, 10000);
      int blockW = 148;
      int blockH = 76;
      int blockLeft = left + 95 - blockW / 2;
      int blockTop = top + 29 + 3;
      int spacing = 78;

      for(int i = 0; i < SaveStore.SLOT_COUNT; ++i) {
         int isSelected = i == recordIndex ? 1 : 0;
         ImageCache.addBorderedRect(blockLeft, blockTop + spacing * i, blockW, blockH, isSelected != 0 ? 16773495 : -1, isSelected != 0 ? -1157618087 : -1727970207, 10000);
         if (SaveStore.slotDates[i][0] == 0) {
            ImageCache.addText("\u65e0\u8bb0\u5f55", blockLeft + blockW / 2, blockTop + blockH / 2 + spacing * i, (byte)4, 16777215, 10000);
         } else {
            drawRecordEntry(blockLeft + 3, blockTop + 25 + 3, i);
         }
      }

      // Progress bar shown while a slot action is running
      if (animating) {
         int progressWidth = 100;
         int progressHeight = 8;
         ImageCache.addRect(left + 95 - progressWidth / 2, top + 210 - 3, progressWidth, progressHeight, true, (byte)2, 12814395, 10000);
         ImageCache.addRect(left + 95 - progressWidth / 2 + 2, top + 210 - 3 - 2, (progressWidth - 4) * animFrame / 10, progressHeight / 2, true, (byte)2, 4727552, 10000);
         SaveStore.runSaveStep(recordIndex, animFrame);
         if (++animFrame > 10) {
            animFrame = 0;
            animating = false;
         }
      }

   }

   /**
    * One slot's summary: member icons 40 px apart, the first member's level, the slot name, and
    * each date field followed by its unit label.
    */
   static void drawRecordEntry(int left, int top, int index) {
      for(int i = 0; i < SaveStore.slotMembers[index].length; ++i) {
         ImageCache.addImageTiles(11, 44, 10 + left + i * 40, top + index * 78, 3, 1, SaveStore.slotMembers[index][i], 0, (byte)0, (byte)0, 10000);
      }

      if (SaveStore.slotMemberLevels[index] != null) {
         ImageCache.addText("Lv " + SaveStore.slotMemberLevels[index][0], left + 130, top + index * 78 - 15, (byte)7, 16777215, 10000);
      }

      if (SaveStore.slotNames[index] != null) {
         ImageCache.addText(SaveStore.slotNames[index], left, top + index * 78 - 15, (byte)1, 16777215, 10002);
      }

      if (SaveStore.slotDates[index][0] != 0) {
         String[] dateUnits = new String[]{"\u6708", "\u65e5", "\u65f6", "\u5206"};
         String dateText = "";

         for(int i = 0; i < SaveStore.slotDates[index].length; ++i) {
            dateText = dateText + SaveStore.slotDates[index][i] + dateUnits[i];
         }

         ImageCache.addText(dateText, left, top + index * 78 + 32, (byte)1, 16777215, 10000);
      }

   }

   /**
    * Save slot handler. Loading needs a non-zero second date field, then sets lastSaveSlot, shows
    * the loading state and schedules scene 4 with a pending script. Saving only sets animating, so
    * drawRecords carries out the save over the next frames. Up and down wrap over the slots.
    */
   static void handleRecordAction(int keyCode, boolean saving) {
      switch(keyCode) {
      case MainCanvas.KEY_SOFT_RIGHT:
         MainCanvas.setState(MainCanvas.previousState);
         break;
      case MainCanvas.KEY_SOFT_LEFT:
      case MainCanvas.KEY_FIRE:
         if (!saving) {
            if (SaveStore.slotDates[recordIndex][1] == 0) {
               MainCanvas.showPopup(new String[]{"\u6ca1\u6709\u5b58\u6863"});
               return;
            }

            GameData.lastSaveSlot = (byte)recordIndex;
            MainCanvas.setState(MainCanvas.STATE_LOADING);
            GameData.instance.scheduleScene((byte)4);
            GameData.pendingScript = true;
            menuPage = 0;
            break;
         }

         animating = true;
         break;
      case MainCanvas.KEY_RIGHT:
      case MainCanvas.KEY_LEFT:
      default:
         break;
      case MainCanvas.KEY_DOWN:
         recordIndex = (recordIndex + 1) % SaveStore.SLOT_COUNT;
         break;
      case MainCanvas.KEY_UP:
         recordIndex = (recordIndex + SaveStore.SLOT_COUNT - 1) % SaveStore.SLOT_COUNT;
      }

   }

   /**
    * Splits four byte fields into tens and units digits, with marker values 11, -1 and 10 between
    * the pairs.
    */
   static void splitDigits(byte[] digitBytes, int left, int top, int depth, boolean compact) {
      int[] digits = new int[11];
      digits[0] = digitBytes[0] / 10;
      digits[1] = digitBytes[0] % 10;
      digits[2] = 11;
      digits[3] = digitBytes[1] / 10;
      digits[4] = digitBytes[1] % 10;
      digits[5] = -1;
      digits[6] = digitBytes[2] / 10;
      digits[7] = digitBytes[2] % 10;
      digits[8] = 10;
      digits[9] = digitBytes[3] / 10;
      digits[10] = digitBytes[3] % 10;

      for(int j = 0; j < digits.length; ++j) {
         if (digits[j] < 0) {
         }
      }

   }

   /**
    * Price for an entry: its base value (consumables) or price (equipment) times pricePercent /
    * 100. Value 80 at 50% gives 40; other kinds give 0.
    */
   static int getPrice(short[] entry) {
      byte kind = GameData.unpackKind(entry[1]);
      short id = GameData.unpackIndex(entry[1]);
      switch(kind) {
      case 0:
         return GameData.consumables[id].value * pricePercent / 100;
      case 1:
         return GameData.equipments[id].price * pricePercent / 100;
      default:
         return 0;
      }
   }

   /**
    * Kind-dependent level field: slot for consumables, critBonus for equipment, 0 otherwise.
    */
   static byte getItemLevel(short[] entry) {
      byte kind = GameData.unpackKind(entry[1]);
      short id = GameData.unpackIndex(entry[1]);
      switch(kind) {
      case 0:
         return GameData.consumables[id].slot;
      case 1:
         return GameData.equipments[id].critBonus;
      default:
         return 0;
      }
   }

   /**
    * Builds a shop list from equipment ids. Every entry is a new one-unit entry, not a bag item,
    * and the index array simply counts 0 to n-1. Outside battle it opens the shop state 53.
    */
   static void showItemList(int category, short[] ids, int percent) {
      Vector entries = new Vector();
      pricePercent = percent;
      short[] indices = new short[ids.length];

      for(int i = 0; i < ids.length; ++i) {
         short[] entry = GameData.newEquipEntry(category, ids[i], 1, GameData.equipments[ids[i]].code, (short)0, (short)0, (short)0);
         entries.addElement(entry);
         indices[i] = (short)i;
      }

      setItems(entries, indices, true);
      selectCurrent();
      if (!GameData.battleActive) {
         MainCanvas.setState((byte)53);
      }

   }

   /**
    * Same list built from plain item entries.
    */
   static void showItemListFiltered(int category, short[] ids, short[] filterIds, int percent) {
      Vector entries = new Vector();
      pricePercent = percent;
      short[] indices = new short[ids.length];

      for(int i = 0; i < ids.length; ++i) {
         short[] entry = GameData.newItemEntry(category, ids[i], 1);
         entries.addElement(entry);
         indices[i] = (short)i;
      }

      setItems(entries, indices, true);
      if (!GameData.battleActive) {
         MainCanvas.setState((byte)53);
      }

   }

   /**
    * Purchase page: 4x4 grid, header, selector and item icons; equipment (kind 1) comes from the
    * equipment sheet, one pixel lower and to the right.
    */
   static void drawPurchasePage() {
      int left = 40 + TileMapView.scrollX;
      int top = 73 + TileMapView.scrollY;
      int itemCount = itemIds.length;
      int depth = 10000;
      drawBackground(left, top, depth);
      drawNavArrowsSmall(left, top, 0, 0, depth);
      top += -6;
      drawScrollBar(left, top, depth);
      drawRepeatedGrid(11, 36, 29 + left, 39 + top, 18, 18, 0, 0, 4, 4, 8, 2, (byte)0, (byte)0, depth);
      drawHeader(GameData.potential, left, top, depth);
      drawSelector(left, top, depth + 1);

      for(int i = 0; i < 16 && selectedIndex / 16 * 16 + i < itemCount; ++i) {
         short[] entry = (short[])itemList.elementAt(itemIds[selectedIndex / 16 * 16 + i]);
         short id = GameData.unpackIndex(entry[1]);
         byte kind = GameData.unpackKind(entry[1]);
         short amount = entry[2];
         int cellX = left + i % 4 * 26 + (kind == 1 ? 30 : 29);
         int cellY = top + i / 4 * 20 + (kind == 1 ? 40 : 39);
         int width = kind == 1 ? 18 : 18;
         int tile = kind == 1 ? GameData.equipments[id].flag : GameData.consumables[id].flags;
         int iconImage = kind == 1 ? 22 : 21;
         ImageCache.addImageTiles(11, iconImage, cellX, cellY, width, 1, tile, 0, (byte)0, (byte)0, depth);
      }

      drawTitleBox(left + 80 - 65, top + 127, 127, 30, 6);
   }

   /**
    * Shop grid handler: 16 cells that clamp instead of wrapping; up and down move by 4. Fire on an
    * occupied cell opens the buy confirmation; back clears the detail and returns to the map.
    */
   static void onShopKey(int key) {
      int colCount = 4;
      int rowCount = 4;
      int totalSlots = colCount * rowCount;
      switch(key) {
      case MainCanvas.KEY_SOFT_RIGHT:
         selectedIndex = 0;
         messages = null;
         detailChars = new char[2][];
         MainCanvas.setState(MainCanvas.STATE_MAP);
         return;
      case MainCanvas.KEY_SOFT_LEFT:
      case MainCanvas.KEY_FIRE:
         if (selectedIndex < itemIds.length) {
            selectItem(itemIds[selectedIndex]);
         }
         break;
      case MainCanvas.KEY_RIGHT:
         if (selectedIndex == totalSlots - 1) {
            selectedIndex = totalSlots - 1;
         } else {
            ++selectedIndex;
         }
         break;
      case MainCanvas.KEY_LEFT:
         if (selectedIndex == 0) {
            selectedIndex = 0;
         } else {
            --selectedIndex;
         }
         break;
      case MainCanvas.KEY_DOWN:
         selectedIndex = selectedIndex + rowCount >= totalSlots ? selectedIndex : selectedIndex + rowCount;
         break;
      case MainCanvas.KEY_UP:
         selectedIndex = selectedIndex < rowCount ? selectedIndex : selectedIndex - rowCount;
      }

      selectCurrent();
   }


    static char[][] aboutText;
    static char[][] gameText;

    /**
     * Prepares a purchase: quantity 1, maximum from the item's sortKey, unit price from getPrice,
     * and total; then opens the confirm state 54.
     */
    static void selectItem(int index) {
        chosenCount = 1;
        chosenMax = 1;
        short[] entry = (short[]) itemList.elementAt(index);
        Entity item = GameData.itemFor(entry);
        unitPrice = getPrice(entry);
        chosenMax = item.sortKey;
        totalPrice = chosenCount * unitPrice;
        MainCanvas.setState((byte) 54);
    }

    static void showConfirm() {
        drawPurchasePage();
        drawConfirm("是否购买？");
    }

    /**
     * Yes/no box sized 20 px per title character plus 20, centred on the view; the band under row
     * buttonIndex + 1 highlights the current answer.
     */
    static void drawConfirm(String title) {
        int width = title.length() * 20 + 20;
        int height = 32 * 2;
        int x = TileMapView.scrollX + (TileMapView.viewWidth - width) / 2;
        int y = TileMapView.scrollY + (TileMapView.viewHeight - height) / 2 - 3;
        int depth = 10000 + 1000;
        String[] lines = {title, "是", "否"};
        ImageCache.addBorderedRect(x, y, width, height, ImageCache.colorOf('X'), -301783241, depth);
        ImageCache.addRect(x + 2, y + 22 + buttonIndex * 20, width - 4, 20, true, (byte) 0, 37820, depth);
        for (int i = 0; i < lines.length; i++) {
            ImageCache.addText(lines[i], x + width / 2, y + i * 20 + 12, (byte) 4, (buttonIndex == i - 1) ? 0xFFFFFF : 0xFFFFB9, depth);
        }
    }

    /**
     * Quit confirmation: button 0 exits the application, button 1 or back restores the previous
     * state.
     */
    public static void onQuitKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_BACK:
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (buttonIndex == 1) {
                    MainCanvas.setState(MainCanvas.previousState);
                } else {
                    MainCanvas.setState(MainCanvas.STATE_EXITING);
                }
                buttonIndex = 0;
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                buttonIndex = (buttonIndex == 0) ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * Buy confirmation. Button 1 cancels. Button 0 checks gold against totalPrice and only adds
     * the stack and charges when GameData.hasRoom accepts it; the shop is shown again either way.
     */
    static void onBuyKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                buttonIndex = 0;
                MainCanvas.setState((byte) 53);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                if (buttonIndex == 1) {
                    MainCanvas.setState((byte) 53);
                    buttonIndex = 0;
                    return;
                }
                if (GameData.gold < totalPrice) {
                    showNotEnoughMoney();
                } else {
                    short[] entry = (short[]) itemList.elementAt(itemIds[selectedIndex]);
                    byte kind = GameData.unpackKind(entry[1]);
                    short index = GameData.unpackIndex(entry[1]);
                    if (GameData.hasRoom(kind, index, chosenCount)) {
                        GameData.addStack(kind, index, chosenCount, true);
                        GameData.addGold(-totalPrice);
                    }
                }
                MainCanvas.setState((byte) 53);
                buttonIndex = 0;
                break;
            }
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                buttonIndex = (buttonIndex == 0) ? 1 : 0;
                totalPrice = unitPrice * chosenCount;
                break;
            default:
                break;
        }
    }

    static void showNotEnoughMoney() {
        MainCanvas.showPopup(new String[]{"金钱不足！"});
    }

    /**
     * Opens the sell list for one bag kind at the given price percent.
     */
    static void openSellList(int kind, int percent) {
        listKind = kind;
        pricePercent = percent;
        setItems(GameData.bagItems, GameData.indicesOfKind(listKind), true);
        MainCanvas.setState((byte) 52);
    }

    /**
     * Sell list: tab, up to five names from listTop, the quantity panel in state 58, the arrow on
     * the consumable list (kind 0), and the gold bar.
     */
    static void drawSellPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        drawTab(6, baseX + 190 - 50, baseY, false);
        int gridX = baseX + 10;
        int gridY = baseY + 36;
        for (int i = listTop; i < listTop + 5 && i < itemIds.length; i++) {
            drawItemName(gridX, gridY + (i - listTop) * BAR_HEIGHT, i, i == cursor, 10000);
        }
        if (MainCanvas.currentState == 58) {
            drawSellQuantityPanel(baseX + 95, gridY, count, 0);
        }
        drawArrows((listKind == 0) ? 1 : -1, 0);
        drawBottomBar();
    }

    /**
     * Sell list handler. Down moves while rows remain and drags listTop so the cursor stays in the
     * five visible rows: cursor 5 with listTop 0 makes listTop 1. Up does the same in the other
     * direction.
     */
    static void onSellListKey(int keyCode) {
        int length = itemIds.length;
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState(MainCanvas.STATE_MAP);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE:
                if (length > 0) {
                    selectListItem(itemIds[cursor]);
                }
                break;
            case MainCanvas.KEY_DOWN:
                if (cursor < length - 1) cursor++;
                // keep the cursor inside the five visible rows
                if (cursor >= listTop + 5) {
                    listTop = cursor - 5 + 1;
                }
                selectCurrent();
                break;
            case MainCanvas.KEY_UP:
                if (cursor > 0) cursor--;
                if (cursor < listTop) {
                    listTop = cursor;
                }
                selectCurrent();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up selling the entry: half price, quantity 1 to its stack count, and the quantity
     * dialog state 58.
     */
    static void selectListItem(int index) {
        short[] entry = (short[]) itemList.elementAt(index);
        pricePercent = 50;
        unitPrice = getPrice(entry);
        count = 1;
        maxCount = entry[2];
        MainCanvas.setState((byte) 58);
        totalPrice = count * unitPrice;
    }

    /**
     * Sell quantity dialog: left and right change the count within 1 to maxCount and reprice it;
     * fire removes that many units, adds the total to gold and reloads the list.
     */
    static void onQuantityKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case MainCanvas.KEY_SOFT_LEFT:
            case MainCanvas.KEY_FIRE: {
                short[] entry = (short[]) itemList.elementAt(itemIds[cursor]);
                GameData.reduceBagItem(itemIds[cursor], count);
                setItems(GameData.bagItems, GameData.indicesOfKind(listKind), false);
                selectCurrent();
                GameData.addGold(totalPrice);
                MainCanvas.setState((byte) 60);
                break;
            }
            case MainCanvas.KEY_RIGHT:
                if (count < maxCount) {
                    count++;
                }
                totalPrice = unitPrice * count;
                break;
            case MainCanvas.KEY_LEFT:
                if (count > 1) {
                    count--;
                }
                totalPrice = unitPrice * count;
                break;
            default:
                break;
        }
    }

    /**
     * Volume panel: seven background bars and one lit bar per 12 volume units.
     */
    static void drawVolumePanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.addRectPair(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
        for (int i = 0; i < 7; i++) {
            ImageCache.addImageRegion(11, 14, baseX + 56 + i * 10, baseY + 140 - 10, i * 7, 0, 7, 47, (byte) 2, (byte) 0, 10000);
        }
        for (int i = 0; i < AppLifecycle.volume / 12; i++) {
            ImageCache.addImageRegion(11, 14, baseX + 57 + i * 10, baseY + 140 - 11, 49 + i * 6, 0, 5, 47, (byte) 2, (byte) 0, 10000);
        }
        ImageCache.addImageRegion(11, 35, baseX + 33, baseY + 133, 0, 0, 16, 6, (byte) 2, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 35, baseX + 130, baseY + 133, 16, 0, 16, 6, (byte) 2, (byte) 0, 10000);
    }

    /**
     * Changes the volume in steps of 12, then clamps the stored value to 0 to 96 whatever
     * setVolume did.
     */
    static void onVolumeKey(int keyCode) {
        int volumeStep = 12;
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case MainCanvas.KEY_RIGHT:
                AppLifecycle.setVolume(AppLifecycle.volume + volumeStep);
                break;
            case MainCanvas.KEY_LEFT:
                AppLifecycle.setVolume(AppLifecycle.volume - volumeStep);
                break;
            default:
                break;
        }
        AppLifecycle.volume = Math.max(Math.min(AppLifecycle.volume, 96), 0);
    }

    /**
     * Help panel: state 5 scrolls the help text, any other state the game text.
     */
    static void drawHelpPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.addRectPair(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
        int width = 156;
        int height = 130;
        int centerX = baseX + 95 - width / 2;
        int startY = baseY + 20 + 30;
        if (MainCanvas.currentState == 5) {
            drawImageList(helpText, centerX, startY, width, height, 19, 10000);
        } else {
            drawImageList(gameText, centerX, startY, width, height, 19, 10000);
        }
    }

    /**
     * Help and about handler: down and up set a scroll speed of 2 or -2, which keeps moving the
     * text 10 px per frame until resetScroll; in state 6, back also resets the tab.
     */
    static void onHelpKey(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_SOFT_RIGHT:
                if (MainCanvas.currentState == 6) menuPage = 0;
                MainCanvas.setState(MainCanvas.previousState);
                break;
            case MainCanvas.KEY_DOWN:
                helpScrollSpeed = 2;
                break;
            case MainCanvas.KEY_UP:
                helpScrollSpeed = -2;
                break;
            default:
                break;
        }
    }

    static void resetScroll() {
        helpScrollSpeed = 0;
    }

    /**
     * Draws wrapped strings inside a clip and counts their lines. The clip is then reset to the
     * whole screen, and scrollY moves by the scroll speed, clamped so the last line can reach the
     * box bottom. The max is applied last, so content shorter than the box keeps scrollY at 0.
     */
    private static void drawTextList(String[] texts, int x, int y, int boxWidth, int boxHeight, int rowHeight, int depth) {
        int charsPerLine = (boxWidth - 4) / MainCanvas.lineHeight;
        ImageCache.addClipEffect(x, y, boxWidth, boxHeight, depth);
        // The scrollbar only appears when the content is taller than the box, since
        // drawListScrollbar returns when the position count is 1 or less.
        int startY = y - scrollY;
        int lineCount = 0;
        for (int i = 0; i < texts.length; i++) {
            lineCount += drawWrappedText(texts[i], x, startY + lineCount * rowHeight, rowHeight, 0, depth, charsPerLine, (byte) 0);
        }
        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
        int totalHeight = lineCount * rowHeight;
        drawListScrollbar(x + boxWidth, y, boxHeight, 1, totalHeight - boxHeight + 1, scrollY, depth);
        scrollY += helpScrollSpeed * 5;
        scrollY = Math.min(totalHeight - boxHeight, scrollY);
        scrollY = Math.max(0, scrollY);
    }

    /**
     * Same as drawTextList for glyph pieces; the line count is the glyph count / glyphs per line +
     * 1.
     */
    private static void drawImageList(char[][] chars, int x, int y, int width, int height, int rowHeight, int depth) {
        int charsPerLine = width / MainCanvas.lineHeight;
        ImageCache.addClipEffect(x, y, width, height, depth);
        int startY = y - scrollY;
        int lineCount = chars[0].length / charsPerLine + 1;
        ImageCache.addCharPieces(chars, x, startY, MainCanvas.lineHeight, rowHeight, charsPerLine, (byte) 0, depth);
        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
        int totalHeight = lineCount * rowHeight;
        drawListScrollbar(x + width, y, height, 1, totalHeight - height + 1, scrollY, depth);
        scrollY += helpScrollSpeed * 5;
        scrollY = Math.min(totalHeight - height, scrollY);
        scrollY = Math.max(0, scrollY);
    }

    /**
     * About panel with the same scrolling text box as help.
     */
    static void drawAboutPanel() {
        int baseX = TileMapView.scrollX + offsetX;
        int baseY = TileMapView.scrollY + offsetY;
        drawPanel(baseX, baseY, 10000);
        ImageCache.addRectPair(baseX + 95 - 82, baseY + 35, 164, 150, 0, ImageCache.colorOf('Z'), 10000);
        int width = 156;
        int height = 130;
        int centerX = baseX + 95 - width / 2;
        int startY = baseY + 20 + 30;
        drawImageList(aboutText, centerX, startY, width, height, 19, 10000);
        drawNavArrows(baseX, baseY, -1, 0, 10000);
    }

    static void onAboutKey(int keyCode) {
        onHelpKey(keyCode);
    }

    /**
     * Tab button: active tabs come from a 38-px strip, pulled 8 px left except tab 0; inactive
     * ones come from a 14-px strip.
     */
    private static void drawTab(int id, int x, int y, boolean active) {
        if (active) {
            ImageCache.addImageRegion(11, 3, x + ((id != 0) ? -8 : 0), y, id * 38, 0, 38, 23, (byte) 0, (byte) 0, 10000);
        } else {
            ImageCache.addImageRegion(11, 2, x, y + 3, id * 14, 0, 14, 19, (byte) 0, (byte) 0, 10000);
        }
    }

    /**
     * Draws cellCount identical 20x20 cells in rows of cols.
     */
    public static void drawGrid(int startX, int startY, int cellWidth, int cellHeight, int cellCount, int cols, int depth) {
        for (int i = 0; i < cellCount; i++) {
            int col = i % cols;
            int row = i / cols;
            ImageCache.addImageRegion(11, 20, startX + col * cellWidth, startY + row * cellHeight, 0, 0, 20, 20, (byte) 0, (byte) 0, depth);
        }
    }

    /**
     * Bottom arrows for the panel; -1 hides that side.
     */
    private static void drawArrows(int prevCode, int nextCode) {
        int baseX = TileMapView.scrollX + offsetX;
        int barY = TileMapView.scrollY + offsetY + 210 - 5;
        if (prevCode != -1) {
            ImageCache.addImageRegion(11, 11, baseX + 4, barY, 0, 0, 39, 16, (byte) 2, (byte) 0, 10000);
        }
        if (nextCode != -1) {
            ImageCache.addImageRegion(11, 11, baseX + 190 - 4, barY, 39, 0, 39, 16, (byte) 8, (byte) 0, 10000);
        }
    }

    /**
     * Gold icon and total at the centre of the panel bottom.
     */
    private static void drawBottomBar() {
        int centerX = TileMapView.scrollX + offsetX + 95;
        int barY = TileMapView.scrollY + offsetY + 210 - 6;
        byte frameIndex = frames[MainCanvas.tickCounter % (frames.length * 2) / 2];
        ImageCache.addImage(11, 1, centerX - 35, barY, (byte) 2, (byte) 0, 10000);
        ImageCache.addNumberEffect(GameData.gold, 11, 28, centerX - 15, barY - 1, 10, 1, (byte) 2, 10000);
    }

    private static void drawStats(BattleUnit unit, int x, int y, int width, int height, int gap) {
        drawStatBar(1, x, y - gap * 3, width, height, unit.hp, unit.maxHp);
        drawStatBar(2, x, y - gap * 2, width, height, unit.mp, unit.maxMp);
        drawStatBar(4, x, y, width, height, unit.exp, unit.expNeeded);
    }

    /**
     * Returns at once when the maximum is 0, before any division.
     */
    static void drawStatBar(int barId, int x, int y, int width, int height, int value, int maxVal) {
        int halfWidth = width / 2;
        if (maxVal == 0) return;
        int filled = value * (width - mountRank * 2) / maxVal / 2;
    }

    /**
     * Draws the frame-10 glyph of a digit sheet centred at centerX with one number on each side,
     * spaced by gap.
     */
    private static void drawButton(int leftValue, int rightValue, int dir, int imageId, int centerX, int y, int gap, int frameCount, int depth) {
        int frameWidth = ImageCache.getImage(dir, imageId).getWidth() / frameCount;
        int frameHeight = ImageCache.getImage(dir, imageId).getHeight();
        ImageCache.addImageRegion(dir, imageId, centerX - frameWidth / 2, y, 10 * frameWidth, 0, frameWidth, frameHeight, (byte) 2, (byte) 0, depth);
        ImageCache.addNumberEffect(leftValue, dir, imageId, centerX - frameWidth / 2 - gap, y, frameCount, gap, (byte) 8, depth);
        ImageCache.addNumberEffect(rightValue, dir, imageId, centerX - frameWidth / 2 + frameWidth + gap, y, frameCount, gap, (byte) 2, depth);
    }

    /**
     * Member summary with blood and spirit bars filled value x 58 / max, current and max numbers,
     * and the compare value.
     */
    private static void drawCompareStats(int x, int y, int slotNo, int compareValue) {
        BattleUnit member = GameData.units[slotNo];
        ImageCache.addImageRegion(11, 17, x, y + 7, slotNo * 19, 0, 19, 23, (byte) 2, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 16, x + 19 + 8, y - 13, 0, 0, 60, 7, (byte) 0, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 16, x + 20 + 8, y - 12, 1, 14, member.hp * 58 / member.maxHp, 5, (byte) 0, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 31, x + 53, y - 11, 61, 0, 4, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.addNumberEffect(member.hp, 11, 31, x + 52, y - 11, 10, 0, (byte) 8, 10000);
        ImageCache.addNumberEffect(member.maxHp, 11, 31, x + 82, y - 11, 10, 0, (byte) 8, 10000);
        ImageCache.addImageRegion(11, 16, x + 19 + 8, y + 7, 0, 7, 60, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 16, x + 20 + 8, y + 6, 0, 19, member.mp * 58 / member.maxMp, 5, (byte) 2, (byte) 0, 10000);
        ImageCache.addImageRegion(11, 31, x + 53, y + 2, 61, 0, 4, 7, (byte) 2, (byte) 0, 10000);
        ImageCache.addNumberEffect(member.mp, 11, 31, x + 52, y + 2, 10, 0, (byte) 8, 10000);
        ImageCache.addNumberEffect(member.maxMp, 11, 31, x + 82, y + 2, 10, 0, (byte) 8, 10000);
        ImageCache.addImage(11, 19, x + 6, y + 16, (byte) 0, (byte) 0, 10000);
        ImageCache.addImage(11, 7, x + 18, y + 17, (byte) 0, (byte) 0, 10000);
        ImageCache.addNumberEffect(compareValue, 11, 6, x + 42, y + 17, 10, 1, (byte) 0, 10000);
    }

    /**
     * Draws six stat tiles in two columns with their values; the four unit stats are copied into
     * slotData first.
     */
    private static void drawIcons(BattleUnit unit, int startX, int startY, int spacingX, int spacingY, int valueOffset) {
        slotData[0] = unit.attack;
        slotData[1] = unit.defense;
        slotData[4] = unit.speed;
        slotData[5] = unit.dodgeChance;
        for (int i = 0; i < slotData.length; i++) {
            ImageCache.addImageTiles(11, 13, startX + spacingX * (i % 2), startY + spacingY * (i / 2), buffTurns, buffKind, i, 0, (byte) 0, (byte) 0, 10000);
            ImageCache.addNumberEffect(slotData[i], 11, 29, startX + spacingX * (i % 2) + valueOffset, startY + spacingY * (i / 2) + 2, 10, 0, (byte) 0, 10000);
        }
    }

    /**
     * Tests the entity's flags against one of two fixed lists, chosen by closed.
     */
    static boolean matchesType(Entity entity, boolean closed) {
        int[] openTypes = {3, 7, 10, 13};
        int[] closedTypes = {31, 32, 33, 34, 37, 38, 39, 40, 43, 44, 45, 46, 50, 51, 52};
        if (!closed) {
            for (int i = 0; i < openTypes.length; i++) {
                if (entity.flags == openTypes[i]) return true;
            }
            return false;
        }
        for (int i = 0; i < closedTypes.length; i++) {
            if (entity.flags == closedTypes[i]) return true;
        }
        return false;
    }

    /**
     * Draws an item icon in one of two rows of seven slots: index 0 to 6 on the first row, 7 to 13
     * on the second.
     */
    private static void drawItemSlot(int x, int y, int index, boolean selected, int color) {
        Entity entity = GameData.itemFor((short[]) itemList.elementAt(itemIds[index]));
        if ((entity.flags > 16 ? 1 : 0) == 0) {
            // two rows of seven slots
            if (!matchesType(entity, false)) {
                ImageCache.addImageRegion(11, 21, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), entity.flags * 18, 0, 18, 18, (byte) 2, (byte) 0, 10005);
            } else {
                ImageCache.addImageRegion(11, 21, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), entity.flags * 18, 0, 18, 18, (byte) 2, (byte) 0, 10005);
            }
        }
    }

    private static void drawItemName(int x, int y, int index, boolean selected, int depth) {
        short[] data = (short[]) itemList.elementAt(itemIds[index]);
        ImageCache.addText(GameData.itemFor(data).label, x + 2, y + 9, (byte) 1, selected ? 12309122 : 0, depth);
    }

    /**
     * Installs a new list. reset puts the cursor and window at the top; otherwise they are clamped
     * with clampListWindow so a shorter list keeps them in range. After selling down from 8 items
     * to 6 with the cursor on 7, it lands on 5.
     */
    static void setItems(Vector items, short[] ids, boolean reset) {
        itemList = items;
        itemIds = ids;
        if (reset) {
            listTop = 0;
            cursor = 0;
            return;
        }
        byte maxVis = 5;
        int[] scroll = {cursor, listTop, ids.length, maxVis};
        clampListWindow(scroll);
        cursor = scroll[0];
        listTop = scroll[1];
    }

    /**
     * Same as setItems but installs the ids as artifactIds.
     */
    static void setBufferItems(Vector items, short[] ids, byte kind, boolean reset) {
        itemList = items;
        artifactIds = ids;
        if (reset) {
            listTop = 0;
            cursor = 0;
            return;
        }
        byte maxVis = 5;
        int[] scroll = {cursor, listTop, ids.length, maxVis};
        clampListWindow(scroll);
        cursor = scroll[0];
        listTop = scroll[1];
    }

    private static void drawDivider(int dir, int imageId, int x, int y, int width, int spacing, int depth) {
        ImageCache.addImage(dir, imageId, x, y, (byte) 0, (byte) 0, depth);
        ImageCache.addImage(dir, imageId, x + width, y, (byte) 6, (byte) 1, depth);
    }

    /**
     * Scrolls messages in a 130x30 box when there is any.
     */
    private static void drawSubtitle(int x, int y, int width, int height) {
        if (messages != null) {
            drawScrollingList(messages, x + 1, y + 1, 130, 30, 16777215, 10000);
        }
    }

    /**
     * Shows the coloured detail when detailChars holds glyphs, else scrolls messages in colour K.
     */
    private static void drawTitleOrText(int x, int y, int width, int height) {
        if (detailChars[0] != null) {
            drawCharList(detailChars, x + 1, y + 1, width - 2, height - 2, charsPerLine, 10000);
        } else {
            drawScrollingList(messages, x + 1, y + 1, width - 2, height - 2, ImageCache.colorOf('K'), 10000);
        }
    }

    private static void drawTitleBox(int x, int y, int width, int height, int charsPerLine) {
        if (detailChars[0] != null) {
            drawCharList(detailChars, x + 1, y + 1, width - 2, height - 2, charsPerLine, 10000);
        } else {
            drawScrollingList(messages, x + 1, y + 1, width - 2, height - 2, ImageCache.colorOf('K'), 10000);
        }
    }

    /**
     * Party panel: per member a portrait, blood bar (39 px) and spirit bar (52 px) with numbers,
     * rows 29 px apart, and a pointer at cursorIndex.
     */
    private static void drawSlotsPanel(int x, int y, int baseColor) {
        ImageCache.addImage(11, 53, x, y, (byte) 0, (byte) 0, 10000);
        ImageCache.addImage(11, 53, x + 54, y, (byte) 0, (byte) 1, 10000);
        int[][] regions = {{0, 0, 64, 7}, {0, 7, 77, 7}, {0, 14, 62, 5}, {0, 19, 75, 5}};
        for (int i = 0; i < GameData.partyIndices.length; i++) {
            BattleUnit member = GameData.units[GameData.partyIndices[i]];
            ImageCache.addImageRegion(11, 17, x + 6, y + 6 + i * 29, GameData.partyIndices[i] * 19, 0, 19, 23, (byte) 0, (byte) 0, 10000);
            ImageCache.addImage(11, 8, x + 86, y - 4 + cursorIndex * 29, (byte) 0, (byte) 0, 10000);
            ImageCache.addImageRegion(11, 16, x + 27, y + 12 + i * 29, 0, 0, 41, 7, (byte) 0, (byte) 0, 10000);
            ImageCache.addImageRegion(11, 16, x + 28, y + 13 + i * 29, 0, 14, member.hp * 39 / member.maxHp, 5, (byte) 0, (byte) 0, 10000);
            ImageCache.addNumberEffect(member.hp, 11, 31, x + 40, y + 14 + i * 29, 10, 1, (byte) 2, 10000);
            ImageCache.addImageRegion(11, 16, x + 27, y + 30 + i * 29, 0, 7, 54, 7, (byte) 2, (byte) 0, 10000);
            ImageCache.addImageRegion(11, 16, x + 28, y + 29 + i * 29, 0, 19, member.mp * 52 / member.maxMp, 5, (byte) 2, (byte) 0, 10000);
            ImageCache.addNumberEffect(member.mp, 11, 31, x + 40, y + 25 + i * 29, 10, 1, (byte) 2, 10000);
        }
    }

    /**
     * Two-button header whose highlight and pointer move 20 px by MainCanvas.frameCounter, the
     * toggle used by handleActionKey; the labels swap strips with it.
     */
    private static void drawHeader(int x, int y, int rotation) {
        ImageCache.addImage(11, 41, x, y, (byte) 0, (byte) 0, 10000);
        ImageCache.addImage(11, 41, x + 38, y, (byte) 0, (byte) 1, 10000);
        ImageCache.addImage(11, 56, x + 8, y + 8 + MainCanvas.frameCounter * 20, (byte) 0, (byte) 0, 10000);
        ImageCache.addImage(11, 8, x + 68, y - 12 + MainCanvas.frameCounter * 20, (byte) 0, (byte) 0, 10000);
        int[][] regions = {{0, 0, 44, 11}, {0, 11, 44, 12}, {0, 22, 44, 13}, {0, 35, 44, 13}};
        ImageCache.addImageFromInts(11, 55, x + 16, y + 8, regions[MainCanvas.frameCounter == 0 ? 2 : 0], (byte) 0, (byte) 0, 10000);
        ImageCache.addImageFromInts(11, 55, x + 16, y + 28, regions[MainCanvas.frameCounter == 0 ? 1 : 3], (byte) 0, (byte) 0, 10000);
    }


    static short[][]       member_slots;
    static int             panelNumber;
    static final byte SCROLL_DELAY       = 20;
    /**
     * Frames left before auto-scrolling resumes; every key press sets it to SCROLL_DELAY. It is
     * shared by all scrolling text methods.
     */
    static byte            scrollPause;
    /**
     * Horizontal and vertical offsets of the scrolling text, shared by every scrolling method and
     * reset to 0 on a key press.
     */
    static int             animX;
    static int             animY;
    
    
    
    
    /**
     * Sell quantity panel centred on x: item icon from the sheet for its kind, the quantity and
     * the total price.
     */
    private static void drawSellQuantityPanel(int x, int y, int quantity, int l) {
        x -= panelWidth / 2;
        ImageCache.addImage(11, 53, x, y, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 53, x + 54, y, (byte)0, (byte)1, 10000);
        ImageCache.addImageTiles(11, 38, x + 18, y + 18, 1, 2, 0, 0, (byte)0, (byte)0, 10000);
        ImageCache.addImageRegion(11, 20, x + 66, y + 14, 0, 0, 20, 20, (byte)0, (byte)0, 10000);
        // The slot grid is five columns wide
        short entry[] = (short[])itemList.elementAt(itemIds[cursor]);
        byte kind = GameData.unpackKind(entry[1]);
        short id = GameData.unpackIndex(entry[1]);
        switch(kind) {
            default:
                break;

            case 0:
                ImageCache.addImageTiles(11, 21, x + 66, y + 14, 18, 1, GameData.consumables[id].flags, 0, (byte)0, (byte)0, 10000);
                break;

            case 1:
                ImageCache.addImageTiles(11, 22, x + 66, y + 14, 18, 1, GameData.equipments[id].flag, 0, (byte)0, (byte)0, 10000);
                break;
        }
        ImageCache.addImage(11, 56, x + 24, y + 41, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 56, x + 24, y + 64, (byte)0, (byte)0, 10000);
        ImageCache.addNumberEffect(quantity, 11, 28, x + 54, y + 47, 10, 1, (byte)4, 10000);
        ImageCache.addImageTiles(11, 69, x + 14, y + 45, 2, 1, 0, 0, (byte)0, (byte)0, 10000);
        ImageCache.addImageTiles(11, 69, x + 79, y + 45, 2, 1, 1, 0, (byte)0, (byte)0, 10000);
        ImageCache.addImage(11, 1, x + 14, y + 66, (byte)0, (byte)0, 10000);
        ImageCache.addNumberEffect(totalPrice, 11, 28, x + 54, y + 70, 10, 1, (byte)4, 10000);
    }

    /**
     * Pair of arrows facing each other around x; for 3 of every 6 ticks the gap widens by one
     * pixel so they pulse.
     */
    private static void drawArrows(int x, int y, int gap) {
        int phase = (MainCanvas.tickCounter % 6) / 3;
        gap += phase == 0 ? 1 : 0;
        ImageCache.addImageRegion(11, 26, x - gap - 9, y - 7, phase * 9, 0, 9, 13, (byte)0, (byte)0, 10000);
        ImageCache.addImageRegion(11, 26, x + gap, y - 7, phase * 9, 0, 9, 13, (byte)0, (byte)1, 10000);
    }

    /**
     * Draws lines in a clipped box and scrolls them upward 2 px per frame once they overflow the
     * box, after a 20-frame pause that any key restarts. After moving lines x 17 px it starts
     * again from below the box: 4 lines wrap at 68. A null array draws nothing.
     */
    public static void drawScrollingList(String lines[], int x, int y, int width, int height, 
            int color, int depth) {
        
        if(lines == null) {
            return;
        }
        ImageCache.addClipEffect(x, y, width, height, depth);
        int visibleRows = height / textRowHeight;
        int lineCount = lines.length;
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animY = 0;
        }
        if(lineCount > visibleRows) {
            if(scrollPause > 0) {
                scrollPause--;
            }
            if(scrollPause == 0) {
                animY += 2;
                if(animY >= lineCount * textRowHeight) {
                    animY = -height - 5;
                }
            }
        }
        for(int i = 0; i < lineCount; i++) {
            ImageCache.addText(lines[i], x, y + textRowHeight * i - animY, (byte)0, color, depth);
        }

        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Variant that always scrolls, starting just below the box, and restarts at 0 after two full
     * heights of the text.
     */
    public static void drawScrollingListSpaced(String lines[], int x, int y, int width, int height, int i1, int rowHeight, int color, int depth) {
        if(lines == null) {
            return;
        }
        ImageCache.addClipEffect(x, y, width, height, depth);
        int visibleRows = height / rowHeight;
        int lineCount = lines.length;
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animY = 0;
        }
        if(scrollPause > 0) {
            scrollPause--;
        }
        if(scrollPause == 0) {
            animY += 2;
            if(animY >= 2 * rowHeight * lineCount) {
                animY = 0;
            }
        }
        for(int i = 0; i < lineCount; i++) {
            ImageCache.addText(lines[i], x, y + height + rowHeight * i - animY, (byte)0, color, depth);
        }

        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Like drawScrollingList but draws each line four times, shifted by one pixel, in the outline
     * colour before the main colour. The array must not be null.
     */
    public static void drawScrollingListOutlined(String lines[], int x, int y, int width, int height, int outlineColor, 
            int color, int depth) {
        
        ImageCache.addClipEffect(x, y, width, height, depth);
        int visibleRows = height / textRowHeight;
        int lineCount = lines.length;
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animY = 0;
        }
        if(lineCount > visibleRows) {
            if(scrollPause > 0) {
                scrollPause--;
            }
            if(scrollPause == 0) {
                animY += 2;
                if(animY >= textRowHeight * lineCount) {
                    animY = -height - 5;
                }
            }
        }
        for(int i = 0; i < lineCount; i++) {
            byte offsets[][] = {
                {
                    1, 0
                }, {
                    0, 1
                }, {
                    -1, 0
                }, {
                    0, -1
                }
            };
            for(int j = 0; j < offsets.length; j++) {
                ImageCache.addText(lines[i], x + offsets[j][0], y + offsets[j][1] + textRowHeight * i - animY, (byte)0, outlineColor, depth);
            }

            ImageCache.addText(lines[i], x, y + textRowHeight * i - animY, (byte)0, color, depth);
        }

        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Horizontal marquee: after the pause the text moves left 2 px per frame and re-enters from
     * the right edge once it has moved its full width (length x MainCanvas.lineHeight).
     */
    public static void drawScrollingText(String text, int x, int y, int width, int height, int color, int depth) {
        ImageCache.addClipEffect(x, y, width, height, depth);
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animX = 0;
        }
        if(scrollPause > 0) {
            scrollPause--;
        }
        if(scrollPause == 0) {
            animX -= 2;
            if(animX <= -(text.length() * MainCanvas.lineHeight)) {
                animX = width + 5;
            }
        }
        ImageCache.addText(text, x + animX, y, (byte)0, color, depth);
        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Glyph-piece marquee, like drawScrollingText, on a single line.
     */
    public static void drawScrollingCharText(char chars[][], int x, int y, int width, int height, int depth) {
        ImageCache.addClipEffect(x, y, width, height, depth);
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animX = 0;
        }
        if(scrollPause > 0) {
            scrollPause--;
        }
        if(scrollPause == 0) {
            animX -= 2;
            if(animX <= -(chars[0].length * MainCanvas.lineHeight)) {
                animX = width + 5;
            }
        }
        ImageCache.addCharPieces(chars, x + animX, y, MainCanvas.lineHeight, MainCanvas.fontHeight, chars[0].length, (byte)0, depth);
        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Draws glyph pieces wrapped at charsPerLine inside a clip, auto-scrolling when they overflow.
     * The line count rounds up: 20 glyphs at 7 per line give 3 lines.
     */
    public static void drawCharList(char chars[][], int x, int y, int width, int height, int charsPerLine, int depth) {
        ImageCache.addClipEffect(x, y, width, height, depth);
        int visibleRows = height / textRowHeight;
        int lineCount = (chars[0].length + charsPerLine - 1) / charsPerLine;
        if(MainCanvas.keyDown) {
            scrollPause = SCROLL_DELAY;
            animY = 0;
        }
        if(lineCount > visibleRows) {
            if(scrollPause > 0) {
                scrollPause--;
            }
            if(scrollPause == 0) {
                animY += 2;
                if(animY >= textRowHeight * lineCount) {
                    animY = -height - 5;
                }
            }
        }
        ImageCache.addCharPieces(chars, x, y - animY, MainCanvas.lineHeight, textRowHeight, charsPerLine, (byte)0, depth);
        ImageCache.addClipEffect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, depth);
    }

    /**
     * Draws a scrollbar only when there is more than one position; the thumb sits at (height -
     * thumbHeight) x position / (positions - 1).
     */
    private static void drawListScrollbar(int right, int top, int height, int minPositions, int positions, int position, int depth) {
        if(minPositions >= positions) {
            return;
        } else {
            ImageCache.addRect(right - scrollbarWidth, top, scrollbarWidth, height, true, (byte)0, 0x482300, depth);
            ImageCache.addImageRegion(11, 29, ((right - scrollbarWidth) - 2) + 0, top + ((height - thumbHeight) * position) / (positions - 1) + 0, 0, 2, 7, 8, (byte)0, (byte)0, depth);
            return;
        }
    }

    /**
     * Draws text in chunks of charsPerLine characters and returns the number of lines. The
     * do-while makes an empty string count as one line; 17 characters at 7 per line give 3.
     */
    public static int drawWrappedText(String text, int x, int y, int rowHeight, int color, int depth, int charsPerLine, byte anchor) {
        int start = 0;
        int lineCount = 0;
        int length = text.length();
        do {
            int end = Math.min(start + charsPerLine, length);
            ImageCache.addText(text.substring(start, end), x, y + lineCount * rowHeight, anchor, color, depth);
            start = end;
            lineCount++;
        } while(start < length);
        return lineCount;
    }

    // '#' followed by a color code switches the color of the following characters
    public static void parseColorMarkup(String markup, char chars[][]) {
        // Turns "#"-coded text into parallel glyph and colour arrays. Each "#" and the code after
        // it take no space, and the code colours the following glyphs; text before any code gets
        // 'A'. "#B确定键#A替换" has 9 characters and two codes, so 5 glyphs: three coloured B, two
        // coloured A. A trailing "#" with no code throws StringIndexOutOfBoundsException.
        int length = markup.length();
        int textLength = length;
        for(int j = 0; j < length; j++) {
            if(markup.charAt(j) == '#') {
                textLength -= 2;
            }
        }
        chars[0] = new char[textLength];
        chars[1] = new char[textLength];
        int pos = 0;
        char color = 'A';
        for(int i = 0; i < length; i++) {
            char ch = markup.charAt(i);
            if(ch == '#') {
                ch = markup.charAt(++i);
                color = ch;
                continue;
            }
            chars[0][pos] = ch;
            chars[1][pos] = color;
            pos++;
        }
    }

    /**
     * Reads a resource as UTF-8 text; any failure returns an empty string, and the stream is
     * closed in every case.
     */
    static String readText(String path) {
        java.io.DataInputStream in = null;
        try {
            in = ImageCache.openResource(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            GameDataLoader.close(in);
        }
    }

    // Sections start at a "<tag" line and end at a line containing "/>"
    static void loadGameInfo() {
        // Splits gameInfo.txt into sections. A line containing "<help", "<about", "<game", "<dis"
        // or "<load" opens one, and the lines after it are collected until a line containing "/>",
        // which is not kept. Help and about become glyph pieces; the other three become MainCanvas
        // string arrays. Lines outside any section are ignored.
        byte section = 0;
        Vector lines = new Vector();
        String fileLines[] = Config.split(readText("/gameInfo.txt"), "\n");
        String aboutLines[] = null;
        for(int i = 0; i < fileLines.length; i++) {
            if(section != 0) {
                int end = fileLines[i].indexOf("/>");
                if(end != -1) {
                    switch(section) {
                        case 1:
                            helpTextLines = new String[lines.size()];
                            lines.copyInto(helpTextLines);
                            helpText = ImageCache.buildCharPieces(helpTextLines, 'X', 8);
                            break;
    
                        case 2:
                            aboutLines = new String[lines.size()];
                            lines.copyInto(aboutLines);
                            aboutText = ImageCache.buildCharPieces(aboutLines, 'X', 8);
                            break;
    
                        case 3:
                            MainCanvas.gameTitles = new String[lines.size()];
                            lines.copyInto(MainCanvas.gameTitles);
                            break;
    
                        case 4:
                            MainCanvas.gameDescriptions = new String[lines.size()];
                            lines.copyInto(MainCanvas.gameDescriptions);
                            break;
    
                        case 5:
                            MainCanvas.loadingPool = new String[lines.size()];
                            lines.copyInto(MainCanvas.loadingPool);
                            break;
                    }
                    // The buffer is emptied after each section so the next section starts clean.
                    lines.removeAllElements();
                    section = 0;
                } else {
                    lines.addElement(fileLines[i]);
                }
                continue;
            }
            if(fileLines[i].indexOf("<help") != -1) {
                section = 1;
                continue;
            }
            if(fileLines[i].indexOf("<about") != -1) {
                section = 2;
                continue;
            }
            if(fileLines[i].indexOf("<game") != -1) {
                section = 3;
                continue;
            }
            if(fileLines[i].indexOf("<dis") != -1) {
                section = 4;
                continue;
            }
            if(fileLines[i].indexOf("<load") != -1) {
                section = 5;
            }
        }

        fileLines = null;
        aboutLines = null;
        lines = null;
    }

    /**
     * Builds the game text page from a slice of the help lines.
     */
    static void buildGameText(int start, int lineCount) {
        gameText = ImageCache.buildCharPieces(ImageCache.sliceArray(helpTextLines, start, lineCount), 'X', 8);
    }

    /**
     * Shows one tutorial page as a slide. A negative page does nothing. Going past the last page
     * ends the tutorial (tutorialPage -1) and restores the screen: the forge tutorial returns to
     * state 79 on its first row, and the talent tutorial resets the cursor. Pages 6 and 7 of the
     * battle tutorial change the battle phase to show the skill list.
     */
    static void showTutorialPage(byte tutorial, byte page) {
        
        if(page < 0) {
            return;
        }
        if(page >= tutorialTexts[tutorial].length) {
            tutorialPage = -1;
            if(tutorial == 1) {
                slotIndex = 0;
                MainCanvas.setState((byte)79);
                MainCanvas.overlayMode = 0;
            } else
            if(tutorial == 0) {
                selectedIndex = 0;
                MainCanvas.overlayMode = 0;
            } else
            if(tutorial == 2) {
                MainCanvas.overlayMode = 0;
            }
            return;
        }
        if(tutorial == 2) {
            switch(page) {
                case 6:
                    cursor = 0;
                    // Page 6 loads the current battle unit's learned skills into the list and
                    // moves the battle to phase 7 so the skill menu is on screen.
                    setItems(null, GameData.learnedSkillIds(BattleScene.units[BattleScene.currentUnit]), true);
                    loadMemberSlot(BattleScene.units[BattleScene.currentUnit]);
                    BattleScene.setPhase((byte)7);
                    break;

                case 7:
                    BattleScene.setPhase((byte) 2);
                    break;
            }
        }
        MainCanvas.showSlide(-1, 0, 0, "\u6559\u5B66\u63D0\u793A", tutorialTexts[tutorial][page], false, false);
    }

    /**
     * Advances the running tutorial one page; in state 80 the equipment lists are reloaded first
     * so the forge tutorial's pages have data.
     */
    static void updateTutorial() {
        switch(MainCanvas.currentState) {
            default:
                break;

            case 80: 
                setItems(GameData.bagItems, GameData.indicesExcludingType(1, (byte)5), false);
                setBufferItems(GameData.bagItems, GameData.indicesOfEquipKind((byte)5), (byte)5, false);
                break;
        }
        showTutorialPage(tutorialId, ++tutorialPage);
    }

    /**
     * Blinking highlight in colour G: nested rectangles, one per pixel of thickness, skipped every
     * fourth tick.
     */
    static void drawRoundedFrame(int x, int y, int width, int height, int thickness, int depth) {
        int color = ImageCache.colorOf('G');
        
        if(MainCanvas.tickCounter % 4 == 0) {
            return;
        }
        for(int i = 0; i < thickness; i++) {
            ImageCache.addRect(x + i, y + i, width - 2 * i, height - 2 * i, false, (byte)0, color, depth);
        }

    }

    /**
     * Pulsing oval highlight in colour B, drawn on ticks 0 and 1 of every 4 and skipped on 2 and
     * 3; each thickness step adds one arc shrunk in height and one in width.
     */
    static void drawPulsingFrame(int centerX, int centerY, int width, int height, int thickness, int depth) {
        int colors[] = {
            ImageCache.colorOf('B'), ImageCache.colorOf('B')
        };
        
        if(MainCanvas.tickCounter % 4 >= colors.length) {
            return;
        }
        for(int i = 0; i < thickness; i++) {
            ImageCache.addArc(centerX - width / 2, (centerY + i - height / 2) - 0, width, height - 2 * i, 0, 0x168, false, (byte)0, colors[0], depth);
            ImageCache.addArc((centerX + i - width / 2) - 0, centerY - height / 2, width - 2 * i, height, 0, 0x168, false, (byte)0, colors[0], depth);
        }

    }

}
