/*
 * Declares one callback that takes no arguments and returns nothing, so implementers can act only
 * through side effects.
 */
package app.ui.event;

public interface DismissListener {
    void onDismiss();
}
