package com.dallavan.callrecorder.service;

import android.content.Context;
import android.content.ContextWrapper;

/** The application context that the call-audio library works in while a call is captured. */
public class AudioSessionHelper extends ContextWrapper {

    public AudioSessionHelper(Context base) {
        super(base);
    }
}
