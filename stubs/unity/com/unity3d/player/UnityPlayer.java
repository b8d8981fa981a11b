// Stand-in for the Unity engine's UnityPlayer, which Unity ships and no registry serves: it holds
// just the member that this plug-in reads, the running Unity activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
