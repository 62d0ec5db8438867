/*
 * Sends form posts for the app.ui screens and turns the markup replies into attribute tables for
 * the GameClient. send builds a urlencoded body, records the request as the main screen's current
 * link, resets the client's wait, starts the queue and enqueues a POST. The queue later calls
 * onSuccess or onError on this object. serialize writes a settings table as bytes.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

final class NetworkConnection implements Callback {
    private MboxApp app;
    private GameClient client;
    private RequestQueue queue;

    NetworkConnection(MboxApp app, GameClient client) {
        this.app = app;
        this.client = client;
        // start, stop and cancel only forward to this queue.
        this.queue = new RequestQueue(app, 20);
    }

    final void start() {
        queue.start();
    }

    final void stop() {
        queue.stop();
    }

    final void cancel() {
        queue.cancel();
    }

    // POSTs the request's parameters, its "k=v" items and the named inputs, urlencoded
    final void send(Request req, EditorItem[] fields) {
        StringBuffer body = new StringBuffer();
        if (req.namedParams != null) {
            for (Enumeration e = req.namedParams.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                addParam(body, key, (String) req.namedParams.get(key));
            }
        }
        for (int i = 0; req.params != null && i < req.params.length; i++) {
            // A param without = is sent as a key with an empty value. Only the first = splits, so
            // a=b=c sends key a with value b=c.
            int eq = req.params[i].indexOf('=');
            addParam(body, eq < 0 ? req.params[i] : req.params[i].substring(0, eq), eq < 0 ? "" : req.params[i].substring(eq + 1));
        }
        for (int i = 0; fields != null && i < fields.length; i++) {
            // Null inputs are skipped. The body holds named params in hash order, then the listed
            // params, then the inputs.
            if (fields[i] != null) {
                addParam(body, fields[i].getName(), fields[i].getText());
            }
        }
        // currentLink is set and the wait is reset before the request is queued. The queue is
        // started here too, in case stop had halted it.
        app.getMainScreen().currentLink = req;
        client.resetWait();
        queue.start();
        HttpRequest request = new HttpRequest(HttpRequest.mbsBaseUrl + req.path, utf8(body.toString()), this);
        request.setMethod("POST");
        queue.enqueue(request);
    }

    private static void addParam(StringBuffer body, String key, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(urlEncode(key)).append('=').append(urlEncode(value));
    }

    /**
     * Letters, digits, -, _ and . pass through, and every other UTF-8 byte becomes %XX in
     * upper-case hex. For example, a space gives %20 and 中 gives %E4%B8%AD.
     */
    private static String urlEncode(String s) {
        byte[] bytes = utf8(s);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 255;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /**
     * Falls back to the platform default encoding if UTF-8 is not supported.
     */
    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /**
     * A body that fails to decode or parse is logged, and whatever elements the parser holds are
     * still passed on. Each element becomes a table with its tag under "type" and each attribute
     * with a non-null value under its name, so an attribute named type would replace the tag.
     */
    public final void onSuccess(HttpRequest resp) {
        MarkupParser parser = new MarkupParser();
        try {
            parser.parse(new String(resp.getBody(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Hashtable[] elements = new Hashtable[parser.getElementCount()];
        for (int i = 0; i < elements.length; i++) {
            Element element = parser.getElement(i);
            elements[i] = new Hashtable();
            elements[i].put("type", element.tagName);
            for (int j = 0; j < element.getAttributeCount(); j++) {
                Attribute attribute = element.getAttribute(j);
                if (attribute != null && attribute.getValue() != null) {
                    elements[i].put(attribute.getName(), attribute.getValue());
                }
            }
        }
        // Both handlers get the same array, handleResponses first.
        client.handleResponses(elements);
        client.finishResponses(elements);
    }

    public final void onError(HttpRequest resp) {
        client.showMessage(resp.getErrorMessage());
    }

    /**
     * Reads big-endian, so bytes 0x01 0x02 give 258. The cast to short makes 0xFF 0xFF give -1.
     */
    static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 255) << 8 | bytes[offset + 1] & 255);
    }

    // the settings record as MboxApp.loadSettings reads it: count, then (byte key length, key, short value length, value)
    static byte[] serialize(Hashtable settings) {
        // Key lengths take one byte and value lengths two. For example, key "vol" with value "48"
        // writes 03 v o l 00 02 4 8 after the count.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(settings.size());
            for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                byte[] keyBytes = utf8(key);
                byte[] valueBytes = utf8((String) settings.get(key));
                out.writeByte(keyBytes.length);
                out.write(keyBytes);
                out.writeShort(valueBytes.length);
                out.write(valueBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
