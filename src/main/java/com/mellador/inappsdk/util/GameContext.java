/*
 * Keeps static references to the app context, the current game activity and the detected engine,
 * and routes SDK callbacks to the game. callGoogleIabCallback prefers a GoogleIabCallback
 * registered on GoogleInAppSdk and invokes it by reflection. Otherwise it sends a Unity message or
 * evaluates JavaScript on the Cocos GL thread, according to platform. Engine classes are reached
 * only through Class.forName and reflection, so their absence ends in caught exceptions.
 * getProcessName, getGameEntry and readAssetText need setAppContext to have run first.
 */
package com.mellador.inappsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.inappsdk.GoogleInAppSdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GameContext {

    public enum GameEngine {
        Unity,
        CocosCreator
    }

    public static Activity currentActivity;

    /**
     * Application Context
     */
    private static Context appContext;

    /**
     * Set by setPlatform, or as a side effect of a successful findUnityActivity or
     * findCocosActivity. While it is null and no GoogleIabCallback is registered,
     * callGoogleIabCallback does nothing.
     */
    private static GameEngine platform;

    public GameContext() {
    }

    /**
     * An activity that is already set is kept without any lookup. Otherwise Unity is tried before
     * Cocos, and the result is null when neither lookup finds an activity.
     */
    public static Activity resolveActivity() {
        if (null == currentActivity) {
            currentActivity = findUnityActivity();
        }
        if (null == currentActivity) {
            currentActivity = findCocosActivity();
        }

        return currentActivity;
    }

    /**
     * 在cocos的GL线程执行JS代码
     */
    private static void evalInCocos(final String value) {
        // findCocosActivity here may also set platform to CocosCreator.
        if (currentActivity == null && findCocosActivity() == null) return;
        Log.e("cocos callback", "value：" + value);
        try {
            Class<?> cocos2dActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field field = cocos2dActivity.getDeclaredField("sContext");
            field.setAccessible(true);
            // sContext is read as a static field. The same object is the receiver for
            // runOnGLThread below.
            Object cocosContext = field.get(cocos2dActivity);

            Class<?> javaBridge = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalMethod = javaBridge.getMethod("evalString", String.class);

            Method runOnGLThread = cocos2dActivity.getDeclaredMethod("runOnGLThread", Runnable.class);
            Runnable invoker = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called with a null receiver, as a static method is. Any exception is
                        // printed here, on the GL thread, and never reaches the caller.
                        evalMethod.invoke(null, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            runOnGLThread.invoke(cocosContext, invoker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 拿游戏所在运行进程名称
     */
    public static String getProcessName() {
        // Without an app context the method returns "". If the lookup throws or no running process
        // has this pid, it returns null.
        if (appContext == null) {
            return "";
        }
        int pid = Process.myPid();
        String processName = null;
        try {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * 拿游戏启动Activity className
     */
    public static String getGameEntry() {
        // The entry is resolved in this order: the GAME_ENTRY meta-data; then, if UnityPlayer
        // exists, p + ".UnityPlayerActivity" for package p when that class exists, else
        // "com.unity3d.player.UnityPlayerActivity"; then the Cocos AppActivity; then the package's
        // launcher activity.
        String gameEntry = "";
        if (appContext == null) {
            return gameEntry;
        }

        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (ai != null) {
                bundle = ai.metaData;
            }
            if ((bundle != null) && (bundle.containsKey("GAME_ENTRY"))) {
                // getString can yield null. TextUtils.isEmpty treats null as empty, so the
                // fallbacks below still run.
                gameEntry = bundle.getString("GAME_ENTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(gameEntry)) {
            Class<?> unityPlayerClass = null;
            try {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
            }
            if (unityPlayerClass != null) {
                gameEntry = appContext.getPackageName() + ".UnityPlayerActivity";
                try {
                    Class.forName(gameEntry);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    gameEntry = "com.unity3d.player.UnityPlayerActivity";
                }
            }
        }

        if (TextUtils.isEmpty(gameEntry)) {
            // 兼容cocos结构
            try {
                // A missing class throws, which leaves gameEntry empty for the launcher fallback.
                if (Class.forName("org.cocos2dx.lib.Cocos2dxActivity") != null) {
                    gameEntry = "org.cocos2dx.javascript.AppActivity";
                }
            } catch (ClassNotFoundException e) {
            }
        }

        // findLauncherActivity can return null, so this method can as well.
        return TextUtils.isEmpty(gameEntry) ? findLauncherActivity(appContext.getPackageName(), appContext) : gameEntry;
    }

    private static Activity findUnityActivity() {
        Class<?> clazz;
        Activity activity = null;
        try {
            clazz = Class.forName("com.unity3d.player.UnityPlayer");
            // currentActivity is read as a static field. Any failure, whether the class is
            // missing, the field is missing or the cast fails, leaves the result null and platform
            // unchanged.
            activity = (Activity) clazz.getDeclaredField("currentActivity").get(clazz);
            platform = GameEngine.Unity;
        } catch (Throwable err) {
        }

        return activity;
    }

    private static Activity findCocosActivity() {
        Class<?> clazz;
        Activity activity = null;
        try {
            clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field field = clazz.getDeclaredField("sContext");
            field.setAccessible(true);
            activity = (Activity) field.get(clazz);
            platform = GameEngine.CocosCreator;
        } catch (Throwable err) {
        }
        return activity;
    }

    private static boolean sendUnityMessage(String gameObject, String function, String param) {
        // Returns true only when UnitySendMessage was invoked without an exception.
        if (currentActivity == null && findUnityActivity() == null) return false;
        try {
            Class<?> clazz;
            try {
                clazz = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
                method.invoke(clazz, gameObject, function, param);
                Log.e("unity callback", "gameObj:" + gameObject +
                        "，function:" + function +
                        ",args:" + param);
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (Throwable err) {
        }
        return false;
    }

    /**
     * After this, the next resolveActivity repeats the engine lookup.
     */
    public static void clearActivity() {
        currentActivity = null;
    }

    /**
     * Parameter types come from each argument's runtime class, so the GoogleIabCallback method
     * must declare exactly those classes. For example, ("a", 2) needs (String, Integer), not int.
     * A null argument throws inside the try, and no callback runs. On the Unity path, ("a", 2) is
     * sent as "a,2".
     */
    public static void callGoogleIabCallback(String methodName, Object... params) {
        if (GoogleInAppSdk.getInstance().getGoogleIabCallback() != null) {
            try {
                Class<?> googleCallbackClass = Class.forName("com.mellador.inappsdk.callback.GoogleIabCallback");
                Class<?>[] paramsTypes = new Class<?>[params.length];
                if (params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        paramsTypes[i] = params[i].getClass();
                    }
                }
                Method method = googleCallbackClass.getMethod(methodName, paramsTypes);
                method.invoke(GoogleInAppSdk.getInstance().getGoogleIabCallback(), params);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (platform == GameEngine.Unity) {
            // The engine bridges pass the params too: Unity as one string joined with ",", and Cocos
            // as JSON literals.
            sendUnityMessage("iabSdkCallback", methodName, TextUtils.join(",", params));
        } else if (platform == GameEngine.CocosCreator) {
            // The params as a JSON array, whose brackets the call's parentheses take the place of.
            String args = new Gson().toJson(params);
            // Example: the arguments ("a", 2) give the JSON ["a",2], which produces
            // iabSdkCallback.m("a",2). With no arguments, "[]" becomes m().
            GameContext.evalInCocos("iabSdkCallback." + methodName + "(" + args.substring(1, args.length() - 1) + ")");
        }
    }

    public static void setAppContext(Context appContext) {
        GameContext.appContext = appContext;
    }

    public static void setActivity(Activity activity) {
        // This overrides the reflection lookup until clearActivity is called.
        currentActivity = activity;
    }

    public static void setPlatform(GameEngine platform) {
        GameContext.platform = platform;
    }

    public static String readAssetText(String filename) {
        // Any failure, including a null app context or a missing file, returns "", the same result
        // as an empty file. The stream is closed either way.
        try (InputStream asset = getAppContext().getAssets().open(filename)) {
            return readStream(asset);
        } catch (Throwable err) {
        }

        return "";
    }

    public static String readStream(InputStream inputStream) {
        try {
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line;
            StringBuffer result = new StringBuffer("");
            // readLine drops line terminators, so "a\nb" comes back as "ab".
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
            }

            return result.toString();
        } catch (Throwable err) {
            // I/O errors are rethrown unchanged without a throws clause. readAssetText catches
            // them.
            throw sneakyThrow(err);
        }
    }

    private static String findLauncherActivity(String pkg, Context app) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = app.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) return null;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns the class name of the first activity in this package that resolves MAIN with the
        // LAUNCHER category.
        intent.setPackage(packageInfo.packageName);
        ResolveInfo launcher = app.getPackageManager()
                .queryIntentActivities(intent, 0).iterator().next();
        if (launcher != null) {
            return launcher.activityInfo.name;
        }
        return null;
    }

    // 将受检异常原样抛出，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable is thrown as it is. The RuntimeException return
        // type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
