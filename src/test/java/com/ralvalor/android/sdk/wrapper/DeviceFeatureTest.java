/*
 * Replaces the hidden android.media.AudioSystem with a shadow whose output sampling rate and frame
 * count come from static fields. This lets each test choose what AudioManager reports. The tests
 * check that DeviceFeature.init reads these values, falls back to 48000 and 480 when they are
 * absent, and keeps one instance that getInstance hands out until release.
 */
package com.ralvalor.android.sdk.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFeatureTest.ShadowOutputAudioSystem.class)
public class DeviceFeatureTest {

    /**
     * Feeds AudioManager's output properties; 0 leaves a property absent.
     */
    @Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
    public static class ShadowOutputAudioSystem {
        /**
         * Static so a test can set the values before init reads them through AudioManager.
         */
        static int samplingRate;
        static int frameCount;

        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return samplingRate;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return frameCount;
        }
    }

    @After
    public void tearDown() {
        // Releasing the instance and zeroing both fields after each test means every test starts
        // with no instance and absent properties, whatever order JUnit runs them in.
        DeviceFeature.release();
        ShadowOutputAudioSystem.samplingRate = 0;
        ShadowOutputAudioSystem.frameCount = 0;
    }

    @Test
    public void initReadsTheOutputProperties() {
        ShadowOutputAudioSystem.samplingRate = 44100;
        ShadowOutputAudioSystem.frameCount = 256;
        final DeviceFeature deviceFeature = DeviceFeature.init(RuntimeEnvironment.getApplication());
        assertEquals(44100, deviceFeature.getFrameRate());
        assertEquals(256, deviceFeature.getFramesPerBuffer());
        // init stores the instance it returns, and getInstance then gives back that same object.
        assertEquals(deviceFeature, DeviceFeature.getInstance());
    }

    @Test
    public void initKeepsTheDefaultsWhenThePropertiesAreAbsent() {
        final DeviceFeature deviceFeature = DeviceFeature.init(RuntimeEnvironment.getApplication());
        // With both properties absent, the defaults are 48000 frames per second and 480 frames per
        // buffer.
        assertEquals(48000, deviceFeature.getFrameRate());
        assertEquals(480, deviceFeature.getFramesPerBuffer());
    }

    @Test
    public void getInstanceThrowsBeforeInitAndAfterRelease() {
        // Before any init, and again after release, getInstance throws IllegalStateException.
        assertThrows(IllegalStateException.class, DeviceFeature::getInstance);
        DeviceFeature.init(RuntimeEnvironment.getApplication());
        DeviceFeature.release();
        assertThrows(IllegalStateException.class, DeviceFeature::getInstance);
    }
}
