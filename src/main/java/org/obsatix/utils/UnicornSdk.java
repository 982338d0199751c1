/*
 * Packs analytics events and exception reports into strings and forwards them to the message
 * center under fixed message names, along with two integer levels. The shorter TrackEvent
 * overloads fill in 0 for missing levels and null for the debug text, and all of them call the
 * six-argument form.
 */
package org.obsatix.utils;

import com.renbetor.vframework.platform.message.UnityMessageCenter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class UnicornSdk {
    public static String EventUploadUserHead = "UploadUserHead";

    /**
     * Builds JSON where name and type are always set and msg and d only when non-empty. For
     * example, ("ui","open","",0,0,null) sends {"name":"ui","type":"open"}. Build or send errors
     * are printed, not rethrown.
     */
    public static void TrackEvent(String eventCategory,String eventName,String extra,int level,int secLevel,String debug){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name",eventCategory);
            jsonObject.put("type",eventName);

            if( extra != null && !extra.isEmpty())
                jsonObject.put("msg",extra);

            if( debug != null && !debug.isEmpty())
                jsonObject.put("d",debug);

            UnityMessageCenter.SendMessage("TrackEventUnicorn", level, secLevel, jsonObject.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void TrackEvent(String eventCategory,String eventName,String extra){
        TrackEvent(eventCategory,eventName,extra, 0 ,0, null);
    }

    public static void TrackEvent(String eventCategory,String eventName,String extra,int level){
        TrackEvent(eventCategory,eventName,extra, level ,0, null);
    }

    public static void TrackEvent(String eventCategory,String eventName,String extra,int level,String debug){
            TrackEvent(eventCategory,eventName,extra, level ,0, debug);
    }

    /**
     * Sends the whole stack trace text with both levels 0, prefixed by extra and " \n" when extra
     * is non-empty. Unlike TrackEvent, errors here are not caught.
     */
    public static void TrackException(Exception ex,String extra){
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        if( extra != null && !extra.isEmpty())
            exceptionAsString = extra +  " \n" + exceptionAsString;
        UnityMessageCenter.SendMessage("TrackExceptionUnicorn", 0, 0, exceptionAsString);
    }

}
