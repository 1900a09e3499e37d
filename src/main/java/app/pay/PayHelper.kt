/*
 * Starts in-app payments for a hosting activity through an in-app web page, WeChat mini programs,
 * the Alipay SDK and WeChat app payment. Most entry points take a Base64 payload, turn it into
 * UTF-8 text with decodeData, parse it as JSON or a string map, and pass the fields to the
 * matching SDK or screen. Each path that starts a payment sets the shared flag
 * GlobalState.isPaying. Results reported back become toasts, or a FinishEvent posted on EventBus
 * on success. isWeChatInstalled and isAlipayInstalled return whether the app is present and show
 * an install tip dialog when it is missing.
 */
package app.pay

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import app.common.event.FinishEvent
import app.common.util.ActivityHelper
import app.dialog.InstallTipDialog
import app.global.GlobalState

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kwad.sdk.R
import com.mhpza.comic.app.App
import com.mhpza.comic.mvvm.view.activity.WebViewActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ut.device.UTDevice

import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import u1d39.u1981.u1897.u1ece
import u1d9c.u1d53.u1897.u1897.u1897
import u1d9c.u1d53.u1897.u1897.u1d11
import u1d9c.u1d53.u1897.u1897.u1d9c_2

/**
 * Holds the hosting activity, used as the context for the SDK calls, resource strings, the package
 * manager, starting screens and the coroutine scope in payByAli.
 */
class PayHelper(val activity: u1ece) {

    /**
     * H5支付
     */
    fun openH5Pay(extra: String?) {
        // A null extra throws at the !! before anything else runs, and text that is not valid
        // Base64 makes the decode throw.
        val extraData = decodeData(extra!!)
        var extraMap: Map<String, String>? = null
        try {
            val type = object : TypeToken<Map<String?, String?>?>() {
            }.type
            // Parse failures are swallowed and leave extraMap null, so nothing opens.
            extraMap = Gson().fromJson<Map<String, String>>(extraData, type)
        } catch (e: Exception) {
        }

        if (extraMap != null) {
            val payUrl = extraMap["payUrl"]
            val referer = extraMap["referer"]
            val bundle = Bundle()
            // localize is always called with "lf" here, so the title's line breaks become \n, and
            // a missing result falls back to an empty title.
            bundle.putString("title", activity.getString(R.string.pay_title)?.let { localize(it, "lf") } ?: "")
            bundle.putString("url", payUrl)
            // The Referer header is only added for a non-empty value and reaches WebViewActivity
            // as a Serializable map under "headers".
            if (referer?.isNotEmpty() == true) {
                val refererMap: MutableMap<String, String> = HashMap()
                refererMap["Referer"] = referer
                bundle.putSerializable("headers", refererMap as Serializable)
            }
            GlobalState.isPaying = true
            ActivityHelper.startActivity(WebViewActivity::class.java, bundle)
        }
    }

    fun isWeChatInstalled(): Boolean {
        val pm = activity.packageManager
        // Walks the installed package list and stops at the first entry named com.tencent.mm.
        val infoList = pm.getInstalledPackages(0)
        var isInstall = false
        for (i in infoList.indices) {
            if (infoList[i].packageName == "com.tencent.mm") {
                isInstall = true
                break
            }
        }
        if (!isInstall) {
            val tipDialog = InstallTipDialog(activity, InstallTipDialog.AppType.WECHAT)
            if (!tipDialog.popup.isShowing()) {
                tipDialog.popup.show()
            }
        }
        return isInstall
    }

    /**
     * 微信小程序支付
     */
    fun launchWeChatMiniProgram(account: String?) {
        // The decoded account text is expected to be a JSON object and is read by
        // sendMiniProgramRequest.
        val data = decodeData(account!!)
        val plugin = u1d9c_2.ᶜ(activity)
        sendMiniProgramRequest(plugin, data)
        plugin.ⅅ = object : u1897 {
            // Result codes: "0000" posts FinishEvent 110 with no pay type, "1000" shows the cancel
            // toast, and any other code shows the failure toast with the code appended.
            override fun ᢗ(errCode: String?, message: String?) {
                when (errCode) {
                    "0000" -> {
                        EventBus.getDefault().post(FinishEvent(110, null))
                    }
                    "1000" -> {
                        showToast(activity.resources.getString(R.string.pay_cancel)?.let { localize(it, "lf") } ?: "")
                    }
                    else -> {
                        showToast((activity.resources.getString(R.string.pay_fail)?.let { localize(it, "lf") } ?: "") + errCode)
                    }
                }
            }
        }

        // After the mini program request, WeChat's launcher activity is started in a new task,
        // then the paying flag is set.
        val intent = Intent()
        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.component = cmp
        activity.startActivity(intent)
        GlobalState.isPaying = true
    }

