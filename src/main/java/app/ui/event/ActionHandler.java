/*
 * Defines a callback that receives an integer event id together with an Action, plus a shared set
 * of state codes.
 */
package app.ui.event;

public interface ActionHandler {
    /**
     * The codes run from 1 to 13, so zero matches none of them.
     */
    int STATE_IDLE = 1;
    int STATE_ACTIVE = 2;
    int STATE_HIDDEN = 3;
    int STATE_SELECTED = 4;
    int STATE_FOCUSED = 5;
    int STATE_PRESSED = 6;
    int STATE_DISABLED = 7;
    int STATE_ERROR = 8;
    int STATE_LOADING = 9;
    int STATE_DONE = 10;
    int STATE_CLOSED = 11;
    int STATE_OPEN = 12;
    int STATE_BUSY = 13;

    void handleEvent(int eventId, Action act);
}
