/*
 * Lazily builds a message saying that the received cards belong to a user other than the current
 * one.
 */
package app.cards

internal class UserMismatchLog(
    private val receivedUserId: String?,
    private val contentCardsManager: ContentCardsManager,
) : () -> String {

    /**
     * The current user id is read when the message is built, not when this object is created.
     */
    override fun invoke(): String =
        "The received cards are for user $receivedUserId and the current user is " +
            "${ContentCardsManager.getUserId(contentCardsManager)} , the cards will be discarded and no " +
            "changes will be made."
}
