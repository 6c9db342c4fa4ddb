/*
 * Stand-in for the native audio library "beat-looper-audio-engine" (a device-level audio engine
 * that no registry serves). It plays no sound: it keeps the beat looper engine's and the audio
 * loop's state in memory, calls the listener back through JNI on status changes and computes
 * positions from the elapsed time and the BPM.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ENGINE(name) Java_com_ralvalor_sdk_android_audioengine_beatlooper_BeatLooperAudioEngine_##name
#define LOOP(name) Java_com_ralvalor_android_sdk_wrapper_NativeAudioLoopV2_##name
#define EFFECT_COUNT 4

/* BeatLooperAudioEngine.SampleStatus values */
enum { UNLOADED = 0, STOPPED = 1, PLAYING = 5 };

typedef struct {
    int status;
    int group;
    char *path;
    double startTime;    /* seconds, when it started playing */
    double startGlobal;  /* global beat position when it started */
    float startBeat;
    float duration;      /* one-shots: seconds read from the WAV header */
} Sample;

typedef struct {
    int active;
    float x, y;
} Effect;

typedef struct {
    float loopBeatLength, bpm, sampleRate;
    int nbLoops, nbOneshots, nbGroups, framesPerBurst, maxFramesPerSlice;
    jobject listener;
    int engineRunning, sequencerPlaying;
    double sequencerStart;
    Sample *loops, *oneshots;
    Effect effects[EFFECT_COUNT];
    unsigned char *groupSent; /* nbGroups * EFFECT_COUNT */
    int recording;
    double recordStart;
    char *recordPath;
} Engine;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static char *copyString(JNIEnv *env, jstring string) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

static void callListener(JNIEnv *env, Engine *engine, const char *method, const char *signature,
                         int id, int status) {
    jclass type = (*env)->GetObjectClass(env, engine->listener);
    jmethodID methodId = (*env)->GetMethodID(env, type, method, signature);
    (*env)->CallVoidMethod(env, engine->listener, methodId, id, status);
    (*env)->DeleteLocalRef(env, type);
}

static Sample *sampleOf(Engine *engine, int loop, int id) {
    return loop ? &engine->loops[id] : &engine->oneshots[id];
}

static void setStatus(JNIEnv *env, Engine *engine, int loop, int id, int status) {
    Sample *sample = sampleOf(engine, loop, id);
    sample->status = status;
    callListener(env, engine, loop ? "loopStatusChanged" : "oneshotStatusChanged", "(II)V", id,
                 status);
    if (status == PLAYING) {
        callListener(env, engine, loop ? "loopStarted" : "oneShotStarted", "(I)V", id, 0);
    }
}

static double globalBeat(Engine *engine) {
    if (!engine->sequencerPlaying) return 0;
    return (now() - engine->sequencerStart) * engine->bpm / 60.0;
}

static uint32_t readLittleEndian(const unsigned char *bytes, int count) {
    uint32_t value = 0;
    for (int i = count - 1; i >= 0; i--) value = (value << 8) | bytes[i];
    return value;
}

