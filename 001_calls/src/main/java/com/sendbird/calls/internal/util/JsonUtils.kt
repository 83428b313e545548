/*
 * Helpers for building Gson objects: the addNullable overloads write a property only when its
 * value is present, getEmptyJson gives an empty object literal, and toJsonObject copies a string
 * map into a new JsonObject.
 */
package com.sendbird.calls.internal.util

import com.sendbird.calls.shadow.com.google.gson.JsonElement
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/*
 * addNullable leaves the key out when the value is null, where addProperty would write JSON null.
 */
internal fun JsonObject.addNullable(key: String, value: String?) {
    value?.let { addProperty(key, it) }
}

internal fun JsonObject.addNullable(key: String, value: Number?) {
    value?.let { addProperty(key, it) }
}

internal fun JsonObject.addNullable(key: String, value: Boolean?) {
    value?.let { addProperty(key, it) }
}

internal fun JsonObject.addNullable(key: String, value: JsonElement?) {
    value?.let { add(key, it) }
}

internal fun getEmptyJson(): String = "{}"

/**
 * Every value is added as a JSON string, and an empty map gives {}.
 */
internal fun Map<String, String>.toJsonObject(): JsonObject =
    JsonObject().also { json -> forEach { (key, value) -> json.addProperty(key, value) } }
