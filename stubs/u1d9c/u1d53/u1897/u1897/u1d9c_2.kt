// Stand-in for the mini-program pay SDK that no registry serves: the plugin that holds the
// caller's context and result listener, tells the user, and encodes a request for the path.
package u1d9c.u1d53.u1897.u1897

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference
import java.net.URLEncoder

class u1d9c_2 private constructor() {
    var Ỏ = WeakReference<Context>(null)
    var ⅅ: u1897? = null

    fun ᴑ(message: String) {
        Ỏ.get()?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    fun ᢗ(data: String): String = URLEncoder.encode(data, "UTF-8")

    companion object {
        private val plugin = u1d9c_2()

        fun ᶜ(context: Context): u1d9c_2 = plugin.apply { Ỏ = WeakReference(context) }
    }
}
