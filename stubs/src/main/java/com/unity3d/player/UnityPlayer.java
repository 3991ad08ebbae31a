/*
 * Stand-in for Unity's Android player, the host program that loads this SDK. It holds the
 * activity Unity would set and keeps (and prints) every message sent to the game, so a caller can
 * read what reached Unity. It is not Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.method: message", in the order sent. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
