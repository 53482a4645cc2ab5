/*
 * Supplies a fixed log message for a null input user id, through one shared instance.
 */
package app.cards

internal class EmptyUserIdLog : () -> String {

    override fun invoke(): String =
        "Input user id was null. Defaulting to the empty user id"

    companion object {
        val instance: EmptyUserIdLog = EmptyUserIdLog()
    }
}
