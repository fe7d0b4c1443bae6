package ru.syvitro.dark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the phone and the user do around the app in the tests: run the main looper until a
 * condition holds (network answers arrive on other threads), and play the browser of the VK SDK's
 * sign-in page against the stand-in server.
 */
public final class Device {

    private Device() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // the main looper's clock moves with real time, so frames and delayed tasks run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The caller started the VK SDK's sign-in; this opens the SDK's page, loads the authorize URL
     * it asked for from the stand-in server, hands the redirect to the page's client as a browser
     * would, and gives the page's result back to the caller.
     */
    public static void signInThroughVk(Activity caller) throws Exception {
        StubServerProcess.ensureStarted();
        Intent sdkIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity sdkActivity = Robolectric.buildActivity(VKServiceActivity.class, sdkIntent).setup().get();
        Dialog page = ShadowDialog.getLatestDialog();
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(caller).receiveResult(sdkIntent, shadowOf(sdkActivity).getResultCode(),
                shadowOf(sdkActivity).getResultIntent());
    }

    /**
     * The system's part in starting a service: every start the app asked for since the last call
     * is handed to the service of that type, created on the first one.
     */
    public static <T extends Service> ServiceController<T> deliverStarts(Class<T> type, ServiceController<T> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(type.getName())) continue;
            if (service == null) service = Robolectric.buildService(type, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        return service;
    }

    /**
     * The phone is switched off after a test: the player service goes, with the 10 s watchdog of
     * a track still loading, which would otherwise skip tracks on the next test's phone.
     */
    public static void switchOff(ServiceController<? extends Service> music) {
        if (music == null) return;
        ReflectionHelpers.callInstanceMethod(music.get(), "stopTimeoutTask");
        music.destroy();
    }

    /** A finger touches the view at a fraction of its width and lets go. */
    public static void touch(View view, float fractionOfWidth) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() * fractionOfWidth, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drags the view's content down by half its height and lets go. */
    public static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, h = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + h * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10 + h, 0));
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
