package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not part of this build).
 * It holds the activity that Unity would run in and keeps each message sent to a Unity object, so
 * that a run can print what the game would have received.
 */
public class UnityPlayer {

    /** The activity the game runs in; Unity sets it when its player activity starts. */
    public static Activity currentActivity;

    /** Every message sent to Unity, in order: {game object, method, text}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
    }
}
