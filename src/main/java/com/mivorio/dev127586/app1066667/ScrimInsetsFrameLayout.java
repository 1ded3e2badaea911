/*
 * A FrameLayout that paints a scrim drawable, taken from the insetForeground attribute, over the
 * four edge strips covered by system window insets, on top of its children. Construction reads the
 * drawable and turns drawing off; fitSystemWindows stores a copy of the insets, turns drawing on
 * only if a drawable exists, and schedules a redraw, after which draw() fills the strips.
 * Attaching and detaching bind and unbind the drawable's callback to this view.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for each strip in draw() so drawing allocates no Rect.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows runs; draw() paints no strips until then.
     */
    private Rect insets;

    /**
     * Declares no methods; setOnInsetsCallback only stores an instance.
     */
    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        int defStyleRes = 0;

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, defStyleRes);
        if (null == a) return;

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Off until insets are known, so the framework skips this view's draw() until
        // fitSystemWindows turns it back on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (null != this.insets && null != scrimDrawable) {
            final int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gives a
            // top strip 0,0 to 1080,63 and a bottom strip 0,1794 to 1080,1920; both side strips
            // then have zero width.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Side strips run only between the top and bottom strips, so corners are not painted
            // twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so later changes to the caller's Rect cannot move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(null == scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super marks the insets consumed and skips the default
        // handling, which would pad this view by the insets when fitsSystemWindows is set.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Lets the drawable's invalidateSelf redraw this view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrimDrawable) {
            // Cleared so the drawable keeps no reference to a detached view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }
}
