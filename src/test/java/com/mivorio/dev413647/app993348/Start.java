/*
 * Resolves the app's launcher activities through the package manager and, for each one the screen
 * property selects, launches it in a HostedScreen and prints a text rendering of it. The
 * StubServer runs for the whole loop and is stopped in the finally, even when a screen fails. Each
 * screen is paused, stopped and destroyed after printing, so no two screens are alive at once.
 */
package com.mivorio.dev413647.app993348;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (it asserts nothing): starts the stubs/ content server, launches a screen
 * of the manifest's launcher entries under Robolectric (-Dscreen=Audio550968, else each in turn),
 * lets it load its playlist and prints what it shows: title, tracks, controls, options menu.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Audio550968
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.configuredContent());
        server.start(StubServer.configuredPort());
        try {
            // An empty property selects every screen. Otherwise the match includes the dot before
            // the simple name, so "Audio550968" matches com.x.Audio550968 but a bare suffix such
            // as "550968" matches nothing.
            String wanted = System.getProperty("screen", "");
            for (String screen : launcherScreens()) {
                if (wanted.isEmpty() || screen.endsWith("." + wanted))
                    show(screen);
            }
        } finally {
            server.stop();
        }
    }

    private static List<String> launcherScreens() {
        // setPackage keeps other packages' launchers out; if nothing resolves, the loop prints
        // nothing.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0))
            screens.add(info.activityInfo.name);
        return screens;
    }

    @SuppressWarnings("unchecked")
    private static void show(String name) throws Exception {
        HostedScreen host = new HostedScreen(1000);
        // The unchecked cast holds because every name comes from a resolved activity entry.
        Activity screen = host.launch((Class<? extends Activity>) Class.forName(name), null);
        StringBuilder out = new StringBuilder();
        // The heading uses the simple class name; for example, com.x.Audio550968 gives "===
        // Audio550968: " followed by the screen's title.
        out.append("=== ").append(name.substring(name.lastIndexOf('.') + 1)).append(": ").append(screen.getTitle()).append('\n');
        out.append("tracks:\n");
        for (int i = 0; i < HostedScreen.rowCount(screen); i++)
            out.append("  ").append(i + 1).append(". ").append(HostedScreen.row(screen, i)).append('\n');
        if (screen.findViewById(R.id.track_title) != null) { // Audio550979 has no player controls
            out.append("now playing: ").append(HostedScreen.text(screen, R.id.track_title))
                    .append("  [").append(HostedScreen.text(screen, R.id.time_current)).append(" ")
                    .append(HostedScreen.seekBar(screen)).append(" ").append(HostedScreen.text(screen, R.id.time_total)).append("]\n");
            out.append("controls: ").append(HostedScreen.buttons(screen)).append('\n');
        }
        List<String> menu = HostedScreen.menu(screen);
        // An empty menu prints "menu: none" on a single line.
        out.append("menu:").append(menu.isEmpty() ? " none" : "").append('\n');
        for (String item : menu)
            out.append("  ").append(item).append('\n');
        System.out.print(out);
        host.controller.pause().stop().destroy();
    }
}
