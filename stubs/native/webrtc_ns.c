/*
 * Stand-in for the WebRTC noise-suppression library ("webrtc_ns") behind lanveria.speex.WebRTCNS.
 * Each handle is a slot holding a libspeexdsp preprocessor (8 kHz, 80-sample frames) that does
 * the noise suppression; the mode sets how strongly.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#define SLOTS 16
#define FRAME 80
static SpeexPreprocessState *slots[SLOTS];
static int used[SLOTS];

static int valid(jint h) { return h >= 0 && h < SLOTS && used[h]; }

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeCreateNSInstance(JNIEnv *env, jclass cls)
{
	for (int i = 0; i < SLOTS; i++)
		if (!used[i]) {
			used[i] = 1;
			slots[i] = NULL;
			return i;
		}
	return -1;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeFreeNSInstance(JNIEnv *env, jclass cls, jint h)
{
	if (!valid(h))
		return -1;
	if (slots[h] != NULL)
		speex_preprocess_state_destroy(slots[h]);
	slots[h] = NULL;
	used[h] = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeInitializeNSInstance(JNIEnv *env, jclass cls, jint h)
{
	int on = 1;
	if (!valid(h))
		return -1;
	if (slots[h] == NULL)
		slots[h] = speex_preprocess_state_init(FRAME, 8000);
	speex_preprocess_ctl(slots[h], SPEEX_PREPROCESS_SET_DENOISE, &on);
	return 0;
}

/* Modes 0..3 as in WebRTC: mild to very aggressive suppression. */
JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeSetNSConfig(JNIEnv *env, jclass cls, jint h, jint mode)
{
	int db = -6 - 6 * (mode < 0 ? 0 : mode > 3 ? 3 : mode);
	if (!valid(h) || slots[h] == NULL)
		return -1;
	speex_preprocess_ctl(slots[h], SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &db);
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCNS_nativeNSProcess(JNIEnv *env, jclass cls, jint h,
		jshortArray in, jshortArray out)
{
	if (!valid(h) || slots[h] == NULL || (*env)->GetArrayLength(env, in) < FRAME
			|| (*env)->GetArrayLength(env, out) < FRAME)
		return -1;
	jshort frame[FRAME];
	(*env)->GetShortArrayRegion(env, in, 0, FRAME, frame);
	speex_preprocess_run(slots[h], frame);
	(*env)->SetShortArrayRegion(env, out, 0, FRAME, frame);
	return 0;
}
