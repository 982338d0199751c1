/*
 * Detects the soft keyboard opening and closing by checking how much of the window stays visible
 * after each layout pass of a given view. On every global layout it compares the visible frame
 * height with the last height it saw. When the height has changed, it tells the listener whether
 * the keyboard is shown and how tall it is.
 */
package com.obsatix.keyboard;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHelper
{
    public interface OnKeyboardShowListener
    {
        void onShowKeyboard(int height);
        void onClosedKeyboard();
    }

    private OnKeyboardShowListener mListener;
    private View mChildOfContent;
    private int usableHeightPrevious;
    private static String TAG = "keyboard";

    //如果已经有其他的组件实现了键盘监听，请把onGlobalLayout中的代码放入到其现有的监听中
    public static void listenerKeyboardForView(View view, OnKeyboardShowListener listener){
        // The instance is not kept in a field; it stays alive through the layout listener it
        // registers on the view's tree observer.
        new KeyboardHelper(view, listener);
    }

    private KeyboardHelper(View view, OnKeyboardShowListener listener)
    {
        mListener = listener;
        mChildOfContent = view;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();

        Log.i(TAG, "usableHeightPrevious:" + usableHeightPrevious + ", usableHeightNow:"+usableHeightNow);

        // Layout passes that leave the visible height unchanged are ignored, so the listener hears
        // only of changes; the previous height starts at zero, so the first pass with a nonzero
        // height counts as a change.
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();

            int heightDifference = rootViewHeight - usableHeightNow;

            Log.i(TAG, "heightDifference:" + heightDifference + ", usableHeightSansKeyboard:"+rootViewHeight);

            // A gap larger than a quarter of the root height counts as an open keyboard: a 2000 px
            // root with 1200 px visible gives 800 > 500, so onShowKeyboard(800) fires, while a 100
            // px gap leads to onClosedKeyboard.
            if (heightDifference > (rootViewHeight/4)) {
                if(null != mListener)
                    mListener.onShowKeyboard(heightDifference);
            }else {
                if(null != mListener)
                    mListener.onClosedKeyboard();
            }
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
