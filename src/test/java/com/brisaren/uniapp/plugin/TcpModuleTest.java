/*
 * Drives TcpModule through event commands against a one-slot loopback ServerSocket that acts as
 * the remote end, so each test can accept the module's socket and read or write its bytes
 * directly.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * TcpModule as the host calls it, with a loopback ServerSocket as its peer.
 */
public class TcpModuleTest {
    private final Replies replies = new Replies();
    private final TcpModule module = new TcpModule();
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final String address = "{\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}";

    /**
     * Needed only because the ServerSocket field initialiser can throw IOException.
     */
    public TcpModuleTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        if (module.isConnected()) module.close();
        server.close();
    }

    private String call(String method, String param) throws InterruptedException {
        module.event(Replies.command(method, param), replies);
        return replies.next(method, 5);
    }

    private void waitUntilConnectedIs(boolean connected) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and returns without failing on timeout; callers assert
        // afterwards.
        for (long end = System.currentTimeMillis() + 5000; module.isConnected() != connected && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    private Socket connect() throws Exception {
        // The 200 reply can come before the socket connects, so accept blocks until it does, and
        // the flag is then awaited.
        assertEquals("200 127.0.0.1:" + server.getLocalPort(), call("connect", address));
        Socket peer = server.accept();
        waitUntilConnectedIs(true);
        return peer;
    }

    @Test
    public void connectChecksItsParametersAndCloseEndsTheConnection() throws Exception {
        assertEquals("400 缺少参数ip", call("connect", "{\"port\":" + server.getLocalPort() + "}"));
        assertEquals("400 参数port必须大于0", call("connect", "{\"ip\":\"127.0.0.1\",\"port\":0}"));
        // 70000 passes the positive-port check and is accepted, then the connection attempt fails
        // later with the socket layer's range message.
        assertEquals("200 127.0.0.1:70000", call("connect", "{\"ip\":\"127.0.0.1\",\"port\":70000}"));
        assertEquals("400 port out of range:70000", replies.next("connect", 5));
        Socket peer = connect();
        assertEquals("200 true", call("isConnected", "{}"));
        assertEquals("400 客户端已连接，不能重复连接。", call("connect", address));
        assertEquals("200 true", call("close", "{}"));
        assertEquals("200 false", call("isConnected", "{}"));
        // -1 shows that the module's close ended the stream at the peer.
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void sendWritesGbkLinesAndReceiveDecodesGbkUntilThePeerCloses() throws Exception {
        Socket peer = connect();
        assertEquals("200 你好", call("send", "{\"message\":\"你好\"}"));
        // Reading a line back shows the message went out in GBK, followed by a line end.
        assertEquals("你好", new BufferedReader(new InputStreamReader(peer.getInputStream(), "GBK")).readLine());
        // Bytes without a line end still arrive as one receive event.
        peer.getOutputStream().write("中文 text".getBytes("GBK"));
        assertEquals("0 中文 text", replies.next("receive", 5));
        peer.close();
        waitUntilConnectedIs(false);
        assertEquals("200 false", call("isConnected", "{}"));
    }
}
