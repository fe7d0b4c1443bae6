/*
 * Checks two file helpers on a file in the app's cache directory. One gives a size string, and the
 * other a bitrate derived from the file's length and a duration in seconds. Each returns an empty
 * string when the duration is unknown or the file is missing.
 */
package ru.syvitro.dark.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void sizeAndBitrateOfAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "track.frogo");
        // 200 s at 320 kbps: 8,000,000 bytes
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength makes the file that long without writing any data; only its length matters
            // here.
            f.setLength(8_000_000);
        }
        // 8,000,000 / 1,048,576 = 7.629..., shown with two decimals as "7.63 MB".
        assertEquals("7.63 MB", Helper.getSizeUri(context, file.getPath()));
        // 8,000,000 bytes × 8 / 200 s / 1000 = 320 kbps, returned as a string; the duration is
        // passed as a string of seconds.
        assertEquals("320", Helper.getQualityUri(context, file.getPath(), "200"));
        // an unknown duration or a missing file gives no bitrate
        assertEquals("", Helper.getQualityUri(context, file.getPath(), "null"));
        assertEquals("", Helper.getSizeUri(context, file.getPath() + ".missing"));
    }
}
