/*
 * Bridges a plain TCP socket to a uni-app page: event dispatches isConnected, connect, send and
 * close and replies through the first callback it received. connect validates host and port, then
 * starts a thread that opens the socket, wraps both streams with GBK encoding, and loops reading
 * whatever bytes arrive, pushing each chunk to the page as a "receive" event. send writes one
 * newline-terminated line on its own thread and reports the outcome, and close closes the writer,
 * socket and reader. The socket field is shared between the reader thread and bridge calls and is
 * assigned only after both streams exist.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class TcpModule extends UniModule {
    String SERVER_HOST = "";
    int SERVER_PORT = 0;
    Socket socket = null;
    BufferedWriter writer = null;
    DataInputStream reader = null;

    /**
     * Set from the first event call only; all later replies and received data go to that callback.
     */
    public UniJSCallback _callback = null;

    @UniJSMethod(uiThread = true)
    public void event(final JSONObject param, final UniJSCallback callback){
        String method = param.getString("method");
        Object res = true;
        try {
            JSONObject _param = param.getJSONObject("param");
            if( _param == null) _param = new JSONObject();
            if( _callback == null){
                _callback = callback;
            }
            switch (method){
                case "isConnected": res = isConnected();break;
                case "connect":
                    connect(_param);
                    res = SERVER_HOST+":"+SERVER_PORT;
                    break;
                case "send":
                    send(_param);
                    // send replies from its own thread once the write has finished or failed.
                    return;
                case "close":
                    close();break;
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
        if(socket == null || socket.isClosed()) return false;
        return socket.isConnected();
    }
    /**
     * 初始化建立连接
     */
    public void connect(JSONObject params) throws IOException {
        SERVER_HOST = params.getString("ip");
        // getInteger yields null for a missing port, and unboxing it throws NullPointerException,
        // which event reports as an error.
        SERVER_PORT = params.getInteger("port");
        if(SERVER_HOST == null || "".equals(SERVER_HOST)){
            throw new BadRequestException("缺少参数ip");
        }
        // Only 0 is rejected here; out-of-range ports pass and fail in the thread.
        if(SERVER_PORT == 0){
            throw new BadRequestException("参数port必须大于0");
        }
        if (isConnected()) {
            throw new BadRequestException("客户端已连接，不能重复连接。");
        }
        // This thread both opens the socket and runs the receive loop for the socket's whole
        // lifetime.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The constructor blocks until the connection is made or fails.
                    Socket connected = new Socket(SERVER_HOST, SERVER_PORT);
                    reader = new DataInputStream(connected.getInputStream());
                    writer = new BufferedWriter(
                            new OutputStreamWriter(connected.getOutputStream(), "GBK")
                    );
                    // The socket is set last, so isConnected turns true only once send can write.
                    socket = connected;
                    // This loop waits for the first byte of each chunk. It ends at the end of the
                    // stream, when the server closes the connection and close() cleans up, or
                    // through an IOException, such as when close() closes the socket. That
                    // exception is reported as a "connect" error.
                    while (true) {
                        int first = reader.read();
                        if(first == -1) {
                            close();
                            break;
                        }
                        // available counts bytes already buffered, so the chunk is the first byte
                        // plus those: a first byte with 5 more waiting gives a 6-byte array.
                        int all = reader.available();
                        byte[] chunk = new byte[all + 1];
                        chunk[0] = (byte) first;
                        reader.readFully(chunk, 1, all);
                        // Decoded as GBK, the same encoding the writer uses.
                        String result = new String(chunk, "GBK");
                        _callback.invokeAndKeepAlive(Res.sendSuccess("receive", result));
                    }
                } catch (IOException | IllegalArgumentException ie) {
                    // A port above 65535 or below 0 makes Socket throw IllegalArgumentException.
                    _callback.invokeAndKeepAlive(Res.returnError("connect", ie));
                }
            }
        }).start();
    }
    /**
     * 发送消息
     */
    public void send(JSONObject params) throws IOException {
        String message = params.getString("message");
        if(message == null || "".equals(message)){
            throw new BadRequestException("缺少参数message");
        }
        if(!isConnected()) throw new BadRequestException("客户端未连接");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each message gets a trailing newline, and flush pushes it out of the
                    // BufferedWriter at once.
                    writer.write(message + "\n");
                    writer.flush();
                    // The success reply echoes the message text.
                    _callback.invokeAndKeepAlive(Res.returnSuccess("send", message));
                }catch (IOException e) {
                    _callback.invokeAndKeepAlive(Res.returnError("send", e));
                }
            }
        }).start();
    }
    /**
     * 关闭客户端
     */
    public void close() throws IOException {
        // Needs an earlier successful connect, since writer, socket and reader are used as they
        // are; closing the socket makes the blocked read in the receive thread throw and end its
        // loop.
        writer.close();
        socket.close();
        reader.close();
        // Clearing the socket makes isConnected false and lets connect run again; writer and
        // reader keep their closed objects until the next connect replaces them.
        socket = null;
    }

}
