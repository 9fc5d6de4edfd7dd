/*
 * Bridges the Umeng push SDK to Flutter over the "flutter_push_umeng" method channel. registerWith
 * creates the shared channel and a handler instance. Dart's "init" call, or preInitialize in a
 * non-main process, runs initialize once: it sets up Umeng, the vendor push channels configured in
 * manifest meta-data, the message and click handlers, and device registration. Received and
 * clicked notifications are posted to the main looper and sent to Dart as maps. Alias calls answer
 * their pending Result later, on the activity's UI thread. The channel, the cached device token
 * and the one-time init flag are shared through the companion object.
 */
package com.fenvatro.flutter_push_umeng

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.taobao.accs.ACCSClient
import com.taobao.accs.AccsClientConfig
import com.taobao.agoo.TaobaoRegister
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

/** FlutterPushUmengPlugin */
class FlutterPushUmengPlugin(private val mRegistrar: Registrar) : MethodCallHandler {


  companion object {
    /**
     * Shared by all instances and replaced on each registerWith. Because it is lateinit,
     * sendNotificationEvent checks it before use.
     */
    private lateinit var mChannel: MethodChannel
    /**
     * Empty until RegisterCallback.onSuccess fills it, or until getDeviceToken copies it from
     * PushAgent.registrationId.
     */
    private var deviceToken = ""

    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // The name must match the channel name used on the Dart side.
      mChannel = MethodChannel(registrar.messenger(), "flutter_push_umeng")
      mChannel.setMethodCallHandler(FlutterPushUmengPlugin(registrar))

    }

    /**
     * Set at the start of the one-time setup in initialize. Later calls then only run the optional
     * onAppStart step.
     */
    private var initialized = false

    /**
     * Returns the manifest meta-data value for key as a string. It returns "" when the bundle is
     * null, the key is absent or the package is not found. Numbers pass through toString, so an
     * integer 123 gives "123". Callers treat a blank result as "not configured".
     */
    private fun readMetaData(application: Application, key: String): String{
      var valueStr: String = ""
      val packageManager = application.getPackageManager()
      val applicationInfo: ApplicationInfo?
      try {
        applicationInfo = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
        val bundle = applicationInfo!!.metaData
        if (bundle != null && bundle.containsKey(key)) {
          val value = bundle.get(key)
          valueStr = value!!.toString()
          Log.i("FlutterPushUmengPlugin", "$key:$valueStr")
        }
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }

      return valueStr
    }

    /**
     * On success, stores the token for getDeviceToken. On failure, it only logs, so the token
     * stays empty.
     */
    private class RegisterCallback: IUmengRegisterCallback {

      override fun onSuccess(token: String) {
        Log.e("FlutterPushUmengPlugin", "友盟注册成功：-------->  " + "deviceToken: $token")
        deviceToken = token
      }

      override fun onFailure(s: String, s1: String) {
        Log.e("FlutterPushUmengPlugin", "友盟注册失败：-------->  " + "s:" + s + ",s1:" + s1)
      }

    }

    private val messageHandler = object: UmengMessageHandler() {

      // The SDK calls this while building a notification. The event to Dart is queued first, then
      // the default builder produces the notification unchanged.
      override fun getNotification(context: Context, msg: UMessage): Notification {
        dispatchNotificationEvent(msg, "onReceiveNotification")
        return super.getNotification(context, msg)
      }

    }

    private val notificationClickHandler = object: UmengNotificationClickHandler () {

      // Sends the click event, runs the default custom action, then calls the base launchApp
      // directly. That skips the override below, so the click event is sent only once.
      override fun dealWithCustomAction(context: Context, msg: UMessage) {
        dispatchNotificationEvent(msg, "onClickNotification")
        super.dealWithCustomAction(context, msg)
        super.launchApp(context, msg)
      }

      override fun launchApp(context: Context, msg: UMessage) {
        // Every default app launch from a notification is reported to Dart as
        // "onClickNotification" before the launch proceeds.
        dispatchNotificationEvent(msg, "onClickNotification")

        super.launchApp(context, msg)
      }

    }

    /**
     * The alias callback is not guaranteed to run on the main thread, so the reply is moved to the
     * activity's UI thread. This needs an activity attached to the registrar.
     */
    private fun notifyAddAlias(plugin: FlutterPushUmengPlugin, result: Result, isSuccess: Boolean, message: String) {
      plugin.mRegistrar.activity().runOnUiThread {
        replyAddAlias(isSuccess, result, message)
      }
    }

