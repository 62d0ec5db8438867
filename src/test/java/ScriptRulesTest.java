/*
 * Tests the scene-script interpreter without a running game. `load` encodes events into the binary
 * layout that `GameState.readScripts` reads, and pools their strings into `GameState.strings`.
 * `runInit` installs one such event, starts it and counts the `isFinished` polls until it ends.
 * `reset` calls `GameState.init` and sets up one player before each test, since `GameState` and
 * `GameData` are static and would otherwise carry state across tests. The tests cover branching,
 * loops, parallel versus sequential blocks, ending events, actor opcodes and
 * `Config.evalExpression`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The script interpreter's control opcodes and Config look-ups, through GameState's reader and driver (no game). */
public class ScriptRulesTest {
    /**
     * Opcode numbers, each written as the first value of a row, with the row's other values as its
     * operands.
     */
    static final int IF = 255, ELSE = 247, ENDIF = 254, WHILE = 253, WEND = 252, SEQ = 251, SEQEND = 250,
            PAR = 249, PAREND = 248, END = 96, SET = 100;

    @Before
    public void reset() {
        GameState.init();
        GameData.battleActive = false;
        GameData.activePlayer = 0;
        // The actor test below drives this single player as `GameData.players[0]`.
        GameData.players = new Player[] {new Player(null, 0)};
        GameData.players[0].syncTile();
    }

    /** Scene events (ScriptRunner mode 1) read by GameState.readScripts: {areaIndex, trigger, repeat, row...},
     * rows of opcodes and literal values; strings become keys into the scene's string pool. */
    static ScriptRunner[] load(Object[]... events) throws Exception {
        Vector pool = new Vector();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(events.length);
        for (Object[] event : events) {
            out.writeShort(0);
            // END stores into the index written here (40 in the end-event test becomes
            // `Config.featureFlags[40]`); any negative value is written as -1, meaning no index.
            out.writeShort((Integer) event[0] < 0 ? -1 : (Integer) event[0]);
            // The trigger is pooled with an "e " prefix, so trigger "none" is stored as the key of
            // "e none".
            out.writeShort(key(pool, "e " + event[1]));
            out.writeShort(key(pool, "" + event[2]));
            // The row count is the event length minus its three header slots.
            out.writeShort(event.length - 3);
            for (int r = 3; r < event.length; r++) {
                Object[] row = (Object[]) event[r];
                out.writeShort(row.length);
                // Strings become their pool index and integers are written as is; `writeShort`
                // keeps only the low 16 bits.
                for (Object value : row) out.writeShort(value instanceof String ? key(pool, (String) value) : (Integer) value);
            }
        }
        GameState.strings = new String[pool.size()];
        pool.copyInto(GameState.strings);
        // These two numbers back the actor test, whose operand -2 gives motion -4.
        GameState.numbers = new int[] {-1, -4};
        // Mode 1 reads the stream as scene events.
        return GameState.readScripts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
    }

    static int key(Vector pool, String text) {
        // A repeated string keeps its first index, so equal texts share one key.
        if (!pool.contains(text)) pool.addElement(text);
        return pool.indexOf(text);
    }

    static Object[] row(Object... values) {
        return values;
    }

    static String var(String name) {
        return (String) Config.variables.get(name);
    }

    /** Runs scene event 0 as startLevel does (GameState.start, then isFinished until done); returns the steps. */
    static int runInit(Object... rows) throws Exception {
        Object[] event = new Object[rows.length + 3];
        // Event 0 with no state index, trigger "none" and repeat "false".
        event[0] = -1; event[1] = "none"; event[2] = "false";
        System.arraycopy(rows, 0, event, 3, rows.length);
        GameState.scripts = load(event);
        GameState.start();
        // `start` counts as step 1 and each unfinished poll adds one; reaching 50 fails the test
        // as a runaway script, and a script done within `start` returns 1.
        int steps = 1;
        while (!GameState.isFinished()) assertTrue("runs away", ++steps < 50);
        return steps;
    }

    @Test
    public void ifTakesOneBranchAndElseTheOther() throws Exception {
        Object[] script = {row(IF, "v==1"), row(SET, "r", "then"), row(ELSE), row(SET, "r", "else"), row(ENDIF),
            row(SET, "after", "1")};
        Config.setVariable("v", "1");
        runInit(script);
        assertEquals("then", var("r"));
        assertEquals("1", var("after"));
        // `Config.variables` outlives each run, so it is cleared; otherwise r from the previous
        // run would still be set.
        Config.variables.clear();
        Config.setVariable("v", "2");
        runInit(script);
        assertEquals("else", var("r"));
        assertEquals("1", var("after"));
        Config.variables.clear();
        // With v unset and no ELSE, the condition fails and r is never set.
        runInit(row(IF, "v==1"), row(SET, "r", "then"), row(ENDIF), row(SET, "after", "1"));
        assertNull(var("r"));
        assertEquals("1", var("after"));
    }

