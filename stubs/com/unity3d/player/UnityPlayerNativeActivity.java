// Stands in for the Unity engine's player activity: the engine is not rebuilt here, so this is a
// plain Activity that lets the project's own activity run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, it creates no UnityPlayer and sets no content view.
 */
public class UnityPlayerNativeActivity extends Activity {
}
