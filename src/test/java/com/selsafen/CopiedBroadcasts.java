package com.selsafen;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android copies a broadcast's intent when it is sent; Robolectric hands the sent object itself to
 * the receivers later, so an intent reused for the next broadcast would reach them changed.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class CopiedBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // A fresh copy per send, so later changes to the caller's intent never reach receivers
        // already queued.
        super.sendBroadcast(new Intent(intent));
    }
}
