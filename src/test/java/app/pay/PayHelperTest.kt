/*
 * Robolectric tests driving PayHelper on the launcher activity through its H5, Alipay, WeChat app
 * and WeChat mini-program paths. A shadowed WXAPIFactory logs every WeChat call, and Alipay's
 * payV2 is either left real or redefined with ByteBuddy to answer from Cashier. Results are read
 * back from GlobalState, collected EventBus events, started intents, toasts and dialogs; static
 * state is reset for each test instance.
 */
package app.pay

import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import app.common.event.FinishEvent
import app.global.GlobalState
import app.global.UserInfo
import com.alipay.sdk.app.PayTask
import com.mhpza.comic.mvvm.view.activity.WebViewActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.*
import com.ut.device.UTDevice
import java.lang.reflect.Proxy
import java.net.URLEncoder
import net.bytebuddy.ByteBuddy
import net.bytebuddy.agent.ByteBuddyAgent
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy
import net.bytebuddy.implementation.MethodDelegation
import net.bytebuddy.matcher.ElementMatchers.named
import org.greenrobot.eventbus.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import u1d39.u1981.u1897.u1ece
import u1d9c.u1d53.u1897.u1897.u1d9c_2

/** Records what reaches the WeChat SDK, which sends nothing while WeChat is absent. */
@Implements(WXAPIFactory::class)
class ShadowWXAPIFactory {
    companion object {
        /**
         * Entries pair "<appId> <method>" with the first argument or null; being static, the test
         * class clears it per test.
         */
        val calls = mutableListOf<Pair<String, Any?>>()

        @Implementation
        @JvmStatic
        fun createWXAPI(context: Context, appId: String?): IWXAPI =
            Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
                calls += "$appId ${method.name}" to args?.first()
                // Every IWXAPI call answers true, so registerApp and sendReq succeed.
                true
            } as IWXAPI
    }
}

/**
 * Plays Alipay's cashier in place of PayTask.payV2: only a test may set payment to paid. Robolectric
 * can't shadow PayTask (its constructor defeats the instrumentation), so the method is redefined.
 */
object Cashier {
    /**
     * Status payV2 reports; it is static, so each test sets it before paying.
     */
    var status = ""
    var order = ""

    @JvmStatic
    fun payV2(orderInfo: String): Map<String, String> {
        order = orderInfo
        return mapOf("resultStatus" to status)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWXAPIFactory::class])
class PayHelperTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh, resumed activity.
     */
    private val activity = Robolectric.buildActivity(u1ece::class.java).setup().get()
    private val helper = PayHelper(activity)
    private val sent = ShadowWXAPIFactory.calls.apply { clear() }
    private val events = mutableListOf<FinishEvent>()
    private val miniOrder = """{"appid":"wxM","miniuser":"gh_mini","minipath":"pages/pay"}"""

    init {
        // GlobalState is static, so a flag left by an earlier test would leak in.
        GlobalState.isPaying = false
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onFinish(event: FinishEvent) {
        events += event
    }

    /**
     * Otherwise old instances stay registered on the default EventBus and keep receiving later
     * tests' events.
     */
    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Lets payByAli's IO part finish and its main-thread part run. */
    private fun awaitMain(done: () -> Boolean) {
        // Up to 200 rounds of 50 ms, about 10 seconds, each draining the main looper before
        // checking done.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("nothing came back")
    }

    private fun assertTipShows(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(text, shadowOf(dialog).message)
    }

    @Test
    fun h5PayOpensThePageWithTheReferer() {
        // The page is expected to start from the application context, so the application's shadow
        // holds the intent.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        helper.openH5Pay(encode("""{"payUrl":"https://pay.example.com/1","referer":"https://shop.example.com"}"""))
        assertTrue(GlobalState.isPaying)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals("支付", page.title)
        val web = shadowOf(page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        assertEquals("https://pay.example.com/1", web.lastLoadedUrl)
        assertEquals(mapOf("Referer" to "https://shop.example.com"), web.lastAdditionalHttpHeaders)

        // An empty referer must leave out the headers extra, not send it empty.
        helper.openH5Pay(encode("""{"payUrl":"https://pay.example.com/1","referer":""}"""))
        assertFalse(app.nextStartedActivity.hasExtra("headers"))
        // Earlier intents were already taken from the queue, so null means the invalid JSON
        // started nothing.
        helper.openH5Pay(encode("not json"))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun weChatCheck() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        assertTrue(helper.isWeChatInstalled())
        // Robolectric resets this record between tests, so null proves no tip appeared for the
        // installed case.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(activity.packageManager).deletePackage("com.tencent.mm")
        assertFalse(helper.isWeChatInstalled())
        assertTipShows("请先安装微信")
    }

    @Test
    fun alipayCheck() {
        // Alipay counts as installed when something resolves this exact VIEW intent, so a resolver
        // is added and then removed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"))
        val alipay = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "alipay"; name = "Pay" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, alipay)
        assertTrue(helper.isAlipayInstalled())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(activity.packageManager).removeResolveInfosForIntent(intent, "alipay")
        assertFalse(helper.isAlipayInstalled())
        assertTipShows("请先安装支付宝")
    }

    @Test
    fun aliPayWithTheRealSdkEndsUnpaid() {
        helper.payByAli(encode("\"app_id=1&biz_content=x\""), "ali")
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // A failed payment is expected to leave isPaying set.
        assertTrue(GlobalState.isPaying)
        assertTrue(events.isEmpty())
    }

    @Test
    fun aliPayPaidPostsTheEventAndCancelledToasts() {
        // Attaches a Java agent to this JVM so the loaded PayTask can be redefined in place.
        ByteBuddyAgent.install()
        // Swaps payV2's body for a call to Cashier.payV2 while keeping its signature, so PayHelper
        // still links.
        ByteBuddy().redefine(PayTask::class.java).method(named("payV2")).intercept(MethodDelegation.to(Cashier::class.java))
            .make().load(PayTask::class.java.classLoader, ClassReloadingStrategy.fromInstalledAgent())
        try {
            Cashier.status = "9000"
            helper.payByAli(encode("\"app_id=1\""), "ali")
            awaitMain { events.isNotEmpty() }
            assertEquals(listOf(FinishEvent(110, "ali")), events)
            // PayHelper is expected to unwrap the JSON string literal before passing it on.
            assertEquals("app_id=1", Cashier.order)
            Cashier.status = "6001"
            helper.payByAli(encode("\"app_id=1\""), "ali")
            awaitMain { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        } finally {
            // Restores PayTask's original bytecode so later tests in this JVM get the real SDK.
            ClassReloadingStrategy.fromInstalledAgent().reset(PayTask::class.java)
        }
    }

    @Test
    fun weChatAppPaySendsThePayReq() {
        helper.payByWeChat(encode("""{"appid":"wxA","partnerid":"pa","prepayid":"pr","package":"Sign=WXPay","noncestr":"no","timestamp":"1","sign":"si"}"""))
        // The API must be created for the order's appid and registered before sending.
        assertEquals(listOf("wxA registerApp", "wxA sendReq"), sent.map { it.first })
        val req = sent[1].second as PayReq
        assertEquals(listOf("wxA", "pa", "pr", "Sign=WXPay", "no", "1", "si"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
        assertEquals("wxA", GlobalState.wxPayAppId)
        assertTrue(GlobalState.isPaying)

        GlobalState.isPaying = false
        sent.clear()
        helper.payByWeChat(encode("""{"partnerid":"pa"}"""))
        // A missing appid is expected to be stored as the text "null", with nothing sent.
        assertEquals("null", GlobalState.wxPayAppId)
        assertFalse(GlobalState.isPaying)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun weChatPayPageSendsTheMiniProgramPath() {
        // This path uses the app-level WeChat id and the stored user's token, not order data.
        GlobalState.wxAppId = "wxApp"
        GlobalState.userInfo = UserInfo("tok")
        helper.launchWeChatPayPage("5", "2", "gh_page", "pages/pay")
        val (call, req) = sent.single()
        assertEquals("wxApp sendReq", call)
        req as WXLaunchMiniProgram.Req
        assertEquals("gh_page", req.userName)
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, req.miniprogramType)
        // Pins the build's package, version code, channel, md5 and app name plus Robolectric's
        // Build values; changing any of them breaks this test.
        assertEquals("pages/pay?id=5&token=tok&pay_type=2&deviceId=${UTDevice.getUtdid(activity)}&os=Android" +
            "&applicationid=com.mhpza.comic&versioncode=139&brand=${Build.BRAND}&model=${Build.MODEL}" +
            "&channel=official&md5=d6cf129a15a059513c1afba2eac5edc7&appname=Comic", req.path)
    }

    @Test
    fun miniProgramPaySendsTheRequestAndOpensWeChat() {
        helper.launchWeChatMiniProgram(encode(miniOrder))
        val (call, req) = sent.single()
        assertEquals("wxM sendReq", call)
        req as WXLaunchMiniProgram.Req
        assertEquals("gh_mini", req.userName)
        // The expected path is minipath plus the whole decoded order, URL-encoded as UTF-8.
        assertEquals("pages/pay?appPayRequest=" + URLEncoder.encode(miniOrder, "UTF-8"), req.path)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"))
        val started = shadowOf(activity).nextStartedActivity
        // filterEquals ignores flags, so they are compared separately and must be exactly
        // NEW_TASK.
        assertTrue(started.filterEquals(launcher) && started.flags == Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(GlobalState.isPaying)
    }

    @Test
    fun miniProgramResultCodes() {
        helper.launchWeChatMiniProgram(encode(miniOrder))
        // ᶜ always returns the one u1d9c_2 its companion holds, so ⅅ is the listener the launch
        // above stored; !! fails if none.
        val listener = u1d9c_2.ᶜ(activity).ⅅ!!
        // Expected mapping: 0000 posts FinishEvent(110, null), 1000 shows the cancel toast, and
        // other codes show the failure toast with the code appended.
        listener.ᢗ("0000", null)
        assertEquals(listOf(FinishEvent(110, null)), events)
        listener.ᢗ("1000", null)
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        listener.ᢗ("4001", null)
        assertEquals("支付失败4001", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun miniProgramWithoutMiniUserSendsNothing() {
        // Without miniuser nothing may reach WeChat; a configuration-error toast is expected
        // instead.
        helper.launchWeChatMiniProgram(encode("""{"appid":"wxM","minipath":"pages/pay"}"""))
        assertTrue(sent.isEmpty())
        assertEquals("appid或跳转路径未配置请联系客户经理", ShadowToast.getTextOfLatestToast())
    }
}
