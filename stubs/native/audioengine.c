/*
 * Replacement for the product's native audio library (libaudioengine), which can't be had here.
 * It binds the natives of com.smart.audio.Apm, com.cloud.audio.Apm, com.smart.audio.Jitter and
 * com.norletix.audio.base.OpenslEs, and hands the real work on to Debian's libraries: AMR-NB
 * (opencore-amrnb, storage format: a TOC byte a frame), AMR-WB (vo-amrwbenc, opencore-amrwb),
 * Opus (libopus; the frames of one call go out as one repacketized packet), and the resampler,
 * jitter buffer, echo canceller and preprocessor (AGC, noise suppression, VAD) of libspeexdsp.
 *
 * OpenSL ES is the device, and this is a plain stand-in for it: playback, once started, takes a
 * 20 ms frame every 20 ms (what putplaydata queued, or else what it pulls through the Java side:
 * Apm.process_opensles_getPlayData or OpenslEs.getPlayData) and drops it; capture makes a 20 ms
 * frame of silence every 20 ms, for getrecorddata to poll, and pushes it through
 * Apm.process_opensles_callback_recorddata where the class has it. Stopping never waits for a
 * device thread: the thread frees its own state when it sees the stop. bw_run, which no served
 * package does, copies its input.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrwb/dec_if.h>
#include <vo-amrwbenc/enc_if.h>
#include <opus/opus.h>
#include <speex/speex_echo.h>
#include <speex/speex_jitter.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

#define CHUNK 160          /* samples of one processing chunk, as AudioCodecImpl cuts them */
#define FAR_FRAMES 32      /* far-end chunks kept for the echo canceller */
#define REC_FRAMES 50      /* captured frames kept for polling */

static JavaVM *vm;
static jclass smartApmClass;            /* has the static play pull and record push */
static jmethodID getPlayDataStatic;     /* int process_opensles_getPlayData(short[]) */
static jmethodID recordDataStatic;      /* void process_opensles_callback_recorddata(int, short[]) */
static jmethodID getPlayDataInstance;   /* short[] OpenslEs.getPlayData() */

enum { PULL_NONE, PULL_STATIC, PULL_INSTANCE };

/* ---------------------------------------------------------------- the OpenSL ES stand-in */

typedef struct Device {
    pthread_mutex_t lock;
    volatile int running;
    int record;       /* 1 capture, 0 playback */
    int frame;        /* samples in 20 ms */
    int pull;         /* how playback pulls from Java */
    jobject target;   /* global ref to the OpenslEs that playback pulls from */
    short *queue;     /* playback: queued samples; capture: REC_FRAMES frames */
    int cap, len;
} Device;

static void sleep_until(struct timespec *next, long ms) {
    next->tv_nsec += ms * 1000000L;
    while (next->tv_nsec >= 1000000000L) {
        next->tv_nsec -= 1000000000L;
        next->tv_sec++;
    }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, next, NULL);
}

/* Appends up to n samples to a playback queue; what doesn't fit is dropped. */
static void queue_put(Device *d, const short *data, int n) {
    if (n > d->cap - d->len) {
        n = d->cap - d->len;
    }
    if (n > 0) {
        memcpy(d->queue + d->len, data, n * sizeof(short));
        d->len += n;
    }
}

