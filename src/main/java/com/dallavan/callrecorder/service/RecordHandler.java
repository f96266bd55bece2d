/*
 * Carries out recording commands on the service's looper thread, where handleAction turns each
 * intent into a start, stop, foreground or rename step. Starting checks the exclusion list and the
 * record_from rule, then derives format settings and a timestamped path. Before API 18 it records
 * with MediaRecorder; from API 18 it feeds an AudioRecord to AudioEncoder on a separate
 * encoderThread. Saving reads the file's duration, resolves a contact name, inserts a CallRecord
 * and may post a result notification whose inline reply comes back as ACTION_RENAME. Per-call
 * fields are shared between the looper thread and encoderThread, and the working audio source is
 * cached in preferences.
 */
package com.dallavan.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.appstar.naudio.Conf;
import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.util.AudioEncoder;
import com.dallavan.callrecorder.util.CallDatabase;
import com.dallavan.callrecorder.util.Logger;
import com.dallavan.callrecorder.util.PreferenceUtils;
import com.dallavan.callrecorder.view.MessageToast;
import com.grabador.autodellamadas.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordHandler extends Handler {

    /**
     * The foreground and result notifications each reuse one ID, so a new result replaces the last
     * one. Every activity PendingIntent here uses request code 23 with FLAG_UPDATE_CURRENT, so
     * they all resolve to one PendingIntent.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 21;
    private static final int RESULT_NOTIFICATION_ID = 22;
    private static final int PENDING_REQUEST_CODE = 23;
    /**
     * These are defaults in kilobits per second, used when the stored bitrate_value is 0.
     * loadSettings multiplies by 1024, so 128 becomes 131072 bits per second.
     */
    private static final int DEFAULT_BITRATE_VOICE = 5; // 5kb
    private static final int DEFAULT_BITRATE_AAC = 128; // 128kb
    private static final int DEFAULT_BITRATE_MP3 = 128; // 128kb
    private static final int DEFAULT_BITRATE_WAV = 8; // 8kb
    private static final int MONO_CHANNELS = 1; // Mono
    private static final String CHANNEL_ID = "channel_call_recorder";
    private static final String ACTION_RENAME = "action_rename";
    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_RENAME_KEY = "key_rename";

    // Sample rates in Hz, in the order they are tried
    private static final int[] SAMPLE_RATES_ASCENDING = new int[] {8000, 11025, 22050, 44100};
    private static final int[] SAMPLE_RATES_DESCENDING = new int[] {44100, 22050, 11025, 8000};
    /**
     * MP3 and WAV use the same high-to-low order as the AAC list; only format 0 tries 8000 Hz
     * first.
     */
    private static final int[] SAMPLE_RATES_MP3 = new int[] {44100, 22050, 11025, 8000};
    private static final int[] SAMPLE_RATES_WAV = new int[] {44100, 22050, 11025, 8000};

    private CallRecorderService service;
    private SharedPreferences prefs;
    private MediaRecorder recorder = null;
    private AudioRecord audioRecord = null;
    private String[] fileTypes;
    /**
     * Static, so the flag is shared across the whole process. The start paths set it and
     * stopRecording clears it.
     */
    public static boolean isRecording = false;

    /**
     * Per-call state filled in by the start path and read later by encodeAudio and saveRecording,
     * possibly on encoderThread.
     */
    private int sampleRate;
    private int bitRate;
    private long startTime;
    private String fileExtension;
    private String phoneNumber;
    private String filePath;
    private int callType;
    private int[] sampleRates;
    private Thread encoderThread;

    public RecordHandler(Looper looper, CallRecorderService service) {
        super(looper);
        this.service = service;
        this.prefs = PreferenceUtils.getPreferences(this.service);
        this.fileTypes = this.service.getResources().getStringArray(R.array.list_file_type);

        // With recording enabled in preferences, the service goes to the foreground as soon as the
        // handler is built inside onCreate.
        if (prefs.getBoolean("enable_record", false)) {
            // startForeground  ---> notification
            startForegroundNotification();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Only intents are handled; any other message object is dropped.
        if (msg.obj instanceof Intent) {
            Intent intent = (Intent) msg.obj;
            handleAction(intent);
        }
    }

    private void startForegroundNotification() {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // just updates it, so this method may run more than once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = service.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(false);
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent intent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                PENDING_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.msg_enable_to_record))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(service.getResources().getColor(R.color.green));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // Promotes the service to the foreground under ID 21; stopForeground in onDestroy removes
        // it.
        service.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }

    private void handleAction(Intent intent) {
        // A sticky restart delivers a null intent, which ends here.
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "action_start_record":
                // A start while already recording is ignored, so a second call event cannot open
                // another recorder.
                if (!isRecording) {
                    // The previous call's encoder thread reads the fields below until it has saved
                    // that call, so the new call waits for it.
                    try {
                        if (encoderThread != null) encoderThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String countryCode = PreferenceUtils.getCountryCode(service);
                    // The call type defaults to 1, which showCallNotification treats as incoming.
                    callType = intent.getIntExtra("extra_call_type", 1);
                    phoneNumber = PreferenceUtils.formatPhoneNumber(intent.getStringExtra("extra_phone_number"), countryCode);
                    // The stored list is semicolon-separated, and a leading ';' is added so each
                    // entry that ends in ';' is enclosed. For example, "123;456;" becomes
                    // ";123;456;", so number 456 matches ";456;" while 45 does not.
                    String excludedNumbers = prefs.getString("excluded_numbers", "");
                    if (!TextUtils.isEmpty(excludedNumbers)) {
                        excludedNumbers = ";" + excludedNumbers;
                        String target = ";" + phoneNumber + ";";
                        // just auto start record if phone number not in list excluded number
                        if (!excludedNumbers.contains(target)) {
                            startRecordingIfAllowed();
                        }
                    } else {
                        startRecordingIfAllowed();
                    }
                }
                break;
            case "action_stop_record":
                stopRecording();
                break;
            case "action_start_foreground":
                startForegroundNotification();
                break;
            case ACTION_RENAME:
                // Reads the text typed into the rename reply. EXTRA_CALL_ID carries the database
                // id set in showCallNotification and defaults to 0 when absent.
                Bundle bundle = RemoteInput.getResultsFromIntent(intent);
                if (bundle != null) {
                    CharSequence result = bundle.getCharSequence(EXTRA_RENAME_KEY);
                    String resultString = result.toString();
                    Logger.debug("xxxxxxx", resultString + " - " + intent.getIntExtra(EXTRA_CALL_ID, 0));
                    CallDatabase.getInstance(service).updateName(intent.getIntExtra(EXTRA_CALL_ID, 0), resultString);

                    Intent activityIntent = new Intent(service, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(service,
                            PENDING_REQUEST_CODE, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                            .setContentTitle(service.getString(R.string.rename_success))
                            .setContentText(service.getString(R.string.tap_to_open_app))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
                        builder.setColor(service.getResources().getColor(R.color.colorPrimary));
                    } else {
                        builder.setSmallIcon(R.mipmap.ic_launcher);
                    }

                    // Reusing RESULT_NOTIFICATION_ID replaces the notification that held the
                    // rename reply with this confirmation.
                    NotificationManager notificationManager =
                            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(RESULT_NOTIFICATION_ID, builder.build());
                }
                break;
        }
    }

    private void loadSettings() {
        // A stored bitrate of 0 means the format's default. formatType selects both the switch
        // branch and the fileTypes entry, and defaults to 2.
        bitRate = prefs.getInt("bitrate_value", 0);
        int formatType = prefs.getInt("format_type", 2);

        switch (formatType) {
            case 0:
                if (bitRate == 0) {
                    bitRate = DEFAULT_BITRATE_VOICE;
                }
                sampleRates = SAMPLE_RATES_ASCENDING;
                break;
            case 1:
                if (bitRate == 0) {
                    bitRate = DEFAULT_BITRATE_MP3;
                }
                sampleRates = SAMPLE_RATES_MP3;
                break;
            case 2:
                if (bitRate == 0) {
                    bitRate = DEFAULT_BITRATE_AAC;
                }
                sampleRates = SAMPLE_RATES_DESCENDING;
                break;
            case 3:
                if (bitRate == 0) {
                    bitRate = DEFAULT_BITRATE_WAV;
                }
                sampleRates = SAMPLE_RATES_WAV;
                break;
        }
        // Converts to bits per second. For example, format 2 with no stored value gives 128 * 1024
        // = 131072.
        bitRate *= 1024; // kb
        // The extension is the formatType entry of the list_file_type array, in lower case.
        fileExtension = fileTypes[formatType].toLowerCase();
    }

    private String generateFilePath() {
        String folder = PreferenceUtils.getRecordFolder(service.getApplicationContext());
        // loadSettings runs here, so bitRate, sampleRates and fileExtension are set before either
        // start path creates a recorder or calls createAudioRecord.
        loadSettings();
        // Names the file by local time to the second, as folder/yyyyMMddHHmmss.ext.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                .format(new Date());
        String fileName = timeStamp + "." + fileExtension;
        return folder + "/" + fileName;
    }

    private void startRecordingIfAllowed() {
        // With record_from 1, only numbers that have an entry in the contact preferences are
        // recorded; with 2, only numbers without one. Any other value records every number.
        // saveRecording fills these contact preferences with number-to-name entries.
        int recordFromOptions = prefs.getInt("record_from", 0);
        switch (recordFromOptions) {
            case 1:
                // only contacts
                if (PreferenceUtils.getContactPreferences(service)
                        .getString(phoneNumber, null) == null) {
                    return;
                }
                break;
            case 2:
                // none contacts
                if (PreferenceUtils.getContactPreferences(service)
                        .getString(phoneNumber, null) != null) {
                    return;
                }
                break;
            default:
                // all allowed
                break;
        }

        if (!isRecording) {
            Logger.debug("startRecording");

            // From API 18, capture goes through AudioRecord and AudioEncoder on a separate thread;
            // earlier versions use MediaRecorder on this thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startAudioRecordCapture();
            } else {
                startMediaRecorder();
            }
        }
    }

    private void startMediaRecorder() {
        // startTime becomes the record's time in saveRecording.
        startTime = System.currentTimeMillis();
        filePath = generateFilePath();

        try {
            recorder = new MediaRecorder();

            // use_audio_source caches the working source: 0 is unknown, 1 is VOICE_CALL and 2 is
            // MIC. When it is 0, a throwaway recorder is started and stopped against filePath to
            // probe VOICE_CALL and then MIC. The source that works is stored, so later calls skip
            // the probe.
            int audioSource = prefs.getInt("use_audio_source", 0);
            if (audioSource == 1) { // MediaRecorder.AudioSource.VOICE_CALL
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            } else if (audioSource == 2) { // MediaRecorder.AudioSource.MIC
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } else {
                // Check audio source available
                MediaRecorder testRecorder = new MediaRecorder();
                try {
                    testRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    testRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    testRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    testRecorder.setAudioEncodingBitRate(bitRate);
                    testRecorder.setOutputFile(filePath);
                    testRecorder.prepare();
                    testRecorder.start();
                    testRecorder.stop();
                    testRecorder.release();

                    // Can use MediaRecorder.AudioSource.VOICE_CALL
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    prefs.edit().putInt("use_audio_source", 1).apply();
                    Logger.info("Use MediaRecorder.AudioSource.VOICE_CALL");
                } catch (Exception e) {
                    // Not working with MediaRecorder.AudioSource.VOICE_CALL, try MIC
                    testRecorder.release();
                    testRecorder = new MediaRecorder();
                    testRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    testRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    testRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    testRecorder.setAudioEncodingBitRate(bitRate);
                    testRecorder.setOutputFile(filePath);
                    testRecorder.prepare();
                    testRecorder.start();
                    testRecorder.stop();
                    testRecorder.release();

                    // Can use MediaRecorder.AudioSource.MIC
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    prefs.edit().putInt("use_audio_source", 2).apply();
                    Logger.info("Use MediaRecorder.AudioSource.MIC");
                }
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds, so a failed setup leaves recording off.
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("prepare() failed", e.toString());
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    private void startAudioRecordCapture() {
        // In this path the flag is set before any audio source is tried.
        isRecording = true;
        startTime = System.currentTimeMillis();
        // This must run before createAudioRecord, because generateFilePath calls loadSettings,
        // which chooses sampleRates.
        filePath = generateFilePath();
        Logger.debug("filePath", filePath);

        // Uses the same cache as startMediaRecorder. Here the probe is createAudioRecord itself,
        // which stores the source it managed to open.
        int audioSource = prefs.getInt("use_audio_source", 0);
        if (audioSource == 1) { // MediaRecorder.AudioSource.VOICE_CALL
            audioRecord = createAudioRecord(MediaRecorder.AudioSource.VOICE_CALL);
        } else if (audioSource == 2) { // MediaRecorder.AudioSource.MIC
            audioRecord = createAudioRecord(MediaRecorder.AudioSource.MIC);
        } else {
            // Check audio source available
            audioRecord = createAudioRecord(MediaRecorder.AudioSource.VOICE_CALL);
            if (audioRecord == null) {
                // Can use MediaRecorder.AudioSource.MIC
                audioRecord = createAudioRecord(MediaRecorder.AudioSource.MIC);
                Logger.debug("Use MediaRecorder.AudioSource.MIC");
            }
        }
        if (audioRecord != null) {
            try {
                // The recorder and its session id are handed to Conf before recording starts, and
                // phase2 runs after startRecording. A failure in either Conf step is only logged,
                // and recording goes on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && service != null) {
                    Conf.setXRecorder(new AudioSessionHelper(service.getApplicationContext()),
                            audioRecord, audioRecord.getAudioSessionId(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            audioRecord.startRecording();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Conf.getInstance().phase2();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // encodeAudio runs the encoder on this thread and saves once encode returns, leaving
            // the looper thread free to take the stop intent.
            encoderThread = new Thread(new Runnable() {
                @Override public void run() {
                    encodeAudio();
                }
            }, "AudioRecorder Thread");
            encoderThread.start();
        } else {
            Logger.debug("Error", "AudioRecord null");
        }
    }

    private void stopRecording() {
        Logger.debug("stopRecording");
        if (isRecording) {
            // Only the MediaRecorder path stops and saves here. From API 18 this just clears
            // isRecording, and encodeAudio saves after its encode call returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (recorder != null) {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                }
                saveRecording();
            }
            isRecording = false;
        }
    }

    private AudioRecord createAudioRecord(int audioSource) {
        // Tries each rate in sampleRates order, then 16-bit before 8-bit, then mono before stereo:
        // up to 16 combinations per source. It returns the first AudioRecord that initializes, or
        // null when none does. With the AAC order, the first attempt is 44100 Hz, 16-bit mono.
        for (int rate : sampleRates) {
            for (short audioFormat : new short[] {
                    AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[] {
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.e("findAudioRecord", "Attempting rate " + rate
                                + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        // ERROR_BAD_VALUE means the device rejects this combination, so no
                        // recorder is built for it.
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(audioSource, rate, channelConfig, audioFormat, bufferSize);
                            // The chosen rate is kept for AudioEncoder. The source is cached as 1
                            // or 2, so the next call skips the VOICE_CALL attempt when only MIC
                            // works.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRate = rate;
                                if (audioSource == MediaRecorder.AudioSource.VOICE_CALL) {
                                    prefs.edit().putInt("use_audio_source", 1).apply();
                                } else {
                                    prefs.edit().putInt("use_audio_source", 2).apply();
                                }
                                return recorder;
                            }
                            // An uninitialized recorder is released before the next combination is
                            // tried.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(rate + "Exception, keep trying",e.toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs on encoderThread and reads the per-call fields set by startAudioRecordCapture. This is
     * why action_start_record joins the thread before overwriting those fields.
     */
    private void encodeAudio() {
        try {
            // The encoder gets one channel, bitRate in bits per second, and the rate found by
            // createAudioRecord.
            AudioEncoder audioEncoder = new AudioEncoder(bitRate, sampleRate, MONO_CHANNELS);
            audioEncoder.setOutputFile(filePath);
            audioEncoder.prepare();
            Logger.debug("Encoding audio recorder");
            audioEncoder.encode(audioRecord, sampleRate);
            audioEncoder.stop();
            // After encoding, the recorder is released and the record is saved from this thread,
            // so saveRecording and its notification run off the looper thread in this path.
            audioRecord.release();
            audioRecord = null;
            saveRecording();
            Conf.destroyInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "Prepare audio encoder failed " + e.toString());
            // On failure nothing is saved; the AudioRecord is released to free the source.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    private void saveRecording() {
        // insert to db
        Uri audioUri = Uri.parse(filePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(service, audioUri);
        // extract duration
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file without duration metadata, such as a very short one, is saved with duration 0.
        long fileDuration = duration == null ? 0 : Integer.parseInt(duration);

        String name = phoneNumber;
        SharedPreferences contactPrefs;
        // "Outgoing" and "Incoming" are placeholder numbers that skip the contact lookup, so the
        // placeholder is stored as the name too. Any other number is looked up in the contact
        // preferences first, and a name found by getContactName is cached there.
        if (!phoneNumber.equals("Outgoing") && !phoneNumber.equals("Incoming")) {
            contactPrefs = PreferenceUtils.getContactPreferences(service);
            name = contactPrefs.getString(phoneNumber, null);
            if (name == null) {
                name = PreferenceUtils.getContactName(service, phoneNumber);
                contactPrefs.edit().putString(phoneNumber, name).apply();
            }
        }

        // date holds the save day as yyyyMMdd, while time holds the call's start in epoch
        // milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        CallRecord r = new CallRecord();
        r.setPhoneNumber(phoneNumber);
        r.setName(name);
        r.setCallType(callType);
        r.setTime(startTime);
        r.setFilePath(filePath);
        r.setDuration(fileDuration);
        r.setDate(dateFormat.format(date));
        // The returned row id is narrowed to int for the rename intent's extra.
        long id = CallDatabase.getInstance(service).insert(r);
        r.setId((int) id);

        // show_notification defaults to false, so the result notification is off unless the user
        // turns it on.
        if (prefs.getBoolean("show_notification", false)) {
            showCallNotification(r);
        }
    }

    private void showCallNotification(CallRecord r) {
        String title;
        String message;

        // Any callType other than 1 gets the outgoing texts.
        if (callType == 1) {
            title = service.getString(R.string.notify_title_incoming_call);
            message = service.getString(R.string.notify_msg_incoming_call);
        } else {
            title = service.getString(R.string.notify_title_outgoing_call);
            message = service.getString(R.string.notify_msg_outgoing_call);
        }
        // The title ends with the contact name, or with the number when the name is null or empty.
        title = TextUtils.isEmpty(r.getName()) ? title + " " + r.getPhoneNumber() : title + " " + r.getName();

        // Posted to the main looper because this may run on encoderThread, which has no looper to
        // show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageToast.show(service, message, Toast.LENGTH_SHORT);
            }
        });

        // Tells listeners that a record was saved; since this method runs only when
        // show_notification is on, the broadcast is sent only then.
        Intent intentFinished = new Intent("com.dallavan.callrecord.FINISH_RECORD");
        service.sendBroadcast(intentFinished);

        Intent intent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                PENDING_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(service.getResources().getColor(R.color.green));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Inline replies need API 24, and only placeholder numbers get the rename action. The
        // reply goes to CallRecorderService as ACTION_RENAME with the record id, reaches
        // handleAction through onStartCommand, and updates the name in the database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (r.getPhoneNumber().equals("Incoming") || r.getPhoneNumber().equals("Outgoing")) {
                RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_RENAME_KEY)
                        .setLabel(service.getString(R.string.enter_people_name))
                        .build();

                Intent intentRename = new Intent(service, CallRecorderService.class);
                intentRename.setAction(ACTION_RENAME);
                intentRename.putExtra(EXTRA_CALL_ID, r.getId());
                PendingIntent pendingRenameIntent =
                        PendingIntent.getService(service, 0, intentRename, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action actionRename =
                        new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat,
                                "RENAME", pendingRenameIntent)
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();
                builder.addAction(actionRename);
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same ID as the rename confirmation, so each result replaces the previous
        // notification.
        notificationManager.notify(RESULT_NOTIFICATION_ID, builder.build());
    }
}
