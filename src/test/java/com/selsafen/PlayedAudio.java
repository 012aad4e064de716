package com.selsafen;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's speaker: counts the 16-bit samples the app writes to an AudioTrack and keeps the
 * loudest one of the writes that hold a media frame or more (160 samples), which leaves out the
 * short keep-alive datagrams that come back decoded as noise.
 */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {
    /**
     * Shared by every test in the JVM: nothing in this class clears it.
     */
    static final AtomicLong samples = new AtomicLong();
    static volatile int peak;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Writes shorter than 160 samples run no iterations, so they never raise the peak, but
        // they still count in samples.
        for (int k = offset; k < offset + size && size >= 160; k++)
            peak = Math.max(peak, Math.abs(data[k]));
        samples.addAndGet(size);
        // Returning the full size reports every write as complete.
        return size;
    }
}
