/*
 * Drives the main menu, the save and load screens and the Config lookups of one running game
 * through the emulator's key calls. JUnit runs the tests in name order, and each one starts where
 * the previous one left the game. a_ starts the game and reaches the main menu, then menu opens an
 * item, toTitle comes back from the map and slot picks a save slot. e_ writes two slots that f_
 * loads, while r_ and s_ call the save and Config methods directly. t_ opens the platform zone
 * against a local server, and z_ quits, so it has to stay last.
 */
import static org.junit.Assert.*;

import app.ui.BrowserCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu (save/load, help, platform zone, quit) and the save and Config rules, in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHarness {
    /**
     * Collects the text of every emulator message once c_ registers its listener. Being static, it
     * keeps that text for the later check.
     */
    static final Vector requests = new Vector();

    /** From the main menu: the item-th entry. */
    static void menu(int item) throws Exception {
        // Here MainCanvas.frameCounter is the main-menu cursor. At most eight RIGHT presses move
        // it, and an item that is never reached fails the assertion below instead of looping.
        for (int i = 0; i < 8 && MainCanvas.frameCounter != item; i++) press(RIGHT);
        assertEquals("menu item in state " + MainCanvas.currentState, item, MainCanvas.frameCounter);
        press(FIRE);
    }

    /** From the map: system menu, last item "return to title", yes. */
    static void toTitle() throws Exception {
        press(RSK);
        waitState(59, 200);
        // UP takes the cursor from the first system-menu item to the last one, and the two FIREs
        // choose it and answer yes.
        press(UP, FIRE, FIRE);
        waitState(2, 600);
        // These are the same 110 frames toMainMenu waits, so the menu's intro animation has
        // finished before menu picks an item.
        frames(110);
    }

    /** On the save/load screen: picks a slot, FIRE, and for a save waits for its progress bar. */
    static void slot(int i) throws Exception {
        while (MenuScreen.recordIndex != i) press(DOWN);
        press(FIRE);
        // A save shows a progress bar while MenuScreen.animating holds. Waiting for it to clear
        // keeps the next key from landing mid-save.
        waitFor(() -> !MenuScreen.animating, 50);
    }

    @Test
    public void a_volumeSetting() throws Exception {
        start();
        toMainMenu();
        menu(2);
        waitState(4, 10);
        press(RIGHT);
        // toMainMenu answered yes to sound, and one RIGHT from that volume gives 60.
        assertEquals(60, AppLifecycle.volume);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, AppLifecycle.volume);          // bounded at 0
        press(RSK);
        waitState(2, 10);
    }

    @Test
    public void b_helpAndAbout() throws Exception {
        menu(3);
        waitState(5, 10);
        String help = new String(MenuScreen.helpText[0]);
        assertEquals(0, help.indexOf("【战斗】") % 8);      // each line starts a row of the 8-column panel
        hold(DOWN, 10);
        assertTrue(MenuScreen.scrollY > 0);
        press(RSK);
        waitState(2, 10);
        menu(4);
        waitState(7, 10);
        assertTrue(new String(MenuScreen.aboutText[0]).startsWith("剑侠传说"));
        press(RSK);
        waitState(2, 10);
    }

    @Test
    public void c_recommendedGamesAndFreeDownload() throws Exception {
        // Every message the emulator raises adds its text to requests. The game's download request
        // for a recommended title shows up this way, and the wait below matches on it.
        Message.addListener((level, title, text, e) -> requests.addElement(text));
        menu(6);
        waitState(115, 100);
        press(RIGHT);
        // The recommended-game cursor also lives in MainCanvas.frameCounter, so the title under it
        // is read through the same field.
        assertEquals("仙途奇缘", MainCanvas.gameTitles[MainCanvas.frameCounter]);
        press(LSK);
        waitFor(() -> requests.toString().contains("http://example.com/games/2.jar"), 50);
        press(RSK);
        waitState(2, 100);
    }

    @Test
    public void d_quitCancelled() throws Exception {
        menu(7);
        waitState(88, 10);
        // DOWN moves to the answer that cancels the quit. z_ presses FIRE straight away to confirm
        // it.
        press(DOWN, FIRE);
        waitState(2, 10);
    }

    @Test
    public void e_saveTwoSlots() throws Exception {
        menu(1);                                        // load: no save yet
        waitState(27, 10);
        // With no slot saved, FIRE only raises a message and stays in state 27. The first RSK
        // below closes the message and the second leaves the screen.
        press(FIRE);
        waitFor(() -> MainCanvas.overlayMode == 1, 10);   // "没有存档"
        assertEquals(27, MainCanvas.currentState);
        press(RSK);
        waitFor(() -> MainCanvas.overlayMode == 0, 20);
        press(RSK);
        waitState(2, 10);
        menu(0);                                        // new game
        skipIntro();
        walkTo(5, 10);
        // The gold is set by hand so each slot can be told apart later: 345 for slot 1 here and
        // 678 for slot 2.
        GameData.gold = 345;
        press(RSK);                                     // system menu, save, slot 1
        waitState(59, 200);
        // RSK from the map opened the system menu (state 59), and its first item leads to the save
        // screen (state 12).
        press(FIRE);
        waitState(12, 10);
        slot(0);
        assertEquals("青石村", SaveStore.slotNames[0]);
        // The first RSK leaves the save screen and the second closes the system menu, back on the
        // map.
        press(RSK, RSK);
        waitState(8, 200);
        walkTo(7, 6);                                   // below the crystal, facing it: slot 2
        GameData.gold = 678;
        press(UP, FIRE);
        waitState(12, 10);
        slot(1);
        press(RSK);
        waitState(8, 10);
        assertTrue(SaveStore.hasSavedSlot());
        assertEquals(2, SaveStore.slotMemberLevels[1].length);
    }

    @Test
    public void f_continueFromSlot() throws Exception {
        toTitle();
        menu(0);                                        // with a save the first item loads
        waitState(27, 10);
        slot(0);
        waitState(8, 1500);
        // Slot 1 was written standing on (5,10). By walkTo's rule that is x = 5 * 16 = 80 and y =
        // (10 + 1) * 16 = 176, and the gold comes back as the 345 set before that save.
        assertEquals(80, hero().posX);
        assertEquals(176, hero().posY);
        assertEquals(345, GameData.gold);
    }

    @Test
    public void g_scriptHelpPage() throws Exception {
        walkTo(1, 10);                                  // the notice on the left wall
        press(LEFT, FIRE);
        waitState(6, 20);
        assertTrue(new String(MenuScreen.gameText[0]).startsWith("【操作】"));
        press(RSK);
        waitState(8, 20);
    }

    @Test
    public void r_saveLoadRoundTrip() throws Exception {
        press(RSK);
        waitState(59, 200);
        // This is the first party member's unit. Its level and exp go into the save and must come
        // back from it.
        BattleUnit hero = GameData.units[GameData.partyIndices[0]];
        GameData.bagItems.removeAllElements();
        GameData.addStack(0, 0, 3, false);
        // The four extra shorts are stored with the equipment entry, and after the load the last
        // of them, 7, is read back at index 6.
        GameData.addStackWithExtra(1, 23, 1, (short) 4, (short) 5, (short) 6, (short) 7, false);
        GameData.gold = 4321;
        GameData.potential = 9;
        GameData.talents[1].level = 2;
        Config.featureFlags[40] = 7;
        hero.level = 5;
        hero.exp = 77;
        // Runs save steps 2 to 4 for slot 1 directly, without the save screen or its progress bar.
        // Every field is then cleared, so each match after loadSlot must come from the slot.
        for (int step = 2; step <= 4; step++) SaveStore.runSaveStep(1, step);
        GameData.bagItems.removeAllElements();
        GameData.gold = 0;
        GameData.potential = 0;
        GameData.talents[1].level = 0;
        Config.featureFlags[40] = 0;
        hero.level = 1;
        hero.exp = 0;
        assertTrue(SaveStore.loadSlot(1, true));
        assertEquals(2, GameData.bagItems.size());
        short[] equip = (short[]) GameData.bagItems.elementAt(1);
        assertEquals(7, equip[6]);
        assertEquals(3, ((short[]) GameData.bagItems.elementAt(0))[2]);
        assertEquals(4321, GameData.gold);
        assertEquals(9, GameData.potential);
        assertEquals(2, GameData.talents[1].level);
        assertEquals(7, Config.featureFlags[40]);
        assertEquals(5, hero.level);
        assertEquals(77, hero.exp);
        // The slot summary follows the save too: its first member level is the 5 stored above.
        assertEquals(5, SaveStore.slotMemberLevels[1][0]);
        press(RSK);
        waitState(8, 200);
    }

    @Test
    public void s_configLookups() throws Exception {
        // Index 2 is an expression over the variable bandit, an unset name x and lastValue. The
        // checks below make one side pass at a time.
        String[] strings = {"true", "false", "bandit==1&&x<3||lastValue>=2", "名"};
        int[] ints = {-1, 70000};
        short[][] rows = {{1, 2}};
        // A non-negative code comes back as itself, 5. The code -2 reads ints[1], 70000, and -1
        // gives -1, which ints[0] also holds.
        assertEquals(5, Config.lookupInt((short) 5, strings, ints));
        assertEquals(-1, Config.lookupInt((short) -1, strings, ints));
        assertEquals(70000, Config.lookupInt((short) -2, strings, ints));
        assertEquals("名", Config.lookupString((short) 3, strings));
        // For rows, -1 gives null and 0 returns the very row object, as assertSame checks.
        assertNull(Config.lookupShorts((short) -1, rows));
        assertSame(rows[0], Config.lookupShorts((short) 0, rows));
        assertTrue(Config.lookupBool((short) 0, strings));
        assertFalse(Config.lookupBool((short) 1, strings));
        // With bandit unset and lastValue 0 both sides fail, and lastValue 2 passes the right
        // side. bandit = 1 passes the left side, so x<3 holds while x is unset. bandit is removed
        // again afterwards so later tests don't see it.
        Config.variables.remove("bandit");
        Config.lastValue = 0;
        assertFalse(Config.lookupBool((short) 2, strings));
        Config.lastValue = 2;
        assertTrue(Config.lookupBool((short) 2, strings));
        Config.lastValue = 0;
        Config.setVariable("bandit", "1");
        assertTrue(Config.lookupBool((short) 2, strings));
        Config.variables.remove("bandit");
        // the generated script.pak read the same way: scene 1's event headers and the global config
        assertEquals(32, GameState.scripts[1].areaIndex);
        assertEquals(-1, GameState.scripts[2].areaIndex);
        assertEquals(20, GMIDlet.frameDelay);
        assertEquals("青石村", GameData.mapView.caption);
    }

    /** A field of the platform client (app.ui), "" if it can't be read. */
    static Object zone(Object owner, String type, String name) {
        try {
            // type names the class that declares the field, which may be a superclass of owner's
            // class, as BaseCanvas is below. Any failure yields "", so an unreadable field never
            // throws.
            Field field = Class.forName(type).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            return "";
        }
    }

    /** The texts of the platform page shown. */
    static String zoneText() {
        String text = "";
        Vector items = ((BrowserCanvas) access().getCurrent()).items;
        // Joins every item's TextLabel text with '|'. Field.get throws for an item that is not a
        // TextLabel, so such items add an empty segment, and a null items vector gives "".
        for (int i = 0; items != null && i < items.size(); i++) text += zone(items.elementAt(i), "app.ui.TextLabel", "text") + "|";
        return text;
    }


    @Test
    public void t_platformZone() throws Exception {
        // The address below is built from server.port(), so it follows whatever port the server
        // ended up on.
        platform.Server server = new platform.Server(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);  // the client's saved settings: _server = the stand-in
        // The record holds one setting: a short count, a key with a byte length, then a value with
        // a short length. writeBytes keeps one byte per char, which is enough for these ASCII
        // strings.
        out.writeShort(1);
        out.writeByte(7);
        out.writeBytes("_server");
        String url = "http://127.0.0.1:" + server.port() + "/";
        out.writeShort(url.length());
        out.writeBytes(url);
        // The emulator was started with an in-memory record store, so this record lives only in
        // this JVM, and it has to exist before menu(5) starts the client.
        RecordStore store = RecordStore.openRecordStore("mboxclient", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        toTitle();
        menu(5);
        waitFor(() -> access().getCurrent() instanceof BrowserCanvas, 50);
        BrowserCanvas zone = (BrowserCanvas) access().getCurrent();
        // Waits until the server has seen a request, the client engine is back in state 0 and a
        // label shows the zone's title.
        waitFor(() -> server.requests > 0 && zone.engine.state == 0 && zoneText().contains("武侠专区"), 200);
        access().keyPressed(RSK);                       // exit the zone: the confirm, then yes
        access().keyReleased(RSK);
        // The exit confirm is detected through BaseCanvas's showingMessage field before LSK
        // answers yes.
        waitFor(() -> Boolean.TRUE.equals(zone(zone, "app.ui.BaseCanvas", "showingMessage")), 50);
        access().keyPressed(LSK);
        access().keyReleased(LSK);
        waitState(10, 50);                              // back in the game, paused as after any interruption
        press(RSK);
        waitState(2, 10);
    }

    @Test
    public void z_quitConfirmed() throws Exception {
        menu(7);
        waitState(88, 10);
        // FIRE on the first answer confirms the quit. The emulator then drops the MIDlet and the
        // game's loop field is null, which leaves no game for any later test.
        press(FIRE);
        waitState(17, 10);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 100);
        assertNull(GMIDlet.instance.loop);
    }
}
