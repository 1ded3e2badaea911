/*
 * Checks AudioListAdapter inside a laid-out RecyclerView, with rows from a Playlist built from
 * four parallel arrays. The row at the playlist's current index is activated and bold. A click
 * reports the row's position to the selection callback, and building its context menu reports the
 * position to the menu callback. getItem returns null past the end, and a null playlist leaves no
 * rows.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsReportTheirPositionsAndMarkTheCurrentTrack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Per track, the arrays give its URI, its title, an empty string and the type stream.
        Playlist playlist = new Playlist.PlaylistBuilder("Radio266767/list", "List").addTracks(
                new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"stream", "stream", "stream"}).build();
        playlist.setCurrentIndex(1);
        List<Integer> selected = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        AudioListAdapter adapter = new AudioListAdapter(activity, selected::add,
                (menu, position) -> menus.add(position), playlist, R.layout.audio_list_row_radio266767);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Measuring and laying out the recycler gives it a size, so it binds view holders that
        // findViewHolderForAdapterPosition can return.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 480);

        View current = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(current.isActivated());
        assertEquals(Typeface.BOLD, ((TextView) current.findViewById(android.R.id.text1)).getTypeface().getStyle());
        assertFalse(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());
        // Clicking row 2 and building row 0's context menu each call their own callback with that
        // row's position.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(new ContextMenuBuilder(activity));
        assertEquals(List.of(2), selected);
        assertEquals(List.of(0), menus);
        assertEquals("C", adapter.getItem(2).title);
        assertNull(adapter.getItem(3));

        // A null playlist leaves the adapter with no rows.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
    }
}
