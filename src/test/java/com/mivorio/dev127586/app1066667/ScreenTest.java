/*
 * Serves as the base for screen tests. Before each test it starts the station stub server and an
 * AppHost, then launches the screen and waits until its list shows four rows. Its helpers locate
 * rows, items, the audio service and dialog texts, and they perform clicks and context menu picks,
 * each followed by host.run. The server is stopped after every test.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A screen as a user starts it: the real services behind AppHost, the station list and stats
 * from a loopback station server, and the steps that a user takes on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends MivorioActivity> {
    final Class<T> type;
    final String title;
    private HttpServer server;
    AppHost host;
    /**
     * Replaced on every start(), so the helpers always act on the latest activity.
     */
    ActivityController<T> controller;
    T screen;

    ScreenTest(Class<T> type, String title) {
        this.type = type;
        this.title = title;
    }

    @Before
    public void open() throws Exception {
        // The server starts before the screen so the first expansion can reach it.
        server = StationsStub.start();
        host = new AppHost();
        start(new Intent(host.app, type));
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        // Until the playlist is expanded: the screens' lists hold four entries or more then.
        for (long waited = 0; waited < 10000 && rows() < 4; waited += 100) {
            host.run(100);
        }
        host.run(300);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A recycler with no adapter yet counts as having 0 rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @After
    public void close() {
        server.stop(0);
    }

    AudioItem item(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return ((AudioListAdapter) recycler.getAdapter()).getItem(position);
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Only laid-out positions have a view holder; any other position makes this throw a
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run(300);
    }

    /**
     * Builds the row's context menu and selects every item in the given group, then runs 1500 ms
     * so the chosen action finishes.
     */
    void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        host.run(1500);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
