/*
 * Runs call recording as a sticky background service. onCreate starts a background-priority
 * HandlerThread with a RecordHandler on its looper, and registers the call and boot receivers at
 * runtime. Each start intent is handed to that handler as a message, so record actions run one at
 * a time off the main thread. onDestroy unregisters both receivers and ends the looper, and bound
 * clients in the same process reach the instance through LocalBinder.
 */
package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;

import com.dallavan.callrecorder.util.Logger;
import com.dallavan.callrecorder.receiver.BootReceiver;
import com.dallavan.callrecorder.receiver.CallReceiver;

public class CallRecorderService extends Service {

    private IBinder binder = new LocalBinder();
    private RecordHandler recordHandler;
    private CallReceiver callReceiver;
    private BootReceiver bootReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("service created");
        // The handler must exist before onStartCommand, which queues every intent on it.
        HandlerThread thread = new HandlerThread("RecordServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        recordHandler = new RecordHandler(thread.getLooper(), this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, intentFilter);

        // register boot receiver
        IntentFilter bootIntentFilter = new IntentFilter();
        bootIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        bootIntentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        bootReceiver = new BootReceiver();
        registerReceiver(bootReceiver, bootIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("service onStartCommand");

        // arg1 holds startId and obj holds the intent, but handleMessage reads only obj. With
        // START_STICKY a restart may deliver a null intent, which handleAction ignores.
        Message msg = recordHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        recordHandler.sendMessage(msg);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification that RecordHandler may have posted.
        stopForeground(true);
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
        // Ends the looper thread once the actions already queued on it have run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recordHandler.getLooper().quitSafely();
        } else {
            recordHandler.getLooper().quit();
        }
        Logger.debug("service destroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the running service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public CallRecorderService getService() {
            return CallRecorderService.this;
        }
    }
}
