/*
 * Runs the beat looper engine from start to finish under Robolectric, with two generated silent
 * WAV files as its loops. The listener only prints events, and those events are delivered when the
 * test idles the main looper. The run loads both loops, starts the audio engine and then the
 * sequencer, and starts loop 0 only. It then polls positions four times, stops everything in
 * reverse order and destroys the engine last.
 */
package com.ralvalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvalor.sdk.android.audioengine.beatlooper.BeatLooperAudioEngine;
import com.ralvalor.sdk.android.audioengine.beatlooper.BeatLooperAudioEngineListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Example caller of the beat looper engine, run under Robolectric (the host here):
 * mvn -q test -Dtest=BeatLooperExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeatLooperExample {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // 4 beats a loop, 2 loops, no one-shot, 2 groups, 120 BPM.
        final BeatLooperAudioEngine engine = new BeatLooperAudioEngine(context, 4f, 2, 0, 2, 120f);
        // The listener is set before the loads so that any status change the loads report has
        // somewhere to go.
        engine.setListener(new BeatLooperAudioEngineListener() {
            @Override
            public void loopStatusChanged(int loopID, BeatLooperAudioEngine.SampleStatus status) {
                System.out.println("loop " + loopID + " is " + status);
            }

            @Override
            public void oneshotStatusChanged(int oneshotID, BeatLooperAudioEngine.SampleStatus status) {
                System.out.println("one-shot " + oneshotID + " is " + status);
            }

            @Override
            public void loopStarted(int loopID) {
                System.out.println("loop " + loopID + " started");
            }

            @Override
            public void oneShotStarted(int oneshotID) {
                System.out.println("one-shot " + oneshotID + " started");
            }
        });

        // Each loop gets its own file in the app cache directory, and the engine receives its
        // path.
        engine.loadLoop(0, writeWav(context, "drums.wav").getPath(), 0);
        engine.loadLoop(1, writeWav(context, "bass.wav").getPath(), 1);
        // The audio engine is started before the sequencer, and the sequencer before any loop,
        // matching the reverse order of the stop calls below.
        engine.startAudioEngine();
        engine.startSequencer();
        engine.startLoop(0, 0f);
        // Four waits of 300 ms span 1.2 s in total, which is 2.4 beats at 120 BPM (0.5 s per
        // beat). Loop 1 is loaded but never started, so its printed status shows a loaded but idle
        // loop.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            // The listener's events arrive on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.printf("global beat %.2f (%.2f of the loop), loop 0 beat %.2f, loop 1 %s%n",
                engine.getGlobalBeatPosition(), engine.getGlobalNormalizedPosition(),
                engine.getLoopBeatPosition(0), engine.loopStatus(1));
        }
        // Stopping runs in the reverse of the start order: loops, then sequencer, then audio
        // engine.
        engine.stopAll();
        engine.stopSequencer();
        engine.stopAudioEngine();
        // Runs whatever the stop calls posted to the main looper before destroy, so those listener
        // events are printed.
        shadowOf(Looper.getMainLooper()).idle();
        engine.destroy();
    }

    /**
     * Two seconds of 16-bit mono silence at 8000 Hz: one 4-beat loop at 120 BPM.
     */
    private static File writeWav(Context context, String name) throws Exception {
        // 2 seconds × 8000 samples per second × 2 bytes per sample gives 32000 bytes of sample
        // data.
        final int dataSize = 2 * 8000 * 2;
        // The 44 bytes hold a canonical RIFF/WAVE header, whose fields are little-endian. The
        // sample bytes are left at zero by allocate, which is silence in 16-bit PCM.
        final ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + 32000 = 32036, the file size minus its first 8 bytes. The fmt chunk is
        // 16 bytes: PCM (1), mono (1), 8000 Hz, byte rate 8000 × 2 = 16000, block align 2 and 16
        // bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        final File file = new File(context.getCacheDir(), name);
        // Writes the whole backing array, header and samples, replacing any file of the same name
        // from an earlier run.
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
