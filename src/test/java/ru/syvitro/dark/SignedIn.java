package ru.syvitro.dark;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.main.MainActivity;

/**
 * The stand-in server's user 1001 (Ivan Petrov) signed in: what sign-in and the cookie sync leave
 * in the preferences. Opens the main screen on a tab.
 */
public final class SignedIn {

    public static final String USER = "1001";
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private SignedIn() {
    }

    public static void asIvan() throws Exception {
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServerProcess.ensureStarted();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", USER)
                .putString("ACCESS_TOKEN", "tok-ivan-1001")
                .putString("cookies", "remixsid=sid-ivan-1001")
                .commit();
    }

    /** Opens the main screen and swipes tab by tab to the section's tab. */
    public static MainActivity openTab(int section) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        OPEN.add(controller);
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        for (int i = 1; i <= section; i++) {
            pager.setCurrentItem(i, false);
            Device.waitFor(() -> inView(pager) != null);
        }
        return main;
    }

    /** Closes the screens the test opened, so they hear no later events. */
    public static void closeScreens() {
        for (ActivityController<?> controller : OPEN) controller.pause().stop().destroy();
        OPEN.clear();
    }

    /** The root view of the tab in view (tabs share view ids). */
    public static View page(MainActivity main) {
        return inView(main.findViewById(R.id.main_pager));
    }

    private static View inView(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getWidth() > 0 && child.getLeft() == pager.getScrollX()) return child;
        }
        return null;
    }

    /** The texts of a list's rows, each row's texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" | ", texts(list.getChildAt(i))));
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The list's row whose texts hold the text. */
    public static View row(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in\n" + String.join("\n", rows));
    }

    /** Long-presses the row and waits for its action sheet. */
    public static View sheetOf(FragmentActivity activity, RecyclerView list, String title) {
        Device.waitFor(() -> String.join("\n", rows(list)).contains(title));
        row(list, title).performLongClick();
        Device.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        Device.waitFor(() -> sheet.getDialog() != null && sheet.getDialog().isShowing());
        return sheet.getDialog().getWindow().getDecorView();
    }
}
