/*
 * lorrevio_android: the JNI side of LorrevioNative. A session is one open camera: a reader thread
 * takes its raw event words, decodes them into the frame being accumulated, counts them for the
 * statistics and, while recording, writes them to the recording file as received.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "lorrevio_camera.h"

#define MAX_SESSIONS 8
#define READ_WORDS 16384
#define COLOR_BACKGROUND ((jint) 0xFF0F172A)
#define COLOR_ON ((jint) 0xFFF8FAFC)
#define COLOR_OFF ((jint) 0xFF3B82F6)

enum {
    LR_OK = 0,
    LR_ERR_DEVICE = 1,
    LR_ERR_THREAD = 2,
    LR_ERR_NOT_STREAMING = 3,
    LR_ERR_ALREADY_RECORDING = 4,
    LR_ERR_FILE = 5,
    LR_ERR_NOT_RECORDING = 6,
    LR_ERR_NO_SESSION = 8
};

enum { PIXEL_NONE = 0, PIXEL_ON = 1, PIXEL_OFF = 2 };

typedef struct {
    jlong handle;
    lcam_device *dev;
    pthread_mutex_t lock;
    pthread_t reader;
    int streaming;
    FILE *record;
    unsigned char frame[LCAM_WIDTH * LCAM_HEIGHT];
    long pending_events;
    uint64_t time_high;
    uint64_t last_event_us;
    int64_t window_start_ns;
    long window_events;
    long window_bytes;
    long events_per_second;
    long bytes_per_second;
    int have_rate;
    long dropped_blocks;
    int last_error;
    char last_message[160];
} session;

static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;
static session *sessions[MAX_SESSIONS];
static jlong next_handle = 1;

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000 + ts.tv_nsec;
}

static session *find_session(jlong handle) {
    session *found = NULL;
    pthread_mutex_lock(&sessions_lock);
    for (int i = 0; i < MAX_SESSIONS && handle != 0; i++) {
        if (sessions[i] != NULL && sessions[i]->handle == handle) {
            found = sessions[i];
        }
    }
    pthread_mutex_unlock(&sessions_lock);
    return found;
}

/* Keeps code and message as the session's last error and answers the code. Lock held. */
static int fail(session *s, int code, const char *message) {
    s->last_error = code;
    snprintf(s->last_message, sizeof(s->last_message), "%s", message);
    return code;
}

/* Decodes one block of raw words into the frame. Answers the event count, -1 for a bad word. */
static long decode_block(session *s, const uint32_t *words, int count) {
    long events = 0;
    for (int i = 0; i < count; i++) {
        uint32_t type = words[i] >> 28;
        if (type == LCAM_EVT_TIME_HIGH) {
            s->time_high = words[i] & 0x0FFFFFFF;
            continue;
        }
        int x = (int) (words[i] >> 18 & 0x3FF);
        int y = (int) (words[i] >> 9 & 0x1FF);
        if ((type != LCAM_EVT_ON && type != LCAM_EVT_OFF) || x >= LCAM_WIDTH || y >= LCAM_HEIGHT) {
            return -1;
        }
        s->last_event_us = s->time_high << LCAM_TIME_LOW_BITS | (words[i] & ((1u << LCAM_TIME_LOW_BITS) - 1));
        s->frame[y * LCAM_WIDTH + x] = type == LCAM_EVT_ON ? PIXEL_ON : PIXEL_OFF;
        events++;
    }
    return events;
}

