/*
 * Central object of the client. It loads key/value settings from a record store, builds device
 * identification strings and creates the browser screen. It then routes calls from the host
 * application to that screen and its network engine. Most request methods first call showBrowser,
 * which makes the screen current and starts its render thread and the engine's queue, then switch
 * the screen to mode 1 before the engine sends. handleAction uses the stored settings to decide
 * whether an action is answered at once through the listener or must go through the screen.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import app.ui.event.ActionHandler;
import app.ui.event.Record;
import app.ui.event.Settings;
import app.ui.event.Style;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MboxApp {

    /**
     * Opened lazily and shared by every instance. openRecordStore makes sure a fresh store has a
     * record to read and overwrite.
     */
    private static RecordStore recordStore = null;
    /**
     * Maps String keys to String values. They come from the record, or are defaults when nothing
     * is stored; checkState reads and updates them.
     */
    public Hashtable settings;
    private String versionString;
    private String screenSizeKey;
    public int screenWidth;
    public int screenHeight;
    private String largeFontKey;
    private String mediumFontKey;
    private String smallFontKey;
    public Display display;
    public MIDlet midlet;
    public Displayable screen;
    public boolean hasPointer;
    public final int leftSoftKey;
    public final int rightSoftKey;
    public int colorCode;
    public int nullToken;
    public int longPressCount;
    public String gotoUrl;
    private BaseCanvas controller;
    private ActionHandler listener;
    public int pendingRequest;
    public static boolean charScreenShown = false;
    public static boolean caseChanged;

    public MboxApp(MIDlet midlet, Display display, Displayable screen,
            ActionHandler listener, int width, int height, int leftSoftKey, int rightSoftKey,
            int colorCode, int nullToken, int longPressCount, String gotoUrl) {

        // loadSettings also sets HttpRequest.mbsBaseUrl when a non-empty _server entry is stored.
        settings = loadSettings();
        if (settings == null) {
            settings = new Hashtable();
        }

        // Only the part before the first slash is kept, e.g. "Model/1.0" becomes "Model". A slash
        // at index 0 leaves the value unchanged.
        String platform = System.getProperty("microedition.platform");
        int slash = platform.indexOf('/');
        if (slash > 0) {
            platform = platform.substring(0, slash);
        }

        // With platform "Model" this yields "SN2010-Model/4".
        this.versionString = new StringBuffer("SN2010-").append(platform).append("/").append(4).toString();

        this.display = display;
        this.screen = screen;
        this.midlet = midlet;
        this.screenWidth = width;
        this.screenHeight = height;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.colorCode = colorCode;
        this.nullToken = nullToken;
        this.longPressCount = longPressCount;
        this.gotoUrl = gotoUrl;

        // Yields a key such as "240X320" from the width and height passed in.
        this.screenSizeKey = new StringBuffer(String.valueOf(screenWidth)).append("X").append(this.screenHeight).toString();
        // Each font key is the width of this one sample character and the font height, e.g.
        // "16X18" for a large font 16 pixels wide and 18 high.
        String wideChar = "\u56fd";
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.largeFontKey = new StringBuffer(String.valueOf(f.stringWidth(wideChar))).append("X").append(f.getHeight()).toString();
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.mediumFontKey = new StringBuffer(String.valueOf(f.stringWidth(wideChar))).append("X").append(f.getHeight()).toString();
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.smallFontKey = new StringBuffer(String.valueOf(f.stringWidth(wideChar))).append("X").append(f.getHeight()).toString();
        this.listener = listener;
        controller = null;
        controller = new BrowserCanvas(this);
        controller.setListener(listener);
    }

    public final String getVersionString() {
        return this.versionString;
    }

    public final String getScreenSizeKey() {
        return this.screenSizeKey;
    }

    public final String getLargeFontKey() {
        return this.largeFontKey;
    }

    public final String getMediumFontKey() {
        return this.mediumFontKey;
    }

    public final String getSmallFontKey() {
        return this.smallFontKey;
    }

    /**
     * True only when _uid is present and its string form is non-empty.
     */
    public final boolean hasUserId() {
        if (this.settings.get("_uid") != null && this.settings.get("_uid").toString().length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Switches the screen to mode 2 and always returns 1.
     */
    public final int reload() {
        this.controller.setMode(2);
        return 1;
    }

    private void showBrowser() {
        // Does nothing while the browser is already current, so no second render thread is
        // started.
        if (this.display.getCurrent() != this.controller) {
            // Records that the browser has been shown at least once; handleAction checks it before
            // calling onBack.
            charScreenShown = true;
            // The screen is reinitialized only when its backToMenu flag is set.
            if (this.controller.backToMenu) {
                this.controller.initialize();
            }
            this.display.setCurrent(this.controller);
            // A new Thread is created each time the screen becomes current. running is set before
            // start().
            this.controller.thread = new Thread(this.controller);
            this.controller.running = true;
            this.controller.thread.start();
            this.controller.engine.startQueue();
        }
    }

    /**
     * Overwrites record 1 with the given bytes. Failures are printed and swallowed, so the caller
     * is never told.
     */
    public final void saveRecord(byte[] record) {
        try {
            openRecordStore().setRecord(1, record, 0, record.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if absent and adds an empty record when it holds none. In a fresh store,
     * getRecord(1) and setRecord(1) then have a record to target.
     */
    private static RecordStore openRecordStore() throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("mboxclient", true);
            byte empty[] = new byte[0];
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(empty, 0, 0);
            }
        }
        return recordStore;
    }

    /**
     * Record layout is a short entry count, then per entry a one-byte key length, the key's
     * modified-UTF-8 bytes, a short value length and the value bytes.
     */
    private Hashtable loadSettings() {
        Hashtable loaded = new Hashtable();
        byte[] record = readRecord();
        if (record == null) {
            // Defaults are used only when nothing is stored; checkState parses these as integers.
            loaded.put("_vCInterval", "5");
            loaded.put("_vTInterval", "3");
            loaded.put("_vertifyValue", "0");
            loaded.put("_lastvTime", "0");

            return loaded;
        } else {
            try {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytesIn);
                short count = in.readShort();
                short index = 0;

                // The catch sits outside the loop, so a read error stops parsing but keeps the
                // entries read so far.
                while (index < count) {
                    // The key length is a signed byte, so keys up to 127 bytes fit. A length of 0
                    // gives null bytes, which readUtfString turns into an empty string.
                    byte keyLength = in.readByte();
                    byte[] keyBytes = readBytes(keyLength, in);
                    String key = readUtfString(keyBytes, 0, keyLength);
                    short valueLength = in.readShort();
                    byte[] valueBytes = readBytes(valueLength, in);
                    String value = readUtfString(valueBytes, 0, valueLength);
                    loaded.put(key, value);
                    index++;
                }

            } catch (Exception e) {
            }

            // A stored non-empty _server value replaces HttpRequest.mbsBaseUrl.
            String host = (String) loaded.get("_server");
            if ((host != null) && (host.length() > 0)) {
                HttpRequest.mbsBaseUrl = host;
            }

            return loaded;
        }
    }

    private byte[] readRecord() {
        byte[] record = null;
        try {
            record = openRecordStore().getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty record, as openRecordStore creates, counts as no settings.
        return (record == null || record.length == 0) ? null : record;
    }

    /**
     * Any failure, including null bytes or malformed data, leaves the result as an empty string.
     * The streams are closed on both paths.
     */
    private static String readUtfString(byte bytes[], int offset, int length) {
        String text = "";
        DataInputStream in = null;
        ByteArrayInputStream bytesIn = null;
        try {
            // prefix the raw bytes with their length so readUTF can decode them
            byte[] utfBytes = new byte[length + 2];
            // Big-endian prefix, e.g. length 300 gives bytes 0x01 and 0x2C.
            utfBytes[0] = (byte) (length >> 8);
            utfBytes[1] = (byte) length;
            System.arraycopy(bytes, 0, utfBytes, 2, length);
            bytesIn = new ByteArrayInputStream(utfBytes);
            in = new DataInputStream(bytesIn);
            text = in.readUTF();
            in.close();
            in = null;
            bytesIn.close();
            bytesIn = null;
        } catch (IOException e) {
        } catch (Exception e) {
        }

        // Streams are still open here only when an exception skipped the closes above.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (bytesIn != null) {
                bytesIn.close();
            }
        } catch (IOException e) {
        }

        return text;
    }

    /**
     * Returns null for a non-positive length. If the stream ends early, the partly filled array
     * comes back with zeros after the last byte read.
     */
    private static byte[] readBytes(int length, DataInputStream in) {
        byte[] bytes = null;
        if (length > 0 && in != null) {
            try {
                bytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytes[i] = in.readByte();
                }

            } catch (IOException e) {
            }
            return bytes;
        } else {
            return null;
        }
    }

    /**
     * States 17 and 18 are checked against the settings first. When checkState returns -1, the
     * listener gets event 1 or 2 with an empty Action and the browser is not shown. Any other
     * result opens the browser and is kept in pendingRequest.
     */
    public final void handleAction(int id, int state) {
        int t;
        switch (state) {
            case 17:
                t = checkState(state);

                if (t == -1) {
                    listener.handleEvent(1, new app.ui.event.Action(0, 0, null));
                    return;
                }

                break;
            case 18:
                t = checkState(state);

                if (t == -1) {
                    // onBack is called only if the browser screen has been shown before.
                    if (charScreenShown) controller.onBack();
                    listener.handleEvent(2, new app.ui.event.Action(0, 0, null));
                    return;
                }

                break;

            default:
                t = state;
        }

        showBrowser();
        pendingRequest = t;
        // Id 2 sets mode 0 without the connecting display. Any other id shows it and uses mode 1.
        if (id == 2) {
            controller.setMode(0);

            return;
        }

        ((BrowserCanvas) controller).showConnecting(t);
        controller.setMode(1);
    }

    // Returns the type when the action has to go through the screen, or -1 when it can be reported directly.
    private int checkState(int type) {
        String user, sid, lastvTime, cInterval, tInterval, vertifyValue;
        int vValue, t1, t2;
        // Type 17 needs the screen when _uid or _sid is missing or empty.
        switch (type) {
            case 17:
                user = ((String) settings.get("_uid"));
                sid = ((String) settings.get("_sid"));
                if (user == null || user.length() == 0 || sid == null || sid.length() == 0) {
                    return type;
                }
                return -1;
            case 18:
                user = ((String) settings.get("_vertifyUser"));
                vertifyValue = ((String) settings.get("_vertifyValue"));
                lastvTime = ((String) settings.get("_lastvTime"));
                cInterval = (String) settings.get("_vCInterval");
                tInterval = (String) settings.get("_vTInterval");

                // Type 18 is answered directly only if _vertifyUser parses to a non-zero number,
                // _vertifyValue is below _vCInterval and the date gap is within _vTInterval.
                if (user != null && Integer.parseInt(user) != 0) {
                    vValue = Integer.parseInt(vertifyValue);
                    if (vValue < Integer.parseInt(cInterval)) {
                        Calendar rightNow = Calendar.getInstance();
                        // Today is packed as year*10000 + month*100 + day. The difference with the
                        // stored _lastvTime counts days only within one month.
                        int rTime = (rightNow.get(Calendar.YEAR) * 10000) + ((rightNow.get(Calendar.MONTH) + 1) * 100)
                                + rightNow.get(Calendar.DAY_OF_MONTH);

                        t1 = rTime - Integer.parseInt(lastvTime);
                        t2 = Integer.parseInt(tInterval);
                        // A negative difference, meaning _lastvTime is later than today, also
                        // sends the action to the screen.
                        if (t1 < t2 && t1 >= 0) {
                            // The counter is raised in memory only and then falls through to
                            // return -1.
                            vValue++;
                            settings.put("_vertifyValue", String.valueOf(vValue));
                            break;
                        } else {
                            return type;
                        }
                    } else {
                        return type;
                    }
                } else {
                    return type;
                }
            default:
                break;
        }

        return -1;
    }

    /**
     * Starts the engine's queue before each send but does not bring the browser forward.
     */
    protected final void sendRequest(int requestId) {
        this.controller.engine.startQueue();
        this.controller.engine.sendRequest(requestId);
    }

    protected final void sendFeedQuery(int type, int size, int withDataValue) {
        this.controller.engine.startQueue();
        this.controller.engine.sendFeedQuery(type, size, withDataValue);
    }

    protected final void sendScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo) {
        // Score, payment, challenge and give-up calls all show the browser with the same fixed
        // message and mode 1 before the engine sends.
        showBrowser();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    protected final void startConnectWith(int op, int amount, String message, String cc, String bc) {
        showBrowser();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendPayment(op, amount, message, cc, bc);
    }

    protected final void sendChallenge(String oppUin, String dataKey, int level) {
        showBrowser();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendChallenge(oppUin, dataKey, level);
    }

    protected final void sendGiveUp(String oppUin) {
        showBrowser();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendGiveUp(oppUin);
    }

    public final BrowserCanvas getMainScreen() {
        return (BrowserCanvas) this.controller;
    }

    public final BaseCanvas getController() {
        return this.controller;
    }

    public final Settings getUserInfo() {
        return this.controller.engine.getCurrentUser();
    }

    public final Style getFriendInfo() {
        return this.controller.engine.getCurrentFriend();
    }

    public final Record[] getRankRecords() {
        return this.controller.engine.getRankRecords();
    }

    public final String getNotice() {
        return this.controller.engine.getNotice();
    }

    /**
     * Sets a static field on RequestQueue, so it applies to every queue.
     */
    public static void setUseGateway(boolean use) {
        app.ui.RequestQueue.useGateway = use;
    }
}