/* Pulls one chunk from the Java side into the queue. */
static void pull_from_java(JNIEnv *env, Device *d, jshortArray buffer) {
    if (d->pull == PULL_STATIC) {
        jint n = (*env)->CallStaticIntMethod(env, smartApmClass, getPlayDataStatic, buffer);
        if (!(*env)->ExceptionCheck(env) && n > 0) {
            short *tmp = malloc(n * sizeof(short));
            (*env)->GetShortArrayRegion(env, buffer, 0, n, tmp);
            pthread_mutex_lock(&d->lock);
            queue_put(d, tmp, n);
            pthread_mutex_unlock(&d->lock);
            free(tmp);
        }
    } else if (d->pull == PULL_INSTANCE) {
        jshortArray data = (*env)->CallObjectMethod(env, d->target, getPlayDataInstance);
        if (!(*env)->ExceptionCheck(env) && data != NULL) {
            jsize n = (*env)->GetArrayLength(env, data);
            jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
            pthread_mutex_lock(&d->lock);
            queue_put(d, samples, n);
            pthread_mutex_unlock(&d->lock);
            (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
            (*env)->DeleteLocalRef(env, data);
        }
    }
    (*env)->ExceptionClear(env);
}

static void *device_thread(void *arg) {
    Device *d = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jshortArray buffer = (*env)->NewShortArray(env, d->record ? d->frame : d->cap);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (d->running) {
        sleep_until(&next, 20);
        if (!d->running) {
            break;
        }
        if (d->record) {
            pthread_mutex_lock(&d->lock);
            if (d->len == REC_FRAMES) {
                memmove(d->queue, d->queue + d->frame, (REC_FRAMES - 1) * d->frame * sizeof(short));
                d->len--;
            }
            memset(d->queue + d->len * d->frame, 0, d->frame * sizeof(short));
            d->len++;
            pthread_mutex_unlock(&d->lock);
            if (recordDataStatic != NULL && d->pull == PULL_STATIC) {
                jshortArray frame = (*env)->NewShortArray(env, d->frame);
                (*env)->CallStaticVoidMethod(env, smartApmClass, recordDataStatic, d->frame, frame);
                (*env)->ExceptionClear(env);
                (*env)->DeleteLocalRef(env, frame);
            }
        } else {
            pthread_mutex_lock(&d->lock);
            int have = d->len;
            pthread_mutex_unlock(&d->lock);
            if (have < d->frame) {
                pull_from_java(env, d, buffer);
            }
            /* the frame plays: it leaves the queue */
            pthread_mutex_lock(&d->lock);
            int n = d->len < d->frame ? d->len : d->frame;
            memmove(d->queue, d->queue + n, (d->len - n) * sizeof(short));
            d->len -= n;
            pthread_mutex_unlock(&d->lock);
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    if (d->target != NULL) {
        (*env)->DeleteGlobalRef(env, d->target);
    }
    pthread_mutex_destroy(&d->lock);
    free(d->queue);
    free(d);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static Device *device_start(int record, int rate, int pull, jobject target) {
    Device *d = calloc(1, sizeof(Device));
    pthread_mutex_init(&d->lock, NULL);
    d->record = record;
    d->frame = rate / 50;
    d->pull = pull;
    d->target = target;
    d->cap = record ? REC_FRAMES * d->frame : rate * 2;
    d->queue = calloc(d->cap, sizeof(short));
    d->running = 1;
    pthread_t thread;
    if (pthread_create(&thread, NULL, device_thread, d) != 0) {
        free(d->queue);
        free(d);
        return NULL;
    }
    pthread_detach(thread);
    return d;
}

/* ---------------------------------------------------------------- the Apm state (objData) */

typedef struct {
    pthread_mutex_t lock;
    int rate;
    int aec, agc, denoise, vad;
    int echo_disabled, volume, mute;
    int analog_level;
    int last_vad;
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    short far[FAR_FRAMES][CHUNK];
    int far_len;
    int pull;
    Device *play, *rec;
} Apm;

static jfieldID objDataField(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "objData", "J");
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

static Apm *apm_of(JNIEnv *env, jobject thiz) {
    return (Apm *) (intptr_t) (*env)->GetLongField(env, thiz, objDataField(env, thiz));
}

static jint CreateApmInstance(JNIEnv *env, jobject thiz, jint sample_rate) {
    Apm *apm = calloc(1, sizeof(Apm));
    pthread_mutex_init(&apm->lock, NULL);
    apm->rate = sample_rate;
    apm->last_vad = 1;
    apm->volume = 100;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    apm->pull = (*env)->IsSameObject(env, cls, smartApmClass) ? PULL_STATIC : PULL_NONE;
    (*env)->DeleteLocalRef(env, cls);
    (*env)->SetLongField(env, thiz, objDataField(env, thiz), (jlong) (intptr_t) apm);
    return 1;
}

static jint InitApmInstancex(JNIEnv *env, jobject thiz, jint aec_enable, jint aecm_enable, jint vad_enable,
                             jint agc_enable, jint level, jint gain, jint delay) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return -1;
    }
    pthread_mutex_lock(&apm->lock);
    if (apm->echo != NULL) {
        speex_echo_state_destroy(apm->echo);
    }
    if (apm->pre != NULL) {
        speex_preprocess_state_destroy(apm->pre);
    }
    apm->aec = aec_enable || aecm_enable;
    apm->agc = agc_enable;
    apm->denoise = level > 0;
    apm->vad = vad_enable;
    apm->analog_level = gain;
    apm->echo = speex_echo_state_init(CHUNK, apm->rate / 10);
    speex_echo_ctl(apm->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &apm->rate);
    apm->pre = speex_preprocess_state_init(CHUNK, apm->rate);
    speex_preprocess_ctl(apm->pre, SPEEX_PREPROCESS_SET_DENOISE, &apm->denoise);
    speex_preprocess_ctl(apm->pre, SPEEX_PREPROCESS_SET_AGC, &apm->agc);
    speex_preprocess_ctl(apm->pre, SPEEX_PREPROCESS_SET_VAD, &apm->vad);
    if (apm->aec) {
        speex_preprocess_ctl(apm->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, apm->echo);
    }
    pthread_mutex_unlock(&apm->lock);
    return 0;
}

static void InitApmInstance(JNIEnv *env, jobject thiz, jint aec_enable, jint aecm_enable, jint vad_enable,
                            jint agc_enable, jint level, jint gain, jint delay) {
    InitApmInstancex(env, thiz, aec_enable, aecm_enable, vad_enable, agc_enable, level, gain, delay);
}

static void device_stop(Device **device) {
    if (*device != NULL) {
        (*device)->running = 0;
        *device = NULL;
    }
}

static void FreeApmInstance(JNIEnv *env, jobject thiz) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return;
    }
    (*env)->SetLongField(env, thiz, objDataField(env, thiz), 0);
    device_stop(&apm->play);
    device_stop(&apm->rec);
    if (apm->echo != NULL) {
        speex_echo_state_destroy(apm->echo);
    }
    if (apm->pre != NULL) {
        speex_preprocess_state_destroy(apm->pre);
    }
    pthread_mutex_destroy(&apm->lock);
    free(apm);
}

