// Stand-in for the Intercom SDK (not served whole: 14.0.0 needs androidx.compose.material), see Intercom.
package io.intercom.android.sdk;

public class IntercomError {
    private final String errorMessage;

    public IntercomError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
