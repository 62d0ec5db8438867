/*
 * Reads the game's pack resources into static tables. Each pack starts with a header that
 * readHeader parses into the shared subFileNames and subFileOffsets, where each offset is the end
 * of a section counted from the first byte after the header. The fighter, sprite and face loaders
 * pick wanted sections with matchIndices, skip forward to each and parse it with readEntries into
 * tables indexed by the section's numeric name; loadEffects reads every section in order, and
 * loadDatabase hands named sections to GameData. Each loader nulls the shared header arrays when
 * done, so loads must run one at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {
	static short[][][] effectGroups;
	static byte[][][] roleEquipKinds;
	static byte[][][] spriteRegions;
	static byte[][][] spriteFrames;
	static byte[][][][] spriteMotions;
	static int[][] formulas;
	static byte[][][] faceRegions;
	static byte[][][] faceFrames;
	static byte[][][] fighterRegions;
	static byte[][][] fighterFrames;
	static byte[][][] fighterOffsets;
	static String[] subFileNames;
	static int[] subFileOffsets;
	static final byte KIND_0 = 0;
	static final byte KIND_1 = 1;
	static final byte KIND_2 = 2;
	static final byte KIND_3 = 3;
	static byte[][][] effectRegions;
	static byte[][][] effectFrames;
	static byte[][][][] effectMotions;
	static byte[][] fighterInfo;
	static byte[][] fighterSkills;

	private static void clearArray(Object array) {
		if (array != null) {
			// Casting to Object[] works for any of the tables here, since every array of arrays is
			// an Object[]; a null argument is ignored.
			for (int index = 0; index < ((Object[]) array).length; ++index) {
				((Object[]) array)[index] = null;
			}

		}
	}

	// Releases every entry whose index is not in the resident list.
	private static void clearArrayUnused(Object array) {
		if (array != null) {
			for (int index = 0; index < ((Object[]) array).length; ++index) {
				// The keep list is fetched again for every index; an entry survives only when its
				// index equals one of the list's values, otherwise the while loop runs off the end
				// and nulls it.
				byte[] keep = Player.getStartFrames();
				int keepIndex = 0;

				while (true) {
					if (keepIndex < keep.length) {
						if (index == keep[keepIndex]) {
							break;
						}

						++keepIndex;
						continue;
					}

					((Object[]) array)[index] = null;
					break;
				}
			}

		}
	}

	static void clearSpriteData() {
		clearArrayUnused(spriteRegions);
		clearArrayUnused(spriteFrames);
		clearArrayUnused(spriteMotions);
	}

	static void clearFighterData() {
		clearArray(fighterRegions);
		clearArray(fighterFrames);
		clearArray(fighterOffsets);
	}

	static void clearEffectData() {
		clearArray(effectRegions);
		clearArray(effectFrames);
		clearArray(effectMotions);
	}

	static void loadFighters(String[] ids) {
		DataInputStream in = ImageCache.openResource("/data/fighter.pak");

		try {
			readHeader(in);
			// The tables are allocated only on the first load, sized from that pack's highest
			// section id plus one, so later loads fill further slots of the same arrays.
			if (fighterRegions == null) {
				int size = maxIndex(subFileNames);
				fighterRegions = new byte[size][][];
				fighterFrames = new byte[size][][];
				fighterOffsets = new byte[size][][];
			}

			// Indices come back sorted, so sections are visited in file order, which the
			// forward-only skips below need.
			int[] sections = matchIndices(subFileNames, ids);
			int position = 0;

			for (int index = 0; index < sections.length; ++index) {
				int section = sections[index];
				// Distance from the current position to the section's start. With end offsets
				// {100, 250, 400} and sections 0 and 2 wanted, section 0 skips 0, position becomes
				// 100, and section 2 skips 250 - 100 = 150. This assumes readEntries consumed
				// exactly the section's bytes.
				int skipBytes = (section == 0 ? 0 : subFileOffsets[section - 1]) - position;
				int id = Integer.parseInt(subFileNames[section]);
				in.skipBytes(skipBytes);
				Object[] entries = readEntries(in);
				fighterRegions[id] = (byte[][]) entries[0];
				fighterFrames[id] = (byte[][]) entries[1];
				// Slot 3 holds the data tagged 'o'; the motion data in slot 2 is not kept for
				// fighters.
				fighterOffsets[id] = (byte[][]) entries[3];
				position = subFileOffsets[section];
			}

			in.close();
		} catch (Exception e) {
			close(in);
		}

		subFileNames = null;
		subFileOffsets = null;
	}

	static void loadSprites(String[] ids) {
		DataInputStream in = ImageCache.openResource("/data/sprite.pak");

		try {
			readHeader(in);
			if (spriteRegions == null) {
				int size = maxIndex(subFileNames);
				spriteRegions = new byte[size][][];
				spriteFrames = new byte[size][][];
				spriteMotions = new byte[size][][][];
			}

			int[] sections = matchIndices(subFileNames, ids);
			int position = 0;

			for (int index = 0; index < sections.length; ++index) {
				int section = sections[index];
				int skipBytes = (section == 0 ? 0 : subFileOffsets[section - 1]) - position;
				int id = Integer.parseInt(subFileNames[section]);
				in.skipBytes(skipBytes);
				Object[] entries = readEntries(in);
				spriteRegions[id] = (byte[][]) entries[0];
				spriteFrames[id] = (byte[][]) entries[1];
				spriteMotions[id] = (byte[][][]) entries[2];
				position = subFileOffsets[section];
			}

			in.close();
		} catch (Exception e) {
			close(in);
		}

		subFileNames = null;
		subFileOffsets = null;
	}

	static void loadEffects() {
		DataInputStream in = ImageCache.openResource("/data/effect.pak");

		try {
			readHeader(in);
			if (effectRegions == null) {
				int size = maxIndex(subFileNames);
				effectRegions = new byte[size][][];
				effectFrames = new byte[size][][];
				effectMotions = new byte[size][][][];
			}

			// No skip is done here: every section is read back to back, so each readEntries call
			// must end exactly where the next section begins.
			for (int index = 0; index < subFileNames.length; ++index) {
				Object[] entries = readEntries(in);
				int id = Integer.parseInt(subFileNames[index]);
				effectRegions[id] = (byte[][]) entries[0];
				effectFrames[id] = (byte[][]) entries[1];
				effectMotions[id] = (byte[][][]) entries[2];
			}

			in.close();
		} catch (Exception e) {
			System.out.println("effect error!!!!!");
			close(in);
		}

		subFileNames = null;
		subFileOffsets = null;
	}

	static void loadDatabase() {
		DataInputStream in = ImageCache.openResource("/data/db.pak");

		try {
			readHeader(in);

			// Each GameData loader reads straight from the stream with no repositioning, so each
			// must consume exactly its own section for the next name to line up.
			for (int index = 0; index < subFileNames.length; ++index) {
				if (subFileNames[index].equals("equip")) {
					GameData.loadEquipment(in);
				} else if (subFileNames[index].equals("consumable")) {
					GameData.loadItems(in);
				} else if (subFileNames[index].equals("fighter")) {
					GameData.loadFighters(in);
				} else if (subFileNames[index].equals("formula")) {
					GameData.loadFormulas(in);
				} else if (subFileNames[index].equals("other")) {
					GameData.loadOthers(in);
				} else if (subFileNames[index].equals("crude")) {
					GameData.loadCrudes(in);
				} else if (subFileNames[index].equals("talent")) {
					GameData.loadTalents(in);
				} else if (subFileNames[index].equals("roleEquipType")) {
					GameData.loadRoleEquipTypes(in);
				} else if (subFileNames[index].equals("task")) {
					GameData.loadTasks(in);
				} else {
					// Unknown section: skip over it
					int start = index == 0 ? 0 : subFileOffsets[index - 1];
					// The skip is the section's length, end offset minus start; with end offsets
					// {40, 90} an unknown second section skips 50 bytes.
					in.skipBytes(subFileOffsets[index] - start);
				}
			}

			in.close();
		} catch (Exception e) {
			close(in);
		}

		subFileNames = null;
		subFileOffsets = null;
	}

	// Header: 'A' marker, section count, section names, then section end offsets.
	public static int readHeader(DataInputStream in) throws Exception {
		// On a wrong marker it returns -1 and leaves subFileNames and subFileOffsets as they were
		// before the call.
		if (in.readShort() != 65) {
			System.out.println("file format error");
			return -1;
		} else {
			short count = in.readShort();
			subFileNames = new String[count];
			subFileOffsets = new int[count];

			for (int index = 0; index < count; ++index) {
				byte[] nameBytes = new byte[in.read()];
				in.readFully(nameBytes);
				subFileNames[index] = new String(nameBytes, "UTF-8");
			}

			for (int index = 0; index < count; ++index) {
				subFileOffsets[index] = in.readInt();
			}

			return count;
		}
	}

	/**
	 * Returns the largest numeric id plus one, the array length needed to index by id: names {"3",
	 * "7", "12"} give 13 and an empty list gives 1. A non-numeric name throws
	 * NumberFormatException.
	 */
	static int maxIndex(String[] ids) {
		int max = 0;

		for (int index = 0; index < ids.length; ++index) {
			int value = Integer.parseInt(ids[index]);
			if (value > max) {
				max = value;
			}
		}

		return max + 1;
	}

	// Returns the sorted section indices whose names match any of the wanted ids.
	static int[] matchIndices(String[] names, String[] wanted) {
		Vector matches = new Vector();

		int outer;
		int inner;
		for (outer = 0; outer < wanted.length; ++outer) {
			for (inner = 0; inner < names.length; ++inner) {
				if (Integer.parseInt(names[inner]) == Integer.parseInt(wanted[outer])) {
					matches.addElement(new StringBuffer().append("").append(inner).toString());
				}
			}
		}

		int[] result = new int[matches.size()];

		for (outer = 0; outer < result.length; ++outer) {
			result[outer] = Integer.parseInt(matches.elementAt(outer).toString());
		}

		matches = null;

		// Exchange sort in ascending order; the XOR swap works here because outer and inner are
		// always different slots.
		for (outer = 0; outer < result.length; ++outer) {
			for (inner = outer + 1; inner < result.length; ++inner) {
				if (result[outer] > result[inner]) {
					result[outer] ^= result[inner];
					result[inner] ^= result[outer];
					result[outer] ^= result[inner];
				}
			}
		}

		return result;
	}

	/**
	 * Parses the header, skips to the named section's start and returns its length in bytes,
	 * leaving the stream there; returns -1 when no section has that name or reading fails. It does
	 * not null subFileNames or subFileOffsets afterwards.
	 */
	public static int seekSection(DataInputStream in, String name) {
		int length = -1;

		try {
			readHeader(in);
			int found = -1;

			int index;
			for (index = 0; index < subFileNames.length; ++index) {
				if (subFileNames[index].equals(name)) {
					found = index;
					break;
				}
			}

			if (found == -1) {
				return -1;
			}

			index = found == 0 ? 0 : subFileOffsets[found - 1];
			length = subFileOffsets[found] - index;
			in.skipBytes(index);
		} catch (Exception e) {
			length = -1;
		}

		return length;
	}

	public static Object[] readEntries(DataInputStream in) throws Exception {
		// Each tag is read as a two-byte char and picks the slot: 'c' to 0, 'f' to 1, 'm' to 2,
		// 'o' to 3, with 'c' and 'o' both parsed as clip data. Slots whose tag does not appear
		// stay null.
		byte count = in.readByte();
		Object[] entries = new Object[4];

		for (int index = 0; index < count; ++index) {
			char tag = in.readChar();
			switch (tag) {
				case 'c':
					entries[0] = readClipData(in);
					break;
				case 'f':
					entries[1] = readFrameData(in);
					break;
				case 'm':
					entries[2] = readMotionData(in);
					break;
				case 'o':
					entries[3] = readClipData(in);
			}
		}

		return entries;
	}

	static byte[][] readClipData(DataInputStream in) {
		byte[][] clips = null;

		try {
			short count = in.readShort();
			// Four bytes per clip; on a read error the partly filled array is returned.
			clips = new byte[count][4];

			for (int index = 0; index < count; ++index) {
				for (int field = 0; field < 4; ++field) {
					clips[index][field] = in.readByte();
				}
			}

			return clips;
		} catch (Exception e) {
			System.out.println("read ClipData error!");
			e.printStackTrace();
		}
		return clips;
	}

	static byte[][] readFrameData(DataInputStream in) {
		byte[][] frames = null;

		try {
			byte count = in.readByte();
			frames = new byte[count][];

			for (int index = 0; index < count; ++index) {
				byte partCount = in.readByte();
				// A frame with partCount p holds (p - 4) * 5 + 4 bytes: p = 4 gives 4 bytes and p
				// = 6 gives 14. A p below 4 gives a negative length, which throws and returns the
				// frames read so far.
				int length = (partCount - 4) * 5 + 4;
				frames[index] = new byte[length];

				for (int field = 0; field < length; ++field) {
					frames[index][field] = in.readByte();
				}
			}

			return frames;
		} catch (Exception e) {
			System.out.println("read frameData error!");
			e.printStackTrace();
		}
		return frames;
	}

	static byte[][][] readMotionData(DataInputStream in) {
		byte[][][] motions = null;

		try {
			byte count = in.readByte();
			// Sixteen fixed slots indexed by motion id, seven bytes per step; ids not present stay
			// null, and an id outside 0 to 15 throws and returns the motions read so far.
			motions = new byte[16][][];

			for (int index = 0; index < count; ++index) {
				byte motionId = in.readByte();
				byte stepCount = in.readByte();
				motions[motionId] = new byte[stepCount][7];

				for (int step = 0; step < stepCount; ++step) {
					for (int field = 0; field < 7; ++field) {
						motions[motionId][step][field] = in.readByte();
					}
				}
			}

			return motions;
		} catch (Exception e) {
			System.out.println("read motionData error!");
			e.printStackTrace();
		}
		return motions;
	}

	/**
	 * Reads the named section as rows of shorts, each row prefixed by its own byte-sized column
	 * count. Returns null when the resource or section is missing, or the rows read so far on a
	 * read error.
	 */
	static short[][] loadShortTableSection(String path, String section) {
		DataInputStream in = ImageCache.openResource(path);
		if (in == null) {
			return null;
		} else if (seekSection(in, section) == -1) {
			close(in);
			return null;
		} else {
			short[][] table = null;

			try {
				short rowCount = in.readShort();
				table = new short[rowCount][];

				for (int row = 0; row < rowCount; ++row) {
					byte columnCount = in.readByte();
					table[row] = new short[columnCount];

					for (int column = 0; column < columnCount; ++column) {
						table[row][column] = in.readShort();
					}
				}

				in.close();
				return table;
			} catch (Exception e) {
				e.printStackTrace();
				close(in);
				return table;
			}
		}
	}

	static short[][] loadShortGrid(String path) {
		DataInputStream in = ImageCache.openResource(path);

		try {
			if (in != null) {
				// This file has no header: one row count byte, one column count byte, then the
				// shorts row by row. Only IOException is caught here.
				int rowCount = in.readByte();
				byte columnCount = in.readByte();
				short[][] grid = new short[rowCount][columnCount];

				for (int row = 0; row < rowCount; ++row) {
					for (int column = 0; column < columnCount; ++column) {
						grid[row][column] = in.readShort();
					}
				}

				in.close();
				return grid;
			} else {
				return null;
			}
		} catch (IOException e) {
			close(in);
			return null;
		}
	}

	// Closes a pack stream that a failed or abandoned read leaves open.
	static void close(DataInputStream in) {
		try {
			// A null stream also ends here quietly, since the NullPointerException is caught with
			// the rest.
			in.close();
		} catch (Exception e) {
		}
	}

	static void loadFaces(String[] ids) {
		DataInputStream in = ImageCache.openResource("/data/face.pak");

		try {
			readHeader(in);
			if (faceRegions == null) {
				int size = maxIndex(subFileNames);
				faceRegions = new byte[size][][];
				faceFrames = new byte[size][][];
			}

			int[] sections = matchIndices(subFileNames, ids);
			int position = 0;

			for (int index = 0; index < sections.length; ++index) {
				int section = sections[index];
				int skipBytes = (section == 0 ? 0 : subFileOffsets[section - 1]) - position;
				int id = Integer.parseInt(subFileNames[section]);
				in.skipBytes(skipBytes);
				Object[] entries = readEntries(in);
				faceRegions[id] = (byte[][]) entries[0];
				faceFrames[id] = (byte[][]) entries[1];
				position = subFileOffsets[section];
			}

			in.close();
		} catch (Exception e) {
			close(in);
		}

		subFileNames = null;
		subFileOffsets = null;
	}

	static {
		// The assignment runs before the field's declaration in text order, which Java allows, and
		// the declaration below has no initializer, so the value stays.
		spriteDefaults = new byte[][]{{0, 0, 60, 6}, {1, 6, 59, 4}, {1, 10, 59, 4}, {1, 14, 59, 4}, {1, 18, 59, 4}};
	}

	static byte[][] spriteDefaults;
}
