/*
 * Sets up one call's audio. It reads preferences, opens a native codec session, builds an
 * AudioRecord for the microphone and an AudioTrack for playback, and attaches echo, noise and gain
 * effects when they are enabled. RtpSender reads this player's fields (recorder, packetSamples,
 * padding flags, remote address and port, keep-alive bytes) on its own thread and calls encode,
 * while RtpReceiver calls decodeAndPlay for each incoming datagram. Mode, payloadMode, payloadType
 * and the effect flags are static, so each new player overwrites them for all players. The native
 * handle is closed only once finished, readyToClose and closePending are all true.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selsafen.sip.codec.Codec;
import com.selsafen.sip.codec.CodecSelector;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;

public class RtpPlayer {
    static {
        // The static initializer loads the native library on first use of the class, before any
        // native method can run.
        System.loadLibrary("jnizayan");
    }

    /**
     * The handle returned here is stored in nativeHandle and is passed to decode, encode and
     * close.
     */
    public native int open(int codec, int sampleRate, int frameSize, String cryptString);
    /**
     * Stays -1 until the constructor assigns the result of open.
     */
    public int nativeHandle = -1;
    public native int decode(int handle, byte[] inData, short[] outData, int size);
    public native int encode(int handle, short[] inData, int offset, byte[] encoded, int size, int data, int packetSamples);
    public native int prepare(Object context, short[] signature);
    public native int close(int handle);

    public static boolean closeReady = true;


    public AudioRecord audioRecord = null;
    int bufferFrames = 0;
    AudioTrack audioTrack;

    /**
     * Samples per outgoing packet: 1760 is 11 frames of 160 samples.
     */
    int packetSamples = 1760;

    static String mode;
    // 0 when packets carry the RTP header, 1 when only the payload is sent
    static int payloadMode = 1;

    public boolean advancedSettings = false;
    SharedPreferences prefs = null;
    boolean randomPadding = false;
    boolean perCallPadding = false;
    boolean listPadding = false;

    public static String debugText = "";


    @SuppressLint("NewApi")
    public static final class AudioEffects {
        public static AcousticEchoCanceler echoCanceler;
        public static NoiseSuppressor noiseSuppressor;
        public static AutomaticGainControl gainControl;
    }

    public static boolean transmitting = true;
    private CodecSelector.Codec config = null;
    boolean paddingChosen = false;
    int fixedPadding = 0;
    private Codec audioParams = null;

    public static String echoPrefKey = "echo";
    public static String noisePrefKey = "noise";
    public static String gainPrefKey = "gaint";
    public static String settingsPrefKey = "settings";
    public static String micVolBoostPrefKey = "mic_vol_boost";
    static String optimizationPrefKey = "optimization";

    static boolean echoEnabled = false;
    static boolean noiseEnabled = false;
    static boolean gainEnabled = false;
    /**
     * Default RTP payload type, replaced by the preference value in the constructor.
     */
    static int payloadType = 18;

    /**
     * Maps keypad characters to event codes: digits to their own value, and *, #, A, B, C, D to 10
     * through 15.
     */
    private static HashMap<Character, Short> dtmfCodes = new HashMap<Character, Short>() {
        {
            put('0', (short) 0);
            put('1', (short) 1);
            put('2', (short) 2);
            put('3', (short) 3);
            put('4', (short) 4);
            put('5', (short) 5);
            put('6', (short) 6);
            put('7', (short) 7);
            put('8', (short) 8);
            put('9', (short) 9);
            put('*', (short) 10);
            put('#', (short) 11);
            put('A', (short) 12);
            put('B', (short) 13);
            put('C', (short) 14);
            put('D', (short) 15);
        }
    };

    int minRecordBufferSize = 0;
    final int headerSize = 12;
    String defaultMode = "0";
    InetAddress remoteAddress = null;
    InetAddress localLoopback = null;
    int defaultPort = 4444;
    // key material placeholder
    short[] keyMaterial = new short[48];
    // STUN binding request used as keep-alive
    byte[] keepAlivePacket = new byte[]{0, 1, 0, 8, -92, -58, 58, -32, 51, -113, -27, 83, 45, 45, -23, 53, 125, -113,
            -80, -7, 0, 3, 0, 4, 0, 0, 0, 0};
    /**
     * RtpSender sends an extra keep-alive when this reaches 100 and then resets it to 1.
     */
    int keepAliveCounter = 0;
    /**
     * Cleared to stop the RtpSender loop. RtpSender sets finished once that loop has exited.
     */
    public boolean running = true;
    public boolean finished = false;
    public boolean readyToClose = false;
    public int pendingCount = 0;
    public int state = 0;
    public boolean closePending = false;

    public RtpPlayer(int localPort, String remoteHost, int remotePort, CodecSelector.Codec selector) {

        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);

        advancedSettings = prefs.getBoolean(settingsPrefKey, false);
        // Any stored value other than "0" selects payload-only sending.
        mode = prefs.getString(DialerActivity.prefRtpMode, "1");
        if(mode.equals("0")){
            payloadMode = 0;
        } else {
            payloadMode = 1;
        }

        // Called before open, with the activity and the key material array.
        prepare(MainActivity.instance, keyMaterial);
        keepAliveCounter = 1;

        try {

            // A non-numeric payload-type preference throws NumberFormatException, which this catch
            // does not handle, so it propagates out of the constructor. If the host is unknown,
            // remoteAddress stays null and remotePort stays 0.
            payloadType = Integer.parseInt(prefs.getString(DialerActivity.prefPayloadType, "18"));
            remoteAddress = InetAddress.getByName(remoteHost);
            localLoopback = InetAddress.getByName("127.0.0.1");
            this.remotePort = remotePort;
        } catch (UnknownHostException e) { e.printStackTrace(); }

        audioParams = selector.codec;

            // Packs payloadMode from bit 16 upward and ORs in the constant 3072 and the codec ID.
            // For example, payloadMode 1 with codec ID 0 gives 65536 | 3072 = 68608. The local
            // port and remote host go in the other argument slots.
            this.nativeHandle =
                    this.open((payloadMode << 16) | ( 3072 ) | selector.codec.getCodecId(), localPort, 0, remoteHost);

          this.config = selector;
        running = true;

        try {
            // rtp_rand_mod1: a random padding on each packet
            randomPadding = prefs.getBoolean(DialerActivity.rtpRandMod1, false);
            // rtp_rand_mod2: one random padding for the whole call
            perCallPadding = prefs.getBoolean(DialerActivity.rtpRandMod2, false);
            // rtp_fixed: the padding given in the list
            listPadding = prefs.getBoolean(DialerActivity.rtpFixed, false);

            // Picks a random pendingList entry and multiplies it by samplesPerFrame, so an entry
            // of "11" gives 1760 samples and "0" falls back to 1760. listPadding runs afterwards
            // and overrides the choice with the first entry. An empty list or a non-numeric entry
            // throws, and the empty catch leaves packetSamples at its previous value.
            if(randomPadding || perCallPadding){
                packetSamples = Integer.parseInt(DialerActivity.pendingList.get(randomInRange(0, DialerActivity.pendingList.size()-1))) * samplesPerFrame;
                if(packetSamples == 0){
                    packetSamples = 1760;
                }
            }
            if(listPadding){
                packetSamples = Integer.parseInt(DialerActivity.pendingList.get(0)) * samplesPerFrame;
            }

        } catch (Exception e){

        }

        echoEnabled = prefs.getBoolean(echoPrefKey, true);
        noiseEnabled = prefs.getBoolean(noisePrefKey, true);
        gainEnabled = prefs.getBoolean(gainPrefKey, true);

        // Without advanced settings, all three effects are forced on whatever the preferences say.
        if(!advancedSettings){
            echoEnabled = true;
            noiseEnabled = true;
            gainEnabled = true;
        }

            // Both buffer sizes are queried at 44100 Hz mono 16-bit and passed unchanged to the
            // recorder and the track, which run at the codec's own sample rate.
            minRecordBufferSize = AudioRecord.getMinBufferSize(
                    44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // Frames per second times 1.5: for example, 8000 Hz / 160 = 50, which becomes 75.
            this.bufferFrames = this.config.codec.getSampleRate() / samplesPerFrame;
            this.bufferFrames = (int) (this.bufferFrames * 1.5);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, audioParams.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordBufferSize);

            int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            audioTrack = new AudioTrack
                    (AudioManager.STREAM_VOICE_CALL, audioParams.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

                    // The effects need API 16. Each effect is created on the recorder's audio
                    // session and enabled only if it is not already on. A null create result is
                    // skipped. The effects are kept in static fields of AudioEffects.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (echoEnabled && AcousticEchoCanceler.isAvailable()) {
                            AudioEffects.echoCanceler =
                                    AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if (AudioEffects.echoCanceler != null &&
                                    !AudioEffects.echoCanceler.getEnabled()) {

                              AudioEffects.echoCanceler.setEnabled(true);
                            }
                        }

                        if (noiseEnabled && NoiseSuppressor.isAvailable()) {
                            NoiseSuppressor suppressor = AudioEffects.noiseSuppressor =
                                    NoiseSuppressor.create(audioRecord.getAudioSessionId());
                            if (suppressor != null && !suppressor.getEnabled()) {
                                suppressor.setEnabled(true);
                            }
                        }

                        if (gainEnabled && AutomaticGainControl.isAvailable()) {
                            AutomaticGainControl gc = AudioEffects.gainControl =
                                    AutomaticGainControl.create(audioRecord.getAudioSessionId());
                            if(gc != null && !gc.getEnabled()){
                                gc.setEnabled(true);
                            }
                        }

                    }

                // Capture and playback both start inside the constructor, so the player is live as
                // soon as it is built.
                audioRecord.startRecording();

                audioTrack.play();
    }

    static Random random;
    /**
     * Both bounds are inclusive, so (1,9) returns 1 to 9. It needs max >= min; (0,-1) from an
     * empty list throws IllegalArgumentException. The Random instance is created lazily and
     * shared.
     */
    public static int randomInRange(int min, int max) {
        if(random == null){
            random = new Random();
        }
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * closePending is cleared before close, so the handle is closed at most once. Exceptions
     * thrown by close are ignored.
     */
    final synchronized void closeIfFinished(){

        if(this.finished && this.readyToClose && closePending){


            closePending = false;

            try {
                this.close(nativeHandle);
            } catch (Exception e){
            }
        }
    }

    int samplesPerFrame = 160;
    int remotePort;

    /**
     * Uses the same monitor as closeIfFinished, so a decode and a close never run at the same time
     * on one player.
     */
    public final synchronized void decodeAndPlay(byte[] data, int length) {
        short[] decoded = new short[4048];

        // Packs the byte count into the low 16 bits and the codec ID above them. For example, 33
        // bytes with codec ID 3 gives 33 | 196608 = 196641. The return value is the number of
        // decoded samples.
        int audio = decode(this.nativeHandle, data, decoded, length | audioParams.getCodecId() << 16);

        if (DialerActivity.spkBoosterEnabled) {

            for(int i = 0; i < audio; ++i) {
                // Scales each sample and clamps it to the short range, so 20000 times 2.0 = 40000
                // becomes 32767.
                decoded[i] = (short) Math.max(Math.min((int)(decoded[i] * DialerActivity.spkVolumeScale), Short.MAX_VALUE), Short.MIN_VALUE);
            }

        }


        // A return of zero or less writes nothing to the track.
        if(audio > 0) {

            this.audioTrack.write(decoded, 0, audio);
        }
    }


}
