package com.selsafen.sip.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zoolu.a.i;

/**
 * Offers the codecs the native library handles, G.711 u-law (0) and A-law (8), and picks the one a
 * session description settles on.
 */
public final class CodecSelector {
    private static final int[] CODEC_IDS = {0, 8};
    /**
     * Keyed by codec id; loading the same id again replaces its entry.
     */
    private static final Map<Integer, com.selsafen.sip.codec.Codec> loaded = new ConcurrentHashMap<>();

    /**
     * The codec chosen for a call and the payload type it travels under.
     */
    public static final class Codec {
        public int payloadType;
        public com.selsafen.sip.codec.Codec codec;
    }

    public static int[] getCodecIds() {
        // Returns a copy, so callers cannot change the offered ids.
        return CODEC_IDS.clone();
    }

    public static void load(int codecId) {
        loaded.put(codecId, new com.selsafen.sip.codec.Codec(codecId, 8000));
    }

    /**
     * The first format of the audio media that a loaded codec handles; null when there is none.
     */
    public static Codec select(i sdp) {
        org.zoolu.a.c audio = sdp.a("audio");
        if (audio == null)
            return null;
        // Formats are tried in the offer's order, so the first loaded match wins, not the order of
        // CODEC_IDS. A format that is not a decimal number makes Integer.valueOf throw
        // NumberFormatException.
        for (String format : audio.a.c()) {
            com.selsafen.sip.codec.Codec codec = loaded.get(Integer.valueOf(format));
            if (codec != null) {
                Codec chosen = new Codec();
                chosen.payloadType = codec.getCodecId();
                chosen.codec = codec;
                return chosen;
            }
        }
        return null;
    }
}
