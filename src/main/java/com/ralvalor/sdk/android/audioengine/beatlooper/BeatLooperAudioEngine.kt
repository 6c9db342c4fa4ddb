/*
 * Wraps a native beat-looping audio engine in a Kotlin class that owns an opaque native handle.
 * The constructor reads the device frame rate and buffer size and clamps the buffer size. It
 * passes these, with the loop, one-shot and group counts, to nativeInit, which returns the handle
 * kept in nativeAudioEnginePointer. Apart from setListener and encodeAudioFile, each public method
 * first checks that the handle is nonzero and then forwards to a matching external function with
 * the handle as its first argument. Native events arrive through a
 * NativeBeatLooperAudioEngineListener and are reposted to the main thread, where integer statuses
 * become SampleStatus values for the public listener.
 */
package com.ralvalor.sdk.android.audioengine.beatlooper

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ralvalor.android.sdk.wrapper.DeviceFeature

/**
 * Beat Looper audio engine wrapper
 */
class BeatLooperAudioEngine(
    context: Context,
    loopBeatLength: Float,
    nbLoops: Int,
    nbOneshots: Int,
    nbGroups: Int,
    bpm: Float
) {

    /**
     * Listener handling BeatLooperAudioEngine events
     */
    private var listener: BeatLooperAudioEngineListener? = null

    /**
     * The listener can be set, replaced or cleared with null at any time. Posted callbacks read
     * this field only when they run on the main thread, so whichever listener is in place at that
     * moment receives the event.
     */
    fun setListener(listener: BeatLooperAudioEngineListener?) {
        this.listener = listener
    }

    /**
     * Sample status
     */
    enum class SampleStatus(val status: Int) {
        /**
         * These integer codes must match what native code returns from nativeLoopStatus and
         * nativeOneshotStatus and passes to the status callbacks, because fromInt maps by this
         * value and not by ordinal.
         */
        UNLOADED(0),
        STOPPED(1),
        PENDINGSTART(2),
        PENDINGRESTART(3),
        PENDINGSTOP(4),
        PLAYING(5);

        companion object {
            /**
             * This is a linear search by code. An integer with no matching entry, such as 6 or -1,
             * makes first throw NoSuchElementException, so loopStatus, oneshotStatus and the
             * status callbacks all fail on unknown codes.
             */
            fun fromInt(status: Int) = values().first { it.status == status }
        }
    }

    /**
     * Supported Effects
     */
    enum class Effect(val status: Int) {
        /**
         * The effect methods send effect.ordinal to native code, not status, so the order of these
         * entries is what native code sees. The two currently agree, for example DELAY has ordinal
         * 3 and status 3.
         */
        FILTER(0),
        FLANGER(1),
        REVERB(2),
        DELAY(3);

        companion object {
            fun fromInt(status: Int) = values().first { it.status == status }
        }
    }

    /**
     * The handler is bound to the main looper, so listener callbacks are delivered on the UI
     * thread whatever thread native code calls them from.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Zero means there is no native engine, which is the case before nativeInit returns and after
     * destroy. ensureValidPointer treats zero as invalid.
     */
    private var nativeAudioEnginePointer: Long = 0

    init {
        // DeviceFeature must be initialised with the context before getInstance is read for the
        // frame rate and buffer size below.
        DeviceFeature.init(context)
        val frameRate = DeviceFeature.getInstance().frameRate.toFloat()

        // The requested buffer size is capped at OPTIMAL_FRAMES_PER_BUFFER,
        // the max slice size is at least MAX_FRAMES_PER_BUFFER.

        val nativeEngineRequestedFramesPerBuffer: Int =
            DeviceFeature.getInstance().framesPerBuffer.let {
                // The device buffer size is capped at 512: a device reporting 960 requests 512,
                // and one reporting 256 requests 256.
                if (it > OPTIMAL_FRAMES_PER_BUFFER) {
                    OPTIMAL_FRAMES_PER_BUFFER
                } else {
                    it
                }
            }
        // The max slice size is the larger of 2048 and the requested size. Since the requested
        // size is at most 512, this yields 2048 for every device value under the current
        // constants.
        val nativeEngineMaxFramesPerSlice: Int =
            if (MAX_FRAMES_PER_BUFFER < nativeEngineRequestedFramesPerBuffer) {
                nativeEngineRequestedFramesPerBuffer
            } else {
                MAX_FRAMES_PER_BUFFER
            }
        // The native listener is created once here and handed to native code, which keeps the only
        // reference this class gives it.
        nativeAudioEnginePointer = nativeInit(
            loopBeatLength,
            nbLoops,
            nbOneshots,
            nbGroups,
            bpm,
            frameRate,
            nativeEngineRequestedFramesPerBuffer,
            nativeEngineMaxFramesPerSlice,
            createNativeBeatLooperAudioEngineListener()
        )
    }

    /**
     * The pointer is zeroed after nativeDestroy so that later calls throw IllegalStateException
     * instead of passing a stale handle. A second destroy call therefore also throws.
     */
    fun destroy() {
        ensureValidPointer()
        nativeDestroy(nativeAudioEnginePointer)
        nativeAudioEnginePointer = 0
    }

    fun startAudioEngine() {
        ensureValidPointer()
        nativeStartAudioEngine(nativeAudioEnginePointer)
    }

    fun stopAudioEngine() {
        ensureValidPointer()
        nativeStopAudioEngine(nativeAudioEnginePointer)
    }

    fun stopAll() {
        ensureValidPointer()
        nativeStopAll(nativeAudioEnginePointer)
    }

    fun startSequencer() {
        ensureValidPointer()
        nativeStartSequencer(nativeAudioEnginePointer)
    }

    fun stopSequencer() {
        ensureValidPointer()
        nativeStopSequencer(nativeAudioEnginePointer)
    }

    fun isSequencerPlaying(): Boolean {
        ensureValidPointer()
        return nativeSequencerIsPlaying(nativeAudioEnginePointer)
    }

    fun getBPM(): Float {
        ensureValidPointer()
        return nativeGetBPM(nativeAudioEnginePointer)
    }

    fun setBPM(bpm: Float) {
        ensureValidPointer()
        return nativeSetBPM(nativeAudioEnginePointer, bpm)
    }

    fun getLoopBeatLength(): Float {
        ensureValidPointer()
        return nativeGetLoopBeatLength(nativeAudioEnginePointer)
    }

    fun getGlobalBeatPosition(): Float {
        ensureValidPointer()
        return nativeGetGlobalBeatPosition(nativeAudioEnginePointer)
    }

    fun getGlobalNormalizedPosition(): Float {
        ensureValidPointer()
        return nativeGetGlobalNormalizedPosition(nativeAudioEnginePointer)
    }

    /*
     * Loops Interface
     */
    fun getNumberGroups(): Int {
        ensureValidPointer()
        return nativeGetNumberGroups(nativeAudioEnginePointer)
    }

    fun getNumberLoops(): Int {
        ensureValidPointer()
        return nativeGetNumberLoops(nativeAudioEnginePointer)
    }

    fun loadLoop(loopID: Int, filePath: String, group: Int) {
        ensureValidPointer()
        nativeLoadLoop(nativeAudioEnginePointer, loopID, filePath, group)
    }

    fun unloadLoop(loopID: Int) {
        ensureValidPointer()
        nativeUnloadLoop(nativeAudioEnginePointer, loopID)
    }

    fun getLoopGroup(loopID: Int): Int {
        ensureValidPointer()
        return nativeGetLoopGroup(nativeAudioEnginePointer, loopID)
    }

    fun startLoop(loopID: Int, startBeatPosition: Float) {
        ensureValidPointer()
        nativeStartLoop(nativeAudioEnginePointer, loopID, startBeatPosition)
    }

    fun stopLoop(loopID: Int, stopBeatPosition: Float) {
        ensureValidPointer()
        nativeStopLoop(nativeAudioEnginePointer, loopID, stopBeatPosition)
    }

    /**
     * The native integer is converted with SampleStatus.fromInt, which throws if native code
     * returns a value outside 0 to 5.
     */
    fun loopStatus(loopID: Int): SampleStatus {
        ensureValidPointer()
        return SampleStatus.fromInt(nativeLoopStatus(nativeAudioEnginePointer, loopID))
    }

    fun getLoopBeatPosition(loopID: Int): Float {
        ensureValidPointer()
        return nativeGetLoopBeatPosition(nativeAudioEnginePointer, loopID)
    }

    fun getLoopNormalizedPosition(loopID: Int): Float {
        ensureValidPointer()
        return nativeGetLoopNormalizedPosition(nativeAudioEnginePointer, loopID)
    }

    /*
     * OneShot Interface
     */
    fun getNumberOneshots(): Int {
        ensureValidPointer()
        return nativeGetNumberOneshots(nativeAudioEnginePointer)
    }

    fun loadOneshot(oneshotID: Int, filePath: String, group: Int) {
        ensureValidPointer()
        return nativeLoadOneshot(nativeAudioEnginePointer, oneshotID, filePath, group)
    }

    fun unloadOneshot(oneshotID: Int) {
        ensureValidPointer()
        nativeUnloadOneshot(nativeAudioEnginePointer, oneshotID)
    }

    fun getOneshotGroup(oneshotID: Int): Int {
        ensureValidPointer()
        return nativeGetOneshotGroup(nativeAudioEnginePointer, oneshotID)
    }

    fun startOneshot(oneshotID: Int) {
        ensureValidPointer()
        nativeStartOneshot(nativeAudioEnginePointer, oneshotID)
    }

    fun stopOneshot(oneshotID: Int) {
        ensureValidPointer()
        nativeStopOneshot(nativeAudioEnginePointer, oneshotID)
    }

    /**
     * This uses the same conversion as loopStatus, so an unknown native code throws here as well.
     */
    fun oneshotStatus(oneshotID: Int): SampleStatus {
        ensureValidPointer()
        return SampleStatus.fromInt(nativeOneshotStatus(nativeAudioEnginePointer, oneshotID))
    }

    fun getOneshotDuration(oneshotID: Int): Float {
        ensureValidPointer()
        return nativeGetOneshotTimeDuration(nativeAudioEnginePointer, oneshotID)
    }

    fun getOneshotTimePosition(oneshotID: Int): Float {
        ensureValidPointer()
        return nativeGetOneshotTimePosition(nativeAudioEnginePointer, oneshotID)
    }

    fun getOneshotNormalizedPosition(oneshotID: Int): Float {
        ensureValidPointer()
        return nativeGetOneshotNormalizedPosition(nativeAudioEnginePointer, oneshotID)
    }

    /*
     * Effects Interface
     */

    fun activateEffect(activate: Boolean, effect: Effect) {
        // The parameter order differs from the native call: activate comes first here but last in
        // nativeActivateEffect. The effect is passed as its ordinal.
        ensureValidPointer()
        nativeActivateEffect(nativeAudioEnginePointer, effect.ordinal, activate)
    }

    fun isEffectActived(effect: Effect): Boolean {
        ensureValidPointer()
        return nativeIsEffectActivated(nativeAudioEnginePointer, effect.ordinal)
    }

    fun sendGroupToEffect(send: Boolean, group: Int, effect: Effect) {
        ensureValidPointer()
        // The native call takes the group before send and the effect ordinal last, which is not
        // the order of this method's parameters.
        nativeSendGroupToEffect(nativeAudioEnginePointer, group, send, effect.ordinal)
    }

    fun isGroupSentToEffect(group: Int, effect: Effect): Boolean {
        ensureValidPointer()
        return nativeIsGroupSentToEffect(nativeAudioEnginePointer, group, effect.ordinal)
    }

    fun setEffectXY(effect: Effect, x: Float, y: Float) {
        ensureValidPointer()
        nativeSetEffectXY(nativeAudioEnginePointer, effect.ordinal, x, y)
    }

    fun getEffectX(effect: Effect): Float {
        ensureValidPointer()
        return nativeGetEffectX(nativeAudioEnginePointer, effect.ordinal)
    }

    fun getEffectY(effect: Effect): Float {
        ensureValidPointer()
        return nativeGetEffectY(nativeAudioEnginePointer, effect.ordinal)
    }

    /*
     * Recording Interface
     */

    fun isRecording(): Boolean {
        ensureValidPointer()
        return nativeRecording(nativeAudioEnginePointer)
    }

    fun getRecordTime(): Float {
        ensureValidPointer()
        return nativeGetRecordTimePosition(nativeAudioEnginePointer)
    }

    /**
     * recordURL is handed to native code unchanged as its filePath argument.
     */
    fun startRecord(recordURL: String) {
        ensureValidPointer()
        nativeStartRecord(nativeAudioEnginePointer, recordURL)
    }

    fun stopRecord(): String {
        ensureValidPointer()
        return nativeStopRecord(nativeAudioEnginePointer)
    }

    /**
     * This method neither checks nor passes the engine pointer, so it does not throw
     * IllegalStateException after destroy or with a zero handle.
     */
    fun encodeAudioFile(inputURL: String, outputURL: String): String {
        return nativeEncodeFileToAAC(inputURL, outputURL)
    }


    /*
     * Privates utils
     */

    private fun createNativeBeatLooperAudioEngineListener(): NativeBeatLooperAudioEngineListener {
        // Each callback posts a runnable instead of calling the listener directly. Events
        // therefore reach the listener in posting order on the main thread, and the listener field
        // is read at delivery time rather than when native code fires the event.
        return object : NativeBeatLooperAudioEngineListener {
            override fun loopStatusChanged(loopID: Int, status: Int) {
                // The status conversion runs inside the posted runnable, so an unknown native code
                // throws on the main thread, not on the caller's thread.
                uiHandler.post { listener?.loopStatusChanged(loopID, SampleStatus.fromInt(status)) }
            }

            override fun oneshotStatusChanged(oneshotID: Int, status: Int) {
                uiHandler.post {
                    listener?.oneshotStatusChanged(oneshotID, SampleStatus.fromInt(status))
                }
            }

            override fun loopStarted(loopID: Int) {
                uiHandler.post { listener?.loopStarted(loopID) }
            }

            override fun oneShotStarted(oneshotID: Int) {
                uiHandler.post { listener?.oneShotStarted(oneshotID) }
            }
        }
    }

   /**
     * Checks if the current native core audio engine pointer is a valid one.
     */
    private fun ensureValidPointer() {
        // This guard is shared by every public method that uses the handle. It rejects calls after
        // destroy, when the pointer is zero.
        if (nativeAudioEnginePointer == 0L) {
            throw IllegalStateException("Core audio engine pointer invalid.")
        }
    }

    companion object {
        /**
         * Both constants are used only by the clamp in init: requested frames are capped at
         * OPTIMAL_FRAMES_PER_BUFFER and the max slice size is floored at MAX_FRAMES_PER_BUFFER.
         */
        const val MAX_FRAMES_PER_BUFFER = 2048
        const val OPTIMAL_FRAMES_PER_BUFFER = 512

        init {
            // The library is loaded during the class's static initialisation, so it is present
            // before any constructor reaches nativeInit.
            System.loadLibrary("beat-looper-audio-engine")
        }
    }

    /**
     * sampleRate receives the device frame rate and requestedFramesPerBurst receives the clamped
     * buffer size. The returned handle is the pointer that every other instance call passes back.
     */
    private external fun nativeInit(
        loopBeatLength: Float,
        nbLoops: Int,
        nbOneshots: Int,
        nbGroups: Int,
        bpm: Float,
        sampleRate: Float,
        requestedFramesPerBurst: Int,
        maxFramesPerSlice: Int,
        listener: NativeBeatLooperAudioEngineListener
    ): Long

    private external fun nativeDestroy(pointer: Long)
    private external fun nativeStartAudioEngine(pointer: Long)
    private external fun nativeStopAudioEngine(pointer: Long)
    private external fun nativeStopAll(pointer: Long)
    private external fun nativeStartSequencer(pointer: Long)
    private external fun nativeStopSequencer(pointer: Long)
    private external fun nativeSequencerIsPlaying(pointer: Long): Boolean
    private external fun nativeGetBPM(pointer: Long): Float
    private external fun nativeSetBPM(pointer: Long, bpm: Float)
    private external fun nativeGetLoopBeatLength(pointer: Long): Float
    private external fun nativeGetGlobalBeatPosition(pointer: Long): Float
    private external fun nativeGetGlobalNormalizedPosition(pointer: Long): Float

    //Loops interface
    private external fun nativeGetNumberGroups(pointer: Long): Int
    private external fun nativeGetNumberLoops(pointer: Long): Int
    private external fun nativeLoadLoop(pointer: Long, loopID: Int, filePath: String, group: Int)
    private external fun nativeUnloadLoop(pointer: Long, loopID: Int)
    private external fun nativeGetLoopGroup(pointer: Long, loopID: Int): Int
    private external fun nativeStartLoop(pointer: Long, loopID: Int, startBeatPosition: Float)
    private external fun nativeStopLoop(pointer: Long, loopID: Int, stopBeatPosition: Float)
    private external fun nativeLoopStatus(pointer: Long, loopID: Int): Int
    private external fun nativeGetLoopBeatPosition(pointer: Long, loopID: Int): Float
    private external fun nativeGetLoopNormalizedPosition(pointer: Long, loopID: Int): Float

    //Oneshots Interface
    private external fun nativeGetNumberOneshots(pointer: Long): Int
    private external fun nativeLoadOneshot(
        pointer: Long,
        oneshotID: Int,
        filePath: String,
        group: Int
    )

    private external fun nativeUnloadOneshot(pointer: Long, oneshotID: Int)
    private external fun nativeGetOneshotGroup(pointer: Long, oneshotID: Int): Int
    private external fun nativeStartOneshot(pointer: Long, oneshotID: Int)
    private external fun nativeStopOneshot(pointer: Long, oneshotID: Int)
    private external fun nativeOneshotStatus(pointer: Long, oneshotID: Int): Int
    private external fun nativeGetOneshotTimeDuration(pointer: Long, oneshotID: Int): Float
    private external fun nativeGetOneshotTimePosition(pointer: Long, oneshotID: Int): Float
    private external fun nativeGetOneshotNormalizedPosition(pointer: Long, oneshotID: Int): Float

    //Effects Interface
    private external fun nativeActivateEffect(pointer: Long, effect: Int, activate: Boolean)
    private external fun nativeIsEffectActivated(pointer: Long, effect: Int): Boolean
    private external fun nativeSendGroupToEffect(
        pointer: Long,
        group: Int,
        send: Boolean,
        effect: Int
    )

    private external fun nativeIsGroupSentToEffect(
        pointer: Long,
        group: Int,
        effect: Int
    ): Boolean

    private external fun nativeSetEffectXY(pointer: Long, effect: Int, x: Float, y: Float)
    private external fun nativeGetEffectX(pointer: Long, effect: Int): Float
    private external fun nativeGetEffectY(pointer: Long, effect: Int): Float

    //Recording interface
    private external fun nativeRecording(pointer: Long): Boolean
    private external fun nativeGetRecordTimePosition(pointer: Long): Float
    private external fun nativeStartRecord(pointer: Long, filePath: String)
    private external fun nativeStopRecord(pointer: Long): String
    private external fun nativeEncodeFileToAAC(inputFilePath: String, outputFilePath: String): String
}