/* Duration in seconds of a PCM WAV file, 0 when the file is not one. */
static float wavDuration(const char *path) {
    FILE *file = fopen(path, "rb");
    if (!file) return 0;
    unsigned char header[12], chunk[8], format[16];
    uint32_t byteRate = 0;
    float duration = 0;
    if (fread(header, 1, 12, file) == 12 && !memcmp(header, "RIFF", 4)
        && !memcmp(header + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, file) == 8) {
            uint32_t size = readLittleEndian(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(format, 1, 16, file) == 16) {
                if (readLittleEndian(format, 2) == 1) byteRate = readLittleEndian(format + 8, 4);
                size -= 16;
            } else if (!memcmp(chunk, "data", 4)) {
                if (byteRate) duration = (float) size / byteRate;
                break;
            }
            fseek(file, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(file);
    return duration;
}

static void loadSample(JNIEnv *env, Engine *engine, int loop, int id, jstring path, int group) {
    Sample *sample = sampleOf(engine, loop, id);
    free(sample->path);
    sample->path = copyString(env, path);
    sample->group = group;
    sample->duration = loop ? 0 : wavDuration(sample->path);
    setStatus(env, engine, loop, id, STOPPED);
}

static void startSample(JNIEnv *env, Engine *engine, int loop, int id, float startBeat) {
    Sample *sample = sampleOf(engine, loop, id);
    sample->startTime = now();
    sample->startGlobal = globalBeat(engine);
    sample->startBeat = startBeat;
    setStatus(env, engine, loop, id, PLAYING);
}

static void stopPlaying(JNIEnv *env, Engine *engine, int loop, int id) {
    Sample *sample = sampleOf(engine, loop, id);
    if (sample->status == PLAYING) setStatus(env, engine, loop, id, STOPPED);
}

static float loopBeat(Engine *engine, int id) {
    Sample *sample = &engine->loops[id];
    if (sample->status != PLAYING) return 0;
    double elapsed = globalBeat(engine) - sample->startGlobal;
    return fmod(sample->startBeat + (elapsed > 0 ? elapsed : 0), engine->loopBeatLength);
}

static float oneshotTime(Engine *engine, int id) {
    Sample *sample = &engine->oneshots[id];
    if (sample->status != PLAYING) return 0;
    double elapsed = now() - sample->startTime;
    return elapsed < sample->duration ? elapsed : sample->duration;
}

#define E ((Engine *) (intptr_t) pointer)

JNIEXPORT jlong JNICALL ENGINE(nativeInit)(JNIEnv *env, jobject thiz, jfloat loopBeatLength,
        jint nbLoops, jint nbOneshots, jint nbGroups, jfloat bpm, jfloat sampleRate,
        jint requestedFramesPerBurst, jint maxFramesPerSlice, jobject listener) {
    Engine *engine = calloc(1, sizeof(Engine));
    engine->loopBeatLength = loopBeatLength;
    engine->nbLoops = nbLoops;
    engine->nbOneshots = nbOneshots;
    engine->nbGroups = nbGroups;
    engine->bpm = bpm;
    engine->sampleRate = sampleRate;
    engine->framesPerBurst = requestedFramesPerBurst;
    engine->maxFramesPerSlice = maxFramesPerSlice;
    engine->listener = (*env)->NewGlobalRef(env, listener);
    engine->loops = calloc(nbLoops, sizeof(Sample));
    engine->oneshots = calloc(nbOneshots, sizeof(Sample));
    engine->groupSent = calloc(nbGroups * EFFECT_COUNT, 1);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL ENGINE(nativeDestroy)(JNIEnv *env, jobject thiz, jlong pointer) {
    for (int i = 0; i < E->nbLoops; i++) free(E->loops[i].path);
    for (int i = 0; i < E->nbOneshots; i++) free(E->oneshots[i].path);
    (*env)->DeleteGlobalRef(env, E->listener);
    free(E->loops);
    free(E->oneshots);
    free(E->groupSent);
    free(E->recordPath);
    free(E);
}

JNIEXPORT void JNICALL ENGINE(nativeStartAudioEngine)(JNIEnv *env, jobject thiz, jlong pointer) {
    E->engineRunning = 1;
}

JNIEXPORT void JNICALL ENGINE(nativeStopAudioEngine)(JNIEnv *env, jobject thiz, jlong pointer) {
    E->engineRunning = 0;
}

JNIEXPORT void JNICALL ENGINE(nativeStopAll)(JNIEnv *env, jobject thiz, jlong pointer) {
    for (int i = 0; i < E->nbLoops; i++) stopPlaying(env, E, 1, i);
    for (int i = 0; i < E->nbOneshots; i++) stopPlaying(env, E, 0, i);
}

JNIEXPORT void JNICALL ENGINE(nativeStartSequencer)(JNIEnv *env, jobject thiz, jlong pointer) {
    if (E->sequencerPlaying) return;
    E->sequencerPlaying = 1;
    E->sequencerStart = now();
}

JNIEXPORT void JNICALL ENGINE(nativeStopSequencer)(JNIEnv *env, jobject thiz, jlong pointer) {
    E->sequencerPlaying = 0;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeSequencerIsPlaying)(JNIEnv *env, jobject thiz,
        jlong pointer) {
    return E->sequencerPlaying;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetBPM)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->bpm;
}

JNIEXPORT void JNICALL ENGINE(nativeSetBPM)(JNIEnv *env, jobject thiz, jlong pointer, jfloat bpm) {
    E->bpm = bpm;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetLoopBeatLength)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->loopBeatLength;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetGlobalBeatPosition)(JNIEnv *env, jobject thiz,
        jlong pointer) {
    return globalBeat(E);
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetGlobalNormalizedPosition)(JNIEnv *env, jobject thiz,
        jlong pointer) {
    return fmod(globalBeat(E), E->loopBeatLength) / E->loopBeatLength;
}

JNIEXPORT jint JNICALL ENGINE(nativeGetNumberGroups)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->nbGroups;
}

