package app.cards;

/**
 * The content cards manager as UserMismatchLog sees it: it keeps the current user's id.
 */
public class z {
    private final String userId;

    public z(String userId) {
        this.userId = userId;
    }

    /** The id of the user whose cards the manager holds. */
    public static String a(z manager) {
        return manager.userId;
    }
}
