package com.brarora.core;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    /**
     * Every call builds a new Retrofit instance with its own OkHttp client.
     */
    public static Retrofit create() {
        // The logging interceptor is configured but not attached to the client
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Each 60-second timeout applies to its own phase (connect, read, write), not to the
        // request as a whole.
        OkHttpClient.Builder client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS);

        // The system property brarora.api.url points the app at another server (the stand-in on 127.0.0.1).
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("brarora.api.url", "http://api-host.example/Api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build();
    }
}
