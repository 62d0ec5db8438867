package app.ui;

import static org.junit.Assert.*;

import app.ui.event.DismissListener;
import app.ui.event.MenuController;
import org.junit.Test;

/** <redirect>, <cache> settings, and the settings kept in RMS "mboxclient" across a restart. */
public class SettingsRedirectTest implements DismissListener {
    /**
     * Counts onDismiss calls; each MenuController start below must end in exactly one.
     */
    int dismissed;

    public void onDismiss() {
        dismissed++;
    }

    @Test
    public void redirectsAndKeepsSettings() throws Exception {
        Emu e = Emu.start();
        e.app.handleAction(1, 16);                                 // profile.m, not logged in: <redirect> to the login page
        Emu.waitPage("QQ号码:");
        assertEquals("loginInput.m", Emu.cur().currentLink.path);
        assertEquals(4, Emu.cur().rightCommand);                   // the redirect is not kept in the history
        Emu.type("10001");
        Emu.press(Emu.DOWN);
        Emu.type("secret");
        Emu.press(Emu.LSK);
        Emu.waitPage("登录成功");
        MboxApp restarted = Emu.open().app;                        // reads RMS, as after a restart
        assertEquals("10001", restarted.settings.get("_uid"));
        // A new session id is made at every login, so it is compared with the running app rather
        // than with a fixed value.
        assertEquals(e.app.settings.get("_sid"), restarted.settings.get("_sid"));
        Emu.cur().onBack();
        new MenuController(Emu.Midlet.running, this, Emu.display(), 240, 320, Emu.LSK, Emu.RSK, 0, 0, 0, "");
        Emu.waitFor(() -> dismissed == 1);                         // logged in already: verify.m only
        Emu.cur().onBack();
        // Counts requests so the second start can be shown to make none.
        int before = Emu.server.requests;
        new MenuController(Emu.Midlet.running, this, Emu.display(), 240, 320, Emu.LSK, Emu.RSK, 0, 0, 0, "");
        assertEquals(2, dismissed);                                // verified lately (_vertifyUser, _lastvTime): no request
        assertEquals(before, Emu.server.requests);
    }
}
