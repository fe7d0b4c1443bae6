/*
 * Robolectric shadow for Equalizer that answers the band level range query itself and passes every
 * other parameter to ShadowEqualizer.
 */
package ru.syvitro.dark.service;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The device's equalizer: Robolectric's has no band level range, a phone's has ±15 dB. */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    @Override
    protected java.util.Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // The parameter id is read as an int at offset 0 in native byte order, the layout
        // Equalizer uses for its parameter buffers.
        if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_LEVEL_RANGE) {
            // Two shorts in millibels: the minimum at byte 0 and the maximum at byte 2.
            return java.util.Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                    .putShort(0, (short) -1500).putShort(2, (short) 1500));
        }
        return super.getDefaultParameter(parameter);
    }
}