JNIEXPORT jint JNICALL ENGINE(nativeGetNumberLoops)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->nbLoops;
}

JNIEXPORT void JNICALL ENGINE(nativeLoadLoop)(JNIEnv *env, jobject thiz, jlong pointer, jint id,
        jstring path, jint group) {
    loadSample(env, E, 1, id, path, group);
}

JNIEXPORT void JNICALL ENGINE(nativeUnloadLoop)(JNIEnv *env, jobject thiz, jlong pointer, jint id) {
    setStatus(env, E, 1, id, UNLOADED);
}

JNIEXPORT jint JNICALL ENGINE(nativeGetLoopGroup)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    return E->loops[id].group;
}

JNIEXPORT void JNICALL ENGINE(nativeStartLoop)(JNIEnv *env, jobject thiz, jlong pointer, jint id,
        jfloat startBeatPosition) {
    startSample(env, E, 1, id, startBeatPosition);
}

JNIEXPORT void JNICALL ENGINE(nativeStopLoop)(JNIEnv *env, jobject thiz, jlong pointer, jint id,
        jfloat stopBeatPosition) {
    stopPlaying(env, E, 1, id);
}

JNIEXPORT jint JNICALL ENGINE(nativeLoopStatus)(JNIEnv *env, jobject thiz, jlong pointer, jint id) {
    return E->loops[id].status;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetLoopBeatPosition)(JNIEnv *env, jobject thiz,
        jlong pointer, jint id) {
    return loopBeat(E, id);
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetLoopNormalizedPosition)(JNIEnv *env, jobject thiz,
        jlong pointer, jint id) {
    return loopBeat(E, id) / E->loopBeatLength;
}

JNIEXPORT jint JNICALL ENGINE(nativeGetNumberOneshots)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->nbOneshots;
}

JNIEXPORT void JNICALL ENGINE(nativeLoadOneshot)(JNIEnv *env, jobject thiz, jlong pointer, jint id,
        jstring path, jint group) {
    loadSample(env, E, 0, id, path, group);
}

JNIEXPORT void JNICALL ENGINE(nativeUnloadOneshot)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    setStatus(env, E, 0, id, UNLOADED);
}

JNIEXPORT jint JNICALL ENGINE(nativeGetOneshotGroup)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    return E->oneshots[id].group;
}

JNIEXPORT void JNICALL ENGINE(nativeStartOneshot)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    startSample(env, E, 0, id, 0);
}

JNIEXPORT void JNICALL ENGINE(nativeStopOneshot)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    stopPlaying(env, E, 0, id);
}

JNIEXPORT jint JNICALL ENGINE(nativeOneshotStatus)(JNIEnv *env, jobject thiz, jlong pointer,
        jint id) {
    return E->oneshots[id].status;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetOneshotTimeDuration)(JNIEnv *env, jobject thiz,
        jlong pointer, jint id) {
    return E->oneshots[id].duration;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetOneshotTimePosition)(JNIEnv *env, jobject thiz,
        jlong pointer, jint id) {
    return oneshotTime(E, id);
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetOneshotNormalizedPosition)(JNIEnv *env, jobject thiz,
        jlong pointer, jint id) {
    float duration = E->oneshots[id].duration;
    return duration > 0 ? oneshotTime(E, id) / duration : 0;
}

JNIEXPORT void JNICALL ENGINE(nativeActivateEffect)(JNIEnv *env, jobject thiz, jlong pointer,
        jint effect, jboolean activate) {
    E->effects[effect].active = activate;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeIsEffectActivated)(JNIEnv *env, jobject thiz,
        jlong pointer, jint effect) {
    return E->effects[effect].active;
}

JNIEXPORT void JNICALL ENGINE(nativeSendGroupToEffect)(JNIEnv *env, jobject thiz, jlong pointer,
        jint group, jboolean send, jint effect) {
    E->groupSent[group * EFFECT_COUNT + effect] = send;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeIsGroupSentToEffect)(JNIEnv *env, jobject thiz,
        jlong pointer, jint group, jint effect) {
    return E->groupSent[group * EFFECT_COUNT + effect];
}