static void *reader_main(void *arg) {
    session *s = arg;
    uint32_t *words = malloc(READ_WORDS * sizeof(uint32_t));
    for (;;) {
        pthread_mutex_lock(&s->lock);
        int running = s->streaming;
        pthread_mutex_unlock(&s->lock);
        if (!running || words == NULL) {
            break;
        }
        int count = lcam_read(s->dev, words, READ_WORDS);
        if (count <= 0) {
            continue;
        }
        pthread_mutex_lock(&s->lock);
        long events = decode_block(s, words, count);
        if (events < 0) {
            s->dropped_blocks++;
        } else {
            s->pending_events += events;
            s->window_events += events;
        }
        s->window_bytes += (long) count * 4;
        if (s->record != NULL) {
            fwrite(words, sizeof(uint32_t), (size_t) count, s->record);
        }
        int64_t elapsed = now_ns() - s->window_start_ns;
        if (elapsed >= 1000000000) {
            s->events_per_second = (long) (s->window_events * 1000000000LL / elapsed);
            s->bytes_per_second = (long) (s->window_bytes * 1000000000LL / elapsed);
            s->have_rate = 1;
            s->window_events = 0;
            s->window_bytes = 0;
            s->window_start_ns += elapsed;
        }
        pthread_mutex_unlock(&s->lock);
    }
    free(words);
    return NULL;
}

static void stop_stream(session *s) {
    pthread_mutex_lock(&s->lock);
    int was_streaming = s->streaming;
    s->streaming = 0;
    pthread_mutex_unlock(&s->lock);
    if (!was_streaming) {
        return;
    }
    lcam_stop(s->dev);
    pthread_join(s->reader, NULL);
    pthread_mutex_lock(&s->lock);
    if (s->record != NULL) {
        fclose(s->record);
        s->record = NULL;
    }
    s->events_per_second = 0;
    s->bytes_per_second = 0;
    s->have_rate = 0;
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jboolean JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeInitialize(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeOpenCamera(
        JNIEnv *env, jclass cls, jstring device_name, jint fd, jint vid, jint pid) {
    lcam_device *dev = lcam_open(fd, vid, pid);
    if (dev == NULL) {
        return 0;
    }
    session *s = calloc(1, sizeof(*s));
    if (s == NULL) {
        lcam_close(dev);
        return 0;
    }
    s->dev = dev;
    pthread_mutex_init(&s->lock, NULL);
    pthread_mutex_lock(&sessions_lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] == NULL) {
            s->handle = next_handle++;
            sessions[i] = s;
            break;
        }
    }
    pthread_mutex_unlock(&sessions_lock);
    jlong handle = s->handle;
    if (handle == 0) {
        pthread_mutex_destroy(&s->lock);
        free(s);
        lcam_close(dev);
    }
    return handle;
}

JNIEXPORT void JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeCloseCamera(JNIEnv *env, jclass cls, jlong handle) {
    session *s = find_session(handle);
    if (s == NULL) {
        return;
    }
    stop_stream(s);
    pthread_mutex_lock(&sessions_lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] == s) {
            sessions[i] = NULL;
        }
    }
    pthread_mutex_unlock(&sessions_lock);
    lcam_close(s->dev);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jint JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeStartStream(JNIEnv *env, jclass cls, jlong handle) {
    session *s = find_session(handle);
    if (s == NULL) {
        return LR_ERR_NO_SESSION;
    }
    pthread_mutex_lock(&s->lock);
    int code = LR_OK;
    if (!s->streaming) {
        if (lcam_start(s->dev) != 0) {
            code = fail(s, LR_ERR_DEVICE, "camera refused to start streaming");
        } else {
            memset(s->frame, PIXEL_NONE, sizeof(s->frame));
            s->pending_events = 0;
            s->window_start_ns = now_ns();
            s->window_events = 0;
            s->window_bytes = 0;
            s->streaming = 1;
            if (pthread_create(&s->reader, NULL, reader_main, s) != 0) {
                s->streaming = 0;
                lcam_stop(s->dev);
                code = fail(s, LR_ERR_THREAD, "cannot start the reader thread");
            }
        }
    }
    pthread_mutex_unlock(&s->lock);
    return code;
}

JNIEXPORT jint JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeStopStream(JNIEnv *env, jclass cls, jlong handle) {
    session *s = find_session(handle);
    if (s == NULL) {
        return LR_ERR_NO_SESSION;
    }
    stop_stream(s);
    return LR_OK;
}

