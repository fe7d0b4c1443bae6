/*
 * Robolectric shadow that replaces ResultReceiver.send. It reads the receiver's private handler
 * and posts onReceiveResult to it. When the receiver has no handler, it calls onReceiveResult at
 * once. DownloadCacheTest installs it through @Config.
 */
package ru.syvitro.dark.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The device's ResultReceiver: a result goes to the receiver's handler, as on a phone. */
@Implements(ResultReceiver.class)
public class DeviceResultReceiver {

    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // Read by reflection because mHandler is private in ResultReceiver.
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
        // With a handler, the result arrives only when that handler's looper runs, not inside
        // send.
        if (handler != null) handler.post(deliver);
        else deliver.run();
    }
}
