import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Test helper: the game started by GMIDlet in MicroEmulator headless (one game per test JVM), keys and waits. */
public class GameHarness {
    /**
     * Key codes go straight to keyPressed. The negative ones are the device's arrows, fire and
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Starts the game once and waits for the title screen. */
    static void start() throws Exception {
        // The system class loader makes the game's statics the same ones these helpers read. A
        // memory record store starts every JVM run with no saves.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GMIDlet"});
        waitFor(() -> GMIDlet.instance != null, 100);
        waitState(-2, 400);
    }

    /** From the title: sound on, then the first main-menu item (new game while no slot is saved), to the map. */
    static void newGame() throws Exception {
        start();
        toMainMenu();
        press(FIRE);
        skipIntro();
    }

    /** Waits for the new game's intro text (scene 0) to rise, skips it (LSK) and waits for the hero free in scene 1. */
    static void skipIntro() throws Exception {
        waitFor(() -> MainCanvas.overlayMode == 3 && MainCanvas.textDone, 1500);
        press(LSK);
        waitFor(() -> GameData.nextScene == 1 && MainCanvas.currentState == 8 && GameState.inputEnabled && MainCanvas.overlayMode == 0, 600);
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

    /** One tap of an arrow key: the hero walks a cell (or turns when blocked) and stops. */
    static void step(int key) throws Exception {
        press(key);
        // The hero must finish the cell and stand idle within 50 frames.
        waitFor(() -> hero().atTarget && hero().action == -1, 50);
    }

    /** Taps toward a cell, x first, until the hero stands on it. */
    static void walkTo(int col, int row) throws Exception {
        waitFor(() -> GameState.inputEnabled && MainCanvas.overlayMode == 0, 50);
        // A blocked tap only turns the hero, so after 30 taps without arriving the walk fails.
        for (int i = 0; i < 30; i++) {
            // Targets are in pixels: posX is col * 16 and posY is (row + 1) * 16, the cell's
            // bottom edge. Cell (7, 10) is posX 112, posY 176.
            int dx = col * 16 - hero().posX, dy = (row + 1) * 16 - hero().posY;
            if (dx == 0 && dy == 0) return;
            // Moves along x before y. A wall on the x line blocks the walk even when a y-first
            // path is open.
            step(dx != 0 ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
        }
        fail("blocked at " + hero().posX + "," + hero().posY);
    }

    /** Presses FIRE through the open dialogs and messages until none is open (on the map: and no event runs). */
    static void free() throws Exception {
        for (int i = 0; i < 60; i++) {
            frames(3);
            // On the map (state 8) this also waits for inputEnabled, so a running event counts as
            // busy. Other states are free once no overlay is open.
            if (MainCanvas.overlayMode == 0 && (GameState.inputEnabled || MainCanvas.currentState != 8)) return;
            // FIRE is pressed only while an overlay is up, so it never reaches the map or menu
            // underneath.
            if (MainCanvas.overlayMode != 0) press(FIRE);
        }
        fail("not free in state " + MainCanvas.currentState);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, one frame apart, then lets two frames pass. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            access().keyPressed(k);
            // The key stays down for one tick before the release, so at least one frame sees it
            // pressed.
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
        // Counts game ticks, not wall time, so n frames mean n ticks however slowly the emulator
        // runs.
        int end = GMIDlet.tickCount + n;
        // Allows 100 frames of slack over n for the ticks to arrive.
        waitFor(() -> GMIDlet.tickCount >= end, n + 100);
    }

    static void waitState(int state, int maxFrames) throws Exception {
        waitFor(() -> MainCanvas.currentState == state, maxFrames);
        assertEquals(state, MainCanvas.currentState);
    }

    static void waitFor(BooleanSupplier condition, int maxFrames) throws Exception {
        // Polls every half frame, so maxFrames * 2 polls cover about maxFrames frames of wall
        // time. maxFrames 50 gives up to 100 sleeps.
        for (int i = 0; i < maxFrames * 2 && !condition.getAsBoolean(); i++) Thread.sleep(GMIDlet.FRAME_TIME / 2);
        // The condition is read once more after the loop, so a condition met during the last sleep
        // still passes.
        assertTrue("timed out in state " + MainCanvas.currentState, condition.getAsBoolean());
    }
}
