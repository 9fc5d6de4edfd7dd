// Stand-in for the ACCS client of Umeng's push SDK, which connects to Umeng's servers.
package com.taobao.accs

import android.content.Context
import android.util.Log

class AccsClientConfig(val appKey: String?, val appSecret: String?, val tag: String?) {

  class Builder {
    private var appKey: String? = null
    private var appSecret: String? = null
    private var tag: String? = null

    fun setAppKey(appKey: String) = apply { this.appKey = appKey }
    fun setAppSecret(appSecret: String) = apply { this.appSecret = appSecret }
    fun setTag(tag: String) = apply { this.tag = tag }
    fun build() = AccsClientConfig(appKey, appSecret, tag)
  }
}

object ACCSClient {
  fun init(context: Context, config: AccsClientConfig) {
    require(!config.appSecret.isNullOrBlank()) { "ACCS config ${config.tag} has no app secret" }
    Log.i("ACCSClient", "init ${config.tag} appKey ${config.appKey}")
  }
}
