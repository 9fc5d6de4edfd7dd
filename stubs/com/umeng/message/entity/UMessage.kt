// Stand-in for Umeng's push message: its fields are read from the raw JSON.
package com.umeng.message.entity

import org.json.JSONObject

class UMessage(val raw: JSONObject) {
  val msg_id: String = raw.optString("msg_id")
  val title: String = raw.optString("title")
  val ticker: String = raw.optString("ticker")
  val text: String = raw.optString("text")
  val sound: String = raw.optString("sound")
  val custom: String = raw.optString("custom")
  val after_open: String = raw.optString("after_open")
  val builder_id: Int = raw.optInt("builder_id")
}
