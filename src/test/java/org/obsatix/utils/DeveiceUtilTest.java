/*
 * Checks DeveiceUtil's device queries and page openers against values set up through Robolectric
 * shadows, after starting GameActivity as the game would. The queries read disk, memory, network,
 * locale, screen, battery and time from the shadowed system services and static defaults. The
 * openers start activities from GameActivity's instance, so next() reads each started intent back
 * from that activity's shadow in order. install() adds fake apps with intent filters, so that the
 * code finds a messaging or community app and changes its choice.
 */
package org.obsatix.utils;

import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.obsatix.GameTestSupport;
import com.obsatix.notifylib.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Device info and the store, share and settings pages, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeveiceUtilTest {

    @Test
    public void reportsDiskMemorySystemAndChannel() {
        GameActivity game = GameTestSupport.startGame().get();
        // The arguments are total, free and available blocks; 2560 × 4096 bytes = 10,485,760
        // bytes, exactly 10 MB, so the result counts available blocks in MB, not the 3000 free
        // ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 3000, 2560); // 4 KB blocks
        assertEquals(10, DeveiceUtil.GetFreeDiskSpace());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 812 << 20 bytes is 812 MB, which the summary shows as SysFree(mb):812.
        memory.availMem = 812L << 20;
        memory.lowMemory = true;
        shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(DeveiceUtil.GetMemoryInfo().startsWith("SysFree(mb):812,IsLowMemory:true Heap:"));
        // The same memory in KB: 812 << 10 = 831,488.
        assertEquals(812 << 10, DeveiceUtil.GetFreeMemoryKb());
        assertEquals(35, DeveiceUtil.getSDKVersion());
        assertEquals("15", DeveiceUtil.getSimpleOSVersion());
        assertEquals("lost2_gp", DeveiceUtil.getPublishChannel());
        assertFalse(DeveiceUtil.IsSupportGameServices());
    }

    @Test
    public void reportsNetwork() {
        ConnectivityManager cm = GameTestSupport.startGame().get().getSystemService(ConnectivityManager.class);
        // Without an active network, the network is unavailable and its name is "UNKNOWN".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeveiceUtil.isNetworkAvailable());
        assertEquals("UNKNOWN", DeveiceUtil.GetMobileNetWorkName());

        NetworkInfo lte = ShadowNetworkInfo.newInstance(CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, true);
        // Subtype 13 is LTE; the name joins a generation label with the subtype name, giving
        // "4GLTE,LTE".
        lte.setSubtype(13, "LTE");
        shadowOf(cm).setActiveNetworkInfo(lte);
        assertTrue(DeveiceUtil.isNetworkAvailable());
        assertEquals("4GLTE,LTE", DeveiceUtil.GetMobileNetWorkName());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("Wifi", DeveiceUtil.GetMobileNetWorkName());
    }

    @Test
    public void reportsLanguageCountryAndTablet() {
        GameTestSupport.startGame();
        // The language comes from the default Locale at call time, so each setDefault changes the
        // next result; the Chinese locales map to script tags.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-Hans", DeveiceUtil.getLanguage());
        assertEquals("CN", DeveiceUtil.getCountry());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zh-Hant", DeveiceUtil.getLanguage());
        Locale.setDefault(Locale.US);
        assertEquals("en", DeveiceUtil.getLanguage());

        assertFalse(DeveiceUtil.IsTablet()); // 320x470 px at 160 dpi
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xhdpi"); // 1536x2048 px at 320 dpi: 8 inches
        assertTrue(DeveiceUtil.IsTablet());
    }

    @Test
    public void followsBattery() {
        // The battery broadcast is sticky, so the game receives it at start even though it was
        // sent before the game began.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING); // sticky: there before start
        GameTestSupport.startGame();
        // Level over scale: 50 / 200 = 0.25.
        assertEquals(0.25f, DeveiceUtil.GetBatteryLevelRatio(), 1e-6);
        assertTrue(DeveiceUtil.IsBatteryCharging());
        battery(150, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0.75f, DeveiceUtil.GetBatteryLevelRatio(), 1e-6);
        assertFalse(DeveiceUtil.IsBatteryCharging());
        battery(200, BatteryManager.BATTERY_STATUS_FULL);
        // BATTERY_STATUS_FULL counts as charging, as CHARGING does.
        assertTrue(DeveiceUtil.IsBatteryCharging());
    }

    private static void battery(int level, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Runs the main looper so that receivers registered by the game get the broadcast before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsLocalTime() throws Exception {
        GameTestSupport.startGame();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The raw offset is in seconds: UTC+8 gives 28,800.
            assertEquals(8 * 3600, GameActivity.GetTimeZoneRawOffset());
            Date shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(GameActivity.GetSystemTime());
            assertTrue(Math.abs(shown.getTime() - System.currentTimeMillis()) < 2000);
            SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
            String before = hhmm.format(new Date()), got = DeveiceUtil.GetTimeAsHHmm();
            // The reading is accepted against the minute before or after the call, so a minute
            // change in between does not fail the test.
            assertTrue(got, got.equals(before) || got.equals(hhmm.format(new Date())));
        } finally {
            // Restores the JVM's default time zone so later tests are not affected.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void opensStoreThenQuits() {
        GameActivity game = GameTestSupport.startGame().get();
        // The store link passed in is opened exactly as given.
        DeveiceUtil.RateAppInMarket("market://details?id=com.vf.frozenwar&reviewId=0");
        assertEquals("market://details?id=com.vf.frozenwar&reviewId=0", next().getDataString());
        // DownLoadFromMarket opens the store page, then finishes the game and kills its process.
        DeveiceUtil.DownLoadFromMarket(); // Robolectric only records killProcess
        assertEquals("market://details?id=com.vf.frozenwar", next().getDataString());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sharesBySmsOrText() throws Exception {
        GameTestSupport.startGame();
        // ShareWithApp returns true even when it falls back to an SMS intent.
        assertTrue(DeveiceUtil.ShareWithApp(1, "join me")); // no messaging app among share targets
        Intent sms = next();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("join me", sms.getStringExtra("sms_body"));

        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        install("com.mail", send);
        ComponentName messaging = install("com.android.messaging", send);
        assertTrue(DeveiceUtil.ShareWithApp(1, "join me"));
        // With two text-share targets installed, the messaging app is picked over the other one.
        assertEquals(messaging, next().getComponent());

        // Type 0 sends plain text with the message in EXTRA_TEXT.
        assertTrue(DeveiceUtil.ShareWithApp(0, "hello"));
        assertEquals("hello", next().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensLobiCommunity() {
        GameTestSupport.startGame();
        DeveiceUtil.OpenLobiCommunity("g42");
        // Without the community app installed, the web page for the given game id is opened.
        assertEquals("https://web.lobi.co/special/community-lp/g42", next().getDataString());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.kayac.nakamap", launcher);
        DeveiceUtil.OpenLobiCommunity("g42");
        // Once that package has a launcher activity, the app's own scheme is used instead.
        assertEquals("lobi://game_community?gameId=g42", next().getDataString());
    }

    @Test
    public void opensSettings() {
        GameTestSupport.startGame();
        DeveiceUtil.OpenSetting(1);
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Type 1 opens this app's details page, and type 0 opens the general settings.
        assertEquals("package:com.vf.frozenwar", details.getDataString());
        DeveiceUtil.OpenSetting(0);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
    }

    private static Intent next() {
        // Intents are started from GameActivity's instance, so the game must be running; each call
        // takes the next started intent off the queue.
        return shadowOf(GameActivity.getInstance()).getNextStartedActivity();
    }

    /** Another app, its activity having this filter. */
    private static ComponentName install(String pkg, IntentFilter filter) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        // The filter is added to the activity so that intent queries resolve to it.
        pm.addIntentFilterForActivity(c, filter);
        return c;
    }
}
