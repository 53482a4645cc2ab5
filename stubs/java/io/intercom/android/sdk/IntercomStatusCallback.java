// Stand-in for the Intercom SDK (not served whole: 14.0.0 needs androidx.compose.material), see Intercom.
package io.intercom.android.sdk;

public interface IntercomStatusCallback {
    void onSuccess();

    void onFailure(IntercomError error);
}
