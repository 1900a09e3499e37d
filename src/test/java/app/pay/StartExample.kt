/*
 * Runnable demo that builds the launcher activity, asks PayHelper for an H5 payment with a base64
 * JSON order, then builds the WebView page from the intent that was started and prints its title,
 * URL and Referer header. It asserts nothing, so it only shows what a run produces.
 */
package app.pay

import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.mhpza.comic.mvvm.view.activity.WebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import u1d39.u1981.u1897.u1ece

/** Starts the app (App and its launcher activity) and opens the H5 pay page: mvn test -Dtest=StartExample */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(u1ece::class.java).setup().get()
        val extra = """{"payUrl":"https://pay.example.com/order/1","referer":"https://shop.example.com"}"""
        PayHelper(activity).openH5Pay(Base64.encodeToString(extra.toByteArray(), Base64.NO_WRAP))
        // Taken from the application's shadow because the page is started from the application
        // context.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = shadowOf(page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        println("title: ${page.title}\nurl: ${web.lastLoadedUrl}\nReferer: ${web.lastAdditionalHttpHeaders["Referer"]}")
    }
}
