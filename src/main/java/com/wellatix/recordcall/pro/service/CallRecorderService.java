/*
 * Records phone calls into MP3 files through the LAME encoder, from an unbound service driven by
 * action strings in its start intents. A start action checks the exclusion list and the
 * record_from rule. startRecording then builds the file path, probes for a working AudioRecord,
 * opens the output stream and encoder, and hands reading to a background thread. That thread runs
 * recordLoop until a stop action clears the static isRecording flag, then releases everything and
 * calls finishRecording, which saves a Call row and may post a notification offering a rename.
 * Recording state lives in instance fields shared by the service thread and the record thread, so
 * a new start joins the previous thread before reusing them.
 */
package com.wellatix.recordcall.pro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.documentfile.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.MyApplication;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.receiver.BootReceiver;
import com.wellatix.recordcall.pro.receiver.CallReceiver;
import com.wellatix.recordcall.pro.view.ToastHelper;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallRecorderService extends Service {
    /**
     * Notification ids and the request code used by the activity PendingIntents here. The
     * foreground notification uses 21 and the call and rename notifications use 22, so a rename
     * confirmation replaces the call notification while the foreground one stays.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 21;
    private static final int NOTIFICATION_ID = 22;
    private static final int PENDING_INTENT_REQUEST_CODE = 23;
    /**
     * loadSettings puts DEFAULT_BITRATE, in kbps as LAME expects, in place of a stored bitrate of
     * 0.
     */
    private static final int DEFAULT_BITRATE = 128;
    private static final int FALLBACK_BITRATE = 128;
    private static final int BITRATE_LIMIT = 128;
    private static final String NOTIFICATION_CHANNEL_ID = "channel_call_recorder";
    private static final String REMOTE_INPUT_KEY_RENAME = "key_rename";
    private static final String ACTION_RENAME = "action_rename";
    private static final String EXTRA_CALL_ID = "call_id";
    /**
     * Order in which findAudioRecord tries sources when no usable source is stored: the call
     * stream first, then the microphone variants, then DEFAULT. The first source that yields an
     * initialized recorder wins and is saved to use_audio_source.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.DEFAULT};

    /**
     * The service thread sets and clears this flag, and the record thread loops while it is true.
     * It also blocks new start actions while it is set. Being static, it belongs to the class
     * rather than to one service instance.
     */
    public static volatile boolean isRecording = false;

    private CallReceiver callReceiver;
    private BootReceiver bootReceiver;

    private SharedPreferences preferences;
    private int bitrate;
    /**
     * callStartTime is taken before the recorder search and is stored as the call time.
     * recordStartTime and recordEndTime bracket the record thread and give the fallback file
     * duration.
     */
    private long recordStartTime;
    private long recordEndTime;
    private long callStartTime;
    /**
     * Path of the current recording. createOutputStream can rewrite it to the fallback folder, and
     * finishRecording stores whatever it holds at the end.
     */
    private String filePath;
    private String fileExtension;
    /**
     * Candidate sample rates, filled in by loadSettings. findAudioRecord reads them, so
     * loadSettings must run before any recorder search.
     */
    private int[] sampleRates;
    //for encoding
    private int sampleRate;
    /**
     * sampleRate, channelConfig and bufferSize are set only by a successful findAudioRecord. They
     * feed the encoder settings and the read size in recordLoop.
     */
    private short channelConfig;
    private int bufferSize;
    /**
     * outputStream, encoder, audioRecord and recordThread belong to one recording at a time.
     * recordLoop closes and releases the first three on its own thread.
     */
    private FileOutputStream outputStream;
    private AndroidLame encoder;
    private AudioRecord audioRecord = null;
    private Thread recordThread;

    /**
     * Caller number after formatting. finishRecording and showCallNotification treat the literal
     * values Incoming and Outgoing as having no real number.
     */
    private String phoneNumber;
    private int callType;
    /**
     * Display names of the formats, indexed by format_type. The lowercased entry becomes the file
     * extension.
     */
    private String[] fileTypes;


    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are loaded first because both the foreground decision here and every later
        // action read them.
        preferences = AppUtils.getPreferences(getApplicationContext());
        fileTypes = getResources().getStringArray(R.array.list_file_type);

        // With recording disabled the service runs without the foreground notification; the
        // action_start_foreground action can show it later.
        if (preferences.getBoolean("enable_record", false)) {
            showForegroundNotification();
        }

        // These receivers are registered at runtime for as long as this service lives, and
        // onDestroy unregisters them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        filter.addAction("android.intent.action.PHONE_STATE");
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, filter);

        IntentFilter filterBoot = new IntentFilter();
        filterBoot.addAction("android.intent.action.BOOT_COMPLETED");
        filterBoot.addAction("android.intent.action.QUICKBOOT_POWERON");
        bootReceiver = new BootReceiver();
        registerReceiver(bootReceiver, filterBoot);
    }

    private void showForegroundNotification() {
        // Notification channels exist only from Android O on. Creating one again with the same id
        // does not duplicate it, so this can run each time the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // With the shared request code and FLAG_UPDATE_CURRENT, every activity PendingIntent built
        // with this code and intent reuses one slot, updated by the latest caller.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_enable_to_record))
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        // The priority controls how prominently the ongoing icon shows on versions without
        // channels.
        if (preferences.getBoolean("show_icon_enable", false)) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Promotes the service to the foreground under id 21; action_stop_foreground removes it
        // again.
        startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("service onStartCommand");
        handleIntent(intent);

        // START_STICKY lets the system restart the service after it is killed, normally with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        // Intents without an action, including sticky restarts, do nothing.
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "action_start_record":
                // A start while a recording runs is ignored, so the earlier call keeps its file
                // until a stop arrives.
                if (!isRecording) {
                    String countryCode = AppUtils.getCountryCode(getApplicationContext());
                    // A missing call type defaults to incoming, which later picks the incoming
                    // wording in the notification.
                    callType = intent.getIntExtra("extra_call_type", CallLog.Calls.INCOMING_TYPE);
                    phoneNumber = AppUtils.formatPhoneNumber(
                            intent.getStringExtra("extra_phone_number"),
                            countryCode);

                    String excludedNumbers = preferences
                            .getString("excluded_numbers", "");
                    // The list is matched after a leading ';' is added, so a number counts as
                    // excluded only when a ';' follows it in the stored list. For 111;222; the
                    // check searches ;111;222; for ;222;, finds it, and starts no recording.
                    if (!TextUtils.isEmpty(excludedNumbers)) {
                        excludedNumbers = ";" + excludedNumbers;
                        if (!excludedNumbers.contains(";" + phoneNumber + ";")) {
                            startRecordingIfAllowed();
                        }
                    } else {
                        startRecordingIfAllowed();
                    }
                }
                break;
            case "action_stop_record":
                // This only clears the flag; the record thread finishes and saves the file on its
                // own.
                stopRecording();
                break;
            case "action_start_foreground":
                showForegroundNotification();
                break;
            case "action_stop_foreground":
                stopForeground(true);
                break;
            case ACTION_RENAME:
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null) {
                    // The text typed into the notification's inline reply becomes the new name for
                    // the call whose id the reply intent carried, or for id 0 if that extra is
                    // missing.
                    String name = remoteInput.getCharSequence(REMOTE_INPUT_KEY_RENAME).toString();
                    Logger.debug("xxxxxxx", name + " - " + intent.getIntExtra(EXTRA_CALL_ID, 0));
                    CallDatabaseHelper.getInstance(getApplicationContext()).updatePeopleName(intent.getIntExtra(EXTRA_CALL_ID, 0), name);

                    Intent replyIntent = new Intent(getApplicationContext(), MainActivity.class);
                    PendingIntent replyPendingIntent = PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_CODE, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The confirmation reuses NOTIFICATION_ID, so it replaces the call
                    // notification that offered the rename.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.rename_success))
                            .setContentText(getString(R.string.tap_to_open_app))
                            .setContentIntent(replyPendingIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
                        builder.setColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
                break;
        }
    }

    private void loadSettings() {
        // A stored bitrate of 0 means unset, and each known format then gets DEFAULT_BITRATE. Any
        // other stored value is kept as it is.
        bitrate = preferences.getInt("bitrate_value", 0);

        int checkedFormat = preferences.getInt("format_type", 0);
        switch (checkedFormat) {
            case 0:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE;
                }
                break;
            case 1:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE;
                }
                break;
            case 2:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE;
                }
                break;
            // An unknown format index falls back to format 0 and resets the bitrate too:
            // format_type 5 with bitrate 64 becomes format 0 at 128.
            default:
                checkedFormat = 0;
                bitrate = DEFAULT_BITRATE;
                break;
        }

        fileExtension = fileTypes[checkedFormat].toLowerCase();
        // Rates run from highest to lowest, so the recorder search prefers the best quality the
        // device accepts.
        sampleRates = new int[]{44100, 22050, 11025, 8000};
    }

    private String buildOutputFilePath() {
        // loadSettings runs here, so every recording rereads format and bitrate and refills
        // sampleRates before the recorder search.
        String folderPath = AppUtils.getOutputFolderPath(getApplicationContext());

        loadSettings();

        // The file name is the start time as 14 digits, year down to second, plus the extension
        // chosen in loadSettings.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                .format(new Date());
        String fileName = timestamp + "." + fileExtension;

        return folderPath + "/" + fileName;
    }

    private void startRecordingIfAllowed() {

        // record_from 1 records only numbers that have a saved name in the name preferences, 2
        // only numbers without one, and any other value records every call.
        switch (preferences.getInt("record_from", 0)) {
            case 1:
                SharedPreferences prefs = AppUtils
                        .getNamePreferences(getApplicationContext());
                if (prefs.getString(phoneNumber, null) == null) return;
                break;
            case 2:
                prefs = AppUtils
                        .getNamePreferences(getApplicationContext());
                if (prefs.getString(phoneNumber, null) != null) return;
                break;
        }
        if (!isRecording) {
            Logger.debug("startRecording");
            AudioManager audioManager = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE);
            // Voice call volume is raised to its maximum before recording; flags 0 means no volume
            // UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(
                            AudioManager.STREAM_VOICE_CALL),
                    0);
            startRecording();
        }
    }

    private FileOutputStream createOutputStream() throws FileNotFoundException {
        FileOutputStream outputStream;

        String folderUriString = MyApplication.getUriTree();

        // When a folder tree URI is chosen and the device runs Lollipop or later, the file is
        // created through the Storage Access Framework, under the name taken from filePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && folderUriString != null) {
            try {
                DocumentFile outputFolder = DocumentFile.fromTreeUri(CallRecorderService.this, Uri.parse(folderUriString));
                String name = new File(filePath).getName();
                DocumentFile mediaFile = outputFolder.createFile("audio/*", name);
                if (mediaFile == null) throw new Exception("mediaFile null: Create new file");

                // The content resolver's stream is cast to FileOutputStream. Any failure in this
                // block, including that cast, lands in the catch.
                outputStream = (FileOutputStream) MyApplication.getAppContext().getContentResolver().openOutputStream(mediaFile.getUri());
                if (outputStream == null) throw new Exception("outputStream null: Create new file");
            } catch (Exception e) {
                e.printStackTrace();
                //fallback to default method to save file
                String outputFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCR";
                File folder = new File(outputFolderPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                filePath = new File(outputFolderPath, new File(filePath).getName()).getAbsolutePath();
                outputStream = new FileOutputStream(filePath);
            }
        } else {
            // Without a tree URI, or before Lollipop, the path from buildOutputFilePath is written
            // to directly.
            outputStream = new FileOutputStream(new File(filePath));
        }

        return outputStream;
    }

    private void startRecording() {
        // A recording that has just stopped finishes with the fields below before a new one
        // takes them over.
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isRecording = true;
        // The call time is taken here, before the recorder search, so it is earlier than
        // recordStartTime.
        callStartTime = System.currentTimeMillis();

        filePath = buildOutputFilePath();
        Logger.debug("filePath", filePath);

        // A value of 0 means search all of AUDIO_SOURCES. Any other stored source is tried first,
        // with the full list as fallback. Since findAudioRecord saves the source it finds, later
        // recordings usually take the else branch, unless DEFAULT, whose value is 0, was the one
        // saved.
        int audioSource = preferences.getInt("use_audio_source", 0);
        if (audioSource == 0) {
            for (int source : AUDIO_SOURCES) {
                if ((audioRecord = findAudioRecord(source)) != null) break;
            }
        } else {
            audioRecord = findAudioRecord(audioSource);
            if (audioRecord == null) {
                for (int source : AUDIO_SOURCES) {
                    if ((audioRecord = findAudioRecord(source)) != null) break;
                }
            }
        }
        Logger.info("Build.BOARD = " + Build.BOARD);

        if (audioRecord != null) {
            try {
                // A failure here is only logged, and recording goes on with the plain AudioRecord.
                com.appstar.naudio.Conf.setXRecorder(new RecorderCallback(getApplicationContext()), audioRecord, audioRecord.getAudioSessionId(), 0);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                outputStream = createOutputStream();
            } catch (Exception e) {
                // Without a file there is nothing to record into: the recorder is let go and, as
                // when no recorder is found, later start actions wait for the stop action.
                e.printStackTrace();
                audioRecord.release();
                return;
            }

            // Input and output rates are both the rate findAudioRecord chose, so the encoder does
            // no rate conversion.
            encoder = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutChannels(channelConfig)
                    .setOutBitrate(bitrate)
                    .setOutSampleRate(sampleRate)
                    .build();

            // Capture begins before the thread starts, and recordStartTime is taken only after
            // this setup, so the fallback duration leaves the setup out.
            audioRecord.startRecording();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    com.appstar.naudio.Conf.getInstance().phase2();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            isRecording = true;
            recordStartTime = System.currentTimeMillis();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        } else {
            Logger.debug("Error", "AudioRecord null");
        }
    }

    private void stopRecording() {
        Logger.debug("stopRecording");
        // Clearing the flag is all a stop does. A stop with no recording active only logs.
        if (isRecording) {
            isRecording = false;
        }
    }

    private AudioRecord findAudioRecord(int source) {
        // Tries 4 rates times 2 encodings times 2 channel layouts, so up to 16 recorders per
        // source, and keeps the first that reaches STATE_INITIALIZED.
        for (int rate : sampleRates) {
            // Sample rates are tried from highest to lowest, 16-bit before 8-bit, and mono before
            // stereo.
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelCfg : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.e("findAudioRecord", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelCfg);
                        int bufSize = AudioRecord.getMinBufferSize(rate, channelCfg, audioFormat);

                        // getMinBufferSize reports an unsupported combination as ERROR_BAD_VALUE,
                        // and such a combination is skipped without building a recorder.
                        if (bufSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(source, rate, channelCfg, audioFormat, bufSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                // The chosen settings are stored in fields before returning
                                // because the encoder and recordLoop need them.
                                channelConfig = channelCfg;
                                sampleRate = rate;
                                bufferSize = bufSize;
                                Logger.debug("audioSource " + source);
                                // Saving the source makes the next recording try it first.
                                preferences.edit().putInt("use_audio_source", source).apply();
                                return recorder;
                            }
                            // A recorder that fails to initialize is released, so the failed
                            // attempts do not keep holding audio resources.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception from one combination is logged, and the search moves on to
                        // the next.
                        Log.e(rate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }
        return null;
    }

    private void recordLoop() {
        final short[] buffer = new short[sampleRate * 2 * 5]; // room for 5 seconds of two-channel samples
        // Sized as 7200 bytes plus 1.25 times twice the buffer length. At 44100 Hz the buffer
        // holds 441000 shorts, giving 7200 + 1102500 = 1109700 bytes.
        final byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 2 * 1.25)];

        // isRecording is static and volatile, and is cleared from the service thread by
        // stopRecording, so this loop ends on its next pass after a stop. Anything written after a
        // stop is not recorded.
        while (isRecording) {
            if (audioRecord != null) {
                // Each pass reads up to bufferSize samples. A count of zero or below, where
                // AudioRecord returns negative error codes, encodes nothing, and the loop tries
                // again.
                int readCount = audioRecord.read(buffer, 0, bufferSize);
                if (readCount > 0) {
                    // The same array is passed as both the left and the right input.
                    int bytesEncoded = encoder.encode(buffer, buffer, readCount, mp3buffer);
                    if (bytesEncoded > 0) {
                        try {
                            // A write error is logged and the loop keeps going, so that chunk is
                            // dropped from the file.
                            outputStream.write(mp3buffer, 0, bytesEncoded);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    Logger.debug("aaaaaaaaaaaaaa");
                }
            }
        }

        // After the loop, LAME's remaining frames are flushed; in both branches the stream is then
        // flushed and closed.
        int flushResult = encoder.flush(mp3buffer);
        if (flushResult > 0) {
            try {
                outputStream.write(mp3buffer, 0, flushResult);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // This teardown runs only on Marshmallow and later, or on Lollipop MR1 boards whose name
        // contains msm89. UnsatisfiedLinkError is caught on its own because it is an Error, not an
        // Exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89"))) {
            try {
                Logger.info("Conf: destroyInstance");
                com.appstar.naudio.Conf.destroyInstance();

            } catch (UnsatisfiedLinkError en) {
                en.printStackTrace();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        // Recorder and encoder are released on this thread after the file is closed. recordEndTime
        // is then taken as the end of the fallback duration.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        if (encoder != null) {
            encoder.close();
        }

        recordEndTime = System.currentTimeMillis();
        // finishRecording runs on the record thread, not the main thread.
        finishRecording();

    }

    private void finishRecording() {
        // fileDuration starts from the wall-clock span, so a start of 1000 ms and an end of 61000
        // ms give 60000. The duration read from the file replaces it when it can be parsed.
        String duration = String.valueOf(recordEndTime - recordStartTime);
        int fileDuration = (int) (recordEndTime - recordStartTime);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(filePath);
            retriever.setDataSource(getApplicationContext(), uri);
            fileDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String peopleName;
        // Incoming and Outgoing stand for calls without a real number and are used as the name.
        // Any other number takes a cached name from the name preferences, or looks up the contact
        // and caches the result.
        if (phoneNumber.equals("Outgoing") || phoneNumber.equals("Incoming")) {
            peopleName = phoneNumber;
        } else {
            SharedPreferences prefs = AppUtils
                    .getNamePreferences(getApplicationContext());
            peopleName = prefs.getString(phoneNumber, null);
            if (peopleName == null) {
                peopleName = AppUtils.getContactName(getApplicationContext(), phoneNumber);
                prefs.edit().putString(phoneNumber, peopleName).apply();
            }
        }


        // The created day is the save date in yyyyMMdd form, while callAt holds the call start in
        // milliseconds.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Call call = new Call();
        call.setPhoneNumber(phoneNumber);
        call.setPeopleName(peopleName);
        call.setType(callType);
        call.setCallAt(callStartTime);
        call.setFilePath(filePath);
        call.setFileDuration(fileDuration);
        call.setCreatedDay(day.format(new Date()));

        CallDatabaseHelper databaseHelper = CallDatabaseHelper
                .getInstance(getApplicationContext());

        // The row id from insertCall is narrowed to int; the rename action carries it back to
        // handleIntent.
        call.setId((int) databaseHelper.insertCall(call));

        try {
            String outputFolderPath = AppUtils.getOutputFolderPath(this);
            // A .nomedia file in the output folder tells media scanners to skip the recordings. It
            // is created once, through the tree URI when one is set.
            File nomedia = new File(outputFolderPath + "/.nomedia");
            if (!nomedia.exists()) {
                String folderUriString = MyApplication.getUriTree();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && folderUriString != null) {
                        DocumentFile outputFolder = DocumentFile.fromTreeUri(
                                CallRecorderService.this, Uri.parse(
                                        folderUriString));
                        outputFolder.createFile(
                                "*", ".nomedia");
                } else {
                    new File(outputFolderPath, ".nomedia").createNewFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Exception: " + e.toString());
        }


        // The call notification is off by default.
        boolean showNotification = preferences
                .getBoolean("show_notification", false);
        if (showNotification) showCallNotification(call);
    }

    private void showCallNotification(Call call) {

        String notificationTitle = "";
        String msg = "";

        // Any type other than the CallLog incoming type gets the outgoing wording.
        if (this.callType == CallLog.Calls.INCOMING_TYPE) {
            notificationTitle = getString(R.string.notify_title_incoming_call);
            msg = getString(R.string.notify_msg_incoming_call);
        } else {
            notificationTitle = getString(R.string.notify_title_outgoing_call);
            msg = getString(R.string.notify_msg_outgoing_call);
        }

        // Falls back to the number when no name is known, so the title never ends in a blank name.
        if (TextUtils.isEmpty(call.getPeopleName())) {
            notificationTitle += " " + call.getPhoneNumber();
        } else {
            notificationTitle += " " + call.getPeopleName();
        }

        final String message = msg;

        // This runs on the record thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(getApplicationContext(), message,
                                Toast.LENGTH_SHORT);
                    }
                });

        // Announces the finished recording by broadcast to other components.
        sendBroadcast(new Intent("com.bsoft.callrecord.FINISH_RECORD"));

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Inline replies need Android N. The rename action is offered only for calls stored under
        // the Incoming or Outgoing placeholder, and its reply intent carries the call id back to
        // this service as ACTION_RENAME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (call.getPhoneNumber().equals("Incoming") || call.getPhoneNumber().equals("Outgoing")) {
                RemoteInput remoteInput = new RemoteInput.Builder(REMOTE_INPUT_KEY_RENAME)
                        .setLabel(getString(R.string.enter_people_name))
                        .build();
                Intent replyIntent = new Intent(this, CallRecorderService.class);
                replyIntent.setAction(ACTION_RENAME);
                replyIntent.putExtra(EXTRA_CALL_ID, call.getId());
                // With request code 0 and FLAG_UPDATE_CURRENT, the newest call id overwrites the
                // extra of any earlier rename action still showing.
                PendingIntent replyPendingIntent = PendingIntent.getService(this, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat,
                        getString(R.string.action_rename), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build());
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // Unregistering mirrors onCreate. Setting the fields to null means a second pass does not
        // unregister twice.
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
        Logger.debug("service destroy");
        super.onDestroy();
    }
}
