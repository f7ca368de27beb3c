/*
 * Collects everything a module sends back through its callback in a blocking queue, and lets a
 * test wait for the next entry with a given method name.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's side of a module's callback in the tests: it keeps every reply and event.
 */
class Replies implements UniJSCallback {
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

    static JSONObject command(String method, String param) {
        // param is spliced in as raw JSON text, so it must itself be a JSON value such as an
        // object.
        return JSON.parseObject("{\"method\":\"" + method + "\",\"param\":" + param + "}");
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        // Every entry must be a JSONObject.
        queue.add((JSONObject) data);
    }

    /**
     * "code message", or "code data" where there is no message, of the next reply or event with
     * that method name; those before it are dropped. Null when none comes within the time.
     */
    String next(String method, long seconds) throws InterruptedException {
        // Each poll waits the full time afresh, so unrelated entries arriving steadily can stretch
        // the total wait.
        for (JSONObject reply; (reply = queue.poll(seconds, TimeUnit.SECONDS)) != null; ) {
            if (method.equals(reply.getString("method"))) {
                return reply.getIntValue("code") + " " + (reply.getString("message") != null ? reply.getString("message") : reply.get("data"));
            }
        }
        return null;
    }
}
