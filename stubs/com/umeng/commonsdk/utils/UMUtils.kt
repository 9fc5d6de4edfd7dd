// Stand-in for UMUtils of Umeng's common SDK.
package com.umeng.commonsdk.utils

import android.app.Application
import android.content.Context

object UMUtils {
  /** Whether this process is the one named after the app's package. */
  fun isMainProgress(context: Context) = Application.getProcessName() == context.packageName
}
