// Stand-in for the weex runtime's mark of a method that pages may call.
package com.taobao.weex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod {
    /**
     * Weex's JSMethod also declares an alias element; this stub has only uiThread.
     */
    boolean uiThread() default true;
}
