/*
 * Drives MqttModule through event commands the way the host would, reading every reply from a
 * shared Replies queue. Each test runs against a real broker started on a free loopback port, with
 * a separate Paho client standing in for another device. The reconnect tests stop the broker and
 * restart it from the same process builder, so the module sees it vanish and return at the same
 * address.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MqttModule as the host calls it, against a mosquitto broker on a free loopback port, with a
 * second client as the peer.
 */
public class MqttModuleTest {
    private final Replies replies = new Replies();
    private final MqttModule module = new MqttModule();
    private String url;
    private String params;
    private ProcessBuilder mosquitto;
    private Process broker;
    private MqttClient peer;

    @Before
    public void startBroker() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed when the try ends, before
        // the broker starts, so the broker can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            url = "tcp://127.0.0.1:" + free.getLocalPort();
            File conf = File.createTempFile("mosquitto", ".conf");
            conf.deleteOnExit();
            // The broker listens only on the loopback address at that port and lets clients
            // connect without an account.
            Files.writeString(conf.toPath(), "listener " + free.getLocalPort() + " 127.0.0.1\nallow_anonymous true\n");
            // Kept as a builder so the reconnect tests can start the broker again with the same
            // configuration.
            mosquitto = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        params = "{\"url\":\"" + url + "\",\"username\":\"u\",\"password\":\"p\",\"clientId\":\"module\"}";
        broker = mosquitto.start();
        peer = new MqttClient(url, "peer", new MemoryPersistence());
        // The broker needs a moment to listen, so the peer retries every 100 ms; the 52nd failed
        // attempt, about 5 s in, is rethrown.
        for (int tries = 0; !peer.isConnected(); tries++) {
            try {
                peer.connect();
            } catch (Exception e) {
                if (tries > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() throws Exception {
        if (module.isConnected()) module.close();
        broker.destroy();
        broker.waitFor();
    }

    private String call(String method, String param) throws InterruptedException {
        // Sends one command and waits up to 15 s for the first reply that carries the same method
        // name.
        module.event(Replies.command(method, param), replies);
        return replies.next(method, 15);
    }

    private boolean connectedWithin(long millis) throws InterruptedException {
        // Polls every 20 ms. The flag is read once more after the loop, so a timeout returns false
        // rather than failing.
        for (long end = System.currentTimeMillis() + millis; !module.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return module.isConnected();
    }

    @Test
    public void connectChecksItsParametersThenConnectsOnce() throws Exception {
        for (String name : new String[]{"url", "username", "password", "clientId"}) {
            JSONObject param = JSON.parseObject(params);
            param.remove(name);
            assertEquals("400 缺少参数" + name, call("connect", param.toJSONString()));
        }
        // Sent without call, because initReconnect must be read before the connect reply and next
        // drops any reply it passes over.
        module.event(Replies.command("connect", params), replies);
        // The module reports its reconnect schedule first: a 3000 ms initial delay, then a period
        // of 10000 ms.
        assertEquals("0 {\"period\":10000,\"initialDelay\":3000}", replies.next("initReconnect", 1));
        assertEquals("200 " + url + ", u@***, module.", replies.next("connect", 1));
        assertTrue(connectedWithin(5000));
        assertEquals("200 true", call("isConnected", "{}"));
        assertEquals("400 客户端已连接，不能重复连接。", call("connect", params));
    }

    @Test
    public void subscribedMessagesArriveUntilUnsubscribe() throws Exception {
        assertEquals("400 客户端未连接", call("subscribe", "{\"topic\":\"news\"}"));
        assertEquals("400 客户端未连接", call("unsubscribe", "{\"topic\":\"news\"}"));
        call("connect", params);
        assertTrue(connectedWithin(5000));
        assertEquals("200 true", call("subscribe", "{\"topic\":\"news\"}"));
        peer.publish("news", "first".getBytes(), 1, false);
        assertEquals("0 first", replies.next("receive", 5));
        assertEquals("200 true", call("unsubscribe", "{\"topic\":\"news\"}"));
        peer.publish("news", "second".getBytes(), 1, false);
        // After unsubscribe, a new publish must bring no receive event within 1 s.
        assertNull(replies.next("receive", 1));
    }

    @Test
    public void sentMessagesReachOtherSubscribers() throws Exception {
        String message = "{\"topic\":\"news\",\"message\":\"hello\"}";
        assertEquals("400 客户端未连接", call("send", message));
        call("connect", params);
        assertTrue(connectedWithin(5000));
        BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        peer.subscribe("news", (topic, received) -> arrived.add(new String(received.getPayload())));
        // send answers with code 0 where the other commands use 200.
        assertEquals("0 true", call("send", message));
        assertEquals("hello", arrived.poll(5, TimeUnit.SECONDS));
        assertEquals("400 缺少参数topic", call("send", "{\"message\":\"hello\"}"));
        assertEquals("400 缺少参数message", call("send", "{\"topic\":\"news\"}"));
    }

    private void connectThenStopTheBroker() throws Exception {
        call("connect", params);
        assertTrue(connectedWithin(5000));
        broker.destroy();
        broker.waitFor();
        // Losing the broker shows up as a connectionLost event with code -1.
        assertTrue(replies.next("connectionLost", 5).startsWith("-1 "));
    }

    @Test
    public void reconnectsWhenTheBrokerIsBackAndStopsAfterClose() throws Exception {
        connectThenStopTheBroker();
        broker = mosquitto.start();
        // The broker restarts on the same port; 15 s leaves room for the 10000 ms reconnect
        // period.
        assertTrue(connectedWithin(15000));
        assertEquals("200 true", call("close", "{}"));
        assertFalse(module.isConnected());
        // 11 s exceeds the 10000 ms period, so a reconnect still scheduled after close would have
        // run by now.
        Thread.sleep(11000);
        assertFalse(module.isConnected());
    }

    @Test
    public void closeWhileDisconnectedStopsEveryReconnectSchedule() throws Exception {
        connectThenStopTheBroker();
        module.event(Replies.command("connect", params), replies);
        // The reply and the failed attempt, in either order.
        assertNotNull(replies.next("connect", 5));
        assertNotNull(replies.next("connect", 5));
        // close is refused as not connected, yet it must still stop every schedule: 6 s after the
        // broker returns, past the 3000 ms initial delay, nothing has reconnected.
        assertEquals("400 客户端未连接", call("close", "{}"));
        broker = mosquitto.start();
        assertFalse(connectedWithin(6000));
    }

    @Test
    public void aCheckLeavesAPendingConnectToFinish() throws Exception {
        // A loopback socket that never accepts or answers: the TCP connection can be queued, but
        // no MQTT reply ever comes, so the connect stays pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String silentUrl = "tcp://127.0.0.1:" + silent.getLocalPort();
            assertEquals("200 " + silentUrl + ", u@***, module.", call("connect", params.replace(url, silentUrl)));
            // Within 6 s no further connect event may arrive, so the pending attempt is neither
            // reported as failed nor restarted.
            assertNull(replies.next("connect", 6));
            call("close", "{}");
        }
    }
}
