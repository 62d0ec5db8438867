package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** Browsing pages - text, links, image, rule; focus with the arrows; scrolling; history back and forward. */
public class BrowseTest {
    @Test
    public void browsesPages() throws Exception {
        Emu e = Emu.start();
        e.app.handleAction(1, 10);                                 // the zone home page
        Emu.waitPage("武侠专区|您还没有登录|排行榜|在线玩家|");
        // Only the one image is decoded into BaseCanvas.images.
        assertEquals(1, BaseCanvas.images.size());                 // the <img> PNG, decoded
        assertTrue(items(ImageItem.class) == 1 && items(TextLine.class) == 1);
        assertEquals(0, BrowserCanvas.focusIndex);
        // Focus follows the links in page order: RIGHT moves along a row and DOWN moves to the
        // next row.
        Emu.press(Emu.RIGHT);
        assertEquals(1, BrowserCanvas.focusIndex);                 // 在线玩家, same row
        Emu.press(Emu.DOWN);
        assertEquals(2, BrowserCanvas.focusIndex);                 // 我的资料, next row
        Emu.press(Emu.UP, Emu.DOWN, Emu.DOWN);
        assertEquals(4, BrowserCanvas.focusIndex);                 // 帮助
        Emu.press(Emu.FIRE);
        Emu.waitPage("设置 (如登录信息) 保存在手机中");
        Emu.press(Emu.DOWN);
        assertTrue(PageItem.originY < PageItem.pageTop);       // scrolled down
        Emu.press(Emu.UP);
        // Scrolling back up returns exactly to the top, not just near it.
        assertEquals(PageItem.pageTop, PageItem.originY);
        Emu.press(Emu.RSK);                                        // 返回: history back
        Emu.waitPage("武侠专区");
        Emu.press(Emu.LSK, Emu.DOWN, Emu.DOWN, Emu.FIRE);          // 菜单, 3.前进
        Emu.waitPage("设置 (如登录信息) 保存在手机中");
    }

    static int items(Class type) {
        int n = 0;
        // Counts the items of one type on the current page.
        for (int i = 0; i < Emu.cur().items.size(); i++) n += type.isInstance(Emu.cur().items.elementAt(i)) ? 1 : 0;
        return n;
    }
}
