package com.dallavan.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

/** Shows a short message to the user. */
public class MessageToast {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
