package com.meldarel.touch;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock turns SystemClock.sleep into a jump of its fake time, so the app's polling
 * loops (3 ms sleeps while a server reply comes in) would give up at once. Here the calling thread
 * really sleeps, as it would on a device, and the fake time stays where the test puts it.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