/* Echo cancellation against the oldest far-end chunk, then the preprocessor, on each whole chunk. */
static jint ProcessData(JNIEnv *env, jobject thiz, jshortArray near_end, jint offset, jint farEndOn, jint hasPcm) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL || apm->pre == NULL) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, near_end);
    jshort *near = (*env)->GetShortArrayElements(env, near_end, NULL);
    short out[CHUNK];
    pthread_mutex_lock(&apm->lock);
    for (int pos = 0; pos + CHUNK <= n; pos += CHUNK) {
        /* The oldest far-end chunk is taken for each near-end chunk, cancelled or not, so none goes stale. */
        if (apm->far_len > 0) {
            if (apm->aec && !apm->echo_disabled) {
                speex_echo_cancellation(apm->echo, near + pos, apm->far[0], out);
                memcpy(near + pos, out, sizeof(out));
            }
            memmove(apm->far[0], apm->far[1], (apm->far_len - 1) * sizeof(apm->far[0]));
            apm->far_len--;
        }
        apm->last_vad = speex_preprocess_run(apm->pre, near + pos);
    }
    pthread_mutex_unlock(&apm->lock);
    (*env)->ReleaseShortArrayElements(env, near_end, near, 0);
    return 0;
}

/* Keeps the far end's whole chunks for the echo canceller. */
static jint ProcessReverseData(JNIEnv *env, jobject thiz, jshortArray far_end) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, far_end);
    pthread_mutex_lock(&apm->lock);
    for (int pos = 0; pos + CHUNK <= n; pos += CHUNK) {
        if (apm->far_len == FAR_FRAMES) {
            memmove(apm->far[0], apm->far[1], (FAR_FRAMES - 1) * sizeof(apm->far[0]));
            apm->far_len--;
        }
        (*env)->GetShortArrayRegion(env, far_end, pos, CHUNK, apm->far[apm->far_len++]);
    }
    pthread_mutex_unlock(&apm->lock);
    return 0;
}

static jint ProcessReverseDataAt(JNIEnv *env, jobject thiz, jshortArray far_end, jint offset) {
    return ProcessReverseData(env, thiz, far_end);
}

static jint agc_set_analog_level(JNIEnv *env, jobject thiz, jint level) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return -1;
    }
    apm->analog_level = level;
    return 0;
}

static jint agc_analog_level(JNIEnv *env, jobject thiz) {
    Apm *apm = apm_of(env, thiz);
    return apm == NULL ? -1 : apm->analog_level;
}

static jint vad_active_voice(JNIEnv *env, jobject thiz) {
    Apm *apm = apm_of(env, thiz);
    return apm == NULL ? -1 : apm->last_vad;
}

/*
 * 1 when the block holds voice, 0 when not: a preprocessor of its own, with VAD on, first hears
 * a few blocks of silence as its noise floor, then the block.
 */
static jint vad_active_voice_run(JNIEnv *env, jobject thiz, jshortArray data, jint szhz) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (n <= 0) {
        return 0;
    }
    SpeexPreprocessState *pre = speex_preprocess_state_init(n, szhz);
    int on = 1;
    speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_VAD, &on);
    short *pcm = calloc(n, sizeof(short));
    for (int i = 0; i < 10; i++) {
        memset(pcm, 0, n * sizeof(short));
        speex_preprocess_run(pre, pcm);
    }
    (*env)->GetShortArrayRegion(env, data, 0, n, pcm);
    int voice = speex_preprocess_run(pre, pcm);
    free(pcm);
    speex_preprocess_state_destroy(pre);
    return voice;
}

/* ---------------------------------------------------------------- Opus */

typedef struct {
    OpusEncoder *enc;
    int rate, frame;
} OpusEnc;

static jlong opus_encode_create(JNIEnv *env, jobject thiz, jint sample_rate, jint channels) {
    int err;
    OpusEncoder *enc = opus_encoder_create(sample_rate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) {
        return -1;
    }
    OpusEnc *h = calloc(1, sizeof(OpusEnc));
    h->enc = enc;
    h->rate = sample_rate;
    h->frame = sample_rate / 50;
    return (jlong) (intptr_t) h;
}

static void opus_encode_init(JNIEnv *env, jobject thiz, jlong enc, jint bitrate, jint duration) {
    OpusEnc *h = (OpusEnc *) (intptr_t) enc;
    if (h == NULL || enc == -1) {
        return;
    }
    opus_encoder_ctl(h->enc, OPUS_SET_BITRATE(bitrate));
    if (duration == 10 || duration == 20 || duration == 40 || duration == 60) {
        h->frame = h->rate * duration / 1000;
    }
}

/* Each whole frame of the input, up to 120 ms, as one Opus packet; returns its bytes. */
static jint opus_encode_run(JNIEnv *env, jobject thiz, jlong enc, jshortArray input, jbyteArray output, jint length) {
    OpusEnc *h = (OpusEnc *) (intptr_t) enc;
    if (h == NULL || enc == -1) {
        return -1;
    }
    int frames = length / h->frame;
    if (frames * h->frame > h->rate * 120 / 1000) {
        frames = h->rate * 120 / 1000 / h->frame;
    }
    if (frames <= 0) {
        return 0;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, input, NULL);
    unsigned char *packets = malloc(frames * 1275);
    OpusRepacketizer *rp = opus_repacketizer_create();
    int result = 0;
    for (int i = 0; i < frames && result >= 0; i++) {
        int n = opus_encode(h->enc, pcm + i * h->frame, h->frame, packets + i * 1275, 1275);
        result = n < 0 ? n : opus_repacketizer_cat(rp, packets + i * 1275, n);
    }
    (*env)->ReleaseShortArrayElements(env, input, pcm, JNI_ABORT);
    if (result >= 0) {
        jsize cap = (*env)->GetArrayLength(env, output);
        unsigned char *out = malloc(cap);
        result = opus_repacketizer_out(rp, out, cap);
        if (result > 0) {
            (*env)->SetByteArrayRegion(env, output, 0, result, (jbyte *) out);
        }
        free(out);
    }
    opus_repacketizer_destroy(rp);
    free(packets);
    return result;
}

