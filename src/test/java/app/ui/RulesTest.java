package app.ui;

import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.Test;

/** The rules the other tests rest on: TML parsing, the settings record round trip, the 5-page history. */
public class RulesTest {
    @Test
    public void parsesTml() {
        MarkupParser p = new MarkupParser();
        p.parse("<?xml version=\"1.0\"?>\n<tml><!-- c --><a value=\"x y\" href='p.m?a=1&b=2'/>ignored<br/>"
                + "<cache name=\"_uid\" value=\"\"/></tml>");
        // The XML declaration, the comment and the loose text make no elements, so three remain:
        // a, br and cache.
        assertEquals(3, p.getElementCount());
        Element a = p.getElement(0);
        assertEquals("a", a.tagName);
        // Both quote styles are accepted, and the & inside a value is kept as written.
        assertEquals("value=x y,href=p.m?a=1&b=2", a.getAttribute(0).getName() + "=" + a.getAttribute(0).getValue()
                + "," + a.getAttribute(1).getName() + "=" + a.getAttribute(1).getValue());
        assertEquals("br", p.getElement(1).tagName);
        assertEquals("", p.getElement(2).getAttribute(1).getValue());
    }

    @Test
    public void settingsRoundTrip() throws Exception {
        Emu e = Emu.start();
        // Covers an empty value and non-ASCII text; both must read back equal after reopening.
        e.app.settings.put("_sid", "");
        e.app.settings.put("nick", "小虾米");
        e.app.settings.put("_server", "http://127.0.0.1:1/");
        e.app.saveRecord(NetworkConnection.serialize(e.app.settings));
        assertEquals(e.app.settings, Emu.open().app.settings);
        assertEquals("http://127.0.0.1:1/", HttpRequest.mbsBaseUrl);   // _server switches the server address
    }

    @Test
    public void keepsFivePagesOfHistory() throws Exception {
        Emu.start().app.handleAction(1, 10);
        Emu.waitPage("武侠专区");
        for (int i = 2; i <= 6; i++) load("p" + i);                // 6 pages: the first one drops out
        // Pages p2 to p6 are the five kept, so four backs from p6 reach p2.
        Emu.press(Emu.RSK, Emu.RSK, Emu.RSK, Emu.RSK);
        Emu.waitPage("p2");
        assertEquals(4, Emu.cur().rightCommand);                   // no page before p2: 返回 asks to exit
        Emu.press(Emu.LSK, Emu.DOWN, Emu.DOWN, Emu.FIRE);          // 3.前进
        Emu.waitPage("p3");
        load("p7");                                                // a new page drops the pages after p3
        Emu.press(Emu.LSK, Emu.FIRE);                              // 3.前进 again: nothing after p7
        assertTrue(Emu.page().contains("p7"));
        Emu.press(Emu.RSK);
        Emu.waitPage("p3");
    }

    /**
     * Shows a page holding only the given text, fed straight to the engine so no server request is
     * made.
     */
    static void load(String text) {
        Hashtable a = new Hashtable();
        a.put("type", "a");
        a.put("value", text);
        Hashtable[] doc = {a};
        BrowserCanvas c = Emu.cur();
        c.currentLink = new Request();
        c.engine.handleResponses(doc);
        c.engine.finishResponses(doc);
    }
}
