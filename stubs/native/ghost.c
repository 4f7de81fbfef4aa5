/*
 * Stand-in for the game engine library (libghost: renderer and Lua VM), which is not rebuilt.
 * It implements the natives that the Java layer declares: the Dict and Sys key-value store that
 * Java and Lua share, and the engine calls. With no Lua VM here, a call into Lua is recorded in
 * the store (Dict "callLua", key = function name, value = number of calls) and returns 0; the
 * other engine events are recorded as Dict "engine_event", key = "Class.method", value = args.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct entry {
	char *key;          /* "<ns>\x1f<dict>\x1f<key>" */
	char *str;          /* value as text */
	int is_num;
	double num;
	struct entry *next;
} entry;

#define NBUCKET 1024
static entry *buckets[NBUCKET];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned hash(const char *s) {
	unsigned h = 5381;
	while (*s) h = h * 33 + (unsigned char)*s++;
	return h % NBUCKET;
}

static char *make_key(const char *ns, const char *dict, const char *key) {
	size_t n = strlen(ns) + strlen(dict) + strlen(key) + 3;
	char *k = malloc(n);
	snprintf(k, n, "%s\x1f%s\x1f%s", ns, dict, key);
	return k;
}

static entry **find(const char *k) {
	entry **p = &buckets[hash(k)];
	while (*p && strcmp((*p)->key, k) != 0) p = &(*p)->next;
	return p;
}

/* str NULL removes the key (a Lua nil) */
static void put(const char *ns, const char *dict, const char *key, const char *str, int is_num, double num) {
	char *k = make_key(ns, dict, key);
	pthread_mutex_lock(&lock);
	entry **p = find(k);
	if (*p) {
		entry *e = *p;
		if (!str) {
			*p = e->next;
			free(e->key);
			free(e->str);
			free(e);
		} else {
			free(e->str);
			e->str = strdup(str);
			e->is_num = is_num;
			e->num = num;
		}
		free(k);
	} else if (str) {
		entry *e = calloc(1, sizeof(entry));
		e->key = k;
		e->str = strdup(str);
		e->is_num = is_num;
		e->num = num;
		*p = e;
	} else {
		free(k);
	}
	pthread_mutex_unlock(&lock);
}

static void put_num(const char *ns, const char *dict, const char *key, double num) {
	char buf[64];
	if (num == (double)(long long)num) snprintf(buf, sizeof buf, "%lld", (long long)num);
	else snprintf(buf, sizeof buf, "%.14g", num);
	put(ns, dict, key, buf, 1, num);
}

/* a number, or text that reads whole as a number (as Lua converts); else def */
static double get_num(const char *ns, const char *dict, const char *key, double def) {
	char *k = make_key(ns, dict, key);
	double v = def;
	pthread_mutex_lock(&lock);
	entry *e = *find(k);
	if (e) {
		if (e->is_num) {
			v = e->num;
		} else {
			char *end;
			double d = strtod(e->str, &end);
			if (end != e->str && *end == 0) v = d;
		}
	}
	pthread_mutex_unlock(&lock);
	free(k);
	return v;
}

static jstring get_str(JNIEnv *env, const char *ns, const char *dict, const char *key) {
	char *k = make_key(ns, dict, key);
	jstring r = NULL;
	pthread_mutex_lock(&lock);
	entry *e = *find(k);
	if (e) r = (*env)->NewStringUTF(env, e->str);
	pthread_mutex_unlock(&lock);
	free(k);
	return r;
}

/* Java strings in and out; a null name reads as "" */
typedef struct { JNIEnv *env; jstring js; const char *s; } jstr;
static jstr in(JNIEnv *env, jstring js) {
	jstr r = { env, js, js ? (*env)->GetStringUTFChars(env, js, NULL) : "" };
	return r;
}
static void out(jstr r) {
	if (r.js) (*r.env)->ReleaseStringUTFChars(r.env, r.js, r.s);
}

static void record(const char *event, const char *args) {
	put("dict", "engine_event", event, args, 0, 0);
}

static void bump(const char *dict, const char *key, int by) {
	put_num("dict", dict, key, get_num("dict", dict, key, 0) + by);
}

#define FN(cls, name) Java_com_lanveria_engine_##cls##_##name

