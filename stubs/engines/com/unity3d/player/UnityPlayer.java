/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine a Unity game runs in: the
 * members the SDK reaches by reflection. It keeps each message it was sent so a run can read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Each message as "gameObject.method(param)".
     */
    public static final List<String> SENT = new ArrayList<>();

    /**
     * Only records the message, where Unity calls the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String param) {
        SENT.add(gameObject + "." + method + "(" + param + ")");
    }
}
