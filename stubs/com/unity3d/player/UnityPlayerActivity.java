package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the host engine is not rebuilt here): a plain
 * Activity, so that CISActivity runs as the game's main activity.
 */
public class UnityPlayerActivity extends Activity {
}
