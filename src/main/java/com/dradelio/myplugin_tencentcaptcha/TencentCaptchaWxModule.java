/*
 * Exposes a Weex module whose show call opens the Tencent captcha dialog for the appid in the
 * options and reports the result through the JS callback it saves. The verify listener and the
 * failure path in show both pass a result to handleCallback. handleCallback turns the result code
 * into a fastjson object with ret and info, and adds appid, randstr and ticket on success. show
 * must run before any result arrives, because handleCallback uses the callback saved there;
 * dismiss and destroy close the dialog if one exists.
 */
package com.dradelio.myplugin_tencentcaptcha;

import android.content.DialogInterface;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONObject;

/**
 * 腾讯云验证码
 */
public class TencentCaptchaWxModule extends WXSDKEngine.DestroyableModule {

    /**
     * Each show call replaces this, so results from any dialog go to the callback of the latest
     * show.
     */
    private JSCallback callback;
    private TCaptchaDialog dialog;

    public String APPID = "appid"; //参数中腾讯验证码appid的键名

    /**
     * 取消监听
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            //用户(可能)取消验证操作
        }

    };

    /**
     * 回调监听
     */
    private TCaptchaVerifyListener captchaVerifyListener = new TCaptchaVerifyListener() {

        @Override
        public void onVerifyCallback(JSONObject jsonResult) {

            handleCallback(jsonResult);
        }
    };

    /**
     * ret 0 is success, -1001 is a load error, and any other code is treated as closed unverified.
     * For example, ret -1001 gives {ret:-1001, info:"验证码加载错误:…"} with no ticket fields. If a key
     * is missing, the exception is only printed and JS gets no reply.
     */
    private void handleCallback(JSONObject jsonResult) {
        try {
            int ret = jsonResult.getInt("ret");
            com.alibaba.fastjson.JSONObject inf = new com.alibaba.fastjson.JSONObject();
            String info = "";
            if (ret == 0) {
                inf.put("appid", jsonResult.getString("appid"));
                inf.put("randstr", jsonResult.getString("randstr"));
                inf.put("ticket", jsonResult.getString("ticket"));
                info = String.format("验证成功:%s", jsonResult.toString());
            } else if (ret == -1001) {
                info = String.format("验证码加载错误:%s", jsonResult.toString());
            } else {
                info = String.format("用戶(可能)关闭验证码未验证成功:%s", jsonResult.toString());
            }
            inf.put("ret", ret);
            inf.put("info", info);
            callback.invoke(inf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JSMethod(uiThread = true)
    public void show(com.alibaba.fastjson.JSONObject options, JSCallback callback) {
        try {

            String appid = options.getString(APPID);
            com.alibaba.fastjson.JSONObject temp = new com.alibaba.fastjson.JSONObject();
            // The object {"uin":1} is serialized, then URL-encoded in UTF-8 and passed to the
            // dialog as its user id.
            temp.put("uin", 1);
            String userId = URLEncoder.encode(temp.toString(), "utf-8");
            this.callback = callback;
            // 创建弹窗
            dialog = new TCaptchaDialog(this.mWXSDKInstance.getContext(), true, cancelListener,
                    appid, captchaVerifyListener, userId);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            // 弹窗创建或显示失败时按加载错误(-1001)回调调用方
            this.callback = callback;
            handleCallback(new JSONObject(Collections.singletonMap("ret", -1001)));
        }
    }

    @JSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {
        // destroy can run before show has created a dialog, so dialog may still be null here.
        if(dialog != null) {
            dialog.dismiss();
        }
    }
}
