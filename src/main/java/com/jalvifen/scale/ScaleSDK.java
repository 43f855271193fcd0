/*
 * Holds one process-wide ScaleSDK, made on first use by the synchronized getInstance(); its
 * constructor builds the ScaleSDKBilling kept in the package-private billing field. Results go to
 * Unity as one JSON string sent to the UNITY_GAME_OBJECT object, and the static helpers write
 * debug and error lines under TAG.
 */
package com.jalvifen.scale;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the SDK that Unity's scripts talk to: it owns the billing client and sends
 * results back to the "ScaleSDK" game object.
 */
public class ScaleSDK {

    private static final String TAG = "ScaleSDK";
    private static final String UNITY_GAME_OBJECT = "ScaleSDK";

    private static ScaleSDK instance;

    ScaleSDKBilling billing;

    private ScaleSDK() {
        billing = new ScaleSDKBilling();
    }

    public static synchronized ScaleSDK getInstance() {
        if (instance == null) {
            instance = new ScaleSDK();
        }
        return instance;
    }

    /**
     * Sends {"error": error, "payload": payload} to Unity's method; "error" is left out when null.
     */
    public void unitySendMessageWithPayload(String method, String error, JSONObject payload)
            throws JSONException {
        JSONObject message = new JSONObject();
        if (error != null) {
            message.put("error", error);
        }
        // This runs even when payload is null; Android's JSONObject.put then drops the key, so
        // Unity would get {} or only the error.
        message.put("payload", payload);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message.toString());
    }

    public static void logNative(String message) {
        Log.d(TAG, message);
    }

    public static void logNativeError(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
