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

    private static RecordStore recordStore = null;
    public Hashtable settings;
    private String versionString;
    private String screenSizeKey;
    public int screenWidth;
    public int screenHeight;
    private String latinFontKey;
    private String smallFontKey;
    private String tinyFontKey;
    public Display display;
    public MIDlet midlet;
    public Displayable screen;
    public boolean busy;
    public final int cellWidth;
    public final int cellHeight;
    public int colorCode;
    public int nullToken;
    public int longPressCount;
    public String gotoUrl;
    private BaseCanvas controller;
    private ActionHandler listener;
    public int selectedItem;
    public static boolean charScreenShown = false;
    public static boolean caseChanged;

    public MboxApp(MIDlet midlet, Display display, Displayable screen,
            ActionHandler listener, int width, int height, int cellWidth, int cellHeight,
            int colorCode, int nullToken, int longPressCount, String gotoUrl) {

        settings = loadSettings();
        if (settings == null) {
            settings = new Hashtable();
        }

        String platform = System.getProperty("microedition.platform");
        int slash = platform.indexOf('/');
        if (slash > 0) {
            platform = platform.substring(0, slash);
        }

        this.versionString = new StringBuffer("SN2010-").append(platform).append("/").append(4).toString();

        this.display = display;
        this.screen = screen;
        this.midlet = midlet;
        this.screenWidth = width;
        this.screenHeight = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.colorCode = colorCode;
        this.nullToken = nullToken;
        this.longPressCount = longPressCount;
        this.gotoUrl = gotoUrl;

        this.screenSizeKey = new StringBuffer(String.valueOf(screenWidth)).append("X").append(this.screenHeight).toString();
        String s = "\u56fd";
        Font f = Font.getFont(0, 0, 16);
        this.latinFontKey = new StringBuffer(String.valueOf(f.stringWidth(s))).append("X").append(f.getHeight()).toString();
        f = Font.getFont(0, 0, 0);
        this.smallFontKey = new StringBuffer(String.valueOf(f.stringWidth(s))).append("X").append(f.getHeight()).toString();
        f = Font.getFont(0, 0, 8);
        this.tinyFontKey = new StringBuffer(String.valueOf(f.stringWidth(s))).append("X").append(f.getHeight()).toString();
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

    public final String getLatinFontKey() {
        return this.latinFontKey;
    }

    public final String getSmallFontKey() {
        return this.smallFontKey;
    }

    public final String getTinyFontKey() {
        return this.tinyFontKey;
    }

    public final boolean hasUserId() {
        if (this.settings.get("_uid") != null && this.settings.get("_uid").toString().length() > 0) {
            return true;
        }

        return false;
    }

    public final int reload() {
        this.controller.setMode(2);
        return 1;
    }

    private void showController() {
        if (this.display.getCurrent() != this.controller) {
            charScreenShown = true;
            if (this.controller.backToMenu) {
                this.controller.initialize();
            }
            this.display.setCurrent(this.controller);
            this.controller.thread = new Thread(this.controller);
            this.controller.running = true;
            this.controller.thread.start();
            this.controller.engine.updateState();
        }
    }

    public final void saveRecord(byte[] record) {
        try {
            openRecordStore().setRecord(1, record, 0, record.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static RecordStore openRecordStore() throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("mboxclient", true);
            byte fb[] = new byte[0];
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(fb, 0, 0);
            }
        }
        return recordStore;
    }

    private Hashtable loadSettings() {
        Hashtable t = new Hashtable();
        byte[] b = readRecord();
        if (b == null) {
            t.put("_vCInterval", "5");
            t.put("_vTInterval", "3");
            t.put("_vertifyValue", "0");
            t.put("_lastvTime", "0");

            return t;
        } else {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bis);
                short count = dis.readShort();
                short idx = 0;

                while (idx < count) {
                    byte kl = dis.readByte();
                    byte[] kb = readBytes(kl, dis);
                    String key = readUtfString(kb, 0, kl);
                    short vl = dis.readShort();
                    byte[] vb = readBytes(vl, dis);
                    String value = readUtfString(vb, 0, vl);
                    t.put(key, value);
                    idx++;
                }

            } catch (Exception e) {
            }

            String host = (String) t.get("_server");
            if ((host != null) && (host.length() > 0)) {
                HttpRequest.mbsBaseUrl = host;
            }

            return t;
        }
    }

    private byte[] readRecord() {
        byte[] record = null;
        try {
            record = openRecordStore().getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (record == null || record.length == 0) ? null : record;
    }

    private static String readUtfString(byte bytes[], int offset, int length) {
        String s = "";
        DataInputStream dist = null;
        ByteArrayInputStream bist = null;
        try {
            // prefix the raw bytes with their length so readUTF can decode them
            byte[] utfBytes = new byte[length + 2];
            utfBytes[0] = (byte) (length >> 8);
            utfBytes[1] = (byte) length;
            System.arraycopy(bytes, 0, utfBytes, 2, length);
            bist = new ByteArrayInputStream(utfBytes);
            dist = new DataInputStream(bist);
            s = dist.readUTF();
            dist.close();
            dist = null;
            bist.close();
            bist = null;
        } catch (IOException e) {
        } catch (Exception e) {
        }

        try {
            if (dist != null) {
                dist.close();
            }
        } catch (IOException e) {
        }
        try {
            if (bist != null) {
                bist.close();
            }
        } catch (IOException e) {
        }

        return s;
    }

    private static byte[] readBytes(int length, DataInputStream dis) {
        byte[] bytes = null;
        if (length > 0 && dis != null) {
            try {
                bytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytes[i] = dis.readByte();
                }

            } catch (IOException e) {
            }
            return bytes;
        } else {
            return null;
        }
    }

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
                    if (charScreenShown) controller.onBack();
                    listener.handleEvent(2, new app.ui.event.Action(0, 0, null));
                    return;
                }

                break;

            default:
                t = state;
        }

        showController();
        selectedItem = t;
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

                if (user != null && Integer.parseInt(user) != 0) {
                    vValue = Integer.parseInt(vertifyValue);
                    if (vValue < Integer.parseInt(cInterval)) {
                        Calendar rightNow = Calendar.getInstance();
                        int rTime = (rightNow.get(Calendar.YEAR) * 10000) + ((rightNow.get(Calendar.MONTH) + 1) * 100)
                                + rightNow.get(Calendar.DAY_OF_MONTH);

                        t1 = rTime - Integer.parseInt(lastvTime);
                        t2 = Integer.parseInt(tInterval);
                        if (t1 < t2 && t1 >= 0) {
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

    protected final void dispatchCode(int code) {
        this.controller.engine.updateState();
        this.controller.engine.sendRequest(code);
    }

    protected final void dispatchTriple(int split, int start, int end) {
        this.controller.engine.updateState();
        this.controller.engine.sendFeedQuery(split, start, end);
    }

    protected final void startConnect(int op, String server, int aLen, int bLen, String text, String cc, String bc) {
        showController();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendScore(op, server, aLen, bLen, text, cc, bc);
    }

    protected final void startConnectWith(int op, int amount, String message, String cc, String bc) {
        showController();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendPayment(op, amount, message, cc, bc);
    }

    protected final void startLogin(String user, String pass, int code) {
        showController();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendChallenge(user, pass, code);
    }

    protected final void showNotice(String notice) {
        showController();
        ((BrowserCanvas) controller).showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");

        controller.setMode(1);
        controller.engine.sendGiveUp(notice);
    }

    public final BrowserCanvas getMainScreen() {
        return (BrowserCanvas) this.controller;
    }

    public final BaseCanvas getController() {
        return this.controller;
    }

    public final Settings getRecordModel() {
        return this.controller.engine.getCurrentUser();
    }

    public final Style getDataModel() {
        return this.controller.engine.getCurrentFriend();
    }

    public final Record[] getItemArray() {
        return this.controller.engine.getRankRecords();
    }

    public final String getGotoUrl() {
        return this.controller.engine.getNotice();
    }

    public static void setDebug(boolean is) {
        app.ui.RequestQueue.altHostMode = is;
    }
}