/* ---- Dict ---- */
JNIEXPORT jint JNICALL FN(made_GhostLib, dictSetInt)(JNIEnv *env, jclass c, jstring d, jstring k, jint v) {
	jstr sd = in(env, d), sk = in(env, k);
	put_num("dict", sd.s, sk.s, v);
	out(sd); out(sk);
	return 0;
}

JNIEXPORT jint JNICALL FN(made_GhostLib, dictSetString)(JNIEnv *env, jclass c, jstring d, jstring k, jstring v) {
	jstr sd = in(env, d), sk = in(env, k);
	if (v) {
		jstr sv = in(env, v);
		put("dict", sd.s, sk.s, sv.s, 0, 0);
		out(sv);
	} else {
		put("dict", sd.s, sk.s, NULL, 0, 0);
	}
	out(sd); out(sk);
	return 0;
}

JNIEXPORT jint JNICALL FN(made_GhostLib, dictGetInt)(JNIEnv *env, jclass c, jstring d, jstring k, jint def) {
	jstr sd = in(env, d), sk = in(env, k);
	jint r = (jint)get_num("dict", sd.s, sk.s, def);
	out(sd); out(sk);
	return r;
}

JNIEXPORT jstring JNICALL FN(made_GhostLib, dictGetString)(JNIEnv *env, jclass c, jstring d, jstring k) {
	jstr sd = in(env, d), sk = in(env, k);
	jstring r = get_str(env, "dict", sd.s, sk.s);
	out(sd); out(sk);
	return r;
}

/* ---- Sys ---- */
JNIEXPORT jint JNICALL FN(made_GhostLib, sysSetInt)(JNIEnv *env, jclass c, jstring k, jint v) {
	jstr sk = in(env, k);
	put_num("sys", "", sk.s, v);
	out(sk);
	return 0;
}

JNIEXPORT jint JNICALL FN(made_GhostLib, sysSetDouble)(JNIEnv *env, jclass c, jstring k, jdouble v) {
	jstr sk = in(env, k);
	put_num("sys", "", sk.s, v);
	out(sk);
	return 0;
}

JNIEXPORT jint JNICALL FN(made_GhostLib, sysSetString)(JNIEnv *env, jclass c, jstring k, jstring v) {
	jstr sk = in(env, k);
	if (v) {
		jstr sv = in(env, v);
		put("sys", "", sk.s, sv.s, 0, 0);
		out(sv);
	} else {
		put("sys", "", sk.s, NULL, 0, 0);
	}
	out(sk);
	return 0;
}

JNIEXPORT jint JNICALL FN(made_GhostLib, sysGetInt)(JNIEnv *env, jclass c, jstring k, jint def) {
	jstr sk = in(env, k);
	jint r = (jint)get_num("sys", "", sk.s, def);
	out(sk);
	return r;
}

JNIEXPORT jdouble JNICALL FN(made_GhostLib, sysGetDouble)(JNIEnv *env, jclass c, jstring k, jdouble def) {
	jstr sk = in(env, k);
	jdouble r = get_num("sys", "", sk.s, def);
	out(sk);
	return r;
}

JNIEXPORT jstring JNICALL FN(made_GhostLib, sysGetString)(JNIEnv *env, jclass c, jstring k) {
	jstr sk = in(env, k);
	jstring r = get_str(env, "sys", "", sk.s);
	out(sk);
	return r;
}

/* ---- Lua ---- */
JNIEXPORT jint JNICALL FN(made_GhostLib, callLua)(JNIEnv *env, jclass c, jstring f) {
	jstr sf = in(env, f);
	bump("callLua", sf.s, 1);
	out(sf);
	return 0;
}

JNIEXPORT void JNICALL FN(made_GhostLib, retainLuaId)(JNIEnv *env, jclass c, jint id) {
	char k[16];
	snprintf(k, sizeof k, "%d", id);
	bump("luaId", k, 1);
}

JNIEXPORT void JNICALL FN(made_GhostLib, releaseLuaId)(JNIEnv *env, jclass c, jint id) {
	char k[16];
	snprintf(k, sizeof k, "%d", id);
	if (get_num("dict", "luaId", k, 0) > 1) bump("luaId", k, -1);
	else put("dict", "luaId", k, NULL, 0, 0);
}

