/*
 * Keeps the latest battery level ratio and charging flag in static fields, fed by one receiver
 * that Attach registers on the application context. Attach reads the sticky intent that
 * registerReceiver returns for an immediate value, and later broadcasts update the fields through
 * onReceive. Before the first reading, the getters return 0 and false.
 */
package org.obsatix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows ACTION_BATTERY_CHANGED (a sticky broadcast, so the current state arrives at once).
 */
public class BatteryMonitor {
    private static float sLevelRatio = 0;
    private static boolean sIsCharging = false;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public static void Attach(Activity activity) {
        Intent status = activity.getApplicationContext().registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) update(status);
    }

    private static void update(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The old ratio is kept when level or scale is missing (-1) or scale is 0. Level 45 of
        // scale 100 gives 0.45.
        if (level >= 0 && scale > 0) sLevelRatio = level / (float) scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, while discharging, not charging and a missing status
        // (-1) all give false.
        sIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * level/scale, from 0 to 1.
     */
    public static float GetBatteryLevelRatio() {
        return sLevelRatio;
    }

    public static boolean IsBatteryCharging() {
        return sIsCharging;
    }
}
