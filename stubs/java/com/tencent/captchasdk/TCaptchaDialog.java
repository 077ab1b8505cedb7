// Stand-in for Tencent's captcha SDK dialog com.tencent.captchasdk.TCaptchaDialog (no registry
// serves the SDK). It verifies nothing: it keeps appId, userId and listener readable so that the
// party playing the captcha service can send a result to the listener.
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class TCaptchaDialog extends Dialog {
    public final String appId;
    public final String userId;
    public final TCaptchaVerifyListener listener;

    public TCaptchaDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                          String appId, TCaptchaVerifyListener listener, String userId) {
        super(context, cancelable, cancelListener);
        this.appId = appId;
        this.userId = userId;
        this.listener = listener;
    }
}
