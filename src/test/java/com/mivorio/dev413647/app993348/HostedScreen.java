/*
 * Runs a screen together with one AudioService, with the system's part played by hand. The
 * constructor fixes every player's track length, creates the service, and registers its binder, so
 * each bindService for AudioService gets that instance. launch() and recreate() build the activity
 * and then call settle(). settle() runs the main looper and hands each started intent to its
 * service: AudioService intents go to the shared instance, and any other service runs its work at
 * once on the test thread. The static helpers read the track list, buttons, seek bar and menus as
 * the user would. Call close() at the end of each test.
 */
package com.mivorio.dev413647.app993348;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Hosts a screen under Robolectric as the system would: bindService reaches one AudioService, and
 * the services the screen starts (AudioService commands, its playlist manager's requests) run in
 * the order they were started. The players' shadows report each data source as a track of
 * trackMillis, prepared at once. Used by the start and by the screens' tests.
 */
class HostedScreen {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one service every bindService and every AudioService intent reaches.
     */
    final AudioService audioService;
    /**
     * Null until launch(), which close() checks.
     */
    ActivityController<? extends Activity> controller;

    HostedScreen(final int trackMillis) {
        // The provider answers for every data source, so any URI or asset prepares at once as a
        // trackMillis-long track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The binder is taken once from this instance with a null intent and handed to every
        // bindService for AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Adds to into each local broadcast prefix + name (for each name), in the order they come. */
    static void record(final List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        // Each name gets the prefix, so record(list, "p.", "A") listens for "p.A".
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** Launches screen as its launcher entry would, with the given extras, and lets it settle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Class<T> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, screen);
        if (extras != null)
            intent.putExtras(extras);
        // setup() takes the activity through create, start, resume and visible before settling.
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return (T) controller.get();
    }

    /** Closes the screen and the service, whose receivers and player would outlive the test. */
    void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        // The service's controller was not kept, so onDestroy is called directly.
        audioService.onDestroy();
    }

    /** Recreates the screen (as on rotation) and lets it settle. */
    Activity recreate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** Runs the main thread and every service started meanwhile, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // AudioService intents go to the shared instance as startId 1 instead of creating a
            // second service.
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(started, 0, 1);
            } else {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    ServiceController<? extends Service> service = Robolectric.buildService(type, started).create();
                    // Other services are treated as IntentServices: their protected onHandleIntent
                    // is called directly on this thread, so the work finishes before the next
                    // started intent is taken.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service.get(), started);
                    service.destroy();
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become unchecked, so the test stops right there.
                    throw new IllegalStateException(e);
                }
            }
            // Delivers what the service posted before the next started intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the row of track index as the list shows it; the current track's row is marked "> ". */
    static String row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A fresh holder is created and bound for the index, so the row's text can be read without
        // laying out the list.
        PlaylistAdapter.TrackHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, index);
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.description);
        // E.g. "> Title | Description" for the current track, "Title | Description" for any other.
        return (holder.itemView.isSelected() ? "> " : "") + title.getText() + " | " + description.getText();
    }

    /** Taps the row of track index. */
    static void tap(Activity screen, int index) {
        rowView(screen, index).performClick();
    }

    /** The context menu a long press on the row of track index opens. */
    static ContextMenu longPress(Activity screen, int index) throws ReflectiveOperationException {
        // The menu class is internal to the platform, so it is built through reflection with the
        // screen as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // The row's own context-menu handling fills the menu, just as a long press would.
        rowView(screen, index).createContextMenu(menu);
        return menu;
    }

    private static View rowView(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480×800 creates holders for the visible rows; index must be
        // one of the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The text the last share (ACTION_SEND) started by the screen carries. */
    String shared() {
        // Takes the next started activity from the queue and returns null unless it is a share.
        Intent send = shadowOf(app).getNextStartedActivity();
        return send.getAction().equals(Intent.ACTION_SEND) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    static int rowCount(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A list with no adapter counts as 0 rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The player buttons shown, by their labels. */
    static List<String> buttons(Activity screen) {
        List<String> shown = new ArrayList<>();
        // Fixed order from shuffle to repeat; buttons that are missing or not VISIBLE are left
        // out.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = (ImageButton) screen.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE)
                shown.add(String.valueOf(button.getContentDescription()));
        }
        return shown;
    }

    static String seekBar(Activity screen) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress over max, e.g. "500/1000".
        return bar.getProgress() + "/" + bar.getMax();
    }

    /** The options menu as the screen builds and prepares it: its items, checked ones marked [x]. */
    static List<String> menu(Activity screen) {
        // A new menu on each call, created and then prepared, so checked states reflect the
        // screen's current state.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        List<String> items = new ArrayList<>();
        addItems(menu, "", items);
        return items;
    }

    private static void addItems(Menu menu, String indent, List<String> items) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Submenu items are indented two more spaces per level, e.g. "  [x] Shuffle" under its
            // parent.
            items.add(indent + (item.isChecked() ? "[x] " : "") + item.getTitle());
            if (item.hasSubMenu())
                addItems(item.getSubMenu(), indent + "  ", items);
        }
    }

    /** Selects the options item id as a tap on it would. */
    static void select(Activity screen, int id) {
        MenuBuilder menu = new MenuBuilder(screen);
        // Only onCreateOptionsMenu runs here, not onPrepareOptionsMenu; the item is found in the
        // freshly created menu by id.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
    }
}
