/*
 * Robolectric tests for three small bridges: network status, the shared-data content provider and
 * the backup agent. Each test builds a game activity and clears the engine stub. The network
 * helper sets a shadow NetworkInfo for one connection type at a time, so a test can build up wifi
 * and mobile states step by step.
 */
package com.norlania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.Nornetia.Android.ClawActivity;
import com.norlania.backup.GlBackup;
import com.norlania.backup.GlBackupAgent;
import com.norlania.netstatus.NetStatus;
import com.norlania.share.ShareData;
import enginestub.Engine;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NorlaniaBridgesTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
    }

    /**
     * Replaces the NetworkInfo for this connection type only, so the states of other types stay as
     * earlier calls left them.
     */
    private void network(int type, NetworkInfo.DetailedState state, NetworkInfo.State connected) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, 0, true, connected));
    }

    @Test
    public void netStatusTellsNoneWifiAndMobileApart() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        // Status 0 means no connection and 2 means mobile only. With both connected, wifi wins and
        // gives 1.
        assertEquals(0, NetStatus.getStatus());
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals(2, NetStatus.getStatus());
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals(1, NetStatus.getStatus());
    }

    @Test
    public void sharedFileIsServedReadOnlyForItsUriAndUnknownUrisAreRefused() throws Exception {
        // The URI ending in "save" serves save.dat from the files directory, and any other path
        // gives null.
        Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), "saved game".getBytes("UTF-8"));
        assertArrayEquals("saved game".getBytes("UTF-8"), ShareData.GetData("content://com.midara.casino.sharedata/save"));
        assertNull(ShareData.GetData("content://com.midara.casino.sharedata/other"));
        try {
            // Opening the file for writing is refused with FileNotFoundException.
            activity.getContentResolver().openFileDescriptor(Uri.parse("content://com.midara.casino.sharedata/save"), "w");
            fail("write mode is refused");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void backupWritesTheEntityAndRestoreHandsTheBytesToTheEngine() throws Exception {
        // The bytes queued by RequestBackup are written by onBackup as one entity under
        // BACKUP_TAG; the agent accepts a null previous state here.
        GlBackup.Initialize();
        GlBackup.RequestBackup("progress".getBytes("UTF-8"));
        GlBackupAgent agent = BackupAgentController.of(new GlBackupAgent()).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        File state = new File(activity.getCacheDir(), "state");
        agent.onBackup(null, output, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        BackupDataEntity entity = shadowOf(output).getEntities().get(0);
        assertEquals(GlBackupAgent.BACKUP_TAG, entity.key());
        assertArrayEquals("progress".getBytes("UTF-8"), entity.data());

        // Restoring that entity and then calling RequestRestore hands the same bytes to the
        // engine's nativeOnRestore.
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entity).build(), 1,
                ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        GlBackup.RequestRestore();
        assertArrayEquals("progress".getBytes("UTF-8"), (byte[]) Engine.last("nativeOnRestore")[0]);

        // Clear removes both the "rst" and "bkp" files from the cache directory.
        GlBackup.Clear();
        assertTrue(!new File(activity.getCacheDir(), "rst").exists() && !new File(activity.getCacheDir(), "bkp").exists());
    }
}
