/*
 * Copies text to and reads text from the system clipboard, using the running GameActivity as the
 * context for the clipboard service. setText posts its work to the UI thread and returns at once,
 * while getText runs on the caller's thread and returns only plain-text clips.
 */
package com.obsatix.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.util.Log;

import com.obsatix.notifylib.GameActivity;

public class Clipboard {

    public static void setText(final String text) {
        final Activity activity = GameActivity.getInstance();
        // Because the write is posted to the UI thread, the clip may not be set yet when setText
        // returns; any exception inside the task is printed rather than thrown.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.v("clipboard", "copy =============== " + text);

                    ClipData.Item item = new ClipData.Item(text);
                    String[] mimeTypes = new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
                    ClipData clip = new ClipData(new ClipDescription("text_data", mimeTypes), item);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getText() {
        Activity activity = GameActivity.getInstance();
        try{
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            // Only a clip that lists plain text is read; other clips, and any exception such as
            // one from an absent clip, fall through to the empty string below.
            if (clipboard.getPrimaryClip().getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item != null) {
                    CharSequence copyString = item.getText();
                    if (copyString == null) {
                        // When the item holds a URI or an intent instead of text, coerceToText
                        // turns it into a text form.
                        copyString = item.coerceToText(activity.getApplicationContext());
                    }
                    Log.v("clipboard", "paste =============== " + copyString.toString());
                    return copyString.toString();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

}
