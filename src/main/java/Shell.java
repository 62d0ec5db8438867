import javax.microedition.lcdui.Display;

import app.ui.MboxApp;
import app.ui.event.Action;
import app.ui.event.ActionHandler;

/**
 * The platform helper of the main menu: open() shows the platform zone (app.ui), select(i) asks the
 * host to download recommended game i, whose address is line i of the "<url" section of /gameInfo.txt.
 */
public class Shell implements ActionHandler {

    void open() {
        new MboxApp(GMIDlet.instance, Display.getDisplay(GMIDlet.instance), MainCanvas.instance, this,
                MainCanvas.screenWidth, MainCanvas.screenHeight, MainCanvas.KEY_SOFT_LEFT, MainCanvas.KEY_SOFT_RIGHT, 0, 0, 0, "").handleAction(1, 10);
    }

    void select(int game) {
        // The address for game i is the (i+1)th line after the "<url" line, so game 0 is the line
        // right after it.
        String[] lines = Config.split(MenuScreen.readText("/gameInfo.txt"), "\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("<url")) {
                // An index past the end reads as "/>". Any line containing "/>", such as the
                // section's closing line, requests nothing.
                String url = i + 1 + game < lines.length ? lines[i + 1 + game].trim() : "/>";
                try {
                    if (url.indexOf("/>") == -1) {
                        GMIDlet.instance.platformRequest(url);
                    }
                } catch (Exception e) {
                }
                // Only the first "<url" section is used. If there is none, nothing happens.
                return;
            }
        }
    }

    public void handleEvent(int eventId, Action act) {
    }
}
