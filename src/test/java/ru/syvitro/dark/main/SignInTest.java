/*
 * Starts MainActivity with no stored user, so the login button shows, and follows its click into
 * LoginActivity. Device.signInThroughVk completes the sign-in. The test then checks the user id,
 * access token and name in the default preferences, and the OK result. It feeds that result back
 * to MainActivity by hand and expects the login button gone and the search bar shown.
 */
package ru.syvitro.dark.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aTabWithoutUserSignsInAndReloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        View login = main.findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, login.getVisibility());

        login.performClick();
        // The click starts LoginActivity for a result, and its intent is reused to build the real
        // activity.
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        Device.signInThroughVk(loginActivity);
        // The login screen finishes once sign-in is done, and only then are the preferences
        // checked.
        Device.waitFor(loginActivity::isFinishing);

        assertEquals("1001", prefs.getString("USER_ID", "NA"));
        assertEquals("tok-ivan-1001", prefs.getString("ACCESS_TOKEN", "NA"));
        assertEquals("Ivan", prefs.getString("name", null));
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());

        // Robolectric does not route results between activities on its own, so the result is
        // delivered to MainActivity explicitly.
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_search).getVisibility());
    }
}
