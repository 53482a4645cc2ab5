package app.cards;

/**
 * The content cards manager as UserMismatchLog sees it: it keeps the current user's id.
 */
public class ContentCardsManager {
    /**
     * Set once in the constructor; the manager's user never changes afterwards.
     */
    private final String userId;

    public ContentCardsManager(String userId) {
        this.userId = userId;
    }

    /** The id of the user whose cards the manager holds. */
    public static String getUserId(ContentCardsManager manager) {
        return manager.userId;
    }
}
