/*
 * Stand-in for the native library behind lanveria.speex.Speex (loaded by WebRtcUtils as
 * "speex_jni"). The codec and the echo canceller hand on to Debian's libspeex and libspeexdsp:
 * narrowband Speex at 8 kHz, 160-sample frames.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void *enc_state, *dec_state;
static SpeexBits enc_bits, dec_bits;
static int frame_size = 160, opened;
static SpeexEchoState *echo_state;
static SpeexPreprocessState *echo_pre;

JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_open(JNIEnv *env, jobject self, jint compression)
{
	pthread_mutex_lock(&lock);
	if (!opened++) {
		enc_state = speex_encoder_init(&speex_nb_mode);
		dec_state = speex_decoder_init(&speex_nb_mode);
		speex_bits_init(&enc_bits);
		speex_bits_init(&dec_bits);
		speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
	}
	int quality = compression;
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_getFrameSize(JNIEnv *env, jobject self)
{
	return frame_size;
}

/* Decodes every frame in the packet that fits in lin; returns the samples written, or -1. */
JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_decode(JNIEnv *env, jobject self, jbyteArray encoded,
		jshortArray lin, jint size)
{
	int out = 0, cap = (*env)->GetArrayLength(env, lin);
	if (size > (*env)->GetArrayLength(env, encoded))
		return -1;
	pthread_mutex_lock(&lock);
	if (!opened) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
	jshort *pcm = (*env)->GetShortArrayElements(env, lin, NULL);
	speex_bits_read_from(&dec_bits, (char *) in, size);
	while (out + frame_size <= cap && speex_bits_remaining(&dec_bits) > 0
			&& speex_decode_int(dec_state, &dec_bits, pcm + out) == 0)
		out += frame_size;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, lin, pcm, 0);
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	return out > 0 ? out : -1;
}

/* Encodes size samples from offset (whole frames) into one packet; returns its byte count. */
JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_encode(JNIEnv *env, jobject self, jshortArray lin,
		jint offset, jbyteArray encoded, jint size)
{
	int n = 0;
	if (offset < 0 || offset + size > (*env)->GetArrayLength(env, lin))
		return -1;
	pthread_mutex_lock(&lock);
	if (!opened) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	jshort *pcm = (*env)->GetShortArrayElements(env, lin, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
	speex_bits_reset(&enc_bits);
	for (int i = 0; i + frame_size <= size; i += frame_size)
		speex_encode_int(enc_state, pcm + offset + i, &enc_bits);
	n = speex_bits_write(&enc_bits, (char *) out, (*env)->GetArrayLength(env, encoded));
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, encoded, out, 0);
	(*env)->ReleaseShortArrayElements(env, lin, pcm, JNI_ABORT);
	return n;
}

JNIEXPORT void JNICALL Java_lanveria_speex_Speex_close(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (opened && !--opened) {
		speex_encoder_destroy(enc_state);
		speex_decoder_destroy(dec_state);
		speex_bits_destroy(&enc_bits);
		speex_bits_destroy(&dec_bits);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_echoinit(JNIEnv *env, jclass cls, jint frame, jint filter)
{
	int rate = 8000;
	pthread_mutex_lock(&lock);
	if (echo_state == NULL) {
		echo_state = speex_echo_state_init(frame, filter);
		speex_echo_ctl(echo_state, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
		echo_pre = speex_preprocess_state_init(frame, rate);
		speex_preprocess_ctl(echo_pre, SPEEX_PREPROCESS_SET_ECHO_STATE, echo_state);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_echoplayback(JNIEnv *env, jclass cls, jshortArray frame)
{
	int r = -1;
	jshort *play = (*env)->GetShortArrayElements(env, frame, NULL);
	pthread_mutex_lock(&lock);
	if (echo_state != NULL) {
		speex_echo_playback(echo_state, play);
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, frame, play, JNI_ABORT);
	return r;
}

/* Removes the played echo from rec into play (the output frame). */
JNIEXPORT jint JNICALL Java_lanveria_speex_Speex_echocapture(JNIEnv *env, jclass cls, jshortArray rec,
		jshortArray play)
{
	int r = -1;
	jshort *in = (*env)->GetShortArrayElements(env, rec, NULL);
	jshort *out = (*env)->GetShortArrayElements(env, play, NULL);
	pthread_mutex_lock(&lock);
	if (echo_state != NULL) {
		speex_echo_capture(echo_state, in, out);
		speex_preprocess_run(echo_pre, out);
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, play, out, 0);
	(*env)->ReleaseShortArrayElements(env, rec, in, JNI_ABORT);
	return r;
}

JNIEXPORT void JNICALL Java_lanveria_speex_Speex_echoclose(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (echo_state != NULL) {
		speex_preprocess_state_destroy(echo_pre);
		speex_echo_state_destroy(echo_state);
		echo_state = NULL;
		echo_pre = NULL;
	}
	pthread_mutex_unlock(&lock);
}
