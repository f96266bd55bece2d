/*
 * Drives recording end to end through CallRecorderService.onStartCommand. A start writes a growing
 * file in the record folder, and a stop saves a row with the formatted number, contact name, type,
 * time, path and the duration that ShadowMediaMetadataRetriever reports. Other tests cover
 * exclusions, the contact filter, the extension setting, and the finished-call toast, broadcast
 * and rename notification. Files and rows appear off the test thread, so they are polled with
 * await, and each command goes through send.
 */
package com.dallavan.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.util.CallDatabase;
import com.dallavan.callrecorder.util.PreferenceUtils;
import com.grabador.autodellamadas.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordHandlerTest {

    /**
     * The E.164 form that formatPhoneNumber gives "612 34 56 78" under the SIM country set in
     * createService; rows, exclusions and the contact cache all use this form.
     */
    private static final String NUMBER = "+34612345678";

    private final Application app = RuntimeEnvironment.getApplication();
    private CallRecorderService service;
    private File folder;

    /** The phone's contacts: they know NUMBER as Maria. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The PhoneLookup URI ends with the encoded number and getLastPathSegment decodes it, so
         * only NUMBER gets a row; its single column is whatever projection getContactName asked
         * for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (NUMBER.equals(uri.getLastPathSegment())) cursor.addRow(new Object[] {"Maria"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void createService() {
        // isRecording is static and survives a test that ends while a call is still recording.
        RecordHandler.isRecording = false;
        // Clearing the singleton keeps a helper bound to an earlier test's application from being
        // reused.
        ReflectionHelpers.setStaticField(CallDatabase.class, "instance", null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("es");
        // Registered before the service exists, so every contact lookup reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        service = Robolectric.buildService(CallRecorderService.class).create().get();
        // getRecordFolder also creates the folder, so listFiles returns an array rather than null.
        folder = new File(PreferenceUtils.getRecordFolder(app));
    }

    @Test
    public void startRecordWritesAGrowingFile() throws Exception {
        send(startRecord("612 34 56 78", 2));
        await(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        File file = folder.listFiles()[0];
        long size = file.length();
        // A second, larger size shows that the encoder keeps writing while the call lasts.
        await(() -> file.length() > size);
        // Fourteen digits followed by .aac when format_type is unset.
        assertTrue(file.getName(), file.getName().matches("\\d{14}\\.aac"));
        stopAndSave(file, 1);
    }

    @Test
    public void stopSavesTheCallWithItsDurationAndContactName() throws Exception {
        long before = System.currentTimeMillis();
        File file = recordCall("612 34 56 78", 2);

        Cursor row = rows();
        assertTrue(row.moveToFirst());
        // The spaced local number was stored in its E.164 form, with the name from the contacts
        // provider.
        assertEquals(NUMBER, row.getString(0));
        assertEquals("Maria", row.getString(1));
        assertEquals(2, row.getInt(2));
        assertTrue(row.getLong(3) >= before && row.getLong(3) <= file.lastModified());
        assertEquals(file.getPath(), row.getString(4));
        assertEquals(1500, row.getLong(5));
        // Saving also caches the contact name under the formatted number.
        assertEquals("Maria", PreferenceUtils.getContactPreferences(app).getString(NUMBER, null));
    }

    @Test
    public void newCallStartsOnlyAfterThePreviousOneIsSaved() throws Exception {
        send(startRecord("612 34 56 78", 2));
        // Only the file is awaited, so the stop and the next start are sent at once, with no wait
        // for the first save.
        await(() -> folder.listFiles().length == 1);
        ShadowMediaMetadataRetriever.addMetadata(folder.listFiles()[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        send(new Intent("action_stop_record"));
        send(startRecord("Incoming", 1));

        // By the time send returns, the first call's row exists with the contact name and the
        // second call is recording.
        assertEquals(1, rows().getCount());
        assertName("Maria");
        assertTrue(RecordHandler.isRecording);
        // Files are named by their start time, so the newest is the second call's.
        stopAndSave(Collections.max(Arrays.asList(folder.listFiles())), 2);
    }

    @Test
    public void excludedAndFilteredNumbersAreNotRecorded() {
        // Numbers are listed in E.164, each followed by a semicolon.
        PreferenceUtils.getPreferences(app).edit().putString("excluded_numbers", "+34600000000;" + NUMBER + ";").commit();
        assertNothingRecorded();

        // record_from 1 skips the call before NUMBER is put in the contact cache, and record_from
        // 2 skips it after.
        PreferenceUtils.getPreferences(app).edit().remove("excluded_numbers").putInt("record_from", 1).commit();
        assertNothingRecorded();

        PreferenceUtils.getContactPreferences(app).edit().putString(NUMBER, "Maria").commit();
        PreferenceUtils.getPreferences(app).edit().putInt("record_from", 2).commit();
        assertNothingRecorded();
    }

    @Test
    public void formatTypeNamesTheFileExtension() throws Exception {
        PreferenceUtils.getPreferences(app).edit().putInt("format_type", 3).commit();
        assertTrue(recordCall("612 34 56 78", 2).getName().endsWith(".wav"));
    }

    @Test
    public void finishedCallShowsToastBroadcastAndRenameNotification() throws Exception {
        Notification notification = recordUnknownIncomingCall();

        assertEquals(app.getString(R.string.notify_msg_incoming_call), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dallavan.callrecord.FINISH_RECORD".equals(i.getAction())));
        // The title joins the incoming-call text with the label that was stored as the number.
        assertEquals("Incoming call Incoming", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("RENAME", notification.actions[0].title);
        assertEquals(1, notification.actions[0].getRemoteInputs().length);
    }

    @Test
    public void renameActionRenamesTheCall() throws Exception {
        Notification.Action rename = recordUnknownIncomingCall().actions[0];
        // The saved intent is the one that the action's PendingIntent would deliver.
        Intent intent = shadowOf(rename.actionIntent).getSavedIntent();

        // Sent as a copy without remote-input results, the row keeps the label as its name.
        send(new Intent(intent));
        assertName("Incoming");

        Bundle results = new Bundle();
        results.putCharSequence(rename.getRemoteInputs()[0].getResultKey(), "Ana");
        // With a typed name under the input's result key, the row is renamed and notification 22
        // is posted again with the rename_success title.
        RemoteInput.addResultsToIntent(rename.getRemoteInputs(), intent, results);
        send(intent);
        assertName("Ana");
        assertEquals(app.getString(R.string.rename_success), notification(22).extras.getString(Notification.EXTRA_TITLE));
    }

    private Notification recordUnknownIncomingCall() throws Exception {
        PreferenceUtils.getPreferences(app).edit().putBoolean("show_notification", true).commit();
        recordCall("Incoming", 1);
        await(() -> notification(22) != null);
        // Idling the main looper runs anything the service posted there, such as the toast, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return notification(22);
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private File recordCall(String number, int callType) throws Exception {
        send(startRecord(number, callType));
        await(() -> folder.listFiles().length == 1);
        File file = folder.listFiles()[0];
        stopAndSave(file, 1);
        return file;
    }

    private void stopAndSave(File file, int rows) throws Exception {
        // The duration must be registered for the path before the stop, because saving reads it.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        send(new Intent("action_stop_record"));
        // rows is the expected total, so a later call waits for its own row.
        await(() -> rows().getCount() == rows);
    }

    private void assertNothingRecorded() {
        send(startRecord("612 34 56 78", 2));
        // Checked right after send returns, with no waiting, and no file may appear.
        assertFalse(RecordHandler.isRecording);
        assertEquals(0, folder.listFiles().length);
    }

    private void assertName(String name) {
        Cursor row = rows();
        assertTrue(row.moveToFirst());
        assertEquals(name, row.getString(1));
    }

    private Cursor rows() {
        // Column order matters, because the assertions read number, name, type, time, path and
        // duration by index 0 to 5.
        return CallDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT phone_number, name, call_type, time, file_path, duration FROM call_records", null);
    }

    private static Intent startRecord(String number, int callType) {
        return new Intent("action_start_record").putExtra("extra_phone_number", number).putExtra("extra_call_type", callType);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // recordHandler is private and read by reflection; idling its looper lets send return only
        // after the command has been handled.
        Handler handler = ReflectionHelpers.getField(service, "recordHandler");
        shadowOf(handler.getLooper()).idle();
    }
}
