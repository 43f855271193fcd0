/*
 * Stand-in for the Unity engine's UnityPlayer, which the game's host program provides. It holds
 * the player's activity and writes each message sent to Unity to the Android log, tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Unlike Unity, no game object receives it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
