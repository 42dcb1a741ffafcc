// Stand-in for the Unity player, the plug-in's host, which is not rebuilt here: it holds only
// the member that the plug-in reads, the activity that the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