    /**
     * Success answers true. Failure answers error code "-1" carrying the SDK's message.
     */
    private fun replyAddAlias(isSuccess: Boolean, result: Result, message: String) {
      if (isSuccess) {
        result.success(true)
      } else {
        result.error("-1", message, null)
      }
    }

    /**
     * Same UI-thread hop as notifyAddAlias, for deleteAlias replies.
     */
    private fun notifyDeleteAlias(plugin: FlutterPushUmengPlugin, result: Result, isSuccess: Boolean, message: String) {
      plugin.mRegistrar.activity().runOnUiThread {
        replyDeleteAlias(isSuccess, result, message)
      }
    }

    private fun replyDeleteAlias(isSuccess: Boolean, result: Result, message: String) {
      if (isSuccess) {
        result.success(true)
      } else {
        result.error("-1", message, null)
      }
    }

    /**
     * Same UI-thread hop as notifyAddAlias, for setAlias replies.
     */
    private fun notifySetAlias(plugin: FlutterPushUmengPlugin, result: Result, isSuccess: Boolean, message: String) {
      plugin.mRegistrar.activity().runOnUiThread {
        replySetAlias(isSuccess, result, message)
      }
    }

    private fun replySetAlias(isSuccess: Boolean, result: Result, message: String) {
      if (isSuccess) {
        result.success(true)
      } else {
        result.error("-1", message, null)
      }
    }

    /**
     * Builds the event map Dart receives. Note the renamed fields: ticker becomes subTitle and
     * builder_id becomes badge. The raw payload goes through RawMessageConverter, and platform is
     * always "android".
     */
    private fun sendNotificationEvent(msg: UMessage, method: String) {
      val outMap = HashMap<String, Any>(8)
      outMap["msgId"] = msg.msg_id
      outMap["title"] = msg.title
      outMap["subTitle"] = msg.ticker
      outMap["badge"] = msg.builder_id
      outMap["sound"] = msg.sound
      outMap["custom"] = msg.custom
      outMap["raw"] = RawMessageConverter.toMap(msg.raw)
      outMap["platform"] = "android"

      // An event sent before registerWith has run is dropped.
      if (::mChannel.isInitialized) mChannel.invokeMethod(method, outMap)
    }

    ///////////////////////////////////////////////////////////////////////////
    // 初始化各个推送三方
    ///////////////////////////////////////////////////////////////////////////
    fun initialize(application: Application, appKey: String?, appSecret: String?, appStart: Boolean=false) {
      // Fetched before the guard, because onAppStart needs it even on repeat calls.
      val mPushAgent = PushAgent.getInstance(application)

      if(!initialized) {
        // Set before any SDK call, so a second call skips setup even if a step below throws.
        initialized = true
        //设置友盟日志开关，上线前请关闭
        UMConfigure.setLogEnabled(true)

        //初始化App
        UMConfigure.init(application, appKey, "UMeng", UMConfigure.DEVICE_TYPE_PHONE, appSecret)

        //接入华为推送
        HuaWeiRegister.register(application)

        //接入魅族推送
        val mzAppId = readMetaData(application, "MZ_APP_ID")
        val mzAppKey = readMetaData(application, "MZ_APP_KEY")
        // Meizu registers only when both values are non-blank. For example, if MZ_APP_ID is set
        // but MZ_APP_KEY is missing, readMetaData returns "" and registration is skipped.
        if(!mzAppId.isBlank() && !mzAppKey.isBlank()) {
          MeizuRegister.register(application.applicationContext, mzAppId, mzAppKey)
        }

        //接入小米推送
        val xmAppId = readMetaData(application, "XM_APP_ID")
        val xmAppKey = readMetaData(application, "XM_APP_KEY")
        // Xiaomi follows the same both-values-present rule as Meizu.
        if(!xmAppId.isBlank() && !xmAppKey.isBlank()) {
          MiPushRegistar.register(application, xmAppId, xmAppKey)
        }

        //接入OPPO推送
        val oppoAppId = readMetaData(application, "OPPO_APP_ID")
        val oppoAppKey = readMetaData(application, "OPPO_APP_KEY");
        // OPPO follows the same both-values-present rule as Meizu.
        if(!oppoAppId.isBlank() && !oppoAppKey.isBlank()) {
          OppoRegister.register(application, oppoAppId, oppoAppKey);
        }

        //接入VIVO推送
        VivoRegister.register(application)

        //设置推送的消息处理方式
        mPushAgent.setMessageHandler(messageHandler)
        // Both handlers are installed before register, so they are in place when the SDK starts
        // delivering.
        mPushAgent.setNotificationClickHandler(notificationClickHandler)
        //注册推送服务
        mPushAgent.register(RegisterCallback())
      }

      // Runs on every call with appStart true, whether or not setup ran this time.
      if(appStart) {
        mPushAgent.onAppStart()
      }
    }

