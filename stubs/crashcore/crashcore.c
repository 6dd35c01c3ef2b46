/*
 * CrashCore stand-in: NOT the CrashCore engine. A plain JNI library for the JVM that implements
 * the natives CrashPlayer declares, so the app runs on a desktop host (Robolectric).
 *
 * Its own cart format: the 8 bytes "CRSHCART", one line of JSON metadata (the keys that
 * GameInfo.fromJson reads), then the program, which this stand-in does not run. It renders
 * nothing: each engine call writes one line to stderr naming the call and its arguments.
 * It makes no threads.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STANDIN_VERSION "0.1.0-standin"
#define MAGIC "CRSHCART"
#define MAGIC_LEN 8

/* Opens the cart and checks the magic; the stream is left just after it. NULL if not a cart. */
static FILE *open_cart(const char *path) {
    char magic[MAGIC_LEN];
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    if (fread(magic, 1, MAGIC_LEN, f) != MAGIC_LEN || memcmp(magic, MAGIC, MAGIC_LEN) != 0) {
        fclose(f);
        return NULL;
    }
    return f;
}

/* Copies a Java string into a malloc'd C string ("(null)" for null); free with free(). */
static char *utf(JNIEnv *env, jstring s) {
    if (!s) return strdup("(null)");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* One line to stderr; also appended to the file named by CRASHCORE_TRACE when set (tests read it). */
static void say(const char *line) {
    fprintf(stderr, "crashcore: %s\n", line);
    fflush(stderr);
    const char *trace = getenv("CRASHCORE_TRACE");
    FILE *f = trace ? fopen(trace, "a") : NULL;
    if (f) {
        fprintf(f, "%s\n", line);
        fclose(f);
    }
}

#define CALL(name) Java_com_torbelor_crashplayer_GameActivity_##name

JNIEXPORT jstring JNICALL
Java_com_torbelor_crashplayer_MetadataExtractor_nativeExtractMetadata(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = utf(env, jpath);
    FILE *f = open_cart(path);
    free(path);
    if (!f) return NULL;
    size_t cap = 256, len = 0;
    char *line = malloc(cap);
    int c;
    while ((c = fgetc(f)) != EOF && c != '\n') {
        if (len + 1 >= cap) line = realloc(line, cap *= 2);
        line[len++] = (char) c;
    }
    fclose(f);
    line[len] = '\0';
    jstring json = len ? (*env)->NewStringUTF(env, line) : NULL;
    free(line);
    return json;
}

JNIEXPORT jstring JNICALL
Java_com_torbelor_crashplayer_LauncherActivity_nativeGetCrashcoreVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jint JNICALL
CALL(nativeInit)(JNIEnv *env, jclass cls, jobject surface, jint w, jint h, jstring jgame, jstring jsaves) {
    char *game = utf(env, jgame), *saves = utf(env, jsaves);
    FILE *f = open_cart(game);
    int result = f ? 0 : 1;
    if (f) fclose(f);
    char buf[4096];
    snprintf(buf, sizeof buf, "nativeInit %dx%d game=%s saves=%s -> %d", w, h, game, saves, result);
    say(buf);
    free(game);
    free(saves);
    return result;
}

JNIEXPORT void JNICALL CALL(nativeStartRenderThread)(JNIEnv *env, jclass cls) { say("nativeStartRenderThread"); }
JNIEXPORT void JNICALL CALL(nativeStopRenderThread)(JNIEnv *env, jclass cls) { say("nativeStopRenderThread"); }
JNIEXPORT void JNICALL CALL(nativeResume)(JNIEnv *env, jclass cls) { say("nativeResume"); }
JNIEXPORT void JNICALL CALL(nativePause)(JNIEnv *env, jclass cls) { say("nativePause"); }
JNIEXPORT void JNICALL CALL(nativeDestroy)(JNIEnv *env, jclass cls) { say("nativeDestroy"); }

JNIEXPORT void JNICALL
CALL(nativeSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface, jint w, jint h) {
    char buf[64];
    snprintf(buf, sizeof buf, "nativeSurfaceChanged %dx%d", w, h);
    say(buf);
}

static void touch(const char *name, jfloat x, jfloat y, jlong id) {
    char buf[96];
    snprintf(buf, sizeof buf, "%s x=%.1f y=%.1f id=%lld", name, x, y, (long long) id);
    say(buf);
}

JNIEXPORT void JNICALL CALL(nativeTouchBegan)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jlong id) { touch("nativeTouchBegan", x, y, id); }
JNIEXPORT void JNICALL CALL(nativeTouchMoved)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jlong id) { touch("nativeTouchMoved", x, y, id); }
JNIEXPORT void JNICALL CALL(nativeTouchEnded)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jlong id) { touch("nativeTouchEnded", x, y, id); }

JNIEXPORT void JNICALL
CALL(nativeGamepadConnected)(JNIEnv *env, jclass cls, jint slot, jstring jname) {
    char *name = utf(env, jname);
    char buf[512];
    snprintf(buf, sizeof buf, "nativeGamepadConnected slot=%d name=%s", slot, name);
    say(buf);
    free(name);
}

JNIEXPORT void JNICALL
CALL(nativeGamepadDisconnected)(JNIEnv *env, jclass cls, jint slot) {
    char buf[64];
    snprintf(buf, sizeof buf, "nativeGamepadDisconnected slot=%d", slot);
    say(buf);
}

JNIEXPORT void JNICALL
CALL(nativeGamepadButton)(JNIEnv *env, jclass cls, jint slot, jstring jbutton, jboolean down) {
    char *button = utf(env, jbutton);
    char buf[128];
    snprintf(buf, sizeof buf, "nativeGamepadButton slot=%d button=%s down=%s", slot, button, down ? "true" : "false");
    say(buf);
    free(button);
}

JNIEXPORT void JNICALL
CALL(nativeGamepadAxis)(JNIEnv *env, jclass cls, jint slot, jint axis, jfloat value) {
    char buf[96];
    snprintf(buf, sizeof buf, "nativeGamepadAxis slot=%d axis=%d value=%.3f", slot, axis, value);
    say(buf);
}
