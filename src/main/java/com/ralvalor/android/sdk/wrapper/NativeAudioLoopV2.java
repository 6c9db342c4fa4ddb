/*
 * Base class that loads the native engine library when it is first initialized and declares the
 * JNI methods that work on a native loop handle held in audioLoopPointer.
 */
package com.ralvalor.android.sdk.wrapper;

public abstract class NativeAudioLoopV2 {

    static {
        // Runs once at class initialization; the native methods below cannot link without this
        // library.
        System.loadLibrary("beat-looper-audio-engine");
    }

    public void destroy() {
        nativeDestroy(audioLoopPointer);
        // After destroy, getAudioLoopPointer returns -1.
        audioLoopPointer = -1L;
    }

    protected native long nativeInitAudioLoop(int nativeFrameRate, int nativeFrameBuffer,
                                              int nativeChannelCount, int audioSharingMode,
                                              int performanceMode);

    private native void nativeDestroy(long audioLoopPointer);

    protected native void nativeOpenAudioLoop(long audioLoopPointer);

    protected native void nativeCloseAudioLoop(long audioLoopPointer);

    protected native void nativeStartAudioLoop(long audioLoopPointer);

    protected native void nativePauseAudioLoop(long audioLoopPointer);

    protected native void nativeStopAudioLoop(long audioLoopPointer);

    protected long audioLoopPointer;

    public long getAudioLoopPointer() {
        return audioLoopPointer;
    }
}
