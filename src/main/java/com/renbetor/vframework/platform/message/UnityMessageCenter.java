/*
 * Packs a named message with two ints and a string into one JSON object and sends it to Unity's
 * MessageCenter object through OnMessage.
 */
package com.renbetor.vframework.platform.message;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes a message to the game's message center object as JSON {"name", "arg1", "arg2", "msg"}.
 */
public class UnityMessageCenter {
    private static final String UNITY_OBJECT = "MessageCenter";
    private static final String UNITY_METHOD = "OnMessage";

    public static void SendMessage(String name, int arg1, int arg2, String msg) {
        JSONObject jso = new JSONObject();
        // A failed put is only printed, and the object built so far is still sent, so the game may
        // receive fewer keys.
        try {
            jso.put("name", name);
            jso.put("arg1", arg1);
            jso.put("arg2", arg2);
            jso.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSONObject.put with a null value removes the key, so a null msg arrives with no "msg"
        // field.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, jso.toString());
    }
}
