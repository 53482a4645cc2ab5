// Stand-in for androidx.ads:ads-identifier (not served), a device service: this device has no
// advertising id provider.
package androidx.ads.identifier;

import android.content.Context;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;

public class AdvertisingIdClient {
    /**
     * Fixed false; the library checks installed providers.
     */
    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return false;
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFailedFuture(new IOException("No advertising id provider available"));
    }
}