static void opus_encode_close(JNIEnv *env, jobject thiz, jlong enc) {
    OpusEnc *h = (OpusEnc *) (intptr_t) enc;
    if (h != NULL && enc != -1) {
        opus_encoder_destroy(h->enc);
        free(h);
    }
}

static jlong opus_decode_create(JNIEnv *env, jobject thiz, jint sample_rate) {
    int err;
    OpusDecoder *dec = opus_decoder_create(sample_rate, 1, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : -1;
}

/* The samples of all frames of one packet; a negative Opus error when it can't be decoded. */
static jint opus_decode_run(JNIEnv *env, jobject thiz, jlong dec, jbyteArray input, jshortArray output) {
    if (dec == 0 || dec == -1) {
        return -1;
    }
    jsize len = (*env)->GetArrayLength(env, input);
    jsize cap = (*env)->GetArrayLength(env, output);
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, output, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) dec, (unsigned char *) data, len, pcm, cap, 0);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, output, pcm, 0);
    return n;
}

static void opus_decode_close(JNIEnv *env, jobject thiz, jlong dec) {
    if (dec != 0 && dec != -1) {
        opus_decoder_destroy((OpusDecoder *) (intptr_t) dec);
    }
}

/* ---------------------------------------------------------------- AMR-NB and AMR-WB */

/* Speech bytes after the TOC byte, by frame type. */
static const int NB_BYTES[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
static const int WB_BYTES[16] = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

static jlong AmrEncoder_open(JNIEnv *env, jobject thiz, jint dtx) {
    void *state = Encoder_Interface_init(dtx);
    return state == NULL ? -1 : (jlong) (intptr_t) state;
}

/*
 * Encodes each whole frame of in (160 samples, or 320 at 16 kHz for AMR-WB) at mode that out has
 * room for; returns the bytes written.
 */
static jint amr_encode(JNIEnv *env, jlong handle, jshortArray in, jbyteArray out, jint mode, jint dtx, int wide) {
    if (handle == 0 || handle == -1 || mode < 0 || mode > (wide ? 8 : 7)) {
        return -1;
    }
    int frame = wide ? 320 : 160;
    int most = wide ? 61 : 32;
    jsize samples = (*env)->GetArrayLength(env, in);
    jsize cap = (*env)->GetArrayLength(env, out);
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    int written = 0;
    for (int pos = 0; pos + frame <= samples && written + most <= cap; pos += frame) {
        unsigned char *to = (unsigned char *) bytes + written;
        written += wide ? E_IF_encode((void *) (intptr_t) handle, mode, pcm + pos, to, dtx)
                        : Encoder_Interface_Encode((void *) (intptr_t) handle, (enum Mode) mode, pcm + pos, to, 0);
    }
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    return written;
}

static jint AmrEncoder_pcm2amr(JNIEnv *env, jobject thiz, jlong handle, jshortArray in, jbyteArray out, jint modeidx, jint imSelect) {
    return amr_encode(env, handle, in, out, modeidx, 0, 0);
}

static void AmrEncoder_close(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0 && handle != -1) {
        Encoder_Interface_exit((void *) (intptr_t) handle);
    }
}

static jlong AmrDecoder_open(JNIEnv *env, jobject thiz) {
    void *state = Decoder_Interface_init();
    return state == NULL ? -1 : (jlong) (intptr_t) state;
}

/*
 * Decodes each whole frame of in that out has room for; consumeAndOutBuf gets the bytes
 * consumed and the samples made. Returns the samples.
 */
static jint amr_decode(JNIEnv *env, jlong handle, jbyteArray in, jshortArray out, jintArray consumeAndOutBuf, int wide) {
    if (handle == 0 || handle == -1) {
        return -1;
    }
    const int *sizes = wide ? WB_BYTES : NB_BYTES;
    int frame = wide ? 320 : 160;
    jsize len = (*env)->GetArrayLength(env, in);
    jsize cap = (*env)->GetArrayLength(env, out);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    int pos = 0, samples = 0;
    while (pos < len && samples + frame <= cap) {
        int size = 1 + sizes[(bytes[pos] >> 3) & 0x0f];
        if (pos + size > len) {
            break;
        }
        if (wide) {
            D_IF_decode((void *) (intptr_t) handle, (unsigned char *) bytes + pos, pcm + samples, 0);
        } else {
            Decoder_Interface_Decode((void *) (intptr_t) handle, (unsigned char *) bytes + pos, pcm + samples, 0);
        }
        pos += size;
        samples += frame;
    }
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    if (consumeAndOutBuf != NULL && (*env)->GetArrayLength(env, consumeAndOutBuf) >= 2) {
        jint counts[2] = {pos, samples};
        (*env)->SetIntArrayRegion(env, consumeAndOutBuf, 0, 2, counts);
    }
    return samples;
}

static void AmrDecoder_amr2pcm(JNIEnv *env, jobject thiz, jlong handle, jbyteArray in, jshortArray out, jintArray counts) {
    amr_decode(env, handle, in, out, counts, 0);
}

static void AmrDecoder_close(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0 && handle != -1) {
        Decoder_Interface_exit((void *) (intptr_t) handle);
    }
}

