/*
 * Builds Retrofit clients for the app's API. createRetrofit makes a fresh client with the app's
 * interceptors, its own DNS resolver and Gson adapters for Uri, Date and CalendarDate.
 * createLegacyRetrofit caches one client whose interceptors add headers and strip the response
 * envelope. Both methods store the context and base URL in static fields that headersInterceptor
 * reads on each request, so one of them must run before the legacy client sends anything.
 * unwrapResult takes a body of the form {"_": {...}} and picks out the part legacy callers parse.
 */
package ru.quavinia.android.api.rest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.quavinia.android.api.AppDns;
import ru.quavinia.android.api.CalendarDateDeserializer;
import ru.quavinia.android.api.DateDeserializer;
import ru.quavinia.android.api.UriDeserializer;
import ru.quavinia.android.api.interactor.EndpointInterceptor;
import ru.quavinia.android.api.interactor.HeadersInterceptor;
import ru.quavinia.android.api.interactor.RequestInterceptor;
import ru.quavinia.android.api.interactor.SingleResponseInterceptor;
import ru.quavinia.android.utils.AppPreferences;

import ru.quavinia.android.utils.LangHelper;
import ru.quavinia.android.utils.LiveDataCallAdapterFactory;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.utils.network.UserAgentUtils;
import ru.quavinia.android.vo.CalendarDate;

public class RetrofitClient {
    /**
     * First keys under which unwrapResult keeps a result object whole instead of reducing it to an
     * array it holds.
     */
    private static final ArrayList<String> locationKeys = new ArrayList<String>() {{
        add("country");
        add("country_top");
        add("region_top");
        add("region");
        add("city_top");
        add("city");
    }};
    private static Context context;
    private static String baseUrl;

    private static Retrofit retrofit = null;

    private static Interceptor headersInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // Reads the static baseUrl and context set by the create methods, so the latest call
            // to either decides these headers.
            builder.header("Referer", baseUrl);
            builder.header("User-Agent", UserAgentUtils.getUserAgent(context));
            builder.header("Accept-Language", LangHelper.getLanguage());
            builder.header("X-Client-Device-Language", LangHelper.getLanguage());
            builder.header("LimitRequestLine", "5000");
            builder.header("Cookie", CookieUtil.getCookies());

            Request newRequest = builder.build();

