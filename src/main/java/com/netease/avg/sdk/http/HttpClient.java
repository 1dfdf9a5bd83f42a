/*
 * Each public method builds a Request.Builder through newBuilder, adds its query or body, and
 * hands it to execute, which enqueues the call on the shared OkHttpClient and turns the outcome
 * into callbacks. Bad URLs, unreadable form params, IO errors and non-2xx codes all end in fail,
 * which posts onFailureEngine and then onFailure to the main Handler. On success the body is
 * parsed on the OkHttp thread before both onResponse overloads are posted. A null callback is
 * allowed: the request still goes out and its result is dropped.
 */
package com.netease.avg.sdk.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP client on OkHttp. Every URL goes through AppUtils.formatUrl, every request
 * carries the stored session cookies, and the callbacks run on the main thread.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpClient sInstance;
    private OkHttpClient mOkHttpClient;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the host's client, or a default one when the host gives none.
     */
    public static void init(OkHttpClient okHttpClient) {
        // A later init replaces the client for requests made after it, including one
        // getOkHttpClient created lazily.
        getInstance().mOkHttpClient = okHttpClient != null ? okHttpClient : new OkHttpClient();
    }

    public static synchronized HttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new HttpClient();
        }
        return sInstance;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        // Lazy default for when init never ran; synchronized so two first requests cannot build
        // two clients.
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient();
        }
        return mOkHttpClient;
    }

    /**
     * GET with the params as query parameters (params may be null).
     */
    public <T> void request(String url, HashMap<String, String> params, HttpCallback<T> callback) {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL, so the failure is
        // reported before any request is built.
        HttpUrl httpUrl = HttpUrl.parse(AppUtils.formatUrl(url));
        if (httpUrl == null) {
            fail(callback, -1, "bad url: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes key and value; HashMap iteration order is
                // unspecified, so the parameter order in the query can vary.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // The caller's raw url goes to the engine callback, while the request itself uses the
        // formatted URL with the query added.
        execute(url, urlBuilder.build().toString(), newBuilder().get(), callback);
    }

    public <T> void post(String url, String jsonBody, HttpCallback<T> callback) {
        // A null jsonBody is sent as an empty JSON body (see jsonBody).
        execute(url, AppUtils.formatUrl(url), newBuilder().post(jsonBody(jsonBody)), callback);
    }

    public <T> void put(String url, String jsonBody, HttpCallback<T> callback) {
        execute(url, AppUtils.formatUrl(url), newBuilder().put(jsonBody(jsonBody)), callback);
    }

    public <T> void delete(String url, String jsonBody, HttpCallback<T> callback) {
        Request.Builder builder = newBuilder();
        // A null or empty body sends a DELETE with no body; anything else is sent as a JSON body.
        if (TextUtils.isEmpty(jsonBody)) {
            builder.delete();
        } else {
            builder.delete(jsonBody(jsonBody));
        }
        execute(url, AppUtils.formatUrl(url), builder, callback);
    }

    /**
     * POST with extra headers. paramtype "json" sends params as a JSON body; any other type sends
     * the members of the params JSON object as a form body.
     */
    public <T> void postWithHeaders(String url, String paramtype, HashMap<String, String> headers, String params,
                                    HttpCallback<T> callback) {
        Request.Builder builder = newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces earlier values of the same name, so a "Cookie" entry here
                // overrides the stored-cookie header set by newBuilder.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // The match ignores case; a null or unknown paramtype takes the form branch.
        if ("json".equalsIgnoreCase(paramtype)) {
            builder.post(jsonBody(params));
        } else {
            FormBody.Builder form = new FormBody.Builder();
            if (!TextUtils.isEmpty(params)) {
                try {
                    JsonObject object = new JsonParser().parse(params).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        JsonElement value = entry.getValue();
                        // Primitives go as their string value and other values as JSON text:
                        // {"a":1,"b":{"c":2}} gives form fields a=1 and b={"c":2}, and a JSON null
                        // gives the text "null".
                        form.add(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                } catch (Exception e) {
                    // Unparsable params, or JSON that is not an object (getAsJsonObject throws),
                    // end here with code -1 and no request is sent.
                    fail(callback, -1, "bad params: " + params);
                    return;
                }
            }
            builder.post(form.build());
        }
        execute(url, AppUtils.formatUrl(url), builder, callback);
    }

    private static RequestBody jsonBody(String body) {
        // Every JSON body carries the utf-8 media type.
        return RequestBody.create(JSON, body == null ? "" : body);
    }

    /**
     * A request builder with the Cookie header made of the first ';' segment of the stored A13
     * token and of the stored token.
     */
    private static Request.Builder newBuilder() {
        Request.Builder builder = new Request.Builder();
        StringBuilder cookie = new StringBuilder();
        String a13Token = AvgPrefs.getA13Token();
        if (!TextUtils.isEmpty(a13Token)) {
            // Only the name=value part is kept: an A13 token "A13=abc; Path=/" and a token
            // "SID=xyz; Path=/" give the header "A13=abc; SID=xyz". The prefs are read again for
            // each request, so a new token applies to the next call.
            cookie.append(a13Token.split(";")[0]);
        }
        String token = AvgPrefs.getToken();
        if (!TextUtils.isEmpty(token)) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(token.split(";")[0]);
        }
        // With neither token stored, no Cookie header is sent.
        if (cookie.length() > 0) {
            builder.header("Cookie", cookie.toString());
        }
        return builder;
    }

    /**
     * Sends the request to requestUrl; url is the caller's URL, handed to the engine-proxy
     * callback. A 2xx answer reaches onResponse(data, url, code, message) and then onResponse(T);
     * anything else reaches onFailureEngine and then onFailure.
     */
    private <T> void execute(final String url, String requestUrl, Request.Builder builder,
                             final HttpCallback<T> callback) {
        Request request;
        try {
            // builder.url(String) throws on an invalid URL; for post, put, delete and
            // postWithHeaders this is the only URL check.
            request = builder.url(requestUrl).build();
        } catch (Exception e) {
            fail(callback, -1, e.toString());
            return;
        }
        // The call runs on OkHttp's worker threads, which is why every callback below is moved to
        // the main thread through mHandler.
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, -1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String message = response.message();
                final String data;
                try {
                    // The body is read in full; the finally closes the response on every path,
                    // including the IOException return.
                    data = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    fail(callback, -1, e.toString());
                    return;
                } finally {
                    response.close();
                }
                // A non-2xx answer reports its HTTP code and discards the body, for example code
                // 404 with the message "request fail on code = 404".
                if (!response.isSuccessful()) {
                    fail(callback, code, "request fail on code = " + code);
                    return;
                }
                // Parsing stays on the worker thread; a failed parse yields null, and onResponse
                // still runs.
                final T result = callback != null ? callback.parse(data) : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The raw-data overload always runs before the typed one.
                            callback.onResponse(data, url, code, message);
                            callback.onResponse(result);
                        }
                    }
                });
            }
        });
    }

    private void fail(final HttpCallback<?> callback, final int code, final String message) {
        // Failures are always posted, even when fail is called on the main thread, so callbacks
        // never run inside the request method itself.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailureEngine(code, message);
                    callback.onFailure(message);
                }
            }
        });
    }
}
