package org.obsatix.notifies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.obsatix.GameTestSupport;
import com.obsatix.notifylib.GameActivity;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A notification through the app's own WorkManager (AppApplication's configuration), not the test driver. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work") // WorkManager's clock follows the main looper
public class AppWorkManagerTest {

    @Test
    public void pushNotificationShowsAfterItsDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName(); // Robolectric leaves it null
        GameTestSupport.startGame();
        GameActivity.PushNotification(5, 30, "", "Your troops are ready", "");
        WorkManager.getInstance(app).getWorkInfosByTag("5").get(); // enqueued and scheduled

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        passes(Duration.ofSeconds(29));
        assertEquals(0, shadowOf(nm).size());
        passes(Duration.ofSeconds(2));
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) passes(Duration.ZERO);
        assertEquals(1, shadowOf(nm).size());
    }

    /** The main looper's time passes; WorkManager's threads get a moment to answer. */
    private static void passes(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
