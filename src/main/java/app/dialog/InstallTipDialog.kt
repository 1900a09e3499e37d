/*
 * Builds an alert without showing it, taking its message from the WeChat or Alipay install string
 * by type; its OK button only dismisses.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.mhpza.comic.R

class InstallTipDialog(activity: Activity, type: AppType) {

    enum class AppType { WECHAT, ALIPAY }

    val popup: Dialog = AlertDialog.Builder(activity)
        .setMessage(if (type == AppType.WECHAT) R.string.install_wechat else R.string.install_alipay)
        .setPositiveButton(android.R.string.ok, null)
        .create()
}
