/*
 * Robolectric tests that drive a BeatLooperAudioEngine, built with 4-beat loops, 2 loops, 2
 * oneshots, 3 groups and 120 BPM, through its transport, loops, oneshots, effects, recording,
 * encoding and destroy. The listener set up before each test writes every callback as a string
 * into the shared events list. Because callbacks reach that list only after the main looper is
 * idled, tests call idle() before comparing the list. WAV inputs come from the wav helper, written
 * into a TemporaryFolder that JUnit clears after each test. Timing checks sleep on the real clock
 * and bound positions by the elapsed nanoTime.
 */
package com.ralvalor.sdk.android.audioengine.beatlooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalor.android.sdk.wrapper.DeviceFeature;
import com.ralvalor.sdk.android.audioengine.beatlooper.BeatLooperAudioEngine.Effect;
import com.ralvalor.sdk.android.audioengine.beatlooper.BeatLooperAudioEngine.SampleStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class BeatLooperAudioEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BeatLooperAudioEngine engine;
    /**
     * Callbacks append here in order, for example "loop 0 PLAYING", so a test can assert both
     * which callbacks came and in what order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The getter asserts in the first test show the first four values: loop length 4 beats, 2
        // loops, 2 oneshots and 3 groups. The loop test's beat arithmetic relies on the 120 BPM
        // that is passed last.
        engine = new BeatLooperAudioEngine(RuntimeEnvironment.getApplication(), 4f, 2, 2, 3, 120f);
        engine.setListener(new BeatLooperAudioEngineListener() {
            @Override
            public void loopStatusChanged(int loopID, SampleStatus status) {
                // An assertion that fails here shows up when idle() runs the posted callback, so a
                // status change delivered off the main thread fails the test.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                events.add("loop " + loopID + " " + status);
            }

            @Override
            public void oneshotStatusChanged(int oneshotID, SampleStatus status) {
                events.add("oneshot " + oneshotID + " " + status);
            }

            @Override
            public void loopStarted(int loopID) {
                events.add("loop " + loopID + " started");
            }

            @Override
            public void oneShotStarted(int oneshotID) {
                events.add("oneshot " + oneshotID + " started");
            }
        });
    }

    @After
    public void tearDown() {
        DeviceFeature.release();
    }

    @Test
    public void transportBpmAndGlobalPositions() throws Exception {
        assertEquals(4f, engine.getLoopBeatLength(), 0f);
        assertEquals(2, engine.getNumberLoops());
        assertEquals(2, engine.getNumberOneshots());
        assertEquals(3, engine.getNumberGroups());
        engine.startAudioEngine();
        assertFalse(engine.isSequencerPlaying());
        assertEquals(0f, engine.getGlobalBeatPosition(), 0f);

        engine.setBPM(60f);
        assertEquals(60f, engine.getBPM(), 0f);
        final long started = System.nanoTime();
        engine.startSequencer();
        assertTrue(engine.isSequencerPlaying());
        Thread.sleep(500);
        // 60 BPM is a beat a second: half a beat after 0.5 s, an eighth of the 4-beat loop.
        final float beat = engine.getGlobalBeatPosition();
        // The lower bound of 0.5 holds because the sleep lasted at least 500 ms. At one beat a
        // second the upper bound is simply the elapsed seconds, measured after the read, so
        // scheduler delay cannot break the check.
        assertTrue(String.valueOf(beat), beat >= 0.5f && beat <= (System.nanoTime() - started) / 1e9f);
        // The normalized position is the beat divided by the 4-beat loop length. The 0.05
        // tolerance covers time that passes between the two reads.
        assertEquals(beat / 4f, engine.getGlobalNormalizedPosition(), 0.05f);

        engine.stopSequencer();
        assertFalse(engine.isSequencerPlaying());
        // Stopping the sequencer sets the global position back to zero; it does not hold the last
        // beat.
        assertEquals(0f, engine.getGlobalBeatPosition(), 0f);
        engine.stopAudioEngine();
    }

    @Test
    public void loopsReportTheirStatusOnTheMainLooper() throws Exception {
        // Both files hold one second of audio; the last argument picks group 1 or 2.
        engine.loadLoop(0, wav("a.wav", 1000).getPath(), 1);
        engine.loadLoop(1, wav("b.wav", 1000).getPath(), 2);
        assertEquals(2, engine.getLoopGroup(1));
        assertEquals(SampleStatus.STOPPED, engine.loopStatus(0));
        // Status changes are posted to the main looper rather than delivered during the call, so
        // nothing is recorded until idle().
        assertTrue(events.isEmpty());
        idle();
        assertEquals(List.of("loop 0 STOPPED", "loop 1 STOPPED"), events);

        events.clear();
        final long started = System.nanoTime();
        engine.startSequencer();
        engine.startLoop(0, 1f);
        assertEquals(SampleStatus.PLAYING, engine.loopStatus(0));
        Thread.sleep(250);
        // 120 BPM: half a beat after 0.25 s, from beat 1.
        final float loopBeat = engine.getLoopBeatPosition(0);
        // At 120 BPM a beat lasts 0.5 s, so the upper bound is 1 plus the elapsed time divided by
        // 0.5 s. For example, 0.3 s elapsed allows up to beat 1.6.
        assertTrue(String.valueOf(loopBeat), loopBeat >= 1.5f && loopBeat <= 1f + (System.nanoTime() - started) / 0.5e9f);
        assertEquals(loopBeat / 4f, engine.getLoopNormalizedPosition(0), 0.05f);
        // Loop 1 was loaded but never started, so its position stays at zero.
        assertEquals(0f, engine.getLoopBeatPosition(1), 0f);

        engine.stopLoop(0, 4f);
        engine.unloadLoop(1);
        assertEquals(SampleStatus.UNLOADED, engine.loopStatus(1));
        idle();
        assertEquals(List.of("loop 0 PLAYING", "loop 0 started", "loop 0 STOPPED", "loop 1 UNLOADED"), events);
        // An unknown status code does not give a default; it throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> SampleStatus.Companion.fromInt(6));
    }

    @Test
    public void oneshotsPlayForTheirWavDuration() throws Exception {
        engine.loadOneshot(0, wav("hit.wav", 500).getPath(), 2);
        final File notWav = folder.newFile("hit.txt");
        // Sixty-four zero bytes, with no RIFF header, stand in for a file that is not a WAV.
        Files.write(notWav.toPath(), new byte[64]);
        engine.loadOneshot(1, notWav.getPath(), 0);
        assertEquals(2, engine.getOneshotGroup(0));
        // The 500 data bytes, at 1000 one-byte samples a second, last 0.5 s.
        assertEquals(0.5f, engine.getOneshotDuration(0), 0.0001f);
        // The file that is not a WAV still loads and reports STOPPED, but its duration is zero.
        assertEquals(0f, engine.getOneshotDuration(1), 0f);

        engine.startOneshot(0);
        assertEquals(SampleStatus.PLAYING, engine.oneshotStatus(0));
        Thread.sleep(100);
        final float time = engine.getOneshotTimePosition(0);
        assertTrue(String.valueOf(time), time >= 0.1f && time <= 0.5f);
        assertEquals(time / 0.5f, engine.getOneshotNormalizedPosition(0), 0.05f);
        Thread.sleep(500);
        // By now 600 ms have passed, longer than the 0.5 s sample, so the position stops exactly
        // at the duration instead of running on.
        assertEquals(0.5f, engine.getOneshotTimePosition(0), 0f);

        engine.stopAll();
        assertEquals(SampleStatus.STOPPED, engine.oneshotStatus(0));
        engine.unloadOneshot(0);
        idle();
        // The two load statuses come first, in load order, then the playback and stop events, and
        // unloading comes last.
        assertEquals(List.of("oneshot 0 STOPPED", "oneshot 1 STOPPED", "oneshot 0 PLAYING", "oneshot 0 started",
            "oneshot 0 STOPPED", "oneshot 0 UNLOADED"), events);
    }

    @Test
    public void effectsKeepTheirStateAndGroups() {
        engine.activateEffect(true, Effect.REVERB);
        assertTrue(engine.isEffectActived(Effect.REVERB));
        assertFalse(engine.isEffectActived(Effect.FILTER));
        engine.sendGroupToEffect(true, 2, Effect.DELAY);
        assertTrue(engine.isGroupSentToEffect(2, Effect.DELAY));
        assertFalse(engine.isGroupSentToEffect(1, Effect.DELAY));
        assertFalse(engine.isGroupSentToEffect(2, Effect.FLANGER));
        engine.setEffectXY(Effect.FLANGER, 0.25f, 0.75f);
        assertEquals(0.25f, engine.getEffectX(Effect.FLANGER), 0f);
        assertEquals(0.75f, engine.getEffectY(Effect.FLANGER), 0f);
        // An effect whose XY was never set reads zero.
        assertEquals(0f, engine.getEffectX(Effect.DELAY), 0f);
        // Code 3 maps to DELAY and code 4 throws, so no effect has code 4.
        assertEquals(Effect.DELAY, Effect.Companion.fromInt(3));
        assertThrows(NoSuchElementException.class, () -> Effect.Companion.fromInt(4));
    }

    @Test
    public void recordsAndEncodes() throws Exception {
        final String recordPath = new File(folder.getRoot(), "record.wav").getPath();
        assertFalse(engine.isRecording());
        engine.startRecord(recordPath);
        assertTrue(engine.isRecording());
        // The record file exists as soon as recording starts, before it is stopped.
        assertTrue(new File(recordPath).exists());
        Thread.sleep(100);
        assertTrue(engine.getRecordTime() >= 0.1f);
        assertEquals(recordPath, engine.stopRecord());
        assertFalse(engine.isRecording());

        final File input = wav("in.wav", 100);
        final String output = new File(folder.getRoot(), "out.aac").getPath();
        assertEquals(output, engine.encodeAudioFile(input.getPath(), output));
        // The test requires the encoded output to match the input WAV byte for byte.
        assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(new File(output).toPath()));
    }

    @Test
    public void everyCallAfterDestroyThrows() {
        engine.destroy();
        // A second destroy throws as well, so destroy cannot be repeated.
        assertThrows(IllegalStateException.class, engine::destroy);
        assertThrows(IllegalStateException.class, engine::startSequencer);
        assertThrows(IllegalStateException.class, () -> engine.loadLoop(0, "a.wav", 0));
        assertThrows(IllegalStateException.class, () -> engine.oneshotStatus(0));
        assertThrows(IllegalStateException.class, () -> engine.activateEffect(true, Effect.FILTER));
        assertThrows(IllegalStateException.class, engine::stopRecord);
    }

    /**
     * A PCM WAV file, 8-bit mono at 1000 Hz, lasting the given milliseconds.
     */
    private File wav(String name, int milliseconds) throws Exception {
        // The 44-byte header is followed by one data byte per millisecond, since 1000 one-byte
        // samples make a second. For example, 500 ms gives a 544-byte file.
        final ByteBuffer bytes = ByteBuffer.allocate(44 + milliseconds).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 plus the data. Then come a 16-byte
        // fmt chunk, PCM format 1, one channel, a 1000 Hz rate, a 1000 byte-per-second rate, a
        // block align of 1 and 8 bits, and last the data chunk size.
        bytes.put("RIFF".getBytes()).putInt(36 + milliseconds).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1)
            .putShort((short) 8).put("data".getBytes()).putInt(milliseconds);
        final File file = folder.newFile(name);
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    private static void idle() {
        // Runs every task waiting on the main looper, which delivers the queued listener callbacks
        // into events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
