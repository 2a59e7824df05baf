/* Stand-in for the native "Equalizer" library (not in the project), loaded by EqualizerConvert's
 * System.loadLibrary. A preset-driven equaliser: a high-pass, a low shelf, a mid peak and a high
 * shelf per instance, run over the float PCM block. Type 0 (or an unknown one) passes through. */
#include "effect_common.h"

#define BANDS 4
typedef struct { int used, type; Biquad band[BANDS]; } Eq;
static Eq eqs[MAX_HANDLES];

/* per preset 1..20: high-pass Hz, low shelf dB (200 Hz), mid Hz, mid dB, high shelf dB (6 kHz) */
static const float PRESETS[20][5] = {
    {80, 0, 1000, 0, 0}, {150, 0, 1000, 0, 0},
    {100, -2, 3000, 3, 6}, {120, -3, 4000, 4, 8},
    {100, 1, 2500, -2, -3}, {120, 2, 3000, -3, -5},
    {60, 0, 1500, 1, 2}, {80, -1, 1500, 2, 3},
    {80, -2, 3500, 3, 6}, {100, -3, 4000, 4, 8},
    {60, 3, 800, 2, 1}, {60, 4, 600, 3, 0},
    {40, 0, 1000, 1, 1}, {50, 1, 1200, 1, 2},
    {50, -1, 3000, 2, 5}, {60, -2, 3500, 3, 7},
    {40, 3, 500, 2, 0}, {40, 4, 400, 3, -1},
    {90, -2, 3000, 4, 5}, {70, 3, 700, 2, -2},
};

static Eq *get(jint h) { return (h >= 0 && h < MAX_HANDLES && eqs[h].used) ? &eqs[h] : NULL; }

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_equalizer_EqualizerConvert_effectInit(JNIEnv *e, jobject o) {
    for (int h = 0; h < MAX_HANDLES; h++)
        if (!eqs[h].used) { memset(&eqs[h], 0, sizeof(Eq)); eqs[h].used = 1; return h; }
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_equalizer_EqualizerConvert_effectDeinit(JNIEnv *e, jobject o, jint h) {
    Eq *q = get(h);
    if (!q) return -1;
    q->used = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_equalizer_EqualizerConvert_clearEqualizerBuffer(JNIEnv *e, jobject o, jint h) {
    Eq *q = get(h);
    if (!q) return;
    for (int b = 0; b < BANDS; b++) { memset(q->band[b].z1, 0, sizeof q->band[b].z1); memset(q->band[b].z2, 0, sizeof q->band[b].z2); }
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_equalizer_EqualizerConvert_equalizerUpdateParams(JNIEnv *e, jobject o, jint h, jint type) {
    Eq *q = get(h);
    if (!q) return -1;
    q->type = (type >= 1 && type <= 20) ? type : 0;
    if (q->type) {
        const float *p = PRESETS[q->type - 1];
        biquad_set(&q->band[0], 0, p[0], 0, 0.707f);
        biquad_set(&q->band[1], 1, 200, p[1], 0.707f);
        biquad_set(&q->band[2], 2, p[2], p[3], 1.0f);
        biquad_set(&q->band[3], 3, 6000, p[4], 0.707f);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_equalizer_EqualizerConvert_equalizerProcess(JNIEnv *e, jobject o, jint h, jobject in, jobject out) {
    Eq *q = get(h);
    jlong n = 0, m = 0;
    float *src = buf_floats(e, in, &n), *dst = buf_floats(e, out, &m);
    if (!q || !src || !dst) return -1;
    if (m < n) n = m;
    for (jlong i = 0; i < n; i++) {
        float x = src[i];
        if (q->type)
            for (int b = 0; b < BANDS; b++) x = biquad_run(&q->band[b], (int) (i % CHANNELS), x);
        dst[i] = x;
    }
    return 0;
}
