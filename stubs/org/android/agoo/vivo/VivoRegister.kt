// Stand-in for Umeng's vivo push channel, which needs vivo's own push service: it logs.
package org.android.agoo.vivo

import android.content.Context
import android.util.Log

object VivoRegister {
  fun register(context: Context) = Log.i("VivoRegister", "vivo registered")
}
