package ru.syvitro.dark.api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * VK's web pages, signed in by the stored cookie: the al_audio form on vk.com and the pages of m.vk.com.
 */
public interface SongApi {
    @FormUrlEncoded
    @POST("al_audio.php")
    Call<ResponseBody> alAudio(@Header("Cookie") String cookie, @FieldMap Map<String, String> form);

    @GET("{path}")
    Call<ResponseBody> playlist(@Path("path") String path, @Header("Cookie") String cookie);
}
