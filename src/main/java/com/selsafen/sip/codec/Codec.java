package com.selsafen.sip.codec;

/**
 * A codec of the native library. Its id is its static RTP payload type, which RtpPlayer packs
 * into the native calls.
 */
public final class Codec {
    private final int codecId;
    private final int sampleRate;

    /**
     * Package-private, so codecs come only from CodecSelector.load, each at 8000 Hz.
     */
    Codec(int codecId, int sampleRate) {
        this.codecId = codecId;
        this.sampleRate = sampleRate;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
