/*
 * Wraps one Android MediaPlayer for file playback, with times in seconds. Create must run first:
 * it releases any earlier player, builds a new one whose completion events this object forwards to
 * the stored callback, and returns a counter value. LoadFile resets, sets the source and prepares
 * synchronously, and the other player methods call SafetyCheck first.
 */
package com.ralvalor.android.audio;

import android.media.MediaPlayer;

import java.io.IOException;

public class AndroidAudioPlayer implements MediaPlayer.OnCompletionListener {

    /**
     * Shared across instances; each Create returns its value and then increments it, so the first
     * call returns "0".
     */
    private static int PlayerCount;
    private CompletionCallback _completionCallback;
    private MediaPlayer _player;

    public String Create(CompletionCallback completionCallback)
    {
        // Create MediaPlayer, releasing the one a previous Create made
        Destroy();
        _player = new MediaPlayer();
        _completionCallback = completionCallback;
        _player.setOnCompletionListener(this);
        return String.valueOf(PlayerCount++);
    }

    private void SafetyCheck()
    {
        if (null == _player)
        {
            throw new NullPointerException("No MediaPlayer to be used");
        }
    }

    /**
     * This releases the player and drops the reference. Afterwards every method except IsPlaying
     * and onCompletion throws.
     */
    public void Destroy() { if (_player != null) { _player.release(); } _player = null; }

    public void LoadFile(String audioFilePath) {
        SafetyCheck();
        try {
            // reset returns the player to idle, so a new data source can be set even after an
            // earlier load.
            _player.reset();
            _player.setDataSource(audioFilePath);
            _player.prepare();
        } catch (IOException audio_init_exc) {
            audio_init_exc.printStackTrace();
        }
    }

    public void Play() {
        SafetyCheck();
        _player.start();
    }

    public void Pause() {
        SafetyCheck();
        _player.pause();
    }

    public void Stop()
    {
        SafetyCheck();
        _player.stop();
        try {
            // After stop a MediaPlayer must be prepared again before start can play, so Stop
            // leaves it ready for the next Play.
            _player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void Seek(float seekSeconds) {
        SafetyCheck();

        float totalTime = GetTotalTime();
        if (seekSeconds < 0f || seekSeconds > totalTime){
            // Out of range: stop playback instead of seeking
            Stop();
            return;
        }

        // Seconds become milliseconds, rounded: 2.5 s gives seekTo(2500).
        _player.seekTo(Math.round(seekSeconds*1000.0f));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (_completionCallback != null) {
            _completionCallback.OnPlayerCompletion();
        }
    }

    public boolean IsPlaying() {
        if(_player == null)
            return false;

        return _player.isPlaying();
    }

    public float GetCurrentTime() {
        SafetyCheck();
        // Milliseconds become seconds: 1500 ms gives 1.5f.
        return _player.getCurrentPosition()*0.001f;
    }

    public float GetTotalTime() {
        SafetyCheck();
        return _player.getDuration()*0.001f;
    }
}
