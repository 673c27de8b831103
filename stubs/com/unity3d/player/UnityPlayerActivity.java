// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which only the
// Unity engine ships. Like Unity's own, it makes itself the current activity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
