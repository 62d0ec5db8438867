import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Test helper: the game started by GMIDlet in MicroEmulator headless (one game per test JVM), keys and waits. */
public class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Starts the game once and waits for the title screen. */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GMIDlet"});
        waitFor(() -> GMIDlet.instance != null, 100);
        waitState(-2, 400);
    }

    /** From the title: sound on, then the first main-menu item (new game while no slot is saved), to the map. */
    static void newGame() throws Exception {
        start();
        toMainMenu();
        press(FIRE);
        waitState(8, 1500);
    }

    /** From the title: sound on, to the main menu once its intro animation has played. */
    static void toMainMenu() throws Exception {
        press(FIRE);
        waitState(2, 600);
        frames(110);
    }

    static Player hero() {
        return GameData.players[GameData.activePlayer];
    }

    /** Walks the hero to a cell, first along x then along y, holding the arrow keys. */
    static void walkTo(int col, int row) throws Exception {
        for (int axis = 0; axis < 2; axis++) {
            int target = axis == 0 ? col * 16 : (row + 1) * 16;
            boolean x = axis == 0;
            int now = x ? hero().posX : hero().posY;
            if (now == target) continue;
            int key = x ? (target < now ? LEFT : RIGHT) : (target < now ? UP : DOWN);
            access().keyPressed(key);
            waitFor(() -> (x ? hero().posX : hero().posY) == target, 400);
            access().keyReleased(key);
            frames(12);
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, one frame apart, then lets two frames pass. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            access().keyPressed(k);
            frames(1);
            access().keyReleased(k);
            frames(2);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws Exception {
        access().keyPressed(key);
        frames(n);
        access().keyReleased(key);
        frames(2);
    }

    static void frames(int n) throws Exception {
        int end = GMIDlet.tickCount + n;
        waitFor(() -> GMIDlet.tickCount >= end, n + 100);
    }

    static void waitState(int state, int maxFrames) throws Exception {
        waitFor(() -> MainCanvas.currentState == state, maxFrames);
        assertEquals(state, MainCanvas.currentState);
    }

    static void waitFor(BooleanSupplier c, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames * 2 && !c.getAsBoolean(); i++) Thread.sleep(GMIDlet.FRAME_TIME / 2);
        assertTrue("timed out in state " + MainCanvas.currentState, c.getAsBoolean());
    }
}
