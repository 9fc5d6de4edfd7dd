// Stand-in for Umeng's Huawei push channel, which needs Huawei's own push service: it logs.
package org.android.agoo.huawei

import android.content.Context
import android.util.Log

object HuaWeiRegister {
  fun register(context: Context) = Log.i("HuaWeiRegister", "Huawei registered")
}
