/*
 * toMap and toValue call each other: toMap sends every key's value through toValue, which hands
 * nested objects back to toMap and rebuilds each array element by element in index order.
 */
package com.fenvatro.flutter_push_umeng

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a push message's raw JSON into what Flutter's standard codec carries: nested objects
 * become maps, arrays lists and JSONObject.NULL null, to any depth.
 */
object RawMessageConverter {

  fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { toValue(json.get(it)) }

  private fun toValue(value: Any?): Any? = when (value) {
    is JSONObject -> toMap(value)
    is JSONArray -> List(value.length()) { toValue(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
