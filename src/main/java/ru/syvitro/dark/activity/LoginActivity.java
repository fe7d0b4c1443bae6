/*
 * Runs the VK SDK sign-in once and stores the token's user id and access token in the default
 * preferences. It then fetches the user's name and 200-pixel photo with users.get before closing.
 * Control passes onCreate → VKSdk.login → onActivityResult → loadProfile → done. done runs after
 * the profile request whether it succeeds, fails or cannot be parsed, so a profile problem does
 * not stop the sign-in from finishing. With a "tag" extra the screen hands that tag back as its
 * result; without one it opens MainActivity.
 */
package ru.syvitro.dark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONObject;

import ru.syvitro.dark.R;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.main.MainActivity;

/**
 * Signs the user in through the VK SDK and stores USER_ID, ACCESS_TOKEN and the profile (name,
 * surname, photo200). Opened for a result (with the asking tab's "tag") it returns to its caller;
 * opened plainly it goes on to the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Scopes passed to VKSdk.login, and so the rights the stored access token carries.
     */
    private static final String[] SCOPE = {"audio", "friends", "wall", "groups", "offline"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sign-in starts only on a fresh start; after a recreation the flow already under way
        // still returns through onActivityResult, and calling login again would open a second one.
        if (savedInstanceState == null) VKSdk.login(this, SCOPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not its own sign-in, and only
        // then is the result passed on to the superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // apply writes to disk in the background, but the in-memory preferences already
                // hold both values for anything that reads them next.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                        .putString("USER_ID", token.userId)
                        .putString("ACCESS_TOKEN", token.accessToken).apply();
                // The fresh token is passed on directly instead of being read back from the
                // preferences.
                loadProfile(token.accessToken);
            }

            @Override
            public void onError(VKError error) {
                // Type 1 gives the long error toast; finishing without setResult leaves the caller
                // with RESULT_CANCELED, so MainActivity posts no login refresh.
                Helper.getInstance(LoginActivity.this).showToast(getString(R.string.message_no_access), 1);
                finish();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The profile is stored when it comes; signing in goes on either way. */
    private void loadProfile(String token) {
        // users.get without user ids answers for the token's own user; photo_200 is requested as
        // an extra field.
        VKApi.users().get(VKParameters.from("access_token", token, "fields", "photo_200"))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            // The answer has the form {"response":[user]}; a missing array or name
                            // throws and is only logged, leaving any earlier stored profile as it
                            // was.
                            JSONObject user = response.json.getJSONArray("response").getJSONObject(0);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                            // photo_200 is optional; optString falls back to null, and putString
                            // with null removes the "photo200" key.
                            editor.putString("name", user.getString("first_name"))
                                    .putString("surname", user.getString("last_name"))
                                    .putString("photo200", user.optString("photo_200", null)).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after a parse failure too, so the sign-in still finishes.
                        done();
                    }

                    @Override
                    public void onError(VKError error) {
                        // A failed profile request still finishes the sign-in, with the token
                        // already stored.
                        done();
                    }
                });
    }

    private void done() {
        // "tag" is present only when Helper.login opened this screen; it is echoed back so
        // MainActivity can post a Refresh named tag + "login".
        if (getIntent().hasExtra("tag")) {
            setResult(RESULT_OK, new Intent().putExtra("tag", getIntent().getStringExtra("tag")));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Called in both branches so the sign-in screen leaves the back stack.
        finish();
    }
}
