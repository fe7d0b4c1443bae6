/*
 * Exercises the tab at index 1. Its list first shows recommendations, which leave out the user's
 * own tracks, and the section spinner switches it to the top list. A second test presses the
 * follow button on the group prompt. It checks that the prompt hides, and that it stays hidden
 * when the tab is opened again. Setup signs in through the shared helper, and teardown closes all
 * screens.
 */
package ru.syvitro.dark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.syvitro.dark.Device;
import ru.syvitro.dark.R;
import ru.syvitro.dark.SignedIn;
import ru.syvitro.dark.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PopularTabTest {

    @Before
    public void signIn() throws Exception {
        SignedIn.asIvan();
    }

    @After
    public void close() {
        SignedIn.closeScreens();
    }

    @Test
    public void recommendationsThenTheTopList() {
        MainActivity main = SignedIn.openTab(1);
        RecyclerView list = SignedIn.page(main).findViewById(R.id.rv_my_music);
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Utekai | Mumiy Troll"));
        // recommendations leave out the user's own tracks
        assertFalse(String.join("\n", SignedIn.rows(list)).contains("Zvezda po imeni Solntse"));

        Spinner section = SignedIn.page(main).findViewById(R.id.sp_title);
        // Position 1 of the spinner is the top list, where the user's own track does appear.
        assertEquals("Recommendations", section.getSelectedItem());
        section.setSelection(1);
        Device.waitFor(() -> String.join("\n", SignedIn.rows(list)).contains("Zvezda po imeni Solntse | Kino"));
    }

    @Test
    public void followingTheGroupJoinsItOnce() {
        MainActivity main = SignedIn.openTab(1);
        View follow = SignedIn.page(main).findViewById(R.id.follow_group);
        // The prompt becomes visible only after the tab has loaded, so the test waits before
        // clicking follow.
        Device.waitFor(() -> follow.getVisibility() == View.VISIBLE);

        SignedIn.page(main).findViewById(R.id.follow).performClick();
        Device.waitFor(() -> follow.getVisibility() == View.GONE);

        // a member is not asked again
        MainActivity again = SignedIn.openTab(1);
        RecyclerView list = SignedIn.page(again).findViewById(R.id.rv_my_music);
        // Waiting for rows means the reopened tab has finished loading before the prompt is
        // judged; checking earlier could pass before the tab had decided anything.
        Device.waitFor(() -> list.getChildCount() > 0);
        // Checking for "not VISIBLE" accepts both GONE and INVISIBLE.
        assertTrue(SignedIn.page(again).findViewById(R.id.follow_group).getVisibility() != View.VISIBLE);
    }
}
