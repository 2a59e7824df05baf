/* Stand-in support shared by the native effect stand-ins (stubs/native/): the real native effect
 * libraries are not in the project. Buffers are direct ByteBuffers of little-endian 32-bit floats,
 * interleaved stereo at 48 kHz, as the Java callers fill them. Handles index a fixed table. */
#ifndef EFFECT_COMMON_H
#define EFFECT_COMMON_H
#include <jni.h>
#include <math.h>
#include <string.h>

#define MAX_HANDLES 64
#define CHANNELS 2
#define RATE 48000.0f

typedef struct { float b0, b1, b2, a1, a2, z1[CHANNELS], z2[CHANNELS]; } Biquad;

static float *buf_floats(JNIEnv *env, jobject buf, jlong *count) {
    if (buf == NULL) return NULL;
    float *p = (float *) (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (p == NULL || cap < 0) return NULL;
    /* a ByteBuffer reports bytes, a FloatBuffer view reports floats */
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    *count = (*env)->IsInstanceOf(env, buf, bb) ? cap / 4 : cap;
    return p;
}

/* RBJ cookbook biquads: kind 0 high-pass, 1 low shelf, 2 peak, 3 high shelf */
static void biquad_set(Biquad *q, int kind, float hz, float gain_db, float qv) {
    float A = powf(10.0f, gain_db / 40.0f), w = 2.0f * (float) M_PI * hz / RATE;
    float cw = cosf(w), sw = sinf(w), alpha = sw / (2.0f * qv), sa = 2.0f * sqrtf(A) * alpha;
    float b0, b1, b2, a0, a1, a2;
    switch (kind) {
    case 0: b0 = (1 + cw) / 2; b1 = -(1 + cw); b2 = b0; a0 = 1 + alpha; a1 = -2 * cw; a2 = 1 - alpha; break;
    case 1: b0 = A * ((A + 1) - (A - 1) * cw + sa); b1 = 2 * A * ((A - 1) - (A + 1) * cw);
            b2 = A * ((A + 1) - (A - 1) * cw - sa); a0 = (A + 1) + (A - 1) * cw + sa;
            a1 = -2 * ((A - 1) + (A + 1) * cw); a2 = (A + 1) + (A - 1) * cw - sa; break;
    case 2: b0 = 1 + alpha * A; b1 = -2 * cw; b2 = 1 - alpha * A; a0 = 1 + alpha / A; a1 = -2 * cw; a2 = 1 - alpha / A; break;
    default: b0 = A * ((A + 1) + (A - 1) * cw + sa); b1 = -2 * A * ((A - 1) + (A + 1) * cw);
             b2 = A * ((A + 1) + (A - 1) * cw - sa); a0 = (A + 1) - (A - 1) * cw + sa;
             a1 = 2 * ((A - 1) - (A + 1) * cw); a2 = (A + 1) - (A - 1) * cw - sa; break;
    }
    q->b0 = b0 / a0; q->b1 = b1 / a0; q->b2 = b2 / a0; q->a1 = a1 / a0; q->a2 = a2 / a0;
}

static float biquad_run(Biquad *q, int ch, float x) {
    float y = q->b0 * x + q->z1[ch];
    q->z1[ch] = q->b1 * x - q->a1 * y + q->z2[ch];
    q->z2[ch] = q->b2 * x - q->a2 * y;
    return y;
}
#endif
