// Stand-in for TaobaoRegister of Umeng's push SDK: it logs.
package com.taobao.agoo

import android.content.Context
import android.util.Log

object TaobaoRegister {
  fun setAccsConfigTag(context: Context, tag: String) = Log.i("TaobaoRegister", "ACCS config tag $tag")
}
