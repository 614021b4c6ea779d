package com.talralin.iforces.rest;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST clients. The base URL is the system property {@code iforces.api.url} (ending
 * in "/"), else {@link APIService#API_URL}.
 */
public class NetworkUtil {

    public static final String API_URL_PROPERTY = "iforces.api.url";

    public static String getBaseUrl() {
        return System.getProperty(API_URL_PROPERTY, APIService.API_URL);
    }

    /**
     * Client for the calls made when logged in: the token goes in the {@link APIService#TOKEN}
     * header.
     */
    public static APIService getRetrofit(String token) {
        return create(header(APIService.TOKEN, token));
    }

    /**
     * Client for login: email and password go as HTTP Basic credentials.
     */
    public static APIService getRetrofit(String email, String password) {
        return create(header("Authorization", Credentials.basic(email, password)));
    }

    private static Interceptor header(final String name, final String value) {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                if (value != null) {
                    builder.addHeader(name, value);
                }
                return chain.proceed(builder.build());
            }
        };
    }

    private static APIService create(Interceptor interceptor) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(APIService.class);
    }
}
