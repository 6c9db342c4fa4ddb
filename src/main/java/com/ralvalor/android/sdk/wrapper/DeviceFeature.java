/*
 * Process-wide holder of the device's native audio output frame rate and frames per buffer. init
 * builds the single instance once from a Context, and later init calls return it unchanged.
 * getInstance throws until init has run, and release clears the instance so the next init reads
 * the properties again.
 */
package com.ralvalor.android.sdk.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class DeviceFeature {

    private static final String TAG = "DeviceFeature";
    private static DeviceFeature sInstance;
    /**
     * The defaults of 480 frames and 48000 Hz stay in effect when the API level is below 17 or the
     * AudioManager property is null.
     */
    private int mFramesPerBuffer = 10 * 48;
    private int mFrameRate = 48 * 1000;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private DeviceFeature(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        final AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(
            Context.AUDIO_SERVICE);
        final String nativeFramesPerBuffer = am.getProperty(
            AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (nativeFramesPerBuffer != null) {
            // Integer.parseInt throws NumberFormatException if the property is not a decimal
            // number.
            mFramesPerBuffer = Integer.parseInt(nativeFramesPerBuffer);
        }
        final String nativeSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (nativeSampleRate != null) {
            mFrameRate = Integer.parseInt(nativeSampleRate);
        }
    }

    @NonNull
    public static DeviceFeature getInstance() {
        // Read once into a local, so the check and the return see the same value.
        final DeviceFeature instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException(
                "Singleton has not been initialized. Use init(Context) to initialize it at" +
                    " least the first time.");
        }

        return instance;
    }

    @NonNull
    public static DeviceFeature init(@NonNull final Context context) {
        if (sInstance == null) {
            sInstance = new DeviceFeature(context);
        }

        return sInstance;
    }

    public static void release() {
        sInstance = null;
    }

    public int getFramesPerBuffer() {
        return mFramesPerBuffer;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
