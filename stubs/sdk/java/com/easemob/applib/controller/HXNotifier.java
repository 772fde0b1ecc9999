// Stand-in for the Easemob demo "applib" notifier: a short vibration and the notification sound for a new
// message or invitation.
package com.easemob.applib.controller;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import com.easemob.chat.EMMessage;

/**
 * Unlike the Easemob demo notifier, a new message here posts no status-bar notification; it only
 * vibrates and plays the tone.
 */
public class HXNotifier {
    private static final String TAG = "HXNotifier";

    private final Context appContext;

    HXNotifier(Context context) {
        appContext = context;
    }

    public void onNewMsg(EMMessage message) {
        Log.d(TAG, "new message from " + message.getFrom());
        viberateAndPlayTone(message);
    }

    public void viberateAndPlayTone(EMMessage message) {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
        Ringtone ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null)
            ringtone.play();
    }
}