            // The URL of the incoming request, not the rebuilt one, is recorded in Crashlytics as
            // "last_url".
            Crashlytics.setString("last_url", request.url().toString());
            return chain.proceed(newRequest);
        }
    };

    @Deprecated
    private static Interceptor errorUnwrapInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            ResponseBody body = response.body();
            // string() consumes the body, so the response has to be rebuilt below with a new body.
            String bodyString = body.string();
            String bodyStrUnwrapped = "";
            if (!TextUtils.isEmpty(bodyString)) {
                // A plain substring check: any body containing "error": is replaced by the whole
                // "_" object.
                if (bodyString.contains("\"error\":")) {
                    Object errorObj = unwrapResult(bodyString, true);
                    if (errorObj != null) {
                        bodyStrUnwrapped = errorObj.toString();
                    }
                } else {
                    Object resObj = unwrapResult(bodyString, false);
                    // Only an array or object result is kept; anything else, including null from
                    // unwrapResult, leaves an empty body. Example:
                    // {"_":{"result":{"items":[1,2]}}} becomes [1,2].
                    if (resObj instanceof JSONArray || resObj instanceof JSONObject) {
                        bodyStrUnwrapped = resObj.toString();
                    }
                }
            }
            ResponseBody wrappedBody = ResponseBody.create(body.contentType(), bodyStrUnwrapped);
            Response.Builder wrappedResponse = response.newBuilder();
            wrappedResponse.body(wrappedBody);
            return wrappedResponse.build();
        }
    };

    public static Retrofit createRetrofit(Context ctx, String endpoint) {
        // Overwrites the shared static context and base URL that headersInterceptor reads.
        context = ctx;
        baseUrl = endpoint;

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.retryOnConnectionFailure(true);
        // The endpoint interceptor is added only when AppPreferences reports a non-debug build.
        if (!AppPreferences.getInstance().isDebug()) {
            okHttpClientBuilder.addInterceptor(new EndpointInterceptor());
        }
        // OkHttp runs application interceptors in the order they are added, so each later one sees
        // the request as changed by those before it.
        okHttpClientBuilder.addInterceptor(new HeadersInterceptor(UserAgentUtils.getUserAgent(context)));
        okHttpClientBuilder.addInterceptor(new RequestInterceptor());
        okHttpClientBuilder.addInterceptor(new SingleResponseInterceptor());
        okHttpClientBuilder.dns(new AppDns());
        okHttpClientBuilder.connectTimeout(
                30L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(
                30L, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(
                30L, TimeUnit.SECONDS);

        OkHttpClient client = okHttpClientBuilder.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Uri.class, new UriDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(CalendarDate.class, new CalendarDateDeserializer());
        // Lenient parsing lets Gson accept malformed JSON such as unquoted names.
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(endpoint);
        // Retrofit asks call adapter factories in the order added, so LiveData return types are
        // matched before RxJava2 ones.
        retrofitBuilder.addCallAdapterFactory(LiveDataCallAdapterFactory.create());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofitBuilder.client(client);
        return retrofitBuilder.build();
    }

    /**
     * Builds the legacy client once and returns the cached instance afterwards.
     *
     * @param ctx Context.
     * @param endpoint Endpoint URL.
     * @return Retrofit client.
     */
    @Deprecated
    public static Retrofit createLegacyRetrofit(Context ctx, String endpoint) {
        context = ctx;
        baseUrl = endpoint;

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // The builder is set up on every call but only used when no client is cached; later calls
        // return the first client even for another endpoint, though context and baseUrl still
        // change.
        okHttpClientBuilder.retryOnConnectionFailure(true);
        okHttpClientBuilder.addInterceptor(headersInterceptor);
        okHttpClientBuilder.addInterceptor(errorUnwrapInterceptor);
        okHttpClientBuilder.connectTimeout(
                30L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(
                30L, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(
                30L, TimeUnit.SECONDS);

        if (retrofit == null) {
            OkHttpClient client = okHttpClientBuilder.build();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setLenient();
            Gson gson = gsonBuilder.create();
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

            retrofitBuilder.baseUrl(endpoint);
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
            retrofitBuilder.client(client);
            retrofit = retrofitBuilder.build();
        }
        return retrofit;
    }

    /**
     * With error true it returns the "_" object itself. Otherwise it reads "result": an empty
     * array yields the whole "_" object and a non-empty one null. An object yields null when
     * empty, itself when its first key is in locationKeys or maps to a non-array, and otherwise
     * the array under that key. Any other type, or any JSON error, yields null.
     */
    public static Object unwrapResult(String str, boolean error) {
        Object ro = null;
        JSONObject jres = null;
        JSONObject jo = null;
        try {
            jo = new JSONObject(str).getJSONObject("_");
            if (error) {
                ro = jo;
            } else {
                ro = jo.get("result");
                if (ro instanceof JSONArray) {
                    if (((JSONArray) jo.get("result")).length() != 0) {
                        ro = null;
                    } else {
                        ro = jo;
                    }
                } else if (ro instanceof JSONObject) {
                    jres = ((JSONObject) ro);
                    // Only the first key the iterator yields decides the outcome; later keys are
                    // ignored.
                    Iterator<String> keys = jres.keys();
                    if (keys.hasNext()) {
                        String key = keys.next();
                        if (locationKeys.contains(key)) {
                            ro = jres;
                        } else {
                            Object keyValue = jres.get(key);
                            if (keyValue != null && keyValue instanceof JSONArray) {
                                ro = keyValue;
                            } else {
                                ro = jres;
                            }
                        }
                    } else {
                        ro = null;
                    }
                } else {
                    ro = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ro = null;
        }
        return ro;
    }
}
