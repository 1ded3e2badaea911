/*
 * A TextView that always reports focus and forwards only focus gains, so marquee scrolling, which
 * TextView runs only on a focused view, keeps going when other views take focus.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always report focus and ignore focus loss
    // so the text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses are dropped, so TextView never receives focused=false and never stops the
        // marquee.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped the same way, so the marquee also survives dialogs and
        // other windows.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
