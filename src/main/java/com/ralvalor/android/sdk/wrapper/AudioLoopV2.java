/*
 * Java face of a native audio loop. The constructor asks native code to build the loop from the
 * device frame rate, buffer size, channel count, sharing mode and performance mode, and it stores
 * the returned handle in audioLoopPointer. Each open, close, start, pause and stop call passes
 * that handle to its native counterpart.
 */
package com.ralvalor.android.sdk.wrapper;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioLoopV2 extends NativeAudioLoopV2 {

    @Deprecated
    public AudioLoopV2(int nativeFrameRate, int nativeFrameBuffer, int nativeChannelCount,
                       @AudioSharedMode int audioSharingMode) {
        // The older form defaults to low-latency performance mode.
        this(nativeFrameRate, nativeFrameBuffer, nativeChannelCount, audioSharingMode,
            PERFORMANCE_MODE_LOW_LATENCY);
    }

    public AudioLoopV2(int nativeFrameRate, int nativeFrameBuffer, int nativeChannelCount,
                       @AudioSharedMode int audioSharingMode, @PerformanceMode int performanceMode) {
        audioLoopPointer = nativeInitAudioLoop(nativeFrameRate, nativeFrameBuffer,
            nativeChannelCount, audioSharingMode, performanceMode);
    }

    public void openAudioLoop() {
        nativeOpenAudioLoop(audioLoopPointer);
    }

    public void closeAudioLoop() {
        nativeCloseAudioLoop(audioLoopPointer);
    }

    public void startAudioLoop() {
        nativeStartAudioLoop(audioLoopPointer);
    }

    public void pauseAudioLoop() {
        nativePauseAudioLoop(audioLoopPointer);
    }

    public void stopAudioLoop() {
        nativeStopAudioLoop(audioLoopPointer);
    }

    /**
     * Source-only annotations restrict int arguments to the constants below for lint checks; they
     * are absent at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AUDIO_MODE_EXCLUSIVE, AUDIO_MODE_SHARED})
    public @interface AudioSharedMode {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PERFORMANCE_MODE_POWER_SAVING, PERFORMANCE_MODE_LOW_LATENCY})
    public @interface PerformanceMode {}
    public static final int AUDIO_MODE_EXCLUSIVE = 0;
    public static final int AUDIO_MODE_SHARED = 1;
    public static final int PERFORMANCE_MODE_POWER_SAVING = 11;
    public static final int PERFORMANCE_MODE_LOW_LATENCY = 12;
}