JNIEXPORT void JNICALL ENGINE(nativeSetEffectXY)(JNIEnv *env, jobject thiz, jlong pointer,
        jint effect, jfloat x, jfloat y) {
    E->effects[effect].x = x;
    E->effects[effect].y = y;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetEffectX)(JNIEnv *env, jobject thiz, jlong pointer,
        jint effect) {
    return E->effects[effect].x;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetEffectY)(JNIEnv *env, jobject thiz, jlong pointer,
        jint effect) {
    return E->effects[effect].y;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeRecording)(JNIEnv *env, jobject thiz, jlong pointer) {
    return E->recording;
}

JNIEXPORT jfloat JNICALL ENGINE(nativeGetRecordTimePosition)(JNIEnv *env, jobject thiz,
        jlong pointer) {
    return E->recording ? now() - E->recordStart : 0;
}

JNIEXPORT void JNICALL ENGINE(nativeStartRecord)(JNIEnv *env, jobject thiz, jlong pointer,
        jstring path) {
    free(E->recordPath);
    E->recordPath = copyString(env, path);
    FILE *file = fopen(E->recordPath, "wb");
    if (file) fclose(file);
    E->recording = 1;
    E->recordStart = now();
}

JNIEXPORT jstring JNICALL ENGINE(nativeStopRecord)(JNIEnv *env, jobject thiz, jlong pointer) {
    E->recording = 0;
    return (*env)->NewStringUTF(env, E->recordPath ? E->recordPath : "");
}

/* Encodes nothing: the output file gets the input file's bytes. */
JNIEXPORT jstring JNICALL ENGINE(nativeEncodeFileToAAC)(JNIEnv *env, jobject thiz, jstring input,
        jstring output) {
    char *inputPath = copyString(env, input), *outputPath = copyString(env, output);
    FILE *in = fopen(inputPath, "rb"), *out = fopen(outputPath, "wb");
    char buffer[8192];
    size_t count;
    while (in && out && (count = fread(buffer, 1, sizeof buffer, in)) > 0) fwrite(buffer, 1, count, out);
    if (in) fclose(in);
    if (out) fclose(out);
    free(inputPath);
    free(outputPath);
    return output;
}

/* NativeAudioLoopV2 */

enum { LOOP_INITIALIZED, LOOP_OPEN, LOOP_STARTED, LOOP_PAUSED, LOOP_STOPPED, LOOP_CLOSED };

typedef struct {
    int frameRate, frameBuffer, channelCount, sharingMode, performanceMode;
    int state;
} AudioLoop;

#define L ((AudioLoop *) (intptr_t) pointer)

JNIEXPORT jlong JNICALL LOOP(nativeInitAudioLoop)(JNIEnv *env, jobject thiz, jint frameRate,
        jint frameBuffer, jint channelCount, jint sharingMode, jint performanceMode) {
    AudioLoop *loop = calloc(1, sizeof(AudioLoop));
    loop->frameRate = frameRate;
    loop->frameBuffer = frameBuffer;
    loop->channelCount = channelCount;
    loop->sharingMode = sharingMode;
    loop->performanceMode = performanceMode;
    loop->state = LOOP_INITIALIZED;
    return (jlong) (intptr_t) loop;
}

JNIEXPORT void JNICALL LOOP(nativeDestroy)(JNIEnv *env, jobject thiz, jlong pointer) {
    free(L);
}

JNIEXPORT void JNICALL LOOP(nativeOpenAudioLoop)(JNIEnv *env, jobject thiz, jlong pointer) {
    L->state = LOOP_OPEN;
}

JNIEXPORT void JNICALL LOOP(nativeCloseAudioLoop)(JNIEnv *env, jobject thiz, jlong pointer) {
    L->state = LOOP_CLOSED;
}

JNIEXPORT void JNICALL LOOP(nativeStartAudioLoop)(JNIEnv *env, jobject thiz, jlong pointer) {
    L->state = LOOP_STARTED;
}

JNIEXPORT void JNICALL LOOP(nativePauseAudioLoop)(JNIEnv *env, jobject thiz, jlong pointer) {
    L->state = LOOP_PAUSED;
}

JNIEXPORT void JNICALL LOOP(nativeStopAudioLoop)(JNIEnv *env, jobject thiz, jlong pointer) {
    L->state = LOOP_STOPPED;
}
