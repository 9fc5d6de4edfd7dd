// Stand-in for Umeng's push SDK, which needs native libraries and Umeng's servers: the agent issues
// tokens and keeps aliases itself; who plays the push service hands messages to its handlers.
package com.umeng.message

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.entity.UMessage
import java.util.UUID

interface IUmengRegisterCallback {
  fun onSuccess(token: String)
  fun onFailure(code: String, reason: String)
}

object UTrack {
  fun interface ICallBack {
    fun onMessage(isSuccess: Boolean, message: String)
  }
}

class PushAgent private constructor() {

  companion object {
    private val instance = PushAgent()

    fun getInstance(context: Context) = instance
  }

  var registrationId = ""
    private set
  private var messageHandler: UmengMessageHandler? = null
  private var notificationClickHandler: UmengNotificationClickHandler? = null
  private val aliases = HashMap<String, MutableSet<String?>>()

  fun setMessageHandler(handler: UmengMessageHandler) { messageHandler = handler }
  fun getMessageHandler() = messageHandler
  fun setNotificationClickHandler(handler: UmengNotificationClickHandler) { notificationClickHandler = handler }
  fun getNotificationClickHandler() = notificationClickHandler

  fun register(callback: IUmengRegisterCallback) {
    if (UMConfigure.appKey.isNullOrBlank() || UMConfigure.pushSecret.isNullOrBlank()) {
      callback.onFailure("-1", "UMConfigure.init was given no app key or push secret")
    } else {
      // Issues a random 32-hex-digit token at once, on the caller's thread; the real agent gets it
      // from Umeng's servers and answers later.
      registrationId = UUID.randomUUID().toString().replace("-", "")
      callback.onSuccess(registrationId)
    }
  }

  fun onAppStart() {
    Log.i("PushAgent", "onAppStart")
  }

  fun setAlias(alias: String?, aliasType: String?, callback: UTrack.ICallBack) =
    changeAlias(alias, aliasType, callback) { it.clear(); it.add(alias) }

  fun addAlias(alias: String?, aliasType: String?, callback: UTrack.ICallBack) =
    changeAlias(alias, aliasType, callback) { it.add(alias) }

  fun deleteAlias(alias: String?, aliasType: String?, callback: UTrack.ICallBack) =
    changeAlias(alias, aliasType, callback) { it.remove(alias) }

  /**
   * Aliases live only in this map; the real agent sends them to Umeng's servers.
   */
  private fun changeAlias(alias: String?, aliasType: String?, callback: UTrack.ICallBack, change: (MutableSet<String?>) -> Unit) =
    if (alias.isNullOrEmpty() || aliasType.isNullOrEmpty()) callback.onMessage(false, "empty alias or alias type")
    else if (registrationId.isEmpty()) callback.onMessage(false, "the device has no token")
    else callback.onMessage(true, "$aliasType: " + aliases.getOrPut(aliasType) { mutableSetOf() }.also(change))
}

open class UmengMessageHandler {

  open fun handleMessage(context: Context, msg: UMessage) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel("umeng", "Push", NotificationManager.IMPORTANCE_DEFAULT))
    manager.notify(msg.msg_id.hashCode(), getNotification(context, msg))
  }

  open fun getNotification(context: Context, msg: UMessage): Notification = Notification.Builder(context, "umeng")
    .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(msg.title).setContentText(msg.text).build()
}

open class UmengNotificationClickHandler {

  open fun handleMessage(context: Context, msg: UMessage) {
    // Only go_custom is told apart here; the real handler also acts on go_url and go_activity.
    if (msg.after_open == "go_custom") dealWithCustomAction(context, msg) else launchApp(context, msg)
  }

  open fun launchApp(context: Context, msg: UMessage) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  open fun dealWithCustomAction(context: Context, msg: UMessage) {}
}
