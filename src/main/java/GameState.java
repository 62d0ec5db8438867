/*
 * Loads script tables from sections of /data/script.pak and runs their scripts each frame. loadAll
 * reads the global section and builds the game from its keys. loadScript reads one scene section,
 * replacing the scene pools, and hands its keys and actor rows to the map and NPC loaders. start
 * marks scene script 0 as the script isFinished watches, and update runs every global script
 * before every scene script.
 */
import java.io.DataInputStream;

// Script tables and events, read from /data/script.pak (format: /data/script.txt).
public class GameState
{
	// global section (ScriptRunner mode 0)
	static String[] globalStrings;
	static int[] globalNumbers;
	static short[][] globalShortTable;
	// current scene section (mode 1)
	static String[] strings;
	static int[] numbers;
	static short[][] shortTable;

	static ScriptRunner[] globalScripts;
	static ScriptRunner[] scripts;
	static ScriptRunner initScript;

	// player has control: no event running
	static boolean inputEnabled = true;
	static byte[] savedBytes;

	/**
	 * Clears script variables, flags, saved runner states and the pending actor, so a new game
	 * starts with no event history.
	 */
	static void init()
	{Config.featureFlags = new byte[300];
	Config.variables.clear();
	Config.lastValue = 0;
	ScriptRunner.savedStates = new int[2][];
	ScriptRunner.pendingActor = -1;
	inputEnabled = true;
	}

	static void loadAll() throws Exception
	{DataInputStream in = openSection("global");
	globalStrings = readStrings(in);
	globalNumbers = readInts(in);
	globalShortTable = readRows(in);
	// The keys row comes before a second row table, which is read and dropped so that the stream
	// is positioned at the scripts. keys[4] gives the units' comma-separated names and keys[5]
	// gives their row.
	short[] keys = readRow(in);
	readRows(in);
	globalScripts = readScripts(in, 0);
	in.close();
	// resetGame runs before createUnits, which then builds units from keys 4 and 5.
	GameData.resetGame(keys);
	GameData.createUnits(Config.split(Config.lookupString(keys[4], globalStrings), ","), Config.lookupShorts(keys[5], globalShortTable));
	}

	static void loadScript(int scene) throws Exception
	{DataInputStream in = openSection("" + scene);
	strings = readStrings(in);
	numbers = readInts(in);
	shortTable = readRows(in);
	short[] keys = readRow(in);
	short[][] actors = readRows(in);
	scripts = readScripts(in, 1);
	in.close();
	GameData.mapView.applyConfig(keys);
	GameData.loadNpcs(actors);
	}

	/**
	 * With no scene scripts, initScript is null and isFinished reports true at once.
	 */
	static void start()
	{initScript = scripts != null && scripts.length > 0 ? scripts[0] : null;
	}

	static boolean isFinished()
	{return initScript == null || initScript.isDone();
	}

	static void update()
	{run(globalScripts);
	run(scripts);
	}

	static void run(ScriptRunner[] list)
	{if (list != null)
	{for (int i = 0; i < list.length; i++)
	{list[i].execute();
	}
	}
	}

	static void clearScene()
	{scripts = null;
	initScript = null;
	strings = null;
	numbers = null;
	shortTable = null;
	}

	/**
	 * Each call reopens the pack and seeks. A missing section throws with its name, for example
	 * "script.pak: no section 3".
	 */
	static DataInputStream openSection(String name) throws Exception
	{DataInputStream in = ImageCache.openResource("/data/script.pak");
	if (GameDataLoader.seekSection(in, name) == -1)
	{throw new Exception("script.pak: no section " + name);
	}
	return in;
	}

	/**
	 * Every table starts with a signed 16-bit count followed by its items. Each string is a 16-bit
	 * byte length followed by that many UTF-8 bytes.
	 */
	static String[] readStrings(DataInputStream in) throws Exception
	{String[] table = new String[in.readShort()];
	for (int i = 0; i < table.length; i++)
	{byte[] buf = new byte[in.readShort()];
	in.readFully(buf);
	table[i] = new String(buf, "UTF-8");
	}
	return table;
	}

	static int[] readInts(DataInputStream in) throws Exception
	{int[] table = new int[in.readShort()];
	for (int i = 0; i < table.length; i++)
	{table[i] = in.readInt();
	}
	return table;
	}

	static short[] readRow(DataInputStream in) throws Exception
	{short[] row = new short[in.readShort()];
	for (int i = 0; i < row.length; i++)
	{row[i] = in.readShort();
	}
	return row;
	}

	static short[][] readRows(DataInputStream in) throws Exception
	{short[][] rows = new short[in.readShort()][];
	for (int i = 0; i < rows.length; i++)
	{rows[i] = readRow(in);
	}
	return rows;
	}

	/**
	 * Each script record holds four 16-bit argument codes, which are read before initTrigger is
	 * called, then a row table that becomes its script body.
	 */
	static ScriptRunner[] readScripts(DataInputStream in, int mode) throws Exception
	{ScriptRunner[] list = new ScriptRunner[in.readShort()];
	for (int i = 0; i < list.length; i++)
	{list[i] = new ScriptRunner();
	list[i].mode = (byte)mode;
	list[i].argCodes = new short[4];
	for (int j = 0; j < 4; j++)
	{list[i].argCodes[j] = in.readShort();
	}
	list[i].initTrigger();
	list[i].setScript(readRows(in));
	}
	return list;
	}
}
