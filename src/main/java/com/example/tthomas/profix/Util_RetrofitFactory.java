package com.example.tthomas.profix;

import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

// This REST helper class is used to easily (re)connect to the domain website
public class Util_RetrofitFactory {

    private static Retrofit mInstance = null;
    /**
     * Read once when the class loads, from the Facebook SDK's application context, so that context
     * has to be available before this class is first touched.
     */
    private static final String BASE_URL = FacebookSdk.getApplicationContext().getString(R.string.SITE_URL);

    /**
     * Returns one shared Retrofit for the whole app. The first call builds it, and later calls
     * reuse it with the same base URL, client and converters.
     */
    public static Retrofit getInstance(){

        if (mInstance == null) {
            // Build the connection to the web server and include the logging mechanism
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            // Include everything . . . headers, request, and body
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Add logging interceptor and other methods
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);

            // Lenient mode lets Gson accept slightly malformed JSON from the server that strict
            // parsing would reject.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            // Logs the base URL once, when the shared instance is first built.
            Log.d ("DEBUG", BASE_URL);

            // Set the base URL and instantiate the retrofit connection
            mInstance = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    // Set to custom base HTTP URL to tap the correct server configuration
                    .baseUrl(BASE_URL)
                    // In order to add logging to help with tracing, the logging
                    // goes through the client connection
                    .client(httpClient.build())
                    .build();
        }

        return mInstance;
    }
}
