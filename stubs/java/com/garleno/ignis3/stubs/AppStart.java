package com.garleno.ignis3.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric from the manifest, with the stand-ins of stubs/,
 * and lets it poll once. The native stand-in prints each call it receives.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.start();
        Device.poll();
    }
}
