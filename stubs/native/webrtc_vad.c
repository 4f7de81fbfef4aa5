/*
 * Stand-in for the WebRTC voice-activity library ("webrtc_vad") behind lanveria.speex.WebRTCVAD:
 * a frame counts as speech when its mean energy passes a threshold that rises with the mode
 * (0..3, as in WebRTC). Returns 1 for speech, 0 for silence, -1 on error.
 */
#include <jni.h>

#define SLOTS 16
static int used[SLOTS], modes[SLOTS];

static int valid(jint h) { return h >= 0 && h < SLOTS && used[h]; }

static int speech(JNIEnv *env, jshortArray data, int len, int mode)
{
	if (len <= 0 || len > (*env)->GetArrayLength(env, data))
		return -1;
	jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
	double energy = 0;
	for (int i = 0; i < len; i++)
		energy += (double) pcm[i] * pcm[i];
	(*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
	double rms_floor = 300.0 * (1 << mode);
	return energy / len > rms_floor * rms_floor ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeFilter(JNIEnv *env, jclass cls, jshortArray data)
{
	return speech(env, data, (*env)->GetArrayLength(env, data), 0);
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeCreateVADInstance(JNIEnv *env, jclass cls)
{
	for (int i = 0; i < SLOTS; i++)
		if (!used[i]) {
			used[i] = 1;
			modes[i] = 0;
			return i;
		}
	return -1;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeFreeVADInstance(JNIEnv *env, jclass cls, jint h)
{
	if (!valid(h))
		return -1;
	used[h] = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeInitializeVADInstance(JNIEnv *env, jclass cls, jint h)
{
	return valid(h) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeSetVADConfig(JNIEnv *env, jclass cls, jint h, jint mode)
{
	if (!valid(h) || mode < 0 || mode > 3)
		return -1;
	modes[h] = mode;
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_WebRTCVAD_nativeVADProcess(JNIEnv *env, jclass cls, jint h,
		jshortArray frame, jint len, jint rate)
{
	if (!valid(h))
		return -1;
	return speech(env, frame, len, modes[h]);
}