static jlong AmrwbEncoder_open(JNIEnv *env, jobject thiz) {
    void *state = E_IF_init();
    return state == NULL ? -1 : (jlong) (intptr_t) state;
}

static jint AmrwbEncoder_pcm2amr(JNIEnv *env, jobject thiz, jlong handle, jshortArray in, jbyteArray out, jint modeidx, jint dtx) {
    return amr_encode(env, handle, in, out, modeidx, dtx, 1);
}

static void AmrwbEncoder_close(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0 && handle != -1) {
        E_IF_exit((void *) (intptr_t) handle);
    }
}

static jlong AmrwbDecoder_open(JNIEnv *env, jobject thiz) {
    void *state = D_IF_init();
    return state == NULL ? -1 : (jlong) (intptr_t) state;
}

static jint AmrwbDecoder_amr2pcm(JNIEnv *env, jobject thiz, jlong handle, jbyteArray in, jshortArray out, jintArray counts) {
    return amr_decode(env, handle, in, out, counts, 1);
}

static void AmrwbDecoder_close(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0 && handle != -1) {
        D_IF_exit((void *) (intptr_t) handle);
    }
}

/* ---------------------------------------------------------------- resampler and bw_run */

static jlong audio_resampler_init(JNIEnv *env, jobject thiz, jint in_rate, jint out_rate) {
    int err;
    SpeexResamplerState *st = speex_resampler_init(1, in_rate, out_rate, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
    return st == NULL ? -1 : (jlong) (intptr_t) st;
}

static void audio_resampler_close(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle != 0 && handle != -1) {
        speex_resampler_destroy((SpeexResamplerState *) (intptr_t) handle);
    }
}