    /**
     * 封装小程序请求数据
     */
    private fun sendMiniProgramRequest(
        plugin: u1d9c_2,
        data: String
    ) {
        // Defaults used when parsing stops early. A missing "appid" throws inside the inner try
        // and is caught there, so the request still goes out with an empty appId and these
        // defaults.
        var miniProgramId = "gh_000000000000"
        var appId = ""
        var path = "pages/appPay/index?appPayRequest="
        try {
            // The outer catch only handles data that is not a JSON object, and then no request is
            // sent.
            val originJson = JSONObject(data)
            try {
                appId = originJson.getString("appid")
                val miniProgramIdFromOrder = originJson.optString("miniuser")
                val pathFromOrder = originJson.optString("minipath")
                // Both miniuser and minipath are required: if either is missing or empty, plugin.ᴑ
                // receives the message and no request is sent.
                if (TextUtils.isEmpty(miniProgramIdFromOrder) || TextUtils.isEmpty(pathFromOrder)) {
                    plugin.ᴑ("appid或跳转路径未配置请联系客户经理")
                    return
                }
                if (!TextUtils.isEmpty(miniProgramIdFromOrder)) {
                    miniProgramId = miniProgramIdFromOrder
                }
                if (!TextUtils.isEmpty(pathFromOrder)) {
                    path = "$pathFromOrder?appPayRequest="
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // When plugin.Ỏ yields null, code "9999" goes to plugin.ⅅ and the request is dropped.
            val context = plugin.Ỏ.get()
            if (context == null) {
                plugin.ⅅ?.ᢗ(
                    "9999",
                    u1d11.ᢗ("传入的上下文环境不能为空", "context被系统回收", null)
                )
                return
            }
            val api = WXAPIFactory.createWXAPI(context, appId)
            // The order data is appended after "appPayRequest=" via plugin.ᢗ. For example,
            // minipath "pages/pay/index" gives "pages/pay/index?appPayRequest=" followed by that
            // result.
            path = path + plugin.ᢗ(data)
            val req = WXLaunchMiniProgram.Req()
            req.userName = miniProgramId //小程序原始id
            req.path = path //拉起小程序页面的可带参数路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE //可选打开 开发版，体验版和正式版
            api.sendReq(req)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun isAlipayInstalled(): Boolean {
        val pm = activity.packageManager
        // Alipay counts as installed when some activity resolves a VIEW intent for the alipays
        // scheme.
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val result = intent.resolveActivity(pm)
        val isInstall = result != null
        if (!isInstall) {
            val tipDialog = InstallTipDialog(activity, InstallTipDialog.AppType.ALIPAY)
            if (!tipDialog.popup.isShowing()) {
                tipDialog.popup.show()
            }
        }
        return isInstall
    }

    /**
     * 支付宝
     */
    fun payByAli(param: String?, payType: String) {
        // payV2 blocks until Alipay returns, so it runs on the IO dispatcher in a coroutine tied
        // to the activity's lifecycle.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val alipay = PayTask(activity)
            if (param != null) {
                // A null param does nothing. Otherwise double quotes are stripped from the decoded
                // order string before it is handed to Alipay.
                val orderInfo = decodeData(param).replace("\"", "")
                val result: Map<String, String> = alipay.payV2(orderInfo, true)
                GlobalState.isPaying = true
                // Toasts and the event are posted back on the main thread.
                withContext(Dispatchers.Main) {
                    // "9000" is success and posts FinishEvent 110 with payType, "6001" is a user
                    // cancel, the five listed codes show the failure toast, and any other status
                    // shows nothing.
                    when (result["resultStatus"]) {
                        "4000", "6002", "6004", "5000", "8000" -> {
                            showToast(activity.resources.getString(R.string.pay_fail)?.let { localize(it, "lf") } ?: "")
                        }
                        "6001" -> {//用户中途取消
                            showToast(activity.resources.getString(R.string.pay_cancel)?.let { localize(it, "lf") } ?: "")
                        }
                        "9000" -> {//付款成功
                            val finishEvent = FinishEvent(110, payType)
                            EventBus.getDefault().post(finishEvent)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    fun payByWeChat(pay: String?) {
        val json: String? = decodeData(pay!!)
        val type = object : TypeToken<Map<String?, String?>?>() {}.type
        var payMap: Map<String, String>? = null
        if (json != null) {
            try {
                // Malformed JSON is swallowed and leaves payMap null, so no request is sent.
                payMap = Gson().fromJson<Map<String, String>>(json, type)
            } catch (e: java.lang.Exception) {
            }
        }
        if (payMap != null) {
            // Each PayReq field is copied from the lower-case key of the same meaning, for example
            // "prepayid" and "noncestr".
            val request = PayReq()
            request.appId = payMap["appid"]
            request.partnerId = payMap["partnerid"]
            request.prepayId = payMap["prepayid"]
            request.packageValue = payMap["package"]
            request.nonceStr = payMap["noncestr"]
            request.timeStamp = payMap["timestamp"]
            request.sign = payMap["sign"]
            // Stored before the null check, so a missing appid is saved as the text "null".
            GlobalState.wxPayAppId = payMap["appid"].toString()
            val appId = payMap["appid"]
            if (appId != null) {
                GlobalState.isPaying = true
                App.getWXApi(activity, appId).sendReq(request)
            }
        }
    }

    /**
     * 微信小程序支付
     */
    fun launchWeChatPayPage(id: String, payType: String, userName: String?, juan: String?) {
        // The path starts with juan, and the query follows. For example, juan "pages/pay" and id
        // "42" give "pages/pay?id=42&token=…". A null juan or token is written as "null", and
        // values are appended without URL encoding.
        val params = StringBuilder().append(juan)
        // This WeChat API is created from GlobalState.wxAppId, not from data in the order.
        val api: IWXAPI = WXAPIFactory.createWXAPI(activity, GlobalState.wxAppId)
        val request = WXLaunchMiniProgram.Req()
        val deviceId = UTDevice.getUtdid(activity)
        request.userName = userName
        params.append("?id=")
        params.append(id)
        params.append("&token=")
        params.append(GlobalState.userInfo?.access_token)
        params.append("&pay_type=")
        params.append(payType)
        params.append("&deviceId=")
        params.append(deviceId)
        params.append("&os=")
        params.append("Android")
        params.append("&applicationid=")
        params.append("com.mhpza.comic")
        params.append("&versioncode=")
        params.append(139)
        params.append("&brand=")
        params.append(Build.BRAND)
        params.append("&model=")
        params.append(Build.MODEL)
        params.append("&channel=")
        params.append(activity.getString(com.shulin.tools.R.string.channel))
        params.append("&md5=")
        // The md5 value is the hex digest of the channel string followed by the app name.
        params.append(getMD5(activity.getString(com.shulin.tools.R.string.channel) + activity.resources.getString(R.string.app_name)))
        params.append("&appname=")
        params.append(activity.resources.getString(R.string.app_name))
        request.path = params.toString()
        request.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE //可选打开 开发版，体验版和正式版
        GlobalState.isPaying = true
        api.sendReq(request)
    }

    /** Decodes Base64 to UTF-8 text. */
    private fun decodeData(data: String): String = String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)

    /**
     * Shows a short toast on the hosting activity.
     */
    private fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /** The resource text with its line breaks in the named style: "lf" gives \n. */
    private fun localize(text: String, style: String): String? =
        if (style == "lf") text.replace("\r\n", "\n").replace('\r', '\n') else text

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of source, or null if MD5 is unavailable.
     * Each signed byte is shifted into 0..255 and padded to two digits: -1 becomes 255 and then
     * "ff", and 10 becomes "0a".
     */
    private fun getMD5(source: String): String? {
        var s: String? = null
        val hex = StringBuilder()
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(source.toByteArray())
            val digest = md.digest()
            for (i in digest.indices) {
                var byte0 = digest[i].toInt()
                if (byte0 < 0) {
                    byte0 += 256
                }
                if (byte0 < 16) {
                    hex.append("0")
                }
                hex.append(Integer.toHexString(byte0))
            }
            s = hex.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return s
    }
}
