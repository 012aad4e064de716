package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.ui2.IncomingCallActivity;

/**
 * Starts what a call needs on the phone: the proximity service and the incoming-call screen.
 */
public final class AppUtils {

    public static void prepareCall(Context context) {
        // The service holds its wake lock from creation until it is stopped.
        context.startService(new Intent(context, ProximityService.class));
    }

    /**
     * Status 2011, an incoming call: the proximity service starts and the incoming-call screen
     * opens over whatever is showing.
     */
    public static void handleStatusUpdate(Context context) {
        prepareCall(context);
        context.startActivity(new Intent(context, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
