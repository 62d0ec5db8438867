package app.ui;

import static org.junit.Assert.assertTrue;

import app.ui.event.Action;
import app.ui.event.ActionHandler;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import platform.Server;

/** Test helper: MicroEmulator headless in this JVM, the platform stand-in on 127.0.0.1, keys and waits. */
public class Emu implements ActionHandler {
    /**
     * The MIDlet exists only to give a Display; startApp publishes the instance that boot waits
     * for.
     */
    public static class Midlet extends MIDlet {
        static Midlet running;

        protected void startApp() {
            running = this;
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static Server server;
    static Form game;
    final Vector events = new Vector();
    MboxApp app;

    /** Emulator and stand-in up, the browser of an earlier test closed, settings (RMS "mboxclient") empty. */
    static void boot() throws Exception {
        // Start-up runs once per JVM. Later calls only reset the URLs, the screen and the
        // settings.
        if (server == null) {
            server = new Server(0);
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", Midlet.class.getName()});
            waitFor(() -> Midlet.running != null);
            game = new Form("game");
        }
        HttpRequest.mbsBaseUrl = "http://127.0.0.1:" + server.port() + "/";
        RequestQueue.gatewayUrl = "http://127.0.0.1:" + server.port();
        RequestQueue.useGateway = false;
        // A browser left open by an earlier test is closed, so the game form is current again.
        if (MboxApp.charScreenShown) cur().onBack();
        display().setCurrent(game);
        RecordStore rs = RecordStore.openRecordStore("mboxclient", true);
        // RMS record IDs start at 1, so record 1 must exist before setRecord empties it.
        if (rs.getNumRecords() == 0) rs.addRecord(new byte[0], 0, 0);
        rs.setRecord(1, new byte[0], 0, 0);
    }

    /** A new MboxApp over the game screen, as a game makes it. */
    static Emu start() throws Exception {
        boot();
        return open();
    }

    static Emu open() {
        Emu e = new Emu();
        // The screen is 240x320 and the soft keys use the LSK and RSK codes defined here.
        e.app = new MboxApp(Midlet.running, display(), game, e, 240, 320, LSK, RSK, 0, 0, 0, "");
        return e;
    }

    public void handleEvent(int id, Action act) {
        // Tests wait on these "id:code" strings.
        events.addElement(id + ":" + act.getCode());
    }

    static Display display() {
        return Display.getDisplay(Midlet.running);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    static BrowserCanvas cur() {
        return (BrowserCanvas) current();
    }

    /** Presses keys on the current screen, each handled by the browser before the next. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            access().keyPressed(k);
            access().keyReleased(k);
            Thread.sleep(120);
            // Waits until the browser has handled the key (keyCode is back to -9999), unless the
            // key moved to another screen.
            if (current() instanceof BrowserCanvas) waitFor(() -> !(current() instanceof BrowserCanvas) || cur().keyCode == -9999);
        }
    }

    /** FIRE on the focused input opens the native TextBox; its OK command puts the text in. */
    static TextBox type(String text) throws Exception {
        BrowserCanvas c = cur();
        press(FIRE);
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(text);
        // Calls the canvas's own OK command as if it had been pressed on the TextBox.
        access().commandAction(c.okCommand, box);
        waitFor(() -> current() == c);
        return box;
    }

    /** Logs in as 10001 through the login page. */
    void login() throws Exception {
        app.handleAction(1, 17);
        waitPage("QQ号码:");
        type("10001");
        press(DOWN);
        type("secret");
        press(LSK);
        waitPage("登录成功");
    }

    /** Waits until a page is loaded that shows the given text. */
    static void waitPage(String text) throws Exception {
        // State 0 is also required, so a page that is still loading does not match.
        waitFor(() -> current() instanceof BrowserCanvas && cur().engine.state == 0 && page().contains(text));
    }

    /** The texts of the page shown, '|'-separated. */
    static String page() {
        StringBuffer sb = new StringBuffer();
        Vector items = cur().items;
        try {
            // The label text is private, so it is read by reflection.
            Field f = TextLabel.class.getDeclaredField("text");
            f.setAccessible(true);
            // Before any page has loaded, items may be null and the result is "".
            for (int i = 0; items != null && i < items.size(); i++) {
                if (items.elementAt(i) instanceof TextLabel) sb.append(f.get(items.elementAt(i))).append('|');
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // The condition is polled 200 times at 50 ms each, about 10 s, then checked once more so
        // the failure reads "timed out".
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", c.getAsBoolean());
    }
}
