/*
 * Drives the Drive upload flow end to end. A recording is seeded, the main screen is launched, and
 * upload is tapped on the first row's action sheet. The folder picker's result is then fed back to
 * the activity, and the service intent this queues is caught and run by hand. Results are read
 * from toasts and from files under the app's files directory.
 */
package com.wellatix.recordcall.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.drive.DriveId;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.service.DriveUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A recording is uploaded into the Drive folder the user picks. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Before
    public void setUp() throws Exception {
        // Clears static state left by earlier tests in this class loader and grants the
        // permissions, so each test starts from the same state.
        TestSupport.reset();
    }

    @Test
    public void uploadStoresTheRecordingInThePickedDriveFolder() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, System.currentTimeMillis());
        // Replaces the seeded four-byte file with 12000 random bytes from a fixed seed, so the
        // byte comparison below proves the whole content is copied.
        byte[] bytes = new byte[12000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(call.getFilePath()).toPath(), bytes);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        // Robolectric only records started services, so the service is built and started by hand
        // with flags 0 and start id 1.
        Robolectric.buildService(DriveUploadService.class, pickFolder(activity, main, "folder1")).create().startCommand(0, 1);
        // The toast marks the end of the upload; waitFor runs the main looper until it appears,
        // failing after 10 s.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_upload_drive_success), ShadowToast.getTextOfLatestToast());
        File stored = new File(activity.getFilesDir(), "drive/folder1/" + new File(call.getFilePath()).getName());
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void uploadTellsWhenThereIsNoNetworkOrTheFileIsGone() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, System.currentTimeMillis());
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app must treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        TestSupport.choose(main.getListFragment(0), 0, R.id.action_upload);
        // Offline, upload must stop at a toast, without launching the picker or queueing a service
        // start.
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(nextUpload());

        // The recording goes between picking the folder and the upload.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Clears the old toast so the wait below needs a new one and cannot pass at once.
        ShadowToast.reset();
        Intent upload = pickFolder(activity, main, "folder2");
        // Deleted after the intent is built and before the service runs, so the service finds the
        // file gone.
        new File(call.getFilePath()).delete();
        Robolectric.buildService(DriveUploadService.class, upload).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_upload_drive_fail), ShadowToast.getTextOfLatestToast());
        // A failed upload must not leave the picked folder behind.
        assertFalse(new File(activity.getFilesDir(), "drive/folder2").exists());
    }

    /** Taps upload on the first recording's sheet and picks the folder: the upload service's start. */
    private static Intent pickFolder(MainActivity activity, MainFragment main, String folder) {
        TestSupport.choose(main.getListFragment(0), 0, R.id.action_upload);
        // The picker is asked for through an intent sender with request code 198, and the same
        // code carries the picked folder back.
        assertEquals(198, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(198, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", new DriveId(folder)));
        return nextUpload();
    }

    /** The next start of the upload service, skipping the other services started. */
    private static Intent nextUpload() {
        Intent intent;
        // getNextStartedService takes queued starts in order, so other services are skipped and
        // null means no upload was queued.
        do {
            intent = shadowOf(TestSupport.app()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(DriveUploadService.class.getName()));
        return intent;
    }
}
