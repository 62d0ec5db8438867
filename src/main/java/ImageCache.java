import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
	static final short GROUP_SIZE = 1000;
	public static final String dirNames[] = { "battle", "bg", "deck", "effect",
			"fighter", "head", "load", "more", "open", "other", "sprite", "ui",
			"face" };
	static int groupCount = dirNames.length;
	private static Image[][] images = new Image[groupCount + 5][];
	public static final byte IMG_BATTLE = 0;
	public static final byte IMG_BG = 1;
	public static final byte IMG_DECK = 2;
	public static final byte IMG_EFFECT = 3;
	public static final byte IMG_FIGHTER = 4;
	public static final byte IMG_HEAD = 5;
	public static final byte IMG_LOAD = 6;
	public static final byte IMG_MORE = 7;
	public static final byte IMG_OPEN = 8;
	public static final byte IMG_OTHER = 9;
	public static final byte IMG_SPRITE = 10;
	public static final byte IMG_UI = 11;
	public static final byte IMG_FACE = 12;
	private static final int EXTRA_GROUPS = 5;
	static short[] sineTable = { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640,
			711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467,
			1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170,
			2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793,
			2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313,
			3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712,
			3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974,
			3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
			4093, 4095, 4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056,
			4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937, 3917, 3895, 3872,
			3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547,
			3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091,
			3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577, 2521,
			2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859,
			1795, 1731, 1665, 1600, 1534, 1467, 1400, 1333, 1265, 1197, 1129,
			1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214,
			142, 71, 0, -71, -142, -214, -285, -356, -428, -499, -570, -640,
			-711, -781, -851, -921, -990, -1060, -1129, -1197, -1265, -1333,
			-1400, -1467, -1534, -1600, -1665, -1731, -1795, -1859, -1922,
			-1985, -2047, -2109, -2170, -2230, -2290, -2349, -2407, -2465,
			-2521, -2577, -2632, -2687, -2740, -2793, -2845, -2896, -2946,
			-2995, -3043, -3091, -3137, -3183, -3227, -3271, -3313, -3355,
			-3395, -3435, -3473, -3510, -3547, -3582, -3616, -3649, -3681,
			-3712, -3741, -3770, -3797, -3823, -3848, -3872, -3895, -3917,
			-3937, -3956, -3974, -3991, -4006, -4020, -4033, -4045, -4056,
			-4065, -4073, -4080, -4086, -4090, -4093, -4095, -4096, -4095,
			-4093, -4090, -4086, -4080, -4073, -4065, -4056, -4045, -4033,
			-4020, -4006, -3991, -3974, -3956, -3937, -3917, -3895, -3872,
			-3848, -3823, -3797, -3770, -3741, -3712, -3681, -3649, -3616,
			-3582, -3547, -3510, -3473, -3435, -3395, -3355, -3313, -3271,
			-3227, -3183, -3137, -3091, -3043, -2995, -2946, -2896, -2845,
			-2793, -2740, -2687, -2632, -2577, -2521, -2465, -2407, -2349,
			-2290, -2230, -2170, -2109, -2048, -1985, -1922, -1859, -1795,
			-1731, -1665, -1600, -1534, -1467, -1400, -1333, -1265, -1197,
			-1129, -1060, -990, -921, -851, -781, -711, -640, -570, -499, -428,
			-356, -285, -214, -142, -71 };// one entry per degree, scaled by 4096
	private static int[] frameEnds = { 20, 6, 36, 17, 3, 33, 24, 10, 40 };
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte MODE_6 = 6;
	public static final byte MODE_7 = 7;
	public static final byte MODE_8 = 8;
	public static final byte ANCHOR_0 = 0;
	public static final byte ANCHOR_1 = 1;
	public static final byte ANCHOR_2 = 2;
	public static final byte ANCHOR_3 = 3;
	static byte[] shakeOffsets = { 0, -6, -10, -11, -12, -11, -10, -6, 0 };
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	public static final byte KIND_6 = 6;
	public static final byte KIND_7 = 7;
	public static final byte KIND_8 = 8;
	public static final byte KIND_9 = 9;
	public static final byte KIND_10 = 10;
	public static final byte KIND_11 = 11;
	public static final byte KIND_12 = 12;
	public static final byte KIND_13 = 13;
	public static final byte CLIP_TYPE = 99;
	private static final int MAX_EFFECTS = 400;
	private static int effectHead = 0;
	static short effectCount = 0;
	static short[] effectOrder = new short[MAX_EFFECTS];
	private static short[] effectP1 = new short[MAX_EFFECTS];
	private static short[] effectP2 = new short[MAX_EFFECTS];
	private static short[] effectW = new short[MAX_EFFECTS];
	private static short[] effectH = new short[MAX_EFFECTS];
	private static short[] effectX = new short[MAX_EFFECTS];
	private static short[] effectY = new short[MAX_EFFECTS];
	static short[] effectLayer = new short[MAX_EFFECTS];
	private static int[] effectColor = new int[MAX_EFFECTS];
	private static byte[] effectMode = new byte[MAX_EFFECTS];
	private static byte[] effectFlag = new byte[MAX_EFFECTS];
	private static String[] effectText = new String[MAX_EFFECTS];
	private static byte[] effectType = new byte[MAX_EFFECTS];
	private static Vector pieceTables = new Vector();
	public static final byte FILL_FLAG = 99;
	public static final byte CODE_15 = 15;
	public static final byte CODE_14 = 14;
	public static final byte CODE_13 = 13;
	public static final byte CODE_12 = 12;
	public static final byte CODE_11 = 11;
	public static final byte CODE_10 = 10;
	public static final byte CODE_9 = 9;
	public static final byte CODE_8 = 8;
	public static final byte CODE_7 = 7;
	public static final byte CODE_6 = 6;
	public static final byte CODE_5 = 5;
	public static final byte CODE_4 = 4;
	public static final byte CODE_3 = 3;
	public static final byte CODE_2 = 2;
	public static final byte CODE_1 = 1;
	public static final byte CODE_0 = 0;
	public static final byte ALIGN_0 = 0;
	public static final byte ALIGN_1 = 1;
	public static final byte ALIGN_2 = 2;
	public static final byte ALIGN_3 = 3;
	public static final byte ALIGN_4 = 4;
	public static final byte ALIGN_5 = 5;
	public static final byte ALIGN_6 = 6;
	static Random random = new Random();

	public static DataInputStream openResource(String path) {
		InputStream stream = ImageCache.class.getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		return new DataInputStream(stream);
	}

	public static int colorOf(char key) {
		switch (key) {
		case 'X':
			return 0x0093BC;
		case 'Y':
			return 0xF6E09D;
		case 'Z':
			return 0xBFF3F7;
		case 'A':
			return 0xFFFFFF;
		case 'B':
			return 0xFF0000;
		case 'C':
			return 0xFF6F18;
		case 'D':
			return 0xEFE097;
		case 'E':
			return 0xDBA800;
		case 'F':
			return 0xFFFFFF;
		case 'G':
			return 0x00FF00;
		case 'H':
			return 0x8B0000;
		case 'I':
			return 0xAF4A00;
		case 'L':
			return 0x00E4FF;
		case 'J':
			return 0xFFFFB9;
		case 'R':
			return 0x000000;
		case 'K':
			return 0xFF9900;
		case 'W':
			return 0xE6E8FA;
		}
		return 0x6DFFFC;
	}

	private static Image getImageById(int id) {
		return getImage(id / GROUP_SIZE, id % GROUP_SIZE);
	}

	public static int getImageWidth(int id) {
		return getImage(id / GROUP_SIZE, id % GROUP_SIZE).getWidth();
	}

	public static Image getImage(int group, int id) {
		if ((images[group] == null) || (images[group][id] == null)) {
			return null;
		}
		return images[group][id];
	}

	public static short sin(int deg) {
		while (deg < 0) {
			deg += 360;
		}
		return sineTable[deg % 360];
	}

	public static short cos(int deg) {
		return sin(90 + deg);
	}

	private static void drawPieceTable(Graphics g, int imgId, byte[][] pieces,
			byte[][] region, int startIdx, int endIdx, int baseX, boolean mirror) {
		byte[] ents = pieces[baseX];
		for (int i = 4; i < ents.length; i += 5) {
			drawImageRegion(g,
					imgId,
					startIdx + toUnsigned(ents[i + (mirror ? 3 : 1)]),
					endIdx + toUnsigned(ents[i + 2]),
					toUnsigned(region[ents[i]][0]),
					toUnsigned(region[ents[i]][1]),
					toUnsigned(region[ents[i]][2]),
					toUnsigned(region[ents[i]][3]),
					(byte) 0, mirror ? (ents[i + 4] ^ 1) : ents[i + 4]);
		}
	}

	public static boolean loadImageIndex(int dir, int names) {
		return loadImageNames(dir, new String[] { names + "" });
	}

	public static boolean loadImageIndices(int dir, int[] names) {
		String[] img = new String[names.length];
		for (int i = 0; i < names.length; i++)
			img[i] = names[i] + "";
		return loadImageNames(dir, img);
	}

	public static boolean loadImageNames(int dir, String[] names) {
		Vector v = new Vector();
		for (int i = 0; i < names.length; i++) {
			if (getImage(dir, Integer.parseInt(names[i])) == null) {
				if (!v.contains(names[i])) {
					v.addElement(names[i]);
				}
				System.out.println("load image >> " + dirNames[dir] + " : "
						+ names[i]);
			}
		}

		if (v.size() < 1) {
			return true;
		}

		String[] loadImg = new String[v.size()];
		v.copyInto(loadImg);
		return loadImageGroupNamed(dir, loadImg);
	}

	public static void loadImageGroup(int dir) {
		System.out.println("dir  " + dir);
		DataInputStream dataIs = openResource("/images/" + dirNames[dir]
				+ ".pak");
		try {
			GameDataLoader.readHeader(dataIs);
			if (images[dir] == null) {
				int maxId = GameDataLoader.maxIndex(GameDataLoader.subFileNames);
				images[dir] = new Image[maxId];
			}

			int prevEnd = 0;
			int rawLen = 0;
			byte[] rawBin = null;
			for (int j = 0; j < GameDataLoader.subFileNames.length; j++) {
				prevEnd = j == 0 ? 0 : GameDataLoader.subFileOffsets[j - 1];
				rawLen = GameDataLoader.subFileOffsets[j] - prevEnd;
				rawBin = new byte[rawLen];
				dataIs.readFully(rawBin);

				Image img = Image.createImage(rawBin, 0, rawLen);
				int tempId = Integer.parseInt(GameDataLoader.subFileNames[j]);
				images[dir][tempId] = img;
			}
			dataIs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean loadImageGroupNamed(int dir, String[] names) {
		DataInputStream dataIs = openResource("/images/" + dirNames[dir]
				+ ".pak");
		if (dataIs == null) {
			return false;
		}
		int j = 0;
		try {
			GameDataLoader.readHeader(dataIs);
			if (images[dir] == null) {
				int maxId = GameDataLoader.maxIndex(GameDataLoader.subFileNames);
				images[dir] = new Image[maxId];
			}
			int[] namesIndex = GameDataLoader.matchIndices(
					GameDataLoader.subFileNames, names);
			if (namesIndex.length == 0) {
				dataIs.close();
				return false;
			}
			int prevEnd = 0;
			int imgProtectLen = 0;
			int tmpImgStringIndex = 0;
			int rawLen = 0;
			byte[] rawBin = null;
			for (j = 0; j < namesIndex.length; j++) {
				tmpImgStringIndex = namesIndex[j];
				imgProtectLen = tmpImgStringIndex == 0 ? 0
						: GameDataLoader.subFileOffsets[tmpImgStringIndex - 1];
				rawLen = GameDataLoader.subFileOffsets[tmpImgStringIndex]
						- imgProtectLen;
				rawBin = new byte[rawLen];
				dataIs.skipBytes(imgProtectLen - prevEnd);
				dataIs.readFully(rawBin);
				Image img = Image.createImage(rawBin, 0, rawBin.length);
				int tempId = Integer
						.parseInt(GameDataLoader.subFileNames[tmpImgStringIndex]);
				images[dir][tempId] = img;
				prevEnd = GameDataLoader.subFileOffsets[tmpImgStringIndex];
			}
			dataIs.close();
		} catch (Exception e) {
			System.out.println("dirNames[dir]:: " + dirNames[dir]);
			System.out.println("names:: " + names[j]);
			e.printStackTrace();
		}
		return true;
	}

	public static Image createImageFromPath(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static void removeImage(int dir, int id) {
		if (dir < images.length && id < images[dir].length) {
			images[dir][id] = null;
		} else {
			System.out.println("removeImage error!");
		}
	}

	public static void clearGroup(int dir) {
		if (dir == 10) {
			if (images[dir] == null) {
				return;
			}

			byte[] binId = Player.getStartFrames();
			for (int i1 = 0; i1 < images[dir].length; i1++) {
				int i2 = 0;
				while (i2 < binId.length && i1 != binId[i2]) {
					i2++;
				}
				if (i2 == binId.length) {
					images[dir][i1] = null;
				}
			}
		} else {
			images[dir] = null;
		}
	}

	public static void clearAllImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	public static void addClipEffect(int x, int y, int width, int height,
			int priority) {
		addEffect(CLIP_TYPE, x, y, 0, 0, width, height, priority, 0, MODE_0,
				CODE_0, null);
	}

	// -------------------------- Text rendering APIs --------------------------

	public static String[] buildCharTextLines(String head, String body,
			int lineLen) {
		if (head == null || body == null) {
			return new String[0];
		}
		int headLen = head.length();
		for (int i = 0; i < (lineLen - headLen % lineLen) % lineLen; i++) {
			head += " ";
		}
		return MainCanvas.wrapText(head + body, lineLen);
	}

	public static void addText(String text, int x, int y, byte kind,
			int color, int priority) {
		addEffect(KIND_4, x, y, 0, 0, 0, 0, priority, color, kind, CODE_0, text);
	}

	public static void addCharPieces(char[][] table, int x, int y,
			int charW, int charH, int baseX, byte kind, int priority) {
		int tableId = addCharPieceTable(table);
		addEffect(KIND_10, x, y, 0, table[0].length, charW, charH,
				priority, tableId, kind, baseX, null);
	}

	/**
	 * Enqueues a range of characters from a character piece table, drawn
	 * with a black outline.
	 *
	 * @param table
	 *            Output of {@link #parseCharPieces}.
	 * @param x
	 *            Base draw x.
	 * @param y
	 *            Base draw y.
	 * @param charW
	 *            Character cell width.
	 * @param charH
	 *            Line height / row spacing.
	 * @param baseX
	 *            Index of the first character drawn.
	 * @param spacing
	 *            Index one past the last character drawn.
	 * @param charsPerRow
	 *            Maximum characters per row before wrapping.
	 * @param kind
	 *            Alignment mode (drawText alignment code).
	 * @param priority
	 *            Effect layer.
	 */
	public static void addCharPiecesSpaced(char[][] table, int x, int y,
			int charW, int charH, int baseX, int spacing, int charsPerRow,
			byte kind, int priority) {
		int tableId = addCharPieceTable(table);
		addEffect(KIND_10, x, y, baseX, spacing, charW, charH,
				priority, tableId, kind, charsPerRow, null);
	}

	public static void drawCharsOutlined(char[][] table, int x, int y,
			int charW, int charH, int baseX, byte kind, int priority) {
		int tableId = addCharPieceTable(table);
		addEffect(KIND_12, x, y, 0, table[0].length, charW, charH,
				priority, tableId, kind, baseX, null);
	}

	public static void drawCharsPlain(char[][] table, int x, int y,
			int charW, int charH, int baseX, byte kind, int priority) {
		int tableId = addCharPieceTable(table);
		addEffect(KIND_13, x, y, 0, table[0].length, charW, charH,
				priority, tableId, kind, baseX, null);
	}

	// -------------------------- Rect / shape helper APIs --------------------------

	public static void addRgbFill(int x, int y, int width, int height, int argb,
			int priority) {
		addEffect(KIND_11, x, y, 0, 0, width, height, priority, argb,
				MODE_0, CODE_0, null);
	}

	/**
	 * Draws an outlined rectangle with {@link #addRect} and fills its inside
	 * with {@link #addRgbFill}.
	 *
	 * @param x
	 *            Rect left.
	 * @param y
	 *            Rect top.
	 * @param width
	 *            Rect width.
	 * @param height
	 *            Rect height.
	 * @param borderColor
	 *            Outer outline color; pass -1 to skip the outline.
	 * @param fillColor
	 *            Inner (inset by 1px) fill color.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addBorderedRect(int x, int y, int width, int height,
			int borderColor, int fillColor, int priority) {
		if (borderColor != -1) {
			addRect(x, y, width, height, false, MODE_0, borderColor, priority);
		}
		addRgbFill(x + 1, y + 1, width - 1, height - 1, fillColor, priority);
	}

	public static void addArc(int x, int y, int width, int height, int arcW,
			int arcH, boolean fill, byte kind, int color, int priority) {
		if (isVisibleRect(x, y, width, height, kind)) {
			addEffect(KIND_2, x, y, arcW, arcH, width, height, priority,
					color, kind, flagOf(fill), null);
		}
	}

	public static void addRoundRect(int x, int y, int width, int height,
			int arcW, int arcH, boolean fill, byte kind, int color,
			int priority) {
		if (isVisibleRect(x, y, width, height, kind)) {
			addEffect(KIND_0, x, y, arcW, arcH, width, height, priority,
					color, kind, flagOf(fill), null);
		}
	}

	public static void addMarkerEffect(int x, int y, int width, int height,
			byte kind, int color, int priority) {
		if (isVisibleRect(x, y, width, height, kind)) {
			addEffect(KIND_3, x, y, 0, 0, width, height, priority, color,
					kind, CODE_0, null);
		}
	}

	public static void addRect(int x, int y, int width, int height, boolean fill,
			byte kind, int color, int priority) {
		if (isVisibleRect(x, y, width, height, kind)) {
			addEffect(KIND_1, x, y, 0, 0, width, height, priority, color,
					kind, flagOf(fill), null);
		}
	}

	// -------------------------- Sprite / tile effect APIs --------------------------

	/**
	 * Enqueues a number drawn digit by digit from a strip of digit images.
	 *
	 * @param spriteNo
	 *            Number to draw.
	 * @param sheetId
	 *            Image group of the digit strip (multiplied by GROUP_SIZE).
	 * @param frameIdx
	 *            Image index of the digit strip within its group.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param surface
	 *            Number of digit cells in the strip image.
	 * @param size
	 *            Gap between digits.
	 * @param mirror
	 *            Anchor mode of the digits.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addSpriteEffect(int spriteNo, int sheetId, int frameIdx,
			int x, int y, int surface, int size, byte mirror, int priority) {
		int imgId = sheetId * GROUP_SIZE + frameIdx;
		addEffect(KIND_6, x, y, imgId, 0, size, surface, priority,
				spriteNo, mirror, 0, null);
	}

	/**
	 * Enqueues a panel frame drawn from a border tile image.
	 *
	 * @param groupId
	 *            Sheet group index (multiplied by GROUP_SIZE).
	 * @param tileId
	 *            Tile index within the group.
	 * @param x
	 *            Frame origin x.
	 * @param y
	 *            Frame origin y.
	 * @param width
	 *            Frame width.
	 * @param height
	 *            Frame height.
	 * @param radial
	 *            If @c true the inside is filled with the tile's top-left
	 *            pixel color.
	 */
	public static void addTiledEffect(int groupId, int tileId, int x, int y,
			int width, int height, boolean radial, int priority) {
		int imgId = groupId * GROUP_SIZE + tileId;
		addEffect(KIND_7, x, y, 0, 0, width, height, priority, imgId,
				KIND_0, flagOf(radial), null);
	}

	// -------------------------- Piece-table effect APIs --------------------------

	/**
	 * Enqueues a piece-table compositing effect (effect type 8).
	 * Draws region images described by two byte-array piece tables.
	 *
	 * @param imgId
	 *            Sprite group index (multiplied by GROUP_SIZE).
	 * @param groupId
	 *            Sprite index within the group.
	 * @param cellTable
	 *            Frames: a 4-byte size header followed by 5-byte piece entries.
	 * @param drawList
	 *            Source regions (x, y, width, height) used by the pieces.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param baseX
	 *            Frame index in @c cellTable.
	 * @param mirror
	 *            Pass @c true to draw the frame mirrored horizontally.
	 * @param kind
	 *            Anchor of the frame.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addPieceEffect(int imgId, int groupId,
			byte[][] cellTable, byte[][] drawList, int x, int y, int baseX,
			boolean mirror, byte kind, int priority) {
		int cid = addPieceTable(cellTable);
		int did = addPieceTable(drawList);
		addEffect(KIND_8, x, y, cid, did, baseX, 0, priority,
				imgId * GROUP_SIZE + groupId, kind, mirror ? CODE_1 : 0, null);

	}

	/**
	 * Converts a boolean to the flag stored in the effect queue:
	 * @c true gives {@link #FILL_FLAG} (filled), @c false gives -1
	 * (outline only).
	 */
	private static byte flagOf(boolean fill) {
		return fill ? FILL_FLAG : (byte) -1;
	}

	// -------------------------- Rect / shape helper APIs --------------------------

	/**
	 * Draws an outlined rectangle and a filled rectangle inset by one pixel.
	 *
	 * @param x
	 *            Rect left.
	 * @param y
	 *            Rect top.
	 * @param width
	 *            Rect width.
	 * @param height
	 *            Rect height.
	 * @param color1
	 *            Outline color.
	 * @param color2
	 *            Fill color.
	 * @param priority
	 *            Effect priority layer.
	 */
	public static void addRectPair(int x, int y, int width, int height,
			int color1, int color2, int priority) {
		ImageCache.addRect(x, y, width, height, false, ImageCache.MODE_0,
				color1, priority);
		ImageCache.addRect(x + 1, y + 1, width - 1, height - 1, true,
				ImageCache.MODE_0, color2, priority);
	}

	/**
	 * Enqueues an outlined string (effect type 9).
	 *
	 * @param str
	 *            String to draw.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param kind
	 *            Alignment mode.
	 * @param colA
	 *            Outline color.
	 * @param colB
	 *            Text color.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addStringEffect(String str, int x, int y, byte kind,
			int colA, int colB, int priority) {
		int h = (colA >> 16) & 0xFFFF;
		int l = colA & 0xFFFF;
		addEffect(KIND_9, x, y, h, l, 0, 0, priority, colB, kind, CODE_0, str);
	}

	public static void addImage(int dir, int subIdx, int x, int y, byte polyId,
			byte color, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int w = getImageById(id).getWidth();

		int h = getImageById(id).getHeight();

		if (isVisibleRect(x, y, w, h, polyId)) {

			addEffect(KIND_5, x, y, 0, 0, w, h, priority, id, polyId, color,
					null);
		}
	}

	public static void addImageRegion(int dir, int subIdx, int x, int y,
			int regionX, int regionY, int width, int height, byte polyId,
			byte color, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int w = width;
		int h = height;
		if (isVisibleRect(x, y, w, h, polyId)) {
			addEffect(KIND_5, x, y, regionX, regionY, w, h, priority, id,
					polyId, color, null);
		}
	}

	public static void addImageFromBytes(int dir, int subIdx, int x, int y,
			byte[] polyData, byte polyId, byte color, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int rX = toUnsigned(polyData[0]);
		int rY = toUnsigned(polyData[1]);
		int w = toUnsigned(polyData[2]);
		int h = toUnsigned(polyData[3]);
		if (isVisibleRect(x, y, w, h, polyId)) {
			addEffect(KIND_5, x, y, rX, rY, w, h, priority, id, polyId, color,
					null);
		}
	}

	public static void addImageFromShorts(int dir, int subIdx, int x, int y,
			short[] polyData, byte polyId, byte color, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int rX = polyData[0];
		int rY = polyData[1];
		int w = polyData[2];
		int h = polyData[3];
		if (isVisibleRect(x, y, w, h, polyId)) {
			addEffect(KIND_5, x, y, rX, rY, w, h, priority, id, polyId, color,
					null);
		}
	}

	public static void addImageFromInts(int dir, int subIdx, int x, int y,
			int[] polyData, byte polyId, byte color, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int rX = polyData[0];
		int rY = polyData[1];
		int w = polyData[2];
		int h = polyData[3];
		if (isVisibleRect(x, y, w, h, polyId)) {
			addEffect(KIND_5, x, y, rX, rY, w, h, priority, id, polyId, color,
					null);
		}
	}

	public static void addImageTiles(int dir, int subIdx, int x, int y,
			int cols, int rows, int col, int row, byte polyId, byte color,
			int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int t_w = getImageById(id).getWidth();
		int t_h = getImageById(id).getHeight();
		int tw = t_w / cols;
		int th = t_h / rows;
		int startX = tw * col;
		int startY = th * row;
		if (isVisibleRect(x, y, tw, th, polyId)) {
			addEffect(KIND_5, x, y, startX, startY, tw, th, priority, id,
					polyId, color, null);
		}
	}

	public static void addWaveNumber(int num, int dir, int imgid, int startX,
			int startY, int num_w, int numHeight, int offset,
			int speed, int priority, int wave) {
		int numAll = num;
		int wx = 0;
		int c = digitCount(numAll) - 1;
		int cur = digitCount(numAll) - 1;
		while (c >= 0) {
			int offY = shakeOffsets[Math.min(
					Math.max(wave - ((cur - c) * speed), 0),
					shakeOffsets.length - 1)];
			int src_id = numAll / powInt(10, c);
			ImageCache.addImageRegion(dir, imgid, startX + wx, startY + offY,
					src_id * num_w, 0, num_w, numHeight, ImageCache.MODE_2,
					ImageCache.KIND_0, priority);
			numAll %= powInt(10, c);
			c--;
			wx += num_w + offset;
		}
		wave++;
	}

	public static void drawImageRegion(Graphics g, int id, int x, int y,
			int regionX, int regionY, int width, int height, byte polyId,
			int color) {
		Image image = getImageById(id);
		if (image == null) {
			return;
		}

		int byteColor = 0;

		// map the flip code to a Sprite transform value
		switch (color) {
		case 1:
			byteColor = 2;
			break;
		case 2:
			byteColor = 1;
			break;
		case 3:
			byteColor = 3;
			break;
		}
		if (width <= 0 || height <= 0 || regionX < 0 || regionY < 0) {
			return;
		}
		if ((regionX + width) > image.getWidth()) {
			width = image.getWidth() - regionX;
		}
		if ((regionY + height) > image.getHeight()) {
			height = image.getHeight() - regionY;
		}
		g.drawRegion(image, regionX, regionY, width, height, byteColor, x, y,
				frameEnds[polyId]);
	}

	public static void drawText(Graphics g, String text, int x, int y,
			byte func, int color) {

		switch (func) {
		case KIND_1:
			y += MainCanvas.fontHeight / 2;
			func = KIND_2;
			break;
		case KIND_4:
			y += MainCanvas.fontHeight / 2;
			func = KIND_5;
			break;
		case KIND_7:
			y += MainCanvas.fontHeight / 2;
			func = KIND_8;
			break;
		default:
			break;
		}
		g.setColor(color);
		g.drawString(text, x, y, frameEnds[func]);
	}

	public static final boolean isVisibleRect(int x, int y, int w, int h,
			byte anchor) {
		switch (anchor) {
		case ANCHOR_2:
			if (x - TileMapView.scrollX > -w && x - TileMapView.scrollX < 240
					|| y - TileMapView.scrollY <= 0
					|| y - TileMapView.scrollY >= 320 + h) {

				return true;
			}
			return false;
		case ANCHOR_0:
			if (x - TileMapView.scrollX > -w && x - TileMapView.scrollX < 240
					|| y - TileMapView.scrollY <= -h
					|| y - TileMapView.scrollY >= 320) {

				return true;
			}
			return false;
		}

		return true;
	}

	private static void advanceEffectSlot() {
		effectOrder[effectCount++] = (short) effectHead;
		if (++effectHead == MAX_EFFECTS) {
			effectHead = 0;
		}
	}

	private static int addPieceTable(byte[][] table) {
		pieceTables.addElement(table);
		return pieceTables.size() - 1;
	}

	private static int addCharPieceTable(char[][] table) {
		pieceTables.addElement(table);
		return pieceTables.size() - 1;
	}

	private static void addEffect(byte type, int x, int y, int aux0, int aux1,
			int w, int h, int priority, int extra, byte kind, int mutex,
			String text) {
		effectType[effectHead] = type;
		effectX[effectHead] = (short) x;
		effectY[effectHead] = (short) y;
		effectP1[effectHead] = (short) aux0;
		effectP2[effectHead] = (short) aux1;
		effectW[effectHead] = (short) w;
		effectH[effectHead] = (short) h;
		effectLayer[effectHead] = (short) priority;
		effectColor[effectHead] = extra;
		effectMode[effectHead] = kind;
		effectFlag[effectHead] = (byte) mutex;
		effectText[effectHead] = text;
		advanceEffectSlot();
	}

	public static void drawEffect(Graphics g, int priority) {
		int x = effectX[priority] - TileMapView.scrollX;
		int y = effectY[priority] - TileMapView.scrollY;
		switch (effectType[priority]) {
		case KIND_0:
			int sy = y;
			int arcw = effectP1[priority];
			int arch = effectP2[priority];
			int renderw = effectW[priority];
			int renderh = effectH[priority];
			if (effectMode[priority] == MODE_2) {
				sy = y - renderh;
			}
			g.setColor(effectColor[priority]);
			if (effectFlag[priority] == FILL_FLAG) {
				g.fillRoundRect(x, sy, renderw, renderh, arcw, arch);
			} else {
				g.drawRoundRect(x, sy, renderw, renderh, arcw, arch);
			}
			break;

		case KIND_1:
			sy = y;
			renderw = effectW[priority];
			renderh = effectH[priority];
			if (effectMode[priority] == MODE_2) {
				sy = y - renderh;
			}
			g.setColor(effectColor[priority]);
			if (effectFlag[priority] == FILL_FLAG) {
				g.fillRect(x, sy, renderw, renderh);
			} else {
				g.drawRect(x, sy, renderw, renderh);
			}
			break;

		case KIND_2:
			sy = y;
			arcw = effectP1[priority];
			arch = effectP2[priority];
			renderw = effectW[priority];
			renderh = effectH[priority];
			if (effectMode[priority] != MODE_0) {
				sy = y - renderh;
			}
			g.setColor(effectColor[priority]);
			if (effectFlag[priority] == FILL_FLAG) {
				g.fillArc(x, sy, renderw, renderh, arcw, arch);
			} else {
				g.drawArc(x, sy, renderw, renderh, arcw, arch);
			}
			break;

		case KIND_4:
			drawText(g, effectText[priority], x, y, effectMode[priority],
					effectColor[priority]);
			effectText[priority] = null;
			break;

		case KIND_5:
			drawImageRegion(g, effectColor[priority], x, y, effectP1[priority],
					effectP2[priority], effectW[priority], effectH[priority],
					effectMode[priority], effectFlag[priority]);
			break;

		case KIND_6:
			drawDigits(g, effectColor[priority], effectP1[priority], x,
					y, effectW[priority], effectH[priority],
					effectMode[priority]);
			break;

		case KIND_7:
			drawPanelFrame(g, effectColor[priority], x, y, effectW[priority],
					effectH[priority], effectFlag[priority] == FILL_FLAG);
			break;

		case KIND_8:
			byte[][] argb = (byte[][]) pieceTables.elementAt(effectP1[priority]);
			byte[][] col = (byte[][]) pieceTables.elementAt(effectP2[priority]);
			short img_id = effectW[priority];
			boolean fill = effectFlag[priority] == CODE_1;
			int imgw = 0;
			int imgh = 0;
			short[] imgs = toShortPair(argb[img_id]);
			switch (effectMode[priority]) {
			case ALIGN_1:
				imgh = imgs[1] / 2;
				break;
			case ALIGN_2:
				imgh = imgs[1];
				break;
			case ALIGN_6:
				imgw = imgs[0];
				break;
			case MODE_7:
				imgw = imgs[0];
				imgh = imgs[1] / 2;
				break;
			case MODE_8:
				imgw = imgs[0];
				imgh = imgs[1];
				break;
			}
			drawPieceTable(g, effectColor[priority], argb, col, x - imgw, y
					- imgh, img_id, fill);
			break;

		case KIND_9:
			int impW = x;
			int impH = y;
			int color = effectP1[priority] << 16 | effectP2[priority] & 0xFFFF;
			drawText(g, effectText[priority], impW - 1, impH,
					effectMode[priority], color);
			drawText(g, effectText[priority], impW + 1, impH,
					effectMode[priority], color);
			drawText(g, effectText[priority], impW, impH - 1,
					effectMode[priority], color);
			drawText(g, effectText[priority], impW, impH + 1,
					effectMode[priority], color);
			drawText(g, effectText[priority], impW, impH,
					effectMode[priority], effectColor[priority]);
			effectText[priority] = null;
			break;

		case KIND_10:
			char[][] impText = (char[][]) pieceTables.elementAt(effectColor[priority]);
			int impFuc = frameEnds[effectMode[priority]];
			int impCW = effectW[priority];
			int impCH = effectH[priority];
			int impSta = effectP1[priority];
			int impEnd = effectP2[priority];
			int impANM = effectFlag[priority];
			int betw = impCW
					* Math.min(impText[0].length, impANM)
					- (impCW - MainCanvas.lineHeight);
			int sx = x;
			if (hasBit(impFuc, CODE_1)) {
				sx -= betw / 2;
			}
			for (int i = impSta; i < impEnd; i++) {
				byte[][] offset = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
				g.setColor(0);
				for (int j = 0; j < offset.length; j++) {
					g.drawChar(impText[0][i], sx + (i - impSta) % impANM
							* impCW + offset[j][0], y + (i - impSta) / impANM
							* impCH + offset[j][1], 0x10 | 0x04);
				}
				g.setColor(colorOf(impText[1][i]));
				g.drawChar(impText[0][i], sx + (i - impSta) % impANM * impCW, y
						+ (i - impSta) / impANM * impCH, 0x10 | 0x04);
			}
			break;

		case KIND_11:
			// MIDP's drawRGB clips, MicroEmulator's throws outside the image: draw the part inside the clip
			int rgbX = Math.max(x, g.getClipX()), rgbY = Math.max(y, g.getClipY());
			int rgbW = Math.min(x + effectW[priority], g.getClipX() + g.getClipWidth()) - rgbX;
			int rgbH = Math.min(y + effectH[priority], g.getClipY() + g.getClipHeight()) - rgbY;
			if (rgbW <= 0 || rgbH <= 0) {
				break;
			}
			int[] argb_t = new int[rgbW];
			for (int i = 0; i < argb_t.length; i++) {
				argb_t[i] = effectColor[priority];
			}
			g.drawRGB(argb_t, 0, 0, rgbX, rgbY, rgbW, rgbH, true);
			break;

		case KIND_12:
			char[][] rectText = (char[][]) pieceTables.elementAt(effectColor[priority]);
			int rectFuc = frameEnds[effectMode[priority]];
			int rectCW = effectW[priority];
			int rectCH = effectH[priority];
			int rectSta = effectP1[priority];
			int rectEnd = effectP2[priority];
			int rectANM = effectFlag[priority];
			int rBetw = rectCW
					* Math.min(rectText[0].length, rectANM)
					- (rectCW - MainCanvas.lineHeight);
			int rx = x;
			if (hasBit(rectFuc, CODE_1)) {
				rx -= rBetw / 2;
			}
			for (int i = rectSta; i < rectEnd; i++) {
				// offset
				g.setColor(0x8D4900);
				g.drawChar(rectText[0][i],
						rx + (i - rectSta) % rectANM * rectCW + 1, y
								+ (i - rectSta) / rectANM * rectCH, 0x10 | 0x04);
				g.drawChar(rectText[0][i],
						rx + (i - rectSta) % rectANM * rectCW - 1, y
								+ (i - rectSta) / rectANM * rectCH, 0x10 | 0x04);
				g.drawChar(rectText[0][i], rx + (i - rectSta) % rectANM
						* rectCW, y + (i - rectSta) / rectANM * rectCH + 1,
						0x10 | 0x04);
				g.drawChar(rectText[0][i], rx + (i - rectSta) % rectANM
						* rectCW, y + (i - rectSta) / rectANM * rectCH - 1,
						0x10 | 0x04);
				// real
				g.setColor(colorOf(rectText[1][i]));
				g.drawChar(rectText[0][i], rx + (i - rectSta) % rectANM
						* rectCW, y + (i - rectSta) / rectANM * rectCH, 0x10 | 0x04);
			}
			break;

		case KIND_13:
			char[][] plainText = (char[][]) pieceTables.elementAt(effectColor[priority]);
			int plainFuc = frameEnds[effectMode[priority]];
			int plainCW = effectW[priority];
			int plainCH = effectH[priority];
			int plainSta = effectP1[priority];
			int plainEnd = effectP2[priority];
			int plainANM = effectFlag[priority];
			int pBetw = plainCW
					* Math.min(plainText[0].length, plainANM)
					- (plainCW - MainCanvas.lineHeight);
			int px = x;
			if (hasBit(plainFuc, CODE_1)) {
				px -= pBetw / 2;
			}
			for (int i = plainSta; i < plainEnd; i++) {
				g.setColor(colorOf(plainText[1][i]));
				g.drawChar(plainText[0][i],
						px + (i - plainSta) % plainANM * plainCW, y
								+ (i - plainSta) / plainANM * plainCH, 0x10 | 0x04);
			}
			break;
		case CLIP_TYPE:
			g.setClip(x, y, effectW[priority], effectH[priority]);
			break;
		}
	}

	private static boolean hasBit(int data, int bit) {
		switch (bit) {
		case 1:
			return (data & 1) == 1;
		case 2:
			return ((data >> 1) & 1) == 1;
		case 4:
			return ((data >> 2) & 1) == 1;
		case 8:
			return ((data >> 3) & 1) == 1;
		case 16:
			return ((data >> 4) & 1) == 1;
		case 32:
			return ((data >> 5) & 1) == 1;
		}

		return false;
	}

	private static short[] toShortPair(byte[] buff) {
		short[] shorts = new short[2];
		shorts[0] = (short) ((toUnsigned(buff[0]) << 8 | toUnsigned(buff[1])));
		shorts[1] = (short) ((toUnsigned(buff[2]) << 8 | toUnsigned(buff[3])));
		return shorts;
	}

	public static int percentOf(int baseA, int baseB) {
		return baseA * baseB / 100;
	}

	public static int computeIndex(int col, int y, int width) {
		return y * width + col;
	}

	public static byte clampPercent(int val) {
		return (byte) Math.max(0, Math.min(val, 100));
	}

	public static int digitCount(int num) {
		int count = 0;
		do {
			num /= 10;
			count++;
		} while (num > 0);
		return count;
	}

	private static void drawDigits(Graphics g, int num, int id, int x, int y,
			int offset, int digitCount, byte anchor) {
		int numLen = 0;
		int[] numArr = new int[10];
		do {
			numArr[numLen] = num % 10;
			num /= 10;
			numLen++;
		} while (num > 0);
		int unitW = getImageById(id).getWidth() / digitCount;
		int unitH = getImageById(id).getHeight();
		switch (anchor) {
		case ANCHOR_0:
		case ANCHOR_1:
		case ANCHOR_2:
			for (int i = numLen - 1; i >= 0; i--) {
				drawImageRegion(g, id, x, y, numArr[i] * unitW, 0, unitW,
						unitH, anchor, 0);
				x += offset + unitW;
			}
			break;

		case ANCHOR_3:
		case MODE_4:
		case MODE_5:
			x -= (unitW + offset) * (numLen - 1) / 2;
			for (int i = numLen - 1; i >= 0; i--) {
				drawImageRegion(g, id, x, y, numArr[i] * unitW, 0, unitW,
						unitH, anchor, 0);
				x += offset + unitW;
			}
			break;

		case MODE_6:
		case MODE_7:
		case MODE_8:
			for (int i = 0; i <= numLen - 1; i++) {
				drawImageRegion(g, id, x, y, numArr[i] * unitW, 0, unitW,
						unitH, anchor, 0);
				x -= offset + unitW;
			}
			break;
		}
	}

	public static int getPixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static void drawPanelFrame(Graphics g, int id, int x, int y,
			int width, int height, boolean fill) {
		Image image = getImageById(id);
		if (fill) {
			g.setColor(getPixel(image, 0, 0));
			g.fillRect(x + 3, y + 3, width - 6, height - 6);
		}
		int cornerW = image.getHeight();
		int row = (width - cornerW - 1) / cornerW;
		int col = (height - cornerW - 1) / cornerW;
		for (int i = 0; i < row; i++) {
			drawImageRegion(g, id, x + cornerW + i * cornerW, y, cornerW, 0,
					cornerW, cornerW, ANCHOR_0, KIND_0);
			drawImageRegion(g, id, x + cornerW + i * cornerW, y + height
					- cornerW, cornerW, 0, cornerW, cornerW, ANCHOR_0, KIND_2);
		}
		for (int i = 0; i < col; i++) {
			drawImageRegion(g, id, x, y + cornerW + i * cornerW, cornerW * 2, 0,
					cornerW, cornerW, ANCHOR_0, KIND_0);
			drawImageRegion(g, id, x + width - cornerW, y + cornerW + i
					* cornerW, cornerW * 2, 0, cornerW, cornerW, ANCHOR_0,
					KIND_1);
		}
		drawImageRegion(g, id, x, y, 0, 0, cornerW, cornerW, ANCHOR_0, KIND_3);
		drawImageRegion(g, id, x + width - cornerW, y, 0, 0, cornerW, cornerW,
				ANCHOR_0, KIND_2);
		drawImageRegion(g, id, x, y + height - cornerW, 0, 0, cornerW, cornerW,
				ANCHOR_0, KIND_1);
		drawImageRegion(g, id, x + width - cornerW, y + height - cornerW, 0, 0,
				cornerW, cornerW, ANCHOR_0, KIND_0);
	}

	public static boolean testBit(short bits, byte pos) {
		return (bits >> pos & 1) == 1;
	}

	static void loadTileImages(String[][] tiles) {
		Vector tileList = new Vector();
		for (int i2 = 0; i2 < tiles.length; i2++) {
			int count = tiles[i2].length;
			images[groupCount + i2] = new Image[count];
			for (int j2 = 0; j2 < count; j2++) {
				String tile = tiles[i2][j2];
				if (!tileList.contains(tile)) {
					tileList.addElement(tile);
				}
			}
		}

		String[] toLoad = new String[tileList.size()];
		tileList.copyInto(toLoad);
		DataInputStream is = openResource("/images/tile.pak");
		try {
			GameDataLoader.readHeader(is);
			int[] matchIdx = GameDataLoader.matchIndices(
					GameDataLoader.subFileNames, toLoad);
			int prevEnd = 0;
			int imgProtectLen = 0;
			int tmpImgStringIndex = 0;
			for (int i2 = 0; i2 < matchIdx.length; i2++) {
				tmpImgStringIndex = matchIdx[i2];
				imgProtectLen = tmpImgStringIndex == 0 ? 0
						: GameDataLoader.subFileOffsets[tmpImgStringIndex - 1];
				int rawLen = GameDataLoader.subFileOffsets[tmpImgStringIndex]
						- imgProtectLen;
				byte[] rawBin = new byte[rawLen];
				is.skipBytes(imgProtectLen - prevEnd);
				is.readFully(rawBin);
				Image img = Image.createImage(rawBin, 0, rawBin.length);
				assignTileImage(tiles, GameDataLoader.subFileNames[matchIdx[i2]],
						img);
				prevEnd = GameDataLoader.subFileOffsets[tmpImgStringIndex];
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void assignTileImage(String[][] tiles, String name,
			Image img) {
		for (int j = 0; j < tiles.length; j++) {
			for (int k = 0; k < tiles[j].length; k++) {
				if (name.equals(tiles[j][k])) {
					images[groupCount + j][k] = img;
					break;
				}
			}
		}

	}

	public static int toUnsigned(byte val) {
		int num = val;
		if (val < 0) {
			num += 256;
		}
		return num;
	}

	public static boolean isOnScreen(int probability) {
		if (randomRange(0, 99) < probability) {
			return true;
		}
		return false;
	}

	public static final long sqrtLong(long num) {
		if (num <= 0)
			return 0;
		long next = Math.max(10000, num);
		long last = 10000;
		num *= 10000L;
		do {
			last = next;
			next = (num / next + next) / 2L;
		} while (next < last);
		return last;
	}

	static int powInt(int num, int index) {
		int res = 1;
		for (int i = 0; i < index; i++) {
			res *= num;
		}
		return res;
	}

	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		return ((ax < bx + bw) && (bx < ax + aw) && ((ay - ah) < (by - bh + bh)) && ((by - bh) < (ay - ah + ah)));
	}

	static int getMotionValue(byte[] data, int bitType) {
		int value;
		switch (bitType) {
		case CODE_0:
			value = toUnsigned(data[0]);
			break;

		case CODE_1:
			value = (data[1] & 0x03);
			break;

		case CODE_2:
			value = (data[1] >> 2) & 0x3f;
			break;

		case CODE_3:
		case CODE_4:
		case CODE_5:
		case CODE_6:
			long num = (long) toUnsigned(data[2]) << 32L
					| (long) toUnsigned(data[3]) << 24L
					| (long) toUnsigned(data[4]) << 16L
					| (long) toUnsigned(data[5]) << 8L
					| (long) toUnsigned(data[6]);
			int i = (int) ((num >> (30 - ((bitType - 3) * 10))) & 0x3ff);
			value = (i & 0x200) == 0 ? (i & 0x1ff) : -(i & 0x1ff);
			break;

		default:
			System.out.println("getMotionValue error!");
			return Integer.MAX_VALUE;
		}
		return value;
	}

	public static int randomUpTo(int upper) {
		return Math.abs(random.nextInt()) % (upper + 1);
	}

	public static int randomRange(int lower, int upper) {
		if (lower == upper) {
			return lower;
		}
		if (lower > upper) {
			int temp = lower;
			lower = upper;
			upper = temp;
		}
		return lower + Math.abs(random.nextInt()) % (upper - lower + 1);
	}

	static void flushEffects(Graphics g) {
		sortEffects();
		for (int i = 0; i < effectCount; i++) {
			drawEffect(g, effectOrder[i]);
		}
		effectCount = 0;
		pieceTables.removeAllElements();
	}

	private static void sortEffects() {
		for (int i = 1; i < effectCount; i++) {
			if (effectLayer[effectOrder[i]] < effectLayer[effectOrder[i - 1]]) {
				short ctemp = effectOrder[i];
				int j = i - 1;
				do {
					effectOrder[j + 1] = effectOrder[j];
				} while (--j >= 0
						&& effectLayer[ctemp] < effectLayer[effectOrder[j]]);
				effectOrder[j + 1] = ctemp;
			}
		}
	}

	public static int limitValue(int value, int start, int space, int min,
			int max) {
		String str = value + "";
		int len = str.length();
		int off = (len + 1) / 2 * space;
		System.out
				.println("Tools[limitNum] : format off value = " + off + "");
		return Math.min(Math.max(min + off, start), min + max - off);
	}

	public static String[] sliceArray(String[] arr, int start, int count) {
		if (arr == null) {
			return new String[0];
		}
		count = Math.min(arr.length - start, count);
		String[] newArr = new String[count];
		for (int i = 0; i < count; i++) {
			newArr[i] = arr[i + start];
		}
		return newArr;
	}

	public static String padRight(String s, int lineLength) {
		if (s == null)
			return "";
		int v1 = s.length();
		for (int i = 0; i < lineLength - v1 % lineLength; i++) {
			if (v1 % lineLength == 0) {
				break;
			}
			s += " ";
		}
		return s;
	}

	public static char[][] buildCharPieces(String[] lines, char key,
			int lineLen) {
		if (lines == null)
			return null;
		String chars = "#" + key;
		for (int i = 0; i < lines.length; i++) {
			chars += padRight(lines[i], lineLen);
		}
		return parseCharPieces(chars);
	}

	public static char[][] parseCharPieces(String s) {
		char[][] texts = new char[2][];
		int length = s.length();
		int newSize = length;
		for (int i = 0; i < length; i++) {
			if (s.charAt(i) == '#') {
				newSize -= 2;
			}
		}
		char[] chars = new char[newSize];
		char[] keys = new char[newSize];
		int count = 0;
		char key = 'A';
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c == '#') {
				i++;
				key = s.charAt(i);
				continue;
			}
			chars[count] = c;
			keys[count] = key;
			count++;
		}
		texts[0] = chars;
		texts[1] = keys;
		return texts;
	}

}
