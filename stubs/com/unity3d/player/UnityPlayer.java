/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain view, and
 * UnitySendMessage prints each message to the game on one line and keeps it, so that a run shows
 * what the game receives and a test can read it back.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Each message as {object, method, message}, oldest first. */
    public static final List<String[]> sMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + ": " + message);
        sMessages.add(new String[]{object, method, message});
    }
}
