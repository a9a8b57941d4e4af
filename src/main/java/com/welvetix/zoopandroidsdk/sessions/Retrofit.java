package com.welvetix.zoopandroidsdk.sessions;

import android.app.Activity;

import com.welvetix.zoopandroidsdk.commons.ZLog;
import com.welvetix.zoopandroidsdk.commons.ZoopSessionHTTPJSONResponseException;

import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Synchronous REST calls of the SDK (singleton). Each call blocks the calling thread until the
 * reply arrives, so it must not run on the UI thread.
 *
 * The URL is baseUrl + extraPath; an absolute extraPath ("https://...") is used as it is. sellerID
 * (the account's key) goes as Basic authentication, user sellerID and empty password. The reply
 * is returned as a JSONObject (an empty reply gives an empty object); a reply with a status
 * outside 200-299 throws ZoopSessionHTTPJSONResponseException with the status and the reply JSON
 * (null when the reply is not a JSON object).
 *
 * The *WithCookie variants keep the cookies the server sets, in memory, and send them back on
 * later *WithCookie calls. The Activity parameters are accepted for the callers' sake and not used.
 */
public class Retrofit {

    private static final int LOG_REQUEST = 677830;
    private static final int LOG_HTTP_ERROR = 677831;

    private static final int TIMEOUT_SECONDS = 30;

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static Retrofit instance = null;

    /** Shared connection pool and dispatcher; every client here derives from it. */
    private final OkHttpClient httpClient;

    private final Service service;
    private final Service serviceWithCookies;

    /**
     * Every method gets an absolute URL through @Url, so the base URL of the Retrofit instances
     * below is never used for a request.
     */
    interface Service {
        @GET
        Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);

        @POST
        Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);

        @HTTP(method = "DELETE", hasBody = true)
        Call<ResponseBody> delete(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);
    }

    private Retrofit() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        service = createService(httpClient);
        serviceWithCookies = createService(httpClient.newBuilder().cookieJar(new JavaNetCookieJar(new CookieManager())).build());
    }

    public static synchronized Retrofit getInstance() {
        if (instance == null) {
            instance = new Retrofit();
        }
        return instance;
    }

    /**
     * A new client with the SDK's timeouts, sharing the connection pool of this instance; the
     * caller may add its own settings through newBuilder().
     */
    public OkHttpClient getNewHttpClient() {
        return httpClient.newBuilder().build();
    }

    public JSONObject syncGet(String extraPath, String baseUrl, String sellerID, Activity activity) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(service.get(url.toString(), headers(sellerID)), "GET", url);
    }

    public JSONObject syncGetWithCookie(String extraPath, String baseUrl, String sellerID, Activity activity) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(serviceWithCookies.get(url.toString(), headers(sellerID)), "GET", url);
    }

    /**
     * Posts json as a JSON object when it is not null, the form parameters otherwise.
     */
    public JSONObject syncPost(String extraPath, String baseUrl, String sellerID, Map<String, String> formParams, Activity activity, Map<String, String> json) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(service.post(url.toString(), headers(sellerID), body(formParams, json)), "POST", url);
    }

    public JSONObject syncPostWithCookie(String extraPath, String baseUrl, String sellerID, Map<String, String> formParams, Activity activity, Map<String, String> json) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(serviceWithCookies.post(url.toString(), headers(sellerID), body(formParams, json)), "POST", url);
    }

    /**
     * Sends json as a JSON object when it is not null, the form parameters otherwise.
     */
    public JSONObject syncDelete(String extraPath, String baseUrl, String sellerID, Map<String, String> formParams, Activity activity, Map<String, String> json) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(service.delete(url.toString(), headers(sellerID), body(formParams, json)), "DELETE", url);
    }

    public JSONObject syncDeleteWithCookie(String extraPath, String baseUrl, String sellerID, Map<String, String> formParams, Activity activity, Map<String, String> json) throws Exception {
        HttpUrl url = resolveUrl(extraPath, baseUrl);
        return execute(serviceWithCookies.delete(url.toString(), headers(sellerID), body(formParams, json)), "DELETE", url);
    }

    private static Service createService(OkHttpClient client) {
        return new retrofit2.Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .build()
                .create(Service.class);
    }

    /**
     * An absolute extraPath as it is; otherwise baseUrl and extraPath joined with one '/'.
     */
    static HttpUrl resolveUrl(String extraPath, String baseUrl) {
        HttpUrl absolute = (extraPath == null) ? null : HttpUrl.parse(extraPath);
        if (absolute != null) {
            return absolute;
        }
        if (baseUrl == null) {
            throw new IllegalArgumentException("No base URL for path " + extraPath);
        }
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String path = (extraPath == null) ? "" : extraPath;
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        HttpUrl url = HttpUrl.parse(base + path);
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL " + base + path);
        }
        return url;
    }

    private static Map<String, String> headers(String sellerID) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (sellerID != null) {
            headers.put("Authorization", Credentials.basic(sellerID, "", StandardCharsets.UTF_8));
        }
        return headers;
    }

    private static RequestBody body(Map<String, String> formParams, Map<String, String> json) {
        if (json != null) {
            return RequestBody.create(MEDIA_TYPE_JSON, new JSONObject(json).toString());
        }
        FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
        if (formParams != null) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return form.build();
    }

    private static JSONObject execute(Call<ResponseBody> call, String method, HttpUrl url) throws Exception {
        ZLog.t(LOG_REQUEST, method + " " + url.scheme() + "://" + url.host() + url.encodedPath());
        Response<ResponseBody> response = call.execute();
        if (response.isSuccessful()) {
            String text = readAndClose(response.body());
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        }
        String errorText = readAndClose(response.errorBody());
        JSONObject joError;
        try {
            joError = errorText.trim().isEmpty() ? null : new JSONObject(errorText);
        } catch (JSONException e) {
            joError = null;
        }
        ZLog.error(LOG_HTTP_ERROR, method + " " + url.encodedPath(), response.code());
        throw new ZoopSessionHTTPJSONResponseException(LOG_HTTP_ERROR, response.code(), joError);
    }

    private static String readAndClose(ResponseBody body) throws java.io.IOException {
        if (body == null) {
            return "";
        }
        try (ResponseBody b = body) {
            return b.string();
        }
    }
}
