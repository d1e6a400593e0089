/*
 * Gets the server time from the Date header of a request to ServerApi's base URL plus "date.json".
 * The request runs on a new thread, and the caller waits for the result. The result is
 * milliseconds since the epoch, or 0 when the time could not be obtained.
 */
package com.mellador.inappsdk.util;

import com.mellador.inappsdk.data.ServerApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ServerTimeFetcher {

    public static long fetchServerTime() {
        FutureTask<Long> task = new FutureTask<Long>(new Callable<Long>() {
            public Long fetchDate() {
                try {
                    URL url = new URL(ServerApi.getBaseUrl() + "date.json");
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(ServerApi.TIMEOUT_MILLIS);
                    urlConnection.setReadTimeout(ServerApi.TIMEOUT_MILLIS);
                    urlConnection.connect();
                    long date = urlConnection.getDate();
                    ((HttpURLConnection) urlConnection).disconnect();
                    return date;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure or timeout yields 0, as does a response without a Date header.
                return 0L;
            }

            @Override
            public Long call() {
                return fetchDate();
            }
        });

        // A new thread is started on every call. If the wait below times out, the task is not
        // cancelled, and the thread runs on until its own connect and read timeouts end.
        new Thread(task).start();

        // A timeout, an interrupt or an exception from the task leaves 0, the same value as a
        // failed request.
        long result = 0L;
        try {
            // This blocks the caller until the request completes, for at most TIMEOUT_MILLIS.
            result = task.get(ServerApi.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
