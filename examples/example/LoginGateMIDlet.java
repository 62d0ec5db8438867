/*
 * Example use of the app.ui library: a MIDlet that puts up the platform login gate (MenuController)
 * and shows its own screen again when the gate calls onDismiss().
 * The platform address comes from the system properties mbox.server and mbox.gateway, which the
 * README's run command points at the stand-in server (stubs/platform) on 127.0.0.1:8080.
 */
package example;

import app.ui.event.DismissListener;
import app.ui.event.MenuController;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class LoginGateMIDlet extends MIDlet implements DismissListener, CommandListener {
    private Form screen;

    protected void startApp() {
        if (screen != null) {
            return;
        }
        screen = new Form("示例游戏");
        screen.append("正在登录...");
        screen.addCommand(new Command("退出", Command.EXIT, 1));
        screen.setCommandListener(this);
        Display.getDisplay(this).setCurrent(screen);
        new MenuController(this, this, Display.getDisplay(this), 240, 320, -6, -7, 0, 0, 0, "");
    }

    public void onDismiss() {
        screen.deleteAll();
        screen.append("登录验证通过, 游戏开始!");
        Display.getDisplay(this).setCurrent(screen);
    }

    public void commandAction(Command c, Displayable d) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
