// Stand-in for Umeng's Xiaomi push channel, which needs Xiaomi's own push service: it logs.
package org.android.agoo.xiaomi

import android.content.Context
import android.util.Log

object MiPushRegistar {
  /**
   * Ignores appKey, which the real registration uses.
   */
  fun register(context: Context, appId: String, appKey: String) = Log.i("MiPushRegistar", "Xiaomi registered, app id $appId")
}
