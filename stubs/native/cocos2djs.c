/*
 * Stand-in for the Cocos2d-x engine library libcocos2djs (the customised engine is not available
 * here): it implements the natives of org.cocos2dx.lib.AVGNativeApi. It keeps the configuration,
 * paths, user and game it is given, reports a viewport and an orientation mode taken from the
 * game view's activity (a 16:9 design size fitted, centred, into the activity's display), logs
 * each SDK2CppCommendApi answer as one line (android.util.Log, tag "engine": on stdout in a run),
 * and calls the SDK back as the engine does:
 * AVGHelper.onEngineInitFinish() once the engine is initialised and the game view runs (it hands
 * over the engine path), and the command closeCocosEngineFinish after closeCocosEngine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *g_config;          /* JSON given to initCocosEngine */
static char *g_engine_paths;    /* ';'-separated search paths */
static char *g_res_path;
static char *g_user_info;
static int g_user_id;
static int g_game_id;
static int g_log_print = 1;
static int g_engine_inited;     /* initCocosEngine called since the last close */
static int g_view_ready;        /* the game view handed over the engine path since the last close */

/* Replaces *slot with a copy of the Java string (NULL stays NULL). */
static void keep_string(JNIEnv *env, jstring s, char **slot) {
    free(*slot);
    *slot = NULL;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return;
    *slot = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Hands one line to android.util.Log.i("engine", line). */
static void emit(const char *line) {
    JNIEnv *env = NULL;
    if (g_vm == NULL || (*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, line);
    if (i != NULL && tag != NULL && msg != NULL) (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, log);
}

/* One line while the engine log is on. */
static void engine_log(const char *fmt, ...) {
    if (!g_log_print) return;
    char line[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    emit(line);
}

static const char *text(const char *s) {
    return s ? s : "";
}

/* Appends s to buf, with line breaks written as \n so each answer stays on one line. */
static void append_one_line(JNIEnv *env, jstring s, char **buf, size_t *len) {
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return;
    *buf = realloc(*buf, *len + 2 * strlen(chars) + 2);
    for (const char *p = chars; *p; p++) {
        if (*p == '\n' || *p == '\r') {
            (*buf)[(*len)++] = '\\';
            (*buf)[(*len)++] = *p == '\n' ? 'n' : 'r';
        } else {
            (*buf)[(*len)++] = *p;
        }
    }
    (*buf)[*len] = 0;
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void call_static_void(JNIEnv *env, const char *cls, const char *name, const char *sig,
                             jstring a, jstring b, jstring c) {
    jclass clazz = (*env)->FindClass(env, cls);
    if (clazz == NULL) return; /* the NoClassDefFoundError stays pending for the Java caller */
    jmethodID method = (*env)->GetStaticMethodID(env, clazz, name, sig);
    if (method != NULL) {
        if (a == NULL) (*env)->CallStaticVoidMethod(env, clazz, method);
        else (*env)->CallStaticVoidMethod(env, clazz, method, a, b, c);
    }
    (*env)->DeleteLocalRef(env, clazz);
}

static void engine_init_finish(JNIEnv *env) {
    engine_log("engine runs, game %d", g_game_id);
    call_static_void(env, "org/cocos2dx/lib/AVGHelper", "onEngineInitFinish", "()V", NULL, NULL, NULL);
}

/* Width and height of the game view's activity's display; 0 when there is no activity. */
static void display_size(JNIEnv *env, int *width, int *height) {
    *width = 0;
    *height = 0;
    jclass view_class = (*env)->FindClass(env, "org/cocos2dx/lib/AVGGameView");
    if (view_class == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID get_activity = (*env)->GetStaticMethodID(env, view_class, "getActivity", "()Landroid/app/Activity;");
    jobject activity = get_activity ? (*env)->CallStaticObjectMethod(env, view_class, get_activity) : NULL;
    if (activity != NULL && !(*env)->ExceptionCheck(env)) {
        jclass context_class = (*env)->FindClass(env, "android/content/Context");
        jclass res_class = (*env)->FindClass(env, "android/content/res/Resources");
        jclass metrics_class = (*env)->FindClass(env, "android/util/DisplayMetrics");
        if (context_class && res_class && metrics_class) {
            jobject res = (*env)->CallObjectMethod(env, activity,
                    (*env)->GetMethodID(env, context_class, "getResources", "()Landroid/content/res/Resources;"));
            jobject metrics = res ? (*env)->CallObjectMethod(env, res,
                    (*env)->GetMethodID(env, res_class, "getDisplayMetrics", "()Landroid/util/DisplayMetrics;")) : NULL;
            if (metrics != NULL) {
                *width = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metrics_class, "widthPixels", "I"));
                *height = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metrics_class, "heightPixels", "I"));
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        *width = 0;
        *height = 0;
    }
}

/* 1 for landscape, 2 for portrait; landscape when the display is unknown. */
static int orientation_mode(int width, int height) {
    return (width > 0 && height > width) ? 2 : 1;
}

JNIEXPORT jboolean JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_initCocosEngine(JNIEnv *env, jclass clazz, jstring config) {
    keep_string(env, config, &g_config);
    engine_log("initCocosEngine %s", text(g_config));
    g_engine_inited = 1;
    if (g_view_ready) engine_init_finish(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_setUserInfo(JNIEnv *env, jclass clazz, jstring user, jint user_id) {
    keep_string(env, user, &g_user_info);
    g_user_id = user_id;
    engine_log("setUserInfo %s %d", text(g_user_info), g_user_id);
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_setGameId(JNIEnv *env, jclass clazz, jint game_id) {
    g_game_id = game_id;
    engine_log("setGameId %d", g_game_id);
}

JNIEXPORT jintArray JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_getViewPortRect(JNIEnv *env, jclass clazz) {
    int width, height;
    display_size(env, &width, &height);
    int mode = orientation_mode(width, height);
    int design_w = mode == 1 ? 1280 : 720;
    int design_h = mode == 1 ? 720 : 1280;
    if (width <= 0 || height <= 0) {
        width = design_w;
        height = design_h;
    }
    /* The largest rect of the design's aspect that fits, centred. */
    int view_w = width;
    int view_h = (int) ((long) width * design_h / design_w);
    if (view_h > height) {
        view_h = height;
        view_w = (int) ((long) height * design_w / design_h);
    }
    jint rect[4] = {(width - view_w) / 2, (height - view_h) / 2, view_w, view_h};
    jintArray result = (*env)->NewIntArray(env, 4);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 4, rect);
    return result;
}

JNIEXPORT jint JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_getOrientationMode(JNIEnv *env, jclass clazz) {
    int width, height;
    display_size(env, &width, &height);
    return orientation_mode(width, height);
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_SDK2CppCommendApi(JNIEnv *env, jclass clazz, jstring data,
                                                     jstring path, jstring name) {
    size_t len = strlen("SDK2CppCommendApi");
    char *line = strdup("SDK2CppCommendApi");
    jstring parts[3] = {data, path, name};
    for (int k = 0; k < 3; k++) {
        line = realloc(line, len + 2);
        line[len++] = ' ';
        line[len] = 0;
        append_one_line(env, parts[k], &line, &len);
    }
    emit(line);
    free(line);
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_closeCocosEngine(JNIEnv *env, jclass clazz) {
    engine_log("closeCocosEngine, game %d", g_game_id);
    g_engine_inited = 0;
    g_view_ready = 0;
    jstring cmd = (*env)->NewStringUTF(env, "closeCocosEngineFinish");
    jstring empty = (*env)->NewStringUTF(env, "");
    if (cmd != NULL && empty != NULL) {
        call_static_void(env, "com/netease/avg/sdk/AvgSdkUtils", "cpp2SDKWithCmdHandler",
                         "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", cmd, empty, empty);
    }
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_setCocosEngineLogPrint(JNIEnv *env, jclass clazz, jboolean can_print) {
    g_log_print = can_print ? 1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_setupCocosEnginePath(JNIEnv *env, jclass clazz, jstring path) {
    keep_string(env, path, &g_engine_paths);
    engine_log("setupCocosEnginePath %s", text(g_engine_paths));
    g_view_ready = 1;
    if (g_engine_inited) engine_init_finish(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_makeCrash(JNIEnv *env, jclass clazz) {
    /* The engine crashes on purpose; here the crash is a RuntimeException thrown into Java, which
     * the app's crash handler records, instead of a signal that would end the whole VM. */
    jclass error = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (error != NULL) (*env)->ThrowNew(env, error, "makeCrash: crash asked of the engine");
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_AVGNativeApi_setCocosEngineResPath(JNIEnv *env, jclass clazz, jstring path) {
    keep_string(env, path, &g_res_path);
    engine_log("setCocosEngineResPath %s", text(g_res_path));
}
