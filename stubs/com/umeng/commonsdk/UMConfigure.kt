// Stand-in for Umeng's common SDK, which needs native libraries and Umeng's servers: init keeps
// the app key and push secret for the push agent.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {

  const val DEVICE_TYPE_PHONE = 1
  internal var appKey: String? = null
  internal var pushSecret: String? = null
  private var logEnabled = false

  fun setLogEnabled(enabled: Boolean) { logEnabled = enabled }

  fun preInit(context: Context, appKey: String?, channel: String?) = Log.i("UMConfigure", "preInit $appKey $channel")

  /**
   * Only stores key and secret for PushAgent.register; Umeng's real init starts the SDK.
   */
  fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
    this.appKey = appKey
    this.pushSecret = pushSecret
    if (logEnabled) Log.i("UMConfigure", "init $appKey $channel $deviceType")
  }
}
