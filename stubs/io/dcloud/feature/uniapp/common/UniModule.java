// Stand-in for the uni-app runtime's module base class: the runtime sets the page's instance.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mWXSDKInstance;
}
