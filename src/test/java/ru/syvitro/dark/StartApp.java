/*
 * Drives the app from its launcher intent through Robolectric, one screen at a time: each step
 * builds the activity the previous screen started, lets it run for two seconds, logs its class
 * name and saves a PNG of its window. The chain stops when MainActivity appears, when a screen
 * starts nothing, or after five screens. On MainActivity, start reads the TabLayout and ViewPager
 * and hands the page on screen to print, which walks its view tree. The server has to be running
 * before the first activity is built, so that step comes first.
 */
package ru.syvitro.dark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.syvitro.dark.main.MainActivity;

/**
 * The start command (see README), not a test: starts the stand-in server, launches the app's
 * launcher activity as a phone would, follows the screens it opens to the main screen, prints the
 * tab titles and what the tab in view shows, and writes screenshots to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity exists, so the first requests the screens send find the server
        // up and their answers are handed to the main thread.
        StubServerProcess.ensureStarted();
        // screenshot opens its files in this directory and cannot create it; mkdirs returning
        // false because the directory is already there is harmless.
        new File("target/screens").mkdirs();
        // This is null if the package has no launcher activity; the loop then never runs and the
        // method returns at the MainActivity check.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // The cap of five stops a chain of screens that never reaches MainActivity; a null intent
        // ends the loop earlier.
        for (int step = 0; intent != null && step < 5; step++) {
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Waits two seconds of wall-clock time rather than for a condition, so delayed work
            // posted by the screen gets a chance to run before the screenshot.
            long settled = System.currentTimeMillis() + 2000;
            Device.waitFor(() -> System.currentTimeMillis() > settled);
            System.out.println("== screen: " + type.getSimpleName());
            screenshot(activity, step + "-" + type.getSimpleName());
            // Breaks before reading the next started activity, so activity still holds the
            // MainActivity.
            if (activity instanceof MainActivity) break;
            // Robolectric records started activities instead of opening them; this takes the next
            // recorded intent, and null means the screen started nothing.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Reached without MainActivity when the chain ran out or hit the cap; only the screen logs
        // and screenshots are left.
        if (!(activity instanceof MainActivity)) return;
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("== tabs:");
        // With tabs A, B and C this builds "== tabs: | A | B | C".
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(" | ").append(tabs.getTabAt(i).getText());
        System.out.println(titles);
        ViewPager pager = activity.findViewById(R.id.main_pager);
        System.out.println("== tab in view: " + tabs.getTabAt(pager.getCurrentItem()).getText());
        // ViewPager lays its pages side by side, so the page on screen is the child whose left
        // edge equals the scroll offset. At 360dp and xhdpi (2x), item 1 sits at left 720 px while
        // scrollX is 720.
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) print(pager.getChildAt(c), "   ");
        }
    }

    /** The visible texts of the screen, one a line; a list's rows are indented under it. */
    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (view == null || !view.isShown()) return;
        // This also matches TextView subclasses such as buttons and edit fields; empty texts print
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Only a RecyclerView adds two spaces, so a nested list indents further while other
            // groups keep their parent's indent.
            String inner = view instanceof RecyclerView ? indent + "  " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), inner);
        }
    }

    /**
     * Draws the activity's decor view into an ARGB bitmap and writes it as
     * target/screens/<name>.png, for example 0-X.png for screen class X at step 0.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A width of zero means the window was never laid out, and createBitmap rejects a zero
        // size, so no file is written.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
