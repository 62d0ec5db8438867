package app.ui;

import static org.junit.Assert.*;

import app.ui.event.Record;
import org.junit.Test;

/** Background calls whose <struct> data a game reads through getUserInfo, getFriendInfo, getRankRecords. */
public class DataReturnTest {
    @Test
    public void readsDataReturns() throws Exception {
        Emu e = Emu.start();
        e.login();
        // The browser is closed before the calls, so their replies must arrive with no page shown.
        Emu.cur().onBack();                                        // back in the game; the calls run without the browser
        e.app.sendRequest(1001);                                   // getUserInfo
        // The wait is on the "id:code" string that handleEvent records for the reply.
        Emu.waitFor(() -> e.events.contains("7:0"));
        assertEquals("10001", e.app.getUserInfo().uid);
        e.app.sendRequest(2003);                                   // getRankData
        Emu.waitFor(() -> e.events.contains("9:0"));
        Record[] rows = e.app.getRankRecords();
        assertEquals(3, rows.length);
        // Rank rows come in descending score order; equal scores are allowed.
        assertTrue(rows[0].score >= rows[1].score && rows[1].score >= rows[2].score);
        e.app.sendRequest(1002);                                   // getOppUserInfo
        Emu.waitFor(() -> e.events.contains("8:0"));
        assertNotEquals("10001", e.app.getFriendInfo().uid);
        // None of the background calls opened the browser screen.
        assertFalse(MboxApp.charScreenShown);
    }
}
