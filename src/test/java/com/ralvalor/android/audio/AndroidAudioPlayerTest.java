/*
 * Checks AndroidAudioPlayer against Robolectric's ShadowMediaPlayer, where the media at PATH is
 * declared to last 2000 ms. The create listener records the shadow of each MediaPlayer made, in
 * order. Time is simulated by advancing the main looper with idleFor, so positions follow the
 * milliseconds idled.
 */
package com.ralvalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioPlayerTest {
    private static final String PATH = "/sdcard/loop.wav";

    @Test
    public void playsPausesSeeksStopsAndCompletes() {
        // The host's part: the media at PATH lasts 2 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<ShadowMediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
        final int[] completions = new int[1];
        final AndroidAudioPlayer player = new AndroidAudioPlayer();
        // Calling Create a second time on the same player releases the first MediaPlayer, which is
        // why created.get(0) is in END. The returned ids count up across instances, so the next
        // player's id is one more.
        player.Create(null);
        final int id = Integer.parseInt(player.Create(() -> completions[0]++));
        assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());
        assertEquals(String.valueOf(id + 1), new AndroidAudioPlayer().Create(null));

        player.LoadFile(PATH);
        // GetTotalTime reports seconds, so the 2000 ms of media info reads as 2.
        assertEquals(2f, player.GetTotalTime(), 0f);
        player.Play();
        idleFor(500);
        assertTrue(player.IsPlaying());
        // 500 ms of simulated playback moves the position to 0.5 s.
        assertEquals(0.5f, player.GetCurrentTime(), 0.001f);
        player.Pause();
        idleFor(500);
        assertFalse(player.IsPlaying());
        // While paused, another 500 ms leaves the position unchanged at 0.5 s.
        assertEquals(0.5f, player.GetCurrentTime(), 0.001f);

        player.Seek(1.25f);
        // Idling for zero time runs the tasks the seek posted, so the new position is visible.
        idleFor(0);
        assertEquals(1.25f, player.GetCurrentTime(), 0.001f);
        // A target past the 2 s length leaves the player not playing.
        player.Seek(2.5f);
        assertFalse(player.IsPlaying());

        player.Play();
        // 2100 ms is longer than the whole 2 s clip, so the completion callback fires exactly
        // once.
        idleFor(2100);
        assertEquals(1, completions[0]);

        player.Destroy();
        assertEquals(ShadowMediaPlayer.State.END, created.get(1).getState());
        assertFalse(player.IsPlaying());
        // After Destroy, Play has no MediaPlayer left to use and throws NullPointerException.
        assertThrows(NullPointerException.class, player::Play);
    }

    private static void idleFor(long milliseconds) {
        // Moves the shadow clock forward and runs every main-looper task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
