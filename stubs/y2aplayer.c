/*
 * Stand-in for the native renderer y2aplayer (liby2aplayer.so). It is not the real renderer and
 * draws nothing: it gives the JNI functions that Y2APlayer and Y2ALog call, so that the library
 * runs on a host without the renderer.
 *
 * An animation file here is a text file whose first line is "width height fps frames", for
 * example "640 480 25 50". Playback moves on by `speed` frames a render; after `frames` frames one
 * loop is done, and after loopCount loops (0 or less: until stopped) it is over. The other calls
 * only log what they receive, through Y2ALog.yylog, at or above the level that nativeSetLevel set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG_DEBUG 3 /* android.util.Log.DEBUG */
#define LOG_INFO 4  /* android.util.Log.INFO */

static const char *TAG = "y2aplayer";
static volatile int g_level = LOG_DEBUG;

typedef struct {
    int width, height, fps, frames;
    float speed, position;
    int loop_count, loops_done;
    int playing, paused, stopped;
} Anim;

static void y2a_log(JNIEnv *env, int level, const char *format, ...) {
    char message[1024];
    va_list args;
    jclass log_class;
    jmethodID yylog;
    jobject tag, text;

    if (level < g_level) return;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    log_class = (*env)->FindClass(env, "com/yy/y2aplayerandroid/Y2ALog");
    if (log_class == NULL) return;
    yylog = (*env)->GetStaticMethodID(env, log_class, "yylog",
                                      "(ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V");
    if (yylog != NULL) {
        tag = (*env)->NewDirectByteBuffer(env, (void *)TAG, (jlong)strlen(TAG));
        text = (*env)->NewDirectByteBuffer(env, message, (jlong)strlen(message));
        (*env)->CallStaticVoidMethod(env, log_class, yylog, (jint)level, tag, text);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, log_class);
}

/* Logs at DEBUG a call that takes one string, such as a sprite key. */
static void log_string_call(JNIEnv *env, const char *what, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    y2a_log(env, LOG_DEBUG, "%s %s", what, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2ALog_nativeSetLevel(JNIEnv *env, jclass cls, jint level) {
    g_level = level;
}

JNIEXPORT jlong JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeLoad(JNIEnv *env, jclass cls, jstring filename, jlong id) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "r");
    Anim anim = {0};
    Anim *result = NULL;

    if (file != NULL) {
        if (fscanf(file, "%d %d %d %d", &anim.width, &anim.height, &anim.fps, &anim.frames) == 4
            && anim.width > 0 && anim.height > 0 && anim.fps > 0 && anim.frames > 0) {
            result = malloc(sizeof anim);
            *result = anim;
        }
        fclose(file);
    }
    if (result != NULL) {
        y2a_log(env, LOG_INFO, "load %s: %dx%d, %d fps, %d frames", path, anim.width, anim.height,
                anim.fps, anim.frames);
    } else {
        y2a_log(env, LOG_INFO, "load %s: missing or not an animation file", path);
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return (jlong)(intptr_t)result;
}

JNIEXPORT jint JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativePlay(JNIEnv *env, jclass cls, jfloat speed, jint loopCount, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    y2a_log(env, LOG_DEBUG, "play speed %g, loops %d", speed, loopCount);
    if (anim == NULL) return -1;
    anim->speed = speed;
    anim->position = 0;
    anim->loop_count = loopCount;
    anim->loops_done = 0;
    anim->playing = 1;
    anim->paused = 0;
    anim->stopped = 0;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativePause(JNIEnv *env, jclass cls, jboolean pause, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    y2a_log(env, LOG_DEBUG, "pause %d", pause);
    if (anim != NULL) anim->paused = pause;
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeResize(JNIEnv *env, jclass cls, jint width, jint height, jlong id) {
    y2a_log(env, LOG_DEBUG, "resize %dx%d", width, height);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeRender(JNIEnv *env, jclass cls, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    if (anim == NULL || !anim->playing || anim->paused) return;
    anim->position += anim->speed;
    while (anim->playing && anim->position >= anim->frames) {
        anim->position -= anim->frames;
        anim->loops_done++;
        if (anim->loop_count > 0 && anim->loops_done >= anim->loop_count) {
            anim->playing = 0;
            anim->stopped = 1;
        }
    }
}

JNIEXPORT jint JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeGetFPS(JNIEnv *env, jclass cls, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    return anim == NULL ? 0 : anim->fps;
}

JNIEXPORT jboolean JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeIsStopped(JNIEnv *env, jclass cls, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    return anim == NULL || anim->stopped;
}

JNIEXPORT jlong JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeGetSize(JNIEnv *env, jclass cls, jlong id) {
    Anim *anim = (Anim *)(intptr_t)id;
    if (anim == NULL) return 0;
    return ((jlong)anim->width << 32) | (jlong)(uint32_t)anim->height;
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeSetImageForSprite(JNIEnv *env, jclass cls, jstring key, jstring path,
                                                                jlong id) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    const char *key_chars = (*env)->GetStringUTFChars(env, key, NULL);
    y2a_log(env, LOG_DEBUG, "image sprite %s: %s", key_chars, chars);
    (*env)->ReleaseStringUTFChars(env, key, key_chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeClearImageForSprite(JNIEnv *env, jclass cls, jstring key, jlong id) {
    log_string_call(env, "clear image sprite", key);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeSetTextForSprite(JNIEnv *env, jclass cls, jstring key, jstring ttf,
                                                               jstring text, jint fontSize, jfloat red, jfloat green,
                                                               jfloat blue, jfloat alpha, jlong id) {
    const char *key_chars = (*env)->GetStringUTFChars(env, key, NULL);
    const char *ttf_chars = (*env)->GetStringUTFChars(env, ttf, NULL);
    const char *text_chars = (*env)->GetStringUTFChars(env, text, NULL);
    y2a_log(env, LOG_DEBUG, "text sprite %s: \"%s\", font %s, size %d, colour %g %g %g %g",
            key_chars, text_chars, ttf_chars, fontSize, red, green, blue, alpha);
    (*env)->ReleaseStringUTFChars(env, key, key_chars);
    (*env)->ReleaseStringUTFChars(env, ttf, ttf_chars);
    (*env)->ReleaseStringUTFChars(env, text, text_chars);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeClearTextForSprite(JNIEnv *env, jclass cls, jstring key, jlong id) {
    log_string_call(env, "clear text sprite", key);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeSetFLipX(JNIEnv *env, jclass cls, jboolean flip, jlong id) {
    y2a_log(env, LOG_DEBUG, "flip x %d", flip);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeSetFLipY(JNIEnv *env, jclass cls, jboolean flip, jlong id) {
    y2a_log(env, LOG_DEBUG, "flip y %d", flip);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeSetOffset(JNIEnv *env, jclass cls, jfloat x, jfloat y, jlong id) {
    y2a_log(env, LOG_DEBUG, "offset %g %g", x, y);
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeResourceRecycle(JNIEnv *env, jclass cls) {
    y2a_log(env, LOG_DEBUG, "resource recycle");
}

JNIEXPORT void JNICALL
Java_com_yy_y2aplayerandroid_Y2APlayer_nativeDestroy(JNIEnv *env, jclass cls, jlong id) {
    y2a_log(env, LOG_DEBUG, "destroy");
    free((Anim *)(intptr_t)id);
}
