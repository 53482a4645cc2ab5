/*
 * Lazily builds a log message naming the card key and the value that failed to update.
 */
package app.cards

import com.braze.enums.CardKey

internal class CardFieldUpdateFailedLog(
    private val value: Any?,
    private val key: CardKey,
) : () -> String {

    override fun invoke(): String = "Failed to update card json field to $value with key: $key"
}
