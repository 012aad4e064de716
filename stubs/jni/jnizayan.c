/*
 * Stand-in for the outside native codec library that RtpPlayer loads (libjnizayan): G.711 u-law
 * (payload 0) and A-law (payload 8) only. open() takes the codec id in the low bits, as RtpPlayer
 * packs it; decode() takes the payload length in the low 16 bits and the codec id above them.
 */
#include <jni.h>
#include <string.h>

#define MAX_HANDLES 64

static int codec_of[MAX_HANDLES];
static int in_use[MAX_HANDLES];

static unsigned char linear_to_ulaw(int pcm)
{
    int sign = (pcm >> 8) & 0x80, exponent = 7, mantissa;
    if (sign) pcm = -pcm;
    if (pcm > 32635) pcm = 32635;
    pcm += 0x84;
    while (exponent > 0 && !(pcm & (0x4000 >> (7 - exponent)))) exponent--;
    mantissa = (pcm >> (exponent + 3)) & 0x0F;
    return (unsigned char) ~(sign | (exponent << 4) | mantissa);
}

static short ulaw_to_linear(unsigned char u)
{
    int t;
    u = ~u;
    t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (short) ((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

static unsigned char linear_to_alaw(int pcm)
{
    int sign = (pcm >> 8) & 0x80, exponent = 7, mantissa;
    unsigned char a;
    if (sign) pcm = -pcm - 1;
    if (pcm < 0) pcm = 0;
    if (pcm > 32767) pcm = 32767;
    while (exponent > 0 && !(pcm & (0x4000 >> (7 - exponent)))) exponent--;
    mantissa = (pcm >> (exponent == 0 ? 4 : exponent + 3)) & 0x0F;
    a = (unsigned char) ((exponent << 4) | mantissa);
    return (unsigned char) ((a | (sign ^ 0x80)) ^ 0x55);
}

static short alaw_to_linear(unsigned char a)
{
    int t, seg;
    a ^= 0x55;
    t = (a & 0x0F) << 4;
    seg = (a & 0x70) >> 4;
    if (seg == 0) t += 8;
    else t = (t + 0x108) << (seg - 1);
    return (short) ((a & 0x80) ? t : -t);
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jobject self, jobject context, jshortArray signature)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject self, jint codec, jint sampleRate, jint frameSize, jstring crypt)
{
    int id = codec & 0x3FF, h;
    if (id != 0 && id != 8) return -1;
    for (h = 0; h < MAX_HANDLES; h++) {
        if (!in_use[h]) {
            in_use[h] = 1;
            codec_of[h] = id;
            return h;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject self, jint handle, jshortArray in, jint offset, jbyteArray out, jint size, jint data, jint packetSamples)
{
    jint inLength = (*env)->GetArrayLength(env, in), outLength = (*env)->GetArrayLength(env, out), i;
    jshort *pcm;
    jbyte *enc;
    if (handle < 0 || handle >= MAX_HANDLES || !in_use[handle] || size <= 0) return 0;
    if (size > inLength - offset) size = inLength - offset;
    if (size > outLength) size = outLength;
    pcm = (*env)->GetShortArrayElements(env, in, NULL);
    enc = (*env)->GetByteArrayElements(env, out, NULL);
    for (i = 0; i < size; i++)
        enc[i] = (jbyte) (codec_of[handle] == 8 ? linear_to_alaw(pcm[offset + i]) : linear_to_ulaw(pcm[offset + i]));
    (*env)->ReleaseByteArrayElements(env, out, enc, 0);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    return size;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject self, jint handle, jbyteArray in, jshortArray out, jint size)
{
    jint length = size & 0xFFFF, codec = (size >> 16) & 0x3FF, i;
    jbyte *enc;
    jshort *pcm;
    if (handle < 0 || handle >= MAX_HANDLES || !in_use[handle]) return 0;
    if (codec != 0 && codec != 8) codec = codec_of[handle];
    if (length > (*env)->GetArrayLength(env, in)) length = (*env)->GetArrayLength(env, in);
    if (length > (*env)->GetArrayLength(env, out)) length = (*env)->GetArrayLength(env, out);
    enc = (*env)->GetByteArrayElements(env, in, NULL);
    pcm = (*env)->GetShortArrayElements(env, out, NULL);
    for (i = 0; i < length; i++)
        pcm[i] = codec == 8 ? alaw_to_linear((unsigned char) enc[i]) : ulaw_to_linear((unsigned char) enc[i]);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, enc, JNI_ABORT);
    return length;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject self, jint handle)
{
    if (handle < 0 || handle >= MAX_HANDLES || !in_use[handle]) return -1;
    in_use[handle] = 0;
    return 0;
}
