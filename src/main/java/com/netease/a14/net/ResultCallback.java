/*
 * Base for OkHttp callbacks: it turns a successful HTTP body into a typed object with Gson and
 * hands it to the subclass's onResponse(T). The target type is read once, in the constructor, from
 * the subclass's generic superclass, so each concrete callback must be a subclass that names T,
 * such as an anonymous new ResultCallback<Foo>(){}. Before parsing, Set-Cookie headers from four
 * sign-in and account URLs are stored in both OkHttpManager and AvgPrefs. After parsing, a
 * logged-in user whose result carries either of two state codes triggers a RelogEvent on EventBus.
 * Every failure ends in onFailure(String).
 */
package com.netease.a14.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.netease.avg.sdk.util.ToastUtils;
import com.netease.avg.sdk.event.RelogEvent;
import com.netease.avg.sdk.bean.BaseBean;
import com.netease.avg.sdk.util.AvgPrefs;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 获取返回结果的回调基类，子类继承后集成onResponse方法获得结果。
 * 可通过继承onFailure处理异常情况
 * @param <T> 返回结果对应的对象
 */
public abstract class ResultCallback<T> implements Callback{
    /**
     * One Gson per callback instance, used once per response.
     */
    private Gson mGson;
    /**
     * The canonical type taken from the subclass's type argument; Gson parses the body into this
     * type.
     */
    private Type mType;

    /**
     * getClass() is the runtime subclass, so the type argument it declares is the one resolved
     * here.
     */
    public ResultCallback() {
        mGson = new Gson();
        mType = getSuperclassTypeParameter(getClass());
    }

    /**
     * The first type argument is read from the direct superclass only. A subclass that extends
     * ResultCallback raw makes getGenericSuperclass return a plain Class, and construction then
     * throws.
     */
    public static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    /**
     * A null exception becomes an empty message, which the default onFailure(String) ignores.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        if(e != null) {
            onFailure(e.toString());
        } else {
            onFailure("");
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(response != null && response.isSuccessful()) {
            try {
                // URLs are matched by substring, and the first branch that matches wins. Portal
                // sign-in sets the main cookie, while the three a13 branches set the A13 cookie,
                // and each branch persists it to AvgPrefs as well.
                if (response.request().url().toString().contains("avg-portal-api/session/signin")) {
                    if (response.headers() != null && !TextUtils.isEmpty(response.headers().get("Set-Cookie"))) {
                        OkHttpManager.getInstance().setMainCookie(response.headers().get("Set-Cookie"));
                        AvgPrefs.setToken(response.headers().get("Set-Cookie"));
                    }
                } else if (response.request().url().toString().contains("a13-sdk-api/signin")) {
                    if (response.headers() != null && !TextUtils.isEmpty(response.headers().get("Set-Cookie"))) {
                        OkHttpManager.getInstance().setA13Cookie(response.headers().get("Set-Cookie"));
                        AvgPrefs.setA13Token(response.headers().get("Set-Cookie"));
                    }
                } else if (response.request().url().toString().contains("a13-sdk-api/account/mobile/register")) {
                    if (response.headers() != null && !TextUtils.isEmpty(response.headers().get("Set-Cookie"))) {
                        OkHttpManager.getInstance().setA13Cookie(response.headers().get("Set-Cookie"));
                        AvgPrefs.setA13Token(response.headers().get("Set-Cookie"));
                    }
                } else if (response.request().url().toString().contains("a13-sdk-api/account/mobile/password")) {
                    if (response.headers() != null && !TextUtils.isEmpty(response.headers().get("Set-Cookie"))) {
                        OkHttpManager.getInstance().setA13Cookie(response.headers().get("Set-Cookie"));
                        AvgPrefs.setA13Token(response.headers().get("Set-Cookie"));
                    }
                }
            } catch (Exception e) { }

            // A parse failure leaves result null, and the subclass still receives
            // onResponse(null).
            T result = null;
            try {
                // string() reads the whole body once and closes it, so it cannot be read again
                // later.
                result = mGson.fromJson(response.body().string(),mType);
            } catch (Exception e) { }
            try {
                if (!response.request().url().toString().contains("/avg-portal-api/session/signin")) {
                    // A result that is not a BaseBean throws on the cast, and the catch then skips
                    // the relogin check.
                    BaseBean baseBean = (BaseBean) result;
                    if (AvgPrefs.isLoggedIn() && baseBean != null && baseBean.getState() != null && (baseBean.getState().getCode() == 502001 || baseBean.getState().getCode() == 502106)) {
                        Log.e("login_2:", "5");
                        EventBus.getDefault().post(new RelogEvent());
                    }
                }
            } catch (Exception e) { }
            onResponse(result);
        } else {
            // This branch covers both a null response and a non-2xx status; only the latter has a
            // response to close, which releases the connection.
            if(response == null) {
                onFailure("request fail，" + " response is null");
            } else {
                onFailure("request fail on code = " + response.code());
                response.close();
            }
        }
    }

    /**
     * The default handler only shows a toast, and only when the message contains
     * UnknownHostException. Because Throwable.toString() includes the class name, a message such
     * as "java.net.UnknownHostException: host" matches.
     */
    public void onFailure(String error){
        if (!TextUtils.isEmpty(error) && error.contains("UnknownHostException")) {
            ToastUtils.getInstance().show("网络异常");
        }
    }

    public abstract void onResponse(T result);
}
