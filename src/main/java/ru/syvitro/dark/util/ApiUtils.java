/*
 * Wraps the app's music requests: Retrofit calls from the App services, VK SDK requests, and an
 * HTML page parsed with Jsoup. Each method builds its form fields or parameters, sends the request
 * asynchronously and returns at once. The callback parses JSON, the "<!json>"/"<!>"-delimited text
 * format, or HTML, and reports the outcome through a tag-keyed Refresh on the EventBus, a
 * listener, a toast or view changes. Call getInstance first, because the methods read the static
 * context and helper it stores. getUserItem and getPlaylist share the static index counter, which
 * decides whether a failure reaches the listener or is posted as ERROR.
 */
package ru.syvitro.dark.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.syvitro.dark.R;
import ru.syvitro.dark.app.App;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.helper.Helper;
import ru.syvitro.dark.listener.LyricsListener;
import ru.syvitro.dark.listener.OnAudioUrlUpdateListener;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.Refresh;

/**
 * Singleton around the audio web and VK API calls. Results reach the UI either as a Refresh posted
 * on the EventBus under the caller's tag or through the listener passed in. In this class, SUCCESS
 * is always posted with a result array, and the other negative codes are always posted without
 * one.
 */
public class ApiUtils {

    /**
     * Log tag for getPlaylist, deleteMusic, searchGlobal and getAudioData; the other methods log
     * under fixed literal tags.
     */
    private final String TAG = ApiUtils.class.getSimpleName();
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 7.0; SM-G925T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    private static ApiUtils apiUtils;
    /**
     * Counts getUserItem and getPlaylist calls since the last reset. getInstance resets it to 0,
     * and so do the failure branches of those two methods; a value below 2 sends a failure to the
     * listener instead of the EventBus.
     */
    private static int index;
    /**
     * Holds the context from the most recent getInstance call; every method reads preferences,
     * resources or toasts through it, so it must be set before any request.
     */
    private static Context context;
    private static Helper helper;

    /**
     * Creates the single instance lazily. Every call, even one that finds the instance already
     * built, replaces the stored context and helper and sets index back to 0.
     */
    public static ApiUtils getInstance(Context context) {
        ApiUtils.context = context;
        if (apiUtils == null) {
            apiUtils = new ApiUtils();
        }
        // Because this reset happens on every getInstance call, the failure path chosen in
        // getUserItem and getPlaylist depends only on calls made since the caller last obtained
        // the instance.
        index = 0;
        helper = Helper.getInstance(context);
        return apiUtils;
    }

    /**
     * Serializes a request body into an okio Buffer and returns it decoded as UTF-8 text.
     */
    private String bodyToString(final RequestBody request) {
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            // A null body returns an empty string without touching the buffer.
            if (copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            // An IOException from writeTo is swallowed and this fixed text is returned instead, so
            // callers never see the exception.
            return "did not work";
        }
    }

