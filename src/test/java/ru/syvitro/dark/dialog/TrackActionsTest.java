/*
 * Each test signs in, opens a tab of MainActivity, long-presses a row through SignedIn.sheetOf to
 * get its action sheet and clicks an entry. It then waits with Device.waitFor for the text or
 * toast the server's answer produces. Screens the sheet starts are taken from Robolectric's record
 * of started activities and built from that same intent. The tall screen qualifier lays out more
 * rows, so the lists have the rows the tests look for. After each test, the opened screens are
 * closed.
 */
package ru.syvitro.dark.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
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
import ru.syvitro.dark.activity.FindActivity;
import ru.syvitro.dark.main.MainActivity;

/** The action sheet of a track (a row's long press) and the screen it opens for finding more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TrackActionsTest {

    /**
     * The MainActivity of the running test, set by openTab or myMusic; sheets, toasts and string
     * resources are looked up through it.
     */
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        SignedIn.asIvan();
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    /**
     * Joins row texts with newlines for substring checks and for failure messages.
     */
    private static String rows(RecyclerView list) {
        return String.join("\n", SignedIn.rows(list));
    }

    private RecyclerView myMusic() {
        // Reopening the tab loads the list again, which is why the remove test calls this once
        // more afterwards.
        main = SignedIn.openTab(2);
        return SignedIn.page(main).findViewById(R.id.rv_my_music);
    }

    @Test
    public void theSheetMeasuresTheFileAndShowsLyrics() {
        RecyclerView list = myMusic();
        View sheet = SignedIn.sheetOf(main, list, "Gruppa krovi");
        // The expected size follows from 285 × 128000 / 8 = 4,560,000 bytes, divided by 1,048,576
        // ≈ 4.35, so the label uses binary megabytes with two decimals.
        TextView size = sheet.findViewById(R.id.item_size), quality = sheet.findViewById(R.id.item_quality);
        // 285 s at 128 kbps
        Device.waitFor(() -> "4.35 MB".contentEquals(size.getText()) && "128kbps".contentEquals(quality.getText()));

        sheet.findViewById(R.id.rl_search_lyrics).performClick();
        TextView lyrics = sheet.findViewById(R.id.txt_view);
        // Waits for the lyrics view to fill with the start of the returned text.
        Device.waitFor(() -> lyrics.getText().toString().startsWith("Teplee mesto"));
    }

    @Test
    public void lyricsNobodyHasSaySo() {
        RecyclerView list = myMusic();
        View sheet = SignedIn.sheetOf(main, list, "Orbit bez sakhara");
        sheet.findViewById(R.id.rl_search_lyrics).performClick();
        TextView lyrics = sheet.findViewById(R.id.txt_view);
        // A track without lyrics shows the not-found string in the same view.
        Device.waitFor(() -> main.getString(R.string.messag_not_found).contentEquals(lyrics.getText()));
    }

    @Test
    public void addingAndRemovingATrackChangesMyMusic() {
        main = SignedIn.openTab(0);
        EditText query = main.findViewById(R.id.et_search);
        query.setText("utekai");
        // onEditorAction with IME_ACTION_SEARCH runs the same path as the keyboard's search key.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View sheet = SignedIn.sheetOf(main, main.findViewById(R.id.rv_search), "Utekai");
        sheet.findViewById(R.id.rl_add_to_my_music).performClick();
        Device.waitFor(() -> main.getString(R.string.message_successful).equals(ShadowToast.getTextOfLatestToast()));

        RecyclerView mine = myMusic();
        View ownSheet = SignedIn.sheetOf(main, mine, "Utekai");
        // For a track already in My Music, the add entry is hidden.
        assertEquals(View.GONE, ownSheet.findViewById(R.id.rl_add_to_my_music).getVisibility());
        // Clearing the toast history stops the next wait from matching the earlier success toast.
        ShadowToast.reset();
        ownSheet.findViewById(R.id.rl_remove_from_my_music).performClick();
        Device.waitFor(() -> main.getString(R.string.message_successful).equals(ShadowToast.getTextOfLatestToast()));

        RecyclerView reloaded = myMusic();
        // Waiting for another track first proves the list has loaded, so the absence check that
        // follows is meaningful.
        Device.waitFor(() -> rows(reloaded).contains("Gruppa krovi"));
        assertFalse(rows(reloaded).contains("Utekai"));
    }

    @Test
    public void theArtistAndSimilarTracksOpenInTheFindScreen() {
        RecyclerView list = myMusic();
        View sheet = SignedIn.sheetOf(main, list, "Gruppa krovi");
        sheet.findViewById(R.id.rl_search_artist).performClick();
        // The sheet's click is recorded as an intent with action "artist"; the same intent builds
        // the results screen.
        Intent artist = shadowOf(main).getNextStartedActivity();
        assertEquals("artist", artist.getAction());
        FindActivity byArtist = Robolectric.buildActivity(FindActivity.class, artist).setup().get();
        RecyclerView found = byArtist.findViewById(R.id.rv_search);
        Device.waitFor(() -> rows(found).contains("Pachka sigaret | Kino"));
        // Results are limited to the artist, so a track by another artist must not appear.
        assertFalse(rows(found).contains("Zemfira"));

        // The sheet is opened again before the second action.
        sheet = SignedIn.sheetOf(main, list, "Gruppa krovi");
        sheet.findViewById(R.id.rl_search_similar).performClick();
        Intent similar = shadowOf(main).getNextStartedActivity();
        assertEquals("similar", similar.getAction());
        FindActivity alike = Robolectric.buildActivity(FindActivity.class, similar).setup().get();
        RecyclerView related = alike.findViewById(R.id.rv_search);
        // tracks of the same artist come first
        Device.waitFor(() -> related.getChildCount() > 1);
        // rows(related) is the failure message, so a failing run prints every row.
        assertTrue(rows(related), SignedIn.rows(related).get(1).contains("Kino"));
    }

    @Test
    public void theGlobalSearchAndAnEmptyResult() {
        // The "global" action searches by the artist_name and title_name extras.
        FindActivity global = Robolectric.buildActivity(FindActivity.class, new Intent("global")
                .putExtra("artist_name", "Zemfira").putExtra("title_name", "Iskala")).setup().get();
        RecyclerView found = global.findViewById(R.id.rv_search);
        // Rows read "title | artist | m:ss"; 3:58 is 238 seconds.
        Device.waitFor(() -> rows(found).contains("Iskala | Zemfira | 3:58"));

        FindActivity none = Robolectric.buildActivity(FindActivity.class, new Intent("global")
                .putExtra("artist_name", "Nobody").putExtra("title_name", "Nothing")).setup().get();
        View empty = none.findViewById(R.id.empty_image);
        Device.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // An empty result shows the empty image and hides the list itself.
        assertEquals(View.GONE, none.findViewById(R.id.rv_search).getVisibility());
    }

    @Test
    public void aRefusedTokenSaysNoAccess() {
        // Replaces the token after sign-in, so the requests that follow send "expired". The search
        // still lists rows, and only the sheet's request is refused.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ACCESS_TOKEN", "expired").commit();
        main = SignedIn.openTab(0);
        EditText query = main.findViewById(R.id.et_search);
        query.setText("utekai");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = main.findViewById(R.id.rv_search);
        Device.waitFor(() -> rows(found).contains("Utekai"));
        // the sheet first asks VK for the file's address, which the expired token is refused
        SignedIn.row(found, "Utekai").performLongClick();
        Device.waitFor(() -> main.getString(R.string.message_no_access).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, no fragment tagged "dialog" is added.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