JNIEXPORT jboolean JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeRenderLatestFrame(
        JNIEnv *env, jclass cls, jlong handle, jobject bitmap) {
    session *s = find_session(handle);
    if (s == NULL || bitmap == NULL) {
        return JNI_FALSE;
    }
    jclass bitmap_class = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I"));
    if (width > LCAM_WIDTH) width = LCAM_WIDTH;
    if (height > LCAM_HEIGHT) height = LCAM_HEIGHT;
    if (width <= 0 || height <= 0) {
        return JNI_FALSE;
    }
    jint *pixels = malloc((size_t) width * height * sizeof(jint));
    if (pixels == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&s->lock);
    int has_events = s->pending_events > 0;
    if (has_events) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                unsigned char p = s->frame[y * LCAM_WIDTH + x];
                pixels[y * width + x] = p == PIXEL_ON ? COLOR_ON : (p == PIXEL_OFF ? COLOR_OFF : COLOR_BACKGROUND);
            }
        }
        memset(s->frame, PIXEL_NONE, sizeof(s->frame));
        s->pending_events = 0;
    }
    pthread_mutex_unlock(&s->lock);
    if (has_events) {
        jintArray array = (*env)->NewIntArray(env, width * height);
        (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
        jmethodID set_pixels = (*env)->GetMethodID(env, bitmap_class, "setPixels", "([IIIIIII)V");
        (*env)->CallVoidMethod(env, bitmap, set_pixels, array, 0, width, 0, 0, width, height);
        (*env)->DeleteLocalRef(env, array);
    }
    free(pixels);
    return has_events && !(*env)->ExceptionCheck(env) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeStartRecording(
        JNIEnv *env, jclass cls, jlong handle, jstring path) {
    session *s = find_session(handle);
    if (s == NULL) {
        return LR_ERR_NO_SESSION;
    }
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&s->lock);
    int code = LR_OK;
    if (!s->streaming) {
        code = fail(s, LR_ERR_NOT_STREAMING, "recording needs a running stream");
    } else if (s->record != NULL) {
        code = fail(s, LR_ERR_ALREADY_RECORDING, "already recording");
    } else if ((s->record = fopen(file_path, "wb")) == NULL) {
        char message[160];
        snprintf(message, sizeof(message), "cannot create %s", file_path);
        code = fail(s, LR_ERR_FILE, message);
    }
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    return code;
}

JNIEXPORT jint JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeStopRecording(JNIEnv *env, jclass cls, jlong handle) {
    session *s = find_session(handle);
    if (s == NULL) {
        return LR_ERR_NO_SESSION;
    }
    pthread_mutex_lock(&s->lock);
    int code = LR_OK;
    if (s->record == NULL) {
        code = fail(s, LR_ERR_NOT_RECORDING, "not recording");
    } else {
        fclose(s->record);
        s->record = NULL;
    }
    pthread_mutex_unlock(&s->lock);
    return code;
}

JNIEXPORT jobject JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeGetStatistics(JNIEnv *env, jclass cls, jlong handle) {
    jclass stats_class = (*env)->FindClass(env, "com/lorrevio/android/nativebridge/NativeStatistics");
    jmethodID init = (*env)->GetMethodID(env, stats_class, "<init>", "(ZZZIIJJJILjava/lang/String;)V");
    session *s = find_session(handle);
    if (s == NULL) {
        return (*env)->NewObject(env, stats_class, init, JNI_FALSE, JNI_FALSE, JNI_FALSE, 0, 0,
                (jlong) 0, (jlong) 0, (jlong) 0, LR_ERR_NO_SESSION, (*env)->NewStringUTF(env, "no session"));
    }
    pthread_mutex_lock(&s->lock);
    long events_per_second = s->events_per_second;
    long bytes_per_second = s->bytes_per_second;
    int64_t elapsed = now_ns() - s->window_start_ns;
    if (s->streaming && !s->have_rate && elapsed > 0) {
        /* Before the first whole second the rate is that of the time so far. */
        events_per_second = (long) (s->window_events * 1000000000LL / elapsed);
        bytes_per_second = (long) (s->window_bytes * 1000000000LL / elapsed);
    }
    jboolean streaming = s->streaming ? JNI_TRUE : JNI_FALSE;
    jboolean recording = s->record != NULL ? JNI_TRUE : JNI_FALSE;
    jlong dropped = s->dropped_blocks;
    jint last_error = s->last_error;
    char message[sizeof(s->last_message)];
    memcpy(message, s->last_message, sizeof(message));
    pthread_mutex_unlock(&s->lock);
    return (*env)->NewObject(env, stats_class, init, JNI_TRUE, streaming, recording,
            LCAM_WIDTH, LCAM_HEIGHT, (jlong) events_per_second, (jlong) bytes_per_second,
            dropped, last_error, (*env)->NewStringUTF(env, message));
}

