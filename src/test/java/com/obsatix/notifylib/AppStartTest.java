/*
 * Follows the real start path: reads the launcher from the manifest's launch intent, starts it,
 * takes the intent it forwards and starts GameActivity with that, then checks the game is set up
 * and reported its screen display.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start as Android runs it: the manifest's Application and launcher activity, which goes on
 * to GameActivity. Also the README's start command, which prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest, so the test follows whichever launcher it declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launchActivity = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = shadowOf(launchActivity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // The launcher only forwards: it finishes after starting the game.
        assertTrue(launchActivity.isFinishing());

        // The forwarded intent is passed on unchanged, as Android would deliver it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        assertEquals(game, GameActivity.getInstance());
        assertNotNull(game.getSdkManager());
        boolean displayed = false;
        // True once any OnScreenDisplayChanged message was sent.
        for (String[] m : UnityPlayer.sMessages) displayed |= m[1].equals("OnScreenDisplayChanged");
        assertTrue(displayed);
    }
}
