package com.selsafen.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear, for as long as a call runs.
 */
public final class ProximityService extends Service {
    PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // onCreate runs once per instance, so further startService calls reuse this lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dialer:proximity");
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