/* Resamples in_len samples into out; returns the samples written. */
static jint audio_resampler_run(JNIEnv *env, jobject thiz, jlong handle, jshortArray in, jint in_len, jshortArray out) {
    if (handle == 0 || handle == -1) {
        return -1;
    }
    spx_uint32_t in_count = in_len;
    spx_uint32_t out_count = (*env)->GetArrayLength(env, out);
    jshort *src = (*env)->GetShortArrayElements(env, in, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
    speex_resampler_process_int((SpeexResamplerState *) (intptr_t) handle, 0, src, &in_count, dst, &out_count);
    (*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    return out_count;
}

static void bw_run(JNIEnv *env, jobject thiz, jshortArray in, jshortArray out, jint len) {
    jsize n = (*env)->GetArrayLength(env, out);
    if (len < n) {
        n = len;
    }
    jshort *src = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n, src);
    (*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
}

/* ---------------------------------------------------------------- jitter buffer */

typedef struct {
    jfieldID data, len, timestamp, span, sequence, user_data;
} PacketFields;

static void packet_fields(JNIEnv *env, jobject packet, PacketFields *f) {
    jclass cls = (*env)->GetObjectClass(env, packet);
    f->data = (*env)->GetFieldID(env, cls, "data", "[B");
    f->len = (*env)->GetFieldID(env, cls, "len", "I");
    f->timestamp = (*env)->GetFieldID(env, cls, "timestamp", "I");
    f->span = (*env)->GetFieldID(env, cls, "span", "I");
    f->sequence = (*env)->GetFieldID(env, cls, "sequence", "S");
    f->user_data = (*env)->GetFieldID(env, cls, "user_data", "I");
    (*env)->DeleteLocalRef(env, cls);
}

/* The Java packet's fields into p; p->data is a copy the caller frees. */
static void packet_in(JNIEnv *env, jobject packet, JitterBufferPacket *p, PacketFields *f) {
    jbyteArray data = (*env)->GetObjectField(env, packet, f->data);
    jsize cap = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    p->len = (*env)->GetIntField(env, packet, f->len);
    if (p->len > (spx_uint32_t) cap) {
        p->len = cap;
    }
    p->data = malloc(cap > 0 ? cap : 1);
    if (cap > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, cap, (jbyte *) p->data);
    }
    p->timestamp = (*env)->GetIntField(env, packet, f->timestamp);
    p->span = (*env)->GetIntField(env, packet, f->span);
    p->sequence = (*env)->GetShortField(env, packet, f->sequence);
    p->user_data = (*env)->GetIntField(env, packet, f->user_data);
}

static void packet_out(JNIEnv *env, jobject packet, JitterBufferPacket *p, PacketFields *f) {
    jbyteArray data = (*env)->GetObjectField(env, packet, f->data);
    if (data != NULL && p->len > 0) {
        (*env)->SetByteArrayRegion(env, data, 0, p->len, (jbyte *) p->data);
    }
    (*env)->SetIntField(env, packet, f->len, p->len);
    (*env)->SetIntField(env, packet, f->timestamp, p->timestamp);
    (*env)->SetIntField(env, packet, f->span, p->span);
    (*env)->SetShortField(env, packet, f->sequence, p->sequence);
    (*env)->SetIntField(env, packet, f->user_data, p->user_data);
}

static jlong audio_buffer_init(JNIEnv *env, jobject thiz, jint step_size) {
    JitterBuffer *jb = jitter_buffer_init(step_size);
    return jb == NULL ? -1 : (jlong) (intptr_t) jb;
}

static void audio_buffer_destroy(JNIEnv *env, jobject thiz, jlong jitter) {
    if (jitter != 0 && jitter != -1) {
        jitter_buffer_destroy((JitterBuffer *) (intptr_t) jitter);
    }
}

static void audio_buffer_put(JNIEnv *env, jobject thiz, jlong jitter, jobject packet) {
    if (jitter == 0 || jitter == -1 || packet == NULL) {
        return;
    }
    PacketFields f;
    JitterBufferPacket p;
    packet_fields(env, packet, &f);
    packet_in(env, packet, &p, &f);
    jitter_buffer_put((JitterBuffer *) (intptr_t) jitter, &p);
    free(p.data);
}

static jint audio_buffer_get(JNIEnv *env, jobject thiz, jlong jitter, jobject packet, jint desired_span, jintArray current_timestamp) {
    if (jitter == 0 || jitter == -1 || packet == NULL) {
        return JITTER_BUFFER_BAD_ARGUMENT;
    }
    PacketFields f;
    JitterBufferPacket p;
    packet_fields(env, packet, &f);
    packet_in(env, packet, &p, &f);
    spx_int32_t start_offset = 0;
    int ret = jitter_buffer_get((JitterBuffer *) (intptr_t) jitter, &p, desired_span, &start_offset);
    if (ret == JITTER_BUFFER_OK) {
        packet_out(env, packet, &p, &f);
    } else {
        (*env)->SetIntField(env, packet, f.len, 0);
    }
    if (current_timestamp != NULL && (*env)->GetArrayLength(env, current_timestamp) > 0) {
        (*env)->SetIntArrayRegion(env, current_timestamp, 0, 1, &start_offset);
    }
    free(p.data);
    return ret;
}

static jint audio_buffer_get_pointer_timestamp(JNIEnv *env, jobject thiz, jlong jitter) {
    return jitter_buffer_get_pointer_timestamp((JitterBuffer *) (intptr_t) jitter);
}

static void audio_buffer_tick(JNIEnv *env, jobject thiz, jlong jitter) {
    jitter_buffer_tick((JitterBuffer *) (intptr_t) jitter);
}

static jint audio_buffer_ctl(JNIEnv *env, jobject thiz, jlong jitter, jint request, jintArray ptr) {
    spx_int32_t value = 0;
    if (ptr != NULL && (*env)->GetArrayLength(env, ptr) > 0) {
        (*env)->GetIntArrayRegion(env, ptr, 0, 1, &value);
    }
    int ret = jitter_buffer_ctl((JitterBuffer *) (intptr_t) jitter, request, &value);
    if (ptr != NULL && (*env)->GetArrayLength(env, ptr) > 0) {
        (*env)->SetIntArrayRegion(env, ptr, 0, 1, &value);
    }
    return ret;
}

static jint audio_buffer_update_delay(JNIEnv *env, jobject thiz, jlong jitter, jobject packet, jintArray start_offset) {
    PacketFields f;
    JitterBufferPacket p;
    spx_int32_t offset = 0;
    if (packet != NULL) {
        packet_fields(env, packet, &f);
        packet_in(env, packet, &p, &f);
    }
    int ret = jitter_buffer_update_delay((JitterBuffer *) (intptr_t) jitter, packet != NULL ? &p : NULL,
                                         start_offset != NULL ? &offset : NULL);
    if (packet != NULL) {
        free(p.data);
    }
    if (start_offset != NULL && (*env)->GetArrayLength(env, start_offset) > 0) {
        (*env)->SetIntArrayRegion(env, start_offset, 0, 1, &offset);
    }
    return ret;
}

/* ---------------------------------------------------------------- OpenSL ES natives of Apm */

static void process_opensles_enable(JNIEnv *env, jobject thiz) {
}

static void process_opensles_echo_disable(JNIEnv *env, jobject thiz, jint disable) {
    Apm *apm = apm_of(env, thiz);
    if (apm != NULL) {
        apm->echo_disabled = disable;
    }
}

static jint apm_device_start(JNIEnv *env, jobject thiz, int record) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return -1;
    }
    pthread_mutex_lock(&apm->lock);
    Device **slot = record ? &apm->rec : &apm->play;
    if (*slot == NULL) {
        *slot = device_start(record, apm->rate, apm->pull, NULL);
    }
    int ret = *slot == NULL ? -1 : 0;
    pthread_mutex_unlock(&apm->lock);
    return ret;
}

static jint apm_device_stop(JNIEnv *env, jobject thiz, int record) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return -1;
    }
    pthread_mutex_lock(&apm->lock);
    device_stop(record ? &apm->rec : &apm->play);
    pthread_mutex_unlock(&apm->lock);
    return 0;
}

static jint process_opensles_playstart(JNIEnv *env, jobject thiz) {
    return apm_device_start(env, thiz, 0);
}

static jint process_opensles_playstop(JNIEnv *env, jobject thiz) {
    return apm_device_stop(env, thiz, 0);
}

static jint process_opensles_recordstart(JNIEnv *env, jobject thiz) {
    return apm_device_start(env, thiz, 1);
}

static jint process_opensles_recordstop(JNIEnv *env, jobject thiz) {
    return apm_device_stop(env, thiz, 1);
}

static jint process_opensles_isplayrunning(JNIEnv *env, jobject thiz) {
    Apm *apm = apm_of(env, thiz);
    return apm != NULL && apm->play != NULL;
}

static jint process_opensles_isrecordrunning(JNIEnv *env, jobject thiz) {
    Apm *apm = apm_of(env, thiz);
    return apm != NULL && apm->rec != NULL;
}