    @Test
    public void whileRepeatsItsBodyUntilTheConditionFails() throws Exception {
        // pass 1 sets a; pass 2 sees a and sets b, which ends the loop
        runInit(row(WHILE, "b!=1"), row(IF, "a==1"), row(SET, "b", "1"), row(ENDIF), row(SET, "a", "1"), row(WEND),
            row(SET, "after", "1"));
        assertEquals("1", var("b"));
        assertEquals("1", var("after"));
        Config.variables.clear();
        // b is 1 before the loop, so the condition fails on entry and the body never runs.
        Config.setVariable("b", "1");
        runInit(row(WHILE, "b!=1"), row(SET, "a", "1"), row(WEND), row(SET, "after", "1"));
        assertNull(var("a"));
        assertEquals("1", var("after"));
    }

    @Test
    public void parallelBlockRunsItsRowsTogetherSequentialOneAFrame() throws Exception {
        int par = runInit(row(PAR), row(SET, "p", "1"), row(SET, "q", "1"), row(SET, "r", "1"), row(PAREND));
        int seq = runInit(row(SEQ), row(SET, "p", "2"), row(SET, "q", "2"), row(SET, "r", "2"), row(SEQEND));
        assertEquals("2", var("r"));
        assertTrue(par + " steps in parallel, " + seq + " in sequence", par < seq);
        // The parallel block finishes within `start` itself, while the sequential block takes one
        // step per row.
        assertEquals(1, par);
    }

    @Test
    public void endEventStopsItStoresItsStateAndFreesThePlayer() throws Exception {
        GameState.scripts = load(
            new Object[] {40, "null", "false", row(SET, "a", "1"), row(END, 1), row(SET, "b", "1")},
            new Object[] {-1, "expression,go==1", "false", row(SET, "n", "x"), row(END, 0)});
        // After one update an event is running and player input is off.
        GameState.update();
        assertFalse(GameState.inputEnabled);
        for (int i = 0; i < 5; i++) GameState.update();
        assertEquals("1", var("a"));
        assertNull(var("b"));
        // END 1 stored 1 at event 0's index and stopped it before the row setting b.
        assertEquals(1, Config.featureFlags[40]);
        assertTrue(GameState.inputEnabled);
        // an event without a state index runs again each time its trigger holds; one with a state set never again
        Config.setVariable("go", "1");
        Config.variables.remove("a");
        for (int i = 0; i < 3; i++) GameState.update();
        assertEquals("x", var("n"));
        Config.variables.remove("n");
        // Event 1 has no state index, so with go still 1 it runs again and resets n.
        for (int i = 0; i < 3; i++) GameState.update();
        assertEquals("x", var("n"));
        // Event 0 stored its state, so it never reruns to set a.
        assertNull(var("a"));
    }

    @Test
    public void actorMotionMinusFourEndsAtOnceAndANewPatrolStartsAtItsFirstPoint() throws Exception {
        Player actor = GameData.players[0];
        runInit(row(70, 0, -2), row(SET, "after", "1"));  // OP_70 motion -4 (key -2)
        assertEquals("1", var("after"));
        assertEquals(-1, actor.animId);
        actor.drawAnimFrame(0, 0, 0);
        // A row of six values gives the three-point patrol and a row of two the one-point patrol.
        GameState.shortTable = new short[][] {{0, 0, 0, 0, 0, 0}, {0, 0}};
        runInit((Object) row(75, 0, 0));                  // OP_75: a patrol of three points, walked to the third
        actor.updateAi();
        actor.updateAi();
        runInit((Object) row(75, 0, 1));                  // then a patrol of one point
        actor.updateAi();
        // The new patrol starts at point 0 even though the previous one had advanced.
        assertEquals(0, actor.pathIndex);
    }

    @Test
    public void expressionValuesCompareAsNumbersElseAsStrings() {
        Config.setVariable("a", "10");
        Config.setVariable("b", "x");
        Config.setVariable("k", "x");
        // a is "10" and compares as the number 10, so 10>=9 holds, whereas a string comparison of
        // "10" with "9" would not.
        assertTrue("10>=9 as numbers", Config.evalExpression("a>=9&&b==k"));
        assertFalse(Config.evalExpression("a<9||b!=k"));
        assertTrue("unset is 0", Config.evalExpression("nothing==0"));
        // An unset name evaluates to 0, so it is false alone, while a, being 10, is true.
        assertFalse(Config.evalExpression("nothing"));
        assertTrue(Config.evalExpression("a"));
    }
}
