/*
 * Retrofit endpoint of global search: one GET "search" taking a map of query parameters.
 */
package ru.syvitro.dark.api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface GlobalApi {
    @GET("search")
    Call<ResponseBody> search(@QueryMap Map<String, String> query);
}