static void device_put(JNIEnv *env, Device *d, jshortArray data, jint data_len) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (data_len < n) {
        n = data_len;
    }
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    pthread_mutex_lock(&d->lock);
    queue_put(d, samples, n);
    pthread_mutex_unlock(&d->lock);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
}

static void process_opensles_putplaydata(JNIEnv *env, jobject thiz, jshortArray data, jint data_len) {
    Apm *apm = apm_of(env, thiz);
    if (apm == NULL) {
        return;
    }
    pthread_mutex_lock(&apm->lock);
    if (apm->play != NULL) {
        device_put(env, apm->play, data, data_len);
    }
    pthread_mutex_unlock(&apm->lock);
}

/* The oldest captured frame into data; returns the samples copied, 0 when none is ready. */
static jint process_opensles_getrecorddata(JNIEnv *env, jobject thiz, jshortArray data) {
    Apm *apm = apm_of(env, thiz);
    int n = 0;
    if (apm == NULL) {
        return 0;
    }
    pthread_mutex_lock(&apm->lock);
    Device *d = apm->rec;
    if (d != NULL) {
        pthread_mutex_lock(&d->lock);
        if (d->len > 0) {
            n = (*env)->GetArrayLength(env, data);
            if (n > d->frame) {
                n = d->frame;
            }
            (*env)->SetShortArrayRegion(env, data, 0, n, d->queue);
            memmove(d->queue, d->queue + d->frame, (d->len - 1) * d->frame * sizeof(short));
            d->len--;
        }
        pthread_mutex_unlock(&d->lock);
    }
    pthread_mutex_unlock(&apm->lock);
    return n;
}

static void process_opensles_setvolume(JNIEnv *env, jobject thiz, jint volume) {
    Apm *apm = apm_of(env, thiz);
    if (apm != NULL) {
        apm->volume = volume;
    }
}

static void process_opensles_setmute(JNIEnv *env, jobject thiz, jboolean mute) {
    Apm *apm = apm_of(env, thiz);
    if (apm != NULL) {
        apm->mute = mute;
    }
}

/* ---------------------------------------------------------------- OpenslEs's own player */

static jint openslEs_playstart(JNIEnv *env, jobject thiz) {
    jfieldID fid = objDataField(env, thiz);
    if ((*env)->GetLongField(env, thiz, fid) != 0) {
        return 0;
    }
    Device *d = device_start(0, 8000, PULL_INSTANCE, (*env)->NewGlobalRef(env, thiz));
    if (d == NULL) {
        return -1;
    }
    (*env)->SetLongField(env, thiz, fid, (jlong) (intptr_t) d);
    return 0;
}

