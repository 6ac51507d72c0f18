/*
 * Sets up process-wide state when the app starts: one OkHttp client, a static handle returned by
 * getInstance, private preferences that hold the base URL, a crash handler that posts failure
 * details before passing control on, and Universal Image Loader with a disk cache. getInstance
 * returns null until onCreate has run, so other code should only call it after the application
 * exists. The base URL is loaded from preferences at startup, and setUrl updates both the
 * in-memory copy and the stored one, so the value persists across restarts.
 */
package com.elravex.bet.appbetx.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elravex.bet.appbetx.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Main extends Application {

    private OkHttpClient client;
    private static Main instance;

    private SharedPreferences pref;

    private String url = "";

    /**
     * Groups thousands and always shows two decimals: 1234.5 becomes "1,234.50". The separator
     * symbols come from the default locale.
     */
    private final DecimalFormat df = new DecimalFormat( "#,##0.00" );

    @Override
    public void onCreate() {
        super.onCreate();

        client = new OkHttpClient();

        // Stored before the handler and image loader are set up, so the static accessor works as
        // soon as onCreate begins.
        instance = this;

        pref = getSharedPreferences("com.elravex.appx", Context.MODE_PRIVATE);

        // Until setUrl has been called at least once, this is the empty default, and getUrl
        // returns "".
        url = pref.getString("urlPrincipal", "");

        // Report crashes to the server, then hand over to the previous handler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // String.valueOf turns a null message or cause into the text "null". The url field
                // sends whatever base URL is current at crash time.
                Request request = new Request.Builder()
                                    .url("https://reports.example/error")
                                    .post(
                                        new FormBody.Builder()
                                            .add("message", String.valueOf(e.getMessage()))
                                            .add("stacktrace", Arrays.toString(e.getStackTrace()))
                                            .add("cause", String.valueOf(e.getCause()))
                                            .add("thread", t.toString())
                                            .add("url", url)
                                            .add("version", getResources().getString(R.string.versao))
                                            .build()
                                    )
                        .build();

                try {
                    // enqueue returns at once and the request runs on OkHttp's own thread, so the
                    // handover below waits for it (5 s at most) before the process ends.
                    final CountDownLatch enviado = new CountDownLatch(1);
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            enviado.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Closing the response releases the connection before the latch opens.
                            response.close();
                            enviado.countDown();
                        }
                    });
                    // Either callback counts down, so the wait ends when the request finishes. If
                    // the timeout runs out, the false result is ignored and the handover goes
                    // ahead.
                    enviado.await(5, TimeUnit.SECONDS);
                }catch (Exception err) {
                    err.printStackTrace();
                }

                // Passing to the earlier handler keeps the platform's normal crash handling. With
                // no earlier handler, the process exits with status 2.
                if(defaultHandler != null)
                    defaultHandler.uncaughtException(t, e);
                else
                    System.exit(2);

            }
        });

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(50 * 1024 * 1024)
                .build();

        ImageLoader.getInstance().init(config);

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Requires a non-empty string. This adds a trailing slash so callers can append paths such
        // as "home/bilhete/" directly: "abc" becomes "abc/".
        if(url.charAt(url.length() - 1) != '/')
            url += '/';

        // apply writes in the background. The field is set right after, so getUrl returns the new
        // value at once.
        pref.edit().putString("urlPrincipal", url).apply();
        this.url = url;
    }

    public String formatNumber(float number) {
        return df.format(number);
    }

    public static Main getInstance() {
        return instance;
    }
}
