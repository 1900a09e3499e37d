/*
 * Starts activities from the application context held here; FLAG_ACTIVITY_NEW_TASK is added
 * because a non-activity context needs it to start one.
 */
package app.common.util

import android.content.Context
import android.content.Intent
import android.os.Bundle

object ActivityHelper {
    /** The application context, handed over by App at start. */
    lateinit var context: Context

    fun startActivity(cls: Class<*>, bundle: Bundle) {
        context.startActivity(Intent(context, cls).putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