static jint openslEs_playstop(JNIEnv *env, jobject thiz) {
    jfieldID fid = objDataField(env, thiz);
    Device *d = (Device *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
    (*env)->SetLongField(env, thiz, fid, 0);
    device_stop(&d);
    return 0;
}

static void openslEs_putplaydata(JNIEnv *env, jobject thiz, jshortArray data, jint data_len) {
    /* only the calling Java thread stops this player, so the device outlives this call */
    Device *d = (Device *) (intptr_t) (*env)->GetLongField(env, thiz, objDataField(env, thiz));
    if (d != NULL) {
        device_put(env, d, data, data_len);
    }
}

/* ---------------------------------------------------------------- registration */

#define N(name, sig, fn) {name, sig, (void *) fn}

static JNINativeMethod apmMethods[] = {
    N("CreateApmInstance", "(I)I", CreateApmInstance),
    N("InitApmInstance", "(IIIIIII)V", InitApmInstance),
    N("InitApmInstancex", "(IIIIIII)I", InitApmInstancex),
    N("FreeApmInstance", "()V", FreeApmInstance),
    N("ProcessData", "([SIII)I", ProcessData),
    N("ProcessReverseData", "([SI)I", ProcessReverseDataAt),
    N("ProcessReverseData", "([S)I", ProcessReverseData),
    N("agc_set_analog_level", "(I)I", agc_set_analog_level),
    N("agc_analog_level", "()I", agc_analog_level),
    N("vad_active_voice", "()I", vad_active_voice),
    N("vad_active_voice_run", "([SI)I", vad_active_voice_run),
    N("opus_encode_create", "(II)J", opus_encode_create),
    N("opus_encode_init", "(JII)V", opus_encode_init),
    N("opus_encode_run", "(J[S[BI)I", opus_encode_run),
    N("opus_encode_close", "(J)V", opus_encode_close),
    N("opus_decode_create", "(I)J", opus_decode_create),
    N("opus_decode_run", "(J[B[S)I", opus_decode_run),
    N("opus_decode_close", "(J)V", opus_decode_close),
    N("AmrEncoder_open", "(I)J", AmrEncoder_open),
    N("AmrEncoder_pcm2amr", "(J[S[BII)I", AmrEncoder_pcm2amr),
    N("AmrEncoder_close", "(J)V", AmrEncoder_close),
    N("AmrDecoder_open", "()J", AmrDecoder_open),
    N("AmrDecoder_amr2pcm", "(J[B[S[I)V", AmrDecoder_amr2pcm),
    N("AmrDecoder_close", "(J)V", AmrDecoder_close),
    N("AmrwbEncoder_open", "()J", AmrwbEncoder_open),
    N("AmrwbEncoder_pcm2amr", "(J[S[BII)I", AmrwbEncoder_pcm2amr),
    N("AmrwbEncoder_close", "(J)V", AmrwbEncoder_close),
    N("AmrwbDecoder_open", "()J", AmrwbDecoder_open),
    N("AmrwbDecoder_amr2pcm", "(J[B[S[I)I", AmrwbDecoder_amr2pcm),
    N("AmrwbDecoder_close", "(J)V", AmrwbDecoder_close),
    N("audio_resampler_init", "(II)J", audio_resampler_init),
    N("audio_resampler_close", "(J)V", audio_resampler_close),
    N("audio_resampler_run", "(J[SI[S)I", audio_resampler_run),
    N("bw_run", "([S[SI)V", bw_run),
    N("process_opensles_enable", "()V", process_opensles_enable),
    N("process_opensles_echo_disable", "(I)V", process_opensles_echo_disable),
    N("process_opensles_playstart", "()I", process_opensles_playstart),
    N("process_opensles_playstop", "()I", process_opensles_playstop),
    N("process_opensles_isplayrunning", "()I", process_opensles_isplayrunning),
    N("process_opensles_putplaydata", "([SI)V", process_opensles_putplaydata),
    N("process_opensles_recordstart", "()I", process_opensles_recordstart),
    N("process_opensles_recordstop", "()I", process_opensles_recordstop),
    N("process_opensles_isrecordrunning", "()I", process_opensles_isrecordrunning),
    N("process_opensles_getrecorddata", "([S)I", process_opensles_getrecorddata),
    N("process_opensles_setvolume", "(I)V", process_opensles_setvolume),
    N("process_opensles_setmute", "(Z)V", process_opensles_setmute),
};

/* The jitter natives take their JitterBufferPacket class, so their signatures name it. */
static JNINativeMethod jitterMethods[] = {
    N("audio_buffer_init", "(I)J", audio_buffer_init),
    N("audio_buffer_destroy", "(J)V", audio_buffer_destroy),
    N("audio_buffer_put", "(JL%s;)V", audio_buffer_put),
    N("audio_buffer_get", "(JL%s;I[I)I", audio_buffer_get),
    N("audio_buffer_get_pointer_timestamp", "(J)I", audio_buffer_get_pointer_timestamp),
    N("audio_buffer_tick", "(J)V", audio_buffer_tick),
    N("audio_buffer_ctl", "(JI[I)I", audio_buffer_ctl),
    N("audio_buffer_update_delay", "(JL%s;[I)I", audio_buffer_update_delay),
};

static JNINativeMethod openslEsMethods[] = {
    N("process_opensles_playstart", "()I", openslEs_playstart),
    N("process_opensles_playstop", "()I", openslEs_playstop),
    N("process_opensles_putplaydata", "([SI)V", openslEs_putplaydata),
};

/* Registers each method the class declares; a method it doesn't have is passed over. */
static int register_methods(JNIEnv *env, jclass cls, JNINativeMethod *methods, int count, const char *packet) {
    for (int i = 0; i < count; i++) {
        char sig[256];
        JNINativeMethod m = methods[i];
        if (packet != NULL) {
            snprintf(sig, sizeof(sig), m.signature, packet);
            m.signature = sig;
        }
        if ((*env)->GetMethodID(env, cls, m.name, m.signature) == NULL) {
            (*env)->ExceptionClear(env);
            continue;
        }
        if ((*env)->RegisterNatives(env, cls, &m, 1) != 0) {
            return -1;
        }
    }
    return 0;
}

static int register_class(JNIEnv *env, const char *name, JNINativeMethod *methods, int count, const char *packet) {
    jclass cls = (*env)->FindClass(env, name);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    int ret = register_methods(env, cls, methods, count, packet);
    (*env)->DeleteLocalRef(env, cls);
    return ret;
}

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

JNIEXPORT jint JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass smart = (*env)->FindClass(env, "com/smart/audio/Apm");
    if (smart == NULL) {
        return JNI_ERR;
    }
    smartApmClass = (*env)->NewGlobalRef(env, smart);
    getPlayDataStatic = (*env)->GetStaticMethodID(env, smart, "process_opensles_getPlayData", "([S)I");
    recordDataStatic = (*env)->GetStaticMethodID(env, smart, "process_opensles_callback_recorddata", "(I[S)V");
    jclass openslEs = (*env)->FindClass(env, "com/norletix/audio/base/OpenslEs");
    if (openslEs == NULL) {
        return JNI_ERR;
    }
    getPlayDataInstance = (*env)->GetMethodID(env, openslEs, "getPlayData", "()[S");
    if (getPlayDataStatic == NULL || recordDataStatic == NULL || getPlayDataInstance == NULL
        || register_methods(env, smart, apmMethods, COUNT(apmMethods), NULL) != 0
        || register_methods(env, smart, jitterMethods, COUNT(jitterMethods), "com/smart/audio/Apm$JitterBufferPacket") != 0
        || register_methods(env, openslEs, openslEsMethods, COUNT(openslEsMethods), NULL) != 0
        || register_class(env, "com/cloud/audio/Apm", apmMethods, COUNT(apmMethods), NULL) != 0
        || register_class(env, "com/cloud/audio/Apm", jitterMethods, COUNT(jitterMethods), "com/cloud/audio/Apm$JitterBufferPacket") != 0
        || register_class(env, "com/smart/audio/Jitter", jitterMethods, COUNT(jitterMethods), "com/smart/audio/Jitter$JitterBufferPacket") != 0) {
        return JNI_ERR;
    }
    (*env)->DeleteLocalRef(env, smart);
    (*env)->DeleteLocalRef(env, openslEs);
    return JNI_VERSION_1_6;
}
