/*
 * Small working replacement for the OpenUDID library (not served): a random per-install id, made
 * on the first sync and kept in the app's preferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
    public interface OpenUDIDMgrListener {
        void onInitialized();
    }

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String sOpenUDID;

    public static void sync(Context context, OpenUDIDMgrListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sOpenUDID = prefs.getString(PREF_KEY, null);
        if (sOpenUDID == null) {
            sOpenUDID = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, sOpenUDID).commit();
        }
        if (listener != null) listener.onInitialized();
    }

    public static boolean isInitialized() {
        return sOpenUDID != null;
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
