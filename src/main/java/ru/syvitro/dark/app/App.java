/*
 * Sets up the application: it initializes the VK SDK when the process starts, lifts a leftover
 * media-button pause flag, and hands out Retrofit interfaces built on first use. Each getter is
 * synchronized and builds its interface once against a single base URL, then returns that same
 * instance afterwards. Every interface shares one OkHttpClient, so they all use the same
 * connection pool and timeouts. The two SongApi getters keep separate instances, one for vk.com
 * and one for m.vk.com, and PayApi is built separately from FrogoApi although both use the backend
 * URL.
 */
package ru.syvitro.dark.app;

import android.app.Application;
import android.preference.PreferenceManager;

import com.vk.sdk.VKSdk;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import ru.syvitro.dark.api.FrogoApi;
import ru.syvitro.dark.api.GlobalApi;
import ru.syvitro.dark.api.LyricsApi;
import ru.syvitro.dark.api.PayApi;
import ru.syvitro.dark.api.SongApi;

/**
 * Starts the VK SDK (its app id is the integer resource com_vk_sdk_AppId) and holds the HTTP APIs.
 */
public class App extends Application {

    public static final String VK_URL = "https://vk.com/";
    public static final String VK_MOBILE_URL = "https://m.vk.com/";
    public static final String BACKEND_URL = "https://api.player-backend.example/";
    public static final String LYRICS_URL = "https://lyrics.player-backend.example/";
    public static final String GLOBAL_SEARCH_URL = "https://search.player-backend.example/";

    /**
     * Allows 15 s to connect and 30 s between reads; the one shared client lets every interface
     * reuse its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static FrogoApi frogoApi;
    private static SongApi songApi;
    private static SongApi songApiM;
    private static LyricsApi lyricsApi;
    private static GlobalApi globalApi;
    private static PayApi payApi;

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
        // A media button pause whose 300 ms reset was lost with the old process is lifted.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isReadyEvent", true).apply();
    }

    /**
     * Relative paths such as "top" resolve under the base URL only because each constant here ends
     * with "/".
     */
    private static <T> T create(String baseUrl, Class<T> api) {
        return new Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(api);
    }

    public static synchronized FrogoApi getFrogoApi() {
        if (frogoApi == null) frogoApi = create(BACKEND_URL, FrogoApi.class);
        return frogoApi;
    }

    public static synchronized SongApi getSongApi() {
        if (songApi == null) songApi = create(VK_URL, SongApi.class);
        return songApi;
    }

    /**
     * Uses the same interface against m.vk.com, so a relative path given to playlist resolves to
     * the mobile pages.
     */
    public static synchronized SongApi getSongApiMForParser() {
        if (songApiM == null) songApiM = create(VK_MOBILE_URL, SongApi.class);
        return songApiM;
    }

    public static synchronized LyricsApi getLyricsApi() {
        if (lyricsApi == null) lyricsApi = create(LYRICS_URL, LyricsApi.class);
        return lyricsApi;
    }

    public static synchronized GlobalApi getGlobalApi() {
        if (globalApi == null) globalApi = create(GLOBAL_SEARCH_URL, GlobalApi.class);
        return globalApi;
    }

    public static synchronized PayApi getPayApi() {
        // Uses the same base URL as FrogoApi, but its own instance.
        if (payApi == null) payApi = create(BACKEND_URL, PayApi.class);
        return payApi;
    }
}
