import java.io.InputStreamReader;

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
                240, 320, MainCanvas.KEY_SOFT_LEFT, MainCanvas.KEY_SOFT_RIGHT, 0, 0, 0, "").handleAction(1, 10);
    }

    void select(int game) {
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/gameInfo.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int row = -1;
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String s = line.toString().trim();
                line.setLength(0);
                if (s.startsWith("<url")) {
                    row = 0;
                } else if (row >= 0 && s.indexOf("/>") != -1) {
                    break;
                } else if (row >= 0 && row++ == game) {
                    GMIDlet.instance.platformRequest(s);
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public void handleEvent(int eventId, Action act) {
    }
}
