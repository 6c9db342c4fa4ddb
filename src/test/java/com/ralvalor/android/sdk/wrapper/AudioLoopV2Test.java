/*
 * Takes an AudioLoopV2 from each constructor through its whole life: open, start, pause, start
 * again, stop, close, destroy. The pointer must be non-zero once the object is built and -1 after
 * destroy. One loop uses shared mode at 48000 Hz, and the other uses exclusive mode with
 * power-saving performance at 44100 Hz.
 */
package com.ralvalor.android.sdk.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioLoopV2Test {

    @Test
    @SuppressWarnings("deprecation")
    public void runsThroughItsLifeWithBothConstructors() {
        final AudioLoopV2[] audioLoops = {
            new AudioLoopV2(48000, 480, 2, AudioLoopV2.AUDIO_MODE_SHARED),
            new AudioLoopV2(44100, 256, 1, AudioLoopV2.AUDIO_MODE_EXCLUSIVE, AudioLoopV2.PERFORMANCE_MODE_POWER_SAVING),
        };
        for (AudioLoopV2 audioLoop : audioLoops) {
            assertNotEquals(0L, audioLoop.getAudioLoopPointer());
            audioLoop.openAudioLoop();
            audioLoop.startAudioLoop();
            audioLoop.pauseAudioLoop();
            audioLoop.startAudioLoop();
            audioLoop.stopAudioLoop();
            audioLoop.closeAudioLoop();
            audioLoop.destroy();
            // -1, not 0, is the value a destroyed loop reports.
            assertEquals(-1L, audioLoop.getAudioLoopPointer());
        }
    }
}
