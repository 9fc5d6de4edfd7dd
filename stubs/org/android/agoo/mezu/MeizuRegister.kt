// Stand-in for Umeng's Meizu push channel, which needs Meizu's own push service: it logs.
package org.android.agoo.mezu

import android.content.Context
import android.util.Log

object MeizuRegister {
  /**
   * Ignores appKey, which the real registration uses.
   */
  fun register(context: Context, appId: String, appKey: String) = Log.i("MeizuRegister", "Meizu registered, app id $appId")
}
