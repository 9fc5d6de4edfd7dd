// Stand-in for Umeng's OPPO push channel, which needs OPPO's own push service: it logs.
package org.android.agoo.oppo

import android.content.Context
import android.util.Log

object OppoRegister {
  /**
   * Ignores its third argument, which the real registration uses.
   */
  fun register(context: Context, appId: String, appKey: String) = Log.i("OppoRegister", "OPPO registered, app id $appId")
}