    /**
     * 建议放在Application中进行初始化
     */
    fun preInitialize(context: Context, appKey: String, appSecret: String) {

      // Configures ACCS with the app key prefixed "umeng:" and the tag "default". Exceptions are
      // printed and swallowed, so UMConfigure.preInit below still runs.
      try {
        val builder = AccsClientConfig.Builder()
        builder.setAppKey("umeng:$appKey")
        builder.setAppSecret(appSecret)
        builder.setTag("default")
        ACCSClient.init(context, builder.build())
        TaobaoRegister.setAccsConfigTag(context, "default")
      } catch (e: Exception) {
        e.printStackTrace()
      }

      UMConfigure.preInit(context, appKey, "UMeng")
      // In processes other than the main one, full setup happens here with appStart false. In the
      // main process, setup waits for the Dart "init" call.
      if (!UMUtils.isMainProgress(context)){
        //非主进程中直接初始化
        initialize(context.applicationContext as Application, appKey, appSecret);
      }
    }

    fun dispatchNotificationEvent(msg: UMessage, method: String) {
      // Channel calls are made on the main thread, while SDK handler callbacks may arrive
      // elsewhere, so sending is posted to the main looper.
      val mainHandler = Handler(Looper.getMainLooper())

      mainHandler.post {
        sendNotificationEvent(msg, method)
      }
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {

    when (call.method) {
      "init" -> {
        // If already initialized, this only replies true, and the appStart argument is ignored.
        // When the argument is absent, appStart defaults to false.
        if(!initialized) {
          val application = mRegistrar.activity().application
          val appKey: String? = call.argument("appKey")
          val appSecret: String? = call.argument("appSecret")
          val appStart = call.argument("appStart") ?: false
          initialize(application, appKey, appSecret, appStart)
        }

        result.success(true)
      }
      "getDeviceToken" -> {
        // Falls back to the SDK's registrationId when the callback has not yet set a token. The
        // reply can still be an empty string.
        if (TextUtils.isEmpty(Companion.deviceToken)) {
          PushAgent.getInstance(mRegistrar.activity().application).run {
            Companion.deviceToken = registrationId
          }
        }
        result.success(Companion.deviceToken)
      }
      "setAlias" -> {
        val alias: String? = call.argument("alias")
        val aliasType : String? = call.argument("aliasType")

        // The Result is answered asynchronously inside the SDK callback, not before this branch
        // returns. Here this is the plugin instance.
        PushAgent.getInstance(mRegistrar.activity().application).setAlias(alias, aliasType) {
          isSuccess, message -> notifySetAlias(this, result, isSuccess, message)
        }
      }
      "addAlias" -> {
        val alias: String? = call.argument("alias")
        val aliasType : String? = call.argument("aliasType")

        // Same asynchronous reply pattern as setAlias, routed through notifyAddAlias.
        PushAgent.getInstance(mRegistrar.activity().application).addAlias(alias, aliasType) {
          isSuccess, message -> notifyAddAlias(this, result, isSuccess, message)
        }
      }
      "deleteAlias" -> {
        val alias: String? = call.argument("alias")
        val aliasType : String? = call.argument("aliasType")

        // Same asynchronous reply pattern as setAlias, routed through notifyDeleteAlias.
        PushAgent.getInstance(mRegistrar.activity().application).deleteAlias(alias, aliasType) {
          isSuccess, message -> notifyDeleteAlias(this, result, isSuccess, message)
        }
      }
      else -> result.notImplemented()
    }
  }
}
