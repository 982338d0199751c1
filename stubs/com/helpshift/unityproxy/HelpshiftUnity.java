/*
 * Plain stand-in for the Helpshift support service's Unity bridge (not served): it prints each
 * push handed to it and keeps it, so that a test can read it back.
 */
package com.helpshift.unityproxy;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HelpshiftUnity {
    public static final List<Map<String, String>> sPushes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static void handlePush(Context context, Map<String, String> data) {
        System.out.println("HelpshiftUnity.handlePush: " + data);
        sPushes.add(data);
    }
}
