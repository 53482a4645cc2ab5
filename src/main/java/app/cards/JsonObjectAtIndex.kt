/*
 * Makes an accessor that returns the JSON object at an array index.
 */
package app.cards

import org.json.JSONArray
import org.json.JSONObject

internal typealias JsonObjectAtIndex = (index: Int) -> JSONObject

/**
 * Throws when the index is out of range or the slot is not a JSONObject.
 */
internal fun JsonObjectAtIndex(array: JSONArray): JsonObjectAtIndex = { index: Int ->
    array.get(index) as JSONObject
}
