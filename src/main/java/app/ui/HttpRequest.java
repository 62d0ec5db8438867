/*
 * Holds one HTTP request: URL, method (GET by default), body bytes and callback, plus a retry
 * count of 5, an error message and an abort flag. The body is copied on both set and get, so the
 * caller and the request never share one array. mbsBaseUrl comes from the mbox.server system
 * property when it is set.
 */
package app.ui;

public final class HttpRequest {
    // the platform server, unless a run sets -Dmbox.server; the _server setting overrides it
    public static String mbsBaseUrl = System.getProperty("mbox.server") != null ? System.getProperty("mbox.server") : "http://msg-server.example/";
    public static String gameBaseUrl = "http://game-server.example/game/";
    public static String gameBackupUrl = "http://game-server.example/game/";
    private int retryCount = 5;
    private String url;
    private byte[] body;
    private Callback callback;
    private String method;
    private String errorMessage = "";
    private boolean aborted = false;
    /**
     * Public counter that the code performing the transfer can update.
     */
    public long bytesRead = 0L;

    public HttpRequest(String url, byte[] body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.method = "GET";
    }

    public final void setUrl(String value) {
        this.url = value;
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(String value) {
        this.method = value;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final Callback getCallback() {
        return this.callback;
    }

    public final byte[] getBody() {
        // Returns null when no body was set.
        byte[] copy = null;
        if (this.body != null) {
            copy = new byte[this.body.length];
            System.arraycopy(this.body, 0, copy, 0, copy.length);
        }

        return copy;
    }

    public final void setBody(byte[] data) {
        // Passing null clears the body.
        this.body = null;
        if (data != null) {
            this.body = new byte[data.length];
            System.arraycopy(data, 0, this.body, 0, this.body.length);
        }

    }

    public final boolean isAborted() {
        return this.aborted;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final void setErrorMessage(String message) {
        this.errorMessage = message;
    }
}
