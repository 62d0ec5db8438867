/*
 * Turns batches of server response elements into screen content, stored settings and game data,
 * and builds the requests sent through the network connection. handleResponses resolves each
 * element's "type" string to its index in PageItem.tagNames and dispatches on that index. Page
 * content goes to the main screen, and setting elements are saved. Action elements update the
 * controller, then pass to applyResponse and the listener. Data elements collect in records, which
 * applyResponse reduces to the current user, friend or rank list read by the getters. tickWaiting
 * and resetWait drive the progress value shown while a request is waiting, and finishResponses
 * clears records.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.ui.event.Action;
import app.ui.event.ActionHandler;
import app.ui.event.Record;
import app.ui.event.Settings;
import app.ui.event.Style;

public final class GameClient {

    private MboxApp app;
    private NetworkConnection connection;
    
    /**
     * Data objects (Record, Settings or Style) built from elements whose type resolves to index
     * 11, kept in arrival order until finishResponses clears them; applyResponse reads from here.
     */
    private Vector records;
    private Settings currentUser;
    private Style currentFriend;
    /**
     * Rank entries rebuilt by applyResponse for id 9, holding at most one entry per uid and at
     * most 50 entries.
     */
    private Vector rankRecords;
    private String notice;
    
    /**
     * Set to 1 by resetWait while a request is pending; tickWaiting sets it back to 0 on
     * completion or timeout.
     */
    public int state;
    /**
     * Called for every action element without a null check, so it must be assigned before any
     * action element arrives.
     */
    ActionHandler listener;
    public int progress;  //0~100
    /**
     * Counts waiting ticks so that progress creeps up only once every 8 ticks.
     */
    private int tickCounter;
    /**
     * Set by finishResponses and showMessage; once true, tickWaiting stops the timeout count and
     * fills progress quickly.
     */
    public boolean received;
    /**
     * Ticks spent waiting without a response; the request is cancelled once this passes 300.
     */
    private int timeoutTicks;

    public GameClient(MboxApp app){
        this.app = app;
        records = new Vector();
        rankRecords = new Vector();
        connection = new NetworkConnection(app, this);
    }
   
    public final void startQueue(){
        connection.start();
    }
    
    public final void stopQueue(){
      connection.stop();
    }
    
    public final void cancel(){
        connection.cancel();
    }
    
    public final void handleResponses(Hashtable[] elements){
        
    	if (MboxApp.charScreenShown){
        	if (app.getController().initialized) {
        		app.getMainScreen().reset();
        	}
        	BaseCanvas.images.removeAllElements();
    	}
        for (int i = 0; i < elements.length; i++) {
        	
            // Stays -1 when the type string is not in tagNames, and that matches no case, so the
            // element is skipped; index 6 is skipped the same way.
            int tag = -1;
            String tagName = getString(elements[i], "type");
            for (int j = 0; j < PageItem.tagNames.length; j++) {
            	if (PageItem.tagNames[j].equals(tagName)) {
            		tag = j;
            		break;
            	}
			}
            
            switch(tag){
                case 0: {
                    app.getMainScreen().addText(elements[i]);
                    break;
                }
                case 1: {
                    app.getMainScreen().addInput(elements[i]);
                    break;
                }
                case 2: {
                    app.getMainScreen().addButton(elements[i]);
                    break;
                }
                case 3: {
                	// Each setting is stored into app.settings and the whole map is saved again. A
                	// name ending in "_server" also switches HttpRequest.mbsBaseUrl to the new
                	// value.
                	Hashtable element = elements[i];
                    
                    if (getString(element, "name").endsWith("_server")) {
                    	HttpRequest.mbsBaseUrl = getString(element, "value");
                    }
                    
                    app.settings.put(element.get("name"), element.get("value"));
                    app.saveRecord(NetworkConnection.serialize(app.settings));
                    break;
                }
                case 4: {
                    app.getMainScreen().newLine();
                    break;
                }
                case 5: {
                	// A non-empty value is Base64 image data, decoded into BaseCanvas.images
                	// before the screen item is added.
                	Hashtable element = elements[i];
                    String imageData;
                    if ((imageData = getString(element, "value")).length() > 0) {
                        loadImage(imageData);
                    }
                    app.getMainScreen().addImage(element);
                    break;
                }
                case 7: {
                	Hashtable element = elements[i];
                    // Missing or empty id gives -1, which falls to the default branch of the id
                    // switch below.
                    int id = getInt(element, "id", -1);
                    Action action;
                    try {
                        String code = getString(element, "code");
                        String subCode = getString(element, "subCode");
                        String msg = getString(element, "msg");
                        
                        // Lengths in the packed form count UTF-8 bytes, not characters, because
                        // the value is turned into its UTF-8 bytes first. Example: a count of 1,
                        // key length 4, key "code", value length 1, value "0" yields {code=0} and
                        // so Action(0, -1, ""). A count of 0 leaves element null.
                        if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0) {
                            // packed map: count, then (byte length + key, short length + value) pairs
                            byte[] buffer = getString(element, "value").getBytes("UTF-8");
                            int offset = 0;
                            short mapSize = NetworkConnection.readShort(buffer, 0);
                            offset += 2;
                            
                            if (mapSize != 0) {
                                Hashtable map = new Hashtable(mapSize);
                                
                                for (int j = 0; j < mapSize; j++) {
                                    byte keyLen = buffer[offset++];
                                    String key = new String(buffer, offset, keyLen, "UTF-8");
                                    offset += keyLen;
                                    short valLen = NetworkConnection.readShort(buffer, offset);
                                    offset += 2;
                                    String value = new String(buffer, offset, valLen, "UTF-8");
                                    offset += valLen;
                                    map.put(key, value);
                                }
                                element = map;
                            } else {
                                element = null;
                            }
                        } else {
                            element = new Hashtable(3);
                            element.put("code", code);
                            element.put("subCode", subCode);
                            element.put("msg", msg);
                        }
                        action = new Action(getInt(element, "code", -1), getInt(element, "subCode", -1), getString(element, "msg"));
                    }
                    catch (Exception err) {
                        // Any failure while decoding or parsing falls back to Action(-1, -1, ""),
                        // so the id dispatch and the listener still run.
                        err.printStackTrace();
                        action = new Action(-1, -1, "");
                    }
                    switch(id){
                        case 2:
                            switch (action.getCode()) {
                                // Example: with _vCInterval "3", _vertifyValue steps 0, 1, 2, 3,
                                // then wraps back to 0. Both settings must hold numbers, or
                                // parseInt throws.
                                case 0:
                                    int verifyValue = Integer.parseInt((String) app.settings.get("_vertifyValue"));
                                    verifyValue = verifyValue == Integer.parseInt((String) app.settings.get("_vCInterval")) ? 0 : verifyValue + 1;
                                    app.settings.put("_vertifyValue", String.valueOf(verifyValue));
                                    app.getController().refresh();
                                    break;
                                case 1:
                                    app.getController().showPageMessage(5, action.getMessage());
                                    app.getController().setMode(5);
                                    break;
                            }
                            break;
                        case 1:
                            // For id 1, code 1 switches to mode 1 only if it is not already
                            // active, then shows the message. Code 2 reloads the app before
                            // showing the message.
                            switch (action.getCode()) {
                                case 1:
                                    if (app.getController().mode != 1) {
                                        app.getController().setMode(1);
                                    }
                                    app.getController().showPageMessage(1, action.getMessage());
                                    break;
                                case 2:
                                    app.reload();
                                    app.getController().showPageMessage(2, action.getMessage());
                                    break;
                            }
                            break;
                        default:
                        	
                    		// For other ids, the character screen is refreshed and app.screen is
                    		// made current again; without that screen, the queue is stopped.
                    		if (MboxApp.charScreenShown) {
                    			app.getController().refresh();
                                if(app.screen != null){
                                   app.display.setCurrent(app.screen);     
                                }
                    		}else{
                    			connection.stop();
                    		}
                    		break;
                    }
                    
                    // applyResponse runs before the listener, so getCurrentUser, getCurrentFriend,
                    // getRankRecords and getNotice already reflect this action when the handler
                    // reads them.
                    applyResponse(id, action);
                    listener.handleEvent(id, action);
                    break;
                }
                case 8: {
                	Hashtable element = elements[i];
                    app.getMainScreen().addRule(element);
                    break;
                }
                case 9:{
                    // Horizontal space: the cursor moves right by "pixel" and wraps to a new line
                    // once it passes contentWidth. For example, 30 pixels from x=220 on a 240-wide
                    // area gives 250, which wraps.
                    BrowserCanvas canvas = app.getMainScreen();
                    
                	Hashtable element = elements[i];
                	canvas.cursorX += getInt(element, "pixel", 0);
                    if (canvas.cursorX > canvas.contentWidth) {
                    	canvas.newLine();
                    }
                    break;
                }
                case 10:{
                    // Redirect element: builds a redirect request from href, the '&'-separated
                    // cache params and the inputs named in addField, then sends it. The return
                    // skips the remaining elements and the empty-page check below.
                    BrowserCanvas canvas = app.getMainScreen();
                    Request link = new Request();
                    Hashtable element = elements[i];
                    link.redirect = true;
                    link.path = getString(element, "href");
                    EditorItem[] fields = canvas.findInputsByName(getString(element, "addField"));
                    link.setParams(getString(element, "cache"));
                    canvas.currentLink = link;
                    canvas.engine.sendWithFields(link, fields);
                    app.getMainScreen().showMessage("正在连接中...请稍后!");
                    return;                    
                }
                case 11:{
                    Hashtable element = elements[i];
                    // Id 9 builds a Record, id 7 a Settings and ids 8 and 10 a Style; missing
                    // numbers default to 0 and missing strings to "". Other ids add nothing.
                    switch (getInt(element, "id", -1)) {
                        case 9:
                            Record record = new Record();
                            record.uid = getString(element, "uid");
                            record.age = getInt(element, "age", 0);
                            record.dataKey = getString(element, "dataKey");
                            record.dataValue = getString(element, "dataValue");
                            record.nickName = getString(element, "nickName");
                            record.score = getInt(element, "score", 0);
                            record.sex = getInt(element, "sex", 0);
                            record.time = getInt(element, "time", 0);
                            record.type = getInt(element, "iType", 0);
                            records.addElement(record);
                            break;
                        case 7:
                            Settings user = new Settings();
                            user.uid = getString(element, "uid");
                            user.age = getInt(element, "age", 0);
                            user.dataKey = getString(element, "dataKey");
                            user.dataValue = getString(element, "dataValue");
                            user.honor = getInt(element, "honor", 0);
                            user.level = getInt(element, "level", 0);
                            user.lost = getInt(element, "lost", 0);
                            user.nickName = getString(element, "nickName");
                            user.score = getInt(element, "score", 0);
                            user.sex = getInt(element, "sex", 0);
                            user.status = getInt(element, "status", 0);
                            user.win = getInt(element, "win", 0);
                            records.addElement(user);
                            break;
                        case 8:
                        case 10:
                            Style friend = new Style();
                            friend.uid =  getString(element, "uid");
                            friend.age = getInt(element, "age", 0);
                            friend.dataKey = getString(element, "dataKey");
                            friend.dataValue = getString(element, "dataValue");
                            friend.level = getInt(element, "level", 0);
                            friend.nickName = getString(element, "nickName");
                            friend.score = getInt(element, "score", 0);
                            friend.sex = getInt(element, "sex", 0);
                            records.addElement(friend);
                            break;
                    }
                    break;
                }
            }
        }
        
        // An empty page after the whole batch shows the busy-network message instead of a blank
        // screen.
        if (MboxApp.charScreenShown) {
        	if(app.getController().initialized){
        		app.getMainScreen().advanceLine();
        	}
        	if(app.getMainScreen().items.size() == 0){
        		app.getMainScreen().showMessage("网络连接繁忙, 请稍后再试!");
        	}
        }
    }
    
    public final void finishResponses(Hashtable[] elements){
        // Marks the response as received for tickWaiting and clears the collected records. With
        // the character screen shown and the controller initialized, the raw elements are also
        // pushed onto the main screen's history.
        received = true;
        records.removeAllElements();
        if (MboxApp.charScreenShown) {
            if (app.getController().initialized) {
            	app.getMainScreen().pushHistory(elements);
            }
        }
    }
    
    /**
     * Never returns null: a missing key yields "".
     */
    public static String getString(Hashtable map, String name){
        String value;
        if ((value = (String) map.get(name)) == null) {
            value = "";
        }
        return value;
    }
    
    /**
     * A missing or empty value yields defValue. Any other text goes through Integer.parseInt,
     * which throws NumberFormatException when it is not a number.
     */
    public static int getInt(Hashtable map, String name, int defValue){
        String value;
        if ((value = (String) map.get(name)) == null || value.length() == 0) {
            return defValue;
        }
        return Integer.parseInt(value);
    }

    private static void loadImage(String data){
        // A bad Base64 string or image data is only printed, so that image is missing from
        // BaseCanvas.images while the screen item is still added.
        try {
            byte[] buffer = Base64.decode(data);
            Image image = Image.createImage(buffer, 0, buffer.length);
            BaseCanvas.images.addElement(image);
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }
 
    /**
     * Call once per tick. Before a response, progress climbs by 1 every 8 ticks but stops at 40.
     * After a response, it climbs by 15 per tick, clamped to 100; for example 40, 55, 70, 85, 100,
     * after which state returns to 0.
     */
    public final void tickWaiting(){
       	if(state == 1){
       		if(received){
       			progress += 15;
       			if(progress > 100){
       				progress = 100;
       			}
       			if(progress == 100){
       				state = 0;       				
       			}
       		}else{
       			if(progress < 40){
           			// The post-increment makes this true on ticks 0, 8, 16 and so on.
           			if(tickCounter++ % 8 == 0){
           				progress++;
           			}
       			}
       			timeoutTicks++;
       			// Times out on the 301st tick without a response, cancelling the connection and
       			// showing the timeout message.
       			if(timeoutTicks > 300){
       				connection.cancel();
       				showMessage("连接超时, 请重试!");
       				state = 0;
       			}
       		}
       	}
    }
    
    
    /**
     * Starts the waiting state with all counters cleared; call this when a request begins so
     * tickWaiting measures that request.
     */
    public final void resetWait(){
		state = 1;
		progress = 0;
		tickCounter = 0;
		received = false;
		timeoutTicks = 0;		
    }

    public final void showMessage(String msg){
    	// Without the character screen the message is not shown; the queue is stopped instead.
    	// Either way, received is set so the wait ends instead of timing out.
    	if(MboxApp.charScreenShown){
    		app.getController().showPageMessage(app.getController().mode, msg);
        }else{
			connection.stop();
        }
        received = true;  
    }
    
   
	private static void setRequestPath(Request req, int requestId) {
		// Maps a request id to its server path, some with a fixed _type query. Unknown ids leave
		// path at the Request default of "".
		switch (requestId) {
		case 10:
			req.path = "index.m";
			return;
		case 101:
			req.path = "login.m";
			return;
		case 18:
			req.path = "verify.m";
			return;
		case 17:
			req.path = "loginInput.m";
			return;
		case 16:
			req.path = "profile.m";
			return;
		case 12:
			req.path = "scoreTop.m";
			return;
		case 100:
			req.path = "help.m";
			return;		
		case 102:
			req.path = "logout.m";
			return;
		case 20:
			req.path = "onlineList.m";
			return;

		case 1001:
			req.path = "invoke/getUserInfo.m";
			return;
		case 1002:
			req.path = "invoke/getOppUserInfo.m";
			return;
		case 1003:
			req.path = "invoke/getServTime.m";
			return;		
		case 2003:
			req.path = "invoke/getRankData.m" + "?_type=1";
			return;
		case 2002:
			req.path = "invoke/getRankData.m" + "?_type=2";
			return;
		case 2005:
			req.path = "invoke/getRankData.m" + "?_type=3";
			return;	
		case 2100:
			req.path = "invoke/uploadData.m";
			return;
		case 1509:
			req.path = "invoke/joinChallenge.m";
			return;
		case 1510:
			req.path = "invoke/giveUpChallenge.m";
			return;
		case 1504:
			req.path = "invoke/getFeedInfo.m" + "?_type=0";
			return;
		case 1505:
			req.path = "invoke/getFeedInfo.m" + "?_type=1";
			return;
		case 1506:
			req.path = "invoke/getFeedInfo.m" + "?_type=2";
			return;
		case 1507:
			req.path = "invoke/getFeedInfo.m" + "?_type=3";
			return;
		case 1508:
			req.path = "invoke/getFeedInfo.m" + "?_type=4";
			return;
		case 1:	
			req.path = "invoke/pay.m" + "?_type=1";
			return;
		case 2:
			req.path = "invoke/pay.m" + "?_type=2";
			return;
		default:
			break;
		}
	}
    
    public final void sendRequest(int requestId) {
		// Every request carries the stored _uid, _sid and _a8. Request 18 also sends the value
		// stored under the user's uid, using the uid itself as the parameter name.
		Request req = new Request();
		setRequestPath(req, requestId);
		req.namedParams = new Hashtable();

		String uid = (String) app.settings.get("_uid");
        if (requestId == 18){
			if (uid != null) {
				String vs = (String) app.settings.get(uid);
				if (vs != null) {
					req.namedParams.put(uid, vs);
				}
			}
		}
		addAuthParams(req);
        connection.send(req, null);
	}
    public final void sendWithFields(Request req, EditorItem[] fields) {
        // An empty path means the link had nowhere to go, so nothing is queued.
        if (req.path.length() == 0) {
            return;
        }
        connection.send(req, fields);
    }

	/**
	 * Clears only the derived user, friend and rank data; notice and records are left as they are.
	 */
	public final void reset() {
		currentUser = null;
		currentFriend = null;
		rankRecords.removeAllElements();
	}
    
	private void addAuthParams(Request req) {
		// Each of the three parameters is always present, with "" when unset, since Hashtable does
		// not accept null values.
		String uid = (String) app.settings.get("_uid");
		String sid = (String) app.settings.get("_sid");
		String a8 = (String) app.settings.get("_a8");
		if (uid == null) {
			req.namedParams.put("_uid", "");
		} else {
			req.namedParams.put("_uid", uid);
		}

		if (sid == null) {
			req.namedParams.put("_sid", "");
		} else {
			req.namedParams.put("_sid", sid);
		}

		if (a8 == null) {
			req.namedParams.put("_a8", "");
		} else {
			req.namedParams.put("_a8", a8);
		}
	}
	
	
	//提交用户数据(积分)
	protected final void sendScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo) {
		// oppUin, dataKey, dataValue and extInfo are put directly into a Hashtable, so none may be
		// null.
		Request req = new Request();
		setRequestPath(req, 2100);
		req.namedParams = new Hashtable();
		addAuthParams(req);

		req.namedParams.put("_score", String.valueOf(score));
		req.namedParams.put("_oppUin", oppUin);
		req.namedParams.put("_oppScore", String.valueOf(oppScore));
		req.namedParams.put("_winner", String.valueOf(winner));
		req.namedParams.put("_dataKey", dataKey);
		req.namedParams.put("_dataValue", dataValue);
		req.namedParams.put("_extInfo", extInfo);
		
        
		connection.send(req, null);
	}
	
	//购买道具
	protected final void sendPayment(int type, int num, String goodsId, String goodsName, String addLimit) {
		//type 只能为 1 或 2
		if(type!=1 && type!= 2){ 			return; 		}
		// The type also serves as the request id, so 1 and 2 select the two pay.m variants. _pwd
		// is sent as "" when not stored.
		Request req = new Request();
		setRequestPath(req, type);
		req.namedParams = new Hashtable();
		addAuthParams(req);
		String _pwd = (String)app.settings.get("_pwd");
		if (_pwd == null) {
			req.namedParams.put("_pwd", "");
		} else {
			req.namedParams.put("_pwd", _pwd);
		}
		req.namedParams.put("_amount", String.valueOf(num));
		req.namedParams.put("_goodsId", goodsId);
		req.namedParams.put("_goodsName", goodsName);
		req.namedParams.put("_extInfo", addLimit);
        
		connection.send(req, null);
	}

	
	//获取接口信息
	protected final void sendFeedQuery(int type, int size, int withDataValue) {
		// Types 0 to 4 become ids 1504 to 1508, that is getFeedInfo with _type 0 to 4; any other
		// type gets an empty path.
		type += 1504;
		Request req = new Request();
		setRequestPath(req, type);
		req.namedParams = new Hashtable();
		addAuthParams(req);
		req.namedParams.put("_size", String.valueOf(size));
		req.namedParams.put("_withDataValue", String.valueOf(withDataValue));
        
		connection.send(req, null);
	}
	
	
	//加入挑战
	protected final void sendChallenge(String oppUin, String dataKey, int level) {
		Request req = new Request();
		setRequestPath(req, 1509);
		req.namedParams = new Hashtable();
		addAuthParams(req);

		req.namedParams.put("_oppUin", oppUin);
		// The level is sent under the _oppScore parameter.
		req.namedParams.put("_oppScore", String.valueOf(level));
		req.namedParams.put("_dataKey", dataKey);
        
		connection.send(req, null);
	}
	//放弃挑战
	protected final void sendGiveUp(String oppUin) {
		Request req = new Request();
		setRequestPath(req, 1510);
		req.namedParams = new Hashtable();
		addAuthParams(req);

		req.namedParams.put("_oppUin", oppUin);
		
		connection.send(req, null);
	}
	
    private void applyResponse(int id, Action action){
    	
        switch(id){
            case 6:{
                notice = action.getMessage();
                break;
            }
            case 8:
            case 10:
                Object friend;
                currentFriend = null;
                
                if (records.size() > 0 && (friend = records.elementAt(records.size() - 1)) instanceof Style) {
                    currentFriend = (Style) friend;
                    break;
                }
                break;
            case 7: 
                Object user;
                currentUser = null;
                
                if (records.size() > 0 && (user = records.elementAt(records.size() - 1)) instanceof Settings) {
                    currentUser = (Settings) user;
                    break;
                }
                break;
            case 9: 
                rankRecords.removeAllElements();
                
                // Keeps the first entry for each uid. At 50 entries the oldest is removed before
                // adding, so 55 distinct uids leave only the last 50.
                for (int i = 0; records != null && i < records.size(); i++) {
                    if (!(records.elementAt(i) instanceof Record)) {
                        continue;
                    }
                    Record record = (Record) records.elementAt(i);
                    int j;
                    for (j = 0; j < rankRecords.size(); j++) {
                        if (record.uid.equals(((Record) rankRecords.elementAt(j)).uid)) {
                            break;
                        }
                    }
                    if (j == rankRecords.size()) {
                        if (rankRecords.size() == 50) {
                            rankRecords.removeElementAt(0);
                        }
                        rankRecords.addElement(record);
                    }
                }
                break;

        }
    }
    
    public final Settings getCurrentUser(){
        return currentUser;
    }
    
    public final Style getCurrentFriend(){
        return currentFriend;
    }
    
    public final Record[] getRankRecords(){
        // Returns a new array each call, empty when there are no rank entries.
        Record[] array = new Record[rankRecords.size()];
        
        if (rankRecords.size() > 0) {
            rankRecords.copyInto(array);
        }
        return array;
    }
    
    public final String getNotice(){
        return notice;
    }
}
