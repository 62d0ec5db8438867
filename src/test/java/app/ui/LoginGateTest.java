package app.ui;

import static org.junit.Assert.*;

import app.ui.event.DismissListener;
import app.ui.event.MenuController;
import org.junit.Test;

/** The login gate MenuController - login page, log in, verify, dismissed back to the caller. */
public class LoginGateTest {
    boolean dismissed;

    @Test
    public void logsInVerifiesAndDismisses() throws Exception {
        Emu.boot();
        // MenuController opens the login page itself, with no MboxApp.
        new MenuController(Emu.Midlet.running, new DismissListener() {
            public void onDismiss() {
                dismissed = true;
            }
        }, Emu.display(), 240, 320, Emu.LSK, Emu.RSK, 0, 0, 0, "");
        Emu.waitPage("QQ号码:");
        Emu.type("10001");
        Emu.press(Emu.DOWN);
        Emu.type("wrong");
        Emu.press(Emu.LSK);                      // soft key "登录" (button lv=1)
        // A wrong password shows the error page, and its link leads back to the form.
        Emu.waitPage("QQ号码或密码错误");
        Emu.press(Emu.FIRE);                     // link "重新登录"
        Emu.waitPage("QQ号码:");
        Emu.type("10001");
        Emu.press(Emu.DOWN);
        Emu.type("secret");
        Emu.press(Emu.LSK);
        Emu.waitFor(() -> dismissed);
        // A new MboxApp reads _uid back from RMS, so the login outlived the controller.
        assertEquals("10001", Emu.open().app.settings.get("_uid"));   // kept in RMS
    }
}
