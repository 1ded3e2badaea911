/*
 * Four separate Robolectric checks on the app's custom views and on how Glide is set up, run with
 * native graphics so that drawn pixels can be read back. Each scrim layout gets a red inset
 * foreground from an AttributeSet and fixed insets, and is then drawn at 100 by 200 so pixels
 * inside and outside the inset bands can be sampled. The other tests check that ScrollingTextView
 * reports focus after clearFocus, that DetachingRecyclerView loses its adapter when it leaves its
 * parent, and that Glide's manifest lookup finds exactly one module.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheGivenInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        // The Rect is left 5, top 10, right 0, bottom 20. On the 100x200 layout that gives bands
        // at x < 5, y < 10 and y >= 180, and none on the right.
        frame.fitSystemWindows(new Rect(5, 10, 0, 20));
        assertForegroundOverInsets(frame);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        linear.fitSystemWindows(new Rect(5, 10, 0, 20));
        assertForegroundOverInsets(linear);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, attrs);
        relative.fitSystemWindows(new Rect(5, 10, 0, 20));
        assertForegroundOverInsets(relative);
    }

    private static void assertForegroundOverInsets(View layout) {
        layout.layout(0, 0, 100, 200);
        // A ViewGroup skips its own drawing by default. The layout must have turned that off, or
        // no foreground would be painted.
        assertTrue(!layout.willNotDraw());
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        String name = layout.getClass().getSimpleName();
        // (50,5) lies in the top band, (50,190) in the bottom band and (2,100) in the left band.
        // (98,100) is where a right band would be and (50,100) is the centre; both must stay 0.
        // The class name labels a failure.
        assertEquals(name, Color.RED, bitmap.getPixel(50, 5));
        assertEquals(name, Color.RED, bitmap.getPixel(50, 190));
        assertEquals(name, Color.RED, bitmap.getPixel(2, 100));
        assertEquals(name, 0, bitmap.getPixel(98, 100));
        assertEquals(name, 0, bitmap.getPixel(50, 100));
    }

    @Test
    public void scrollingTextViewKeepsReportingFocusAfterLosingIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollingTextView view = new ScrollingTextView(activity);
        view.setFocusable(true);
        activity.setContentView(view);
        view.requestFocus();
        view.clearFocus();
        // After clearFocus a plain view reports false, but this one must still report true.
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnceDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An empty anonymous subclass is needed because ViewHolder is abstract.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        root.removeView(recycler);
        // Removing the view from its parent detaches it from the window, and after that the
        // adapter must be null.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() {
        // The parser collects the GlideModule entries declared as meta-data in the application's
        // manifest. Exactly one must be there, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
