package com.mellador.inappsdk.util;

import com.mellador.inappsdk.data.ServerApi;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ServerTimeFetcher {

    public static long fetchServerTime() {
        // The result is milliseconds since the epoch, taken from the response's Date header.
        FutureTask<Long> task = new FutureTask<Long>(new Callable<Long>() {
            public Long fetchDate() {
                try {
                    URL url = new URL(ServerApi.getBaseUrl() + "date.json");
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    return urlConnection.getDate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure yields 0, as does a response without a Date header.
                return 0L;
            }

            @Override
            public Long call() {
                return fetchDate();
            }
        });

        new Thread(task).start();

        long result = 0L;
        try {
            // This blocks the caller, with no timeout, until the request completes; on the main
            // thread the UI freezes for the whole request.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
