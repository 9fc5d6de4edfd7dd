/*
 * Exercises the plugin through example.Host: each test makes channel calls or feeds pushes and
 * clicks, then checks the answers, the calls sent to Dart and the log lines the SDK stubs write.
 * registerPlugin resets two static fields by reflection, where set(null, ...) reaches only
 * statics, and then builds a fresh Host. logs reads Robolectric's ShadowLog one tag at a time, so
 * each expected list follows the order of the tags passed.
 */
package com.fenvatro.flutter_push_umeng

import example.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FlutterPushUmengPluginTest {

  private lateinit var host: Host
  /**
   * builder_id 2 comes back as badge and ticker as subTitle, as
   * anArrivingMessageSendsOnReceiveNotification shows.
   */
  private val raw = mapOf("msg_id" to "m1", "title" to "Hi", "ticker" to "t", "text" to "x", "sound" to "s",
    "custom" to "c", "after_open" to "go_app", "builder_id" to 2)

  @Before
  fun registerPlugin() {
    // The plugin's state lasts as long as the process, which all tests share: start each afresh.
    setState("initialized", false)
    setState("deviceToken", "")
    host = Host()
  }

  private fun setState(name: String, value: Any?) =
    FlutterPushUmengPlugin::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

  private fun init() = host.call("init", mapOf("appKey" to "k1", "appSecret" to "s1"))

  private fun alias(method: String, alias: String) = host.call(method, mapOf("alias" to alias, "aliasType" to "uid"))

  private fun logs(vararg tags: String) = tags.flatMap { tag -> ShadowLog.getLogsForTag(tag).map { it.msg } }

  private fun clickEvents(afterOpen: String): List<Any?> {
    init()
    // Map plus replaces only after_open and keeps every other raw key.
    host.click(JSONObject(raw + ("after_open" to afterOpen)))
    // Clearing lets the two calls in one test report separately.
    return host.events.map { it.method to it.argument<String>("msgId") }.also { host.events.clear() }
  }

  @Test
  fun initRegistersTheChannelsAndAnswersTrue() {
    assertEquals("success true", init())
    // No vendor meta-data is set here, so only the two channels that need no keys log.
    assertEquals(listOf("Huawei registered", "vivo registered"), logs("HuaWeiRegister", "VivoRegister"))
  }

  @Test
  fun getDeviceTokenAnswersTheRegisteredToken() {
    init()
    // The expected value is read from the agent because the token is random on each register.
    assertEquals("success ${host.agent.registrationId}", host.call("getDeviceToken"))
  }

  @Test
  fun aliasCallsAnswerTrue() {
    init()
    assertEquals("success true", alias("setAlias", "a1"))
    assertEquals("success true", alias("addAlias", "a2"))
    assertEquals("success true", alias("deleteAlias", "a1"))
  }

  @Test
  fun anUnknownMethodIsNotImplemented() {
    assertEquals("notImplemented", host.call("setTags"))
  }

  @Test
  fun anArrivingMessageSendsOnReceiveNotification() {
    init()
    host.push(JSONObject(raw))
    assertEquals(listOf("onReceiveNotification"), host.events.map { it.method })
    assertEquals(mapOf("msgId" to "m1", "title" to "Hi", "subTitle" to "t", "badge" to 2, "sound" to "s",
      "custom" to "c", "raw" to raw, "platform" to "android"), host.events[0].arguments)
    setState("mChannel", null) // as in a process where the plugin was never registered
    host.push(JSONObject(raw))
    // The push after the channel is cleared must neither throw nor add an event.
    assertEquals(1, host.events.size)
  }

  @Test
  fun aClickSendsOnClickNotificationOnceWhetherItOpensTheAppOrACustomAction() {
    // Either path gives exactly one event, whether the stub calls launchApp or
    // dealWithCustomAction.
    assertEquals(listOf("onClickNotification" to "m1"), clickEvents("go_app"))
    assertEquals(listOf("onClickNotification" to "m1"), clickEvents("go_custom"))
  }

  @Test
  fun preInitializeSetsUpAccsAndOnlyPreInitializesInTheMainProcess() {
    FlutterPushUmengPlugin.preInitialize(host.app, "k1", "s1")
    // The ACCS line shows tag default and key umeng:k1, preInit got channel UMeng, and Huawei
    // stays silent in the main process.
    assertEquals(listOf("init default appKey umeng:k1", "preInit k1 UMeng"), logs("ACCSClient", "UMConfigure", "HuaWeiRegister"))
  }

  @Test
  fun aFailingAccsSetupIsOnlyLoggedAndPreInitStillRuns() {
    FlutterPushUmengPlugin.preInitialize(host.app, "k1", "")
    // An empty secret fails the ACCS stub's require, so only the preInit line remains.
    assertEquals(listOf("preInit k1 UMeng"), logs("ACCSClient", "UMConfigure"))
  }

  @Test
  fun outsideTheMainProcessPreInitializeInitializesInFull() {
    ShadowApplication.setProcessName("${host.app.packageName}:channel")
    FlutterPushUmengPlugin.preInitialize(host.app, "k1", "s1")
    assertEquals(listOf("Huawei registered"), logs("HuaWeiRegister"))
  }

  @Test
  fun aChannelThatNeedsKeysIsRegisteredOnlyWithBothMetaDataValues() {
    // Meizu's key is a single space, which counts as missing, and OPPO has only one value, so only
    // Xiaomi registers.
    host.putMetaData(mapOf("XM_APP_ID" to "2882", "XM_APP_KEY" to "5551", "MZ_APP_ID" to "118", "MZ_APP_KEY" to " ", "OPPO_APP_KEY" to "op1"))
    init()
    assertEquals(listOf("Xiaomi registered, app id 2882"), logs("MiPushRegistar", "MeizuRegister", "OppoRegister"))
  }

  @Test
  fun initializationRunsOncePerProcessButOnAppStartOnEveryCall() {
    assertEquals("success true", init())
    assertEquals("success true", init())
    // With appStart true, onAppStart runs on every call though the one-time setup does not repeat,
    // giving one Huawei line and two onAppStart lines.
    FlutterPushUmengPlugin.initialize(host.app, "k1", "s1", appStart = true)
    FlutterPushUmengPlugin.initialize(host.app, "k1", "s1", appStart = true)
    assertEquals(listOf("Huawei registered", "onAppStart", "onAppStart"), logs("HuaWeiRegister", "PushAgent"))
  }

  @Test
  fun getDeviceTokenFallsBackToTheAgentsRegistrationId() {
    init()
    // Emptying the stored token after init makes getDeviceToken fall back to the agent.
    setState("deviceToken", "")
    assertEquals("success ${host.agent.registrationId}", host.call("getDeviceToken"))
  }

  @Test
  fun anAliasCallThatTheAgentRefusesAnswersError() {
    init()
    // The agent stub refuses an empty alias, and its message follows code -1 in the answer.
    assertEquals("error -1 empty alias or alias type", alias("setAlias", ""))
  }

  @Test
  fun rawMessageConverterTurnsNestedObjectsArraysAndNulls() {
    val json = JSONObject("""{"a":{"b":[1,{"c":null},[true]]},"d":null}""")
    assertEquals(mapOf("a" to mapOf("b" to listOf(1, mapOf("c" to null), listOf(true))), "d" to null), RawMessageConverter.toMap(json))
  }
}