    /**
     * Fetches the top list and posts its "list" array. Any read or parse failure posts ERROR with
     * the exception message.
     */
    public void getNewSongs(String tag) {

        // A one-element array lets the anonymous callback store the response text, because a plain
        // local captured by the callback would have to be effectively final.
        String[] body = new String[1];

        // enqueue runs the call in the background, so getNewSongs returns before any Refresh is
        // posted.
        Call<ResponseBody> call = App.getFrogoApi().getTop();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // If body() is null, string() throws inside the try, so ERROR is still posted.
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0]);
                    JSONArray resObj = jsonObject.getJSONArray("list");
                    EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                } catch (Exception e) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                }
                // The body is closed on both the SUCCESS and the ERROR path, because this check
                // runs after the try/catch.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, t.getMessage()));
            }
        });
    }

    public void getPlaylistItem(final RecyclerView recyclerView,
                                String from_id, String owner_id,
                                String playlist_id, String access_hash,
                                final String tag, final OnSuccessListener onSuccessListener) {

        String[] body = new String[1];
        // The stored "cookies" preference wins. The vk.com cookie from the WebView CookieManager
        // is only the fallback, but it is still read on every call because it is the default
        // argument.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = preferences.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        // Form fields ask for a load_section of type playlist from offset 0 with is_loading_all=1,
        // so the whole playlist is requested in one response.
        Map<String, String> body_request = new HashMap<>();
        body_request.put("access_hash", access_hash);
        body_request.put("act", "load_section");
        body_request.put("al", "1");
        body_request.put("claim", "1");
        body_request.put("from_id", from_id);
        body_request.put("is_loading_all", "1");
        body_request.put("offset", "0");
        body_request.put("owner_id", owner_id);
        body_request.put("playlist_id", playlist_id);
        body_request.put("type", "playlist");

        Call<ResponseBody> call = App.getSongApi().alAudio(cookie, body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    try {
                        // The first format tried is JSON after every "<!--" marker is removed. The
                        // tracks sit at payload[1][0].list; for example
                        // {"payload":[0,[{"list":[...]}]]} yields that inner list.
                        JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                        JSONArray playload = jsonObject.getJSONArray("payload");
                        JSONArray ar = playload.getJSONArray(1);
                        JSONArray resObj = ar.getJSONObject(0).getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                    } catch (Exception e) {
                        // The fallback reads the text between the first "<!json>" and the next
                        // "<!>" as a JSON object. A body with no "<!json>" makes resp[1] throw
                        // ArrayIndexOutOfBoundsException, which the outer catch handles.
                        String[] resp = body[0].split("<!json>");
                        String[] resp2 = resp[1].split("<!>");
                        JSONObject jsonObject = new JSONObject(resp2[0]);
                        // array for song list
                        JSONArray resObj = jsonObject.getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                    }
                } catch (Exception e) {
                    // When urlBuilder returns "false" for the body, NO_ACCESS is posted and the
                    // listener is not called.
                    String bodyUrl = Helper.urlBuilder(body[0]);
                    // The exception message picks the path. A null message, or "No value for list"
                    // (org.json's message for a missing "list" key), posts ERROR. Any other
                    // message posts NO_ACCESS when urlBuilder gave "false", and otherwise hands false
                    // to the listener without posting anything.
                    if (e.getMessage() != null && !e.getMessage().equals("No value for list")) {
                        if (bodyUrl.equals("false")) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.NO_ACCESS, null, e.getMessage()));
                            return;
                        }
                        onSuccessListener.onSuccess(false);
                    } else {
                        EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // String.valueOf lets a null failure message be logged as the text "null" instead
                // of throwing.
                Log.e("API PLAYLIST ITEM ERROR", String.valueOf(t.getMessage()));
                // Failures whose message starts with "failed to connect" (case-sensitive) post
                // OFFLINE. All other failures post ERROR.
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.OFFLINE, null, t.getMessage()));
                } else {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, t.getMessage()));
                }
            }
        });
    }

    public void getUserItem(final RecyclerView recyclerView,
                            String senderUserId,
                            String recipientUserId,
                            final String tag,
                            final OnSuccessListener listener) {

        // The counter rises when the request is made, not when it answers, and getPlaylist
        // increments the same counter.
        index++;
        String[] body = new String[1];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = preferences.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> body_request = new HashMap<>();
        body_request.put("act", "load_section");
        body_request.put("al", "1");
        body_request.put("claim", "1");
        body_request.put("from_id", senderUserId);
        body_request.put("is_loading_all", "1");
        body_request.put("offset", "0");
        body_request.put("owner_id", recipientUserId);
        // The fields match getPlaylistItem except that playlist_id is fixed at "-1" and no
        // access_hash is sent.
        body_request.put("playlist_id", "-1");// playlist_id
        body_request.put("type", "playlist");

        Call<ResponseBody> call = App.getSongApi().alAudio(cookie, body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                        JSONArray playload = jsonObject.getJSONArray("payload");
                        JSONArray ar = playload.getJSONArray(1);
                        JSONArray resObj = ar.getJSONObject(0).getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                    } catch (Exception e) {
                        // This exact org.json message means payload[1] starts with the boolean
                        // false instead of an object. That case posts NO_ACCESS at once and does not
                        // try the "<!json>" format.
                        if (e.getMessage() != null && e.getMessage().equals("Value false at 0 of type java.lang.Boolean cannot be converted to JSONObject")) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.NO_ACCESS, null, e.getMessage()));
                            return;
                        }
                        // Same "<!json>" fallback as getPlaylistItem, reached only when the inner
                        // exception is not the boolean-false case above.
                        String[] resp = body[0].split("<!json>");
                        String[] resp2 = resp[1].split("<!>");
                        JSONObject jsonObject = new JSONObject(resp2[0]);
                        // array for song list
                        JSONArray resObj = jsonObject.getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                    }
                } catch (Exception e) {
                    // Reaching this point means both formats failed, or the body could not be read
                    // at all, in which case body[0] is still null when it is passed to urlBuilder.
                    e.printStackTrace();
                    String bodyUrl = Helper.urlBuilder(body[0]);
                    if (e.getMessage() != null && !e.getMessage().equals("No value for list")) {
                        if (bodyUrl.equals("false")) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.NO_ACCESS, null, e.getMessage()));
                            return;
                        }
                        // Below 2 means at most one getUserItem or getPlaylist call since index
                        // was last reset. In that case the listener gets false, index goes back to
                        // 0, and nothing is posted. If two calls are issued before either answers,
                        // index reaches 2, and the failure posts ERROR instead.
                        if (index < 2) {
                            listener.onSuccess(false);
                            // Resetting here means the next getUserItem or getPlaylist call is
                            // again treated as the first one.
                            index = 0;
                            // This path closes the body itself because the return skips the close
                            // at the end of onResponse.
                            if (response.body() != null) {
                                response.body().close();
                            }
                            return;
                        }
                        // Posting ERROR also sets the counter back to 0, so the next failure after
                        // this one goes to the listener again.
                        EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                        index = 0;
                    } else {
                        EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API USER ITEM ERROR", String.valueOf(t.getMessage()));
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.OFFLINE, null, t.getMessage()));
                } else {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, t.getMessage()));
                }
            }
        });
    }

    /**
     * Requests the owner's recommendation section (type recoms, track_type default, playlist_id 0)
     * with no from_id; it parses the response like getPlaylistItem but never touches the index
     * counter.
     */
    public void getRecoms(
            RecyclerView recyclerView,
            String sender_user_id,
            String tag,
            OnSuccessListener onSuccessListener) {

        String[] body = new String[1];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = preferences.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> body_request = new HashMap<>();
        body_request.put("act", "load_section");
        body_request.put("al", "1");
        body_request.put("claim", "1");
        body_request.put("offset", "0");
        body_request.put("playlist_id", "0");
        body_request.put("owner_id", sender_user_id);
        body_request.put("track_type", "default");
        body_request.put("type", "recoms");

        Call<ResponseBody> call = App.getSongApi().alAudio(cookie, body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                        JSONArray playload = jsonObject.getJSONArray("payload");
                        JSONArray ar = playload.getJSONArray(1);
                        JSONArray resObj = ar.getJSONObject(0).getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                        // The log texts "1" to "4" mark which branch ran: 1 is the direct JSON
                        // parse, 2 the "<!json>" fallback, 3 the listener hand-off and 4 the ERROR
                        // post.
                        Log.e("API RECOMS ERROR", "1");
                    } catch (Exception e) {
                        String[] resp = body[0].split("<!json>");
                        String[] resp2 = resp[1].split("<!>");
                        JSONObject jsonObject = new JSONObject(resp2[0]);
                        // array for song list
                        JSONArray resObj = jsonObject.getJSONArray("list");
                        EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, resObj, null));
                        Log.e("API RECOMS ERROR", "2");
                    }
                } catch (Exception e) {
                    String bodyUrl = Helper.urlBuilder(body[0]);
                    if (e.getMessage() != null && !e.getMessage().equals("No value for list")) {
                        if (bodyUrl.equals("false")) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.NO_ACCESS, null, e.getMessage()));
                            return;
                        }
                        // Unlike getUserItem, this failure goes straight to the listener with no
                        // index check, so it never becomes an ERROR post.
                        onSuccessListener.onSuccess(false);
                        Log.e("API RECOMS ERROR", "3");
                    } else {
                        EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                        Log.e("API RECOMS ERROR", "4");
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API RECOMS ERROR", String.valueOf(t.getMessage()));
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.OFFLINE, null, t.getMessage()));
                } else {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, t.getMessage()));
                }
            }
        });
    }

    /**
     * Fetches lyrics by artist and title and passes the "lyrics" string from the JSON body to the
     * listener. Any read, parse or network failure calls onError instead.
     */
    public void getAudioLyrics(String artist, String title, final LyricsListener lyricsListener) {
        final Call<ResponseBody> call = App.getLyricsApi().lyrics(artist, title);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String body = response.body().string();
                    JSONObject jsonObject = new JSONObject(body);
                    String lyrics = jsonObject.getString("lyrics");
                    // The listener may be null; every path checks it, so a null listener turns the
                    // call into a request whose result is dropped.
                    if (lyricsListener != null) {
                        lyricsListener.onSuccess(lyrics);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (lyricsListener != null) {
                        lyricsListener.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (lyricsListener != null) {
                    lyricsListener.onError();
                }
            }
        });
    }

    /**
     * Counts this call against the shared index and uses result[0] as a flag, set once any
     * playlist cell is parsed.
     */
    public void getPlaylist(String tag, OnSuccessListener onSuccessListener) {

        index++;
        int[] result = new int[1];
        String[] body = new String[1];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = preferences.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        // Without a stored USER_ID the literal "NA" is appended, giving the path
        // "audio_playlistsNA".
        String id = preferences.getString("USER_ID", "NA");
        // The playlists page comes back as HTML from the parser service, so it is parsed with
        // Jsoup instead of as JSON.
        Call<ResponseBody> call = App.getSongApiMForParser().playlist("audio_playlists" + id, cookie);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    Document document = Jsoup.parse(body[0]);
                    JSONArray jsonArray = new JSONArray();

                    Element element_body = document.body();
                    // Each element with class audioPlaylistsPage__cell_link is one playlist; its
                    // cover span, title span and first link are read from inside it.
                    ListIterator<Element> iterator = element_body.getElementsByClass("audioPlaylistsPage__cell_link").listIterator();
                    while (iterator.hasNext()) {
                        Element cell = iterator.next();
                        Elements img = cell.select("span.audioPlaylistsPage__cover");
                        Elements title = cell.select("span.audioPlaylistsPage__title");
                        Elements link = cell.select("a");

                        // The href is split on "&". For
                        // "/audio_playlist123_45&from=x&access_hash=abc" this gives three parts:
                        // oid "123", pid "45" and access_hash "abc".
                        String[] splits = link.first().attr("href").split("&");
                        int len = splits.length;

                        // A link with more than three parts ends the whole loop, so the cells
                        // already collected are kept and every later cell is dropped.
                        if (len > 3) {
                            break;
                        }

                        // The owner and playlist ids come from the text after "audio_playlist",
                        // split on "_"; "-5_7" gives oid "-5" and pid "7". A link without that
                        // text throws, which the outer catch handles.
                        String oid = splits[0].split("audio_playlist")[1].split("_")[0];
                        String pid = splits[0].split("audio_playlist")[1].split("_")[1];

                        String name = title.text();
                        String image = "";
                        String access_hash = "";
                        // Only a three-part link carries an access hash; with one or two parts it
                        // stays an empty string.
                        if (len == 3) {
                            access_hash = splits[2].replace("access_hash=", "");
                        }

                        String style = img.attr("style");
                        int start = style.indexOf("https://");
                        int end = style.indexOf("')");
                        if (style.length() > 0) {
                            image = style.substring(start, end);
                        }

                        // Each cell becomes an object with id, owner_id, title, image and
                        // access_hash; the ids and hash are trimmed, but the title is not.
                        JSONObject item = new JSONObject();
                        item.put("id", pid.trim());
                        item.put("owner_id", oid.trim());
                        item.put("title", name);
                        item.put("image", image);
                        item.put("access_hash", access_hash.trim());
                        jsonArray.put(item);

                        // result[0] records that at least one cell was parsed. With no cells, the
                        // first call since a reset gets onSuccess(false). A later call falls
                        // through and posts SUCCESS with an empty array.
                        result[0] = 1;
                    }
                    if (result[0] != 1) {
                        if (index < 2) {
                            onSuccessListener.onSuccess(false);
                            index = 0;
                            if (response.body() != null) {
                                response.body().close();
                            }
                            return;
                        }
                    }
                    EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, jsonArray, null));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Log.e(TAG, "Error: " + e.getMessage());
                    }
                    onSuccessListener.onSuccess(false);
                    index = 0;
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("PLAYLIST ERROR", String.valueOf(t.getMessage()));
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.OFFLINE, null, t.getMessage()));
                } else {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, t.getMessage()));
                }
            }
        });
    }

    /**
     * Posts a delete_audio form with the track id and hash for the given owner, then reports the
     * outcome with a toast and by updating the add/remove button and dialog.
     */
    public void deleteMusic(String user_id, MusicItem item, Dialog dialog, ImageView playerAddRemove) {

        String[] body = new String[1];
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = sp.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> body_request = new HashMap<>();
        body_request.put("act", "delete_audio");
        body_request.put("aid", item.getId());
        body_request.put("al", "1");
        body_request.put("hash", item.getHash());
        body_request.put("oid", user_id);
        body_request.put("restore", "1");

        Call<ResponseBody> call = App.getSongApi().alAudio(cookie, body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    int result;
                    try {
                        // The result code is first read as the fifth "<!>"-separated field. If
                        // that part is missing or not a number, the JSON form is parsed instead
                        // and payload[0] is used.
                        result = Integer.parseInt(body[0].split("<!>")[4]);
                    } catch (Exception e) {
                        JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                        result = jsonObject.getJSONArray("payload").getInt(0);
                    }
                    // Only a code of 0 shows the success toast and switches the button to its add
                    // state with the "is_not_my_music" tag. Any other code just dismisses the
                    // dialog with no message.
                    if (result == 0) {
                        helper.showToast(context.getResources().getString(R.string.message_successful), 0);
                        if (playerAddRemove != null) {
                            playerAddRemove.setBackgroundResource(R.drawable.selector_add);
                            playerAddRemove.setTag("is_not_my_music");
                        }
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Log.e(TAG, "Error: " + e.getMessage());
                    }
                    // A read or parse failure shows the generic error toast and still dismisses
                    // the dialog, so the dialog is closed on every path.
                    helper.showToast(context.getResources().getString(R.string.message_something_went_wrong), 2);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A "failed to connect" message gets the low-internet toast; every other network
                // failure gets the generic one.
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    helper.showToast(context.getResources().getString(R.string.message_low_internet), 2);
                } else {
                    helper.showToast(context.getResources().getString(R.string.message_something_went_wrong), 2);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Adds the track to the user's audio through the VK SDK using the track's owner and id.
     */
    public void addMusic(String token, String userId, final MusicItem musicItem, final Dialog dialog, final ImageView playerAddRemove) {

        VKRequest vkRequest = VKApi.audio().add(VKParameters.from(
                "access_token", token,
                "user_id", userId,
                "owner_id", musicItem.getOwner_id(),
                "audio_id", musicItem.getId()));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Completion is treated as success without reading the response: the button
                // switches to its remove state with the "is_my_music" tag.
                super.onComplete(response);
                if (playerAddRemove != null) {
                    playerAddRemove.setBackgroundResource(R.drawable.selector_remove);
                    playerAddRemove.setTag("is_my_music");
                }
                helper.showToast(context.getResources().getString(R.string.message_successful), 0);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // The error toast names the track as "artist - title" after the no-access text.
                helper.showToast(context.getResources().getString(R.string.message_no_access) + ": "
                        + musicItem.getArtist() + " - " + musicItem.getTitle(), 2);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends only the query as field "q" to the global search service and posts the "data" array
     * from the JSON reply.
     */
    public void searchGlobal(RecyclerView recyclerView, String token, String query, String tag) {

        Map<String, String> body_request = new HashMap<>();
        body_request.put("q", query);
        final Call<ResponseBody> call = App.getGlobalApi().search(body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String body = response.body().string();
                    JSONObject object = new JSONObject(body);
                    JSONArray jsonArray = object.getJSONArray("data");
                    EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, jsonArray, null));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures and network failures both post the localized search-error
                    // text, never the exception text.
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR,
                            null, context.getResources().getString(R.string.message_error_search)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure: ");
                EventBus.getDefault().post(new Refresh(tag, Constant.ERROR,
                        null, context.getResources().getString(R.string.message_error_search)));
            }
        });
    }

    public void search(RecyclerView recyclerView, String users_id, String query, String tag, OnSuccessListener onSuccessListener) {
        String[] body = new String[1];
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = sp.getString("cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> body_request = new HashMap<>();
        // Requests the search section as a layer, for the given owner and query.
        body_request.put("act", "section");
        body_request.put("al", "1");
        body_request.put("is_layer", "1");
        body_request.put("owner_id", users_id);
        body_request.put("q", query);
        body_request.put("section", "search");

        Call<ResponseBody> call = App.getSongApi().alAudio(cookie, body_request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    try {
                        JSONObject jsonObjectOut = new JSONObject(body[0].replace("<!--", ""));
                        JSONArray allPayload = jsonObjectOut.getJSONArray("payload");
                        // Results are read from payload[1][1].playlist, so a payload whose second
                        // element has fewer than two entries throws into the catch below.
                        JSONObject payload = allPayload.getJSONArray(1).getJSONObject(1);
                        JSONObject playlist = payload.getJSONObject("playlist");
                        // org.json's isNull also returns true for an index past the end, so an
                        // empty list takes the ERROR "search error" branch, as a null first entry
                        // does.
                        if (!playlist.getJSONArray("list").isNull(0)) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS,
                                    playlist.getJSONArray("list"), null));
                        } else {
                            EventBus.getDefault().post(new Refresh(tag, Constant.ERROR,
                                    null, context.getResources().getString(R.string.message_error_search)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // EMPTY with the "not found" text is posted only when "playlist" holds
                        // false. A null exception message throws here, and the outer catch handles
                        // it.
                        if (e.getMessage().startsWith("Value false at playlist")) {
                            EventBus.getDefault().post(new Refresh(tag, Constant.EMPTY,
                                    null, context.getResources().getString(R.string.message_item_not_found)));
                        } else {
                            // Any other inner failure, such as a wrong payload shape, hands false
                            // to the listener instead of posting.
                            onSuccessListener.onSuccess(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "final_error_message: " + e.getMessage());
                    // Only the exact message "length=1; index=1" or a null message posts ERROR.
                    // Every other message hands false to the listener.
                    if (e.getMessage() != null && !e.getMessage().equals("length=1; index=1")) {
                        onSuccessListener.onSuccess(false);
                    } else {
                        EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null, e.getMessage()));
                    }
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("API SEARCH ERROR", String.valueOf(t.getMessage()));
                if (t.getMessage() != null && t.getMessage().startsWith("failed to connect")) {
                    // Connection failures post OFFLINE with no message text, unlike the other
                    // branches of this method.
                    EventBus.getDefault().post(new Refresh(tag, Constant.OFFLINE, null, null));
                } else if (t.getMessage() != null && t.getMessage().startsWith("timeout")) {
                    EventBus.getDefault().post(new Refresh(tag, Constant.TIMEOUT, null,
                            context.getResources().getString(R.string.message_timeout)));
                } else {
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR,
                            null, context.getResources().getString(R.string.message_error_search)));
                }
            }
        });
    }

    /**
     * Fetches a playable URL for one track through the VK SDK and stores it on the item passed in.
     */
    public void getAudioData(
            final MusicItem currentVKAudio,
            String token,
            final OnAudioUrlUpdateListener onAudioUrlUpdateListener) {

        // The audios parameter joins owner id and track id with "_"; owner 10 and track 20 give
        // "10_20".
        VKRequest vkRequest = VKApi.audio().getById(VKParameters.from(
                "audios", currentVKAudio.getOwner_id() + "_" + currentVKAudio.getId(), "access_token", token));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                    // setUrl changes the caller's own MusicItem, and the listener receives that
                    // same object, not a copy.
                    currentVKAudio.setUrl(jsonObject.getString("url"));
                    onAudioUrlUpdateListener.onSuccess(currentVKAudio);
                } catch (Exception e) {
                    // A missing response array, an empty array or a missing url all end in
                    // onFailed, just like a request error.
                    onAudioUrlUpdateListener.onFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                onAudioUrlUpdateListener.onFailed();
                Log.e(TAG, "onError: " + error);
            }
        });
    }

    /**
     * Requests recommendations for one track with shuffle 0 and posts the "items" array of the
     * response. Parse errors and API errors both post ERROR.
     */
    public void getSimilarTracks(String id, String token, String tag) {
        VKRequest vkRequest = VKApi.audio().getRecommendations(VKParameters.from(
                "target_audio", id,
                "shuffle", 0,
                "access_token", token));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The recommendation list sits under response.items in the SDK's JSON.
                    JSONObject object = response.json.getJSONObject("response");
                    JSONArray items = object.getJSONArray("items");
                    EventBus.getDefault().post(new Refresh(tag, Constant.SUCCESS, items, null));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The posted message is the localized generic error text, not the exception
                    // text, so callers cannot tell a parse error from an API error.
                    EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null,
                            context.getResources().getString(R.string.message_something_went_wrong)));
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                EventBus.getDefault().post(new Refresh(tag, Constant.ERROR, null,
                        context.getResources().getString(R.string.message_something_went_wrong)));
            }
        });
    }
}
