package com.ralvalor.sdk.android.audioengine.beatlooper

/**
 * Listener handling Beat looper audio engine events
 */
interface NativeBeatLooperAudioEngineListener {
    /**
     * status is a raw integer, converted with SampleStatus.fromInt before it reaches app
     * listeners.
     */
    fun loopStatusChanged(loopID: Int, status: Int)
    fun oneshotStatusChanged(oneshotID: Int, status: Int)
    fun loopStarted(loopID: Int)
    fun oneShotStarted(oneshotID: Int)
}
