/*
 * Typed readers for the flat settings JsonObject; missing keys, nested objects or arrays, and
 * unparseable values all yield null.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

fun JsonObject.settingsInt(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

fun JsonObject.settingsBoolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
