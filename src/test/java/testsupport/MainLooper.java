package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Runs the main thread's queued work, for up to ten seconds, until the condition holds. */
public final class MainLooper {
    private MainLooper() {}

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about ten seconds; it returns without failing, so
        // callers check the result.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
