/*
 * Holds every loaded game image in a table of groups and queues draw commands, called effects,
 * that are sorted by layer and drawn once per frame. Images are read from per-group .pak archives
 * through GameDataLoader and addressed either by group and index or by a packed id of group *
 * GROUP_SIZE + index. The add methods record an effect into parallel arrays used as a 400-slot
 * ring, and flushEffects then sorts the queued slots by layer. It draws each one through
 * drawEffect, with coordinates shifted by the TileMapView scroll, and drops the piece tables those
 * effects referenced. Small math, random, text-colouring and bit-unpacking helpers used by the
 * rest of the game sit alongside.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {
	/**
	 * Packed image ids are group * GROUP_SIZE + index, so an index must stay below 1000; for
	 * example id 10023 means group 10 (IMG_SPRITE), index 23.
	 */
	static final short GROUP_SIZE = 1000;
	/**
	 * Each name gives the archive /images/<name>.pak read for the group whose IMG_ constant equals
	 * its position here.
	 */
	public static final String dirNames[] = { "battle", "bg", "deck", "effect",
			"fighter", "head", "load", "more", "open", "other", "sprite", "ui",
			"face" };
	static int groupCount = dirNames.length;
	/**
	 * One array of images per group, created on first load; the five slots past groupCount hold
	 * the tile sets filled by loadTileImages, so at most five tile sets fit.
	 */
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
	/**
	 * Indexed by the ANCHOR_ codes below, turning each into the Graphics anchor handed to
	 * drawRegion and drawString; drawEffect also tests the result with hasBit for
	 * Graphics.HCENTER.
	 */
	private static int[] graphicsAnchors = { 20, 6, 36, 17, 3, 33, 24, 10, 40 };
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte ANCHOR_CENTER = 4;
	public static final byte ANCHOR_BOTTOM_HCENTER = 5;
	public static final byte ANCHOR_TOP_RIGHT = 6;
	public static final byte ANCHOR_VCENTER_RIGHT = 7;
	public static final byte ANCHOR_BOTTOM_RIGHT = 8;
	public static final byte ANCHOR_TOP_LEFT = 0;
	public static final byte ANCHOR_VCENTER_LEFT = 1;
	public static final byte ANCHOR_BOTTOM_LEFT = 2;
	public static final byte ANCHOR_TOP_HCENTER = 3;
	/**
	 * Vertical offsets for addWaveNumber: a digit's step, clamped to 0..8, indexes this table, so
	 * a digit rises and settles back to 0 as its step goes from 0 to 8.
	 */
	static byte[] shakeOffsets = { 0, -6, -10, -11, -12, -11, -10, -6, 0 };
	/**
	 * Effect type codes stored in effectType and dispatched by drawEffect; CLIP_TYPE marks a clip
	 * change rather than a drawing.
	 */
	public static final byte EFFECT_ROUND_RECT = 0;
	public static final byte EFFECT_RECT = 1;
	public static final byte EFFECT_ARC = 2;
	public static final byte EFFECT_MARKER = 3;
	public static final byte EFFECT_TEXT = 4;
	public static final byte EFFECT_IMAGE = 5;
	public static final byte EFFECT_DIGITS = 6;
	public static final byte EFFECT_PANEL = 7;
	public static final byte EFFECT_PIECES = 8;
	public static final byte EFFECT_OUTLINED_TEXT = 9;
	public static final byte EFFECT_CHAR_PIECES = 10;
	public static final byte EFFECT_RGB_FILL = 11;
	public static final byte EFFECT_CHARS_OUTLINED = 12;
	public static final byte EFFECT_CHARS_PLAIN = 13;
	public static final byte CLIP_TYPE = 99;
	/**
	 * Effects live in parallel arrays used as a ring: effectHead is the slot the next addEffect
	 * writes, and it wraps to 0 after the last slot.
	 */
	private static final int MAX_EFFECTS = 400;
	private static int effectHead = 0;
	/**
	 * Number of effects queued since the last flushEffects; effectOrder holds one slot index per
	 * queued effect, so no more than MAX_EFFECTS effects fit between flushes.
	 */
	static short effectCount = 0;
	static short[] effectOrder = new short[MAX_EFFECTS];
	/**
	 * The per-slot fields are shorts and bytes, so addEffect truncates coordinates, sizes and the
	 * two aux values to 16 bits and the flag to 8 bits; only effectValue keeps a full int, which
	 * is why colours and image ids go there.
	 */
	private static short[] effectP1 = new short[MAX_EFFECTS];
	private static short[] effectP2 = new short[MAX_EFFECTS];
	private static short[] effectW = new short[MAX_EFFECTS];
	private static short[] effectH = new short[MAX_EFFECTS];
	private static short[] effectX = new short[MAX_EFFECTS];
	private static short[] effectY = new short[MAX_EFFECTS];
	static short[] effectLayer = new short[MAX_EFFECTS];
	private static int[] effectValue = new int[MAX_EFFECTS];
	private static byte[] effectAnchor = new byte[MAX_EFFECTS];
	private static byte[] effectFlag = new byte[MAX_EFFECTS];
	private static String[] effectText = new String[MAX_EFFECTS];
	private static byte[] effectType = new byte[MAX_EFFECTS];
	/**
	 * Tables referenced by queued effects, addressed by position; flushEffects empties it, so an
	 * id is valid only until the frame that queued it is drawn.
	 */
	private static Vector pieceTables = new Vector();
	/**
	 * Value of effectFlag marking a filled shape or panel; flagOf stores -1 for outline only.
	 */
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
	/**
	 * Field selectors for getMotionValue over a 7-byte motion record; CODE_6 selects the fourth
	 * 10-bit field there.
	 */
	public static final byte MOTION_DY = 5;
	public static final byte MOTION_DX_MIRRORED = 4;
	public static final byte MOTION_DX = 3;
	public static final byte MOTION_DURATION = 2;
	public static final byte MOTION_FLIP = 1;
	public static final byte MOTION_FRAME = 0;
	public static final byte ALIGN_0 = 0;
	public static final byte ALIGN_1 = 1;
	public static final byte ALIGN_2 = 2;
	public static final byte ALIGN_3 = 3;
	public static final byte ALIGN_4 = 4;
	public static final byte ALIGN_5 = 5;
	public static final byte ALIGN_6 = 6;
	static Random random = new Random();

	/**
	 * Returns null when the resource is absent, so callers must check before reading.
	 */
	public static DataInputStream openResource(String path) {
		InputStream stream = ImageCache.class.getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		return new DataInputStream(stream);
	}

	/**
	 * Maps a colour key character, as produced by parseCharPieces, to a 0xRRGGBB colour; any
	 * character not listed, including lowercase ones, gives the default at the end.
	 */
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

	/**
	 * Splits a packed id back into group and index; see GROUP_SIZE.
	 */
	private static Image getImageById(int id) {
		return getImage(id / GROUP_SIZE, id % GROUP_SIZE);
	}

	/**
	 * Throws when the image is not loaded, since getImage then returns null.
	 */
	public static int getImageWidth(int id) {
		return getImage(id / GROUP_SIZE, id % GROUP_SIZE).getWidth();
	}

	public static Image getImage(int group, int id) {
		// A group that was never loaded, or was cleared, yields null; an index beyond the group
		// array is not checked here and throws.
		if ((images[group] == null) || (images[group][id] == null)) {
			return null;
		}
		return images[group][id];
	}

	/**
	 * Negative angles are lifted by whole turns and then reduced mod 360, so sin(-90) reads entry
	 * 270 and sin(450) reads entry 90.
	 */
	public static short sin(int deg) {
		while (deg < 0) {
			deg += 360;
		}
		return sineTable[deg % 360];
	}

	public static short cos(int deg) {
		// Shifts by a quarter turn; cos(300) becomes sin(390), which sin reduces to entry 30.
		return sin(90 + deg);
	}

	/**
	 * Draws one frame: the first four bytes of frames[frame] are the frame size read by
	 * toShortPair, then each 5-byte entry holds clip index, x, y, mirrored x and flip code.
	 * Mirroring picks the mirrored x and toggles the low flip bit, turning code 0 into 1 and 2
	 * into 3, which drawImageRegion maps to the mirrored transforms. Offsets and clip values are
	 * read unsigned, 0..255.
	 */
	private static void drawPieceTable(Graphics g, int imgId, byte[][] frames,
			byte[][] clips, int x, int y, int frame, boolean mirror) {
		byte[] pieces = frames[frame];
		for (int i = 4; i < pieces.length; i += 5) {
			drawImageRegion(g,
					imgId,
					x + toUnsigned(pieces[i + (mirror ? 3 : 1)]),
					y + toUnsigned(pieces[i + 2]),
					toUnsigned(clips[pieces[i]][0]),
					toUnsigned(clips[pieces[i]][1]),
					toUnsigned(clips[pieces[i]][2]),
					toUnsigned(clips[pieces[i]][3]),
					ANCHOR_TOP_LEFT, mirror ? (pieces[i + 4] ^ 1) : pieces[i + 4]);
		}
	}

	/**
	 * Loads a single image by numeric index through loadImageNames, which skips it when already
	 * present.
	 */
	public static boolean loadImageIndex(int dir, int id) {
		return loadImageNames(dir, new String[] { id + "" });
	}

	public static boolean loadImageIndices(int dir, int[] ids) {
		String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			names[i] = ids[i] + "";
		return loadImageNames(dir, names);
	}

	/**
	 * Names must be decimal integers, because each is parsed to check whether images[dir] already
	 * holds it; the missing ones are deduplicated and handed to loadImageGroupNamed. Returns true
	 * at once when nothing is missing, otherwise whatever the archive load returns.
	 */
	public static boolean loadImageNames(int dir, String[] names) {
		Vector missing = new Vector();
		for (int i = 0; i < names.length; i++) {
			if (getImage(dir, Integer.parseInt(names[i])) == null) {
				if (!missing.contains(names[i])) {
					missing.addElement(names[i]);
				}
				System.out.println("load image >> " + dirNames[dir] + " : "
						+ names[i]);
			}
		}

		if (missing.size() < 1) {
			return true;
		}

		String[] toLoad = new String[missing.size()];
		missing.copyInto(toLoad);
		return loadImageGroupNamed(dir, toLoad);
	}

	/**
	 * Reads every image in the group's archive in order. After readHeader, subFileOffsets holds
	 * each sub-file's end offset within the data, so sub-file j spans from the previous end (0 for
	 * the first) to its own; offsets {120, 300} mean reads of 120 then 180 bytes. The group array
	 * is allocated only when absent, so reloading fills the existing array. Any exception is
	 * printed and loading stops at that image.
	 */
	public static void loadImageGroup(int dir) {
		System.out.println("dir  " + dir);
		DataInputStream in = openResource("/images/" + dirNames[dir]
				+ ".pak");
		try {
			GameDataLoader.readHeader(in);
			if (images[dir] == null) {
				int maxId = GameDataLoader.maxIndex(GameDataLoader.subFileNames);
				images[dir] = new Image[maxId];
			}

			int start = 0;
			int length = 0;
			byte[] bytes = null;
			for (int j = 0; j < GameDataLoader.subFileNames.length; j++) {
				start = j == 0 ? 0 : GameDataLoader.subFileOffsets[j - 1];
				length = GameDataLoader.subFileOffsets[j] - start;
				bytes = new byte[length];
				in.readFully(bytes);

				Image img = Image.createImage(bytes, 0, length);
				int id = Integer.parseInt(GameDataLoader.subFileNames[j]);
				images[dir][id] = img;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads only the sub-files whose names match names. Reading only moves forward: skipBytes goes
	 * from the end of the last read (position) to the next start, so the matched indices must come
	 * in ascending archive order. Returns false when the archive is missing or nothing matches,
	 * and true otherwise, including after a printed exception.
	 */
	public static boolean loadImageGroupNamed(int dir, String[] names) {
		DataInputStream in = openResource("/images/" + dirNames[dir]
				+ ".pak");
		if (in == null) {
			return false;
		}
		int j = 0;
		try {
			GameDataLoader.readHeader(in);
			if (images[dir] == null) {
				int maxId = GameDataLoader.maxIndex(GameDataLoader.subFileNames);
				images[dir] = new Image[maxId];
			}
			int[] indices = GameDataLoader.matchIndices(
					GameDataLoader.subFileNames, names);
			if (indices.length == 0) {
				in.close();
				return false;
			}
			int position = 0;
			int start = 0;
			int index = 0;
			int length = 0;
			byte[] bytes = null;
			for (j = 0; j < indices.length; j++) {
				index = indices[j];
				start = index == 0 ? 0
						: GameDataLoader.subFileOffsets[index - 1];
				length = GameDataLoader.subFileOffsets[index]
						- start;
				bytes = new byte[length];
				// Example: after a sub-file ending at 300, a next one starting at 450 skips 150
				// bytes.
				in.skipBytes(start - position);
				in.readFully(bytes);
				Image img = Image.createImage(bytes, 0, bytes.length);
				int id = Integer
						.parseInt(GameDataLoader.subFileNames[index]);
				images[dir][id] = img;
				position = GameDataLoader.subFileOffsets[index];
			}
			in.close();
		} catch (Exception e) {
			System.out.println("dirNames[dir]:: " + dirNames[dir]);
			System.out.println("names:: " + names[j]);
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Loads a standalone image by resource path; any failure returns null instead of throwing.
	 */
	public static Image createImageFromPath(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only drops the reference; a later load of that index reads it again from the archive.
	 */
	public static void removeImage(int dir, int id) {
		if (dir < images.length && id < images[dir].length) {
			images[dir][id] = null;
		} else {
			System.out.println("removeImage error!");
		}
	}

	/**
	 * Group 10 (IMG_SPRITE) keeps the images whose index appears in Player.getStartFrames() and
	 * drops the rest; every other group loses its whole array, which the next load reallocates.
	 * Example: start frames {0, 4} keep indices 0 and 4 only.
	 */
	public static void clearGroup(int dir) {
		if (dir == 10) {
			if (images[dir] == null) {
				return;
			}

			byte[] startFrames = Player.getStartFrames();
			for (int id = 0; id < images[dir].length; id++) {
				int k = 0;
				// Linear search; k reaches startFrames.length only when id is not a start frame.
				while (k < startFrames.length && id != startFrames[k]) {
					k++;
				}
				if (k == startFrames.length) {
					images[dir][id] = null;
				}
			}
		} else {
			images[dir] = null;
		}
	}

	/**
	 * Also drops the tile-set slots, so loadTileImages must run again before tiles are drawn.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/**
	 * The clip applies to every effect drawn after it in layer order until another clip effect,
	 * since flushEffects does not restore the clip.
	 */
	public static void addClipEffect(int x, int y, int width, int height,
			int priority) {
		addEffect(CLIP_TYPE, x, y, 0, 0, width, height, priority, 0, ANCHOR_TOP_LEFT,
				0, null);
	}

	// -------------------------- Text rendering APIs --------------------------

	public static String[] buildCharTextLines(String head, String body,
			int lineLen) {
		if (head == null || body == null) {
			return new String[0];
		}
		int headLen = head.length();
		// Pads head with spaces to a multiple of lineLen so body starts on a fresh wrapped line: a
		// head of 5 with lineLen 8 gets (8 - 5) % 8 = 3 spaces, while a head of 16 gets (8 - 0) %
		// 8 = 0.
		for (int i = 0; i < (lineLen - headLen % lineLen) % lineLen; i++) {
			head += " ";
		}
		return MainCanvas.wrapText(head + body, lineLen);
	}

	public static void addText(String text, int x, int y, byte anchor,
			int color, int priority) {
		// The String stays referenced in effectText until drawEffect draws it and clears the slot.
		addEffect(EFFECT_TEXT, x, y, 0, 0, 0, 0, priority, color, anchor, 0, text);
	}

	public static void addCharPieces(char[][] table, int x, int y,
			int charW, int charH, int charsPerRow, byte anchor, int priority) {
		// The table is kept by reference and must stay unchanged until the effect is flushed. The
		// whole first row, table[0].length characters, is drawn, and charsPerRow goes into the
		// byte flag and is later a divisor, so it must stay within 1..127.
		int tableId = addCharPieceTable(table);
		addEffect(EFFECT_CHAR_PIECES, x, y, 0, table[0].length, charW, charH,
				priority, tableId, anchor, charsPerRow, null);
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
	 * @param first
	 *            Index of the first character drawn.
	 * @param end
	 *            Index one past the last character drawn.
	 * @param charsPerRow
	 *            Maximum characters per row before wrapping.
	 * @param anchor
	 *            Alignment mode (drawText alignment code).
	 * @param priority
	 *            Effect layer.
	 */
	public static void addCharPiecesSpaced(char[][] table, int x, int y,
			int charW, int charH, int first, int end, int charsPerRow,
			byte anchor, int priority) {
		// Same effect as addCharPieces, but first and end choose a sub-range; rows and columns
		// count from first, so the range starts at the base position.
		int tableId = addCharPieceTable(table);
		addEffect(EFFECT_CHAR_PIECES, x, y, first, end, charW, charH,
				priority, tableId, anchor, charsPerRow, null);
	}

	public static void addCharsOutlined(char[][] table, int x, int y,
			int charW, int charH, int charsPerRow, byte anchor, int priority) {
		// Same layout as addCharPieces, but the outline is drawn in a fixed colour set in
		// drawEffect instead of black.
		int tableId = addCharPieceTable(table);
		addEffect(EFFECT_CHARS_OUTLINED, x, y, 0, table[0].length, charW, charH,
				priority, tableId, anchor, charsPerRow, null);
	}

	public static void addCharsPlain(char[][] table, int x, int y,
			int charW, int charH, int charsPerRow, byte anchor, int priority) {
		// Same layout as addCharPieces, with each glyph drawn once in its key colour and no
		// outline.
		int tableId = addCharPieceTable(table);
		addEffect(EFFECT_CHARS_PLAIN, x, y, 0, table[0].length, charW, charH,
				priority, tableId, anchor, charsPerRow, null);
	}

	// -------------------------- Rect / shape helper APIs --------------------------

	public static void addRgbFill(int x, int y, int width, int height, int argb,
			int priority) {
		// The argb value keeps its alpha byte; drawEffect passes processAlpha true to drawRGB, so
		// a translucent fill blends with what is below.
		addEffect(EFFECT_RGB_FILL, x, y, 0, 0, width, height, priority, argb,
				ANCHOR_TOP_LEFT, 0, null);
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
		// The outline uses drawRect, which covers width+1 by height+1 pixels, so the fill at x+1
		// with width-1 covers exactly the inside: for width 10 the border spans x..x+10 and the
		// fill x+1..x+9.
		if (borderColor != -1) {
			addRect(x, y, width, height, false, ANCHOR_TOP_LEFT, borderColor, priority);
		}
		addRgbFill(x + 1, y + 1, width - 1, height - 1, fillColor, priority);
	}

	public static void addArc(int x, int y, int width, int height, int arcW,
			int arcH, boolean fill, byte anchor, int color, int priority) {
		if (isVisibleRect(x, y, width, height, anchor)) {
			// For arcs, arcW and arcH travel in the aux fields and reach Graphics.fillArc or
			// drawArc as start angle and arc angle in degrees.
			addEffect(EFFECT_ARC, x, y, arcW, arcH, width, height, priority,
					color, anchor, flagOf(fill), null);
		}
	}

	public static void addRoundRect(int x, int y, int width, int height,
			int arcW, int arcH, boolean fill, byte anchor, int color,
			int priority) {
		if (isVisibleRect(x, y, width, height, anchor)) {
			// Here arcW and arcH are the corner arc sizes given to fillRoundRect or drawRoundRect.
			addEffect(EFFECT_ROUND_RECT, x, y, arcW, arcH, width, height, priority,
					color, anchor, flagOf(fill), null);
		}
	}

	public static void addMarkerEffect(int x, int y, int width, int height,
			byte anchor, int color, int priority) {
		if (isVisibleRect(x, y, width, height, anchor)) {
			addEffect(EFFECT_MARKER, x, y, 0, 0, width, height, priority, color,
					anchor, 0, null);
		}
	}

	public static void addRect(int x, int y, int width, int height, boolean fill,
			byte anchor, int color, int priority) {
		if (isVisibleRect(x, y, width, height, anchor)) {
			addEffect(EFFECT_RECT, x, y, 0, 0, width, height, priority, color,
					anchor, flagOf(fill), null);
		}
	}

	// -------------------------- Sprite / tile effect APIs --------------------------

	/**
	 * Enqueues a number drawn digit by digit from a strip of digit images.
	 *
	 * @param number
	 *            Number to draw.
	 * @param dir
	 *            Image group of the digit strip (multiplied by GROUP_SIZE).
	 * @param subIdx
	 *            Image index of the digit strip within its group.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param cells
	 *            Number of digit cells in the strip image.
	 * @param gap
	 *            Gap between digits.
	 * @param anchor
	 *            Anchor mode of the digits.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addNumberEffect(int number, int dir, int subIdx,
			int x, int y, int cells, int gap, byte anchor, int priority) {
		// drawEffect reads gap from the width field and the cell count from the height field and
		// passes them on to drawDigits.
		int imgId = dir * GROUP_SIZE + subIdx;
		addEffect(EFFECT_DIGITS, x, y, imgId, 0, gap, cells, priority,
				number, anchor, 0, null);
	}

	/**
	 * Enqueues a panel frame drawn from a border tile image.
	 *
	 * @param dir
	 *            Sheet group index (multiplied by GROUP_SIZE).
	 * @param subIdx
	 *            Tile index within the group.
	 * @param x
	 *            Frame origin x.
	 * @param y
	 *            Frame origin y.
	 * @param width
	 *            Frame width.
	 * @param height
	 *            Frame height.
	 * @param fill
	 *            If @c true the inside is filled with the tile's top-left
	 *            pixel color.
	 */
	public static void addTiledEffect(int dir, int subIdx, int x, int y,
			int width, int height, boolean fill, int priority) {
		int imgId = dir * GROUP_SIZE + subIdx;
		// The panel image id rides in effectValue; the fill request is stored as FILL_FLAG or -1.
		addEffect(EFFECT_PANEL, x, y, 0, 0, width, height, priority, imgId,
				ANCHOR_TOP_LEFT, flagOf(fill), null);
	}

	// -------------------------- Piece-table effect APIs --------------------------

	/**
	 * Enqueues a piece-table compositing effect (effect type 8).
	 * Draws region images described by two byte-array piece tables.
	 *
	 * @param dir
	 *            Sprite group index (multiplied by GROUP_SIZE).
	 * @param subIdx
	 *            Sprite index within the group.
	 * @param frames
	 *            Frames: a 4-byte size header followed by 5-byte piece entries.
	 * @param clips
	 *            Source regions (x, y, width, height) used by the pieces.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param frame
	 *            Frame index in @c frames.
	 * @param mirror
	 *            Pass @c true to draw the frame mirrored horizontally.
	 * @param anchor
	 *            Anchor of the frame.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addPieceEffect(int dir, int subIdx,
			byte[][] frames, byte[][] clips, int x, int y, int frame,
			boolean mirror, byte anchor, int priority) {
		// Both arrays are kept by reference until flushEffects, so they must not change before the
		// frame is drawn; each call adds new ids even for an array already queued.
		int framesId = addPieceTable(frames);
		int clipsId = addPieceTable(clips);
		addEffect(EFFECT_PIECES, x, y, framesId, clipsId, frame, 0, priority,
				dir * GROUP_SIZE + subIdx, anchor, mirror ? 1 : 0, null);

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
		// Unlike addBorderedRect, the inside is a plain fillRect, so the fill colour carries no
		// alpha.
		ImageCache.addRect(x, y, width, height, false, ImageCache.ANCHOR_TOP_LEFT,
				color1, priority);
		ImageCache.addRect(x + 1, y + 1, width - 1, height - 1, true,
				ImageCache.ANCHOR_TOP_LEFT, color2, priority);
	}

	/**
	 * Enqueues an outlined string (effect type 9).
	 *
	 * @param text
	 *            String to draw.
	 * @param x
	 *            Draw x.
	 * @param y
	 *            Draw y.
	 * @param anchor
	 *            Alignment mode.
	 * @param outlineColor
	 *            Outline color.
	 * @param color
	 *            Text color.
	 * @param priority
	 *            Effect layer.
	 */
	public static void addStringEffect(String text, int x, int y, byte anchor,
			int outlineColor, int color, int priority) {
		// The int colour does not fit one short field, so it is split into two 16-bit halves: for
		// 0x00FF8800, high is 0x00FF and low is 0x8800, which is stored as a negative short and
		// restored in drawEffect by masking with 0xFFFF.
		int high = (outlineColor >> 16) & 0xFFFF;
		int low = outlineColor & 0xFFFF;
		addEffect(EFFECT_OUTLINED_TEXT, x, y, high, low, 0, 0, priority, color, anchor, 0, text);
	}

	public static void addImage(int dir, int subIdx, int x, int y, byte anchor,
			byte flip, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		// The image must already be loaded: its full size is read here both for the visibility
		// check and to draw the whole image as one region.
		int w = getImageById(id).getWidth();

		int h = getImageById(id).getHeight();

		if (isVisibleRect(x, y, w, h, anchor)) {

			addEffect(EFFECT_IMAGE, x, y, 0, 0, w, h, priority, id, anchor, flip,
					null);
		}
	}

	public static void addImageRegion(int dir, int subIdx, int x, int y,
			int regionX, int regionY, int width, int height, byte anchor,
			byte flip, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		if (isVisibleRect(x, y, width, height, anchor)) {
			addEffect(EFFECT_IMAGE, x, y, regionX, regionY, width, height, priority, id,
					anchor, flip, null);
		}
	}

	public static void addImageFromBytes(int dir, int subIdx, int x, int y,
			byte[] region, byte anchor, byte flip, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		// Region bytes are read unsigned, so a stored byte of -56 stands for 200.
		int rX = toUnsigned(region[0]);
		int rY = toUnsigned(region[1]);
		int w = toUnsigned(region[2]);
		int h = toUnsigned(region[3]);
		if (isVisibleRect(x, y, w, h, anchor)) {
			addEffect(EFFECT_IMAGE, x, y, rX, rY, w, h, priority, id, anchor, flip,
					null);
		}
	}

	public static void addImageFromShorts(int dir, int subIdx, int x, int y,
			short[] region, byte anchor, byte flip, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int rX = region[0];
		int rY = region[1];
		int w = region[2];
		int h = region[3];
		if (isVisibleRect(x, y, w, h, anchor)) {
			addEffect(EFFECT_IMAGE, x, y, rX, rY, w, h, priority, id, anchor, flip,
					null);
		}
	}

	public static void addImageFromInts(int dir, int subIdx, int x, int y,
			int[] region, byte anchor, byte flip, int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int rX = region[0];
		int rY = region[1];
		int w = region[2];
		int h = region[3];
		if (isVisibleRect(x, y, w, h, anchor)) {
			addEffect(EFFECT_IMAGE, x, y, rX, rY, w, h, priority, id, anchor, flip,
					null);
		}
	}

	public static void addImageTiles(int dir, int subIdx, int x, int y,
			int cols, int rows, int col, int row, byte anchor, byte flip,
			int priority) {
		int id = dir * GROUP_SIZE + subIdx;
		int imageW = getImageById(id).getWidth();
		int imageH = getImageById(id).getHeight();
		// Splits the image into an equal grid: for a 120x40 image with 4 columns and 1 row, tile
		// (2, 0) is the 30x40 region starting at x 60.
		int tileW = imageW / cols;
		int tileH = imageH / rows;
		int startX = tileW * col;
		int startY = tileH * row;
		if (isVisibleRect(x, y, tileW, tileH, anchor)) {
			addEffect(EFFECT_IMAGE, x, y, startX, startY, tileW, tileH, priority, id,
					anchor, flip, null);
		}
	}

	/**
	 * Each digit is one column of a digit strip at x = digit * digitW, drawn bottom-left anchored.
	 * Its vertical offset comes from shakeOffsets at wave minus speed times the digit's distance
	 * from the leading digit, clamped to 0..8. For 407 with speed 2 and wave 5 the digits use
	 * steps 5, 3 and 1, so the leading digit moves first.
	 */
	public static void addWaveNumber(int number, int dir, int subIdx, int startX,
			int startY, int digitW, int digitH, int gap,
			int speed, int priority, int wave) {
		int rest = number;
		int offsetX = 0;
		int place = digitCount(rest) - 1;
		int highest = digitCount(rest) - 1;
		while (place >= 0) {
			int offsetY = shakeOffsets[Math.min(
					Math.max(wave - ((highest - place) * speed), 0),
					shakeOffsets.length - 1)];
			// powInt(10, place) peels off the leading digit: 407 / 100 = 4, then rest becomes 407
			// % 100 = 7 and 7 / 10 = 0.
			int digit = rest / powInt(10, place);
			ImageCache.addImageRegion(dir, subIdx, startX + offsetX, startY + offsetY,
					digit * digitW, 0, digitW, digitH, ImageCache.ANCHOR_BOTTOM_LEFT,
					(byte) 0, priority);
			rest %= powInt(10, place);
			place--;
			offsetX += digitW + gap;
		}
		wave++;
	}

	public static void drawImageRegion(Graphics g, int id, int x, int y,
			int regionX, int regionY, int width, int height, byte anchor,
			int flip) {
		// Draws nothing when the image is not loaded, the size is not positive or the region
		// starts at a negative offset.
		Image image = getImageById(id);
		if (image == null) {
			return;
		}

		// Flip codes other than 1, 2 and 3 keep TRANS_NONE.
		int transform = Sprite.TRANS_NONE;

		// map the flip code to a Sprite transform value
		switch (flip) {
		case 1:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform = Sprite.TRANS_ROT180;
			break;
		}
		if (width <= 0 || height <= 0 || regionX < 0 || regionY < 0) {
			return;
		}
		// A region running past the image is cut back to its edge: regionX 90 with width 20 on a
		// 100-pixel-wide image draws 10 pixels.
		if ((regionX + width) > image.getWidth()) {
			width = image.getWidth() - regionX;
		}
		if ((regionY + height) > image.getHeight()) {
			height = image.getHeight() - regionY;
		}
		g.drawRegion(image, regionX, regionY, width, height, transform, x, y,
				graphicsAnchors[anchor]);
	}

	public static void drawText(Graphics g, String text, int x, int y,
			byte anchor, int color) {

		// Graphics.drawString does not accept VCENTER, so vertically centred anchors become bottom
		// anchors half a font height lower; with fontHeight 16, a centred y of 100 becomes a
		// bottom edge at 108.
		switch (anchor) {
		case ANCHOR_VCENTER_LEFT:
			y += MainCanvas.fontHeight / 2;
			anchor = ANCHOR_BOTTOM_LEFT;
			break;
		case ANCHOR_CENTER:
			y += MainCanvas.fontHeight / 2;
			anchor = ANCHOR_BOTTOM_HCENTER;
			break;
		case ANCHOR_VCENTER_RIGHT:
			y += MainCanvas.fontHeight / 2;
			anchor = ANCHOR_BOTTOM_RIGHT;
			break;
		default:
			break;
		}
		g.setColor(color);
		g.drawString(text, x, y, graphicsAnchors[anchor]);
	}

	public static final boolean isVisibleRect(int x, int y, int w, int h,
			byte anchor) {
		// Only the bottom-left and top-left anchors are tested against the scroll position; every
		// other anchor counts as visible.
		switch (anchor) {
		case ANCHOR_BOTTOM_LEFT:
			if (x - TileMapView.scrollX > -w && x - TileMapView.scrollX < 240
					|| y - TileMapView.scrollY <= 0
					|| y - TileMapView.scrollY >= 320 + h) {

				return true;
			}
			return false;
		case ANCHOR_TOP_LEFT:
			if (x - TileMapView.scrollX > -w && x - TileMapView.scrollX < 240
					|| y - TileMapView.scrollY <= -h
					|| y - TileMapView.scrollY >= 320) {

				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Records the slot just written in the draw order and advances the ring head; after slot 399
	 * the head returns to 0, so slots are reused across frames while effectCount restarts at 0 in
	 * flushEffects.
	 */
	private static void advanceEffectSlot() {
		effectOrder[effectCount++] = (short) effectHead;
		if (++effectHead == MAX_EFFECTS) {
			effectHead = 0;
		}
	}

	/**
	 * Returns the new table's position, which serves as its id until flushEffects empties the
	 * vector.
	 */
	private static int addPieceTable(byte[][] table) {
		pieceTables.addElement(table);
		return pieceTables.size() - 1;
	}

	/**
	 * Character tables share the vector and id space with byte tables; drawEffect casts by effect
	 * type.
	 */
	private static int addCharPieceTable(char[][] table) {
		pieceTables.addElement(table);
		return pieceTables.size() - 1;
	}

	/**
	 * Writes every field of the head slot, including a null text, so nothing from the slot's
	 * earlier use carries into the new effect.
	 */
	private static void addEffect(byte type, int x, int y, int aux0, int aux1,
			int w, int h, int priority, int value, byte anchor, int flag,
			String text) {
		effectType[effectHead] = type;
		effectX[effectHead] = (short) x;
		effectY[effectHead] = (short) y;
		effectP1[effectHead] = (short) aux0;
		effectP2[effectHead] = (short) aux1;
		effectW[effectHead] = (short) w;
		effectH[effectHead] = (short) h;
		effectLayer[effectHead] = (short) priority;
		effectValue[effectHead] = value;
		effectAnchor[effectHead] = anchor;
		effectFlag[effectHead] = (byte) flag;
		effectText[effectHead] = text;
		advanceEffectSlot();
	}

	public static void drawEffect(Graphics g, int slot) {
		// Effects are stored in world coordinates and shifted by the current TileMapView scroll
		// here, so they follow the map.
		int x = effectX[slot] - TileMapView.scrollX;
		int y = effectY[slot] - TileMapView.scrollY;
		switch (effectType[slot]) {
		case EFFECT_ROUND_RECT:
			int top = y;
			int arcW = effectP1[slot];
			int arcH = effectP2[slot];
			int width = effectW[slot];
			int height = effectH[slot];
			// Only bottom-left moves the rectangle up by its height; every other anchor is drawn
			// as top-left.
			if (effectAnchor[slot] == ANCHOR_BOTTOM_LEFT) {
				top = y - height;
			}
			g.setColor(effectValue[slot]);
			if (effectFlag[slot] == FILL_FLAG) {
				g.fillRoundRect(x, top, width, height, arcW, arcH);
			} else {
				g.drawRoundRect(x, top, width, height, arcW, arcH);
			}
			break;

		case EFFECT_RECT:
			top = y;
			width = effectW[slot];
			height = effectH[slot];
			if (effectAnchor[slot] == ANCHOR_BOTTOM_LEFT) {
				top = y - height;
			}
			g.setColor(effectValue[slot]);
			if (effectFlag[slot] == FILL_FLAG) {
				g.fillRect(x, top, width, height);
			} else {
				g.drawRect(x, top, width, height);
			}
			break;

		case EFFECT_ARC:
			top = y;
			arcW = effectP1[slot];
			arcH = effectP2[slot];
			width = effectW[slot];
			height = effectH[slot];
			// Arcs treat every anchor other than top-left as bottom-based.
			if (effectAnchor[slot] != ANCHOR_TOP_LEFT) {
				top = y - height;
			}
			g.setColor(effectValue[slot]);
			if (effectFlag[slot] == FILL_FLAG) {
				g.fillArc(x, top, width, height, arcW, arcH);
			} else {
				g.drawArc(x, top, width, height, arcW, arcH);
			}
			break;

		case EFFECT_TEXT:
			drawText(g, effectText[slot], x, y, effectAnchor[slot],
					effectValue[slot]);
			// Releases the String once drawn, since the ring reuses the slot later.
			effectText[slot] = null;
			break;

		case EFFECT_IMAGE:
			drawImageRegion(g, effectValue[slot], x, y, effectP1[slot],
					effectP2[slot], effectW[slot], effectH[slot],
					effectAnchor[slot], effectFlag[slot]);
			break;

		case EFFECT_DIGITS:
			drawDigits(g, effectValue[slot], effectP1[slot], x,
					y, effectW[slot], effectH[slot],
					effectAnchor[slot]);
			break;

		case EFFECT_PANEL:
			drawPanelFrame(g, effectValue[slot], x, y, effectW[slot],
					effectH[slot], effectFlag[slot] == FILL_FLAG);
			break;

		case EFFECT_PIECES:
			// These ids into pieceTables come from addPieceEffect in the same frame.
			byte[][] frames = (byte[][]) pieceTables.elementAt(effectP1[slot]);
			byte[][] clips = (byte[][]) pieceTables.elementAt(effectP2[slot]);
			short frame = effectW[slot];
			boolean mirror = effectFlag[slot] == 1;
			int offsetX = 0;
			int offsetY = 0;
			// The frame header gives width and height, used to turn the anchor into a top-left
			// origin: bottom-right moves the origin left by the width and up by the height.
			// Anchors not listed, including the horizontally centred ones, get no shift.
			short[] size = toShortPair(frames[frame]);
			switch (effectAnchor[slot]) {
			case ANCHOR_VCENTER_LEFT:
				offsetY = size[1] / 2;
				break;
			case ANCHOR_BOTTOM_LEFT:
				offsetY = size[1];
				break;
			case ANCHOR_TOP_RIGHT:
				offsetX = size[0];
				break;
			case ANCHOR_VCENTER_RIGHT:
				offsetX = size[0];
				offsetY = size[1] / 2;
				break;
			case ANCHOR_BOTTOM_RIGHT:
				offsetX = size[0];
				offsetY = size[1];
				break;
			}
			drawPieceTable(g, effectValue[slot], frames, clips, x - offsetX, y
					- offsetY, frame, mirror);
			break;

		case EFFECT_OUTLINED_TEXT:
			// Rebuilds the outline colour split by addStringEffect: the high half shifted up,
			// or-ed with the low half masked to 16 bits. The outline is the text drawn one pixel
			// left, right, up and down, then the main colour on top.
			int color = effectP1[slot] << 16 | effectP2[slot] & 0xFFFF;
			drawText(g, effectText[slot], x - 1, y,
					effectAnchor[slot], color);
			drawText(g, effectText[slot], x + 1, y,
					effectAnchor[slot], color);
			drawText(g, effectText[slot], x, y - 1,
					effectAnchor[slot], color);
			drawText(g, effectText[slot], x, y + 1,
					effectAnchor[slot], color);
			drawText(g, effectText[slot], x, y,
					effectAnchor[slot], effectValue[slot]);
			effectText[slot] = null;
			break;

		case EFFECT_CHAR_PIECES:
			char[][] chars = (char[][]) pieceTables.elementAt(effectValue[slot]);
			int anchor = graphicsAnchors[effectAnchor[slot]];
			int charW = effectW[slot];
			int charH = effectH[slot];
			int first = effectP1[slot];
			int end = effectP2[slot];
			int perRow = effectFlag[slot];
			// Width of a full row, used only for centring: charW per character for up to perRow
			// characters, minus charW plus lineHeight for the last cell. With charW 12, 20
			// characters, perRow 10 and lineHeight 10 the row is 120 - 2 = 118, so left moves back
			// 59.
			int rowWidth = charW
					* Math.min(chars[0].length, perRow)
					- (charW - MainCanvas.lineHeight);
			int left = x;
			if (hasBit(anchor, Graphics.HCENTER)) {
				left -= rowWidth / 2;
			}
			// Character i sits in column (i - first) % perRow and row (i - first) / perRow; with
			// perRow 10 and first 0, i = 13 lands in column 3 of the second row.
			for (int i = first; i < end; i++) {
				// A one-pixel black copy in each of four directions forms the outline before the
				// coloured glyph is drawn over it.
				byte[][] offset = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
				g.setColor(0);
				for (int j = 0; j < offset.length; j++) {
					g.drawChar(chars[0][i], left + (i - first) % perRow
							* charW + offset[j][0], y + (i - first) / perRow
							* charH + offset[j][1], Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(colorOf(chars[1][i]));
				g.drawChar(chars[0][i], left + (i - first) % perRow * charW, y
						+ (i - first) / perRow * charH, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case EFFECT_RGB_FILL:
			// MIDP's drawRGB clips, MicroEmulator's throws outside the image: draw the part inside the clip
			int rgbX = Math.max(x, g.getClipX()), rgbY = Math.max(y, g.getClipY());
			int rgbW = Math.min(x + effectW[slot], g.getClipX() + g.getClipWidth()) - rgbX;
			int rgbH = Math.min(y + effectH[slot], g.getClipY() + g.getClipHeight()) - rgbY;
			if (rgbW <= 0 || rgbH <= 0) {
				break;
			}
			// drawRGB with scan length 0 reads the same row for every line, so one row of rgbW
			// pixels fills all rgbH rows.
			int[] line = new int[rgbW];
			for (int i = 0; i < line.length; i++) {
				line[i] = effectValue[slot];
			}
			g.drawRGB(line, 0, 0, rgbX, rgbY, rgbW, rgbH, true);
			break;

		case EFFECT_CHARS_OUTLINED:
			char[][] outlinedChars = (char[][]) pieceTables.elementAt(effectValue[slot]);
			int outlinedAnchor = graphicsAnchors[effectAnchor[slot]];
			int outlinedCharW = effectW[slot];
			int outlinedCharH = effectH[slot];
			int outlinedFirst = effectP1[slot];
			int outlinedEnd = effectP2[slot];
			int outlinedPerRow = effectFlag[slot];
			int outlinedRowWidth = outlinedCharW
					* Math.min(outlinedChars[0].length, outlinedPerRow)
					- (outlinedCharW - MainCanvas.lineHeight);
			int outlinedLeft = x;
			if (hasBit(outlinedAnchor, Graphics.HCENTER)) {
				outlinedLeft -= outlinedRowWidth / 2;
			}
			for (int i = outlinedFirst; i < outlinedEnd; i++) {
				// offset
				g.setColor(0x8D4900);
				// Same four-direction outline and column and row rule as EFFECT_CHAR_PIECES, but
				// in a fixed colour.
				g.drawChar(outlinedChars[0][i],
						outlinedLeft + (i - outlinedFirst) % outlinedPerRow * outlinedCharW + 1, y
								+ (i - outlinedFirst) / outlinedPerRow * outlinedCharH, Graphics.TOP | Graphics.LEFT);
				g.drawChar(outlinedChars[0][i],
						outlinedLeft + (i - outlinedFirst) % outlinedPerRow * outlinedCharW - 1, y
								+ (i - outlinedFirst) / outlinedPerRow * outlinedCharH, Graphics.TOP | Graphics.LEFT);
				g.drawChar(outlinedChars[0][i], outlinedLeft + (i - outlinedFirst) % outlinedPerRow
						* outlinedCharW, y + (i - outlinedFirst) / outlinedPerRow * outlinedCharH + 1,
						Graphics.TOP | Graphics.LEFT);
				g.drawChar(outlinedChars[0][i], outlinedLeft + (i - outlinedFirst) % outlinedPerRow
						* outlinedCharW, y + (i - outlinedFirst) / outlinedPerRow * outlinedCharH - 1,
						Graphics.TOP | Graphics.LEFT);
				// real
				g.setColor(colorOf(outlinedChars[1][i]));
				g.drawChar(outlinedChars[0][i], outlinedLeft + (i - outlinedFirst) % outlinedPerRow
						* outlinedCharW, y + (i - outlinedFirst) / outlinedPerRow * outlinedCharH, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case EFFECT_CHARS_PLAIN:
			char[][] plainChars = (char[][]) pieceTables.elementAt(effectValue[slot]);
			int plainAnchor = graphicsAnchors[effectAnchor[slot]];
			int plainCharW = effectW[slot];
			int plainCharH = effectH[slot];
			int plainFirst = effectP1[slot];
			int plainEnd = effectP2[slot];
			int plainPerRow = effectFlag[slot];
			int plainRowWidth = plainCharW
					* Math.min(plainChars[0].length, plainPerRow)
					- (plainCharW - MainCanvas.lineHeight);
			int plainLeft = x;
			if (hasBit(plainAnchor, Graphics.HCENTER)) {
				plainLeft -= plainRowWidth / 2;
			}
			for (int i = plainFirst; i < plainEnd; i++) {
				// No outline: each glyph is drawn once in the colour of its key.
				g.setColor(colorOf(plainChars[1][i]));
				g.drawChar(plainChars[0][i],
						plainLeft + (i - plainFirst) % plainPerRow * plainCharW, y
								+ (i - plainFirst) / plainPerRow * plainCharH, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case CLIP_TYPE:
			// The clip is set in screen coordinates and stays in force for the effects drawn after
			// it.
			g.setClip(x, y, effectW[slot], effectH[slot]);
			break;
		}
	}

	/**
	 * Tests one single-bit mask from 1 to 32 against data; any other mask, including a multi-bit
	 * one, returns false.
	 */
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

	/**
	 * Reads two big-endian unsigned 16-bit values from the first four bytes: {0, 40, 1, 4} gives
	 * 40 and 260.
	 */
	private static short[] toShortPair(byte[] bytes) {
		short[] pair = new short[2];
		pair[0] = (short) ((toUnsigned(bytes[0]) << 8 | toUnsigned(bytes[1])));
		pair[1] = (short) ((toUnsigned(bytes[2]) << 8 | toUnsigned(bytes[3])));
		return pair;
	}

	/**
	 * Integer arithmetic truncates toward zero: percentOf(37, 15) is 555 / 100 = 5.
	 */
	public static int percentOf(int value, int percent) {
		return value * percent / 100;
	}

	public static int valueAtLevel(int base, int step, int count) {
		return step * count + base;
	}

	/**
	 * Values below 0 give 0 and values above 100 give 100.
	 */
	public static byte clampPercent(int value) {
		return (byte) Math.max(0, Math.min(value, 100));
	}

	/**
	 * The do-while counts at least one digit, so 0 gives 1; a negative number also gives 1, since
	 * the first division leaves a value not above 0.
	 */
	public static int digitCount(int num) {
		int count = 0;
		do {
			num /= 10;
			count++;
		} while (num > 0);
		return count;
	}

	/**
	 * Splits number into up to ten decimal digits, least significant first: 305 gives {5, 0, 3}
	 * with count 3. Each cell of the strip is width / cells wide, and the digit value selects its
	 * column.
	 */
	private static void drawDigits(Graphics g, int number, int id, int x, int y,
			int gap, int cells, byte anchor) {
		int count = 0;
		int[] digits = new int[10];
		do {
			digits[count] = number % 10;
			number /= 10;
			count++;
		} while (number > 0);
		int cellW = getImageById(id).getWidth() / cells;
		int cellH = getImageById(id).getHeight();
		// Left anchors draw from the most significant digit rightwards. Centred anchors first move
		// x back by (cellW + gap) * (count - 1) / 2, half the span between the first and last cell
		// origins. Right anchors start from the least significant digit and move leftwards, so x
		// marks the rightmost digit.
		switch (anchor) {
		case ANCHOR_TOP_LEFT:
		case ANCHOR_VCENTER_LEFT:
		case ANCHOR_BOTTOM_LEFT:
			for (int i = count - 1; i >= 0; i--) {
				drawImageRegion(g, id, x, y, digits[i] * cellW, 0, cellW,
						cellH, anchor, 0);
				x += gap + cellW;
			}
			break;

		case ANCHOR_TOP_HCENTER:
		case ANCHOR_CENTER:
		case ANCHOR_BOTTOM_HCENTER:
			x -= (cellW + gap) * (count - 1) / 2;
			for (int i = count - 1; i >= 0; i--) {
				drawImageRegion(g, id, x, y, digits[i] * cellW, 0, cellW,
						cellH, anchor, 0);
				x += gap + cellW;
			}
			break;

		case ANCHOR_TOP_RIGHT:
		case ANCHOR_VCENTER_RIGHT:
		case ANCHOR_BOTTOM_RIGHT:
			for (int i = 0; i <= count - 1; i++) {
				drawImageRegion(g, id, x, y, digits[i] * cellW, 0, cellW,
						cellH, anchor, 0);
				x -= gap + cellW;
			}
			break;
		}
	}

	/**
	 * getRGB returns the pixel as 0xAARRGGBB.
	 */
	public static int getPixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/**
	 * The panel image is a strip of square tiles as tall as the image: the tile at x 0 is the
	 * corner, the one at x tile the horizontal edge and the one at x 2 * tile the vertical edge.
	 * Flip codes mirror and rotate them into each position.
	 */
	private static void drawPanelFrame(Graphics g, int id, int x, int y,
			int width, int height, boolean fill) {
		Image image = getImageById(id);
		if (fill) {
			g.setColor(getPixel(image, 0, 0));
			// The fill is inset 3 pixels on each side and uses the colour of the image's top-left
			// pixel.
			g.fillRect(x + 3, y + 3, width - 6, height - 6);
		}
		int tile = image.getHeight();
		// Edges fill the span between the corners: width 100 with 10-pixel tiles gives (100 - 10 -
		// 1) / 10 = 8 top tiles at x+10 to x+80, and the right corner sits at x+90.
		int across = (width - tile - 1) / tile;
		int down = (height - tile - 1) / tile;
		for (int i = 0; i < across; i++) {
			drawImageRegion(g, id, x + tile + i * tile, y, tile, 0,
					tile, tile, ANCHOR_TOP_LEFT, 0);
			drawImageRegion(g, id, x + tile + i * tile, y + height
					- tile, tile, 0, tile, tile, ANCHOR_TOP_LEFT, 2);
		}
		for (int i = 0; i < down; i++) {
			drawImageRegion(g, id, x, y + tile + i * tile, tile * 2, 0,
					tile, tile, ANCHOR_TOP_LEFT, 0);
			drawImageRegion(g, id, x + width - tile, y + tile + i
					* tile, tile * 2, 0, tile, tile, ANCHOR_TOP_LEFT,
					1);
		}
		drawImageRegion(g, id, x, y, 0, 0, tile, tile, ANCHOR_TOP_LEFT, 3);
		drawImageRegion(g, id, x + width - tile, y, 0, 0, tile, tile,
				ANCHOR_TOP_LEFT, 2);
		drawImageRegion(g, id, x, y + height - tile, 0, 0, tile, tile,
				ANCHOR_TOP_LEFT, 1);
		drawImageRegion(g, id, x + width - tile, y + height - tile, 0, 0,
				tile, tile, ANCHOR_TOP_LEFT, 0);
	}

	/**
	 * bits 0x0005 with pos 2 gives true; the shift sign-extends, so pos 15 tests the sign bit.
	 */
	public static boolean testBit(short bits, byte pos) {
		return (bits >> pos & 1) == 1;
	}

	/**
	 * Tile set i goes into images[groupCount + i], at the same index as its name in tiles[i].
	 * Names are deduplicated across all sets, so each distinct tile is read from /images/tile.pak
	 * once and assigned by assignTileImage to every set that uses it.
	 */
	static void loadTileImages(String[][] tiles) {
		Vector tileList = new Vector();
		for (int i = 0; i < tiles.length; i++) {
			int count = tiles[i].length;
			images[groupCount + i] = new Image[count];
			for (int j = 0; j < count; j++) {
				String tile = tiles[i][j];
				if (!tileList.contains(tile)) {
					tileList.addElement(tile);
				}
			}
		}

		String[] toLoad = new String[tileList.size()];
		tileList.copyInto(toLoad);
		DataInputStream in = openResource("/images/tile.pak");
		try {
			GameDataLoader.readHeader(in);
			int[] indices = GameDataLoader.matchIndices(
					GameDataLoader.subFileNames, toLoad);
			// As in loadImageGroupNamed, reading only moves forward from position, so the matched
			// indices must ascend.
			int position = 0;
			int start = 0;
			int index = 0;
			for (int i = 0; i < indices.length; i++) {
				index = indices[i];
				start = index == 0 ? 0
						: GameDataLoader.subFileOffsets[index - 1];
				int length = GameDataLoader.subFileOffsets[index]
						- start;
				byte[] bytes = new byte[length];
				in.skipBytes(start - position);
				in.readFully(bytes);
				Image img = Image.createImage(bytes, 0, bytes.length);
				assignTileImage(tiles, GameDataLoader.subFileNames[indices[i]],
						img);
				position = GameDataLoader.subFileOffsets[index];
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Within each set only the first entry with that name is filled, because of the break; a
	 * repeated name later in the same set stays null.
	 */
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

	/**
	 * -1 becomes 255 and -128 becomes 128; non-negative bytes are unchanged.
	 */
	public static int toUnsigned(byte value) {
		int result = value;
		if (value < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * randomRange(0, 99) yields one of 100 outcomes, so probability 30 succeeds for 30 of them;
	 * 100 or more always succeeds and 0 or less never does.
	 */
	public static boolean percentChance(int probability) {
		if (randomRange(0, 99) < probability) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the square root scaled by 100, found by Newton's iteration on num * 10000: 2 gives
	 * 141 and 25 gives 500. The loop stops once a step no longer decreases and keeps the last
	 * value. Inputs must stay below Long.MAX_VALUE / 10000 for the scaling to fit.
	 */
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

	/**
	 * Repeated multiplication; an exponent of 0 or less returns 1, and large results wrap around
	 * int.
	 */
	static int powInt(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}

	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		return ((ax < bx + bw) && (bx < ax + aw) && ((ay - ah) < (by - bh + bh)) && ((by - bh) < (ay - ah + ah)));
	}

	/**
	 * Decodes a packed motion record: byte 0 is an unsigned frame index; byte 1 holds a 2-bit flip
	 * code in its low bits and a 6-bit duration above them; bytes 2 to 6 form a 40-bit big-endian
	 * value split into four 10-bit fields, with MOTION_DX in the top bits.
	 */
	static int getMotionValue(byte[] data, int field) {
		int value;
		switch (field) {
		case MOTION_FRAME:
			value = toUnsigned(data[0]);
			break;

		case MOTION_FLIP:
			value = (data[1] & 0x03);
			break;

		case MOTION_DURATION:
			value = (data[1] >> 2) & 0x3f;
			break;

		case MOTION_DX:
		case MOTION_DX_MIRRORED:
		case MOTION_DY:
		case CODE_6:
			long bits = (long) toUnsigned(data[2]) << 32L
					| (long) toUnsigned(data[3]) << 24L
					| (long) toUnsigned(data[4]) << 16L
					| (long) toUnsigned(data[5]) << 8L
					| (long) toUnsigned(data[6]);
			// Field 3 shifts by 30, 4 by 20, 5 by 10 and 6 by 0. Each field is sign and magnitude,
			// bit 9 the sign and bits 0 to 8 the size, so 0x205 gives -5 and values range from
			// -511 to 511.
			int raw = (int) ((bits >> (30 - ((field - 3) * 10))) & 0x3ff);
			value = (raw & 0x200) == 0 ? (raw & 0x1ff) : -(raw & 0x1ff);
			break;

		default:
			System.out.println("getMotionValue error!");
			// An unknown field prints an error and returns Integer.MAX_VALUE, a value no valid
			// field can produce.
			return Integer.MAX_VALUE;
		}
		return value;
	}

	public static int randomUpTo(int upper) {
		return Math.abs(random.nextInt()) % (upper + 1);
	}

	/**
	 * Bounds are inclusive and may come in either order: randomRange(7, 3) picks from 3..7.
	 */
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

	/**
	 * Called once per frame after all effects are queued: effects are drawn in layer order, then
	 * the count and piece tables reset; effectHead keeps its place, so the ring continues from
	 * where it stopped.
	 */
	static void flushEffects(Graphics g) {
		sortEffects();
		for (int i = 0; i < effectCount; i++) {
			drawEffect(g, effectOrder[i]);
		}
		effectCount = 0;
		pieceTables.removeAllElements();
	}

	/**
	 * Insertion sort of effectOrder by effectLayer with a strict comparison, so effects of equal
	 * layer keep their queueing order and lower layers are drawn first, underneath higher ones.
	 */
	private static void sortEffects() {
		for (int i = 1; i < effectCount; i++) {
			if (effectLayer[effectOrder[i]] < effectLayer[effectOrder[i - 1]]) {
				short slot = effectOrder[i];
				int j = i - 1;
				do {
					effectOrder[j + 1] = effectOrder[j];
				} while (--j >= 0
						&& effectLayer[slot] < effectLayer[effectOrder[j]]);
				effectOrder[j + 1] = slot;
			}
		}
	}

	public static int limitValue(int value, int start, int space, int min,
			int max) {
		String text = value + "";
		int len = text.length();
		// Clamps start so a number of len digits, half of it taking (len + 1) / 2 * space pixels,
		// stays inside min..min+max: for 123 with space 6, off is 12, and with min 0 and max 100
		// start is kept within 12..88.
		int off = (len + 1) / 2 * space;
		System.out
				.println("Tools[limitNum] : format off value = " + off + "");
		return Math.min(Math.max(min + off, start), min + max - off);
	}

	public static String[] sliceArray(String[] arr, int start, int count) {
		if (arr == null) {
			return new String[0];
		}
		// count shrinks to what remains after start: 5 elements with start 3 and count 4 give 2.
		count = Math.min(arr.length - start, count);
		String[] newArr = new String[count];
		for (int i = 0; i < count; i++) {
			newArr[i] = arr[i + start];
		}
		return newArr;
	}

	/**
	 * Pads to the next multiple of lineLength: "abc" with 5 gets two spaces; a length already a
	 * multiple, including 0, is returned unchanged.
	 */
	public static String padRight(String s, int lineLength) {
		if (s == null)
			return "";
		int length = s.length();
		for (int i = 0; i < lineLength - length % lineLength; i++) {
			if (length % lineLength == 0) {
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
		// The leading #key gives all the text the colour key, and each line is padded to fill
		// whole lineLen cells, so with charsPerRow equal to lineLen every line starts its own row.
		String chars = "#" + key;
		for (int i = 0; i < lines.length; i++) {
			chars += padRight(lines[i], lineLen);
		}
		return parseCharPieces(chars);
	}

	/**
	 * Splits a marked-up string into glyphs and colour keys: a '#' and the character after it set
	 * the key for the characters that follow and are not drawn themselves, which is why each '#'
	 * shrinks the result by 2. Before any marker the key is 'A'. Example: "#Bhi#Gx" gives
	 * characters hix with keys BBG, and a '#' can never be drawn.
	 */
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
