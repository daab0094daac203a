package com.obdarel.filemanager.shadows;

import android.content.AttributionSource;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the app's process identity that a device's framework hands to media services:
 * under Robolectric AttributionSource.myAttributionSource() finds none on a worker thread, so an
 * AudioTrack made there (the slow-motion preview's sound) could not be created.
 */
@Implements(value = AttributionSource.class, minSdk = 31)
public class ShadowAttributionSourceStandIn {

    @Implementation
    protected static AttributionSource myAttributionSource() {
        return new AttributionSource.Builder(Process.myUid())
                .setPackageName(RuntimeEnvironment.getApplication().getPackageName())
                .build();
    }
}
