/*
 * Stand-in for the native voice engine ("audio_wrapper") behind com.example.webrtc.AudioActivity.
 * The engine (capture, codecs, RTP to the proxy server, playout) is not rebuilt: this keeps its
 * state only, so that the Java side runs: channels 0..6, each with its receive port, proxy address,
 * and listen/send/playout flags; GetSendSuccValue is 1 while a channel sends.
 */
#include <jni.h>

#define CHANNELS 7
static struct {
	int used, port, proxy_port, listening, sending, playing;
} ch[CHANNELS];
static int created, initialized, main_channel = -1;

static int valid(jint c) { return created && c >= 0 && c < CHANNELS && ch[c].used; }

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_example_webrtc_AudioActivity_##name

FN(jint, Init)(JNIEnv *env, jobject self, jboolean trace, jobject context)
{
	if (!created)
		return -1;
	initialized = 1;
	return 0;
}

FN(jboolean, Create)(JNIEnv *env, jobject self)
{
	created = 1;
	return JNI_TRUE;
}

FN(jint, Terminate)(JNIEnv *env, jobject self)
{
	initialized = 0;
	return 0;
}

FN(jboolean, Delete)(JNIEnv *env, jobject self)
{
	for (int i = 0; i < CHANNELS; i++)
		ch[i].used = 0;
	created = initialized = 0;
	main_channel = -1;
	return JNI_TRUE;
}

FN(jint, CreateChannel)(JNIEnv *env, jobject self)
{
	if (!created)
		return -1;
	for (int i = 0; i < CHANNELS; i++)
		if (!ch[i].used) {
			ch[i].used = 1;
			ch[i].listening = ch[i].sending = ch[i].playing = 0;
			return i;
		}
	return -1;
}

FN(jint, DeleteChannel)(JNIEnv *env, jobject self, jint c)
{
	if (!valid(c))
		return -1;
	ch[c].used = 0;
	return 0;
}

FN(jint, SetConnectInfo)(JNIEnv *env, jobject self, jint c, jint port, jstring addr, jint proxy_port, jint type)
{
	if (!valid(c) || addr == NULL)
		return -1;
	ch[c].port = port;
	ch[c].proxy_port = proxy_port;
	return 0;
}

FN(jint, SetMainConnect)(JNIEnv *env, jobject self, jint c, jint type)
{
	if (!valid(c))
		return -1;
	main_channel = c;
	return 0;
}

static jint flag(jint c, int which, int on)
{
	if (!valid(c))
		return -1;
	if (which == 0)
		ch[c].listening = on;
	else if (which == 1)
		ch[c].sending = on && ch[c].listening;
	else
		ch[c].playing = on;
	return 0;
}

FN(jint, StartListen)(JNIEnv *env, jobject self, jint c) { return flag(c, 0, 1); }
FN(jint, StopListen)(JNIEnv *env, jobject self, jint c) { return flag(c, 0, 0); }
FN(jint, StartSend)(JNIEnv *env, jobject self, jint c) { return flag(c, 1, 1); }
FN(jint, StopSend)(JNIEnv *env, jobject self, jint c) { return flag(c, 1, 0); }
FN(jint, StartPlayout)(JNIEnv *env, jobject self, jint c) { return flag(c, 2, 1); }
FN(jint, StopPlayout)(JNIEnv *env, jobject self, jint c) { return flag(c, 2, 0); }

FN(jint, SetHighPassFilter)(JNIEnv *env, jobject self, jboolean on) { return created ? 0 : -1; }
FN(jint, SetVADStatus)(JNIEnv *env, jobject self, jint c, jboolean on, jint mode) { return valid(c) ? 0 : -1; }
FN(jint, SetRxNsStatus)(JNIEnv *env, jobject self, jint c, jboolean on, jint mode) { return valid(c) ? 0 : -1; }
FN(jint, SetNSStatus)(JNIEnv *env, jobject self, jboolean on, jint mode) { return created ? 0 : -1; }
FN(jint, SetAGCStatus)(JNIEnv *env, jobject self, jboolean on, jint mode) { return created ? 0 : -1; }
FN(jint, SetECStatus)(JNIEnv *env, jobject self, jboolean on, jint mode) { return created ? 0 : -1; }
FN(jint, SetAecmMode)(JNIEnv *env, jobject self, jint mode, jboolean cng) { return created ? 0 : -1; }
FN(jint, SetRxAgcStatus)(JNIEnv *env, jobject self, jint c, jboolean on, jint mode) { return valid(c) ? 0 : -1; }
FN(jint, SetSpeakerVolume)(JNIEnv *env, jobject self, jint volume) { return created ? 0 : -1; }

FN(jobjectArray, GetAllCodecs)(JNIEnv *env, jobject self)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobjectArray codecs = (*env)->NewObjectArray(env, 1, string, NULL);
	(*env)->SetObjectArrayElement(env, codecs, 0, (*env)->NewStringUTF(env, "PCMU"));
	return codecs;
}

FN(jint, NumOfCodecs)(JNIEnv *env, jobject self) { return 1; }
FN(jint, SetSendCodec)(JNIEnv *env, jobject self, jint c, jint codec) { return valid(c) && codec == 0 ? 0 : -1; }

FN(jint, GetSendSuccValue)(JNIEnv *env, jobject self, jint c)
{
	return valid(c) && ch[c].sending ? 1 : 0;
}

FN(jint, SetParam)(JNIEnv *env, jobject self, jint user, jint c, jint s1, jint s2, jint s3, jint s4, jint s5,
		jint s6, jint s7)
{
	return valid(c) ? 0 : -1;
}
