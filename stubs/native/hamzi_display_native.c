/*
 * Stand-in for libhamzi_display_native (the app's native decoder, jni/NativeDecoder.kt).
 * The real library decodes with AMediaCodec into an ANativeWindow; this one decodes nothing and
 * draws no pixels. It implements every `external fun` of NativeDecoder, keeps the codec, size,
 * frame count and decode time from the calls, and reports them through the getters.
 * Built by the Maven build with gcc against the JDK's JNI headers.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_talvora_displaystudio_jni_NativeDecoder_##name

static int codec = -1, width = 0, height = 0, configured = 0, streaming = 0;
static long long frames = 0, lastCostUs = 0, totalCostUs = 0;

static long long nowUs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

JNIEXPORT jboolean JNICALL FN(nativeStartDirectAoaStream)(JNIEnv *env, jobject thiz, jint fd, jstring caps) {
    streaming = fd >= 0;
    return streaming ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeStopDirectAoaStream)(JNIEnv *env, jobject thiz) { streaming = 0; }

JNIEXPORT jboolean JNICALL FN(nativeGetDirectStreamStats)(JNIEnv *env, jobject thiz, jfloatArray out) {
    if (out == NULL || (*env)->GetArrayLength(env, out) < 10) return JNI_FALSE;
    jfloat v[10] = {0, 0, 0, 0, (jfloat) (codec < 0 ? 0 : codec), (jfloat) width, (jfloat) height,
                    (jfloat) frames, (jfloat) lastCostUs, (jfloat) streaming};
    (*env)->SetFloatArrayRegion(env, out, 0, 10, v);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(nativeGetLastDecodeCostUs)(JNIEnv *env, jobject thiz) { return lastCostUs; }

JNIEXPORT jlong JNICALL FN(nativeGetAverageDecodeCostUs)(JNIEnv *env, jobject thiz) {
    return frames > 0 ? totalCostUs / frames : 0;
}

JNIEXPORT jlong JNICALL FN(nativeGetTotalRenderedFrames)(JNIEnv *env, jobject thiz) { return frames; }
JNIEXPORT jint JNICALL FN(nativeGetVideoWidth)(JNIEnv *env, jobject thiz) { return configured ? width : 0; }
JNIEXPORT jint JNICALL FN(nativeGetVideoHeight)(JNIEnv *env, jobject thiz) { return configured ? height : 0; }

/* Surfaces: nothing to draw on, so binding always succeeds. */
JNIEXPORT jboolean JNICALL FN(nativeSetSurface)(JNIEnv *env, jobject thiz, jobject surface) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(nativeReleaseSurface)(JNIEnv *env, jobject thiz) { configured = 0; }
JNIEXPORT jboolean JNICALL FN(nativeSetJpegSurface)(JNIEnv *env, jobject thiz, jobject surface) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(nativeReleaseJpegSurface)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jboolean JNICALL FN(nativeInitDecoder)(JNIEnv *env, jobject thiz, jint codecType, jint w, jint h) {
    if (codecType < 0 || codecType > 4 || w <= 0 || h <= 0) return JNI_FALSE;
    codec = codecType;
    width = w;
    height = h;
    configured = 1;
    return JNI_TRUE;
}

/* Takes the frame bytes (a checksum pass stands in for the decode) and times the call. */
JNIEXPORT jboolean JNICALL FN(nativeDecodeFrame)(JNIEnv *env, jobject thiz, jbyteArray data, jint offset,
                                                 jint length, jlong ptsUs, jint flags) {
    if (!configured || data == NULL || offset < 0 || length <= 0 ||
        offset + length > (*env)->GetArrayLength(env, data)) return JNI_FALSE;
    long long start = nowUs();
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    if (buf == NULL) return JNI_FALSE;
    const unsigned char *p = (const unsigned char *) buf + offset;
    volatile unsigned int sum = 0;
    for (jint i = 0; i < length; i++) sum += p[i];
    /* A JPEG states its size in its start-of-frame marker (FFC0 / FFC2), as a decoder reports it. */
    for (jint i = 0; codec == 4 && i + 8 < length; i++) {
        if (p[i] == 0xFF && (p[i + 1] == 0xC0 || p[i + 1] == 0xC2)) {
            height = (p[i + 5] << 8) | p[i + 6];
            width = (p[i + 7] << 8) | p[i + 8];
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    frames++;
    lastCostUs = nowUs() - start;
    totalCostUs += lastCostUs;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeFlush)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL FN(nativeReleaseDecoder)(JNIEnv *env, jobject thiz) {
    configured = 0;
    codec = -1;
}
