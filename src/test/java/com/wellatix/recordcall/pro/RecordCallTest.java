/*
 * Drives CallRecorderService as the system would: phone-state and outgoing-call broadcasts go to
 * the app, and deliverStartedServices hands the service starts they cause to the single service
 * setUp built. The microphone is a ShadowAudioRecord source giving a tone at real-time pace, so
 * the recording thread named "AudioRecorder Thread" has MP3 data to write. Tests wait for that
 * thread to end before reading the calls' database. call plays one whole call and returns its row,
 * and the tests check numbers, names, types, file place, settings, the notification rename and the
 * boot start.
 */
package com.wellatix.recordcall.pro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls recorded by the service as the phone's broadcasts drive it, and boot. */
@RunWith(RobolectricTestRunner.class)
public class RecordCallTest {
    /**
     * Given in local form; stored rows carry it as +16502530000, as the first test asserts.
     */
    private static final String ALICE = "650-253-0000";
    private static final String STRANGER = "212-555-0188";

    private Application app;
    /**
     * setUp builds this one instance, and start intents are passed to it directly rather than to a
     * service the framework makes.
     */
    private CallRecorderService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TestSupport.app();
        TestSupport.addContact("Alice", ALICE);
        // The microphone hears a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so the sine wave continues from one buffer into the next.
            long sample;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / record.getSampleRate()));
                }
                try {
                    // Sleeps as long as the samples would take to arrive live, e.g. 4410 samples
                    // at 44100 Hz sleep 100 ms.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    // The source method cannot throw a checked exception, so the interrupt is
                    // wrapped.
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
        service = Robolectric.buildService(CallRecorderService.class).create().get();
    }

    @Test
    public void incomingCallFromAContactIsRecordedToMp3() throws Exception {
        Call call = call(true, ALICE);

        assertEquals(1, call.getType());
        assertEquals("+16502530000", call.getPhoneNumber());
        assertEquals("Alice", call.getPeopleName());
        assertTrue(call.getFileDuration() > 0);
        File file = new File(call.getFilePath());
        assertEquals(new File(AppUtils.getOutputFolderPath(app)), file.getParentFile());
        // More than one MP3 frame shows real audio was encoded, not just a header.
        assertTrue(TestSupport.mp3Frames(Files.readAllBytes(file.toPath())).size() > 1);
        // The calls' database stays in the app's own storage, out of other apps' reach.
        assertTrue(app.getDatabasePath("SCR").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SCR/.db/SCR").exists());
    }

    @Test
    public void callsKeptOnSharedStorageByAnEarlierVersionMoveIntoTheAppsDatabase() throws Exception {
        Call call = TestSupport.seedCall(ALICE, "Alice", 1, System.currentTimeMillis());
        // Closed so the database file can be moved away to the shared-storage location.
        CallDatabaseHelper.getInstance(app).close();
        File old = new File(Environment.getExternalStorageDirectory(), "SCR/.db/SCR");
        old.getParentFile().mkdirs();
        Files.move(app.getDatabasePath("SCR").toPath(), old.toPath());
        TestSupport.reset();

        // After reset the row must be readable again from the app's own database, and the
        // shared-storage copy must be gone.
        assertEquals(call.getFilePath(), calls().get(0).getFilePath());
        assertFalse(old.exists());
    }

    @Test
    public void aCallWhoseFileCannotBeMadeLeavesNoRowAndTheNextIsRecorded() throws Exception {
        assertNotNull(call(true, ALICE));
        File folder = new File(AppUtils.getOutputFolderPath(app));
        File moved = new File(folder.getPath() + ".moved");
        // A plain file where the output folder was makes the recording file impossible to create.
        assertTrue(folder.renameTo(moved));
        assertTrue(folder.createNewFile());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, STRANGER);
        // Same 600 ms as call, so the failed recording has its moment to start.
        Thread.sleep(600);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, STRANGER);
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("AudioRecorder Thread")));
        // Still one number stored, so the failed call left no row.
        assertEquals(1, CallDatabaseHelper.getInstance(app).getAllPhoneNumbers().size());

        // Restoring the folder must let the next call be recorded, and its number is normalized
        // like Alice's.
        assertTrue(folder.delete() && moved.renameTo(folder));
        assertEquals("+12125550188", call(true, STRANGER).getPhoneNumber());
    }

    @Test
    public void outgoingCallIsType2AndAMissedCallRecordsNothing() throws Exception {
        Call call = call(false, ALICE);
        assertEquals(2, call.getType());
        assertEquals("Alice", call.getPeopleName());
        assertTrue(TestSupport.mp3Frames(Files.readAllBytes(new File(call.getFilePath()).toPath())).size() > 1);

        // Ringing then idle with no off-hook is a missed call: no recording starts and the count
        // stays 1.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, STRANGER);
        assertEquals(false, CallRecorderService.isRecording);
        assertEquals(1, calls().size());
    }

    @Test
    public void hiddenNumberIsSavedAsIncomingAndRenamedFromItsNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppUtils.getPreferences(app).edit().putBoolean("show_notification", false).commit();
        // A hidden number is stored with "Incoming" as name and number; with notifications off, id
        // 22 is never posted.
        assertEquals("Incoming", call(true, null).getPeopleName());
        assertNull(shadowOf(manager).getNotification(22));

        AppUtils.getPreferences(app).edit().putBoolean("show_notification", true).commit();
        Call call = call(true, null);
        assertEquals("Incoming", call.getPhoneNumber());
        Notification notification = shadowOf(manager).getNotification(22);
        Notification.Action rename = notification.actions[0];
        Bundle reply = new Bundle();
        // The reply is keyed by the action's RemoteInput result key, as the system fills in a
        // typed answer.
        reply.putCharSequence(rename.getRemoteInputs()[0].getResultKey(), "Bob");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(rename.getRemoteInputs(), fillIn, reply);
        // The action's PendingIntent starts the service, so its intent has to be delivered like
        // the phone broadcasts.
        rename.actionIntent.send(app, 0, fillIn);
        deliverStartedServices();

        assertEquals("Bob", CallDatabaseHelper.getInstance(app).getCall(call.getId()).getPeopleName());
        // The notification is replaced under the same id 22 with the success title.
        assertEquals(app.getString(R.string.rename_success),
                shadowOf(manager).getNotification(22).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void settingsDecideWhichCallsAreRecorded() throws Exception {
        SharedPreferences prefs = AppUtils.getPreferences(app);
        prefs.edit().putBoolean("enable_record", false).commit();
        assertNull(call(true, ALICE));

        // Record calls from all (0, the default) but the excluded numbers.
        prefs.edit().putBoolean("enable_record", true).putString("excluded_numbers", "+12125550100;+16502530000;").commit();
        // Alice's stored number is in the semicolon list, so her call is skipped while the
        // stranger's outgoing call is recorded.
        assertNull(call(true, ALICE));
        assertNotNull(call(false, STRANGER));

        prefs.edit().putString("excluded_numbers", "").putInt("record_from", 1).commit();
        // record_from 1 records contacts only: the stranger is skipped, Alice recorded.
        assertNull(call(true, STRANGER));
        assertNotNull(call(false, ALICE));

        // record_from 2 is the reverse: only non-contacts are recorded.
        prefs.edit().putInt("record_from", 2).commit();
        assertNull(call(true, ALICE));
        assertNotNull(call(true, STRANGER));
    }

    @Test
    public void bootStartsTheRecorderWhenRecordingIsOn() {
        // After a boot nothing of the app runs: only the manifest's receiver hears it.
        service.onDestroy();
        // Clears the record of started services, so only starts caused by the boot broadcast are
        // counted.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        // Exactly one start is expected.
        assertNull(shadowOf(app).getNextStartedService());

        AppUtils.getPreferences(app).edit().putBoolean("enable_record", false).commit();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * An answered call: incoming rings with the number, outgoing is dialled first; it lasts a
     * moment and ends. Returns the row its recording left, or null when none was made.
     */
    private Call call(boolean incoming, String number) throws Exception {
        // Taken before the call so a new row can be told from existing ones.
        int before = calls().size();
        if (incoming) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        } else {
            // An outgoing call's number comes from this broadcast; its phone-state broadcasts
            // carry none.
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, incoming ? number : null);
        // Read after off-hook: only a call that started recording gets 600 ms of audio and a row
        // to wait for.
        boolean recording = CallRecorderService.isRecording;
        if (recording) {
            Thread.sleep(600);
        }
        // A call that did not start recording must not add a row either.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, incoming ? number : null);
        if (!recording) {
            assertEquals(before, calls().size());
            return null;
        }
        // The recording thread stores the row and then posts the notification.
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("AudioRecorder Thread")));
        assertEquals(before + 1, calls().size());
        // Recordings are named by the second they start in.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // Relies on getAllCalls listing the newest call first.
        return calls().get(0);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out for outgoing and hidden calls.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // Delivering after each broadcast keeps the service seeing ringing, off-hook and idle in
        // order.
        deliverStartedServices();
    }

    /** Hands the intents the app started the service with to the service, as the system does. */
    private void deliverStartedServices() {
        // Idling runs the receivers, whose startService calls queue the intents read below.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued intent, since one broadcast can start the service more than once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private List<Call> calls() {
        return CallDatabaseHelper.getInstance(app).getAllCalls();
    }
}
