// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which only the Unity engine ships.
// It holds the current activity and logs each message that the game would have received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
