/*
 * Loads an Activity subclass from this package by its simple name, takes it through Robolectric's
 * full setup, and lets an AppHost run before and, optionally, after a row is tapped. It then reads
 * the result from the decor view in two ways: a recursive walk that prints the texts, and a full
 * draw into an ARGB bitmap that is saved as a PNG.
 */
package com.mivorio.dev127586.app1066667;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: plays the host's part for one screen. It builds the screen named by
 * -Dscreen (Radio266767 by default) as Android would, runs its looper while the playlist loads
 * from the station server, with Robolectric's media player in place of the audio output, then
 * prints the visible texts and writes target/SCREEN.png. With -Dplay=N it taps row N first.
 *
 *     mvn -q test -Dtest=StartScreen -Dscreen=Radio266767 [-Dplay=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Radio266767");
        // The cast is unchecked. An unknown name throws ClassNotFoundException here, but a class
        // that is not an Activity fails only later.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                StartScreen.class.getPackage().getName() + "." + screen);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.run(3000);
        String play = System.getProperty("play");
        if (play != null) {
            ((AudioListAdapter.PlaylistItemListener) activity).onTrackSelected(Integer.parseInt(play));
            host.run(1500);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The size comes from the laid-out decor view. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen + ".png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
