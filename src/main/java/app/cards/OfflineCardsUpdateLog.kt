/*
 * Lazily builds a log line naming the user whose offline Content Cards are updated.
 */
package app.cards

internal class OfflineCardsUpdateLog(
    private val userId: String?,
) : () -> String {

    override fun invoke(): String = "Updating offline Content Cards for user with id: $userId"
}
