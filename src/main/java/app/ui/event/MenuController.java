/*
 * Builds an MboxApp view with itself as the action handler, then sends that view action (1, 17) at
 * once. After that it handles events from the view: event type 1 with code 0 sends action (1, 18),
 * and event type 2 with code 0 dismisses. Other types and codes are ignored.
 */
package app.ui.event;

import app.ui.MboxApp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuController implements ActionHandler {
    private MboxApp view;
    private DismissListener listener;

    public MenuController(MIDlet midlet, DismissListener listener, Display display, int width, int height, int leftSoftKey, int rightSoftKey, int colorCode, int nullToken, int longPressCount, String gotoUrl) {
        // If the character screen is already shown, the constructor stops here and leaves view and
        // listener null.
        if (MboxApp.charScreenShown) return;
        this.listener = listener;
        this.view = new MboxApp(midlet, display, null, this, width, height, leftSoftKey, rightSoftKey, colorCode, nullToken, longPressCount, gotoUrl);
        this.view.handleAction(1, 17);
    }

    public void handleEvent(int eventType, Action action) {
        switch (eventType) {
            case 1: {
                switch (action.getCode()) {
                    case 0: {
                        this.view.handleAction(1, 18);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (action.getCode()) {
                    case 0: {
                        this.dismiss();
                        break;
                    }
                }
                break;
            }
        }
    }

    // 释放视图并通知监听器
    public void dismiss() {
        // The view is dropped before the listener is told, so the controller no longer uses it.
        this.view = null;
        this.listener.onDismiss();
    }
}
