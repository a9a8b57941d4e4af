package com.welvetix.zoopandroidsdk.sessions;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * REST calls of the payment gateway, for a Retrofit instance with a Gson converter whose base URL
 * is the gateway API root.
 */
public interface RequestInterface {

    /**
     * Attaches a cardholder signature to a sales receipt. The path is the one of the parameter
     * "zoopAddSignatureToReceiptEndpoint" (commons.Resources); the signature goes as the form
     * field "signature".
     *
     * @param authorization "Basic " + base64(publishableKey + ":")
     */
    @FormUrlEncoded
    @PUT("v1/marketplaces/{marketplace_id}/receipts/{receipt_id}")
    Call<JsonElement> addSignatureToReceipt(@Header("Authorization") String authorization,
                               @Path("marketplace_id") String marketplaceId,
                               @Path("receipt_id") String receiptId,
                               @Field("signature") String signature);
}
