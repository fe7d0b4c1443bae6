package ru.syvitro.dark.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The app's own backend: the top list, the update data and the promo data.
 */
public interface FrogoApi {
    @GET("top")
    Call<ResponseBody> getTop();

    @GET("update")
    Call<ResponseBody> getUpdateData();

    @GET("aliexpress")
    Call<ResponseBody> getAliexpressData();
}
