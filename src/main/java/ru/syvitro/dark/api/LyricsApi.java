/*
 * Retrofit endpoint fetching lyrics, with artist and title sent as query parameters.
 */
package ru.syvitro.dark.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LyricsApi {
    @GET("lyrics")
    Call<ResponseBody> lyrics(@Query("artist") String artist, @Query("title") String title);
}
