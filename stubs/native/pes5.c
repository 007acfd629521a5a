/* Stand-in for the native game engine: keeps the touch pad layout and the settings, and logs what the game receives. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define UNITS 16
#define SETTINGS 16
#define Z(v) ((v) + 0.0f)  /* logs -0 as 0 */

/* x, y as fractions of a landscape screen, and scale, per unit in TouchControls' order:
   STICK, A, B, X, Y, D-PAD, START, BACK, LT, RT, L3, R3, SETTINGS, WHITE, BLACK, RIGHT STICK */
static const float defaults[UNITS * 3] = {
    0.12f, 0.72f, 1, 0.86f, 0.80f, 1, 0.93f, 0.64f, 1, 0.79f, 0.64f, 1,
    0.86f, 0.48f, 1, 0.33f, 0.82f, 1, 0.55f, 0.90f, 1, 0.45f, 0.90f, 1,
    0.06f, 0.22f, 1, 0.94f, 0.22f, 1, 0.22f, 0.42f, 1, 0.72f, 0.42f, 1,
    0.96f, 0.07f, 1, 0.66f, 0.90f, 1, 0.73f, 0.90f, 1, 0.64f, 0.66f, 1,
};
static float layout[UNITS * 3];
/* [9] opacity, [12] sensitivity in percent, [13] camera mode */
static int settings[SETTINGS] = {[9] = 100, [12] = 300, [13] = 0};

static void logi(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PES5"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    memcpy(layout, defaults, sizeof layout);
    return JNI_VERSION_1_6;
}

JNIEXPORT jfloatArray JNICALL Java_com_dalbenex_pes5_TouchControls_nativeControls(JNIEnv *env, jclass c) {
    jfloatArray a = (*env)->NewFloatArray(env, UNITS * 3);
    (*env)->SetFloatArrayRegion(env, a, 0, UNITS * 3, layout);
    return a;
}

JNIEXPORT void JNICALL Java_com_dalbenex_pes5_TouchControls_nativeControlSet(JNIEnv *env, jclass c, jint u,
        jfloat x, jfloat y, jfloat scale, jboolean save) {
    char msg[96];
    if (u < 0 || u >= UNITS) return;
    layout[u * 3] = x;
    layout[u * 3 + 1] = y;
    layout[u * 3 + 2] = scale;
    snprintf(msg, sizeof msg, "control %d %.3f %.3f %.2f%s", u, x, y, scale, save ? " saved" : "");
    logi(env, msg);
}

JNIEXPORT void JNICALL Java_com_dalbenex_pes5_TouchControls_nativeControlsReset(JNIEnv *env, jclass c) {
    memcpy(layout, defaults, sizeof layout);
    logi(env, "controls reset");
}

JNIEXPORT void JNICALL Java_com_dalbenex_pes5_TouchControls_nativeTouchPad(JNIEnv *env, jclass c, jint buttons,
        jint analog, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    char msg[96];
    snprintf(msg, sizeof msg, "pad %d %d %.2f %.2f %.2f %.2f", buttons, analog, Z(lx), Z(ly), Z(rx), Z(ry));
    logi(env, msg);
}

JNIEXPORT void JNICALL Java_com_dalbenex_pes5_TouchControls_nativeTouchSwipe(JNIEnv *env, jclass c, jfloat dx,
        jfloat dy) {
    char msg[64];
    snprintf(msg, sizeof msg, "swipe %.2f %.2f", Z(dx), Z(dy));
    logi(env, msg);
}

JNIEXPORT jintArray JNICALL Java_com_dalbenex_pes5_PES5Activity_nativeSettings(JNIEnv *env, jclass c) {
    jintArray a = (*env)->NewIntArray(env, SETTINGS);
    (*env)->SetIntArrayRegion(env, a, 0, SETTINGS, settings);
    return a;
}

JNIEXPORT void JNICALL Java_com_dalbenex_pes5_PES5Activity_nativeSettingSet(JNIEnv *env, jclass c, jint i,
        jint value) {
    char msg[48];
    if (i < 0 || i >= SETTINGS) return;
    settings[i] = value;
    snprintf(msg, sizeof msg, "setting %d = %d", i, value);
    logi(env, msg);
}
