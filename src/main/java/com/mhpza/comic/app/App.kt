/*
 * Application class that hands itself to ActivityHelper at start and builds WeChat API objects
 * already registered under the given app id.
 */
package com.mhpza.comic.app

import android.app.Application
import android.content.Context
import app.common.util.ActivityHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must run before any ActivityHelper.startActivity call, whose lateinit context would
        // otherwise throw.
        ActivityHelper.context = this
    }

    companion object {
        fun getWXApi(context: Context, appId: String): IWXAPI =
            WXAPIFactory.createWXAPI(context, appId).also { it.registerApp(appId) }
    }
}
