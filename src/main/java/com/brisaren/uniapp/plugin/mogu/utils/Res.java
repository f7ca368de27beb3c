/*
 * Builds fastjson JSONObject responses holding code, method, message and data keys, through static
 * factories that construct a Res and convert it at once. The returnSuccess and returnError pair
 * uses codes 200 and 400, while the sendSuccess and sendError pair uses 0 and -1. Error variants
 * leave data null, and success variants leave message null.
 */
package com.brisaren.uniapp.plugin.mogu.utils;

import com.alibaba.fastjson.JSONObject;

public class Res {
    private String method;
    private String message;
    private int code;
    private Object data;
    public Res(int code, String method, String message, Object data) {
        this.method = method;
        this.message = message;
        this.code = code;
        this.data = data;
    }

    /**
     * 输出 JSONObject 格式响应结果
     */
    private JSONObject toJSONObject() {
        JSONObject responseMsg = new JSONObject();
        try {
            responseMsg.put("code", code);
            responseMsg.put("method", method);
            responseMsg.put("message", message);
            responseMsg.put("data", data);
        } catch (Exception e) {
            // If a put throws, data is overwritten with that failure's message, so a partly filled
            // object is still returned.
            responseMsg.put("data", e.getMessage());
        }
        return responseMsg;
    }

    /**
     * 输出 code 为 200 的成功结果，data 为空时为 true
     */
    public static JSONObject returnSuccess(String methodName, Object data) {
        if (data == null) data = true;
        Res ret = new Res(200, methodName, null, data);
        return ret.toJSONObject();
    }

    public static JSONObject returnError(String methodName, String errMsg) {
        Res ret = new Res(400, methodName, errMsg, null);
        return ret.toJSONObject();
    }

    public static JSONObject returnError(String methodName, Throwable e) {
        String errMsg = getExceptionMessage(e);
        Res ret = new Res(400, methodName, errMsg, null);
        return ret.toJSONObject();
    }

    /**
     * 输出 code 为 0 的成功结果
     */
    public static JSONObject sendSuccess(String methodName, Object data) {
        // Null data stays null here, unlike returnSuccess, which substitutes true.
        Res ret = new Res(0, methodName, null, data);
        return ret.toJSONObject();
    }

    public static JSONObject sendError(String methodName, String errMsg) {
        Res ret = new Res(-1, methodName, errMsg, null);
        return ret.toJSONObject();
    }
    public static JSONObject sendError(String methodName, Throwable e) {
        String errMsg = getExceptionMessage(e);
        Res ret = new Res(-1, methodName, errMsg, null);
        return ret.toJSONObject();
    }
    private static String getExceptionMessage(Throwable e) {
        String errMsg = e.getMessage();
        // Falls back to toString when the message is null or empty, so an exception built without
        // a message yields its class name.
        if (errMsg == null || errMsg.isEmpty())
            errMsg = e.toString();
        return errMsg;
    }
}