JNIEXPORT jboolean JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeSetParam(
        JNIEnv *env, jclass cls, jlong handle, jstring category, jstring name, jobject value) {
    session *s = find_session(handle);
    if (s == NULL || value == NULL) {
        return JNI_FALSE;
    }
    jclass value_class = (*env)->GetObjectClass(env, value);
    lcam_param param;
    memset(&param, 0, sizeof(param));
    param.type = (*env)->GetIntField(env, value, (*env)->GetFieldID(env, value_class, "type", "I"));
    param.int_value = (*env)->GetIntField(env, value, (*env)->GetFieldID(env, value_class, "intValue", "I"));
    param.float_value = (*env)->GetFloatField(env, value, (*env)->GetFieldID(env, value_class, "floatValue", "F"));
    param.bool_value = (*env)->GetBooleanField(env, value, (*env)->GetFieldID(env, value_class, "boolValue", "Z"));
    jstring text = (*env)->GetObjectField(env, value,
            (*env)->GetFieldID(env, value_class, "stringValue", "Ljava/lang/String;"));
    if (text != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(param.string_value, sizeof(param.string_value), "%s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    const char *category_chars = (*env)->GetStringUTFChars(env, category, NULL);
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    int code = lcam_set_param(s->dev, category_chars, name_chars, &param);
    (*env)->ReleaseStringUTFChars(env, category, category_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    return code == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeGetParam(
        JNIEnv *env, jclass cls, jlong handle, jstring category, jstring name) {
    session *s = find_session(handle);
    if (s == NULL) {
        return NULL;
    }
    lcam_param param;
    const char *category_chars = (*env)->GetStringUTFChars(env, category, NULL);
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    int code = lcam_get_param(s->dev, category_chars, name_chars, &param);
    (*env)->ReleaseStringUTFChars(env, category, category_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    if (code != 0) {
        return NULL;
    }
    jclass value_class = (*env)->FindClass(env, "com/lorrevio/android/nativebridge/NativeParamValue");
    jmethodID init = (*env)->GetMethodID(env, value_class, "<init>", "(IIFZLjava/lang/String;)V");
    return (*env)->NewObject(env, value_class, init, param.type, param.int_value, param.float_value,
            param.bool_value ? JNI_TRUE : JNI_FALSE, (*env)->NewStringUTF(env, param.string_value));
}

JNIEXPORT jobjectArray JNICALL
Java_com_lorrevio_android_nativebridge_LorrevioNative_nativeListDevices(JNIEnv *env, jclass cls) {
    jclass info_class = (*env)->FindClass(env, "com/lorrevio/android/nativebridge/NativeCameraInfo");
    jmethodID init = (*env)->GetMethodID(env, info_class, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;)V");
    lcam_identity ids[MAX_SESSIONS];
    int count = 0;
    pthread_mutex_lock(&sessions_lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] != NULL) {
            lcam_identify(sessions[i]->dev, &ids[count++]);
        }
    }
    pthread_mutex_unlock(&sessions_lock);
    jobjectArray result = (*env)->NewObjectArray(env, count, info_class, NULL);
    for (int i = 0; i < count; i++) {
        jobject info = (*env)->NewObject(env, info_class, init,
                (*env)->NewStringUTF(env, ids[i].serial), (*env)->NewStringUTF(env, ids[i].product),
                (*env)->NewStringUTF(env, ids[i].manufacturer), ids[i].vid, ids[i].pid,
                (*env)->NewStringUTF(env, ids[i].firmware));
        (*env)->SetObjectArrayElement(env, result, i, info);
    }
    return result;
}
