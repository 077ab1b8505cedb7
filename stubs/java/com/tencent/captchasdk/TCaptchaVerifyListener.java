// Stand-in for Tencent's captcha SDK listener com.tencent.captchasdk.TCaptchaVerifyListener
// (no registry serves the SDK): receives the verify result.
package com.tencent.captchasdk;

import org.json.JSONObject;

public interface TCaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
