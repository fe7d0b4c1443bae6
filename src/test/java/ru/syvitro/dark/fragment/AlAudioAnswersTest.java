/*
 * Replaces App's static songApi with a dynamic proxy whose methods all return one fake Call. That
 * Call posts to the main looper either a success with a given text/html body or a failure with a
 * given IOException message. Each test installs its answer first, opens a tab, and waits for the
 * UI state that answer leads to. After each test the screens are closed and the field is set back
 * to null.
 */
package ru.syvitro.dark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.api.SongApi;
import ru.syvitro.dark.app.App;
import ru.syvitro.dark.main.MainActivity;

/**
 * The forms of al_audio answers that ApiUtils reads, each as the tab shows it. The answers the
 * stand-in server doesn't give (VK's older form, a connection that fails) come from a fake API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AlAudioAnswersTest {

    /**
     * One track row in the array form used by the answers; its 285-second length is shown as 4:45.
     */
    private static final String TRACK = "[\"501\",\"1001\",\"\",\"Gruppa krovi\",\"Kino\",285,0,0,\"\",0,0,\"\",\"[]\","
            + "\"a/b/c/d/e/f\",\"https://sun9-1.userapi.com/c/1.jpg,https://sun9-1.userapi.com/c/1.jpg\"]";

    @Before
    public void signIn() throws Exception {
        SignedIn.asIvan();
    }

    @After
    public void realApi() {
        SignedIn.closeScreens();
        // This runs after the screens close, so no open screen is left holding the fake.
        ReflectionHelpers.setStaticField(App.class, "songApi", null);
    }

    /** al_audio answers with this body, or fails with this message when body is null. */
    private static void answer(String body, String failure) {
        // Of this Call's methods, only enqueue delivers an answer; the others return fixed values.
        Call<ResponseBody> call = new Call<ResponseBody>() {
            @Override
            public void enqueue(Callback<ResponseBody> callback) {
                // Posting to the main looper makes the callback run after enqueue returns and on
                // the main thread, as Retrofit does on a phone.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (body != null)
                        callback.onResponse(this, Response.success(ResponseBody.create(MediaType.get("text/html"), body)));
                    else callback.onFailure(this, new IOException(failure));
                });
            }

            @Override public Response<ResponseBody> execute() { throw new UnsupportedOperationException(); }
            @Override public boolean isExecuted() { return false; }
            @Override public void cancel() { }
            @Override public boolean isCanceled() { return false; }
            // clone returns the same object, so a cloned call answers in the same way.
            @Override public Call<ResponseBody> clone() { return this; }
            // Code that reads call.request() gets a request addressed to App.VK_URL.
            @Override public Request request() { return new Request.Builder().url(App.VK_URL).build(); }
            @Override public Timeout timeout() { return Timeout.NONE; }
        };
        // Every SongApi method, whatever its arguments, returns this one call, so all requests
        // made through songApi get the same answer.
        ReflectionHelpers.setStaticField(App.class, "songApi", Proxy.newProxyInstance(SongApi.class.getClassLoader(),
                new Class<?>[]{SongApi.class}, (proxy, method, args) -> call));
    }

    @Test
    public void theOlderJsonFormListsTheTracks() {
        // The older form: sections separated by "<!>", with a "<!json>" section that holds the
        // list.
        answer("<!--26<!>audio.css<!>0<!>0<!><!json>{\"list\":[" + TRACK + "]}<!><!bool>", null);
        View page = SignedIn.page(SignedIn.openTab(2));
        RecyclerView list = page.findViewById(R.id.rv_my_music);
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi | Kino | 4:45"));
    }

    @Test
    public void anAnswerWithoutListOrSignInPageIsNoAccess() {
        // A payload with code 0 and markup has neither a list nor a sign-in page, and leads to the
        // no-access text.
        answer("{\"payload\":[0,[\"<div>error</div>\"]]}", null);
        MainActivity main = SignedIn.openTab(4);
        View page = SignedIn.page(main);
        // Tab 4 lists friends; clicking the first one requests that friend's audio, which receives
        // this answer.
        RecyclerView friends = page.findViewById(R.id.rv_my_playlist);
        Device.waitFor(() -> friends.getChildCount() > 0);
        friends.getChildAt(0).performClick();
        TextView empty = page.findViewById(R.id.empty_image);
        Device.waitFor(() -> main.getString(R.string.message_no_access).contentEquals(empty.getText()));
    }

    @Test
    public void aStaleSessionOffersTheCookieSync() {
        // Code 3 with a login URL leads to the sync offer, and the list is INVISIBLE rather than
        // GONE.
        answer("{\"payload\":[3,[\"\\\"https:\\/\\/login.vk.com\\/?act=login\\\"\"]]}", null);
        View page = SignedIn.page(SignedIn.openTab(2));
        Device.waitFor(() -> page.findViewById(R.id.sec_sync).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.rv_my_music).getVisibility());
    }

    @Test
    public void aFailedConnectionTurnsToOfflineMode() {
        // A failure whose message reports a failed connection switches online_mode off and shows a
        // snackbar with an action.
        answer(null, "failed to connect to vk.com/127.0.0.1 (port 443) after 15000ms");
        MainActivity main = SignedIn.openTab(2);
        Device.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(main).getBoolean("online_mode", true));
        assertTrue(main.findViewById(com.google.android.material.R.id.snackbar_action).isShown());
    }

    @Test
    public void aSearchTimeoutSaysSo() {
        // A failure with the message "timeout" makes the search show the timeout text and hide its
        // list.
        answer(null, "timeout");
        MainActivity main = SignedIn.openTab(0);
        TextView query = main.findViewById(R.id.et_search);
        query.setText("kino");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        TextView empty = main.findViewById(R.id.empty_image);
        Device.waitFor(() -> main.getString(R.string.message_timeout).contentEquals(empty.getText()));
        assertFalse(main.findViewById(R.id.rv_search).isShown());
    }
}
