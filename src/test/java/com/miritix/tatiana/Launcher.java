/*
 * Finds the app's launcher activity through the package manager and builds it under Robolectric
 * with that same launch intent. It then prints the toolbar title, each list row's title and
 * description, the now-playing title, the elapsed and total times, and whether the play or pause
 * control is showing.
 */
package com.miritix.tatiana;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, its host here, as the system would from the launcher, and
 * prints what the screen shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class name comes from the launch intent's component, so the manifest decides which
        // activity starts. asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Settling before reading lets the work queued by the launch finish first, so the printout
        // shows the loaded list.
        host.settle();

        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A null adapter prints no rows and does not throw.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight through the adapter instead of being read
            // from the laid-out list, so every item prints even when it would be off screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            System.out.println((i + 1) + ". " + text(row.itemView, R.id.row_title) + " - " + text(row.itemView, R.id.row_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        // A visible play button means the player is not playing. Anything else prints "pause".
        System.out.println("Shows: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
