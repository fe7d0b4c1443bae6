/*
 * Signs in, saves the name preferences and opens RemoveAdsActivity with user extras. Without the
 * PaidStore shadow the test checks that activating records nothing and that cancelling closes the
 * screen. With PaidStore the screen is opened with the "btn_click" action. The test then waits for
 * the is_amk preference, drops the pending restart and checks that a new FindActivity hides its
 * banner.
 */
package ru.syvitro.dark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;

/** The purchase screen, as Helper.checkIsAmk opens it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The app's default preferences, where the screen records a purchase under is_amk; both tests
     * read them.
     */
    private SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        SignedIn.asIvan();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before the activity is built.
        prefs.edit().putString("name", "Ivan").putString("surname", "Petrov").commit();
    }

    /**
     * action is null for a plain open. The paid test passes "btn_click" and clicks nothing, so the
     * purchase has to start from the action alone.
     */
    private RemoveAdsActivity open(String action) {
        return Robolectric.buildActivity(RemoveAdsActivity.class, new Intent(action)
                .putExtra("USER_ID", "1001").putExtra("name", "Ivan").putExtra("surname", "Petrov")).setup().get();
    }

    @Test
    public void unpaidTheScreenShowsTheUserAndStaysWithoutActivation() {
        RemoveAdsActivity screen = open(null);
        assertEquals("Ivan Petrov", ((TextView) screen.findViewById(R.id.full_name)).getText().toString());
        assertEquals("id 1001", ((TextView) screen.findViewById(R.id.user_id)).getText().toString());

        screen.findViewById(R.id.btn_activate).performClick();
        // Waits half a second of wall-clock time so that a purchase callback, had one been posted,
        // would have run before the checks that nothing changed.
        long end = System.currentTimeMillis() + 500;
        Device.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(prefs.getBoolean("is_amk", false));
        // null means no toast was shown at all during the test.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidThePurchaseIsRecordedAndTheBannersGo() {
        RemoveAdsActivity screen = open("btn_click");
        // Waits until the purchase listener, posted by PaidStore, has recorded the purchase.
        Device.waitFor(() -> prefs.getBoolean("is_amk", false));
        // Must come after the wait, because the restart is only posted once the purchase
        // completes.
        PaidStore.cancelRestart();
        assertEquals(screen.getString(R.string.message_payment_successful), ShadowToast.getTextOfLatestToast());

        FindActivity find = Robolectric.buildActivity(FindActivity.class, new Intent("global")
                .putExtra("artist_name", "Kino").putExtra("title_name", "")).setup().get();
        // A FindActivity created after the flag is set must leave its ad view GONE.
        assertEquals(View.GONE, find.findViewById(R.id.adView).getVisibility());
    }
}
