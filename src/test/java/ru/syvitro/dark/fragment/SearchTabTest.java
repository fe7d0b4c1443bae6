/*
 * Drives the search box of the first tab. Typing a query and sending the IME search action fills
 * the result list, and a pull-down repeats the search. A second test checks the toast for an empty
 * query and the not-found message for a query with no hits. Setup signs in, opens tab 0, and keeps
 * the query field and result list in fields that both tests use.
 */
package ru.syvitro.dark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SearchTabTest {

    private MainActivity main;
    private EditText query;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        SignedIn.asIvan();
        main = SignedIn.openTab(0);
        query = main.findViewById(R.id.et_search);
        list = main.findViewById(R.id.rv_search);
    }

    /**
     * Sets the text, then fires the editor action the keyboard's search key sends, the same path a
     * user takes.
     */
    private void search(String text) {
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    @Test
    public void searchListsTheMatchingTracks() {
        search("kino");
        // Both conditions are needed: the list must be shown and must have bound rows before its
        // text is read.
        Device.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        String rows = String.join("\n", SignedIn.rows(list));
        assertTrue(rows, rows.contains("Gruppa krovi | Kino | 4:45"));
        // Besides the tracks, the rows include a summary line counting the results, three for this
        // query.
        assertTrue(rows, rows.contains("3 audio files"));
        assertTrue(rows, !rows.contains("Zemfira"));

        // pulling the list down searches again
        RecyclerRefreshLayout pull = main.findViewById(R.id.refresh_layout);
        // The refresh indicator is on right after the pull. The test waits for it to clear before
        // reading rows again, so the last assertion sees the second search's result.
        Device.pullDown(pull);
        assertTrue(pull.isRefreshing());
        Device.waitFor(() -> !pull.isRefreshing());
        assertTrue(String.join("\n", SignedIn.rows(list)).contains("Gruppa krovi | Kino | 4:45"));
    }

    @Test
    public void emptyQueryAndNothingFound() {
        search("");
        // An empty query is rejected at once with a toast, so no wait is needed before reading it.
        assertEquals(main.getString(R.string.message_query_empty), ShadowToast.getTextOfLatestToast());

        search("no such song");
        TextView empty = main.findViewById(R.id.empty_image);
        // contentEquals compares with the TextView's CharSequence whatever its concrete type, such
        // as a Spanned.
        Device.waitFor(() -> main.getString(R.string.message_item_not_found).contentEquals(empty.getText()));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
