/*
 * Renders a UTF-8 byte string as one line of anti-aliased text into an ARGB_8888 bitmap of the
 * requested size, at the largest font size that fits the width, then flips it vertically and hands
 * back its raw pixels. render fills a caller-supplied buffer and can trim the text first, while
 * renderToBytes allocates its own array; both share the decoding, size search and flip helpers.
 */
package com.obsatix.Emoji;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmojiHelper {

    /**
     * Returns the length in UTF-16 chars of the text actually drawn, which after trimming can be
     * shorter than the decoded input; buffer needs room for width*height*4 bytes from its start.
     */
    public static int render(byte[] inText, ByteBuffer buffer, int width, int height, boolean bSanitize) {
        String text = convertCStringToJniSafeString(inText);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (text == null)
            text = "";

        // Measures at the paint's default size and keeps the longest prefix, down to two chars,
        // whose bounds are less than 1.2 times as wide as tall; if none qualifies, or the text is
        // one char, it stays whole.
        if (bSanitize && text.length() > 0) {
            Rect bounds = new Rect();
            for (int i = text.length(); i > 1; i--) {
                textPaint.getTextBounds(text, 0, i, bounds);
                if ((float)bounds.width() / (float)bounds.height() < 1.2f) {
                    text = text.substring(0, i);
                    break;
                }
            }
        }

        // Searches 8 to 999 px with a 0.5 px tolerance for a single line that fits within width.
        textPaint.setTextSize(
                getAutofitTextSize(text, textPaint, width, 1, 8f, 999f, 0.5f, Resources.getSystem().getDisplayMetrics()));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Bounds are relative to the baseline, so subtracting the midpoint of top and bottom
        // centres the glyphs vertically rather than the baseline.
        canvas.drawText(text, width/2, height/2-(bounds.bottom+bounds.top)/2.0f, textPaint);

        // Flip vertically
        bitmap = scaleBitmap(bitmap,  1.0f, -1.0f);

        // Rewinding makes the copy start at byte 0 whatever the buffer's earlier position.
        buffer.rewind();
        buffer.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);

        return text.length();
    }

    /**
     * A negative scale mirrors on that axis. The source is recycled only when createBitmap made a
     * new bitmap, since recycling a returned original would hand back an unusable result.
     */
    private static Bitmap scaleBitmap(final Bitmap bitmap, float scaleX, float scaleY) {
        if (bitmap == null)
            return null;

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);

        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        if (result.equals(bitmap)) {
            return result;
        }

        bitmap.recycle();
        return result;
    }

    // Binary search for the text size that fills the target width within maxlines
    private static float getAutofitTextSize(CharSequence source, TextPaint paint, float size,
                                            int maxlines, float min, float max, float p, DisplayMetrics metrics) {
        // Each call halves [min,max]; starting from 8..999 the range drops below 0.5 after eleven
        // steps, e.g. the first call tests 503.5 and, if too wide, the next searches 8..503.5.
        float mid =  (min + max)/2f;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, metrics));
        StaticLayout staticLayout = null;
        int lines = 1;

        // For a single line no layout is built and lines stays 1, so only the width test below
        // picks the direction.
        if (maxlines!=1) {
            staticLayout = new StaticLayout(source, paint, (int) size, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
            lines = staticLayout.getLineCount();
        }

        if (lines > maxlines) {
            if (max - min < p)
                return min;

            return getAutofitTextSize(source, paint, size, maxlines, min, mid, p, metrics);
        }
        else if (lines < maxlines) {
            return getAutofitTextSize(source, paint, size, maxlines, mid, max, p, metrics);
        }

        float textWidth = 0;
        if (maxlines == 1) {
            textWidth = paint.measureText(source, 0, source.length());
        }
        else {
            for (int i = 0; i < lines; i++) {
                if (staticLayout.getLineWidth(i) > textWidth)
                    textWidth = staticLayout.getLineWidth(i);
            }
        }

        // In single-line use min only rises to sizes whose text was narrower than size, so
        // returning it yields a fitting size, or 8.
        if ((max-min) < p)
            return min;

        if (textWidth > size)
            return getAutofitTextSize(source, paint, size, maxlines, min, mid, p, metrics);
        else if (textWidth < size)
            return getAutofitTextSize(source, paint, size, maxlines, mid, max, p, metrics);
        else
            return mid;
    }

    /**
     * Draws like render without trimming, but returns a new native-order array of width*height*4
     * bytes, four per ARGB_8888 pixel, or null if the flip yields no bitmap.
     */
    public static byte[] renderToBytes(byte[] inText, int width, int height) {
        String text = convertCStringToJniSafeString(inText);
        Log.i("Emoji", "========= render start ====="+inText);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (text == null)
            text = "";

        textPaint.setTextSize(
                getAutofitTextSize(text, textPaint, width, 1, 8f, 999f, 0.5f, Resources.getSystem().getDisplayMetrics()));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, width/2, height/2-(bounds.bottom+bounds.top)/2.0f, textPaint);

        // Flip vertically
        bitmap = scaleBitmap(bitmap,  1.0f, -1.0f);

        if(bitmap != null) {
            byte[] buffer = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
            final ByteBuffer pixelBuffer = ByteBuffer.wrap(buffer);
            pixelBuffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(pixelBuffer);

            // The pixels are already copied, so the bitmap is freed before returning.
            bitmap.recycle();

            Log.i("Emoji", "========= render end ====="+inText);
            return buffer;
        }else {
            return null;
        }
    }

    /**
     * Decodes as UTF-8, turning malformed sequences into replacement characters; if the charset
     * lookup fails it logs and returns an empty string.
     */
    private static String convertCStringToJniSafeString(byte[] bytes) {
        String ret = "";

        try {
            ret = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e("Emoji", "Couldn't convert the jbyteArray to jstring");
        }

        return ret;
    }
}
