/* Stand-in for the native "Comp" library (not in the project), loaded by CompConvert's
 * System.loadLibrary. A feed-forward compressor over the float PCM block: a peak envelope (attack,
 * release) linked across both channels, gain reduction above the threshold by the ratio, then
 * make-up gain. compUpdateParams takes a preset (1..8) or, with type -1, a make-up gain in dB and a
 * release time in ms. */
#include "effect_common.h"

typedef struct { int used; float thr_db, ratio, att, rel, makeup, env; } Comp;
static Comp comps[MAX_HANDLES];

/* per preset 1..8: threshold dB, ratio, attack ms, release ms, make-up dB */
static const float PRESETS[8][5] = {
    {-18, 3, 10, 120, 4}, {-16, 2.5f, 15, 150, 3}, {-20, 4, 8, 100, 5}, {-24, 6, 5, 80, 7},
    {-18, 3, 20, 200, 3}, {-14, 4, 3, 60, 4}, {-16, 2, 25, 250, 2}, {-20, 4, 10, 100, 5},
};

static float coef(float ms) { return ms <= 0 ? 0.0f : expf(-1.0f / (ms * 0.001f * RATE)); }

static void set_preset(Comp *c, int p) {
    const float *v = PRESETS[(p >= 1 && p <= 8 ? p : 1) - 1];
    c->thr_db = v[0]; c->ratio = v[1]; c->att = coef(v[2]); c->rel = coef(v[3]); c->makeup = powf(10.0f, v[4] / 20.0f);
}

static Comp *get(jint h) { return (h >= 0 && h < MAX_HANDLES && comps[h].used) ? &comps[h] : NULL; }

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_comp_CompConvert_effectInit(JNIEnv *e, jobject o) {
    for (int h = 0; h < MAX_HANDLES; h++)
        if (!comps[h].used) { memset(&comps[h], 0, sizeof(Comp)); comps[h].used = 1; set_preset(&comps[h], 1); return h; }
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_comp_CompConvert_effectDeinit(JNIEnv *e, jobject o, jint h) {
    Comp *c = get(h);
    if (!c) return -1;
    c->used = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_comp_CompConvert_clearCompBuffer(JNIEnv *e, jobject o, jint h) {
    Comp *c = get(h);
    if (c) c->env = 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_comp_CompConvert_compUpdateParams(JNIEnv *e, jobject o, jint h, jint type, jfloat v1, jfloat v2) {
    Comp *c = get(h);
    if (!c) return -1;
    if (type == -1) {
        set_preset(c, 1);
        c->makeup = powf(10.0f, v1 / 20.0f);
        c->rel = coef(v2);
    } else {
        set_preset(c, type);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_comp_CompConvert_compProcess(JNIEnv *e, jobject o, jint h, jobject in, jobject out) {
    Comp *c = get(h);
    jlong n = 0, m = 0;
    float *src = buf_floats(e, in, &n), *dst = buf_floats(e, out, &m);
    if (!c || !src || !dst) return -1;
    if (m < n) n = m;
    for (jlong i = 0; i < n; i += CHANNELS) {
        float peak = 0;
        for (int ch = 0; ch < CHANNELS && i + ch < n; ch++) peak = fmaxf(peak, fabsf(src[i + ch]));
        float k = peak > c->env ? c->att : c->rel;
        c->env = k * c->env + (1 - k) * peak;
        float lvl = 20.0f * log10f(c->env + 1e-9f), over = lvl - c->thr_db;
        float g = over > 0 ? powf(10.0f, -over * (1.0f - 1.0f / c->ratio) / 20.0f) : 1.0f;
        for (int ch = 0; ch < CHANNELS && i + ch < n; ch++) dst[i + ch] = src[i + ch] * g * c->makeup;
    }
    return 0;
}
