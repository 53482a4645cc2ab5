// Stand-in for the Intercom SDK (not served whole: 14.0.0 needs androidx.compose.material), see Intercom.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
