// Stand-in for the Weex engine's com.taobao.weex.bridge.JSCallback (no registry serves Weex):
// the channel a module hands its result back to script through.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
