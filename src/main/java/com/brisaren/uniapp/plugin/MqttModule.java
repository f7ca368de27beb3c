/*
 * Exposes an MQTT client to a uni-app page through one bridge method, event, which dispatches on
 * the "method" field to isConnected, connect, subscribe, unsubscribe, send or close and replies
 * through a kept-alive callback. connect stores the broker address and credentials, starts a
 * connect attempt on its own thread, and starts a scheduler that rechecks the link after 3 seconds
 * and then every 10 seconds, reconnecting when it is down. The client and its MemoryPersistence
 * are built on the first connect attempt and reused until close clears them. The first callback
 * passed to event receives every reply and every pushed event: incoming messages, lost connections
 * and delivery results.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttModule extends UniModule {
    /**
     * Null until the first connect attempt builds it in Mqtt_init, and set back to null by close,
     * so every use first checks for null.
     */
    private MqttClient client;
    private String url;
    private String username;
    private String password;
    private String clientId;
    /**
     * In-memory store handed to the client; close closes it before disconnecting.
     */
    public MemoryPersistence memoryPersistence;
    /**
     * Runs the reconnect check; each connect replaces it and close shuts it down.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledExecutorService schedulerLocation;
    /**
     * True while a connect thread is running an attempt; compareAndSet in Mqtt_connect lets only
     * one attempt through at a time.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();

    /**
     * Set from the first event call only, so callbacks passed to later calls are ignored;
     * invokeAndKeepAlive keeps this one usable for repeated replies.
     */
    public UniJSCallback _callback = null;

    @UniJSMethod(uiThread = true)
    public void event(final JSONObject param, final UniJSCallback callback){
        String method = param.getString("method");
        Object res = true;
        try {
            JSONObject _param = param.getJSONObject("param");
            // A missing "param" becomes an empty object, so each method reports its own
            // missing-field error instead of failing on null.
            if( _param == null) _param = new JSONObject();
            if( _callback == null){
                _callback = callback;
            }
            // A missing "method" makes the string switch throw NullPointerException, which is
            // caught below and reported with a null method name.
            switch (method){
                case "isConnected": res = isConnected();break;
                case "connect":
                    connect(_param);
                    res = url+", "+username+"@***, "+clientId+".";
                    break;
                case "subscribe":
                    subscribe(_param);break;
                case "unsubscribe":
                    unsubscribe(_param);break;
                case "send":
                    // No reply here; the result reaches the page later as a "send" event from
                    // deliveryComplete, while a thrown error is still reported below.
                    send(_param);return;
                case "close":
                    close();break;
                // An unknown method name still gets a success reply carrying true.
                default:break;
            }
            _callback.invokeAndKeepAlive(Res.returnSuccess(method, res));
        }catch (Exception e) {
            _callback.invokeAndKeepAlive(Res.returnError(method, e));
        }catch (Throwable e) {
            _callback.invokeAndKeepAlive(Res.returnError(method, e));
        }
    }
    /**
     * 是否已连接
     */
    public boolean isConnected() {
        if(client == null) return false;
        return client.isConnected();
    }
    /**
     * 初始化建立连接
     */
    public void connect(JSONObject params) {
        // All four fields are stored before validation, so a rejected call still replaces the
        // previously stored values.
        url = params.getString("url");
        username = params.getString("username");
        password = params.getString("password");
        clientId = params.getString("clientId");
        if(url == null || "".equals(url)){
            throw new BadRequestException("缺少参数url");
        }
        if(username == null || "".equals(username)){
            throw new BadRequestException("缺少参数username");
        }
        if(password == null || "".equals(password)){
            throw new BadRequestException("缺少参数password");
        }
        if(clientId == null || "".equals(clientId)){
            throw new BadRequestException("缺少参数clientId");
        }
        if (isConnected()) {
            throw new BadRequestException("客户端已连接，不能重复连接。");
        }
        // The first attempt starts at once; the scheduler then retries whenever a later check
        // finds the client missing or disconnected.
        Mqtt_connect();
        startReconnect();
    }
    /**
     * 连接。如果已连接的意下可用
     */
    private void Mqtt_connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One attempt at a time: a check that fires while an attempt is pending leaves it
                // to finish, so no second connect runs on the same client.
                if(!connecting.compareAndSet(false, true)) return;
                // The client is built only once, so a url or clientId given to a later connect
                // takes effect only after close has cleared the client.
                if(client == null) {
                    try{
                        Mqtt_init();
                    }catch (MqttException e) {
                        _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                    }
                }
                try {
                    if(!client.isConnected()) {
                        MqttConnectOptions options = new MqttConnectOptions();
                        // A non-clean session asks the broker to keep this clientId's
                        // subscriptions and queued messages across reconnects; the connect timeout
                        // is 10 s and the keep-alive interval 20 s.
                        options.setCleanSession(false);
                        options.setUserName(username);
                        options.setPassword(password.toCharArray());
                        options.setConnectionTimeout(10);
                        options.setKeepAliveInterval(20);
                        // Blocks this thread until the broker accepts or the attempt fails.
                        client.connect(options);
                    }
                }catch (Exception e) {
                    _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                }
                // Cleared after success or failure, so the next scheduled check may start a new
                // attempt.
                connecting.set(false);
            }
        }).start();
    }
    /**
     * 启动重连监测
     */
    private void startReconnect() {
        // A connect that is still pending or has failed leaves its schedule running; it stops
        // here, so only one schedule runs.
        if(scheduler != null) scheduler.shutdown();
        scheduler =  Executors.newSingleThreadScheduledExecutor();
        // First check at 3000 ms, then every 10000 ms; a check that fires while an attempt is
        // still running calls Mqtt_connect, which returns at once.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (client == null || !client.isConnected()) {
                    Mqtt_connect();
                }
            }
        }, 3 * 1000, 10 * 1000, TimeUnit.MILLISECONDS);
        // Tells the page the reconnect timing through an "initReconnect" event.
        JSONObject res = new JSONObject();
        res.put("initialDelay", 3 * 1000);
        res.put("period", 10* 1000);
        _callback.invokeAndKeepAlive(Res.sendSuccess("initReconnect", res));
    }
    /**
     * 订阅
     */
    public void subscribe(JSONObject params) throws MqttException {
        String topic = params.getString("topic");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        if(client == null || !client.isConnected()) {
            throw new BadRequestException("客户端未连接");
        }
        // Subscribes at QoS 1, so the broker delivers each message at least once.
        client.subscribe(topic, 1);
    }
    /**
     * 取消订阅
     */
    public void unsubscribe(JSONObject params) throws MqttException {
        String topic = params.getString("topic");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        if(client == null || !client.isConnected()) {
            throw new BadRequestException("客户端未连接");
        }
        client.unsubscribe(topic);
    }
    /**
     * 发送消息
     */
    public void send(JSONObject params) throws MqttException {
        String topic = params.getString("topic");
        String message = params.getString("message");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        if(message == null || "".equals(message)){
            throw new BadRequestException("缺少参数message");
        }
        if(client == null || !client.isConnected()) {
            throw new BadRequestException("客户端未连接");
        }
        // The payload is the message text encoded with the platform default charset.
        MqttMessage _message = new MqttMessage();
        _message.setPayload(message.getBytes());
        client.publish(topic, _message);
    }
    /**
     * 关闭客户端
     */
    public void close() throws MqttException {
        // 停止监听
        if(scheduler != null) {
            // Stops the reconnect checks. Without this, the scheduler would reconnect right after
            // close. They stop first, so a close after the connection was lost or while
            // connecting stops them too.
            scheduler.shutdown();
            scheduler = null;
        }
        // The scheduler is already stopped at this point, so a close that fails here still ends
        // reconnect attempts but leaves client and persistence as they are.
        if(client == null || !client.isConnected()) {
            throw new BadRequestException("客户端未连接");
        }
        if(memoryPersistence == null) {
            throw new BadRequestException("memoryPersistence is null");
        }
        try{
            memoryPersistence.close();
        }catch (MqttPersistenceException ie) {
            throw new BadRequestException(ie);
        }
        if(!client.isConnected()) {
            throw new BadRequestException("客户端未连接");
        }
        // After disconnect and close the field is cleared, so the next connect builds a fresh
        // client from the newly stored url and clientId.
        client.disconnect();
        client.close();
        client = null;
    }
    /**
     * 相应的客户端调用
     * @throws MqttException
     */
    private void Mqtt_init() throws MqttException {
        // A new store per client, replacing any earlier one.
        memoryPersistence = new MemoryPersistence();
        client =  new MqttClient(url, clientId, memoryPersistence);
        /// 设置回调
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                // The scheduler's next check sees the link down and starts a reconnect.
                _callback.invokeAndKeepAlive(Res.sendError("connectionLost", throwable.toString()));
            }
            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // Only the payload text is sent to the page; the topic is not passed on.
                _callback.invokeAndKeepAlive(Res.sendSuccess("receive", mqttMessage.toString()));
            }
            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                // Reports whether delivery of the published message finished.
                _callback.invokeAndKeepAlive(Res.sendSuccess("send", iMqttDeliveryToken.isComplete()));
            }
        });
    }

}
