/*
 * Receives the result of an HttpRequest, through onSuccess or onError.
 */
package app.ui;

public interface Callback {
    void onSuccess(HttpRequest resp);

    void onError(HttpRequest resp);
}