/* a call to a released id is dropped, as Lua has let go of the function */
JNIEXPORT void JNICALL FN(made_GhostLib, callLuaIdWithArgs)(JNIEnv *env, jclass c, jint id, jstring a) {
	char k[16];
	snprintf(k, sizeof k, "%d", id);
	if (get_num("dict", "luaId", k, 0) <= 0) return;
	jstr sa = in(env, a);
	put("dict", "callLuaId", k, sa.s, 0, 0);
	out(sa);
}

/* ---- engine ---- */
JNIEXPORT void JNICALL FN(made_GhostLib, setOrientation)(JNIEnv *env, jclass c, jint o) {
	put_num("sys", "", "orientation", o);
}

JNIEXPORT void JNICALL FN(made_GhostLib, startLua)(JNIEnv *env, jclass c) {
	record("GhostLib.startLua", "");
}

JNIEXPORT void JNICALL FN(made_GhostLib, onSurfaceCreated)(JNIEnv *env, jclass c) {
	record("GhostLib.onSurfaceCreated", "");
}

JNIEXPORT void JNICALL FN(made_GhostLib, onSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) {
	char a[32];
	snprintf(a, sizeof a, "%d,%d", w, h);
	record("GhostLib.onSurfaceChanged", a);
}

JNIEXPORT void JNICALL FN(made_GhostLib, onDrawFrame)(JNIEnv *env, jclass c) {
}

/* ---- natives of the device classes ---- */
JNIEXPORT void JNICALL FN(device_Device, nativeAccelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jdouble t) {
	char a[128];
	snprintf(a, sizeof a, "%g,%g,%g,%.14g", x, y, z, t);
	record("Device.nativeAccelerometerEvent", a);
}

JNIEXPORT void JNICALL FN(device_Device, nativeProximityEvent)(JNIEnv *env, jclass c, jboolean near) {
	record("Device.nativeProximityEvent", near ? "1" : "0");
}

JNIEXPORT void JNICALL FN(device_Device, nativeStepCounterEvent)(JNIEnv *env, jclass c, jint n) {
	char a[16];
	snprintf(a, sizeof a, "%d", n);
	record("Device.nativeStepCounterEvent", a);
}

JNIEXPORT void JNICALL FN(device_CameraImpl, nativeEvent)(JNIEnv *env, jclass c, jint flag, jstring name) {
	jstr sn = in(env, name);
	char *a = malloc(strlen(sn.s) + 16);
	sprintf(a, "%d,%s", flag, sn.s);
	record("CameraImpl.nativeEvent", a);
	free(a);
	out(sn);
}

JNIEXPORT void JNICALL FN(device_DialogImpl, nativeEvent)(JNIEnv *env, jclass c, jint id, jint btn) {
	char a[32];
	snprintf(a, sizeof a, "%d,%d", id, btn);
	record("DialogImpl.nativeEvent", a);
}

JNIEXPORT void JNICALL FN(device_WebViewImpl, nativeEvent)(JNIEnv *env, jclass c, jint id, jint cmd) {
	char a[32];
	snprintf(a, sizeof a, "%d,%d", id, cmd);
	record("WebViewImpl.nativeEvent", a);
}

JNIEXPORT void JNICALL FN(device_WebViewImpl, nativeJsCall)(JNIEnv *env, jclass c, jint id, jbyteArray msg) {
	jsize n = msg ? (*env)->GetArrayLength(env, msg) : 0;
	char *a = malloc(n + 16);
	int off = sprintf(a, "%d,", id);
	if (n) (*env)->GetByteArrayRegion(env, msg, 0, n, (jbyte *)(a + off));
	a[off + n] = 0;
	record("WebViewImpl.nativeJsCall", a);
	free(a);
}

JNIEXPORT void JNICALL FN(device_GalleryImpl, nativeEvent)(JNIEnv *env, jclass c, jint flag, jstring name) {
	jstr sn = in(env, name);
	char *a = malloc(strlen(sn.s) + 16);
	sprintf(a, "%d,%s", flag, sn.s);
	record("GalleryImpl.nativeEvent", a);
	free(a);
	out(sn);
}
