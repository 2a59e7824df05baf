/* Stand-in for the native "oboeloopback" library (not in the project), loaded by
 * OboeLoopbackEngine's System.loadLibrary. The real one streams the microphone to the speaker with
 * effects (a device engine); this plain stand-in keeps the engine's state (created, API, effect
 * on/off, volumes, device ids, reverb and equaliser instances and their parameters) so that the
 * monitoring code runs; no audio device is opened. */
#include <jni.h>

static struct {
    int created, api, effect_on, reverb_on, eq_on, reverb_params, eq_params, in_dev, out_dev, rate, burst;
    float effect_vol, loop_vol, reverb_vol;
} S;

#define F(ret, name) JNIEXPORT ret JNICALL Java_jp_co_draratro_mc_musicpro_audio_local_oboe_OboeLoopbackEngine_##name

F(jboolean, create)(JNIEnv *e, jobject o) { S.created = 1; return JNI_TRUE; }
F(void, delete)(JNIEnv *e, jobject o) { S.created = 0; S.effect_on = 0; }
F(jboolean, isAAudioRecommended)(JNIEnv *e, jobject o) { return JNI_TRUE; }
F(jboolean, setAPI)(JNIEnv *e, jobject o, jint api) { S.api = api; return S.created ? JNI_TRUE : JNI_FALSE; }
F(jboolean, setEffectOn)(JNIEnv *e, jobject o, jboolean on) { if (!S.created) return JNI_FALSE; S.effect_on = on; return JNI_TRUE; }
F(void, setEffectVolume)(JNIEnv *e, jobject o, jfloat v) { S.effect_vol = v; }
F(void, setLoopbackVolume)(JNIEnv *e, jobject o, jfloat v) { S.loop_vol = v; }
F(void, setInputDeviceId)(JNIEnv *e, jobject o, jint id) { S.in_dev = id; }
F(void, setPlaybackDeviceId)(JNIEnv *e, jobject o, jint id) { S.out_dev = id; }
F(void, native_1setDefaultStreamValues)(JNIEnv *e, jobject o, jint rate, jint burst) { S.rate = rate; S.burst = burst; }
F(jint, initReverb)(JNIEnv *e, jobject o, jint ch) { S.reverb_on = 1; return 0; }
F(void, deinitReverb)(JNIEnv *e, jobject o) { S.reverb_on = 0; }
F(void, setReverbVolume)(JNIEnv *e, jobject o, jfloat v) { S.reverb_vol = v; }
F(void, reverbUpdateParams)(JNIEnv *e, jobject o, jint id, jint p) { S.reverb_params = p; }
F(jint, effectInit)(JNIEnv *e, jobject o, jint ch) { S.eq_on = 1; return 0; }
F(void, effectDeinit)(JNIEnv *e, jobject o) { S.eq_on = 0; }
F(void, equalizerUpdateParams)(JNIEnv *e, jobject o, jint id, jint p) { S.eq_params = p; }
