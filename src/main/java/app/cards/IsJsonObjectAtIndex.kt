/*
 * Makes a predicate telling whether a given array slot holds a JSON object.
 */
package app.cards

import org.json.JSONArray
import org.json.JSONObject

internal typealias IsJsonObjectAtIndex = (index: Int) -> Boolean

internal fun IsJsonObjectAtIndex(array: JSONArray): IsJsonObjectAtIndex = { index: Int ->
    val value = array.opt(index)
    value is JSONObject
}
