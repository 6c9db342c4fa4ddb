/*
 * Callback that AndroidAudioPlayer invokes when its MediaPlayer finishes playback.
 */
package com.ralvalor.android.audio;

public interface CompletionCallback {
    public abstract void OnPlayerCompletion();
}
