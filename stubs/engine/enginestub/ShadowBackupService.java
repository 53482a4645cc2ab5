// Device stand-in: Android's backup service. Since Android 9 BackupManager.requestRestore does nothing
// for apps; this service answers it as a restore pass would, ending with status 0 once the app's backup
// agent has been handed the restored data.
package enginestub;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBackupManager;

@Implements(BackupManager.class)
public class ShadowBackupService extends ShadowBackupManager {
    /**
     * Android 9 and later return -1 without calling observer.
     */
    @Implementation
    protected int requestRestore(RestoreObserver observer) {
        observer.restoreStarting(1);
        observer.restoreFinished(0);
        return 0;
    }
}
