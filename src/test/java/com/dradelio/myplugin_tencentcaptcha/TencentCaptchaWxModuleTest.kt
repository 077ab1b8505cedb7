package com.dradelio.myplugin_tencentcaptcha

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.tencent.captchasdk.TCaptchaDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// Plays the Weex engine (sets the instance, calls the @JSMethod methods) and the captcha service
// (sends a verify result to the dialog's listener).
@RunWith(RobolectricTestRunner::class)
class TencentCaptchaWxModuleTest {
    private val module = TencentCaptchaWxModule()
    private val results = mutableListOf<JSONObject>()
    private val collect = JSCallback { results.add(it as JSONObject) }

    @Before
    fun attach() {
        module.mWXSDKInstance = WXSDKInstance(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun call(name: String, vararg args: Any) {
        module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(JSMethod::class.java) }
            .invoke(module, *args)
    }

    private fun show(callback: JSCallback = collect): TCaptchaDialog {
        call("show", JSONObject(mapOf<String, Any>("appid" to "x")), callback)
        return ShadowDialog.getLatestDialog() as TCaptchaDialog
    }

    private fun TCaptchaDialog.verify(result: String) = listener.onVerifyCallback(org.json.JSONObject(result))

    @Test
    fun showOpensTheCaptchaHandsTheTicketToTheCallbackAndDismissClosesIt() {
        val dialog = show()
        assertTrue(dialog.isShowing)
        assertEquals("x", dialog.appId)
        assertEquals("%7B%22uin%22%3A1%7D", dialog.userId)
        dialog.verify("""{"ret":0,"appid":"x","randstr":"r","ticket":"t"}""")
        val result = results.single()
        assertEquals(listOf(0, "x", "r", "t"), listOf("ret", "appid", "randstr", "ticket").map(result::get))
        assertTrue(result.getString("info").startsWith("验证成功:"))
        call("dismiss")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun reportsLoadErrorOrClosedCaptchaAndSkipsAResultWithoutRet() {
        val dialog = show()
        dialog.verify("""{"ret":-1001}""")
        dialog.verify("""{"ret":-1}""")
        dialog.verify("""{}""")
        assertEquals(listOf(-1001, -1), results.map { it["ret"] })
        assertNull(results[0]["ticket"])
        assertTrue(results[0].getString("info").startsWith("验证码加载错误:"))
        assertTrue(results[1].getString("info").startsWith("用戶(可能)关闭验证码未验证成功:"))
    }

    @Test
    fun dismissBeforeShowDoesNothingAndASecondShowTakesOverTheCallback() {
        call("dismiss")
        show(JSCallback { throw AssertionError("replaced callback invoked") })
        show().verify("""{"ret":-1}""")
        assertEquals(1, results.size)
    }
}
