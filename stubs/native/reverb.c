/* Stand-in for the native "Reverb" library (not in the project), loaded by ReverbConvert's
 * System.loadLibrary. A Schroeder reverb per channel (four damped feedback combs into two
 * all-passes) over the float PCM send block; the output is the wet signal only, which the callers
 * add to their mix. Types 1..6: short, middle, long, and the same three darker (more damping). */
#include "effect_common.h"
#include <stdlib.h>

#define COMBS 4
#define APS 2
static const int COMB_LEN[COMBS] = {1557, 1617, 1491, 1422};
static const int AP_LEN[APS] = {556, 441};

typedef struct { float *buf; int len, pos; float store; } Line;
typedef struct { int used; float feedback, damp, wet; Line comb[CHANNELS][COMBS], ap[CHANNELS][APS]; } Reverb;
static Reverb revs[MAX_HANDLES];

static Reverb *get(jint h) { return (h >= 0 && h < MAX_HANDLES && revs[h].used) ? &revs[h] : NULL; }

static void set_type(Reverb *r, int t) {
    static const float FB[3] = {0.70f, 0.80f, 0.88f};
    if (t < 1 || t > 6) t = 2;
    r->feedback = FB[(t - 1) % 3];
    r->damp = t > 3 ? 0.6f : 0.2f;
    r->wet = 0.3f;
}

static void clear(Reverb *r) {
    for (int ch = 0; ch < CHANNELS; ch++) {
        for (int i = 0; i < COMBS; i++) { memset(r->comb[ch][i].buf, 0, sizeof(float) * r->comb[ch][i].len); r->comb[ch][i].store = 0; }
        for (int i = 0; i < APS; i++) memset(r->ap[ch][i].buf, 0, sizeof(float) * r->ap[ch][i].len);
    }
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_reverb_ReverbConvert_effectInit(JNIEnv *e, jobject o) {
    for (int h = 0; h < MAX_HANDLES; h++) {
        if (revs[h].used) continue;
        Reverb *r = &revs[h];
        memset(r, 0, sizeof(Reverb));
        for (int ch = 0; ch < CHANNELS; ch++) {
            for (int i = 0; i < COMBS; i++) { r->comb[ch][i].len = COMB_LEN[i] + 23 * ch; r->comb[ch][i].buf = calloc(r->comb[ch][i].len, sizeof(float)); }
            for (int i = 0; i < APS; i++) { r->ap[ch][i].len = AP_LEN[i] + 23 * ch; r->ap[ch][i].buf = calloc(r->ap[ch][i].len, sizeof(float)); }
        }
        r->used = 1;
        set_type(r, 2);
        return h;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_reverb_ReverbConvert_effectDeinit(JNIEnv *e, jobject o, jint h) {
    Reverb *r = get(h);
    if (!r) return -1;
    for (int ch = 0; ch < CHANNELS; ch++) {
        for (int i = 0; i < COMBS; i++) free(r->comb[ch][i].buf);
        for (int i = 0; i < APS; i++) free(r->ap[ch][i].buf);
    }
    r->used = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_reverb_ReverbConvert_clearReverbBuffer(JNIEnv *e, jobject o, jint h) {
    Reverb *r = get(h);
    if (r) clear(r);
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_reverb_ReverbConvert_reverbUpdateParams(JNIEnv *e, jobject o, jint h, jint type) {
    Reverb *r = get(h);
    if (!r) return -1;
    set_type(r, type);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_reverb_ReverbConvert_reverbProcess(JNIEnv *e, jobject o, jint h, jobject in, jobject out, jint mode) {
    Reverb *r = get(h);
    jlong n = 0, m = 0;
    float *src = buf_floats(e, in, &n), *dst = buf_floats(e, out, &m);
    if (!r || !src || !dst) return -1;
    if (m < n) n = m;
    for (jlong i = 0; i < n; i++) {
        int ch = (int) (i % CHANNELS);
        float x = src[i] * 0.25f, acc = 0;
        for (int c = 0; c < COMBS; c++) {
            Line *l = &r->comb[ch][c];
            float y = l->buf[l->pos];
            l->store = y * (1 - r->damp) + l->store * r->damp;
            l->buf[l->pos] = x + l->store * r->feedback;
            l->pos = (l->pos + 1) % l->len;
            acc += y;
        }
        for (int a = 0; a < APS; a++) {
            Line *l = &r->ap[ch][a];
            float b = l->buf[l->pos];
            l->buf[l->pos] = acc + b * 0.5f;
            l->pos = (l->pos + 1) % l->len;
            acc = b - acc;
        }
        dst[i] = acc * r->wet;
    }
    return 0;
}
