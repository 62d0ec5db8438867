package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** The browser menu - home, refresh, help, log in/out, return to game - and the exit confirm. */
public class MenuTest {
    @Test
    public void usesTheMenu() throws Exception {
        Emu e = Emu.start();
        e.app.handleAction(1, 100);                                // help.m
        Emu.waitPage("设置 (如登录信息) 保存在手机中");
        Emu.press(Emu.LSK, Emu.FIRE);                              // 1.专区首页
        Emu.waitPage("武侠专区");
        // Refresh must reach the server again, so exactly one more request is expected rather than
        // a redraw of the held page.
        int before = Emu.server.requests;
        Emu.press(Emu.LSK, Emu.DOWN, Emu.FIRE);                    // 2.刷新
        Emu.waitFor(() -> Emu.server.requests == before + 1);
        Emu.waitPage("武侠专区");
        byte left = Emu.cur().leftCommand;
        // The menu opens on the item chosen last, here 2.刷新, so one DOWN selects 3.前进.
        Emu.press(Emu.LSK, Emu.DOWN, Emu.FIRE);                    // 3.前进 with no later page: the page's soft keys again
        assertEquals(left, Emu.cur().leftCommand);
        Emu.press(Emu.LSK, Emu.DOWN, Emu.FIRE);                    // 4.帮助
        Emu.waitPage("设置 (如登录信息) 保存在手机中");
        Emu.press(Emu.LSK, Emu.DOWN, Emu.FIRE);                    // 5.QQ登录
        Emu.waitPage("QQ号码:");
        Emu.type("10001");
        Emu.press(Emu.DOWN);
        Emu.type("secret");
        Emu.press(Emu.LSK);
        Emu.waitPage("登录成功");
        Emu.press(Emu.LSK, Emu.FIRE);                              // 5.注销登录: confirm, then 否
        assertEquals(0, Emu.cur().leftCommand);
        Emu.press(Emu.RSK);
        Emu.press(Emu.LSK, Emu.DOWN, Emu.FIRE);                    // 6.返回游戏
        assertSame(Emu.game, Emu.current());
        e.app.handleAction(1, 10);
        Emu.waitPage("武侠专区");
        Emu.press(Emu.RSK);                                        // 返回 on the first page: exit confirm
        assertEquals(1, Emu.cur().rightCommand);
        Emu.press(Emu.RSK);                                        // 否
        assertEquals(4, Emu.cur().rightCommand);
        Emu.press(Emu.RSK, Emu.LSK);                               // 是: the game, still logged in
        assertSame(Emu.game, Emu.current());
        // Leaving through the exit confirm must not log the user out.
        assertTrue(e.app.hasUserId());
        e.app.handleAction(1, 10);
        Emu.waitPage("武侠专区");
        // The last item used was 6.返回游戏, so UP selects 5.注销登录, and LSK then answers 是.
        Emu.press(Emu.LSK, Emu.UP, Emu.FIRE, Emu.LSK);             // 5.注销登录, 是
        Emu.waitPage("已注销");
        assertFalse(e.app.hasUserId());
    }
}
