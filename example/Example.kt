// Plays the Flutter app that hosts the plugin: Host registers it for an activity and plays Dart's
// end of the channel; Example acts out the steps in the file that -Dsteps names (see the README).
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.fenvatro.flutter_push_umeng.FlutterPushUmengPlugin
import com.fenvatro.flutter_push_umeng.RawMessageConverter
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each Host builds its own activity and messenger and registers the plugin on them, so events only
 * ever holds calls made through this Host's channel.
 */
class Host {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val app = activity.application!!
  val agent = PushAgent.getInstance(app)
  /** The calls that the plugin sent to Dart. */
  val events = ArrayList<MethodCall>()
  private val messenger = BinaryMessenger()

  init {
    // Records every call the plugin invokes, in arrival order; the channel name is dropped.
    messenger.dartListener = { _, call -> events += call }
    FlutterPushUmengPlugin.registerWith(object : Registrar {
      override fun activity() = activity
      override fun messenger() = messenger
    })
  }

  /** A call from Dart; returns "success VALUE", "error CODE MESSAGE" or "notImplemented". */
  fun call(method: String, arguments: Map<String, Any?>? = null): String {
    // Remains "no answer" if the handler neither answers nor posts an answer that idle then runs.
    var answer = "no answer"
    messenger.send("flutter_push_umeng", MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = "success $result" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage" }
      override fun notImplemented() { answer = "notImplemented" }
    })
    // Drains the main looper so that an answer posted there, rather than given directly, is caught
    // before returning.
    idle()
    return answer
  }

  /** Puts values into the app's meta-data, which its manifest would hold. */
  fun putMetaData(values: Map<String, Any?>) {
    // Edits the package manager's own record of the app, so later lookups of its application info
    // see these entries.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
    val metaData = info.metaData ?: Bundle().also { info.metaData = it }
    // Every value is stored as a string: 2882 becomes "2882" and null becomes "null".
    values.forEach { (key, value) -> metaData.putString(key, "$value") }
  }

  /**
   * The !! throws if the agent has no message handler yet; the tests call init before pushing.
   */
  fun push(message: JSONObject) = agent.getMessageHandler()!!.handleMessage(app, UMessage(message)).also { idle() }

  fun click(message: JSONObject) = agent.getNotificationClickHandler()!!.handleMessage(app, UMessage(message)).also { idle() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class Example {

  @Test
  fun run() {
    val host = Host()
    // Each non-blank line is one JSON step, and the single Host persists across them, so meta-data
    // and initialisation carry forward.
    for (line in File(System.getProperty("steps")).readLines().filter { it.isNotBlank() }) {
      val step = JSONObject(line)
      // The first listed key that is present decides, so a line with both method and push is a
      // method step; a line with none of them throws NoSuchElementException.
      val kind = listOf("meta", "preInitialize", "method", "push", "click").first(step::has)
      when (kind) {
        "meta" -> host.putMetaData(RawMessageConverter.toMap(step.getJSONObject(kind)))
        "preInitialize" -> with(step.getJSONObject(kind)) {
          FlutterPushUmengPlugin.preInitialize(host.app, getString("appKey"), getString("appSecret"))
        }
        "method" -> step.getString(kind).let {
          // Prints, for example, init -> success true.
          println("$it -> " + host.call(it, step.optJSONObject("arguments")?.let(RawMessageConverter::toMap)))
        }
        "push" -> host.push(step.getJSONObject(kind))
        "click" -> host.click(step.getJSONObject(kind))
      }
      // Printing and clearing after each step ties each event to the step that produced it.
      host.events.forEach { println("event ${it.method} ${it.arguments}") }
      host.events.clear()
    }
  }
}
