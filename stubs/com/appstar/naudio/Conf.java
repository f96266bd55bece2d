/*
 * Stand-in for the outside native call-audio library (com.appstar.naudio), which no package
 * registry serves. The real library works on the device's audio driver so that an AudioRecord
 * hears both sides of a call; that cannot be rebuilt here. This plain stand-in only keeps an
 * instance between setXRecorder and destroyInstance, so that the recording code runs as it does
 * with the library.
 */
package com.appstar.naudio;

import android.content.Context;
import android.media.AudioRecord;

public class Conf {

    private static Conf instance;

    /** Takes the capture for the call before it starts recording. */
    public static synchronized void setXRecorder(Context context, AudioRecord audioRecord, int audioSessionId, int mode) {
        instance = new Conf();
    }

    public static synchronized Conf getInstance() {
        return instance;
    }

    /** Called once the capture records; the real library switches the call audio here. */
    public void phase2() {
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }
}
