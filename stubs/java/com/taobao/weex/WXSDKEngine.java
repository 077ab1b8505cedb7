// Stand-in for the Weex engine's com.taobao.weex.WXSDKEngine (no registry serves Weex):
// only the base class of modules the engine destroys; the engine sets mWXSDKInstance first.
package com.taobao.weex;

public class WXSDKEngine {
    public static abstract class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
