package ru.syvitro.dark;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.main.MainActivity;

/**
 * The stand-in server's user 1001 (Ivan Petrov) signed in: what sign-in and the cookie sync leave
 * in the preferences. Opens the main screen on a tab.
 */
public final class SignedIn {

    public static final String USER = "1001";

    private SignedIn() {
    }

    public static void asIvan() throws Exception {
        StubServerProcess.ensureStarted();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", USER)
                .putString("ACCESS_TOKEN", "tok-ivan-1001")
                .putString("cookies", "remixsid=sid-ivan-1001")
                .commit();
    }

    public static MainActivity openTab(int section) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("last_section", section).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
