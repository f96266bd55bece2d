package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.callrecorder.service.CallRecorderService;

/** Starts the recording service when the phone has booted. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CallRecorderService.class));
    }
}
