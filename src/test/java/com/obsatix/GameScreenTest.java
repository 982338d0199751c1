/*
 * Robolectric tests that start GameActivity through GameTestSupport and check the messages the
 * game receives, read back by name with messages(). They cover safe-area and screen-size reports
 * and keyboard open and close detection from layout passes. They also cover clipboard round trips,
 * emoji text rendered into an RGBA buffer, and tracking and platform calls sent as MessageCenter
 * JSON. Each test sets the display, insets or input first, then fires the callback Android would.
 */
package com.obsatix;

import static com.obsatix.GameTestSupport.messages;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.obsatix.Emoji.EmojiHelper;
import com.obsatix.displaymode.DisplayModeHelper;
import com.obsatix.keyboard.Clipboard;
import com.obsatix.notifylib.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.UnicornSdk;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.nio.ByteBuffer;
import java.util.List;

/** Display, keyboard, clipboard, emoji text and tracking, as the game and Android drive them. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    @Test
    public void safeAreaReachesGameAtStartAndOnCutoutInsets() {
        // Startup sends exactly one report with no insets for the 320x470 display used here.
        Window window = GameTestSupport.startGame().get().getWindow();
        assertEquals(asList("{\"safeTop\":0,\"safeBottom\":0,\"screenW\":320,\"screenH\":470}"),
                messages("OnScreenDisplayChanged"));
        // Hiding the navigation bar lets the window draw under the system bars, which come back
        // only on a swipe.
        DisplayModeHelper.SetNavigationBarVisible(false);
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                window.getInsetsController().getSystemBarsBehavior());

        // Android applies insets with a cutout: 80 px at the top, 40 px at the bottom
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 40), null, new Rect(120, 0, 200, 80), null, null);
        // Applying insets that carry a cutout must produce a new report, and the last one sent is
        // checked.
        window.getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        List<String> shown = messages("OnScreenDisplayChanged");
        assertEquals("{\"safeTop\":80,\"safeBottom\":40,\"screenW\":320,\"screenH\":470}", shown.get(shown.size() - 1));
        // Ratios are taken over the screen width, not the height: 80/320 = 0.25 and 40/320 =
        // 0.125.
        assertEquals(80f / 320, DisplayModeHelper.GetSafeInsetTopHeightRatio(), 1e-6); // over the width
        assertEquals(40f / 320, DisplayModeHelper.GetSafeInsetBottomHeightRatio(), 1e-6);

        // Showing the bar again makes the window fit the system bars once more.
        DisplayModeHelper.SetNavigationBarVisible(true);
        assertTrue(window.decorFitsSystemWindows());
    }

    @Test
    public void sizeChangeReachesGameOnlyWhenSizeDiffers() {
        ActivityController<GameActivity> game = GameTestSupport.startGame();
        // Landscape swaps the size to 470x320. The second configurationChange has the same size
        // and adds nothing, so exactly one message is expected.
        RuntimeEnvironment.setQualifiers("+land");
        game.configurationChange();
        game.configurationChange();
        assertEquals(asList("{\"w\":470,\"h\":320}"), messages("OnConfigurationChanged"));

        // Language and dark mode are handled by the running game: the same activity stays
        GameActivity shown = game.get();
        // Only locale and night mode change here, so the same instance must survive and still
        // handle a later call.
        RuntimeEnvironment.setQualifiers("+fr-night");
        game.configurationChange();
        assertTrue(game.get() == shown && !shown.isDestroyed());
        DisplayModeHelper.SetNavigationBarVisible(false);
        // idle() runs work posted to the main looper before the window is checked.
        shadowOf(shown.getMainLooper()).idle();
        assertFalse(shown.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void keyboardOpenAndCloseReachGame() {
        View root = GameTestSupport.startGame().get().getWindow().getDecorView();
        assertEquals(asList(""), messages("OnCloseKeyboard")); // first layout, nothing hidden
        layoutWithKeyboard(root, 100); // 100 of 470 hidden: not a keyboard
        // The visible height changed, so a second close is reported even though no keyboard was
        // open.
        assertEquals(2, messages("OnCloseKeyboard").size());
        layoutWithKeyboard(root, 200);
        layoutWithKeyboard(root, 200); // same visible height: no report
        // 200 of 470 hidden counts as a keyboard, and the hidden height is reported once despite
        // two passes.
        assertEquals(asList("200"), messages("OnOpenKeyboard"));
        layoutWithKeyboard(root, 0);
        // Returning to full height reports a close, three in all.
        assertEquals(3, messages("OnCloseKeyboard").size());
    }

    /** The IME hides the bottom of the visible frame (Robolectric: the display), then a layout pass. */
    private static void layoutWithKeyboard(View root, int imeHeight) {
        // 470 is the full display height, so imeHeight 200 leaves 270 visible.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(470 - imeHeight);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void clipboardRoundTrips() {
        GameTestSupport.startGame();
        // An empty clipboard reads as "", not null.
        assertEquals("", Clipboard.getText());
        Clipboard.setText("abc 12");
        assertEquals("abc 12", Clipboard.getText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emojiTextDrawnFlippedIntoRgbaBuffer() {
        int w = 64, h = 64;
        // Four bytes per pixel, one RGBA pixel each, for a 64x64 image.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        // All four characters are kept when sanitizing is off.
        assertEquals(4, EmojiHelper.render("TTTT".getBytes(UTF_8), buffer, w, h, false));
        byte[] px = new byte[w * h * 4];
        buffer.rewind();
        buffer.get(px);
        // The T bars put more ink above the middle; flipped, below it
        int above = 0, below = 0;
        // Counts non-zero bytes in the first and second halves of the buffer, that is, the upper
        // and lower rows in memory order.
        for (int i = 0; i < px.length; i++) if (px[i] != 0) { if (i < px.length / 2) above++; else below++; }
        assertTrue(below > above);
        // renderToBytes must yield byte for byte what render wrote into the buffer.
        assertArrayEquals(px, EmojiHelper.renderToBytes("TTTT".getBytes(UTF_8), w, h));
        // Sanitizing keeps the longest prefix whose bounds are narrower than 1.2 x their height
        assertEquals(2, EmojiHelper.render("ilWWWWWW".getBytes(UTF_8), buffer, w, h, true));
    }

    @Test
    public void trackingAndPlatformCallsReachGame() throws Exception {
        GameTestSupport.startGame();
        // In the five-argument form, name, type, msg and d go into the msg JSON, and 2 goes into
        // arg1.
        UnicornSdk.TrackEvent("shop", "buy", "gem", 2, "dbg");
        // An empty msg is left out of the event JSON, as the second message's check shows.
        UnicornSdk.TrackEvent("shop", "open", "");
        UnicornSdk.TrackException(new IllegalStateException("boom"), "login");
        List<String> sent = messages("OnMessage");
        JSONObject event = new JSONObject(sent.get(0));
        assertEquals("TrackEventUnicorn 2 0", event.get("name") + " " + event.get("arg1") + " " + event.get("arg2"));
        assertEquals("{\"name\":\"shop\",\"type\":\"buy\",\"msg\":\"gem\",\"d\":\"dbg\"}", event.getString("msg"));
        assertEquals("{\"name\":\"shop\",\"type\":\"open\"}", new JSONObject(sent.get(1)).getString("msg"));
        JSONObject error = new JSONObject(sent.get(2));
        assertEquals("TrackExceptionUnicorn", error.getString("name"));
        // The message starts with the context, a space and a newline, then the exception's first
        // stack-trace line.
        assertTrue(error.getString("msg").startsWith("login \njava.lang.IllegalStateException: boom\n"));

        // Both static entry points hand their JSON string to the game unchanged, each under its
        // own message name.
        GameActivity.nativeCall("{\"bind\":1}");
        GameActivity.OnCallThirdChannelSDKBlock("{\"block\":2}");
        assertEquals(asList("{\"bind\":1}"), messages("OnResponseBindPlatform"));
        assertEquals(asList("{\"block\":2}"), messages("OnCallThirdChannelSDKBlock"));
    }
}
