/*
 * Builds one Retrofit-backed ApiService on the first getInstance call and gives that same object
 * to every later caller. The base URL comes from the api.base.url system property. It is read only
 * once, inside the private constructor, so setting the property after the first getInstance call
 * changes nothing.
 */
package com.renterio.offapop.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * API client is a singleton class that initializes and holds the API service object.
 */

public class ApiClient {
    private ApiService service;
    private static ApiClient instance;

    private ApiClient () {
        initService(System.getProperty("api.base.url", "http://offers-server.example:9090/offapop/json/customer/"));
    }

    /**
     * Read and connect timeouts are both raised to 60 seconds, and the write timeout stays at
     * OkHttp's default.
     */
    private void initService (String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit.Builder.baseUrl rejects a base URL whose path does not end in a slash. Relative
        // paths such as login then resolve beneath it, so a base ending in customer/ plus login
        // gives customer/login.
        service = retrofit.create(ApiService.class);
    }

    public static ApiClient getInstance () {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    public ApiService getService() {
        return service;
    }
}
