/*
 * Turns phone broadcasts into commands for CallRecorderService. A dialled-number broadcast or a
 * ringing state only stores the number and direction in fields. Off-hook sends action_start_record
 * with them, and idle sends action_stop_record and resets them. The fields carry data from one
 * broadcast to the next, so they work only while the same receiver object gets every broadcast of
 * a call.
 */
package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.service.CallRecorderService;

/**
 * Turns call broadcasts into start and stop actions for the recording service. The number and the
 * direction are noted when the call rings or is dialled, and handed on when it goes off-hook.
 */
public class CallReceiver extends BroadcastReceiver {

    private String phoneNumber;
    /**
     * Outgoing by default, so a call that goes off-hook without ringing and without a
     * dialled-number broadcast is started as outgoing.
     */
    private int callType = CallLog.Calls.OUTGOING_TYPE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            callType = CallLog.Calls.OUTGOING_TYPE;
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            callType = CallLog.Calls.INCOMING_TYPE;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            Intent start = new Intent(context, CallRecorderService.class).setAction("action_start_record");
            start.putExtra("extra_call_type", callType);
            if (phoneNumber != null) {
                start.putExtra("extra_phone_number", phoneNumber);
            } else {
                // Without a number, the service still gets a label that matches the direction in
                // its place.
                start.putExtra("extra_phone_number",
                        callType == CallLog.Calls.INCOMING_TYPE ? "Incoming" : "Outgoing");
            }
            context.startService(start);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            context.startService(new Intent(context, CallRecorderService.class).setAction("action_stop_record"));
            phoneNumber = null;
            callType = CallLog.Calls.OUTGOING_TYPE;
        }
    }
}
