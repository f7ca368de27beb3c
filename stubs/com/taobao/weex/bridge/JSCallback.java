// Stand-in for the weex runtime's callback into a page.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Weex's JSCallback also declares invoke; this stub has only invokeAndKeepAlive.
     */
    void invokeAndKeepAlive(Object data);
}
