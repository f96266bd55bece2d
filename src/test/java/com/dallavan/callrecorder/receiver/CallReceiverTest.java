/*
 * Sends phone broadcasts through the CallReceiver that CallRecorderService registers on create,
 * and checks the service intents that the receiver starts. Each broadcast idles the main looper so
 * delivery finishes before the test reads. getNextStartedService takes intents off in order, so
 * every stop intent is consumed before the next start is checked.
 */
package com.dallavan.callrecorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.service.CallRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() {
        Robolectric.buildService(CallRecorderService.class).create();
    }

    @Test
    public void incomingCallStartsAndStopsRecording() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "612345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Off-hook carries no number, so the one kept from ringing is used, with 1 for CallLog's
        // incoming type.
        assertStart(1, "612345678");

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action_stop_record", stop.getAction());
        assertEquals(CallRecorderService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void outgoingNumberAndPlaceholders() {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "698765432"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertStart(2, "698765432");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Takes the stop intent off the queue so that the next read sees the following start.
        shadowOf(app).getNextStartedService();

        // Ringing without a number leaves the field null, so the incoming label is sent in its
        // place.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertStart(1, "Incoming");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(app).getNextStartedService();

        // An outgoing call whose number was not broadcast goes off-hook without ringing.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertStart(2, "Outgoing");
    }

    private void phoneState(String state, String number) {
        // The incoming-number extra is put even when it is null, and the receiver then treats the
        // call as having no number.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStart(int callType, String number) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("action_start_record", start.getAction());
        // A missing type extra reads as 0, which neither direction uses, so the check fails.
        assertEquals(callType, start.getIntExtra("extra_call_type", 0));
        assertEquals(number, start.getStringExtra("extra_phone_number"));
    }
}
