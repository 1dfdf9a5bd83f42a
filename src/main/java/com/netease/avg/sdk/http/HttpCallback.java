package com.netease.avg.sdk.http;

import android.util.Log;

import com.google.gson.Gson;
import com.netease.a14.net.ResultCallback;

import java.lang.reflect.Type;

/**
 * Callback of an HttpClient request; every method runs on the main thread. T is read from the
 * anonymous subclass's type argument, as in com.netease.a14.net.ResultCallback, and the body of a
 * 2xx answer is parsed into it with Gson.
 */
public abstract class HttpCallback<T> {
    private Gson mGson;
    private Type mType;

    public HttpCallback() {
        mGson = new Gson();
        mType = ResultCallback.getSuperclassTypeParameter(getClass());
    }

    /**
     * Returns null when the body is empty or is not JSON of type T.
     */
    T parse(String body) {
        try {
            return mGson.fromJson(body, mType);
        } catch (Exception e) {
            Log.e("HttpCallback", "parse fail: " + e.toString());
            return null;
        }
    }

    /**
     * The parsed body of a 2xx answer (null when it did not parse).
     */
    public abstract void onResponse(T result);

    /**
     * A network failure or a non-2xx answer.
     */
    public void onFailure(String errorMessage) {
        Log.e("HttpCallback", "request fail: " + errorMessage);
    }

    /**
     * For the engine proxy: the HTTP code (-1 for a network failure) and message of a failed
     * request. Called before onFailure.
     */
    public void onFailureEngine(int code, String message) {
    }

    /**
     * For the engine proxy: the raw body, the requested URL, the HTTP code and message of a 2xx
     * answer. Called before onResponse(T).
     */
    public void onResponse(String data, String url, int code, String message) {
    }
}
