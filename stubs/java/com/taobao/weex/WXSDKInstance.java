// Stand-in for the Weex engine's com.taobao.weex.WXSDKInstance (no registry serves Weex):
// only the context a module creates its views and dialogs with.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
