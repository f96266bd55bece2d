/*
 * Checks the app's wiring under Robolectric. The launcher and the boot broadcast start
 * CallRecorderService. While the service lives it registers CallReceiver and BootReceiver and
 * binds to itself, and on destroy it ends its handler thread and its registrations. It posts a
 * foreground notification on create when enable_record is set, or after action_start_foreground.
 * Results are read from Robolectric shadows, and the service's private recordHandler field is read
 * by reflection, so renaming that field breaks these tests.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dallavan.callrecorder.receiver.BootReceiver;
import com.dallavan.callrecorder.receiver.CallReceiver;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsTheService() {
        // setup drives the activity through create, start and resume; the shadow application
        // records the service start instead of running it.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(CallRecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceRegistersReceiversWhileItLivesAndBindsToItself() throws InterruptedException {
        // The manifest's BootReceiver is registered from the start; the service adds its own.
        int bootReceivers = registered(BootReceiver.class, "android.intent.action.QUICKBOOT_POWERON");
        ServiceController<CallRecorderService> controller = Robolectric.buildService(CallRecorderService.class).create();
        CallRecorderService service = controller.get();

        // registered counts registrations, not distinct receivers, so 1 means exactly one
        // registration listens for the action.
        assertEquals(1, registered(CallReceiver.class, Intent.ACTION_NEW_OUTGOING_CALL));
        assertEquals(1, registered(CallReceiver.class, "android.intent.action.PHONE_STATE"));
        assertEquals(bootReceivers + 1, registered(BootReceiver.class, Intent.ACTION_BOOT_COMPLETED));
        assertEquals(bootReceivers + 1, registered(BootReceiver.class, "android.intent.action.QUICKBOOT_POWERON"));
        // The cast fails unless onBind returns a LocalBinder, and getService must hand back this
        // very instance.
        assertSame(service, ((CallRecorderService.LocalBinder) service.onBind(new Intent())).getService());
        // Holding on to the looper's thread lets the test check below that destroy makes it quit.
        Thread looperThread = ((Handler) ReflectionHelpers.getField(service, "recordHandler")).getLooper().getThread();

        controller.destroy();
        // The join is bounded, so a thread that never quits fails the assertion instead of hanging
        // the run.
        looperThread.join(5000);
        assertFalse(looperThread.isAlive());
        // After destroy, the counts fall back to the manifest's registrations alone.
        assertEquals(0, registered(CallReceiver.class, "android.intent.action.PHONE_STATE"));
        assertEquals(bootReceivers, registered(BootReceiver.class, Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void foregroundNotificationWhenRecordingIsEnabled() {
        // commit writes before it returns, so the service sees the setting during create.
        PreferenceUtils.getPreferences(app).edit().putBoolean("enable_record", true).commit();
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class).create().get();

        assertForegroundNotification(service);
    }

    @Test
    public void startForegroundActionPostsTheNotification() {
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class).create().get();
        // Without enable_record nothing is posted on create, so the notification checked below
        // must come from the action.
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.onStartCommand(new Intent("action_start_foreground"), 0, 1);
        Handler handler = ReflectionHelpers.getField(service, "recordHandler");
        // Idling the handler's looper runs what the command queued there before the check.
        shadowOf(handler.getLooper()).idle();

        assertForegroundNotification(service);
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the BootReceiver that the manifest
        // registers.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CallRecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void assertForegroundNotification(CallRecorderService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification must name a channel that has actually been created, not just carry a
        // channel id.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals("Call Recorder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(com.grabador.autodellamadas.R.string.msg_enable_to_record),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private int registered(Class<? extends BroadcastReceiver> type, String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // A registration counts when its receiver is of the given type and its filter lists
            // the action.
            if (type.isInstance(wrapper.broadcastReceiver) && wrapper.intentFilter.hasAction(action)) {
                count++;
            }
        }
        return count;
    }
}
