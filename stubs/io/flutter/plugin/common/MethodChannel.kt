// Stand-in for the Flutter engine's io.flutter.plugin.common, which no registry here serves: calls
// pass as objects where the engine would encode them for Dart.
package io.flutter.plugin.common

import android.app.Activity

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String) = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

  fun invokeMethod(method: String, arguments: Any?) { messenger.dartListener?.invoke(name, MethodCall(method, arguments)) }
}

/** Hands Dart's calls to their channel's handler, and the channels' calls to dartListener. */
class BinaryMessenger {

  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  var dartListener: ((String, MethodCall) -> Unit)? = null

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}

interface PluginRegistry {
  interface Registrar {
    fun activity(): Activity
    fun messenger(): BinaryMessenger
  }
}
