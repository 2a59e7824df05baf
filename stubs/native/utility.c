/* Stand-in for the native "Utility" library (not in the project), loaded by Utility's
 * System.loadLibrary: float PCM gain and mixing over direct FloatBuffers. */
#include "effect_common.h"

/* channels: the interleaved channel count (the callers pass 2); the whole buffer is scaled */
JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_utility_Utility_playDataGain(JNIEnv *e, jobject o, jobject in, jobject out, jint channels, jfloat gain) {
    jlong n = 0, m = 0;
    float *src = buf_floats(e, in, &n), *dst = buf_floats(e, out, &m);
    if (!src || !dst || channels <= 0) return -1;
    if (m < n) n = m;
    for (jlong i = 0; i < n; i++) dst[i] = src[i] * gain;
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_utility_Utility_playDataMix(JNIEnv *e, jobject o, jobjectArray ins, jobject out, jfloat gain) {
    jlong m = 0;
    float *dst = buf_floats(e, out, &m);
    if (!dst || !ins) return -1;
    for (jlong i = 0; i < m; i++) dst[i] = 0;
    jsize k = (*e)->GetArrayLength(e, ins);
    for (jsize j = 0; j < k; j++) {
        jobject b = (*e)->GetObjectArrayElement(e, ins, j);
        jlong n = 0;
        float *src = buf_floats(e, b, &n);
        if (src) for (jlong i = 0; i < n && i < m; i++) dst[i] += src[i];
        (*e)->DeleteLocalRef(e, b);
    }
    for (jlong i = 0; i < m; i++) dst[i] *= gain;
    return (jint) m;
}
