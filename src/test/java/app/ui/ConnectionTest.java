package app.ui;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** Connection feedback - the gateway; the error when the server is down; progress, cancel, timeout while it hangs. */
public class ConnectionTest {
    @Test
    public void showsConnectionState() throws Exception {
        Emu e = Emu.start();
        MboxApp.setUseGateway(true);                               // via the gateway setting (the stand-in here)
        HttpRequest.mbsBaseUrl = "http://platform.example/";      // named only in X-Online-Host
        e.app.handleAction(1, 10);
        Emu.waitPage("武侠专区");
        MboxApp.setUseGateway(false);
        // This socket accepts the connection but never answers, so the request hangs.
        ServerSocket hanging = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Binding and then closing the socket gives a port on which connections are refused.
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closed.close();
        HttpRequest.mbsBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        RequestQueue.gatewayUrl = "http://127.0.0.1:" + closed.getLocalPort();
        e.app.handleAction(1, 10);
        Emu.waitPage("连接超时,请重试.");                             // server down (direct, then via the gateway setting)
        HttpRequest.mbsBaseUrl = "http://127.0.0.1:" + hanging.getLocalPort() + "/";
        Emu.press(Emu.LSK, Emu.FIRE);                              // 1.专区首页, the server never answers
        // Holding the accepted socket keeps the request waiting instead of failing.
        Socket held = hanging.accept();
        Emu.waitFor(() -> Emu.cur().engine.progress > 0);           // the progress bar moves
        Emu.press(Emu.RSK);                                        // 取消
        // Cancel puts the engine back to state 0, the same state waitPage requires.
        assertEquals(0, Emu.cur().engine.state);
        Emu.press(Emu.LSK, Emu.FIRE);
        Emu.waitFor(() -> Emu.cur().engine.state == 1);
        // Using <= gives 301 ticks, one past 300, so the timeout limit is crossed.
        for (int i = 0; i <= 300; i++) Emu.cur().engine.tickWaiting();   // 30 s of 100 ms screen ticks
        Emu.waitPage("连接超时, 请重试!");
        // Closing both sockets ends the hung request and frees the port.
        held.close();
        hanging.close();
    }
}
