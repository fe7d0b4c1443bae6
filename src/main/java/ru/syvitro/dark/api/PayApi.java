package ru.syvitro.dark.api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's record of purchases: the request before the purchase flow and the paid purchase after it.
 */
public interface PayApi {
    @FormUrlEncoded
    @POST("pay")
    Call<ResponseBody> sendPayRequest(@FieldMap Map<String, String> form);

    @FormUrlEncoded
    @POST("paid")
    Call<ResponseBody> sendPaidRequest(@FieldMap Map<String, Object> form);
}
