/*
 * Wraps android.util.Log.e behind a global switch that starts off. While it is on, each message is
 * written under the fixed tag "PaySdk", with the caller's tag included in the text. Messages
 * tagged "BmsUtils" are also passed to the registered callback.
 */
package com.mellador.inappsdk.util;

public class Log {

    private static String TAG = "PaySdk";

    private static boolean isLogEnable = false;

    private static LogCallback logCallback;

    public static void e(String tag, String msg) {
        try {
            if (isLogEnable()) {
                android.util.Log.e(TAG, "tag : " + tag + ", msg : " + msg);
                // A null tag makes equals throw after the system log line is written, and the
                // catch prints that exception.
                if (logCallback != null && tag.equals("BmsUtils")) {
                    logCallback.onMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLogEnable() {
        return isLogEnable;
    }

    public static void registerCallback(LogCallback callback) {
        // Only one callback is held, and a later call replaces it. Passing null stops forwarding.
        logCallback = callback;
    }

    public static void setLogEnable(boolean logEnable) {
        isLogEnable = logEnable;
    }

    public interface LogCallback {

        public void onMessage(String msg);
    }
}
