/*
 * Defines the callbacks the engine delivers to apps on the main thread, with native statuses
 * already converted to SampleStatus values.
 */
package com.ralvalor.sdk.android.audioengine.beatlooper

/**
 * Listener handling Beat looper audio engine events
 */
interface BeatLooperAudioEngineListener {
    fun loopStatusChanged(loopID: Int, status: BeatLooperAudioEngine.SampleStatus)
    fun oneshotStatusChanged(oneshotID: Int, status: BeatLooperAudioEngine.SampleStatus)
    fun loopStarted(loopID: Int)
    fun oneShotStarted(oneshotID: Int)
}
