package com.calravik.a3;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity runs the game in it.
 */
public class UnityActivity extends UnityPlayerActivity {
}
