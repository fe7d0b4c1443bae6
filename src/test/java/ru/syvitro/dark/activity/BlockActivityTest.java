/*
 * Builds BlockActivity with an update_url extra, clicks its install button and checks that the
 * screen starts an ACTION_VIEW intent whose data is exactly that URL.
 */
package ru.syvitro.dark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.syvitro.dark.R;

@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {

    @Test
    public void updateButtonOpensTheUpdateUrl() {
        String url = "https://player-site.example/update.apk";
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class,
                new Intent().putExtra("update_url", url)).setup().get();

        activity.findViewById(R.id.btn_install_dialog).performClick();

        // Robolectric records the intent instead of opening a browser; this returns that recorded
        // intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Comparing against Uri.parse of the same string checks that the URL is passed through
        // unchanged.
        assertEquals(Uri.parse(url), opened.getData());
    }
}
