package com.obsatix;

import com.obsatix.notifylib.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts GameActivity as the game runs it, with the app's static state of an earlier test cleared
 * (a Robolectric sandbox keeps statics across tests), and reads back what the game received.
 */
public final class GameTestSupport {

    public static ActivityController<GameActivity> startGame() {
        setStatic("com.obsatix.displaymode.DisplayModeHelper", "sTargetActivity", null);
        setStatic("com.renbetor.vframework.vpay.googleBilling.BillingClientLifecycle", "INSTANCE", null);
        setStatic("com.obsatix.publish.PublishHelper", "sChannel", null);
        UnityPlayer.sMessages.clear();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The messages the game received for a method, oldest first. */
    public static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.sMessages) {
            for (String[] m : UnityPlayer.sMessages) if (m[1].equals(method)) found.add(m[2]);
        }
        return found;
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
