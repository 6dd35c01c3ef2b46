/*
 * Drives the launcher the way a device would. It turns the package's launch intent into its
 * activity class and starts that activity under Robolectric. Then it sends the activity each
 * .crashcart file found in the folder named by the carts system property, as a view intent, and
 * waits after each one for the progress bar to go away. At the end it prints the count label, an
 * empty-library marker when that view shows, and one line per grid item.
 */
package com.torbelor.crashplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * The start: the Android launcher's part, on Robolectric. It starts the manifest's MAIN/LAUNCHER
 * activity, hands it each .crashcart file of the folder given as -Dcarts=DIR as an ACTION_VIEW
 * intent (as a file manager would), then prints what the library screen shows.
 *
 *   mvn -q test -Dtest=LauncherStart -Dcarts=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class to start comes from the package manager, so it is whatever the manifest
        // declares as launcher; with no launcher entry this intent is null and the next line
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<LauncherActivity> cls = (Class<LauncherActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() carries the activity through create, start and resume and makes it visible, so
        // its views exist before the first wait for the scan.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(cls, launch).setup();
        LauncherActivity activity = controller.get();
        awaitScan(activity);

        String folder = System.getProperty("carts");
        // With no carts property, or a path that is not a directory, listFiles yields null and the
        // loop below is skipped, so only the starting library is printed.
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".crashcart"));
        if (files != null) {
            // listFiles gives no set order, so sorting makes the open order and the printed log
            // the same on every run.
            Arrays.sort(files);
            for (File file : files) {
                System.out.println("open: " + file.getName());
                // newIntent hands the view request to the running activity instead of starting a
                // second one.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
                awaitScan(activity);
            }
        }

        TextView count = activity.findViewById(R.id.game_count);
        System.out.println(count.getVisibility() == View.VISIBLE ? count.getText() : "(no count shown)");
        if (activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE) {
            System.out.println("(empty library)");
        }
        RecyclerView grid = activity.findViewById(R.id.games_recycler);
        // Each item is created and bound straight through the adapter, so every item is printed,
        // including any that would lie off screen after layout.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println(row(holder.itemView));
        }
    }

    /** A row's visible texts, joined. */
    private static String row(View view) {
        // A row that is a single TextView is printed between equals signs, apart from game rows.
        if (view instanceof TextView) return "== " + ((TextView) view).getText() + " ==";
        StringBuilder line = new StringBuilder();
        for (int id : new int[]{R.id.game_name, R.id.game_author}) {
            TextView text = view.findViewById(id);
            // Hidden fields are skipped; the first visible field gets "- " and later ones " - ",
            // so a name and author print as "- Name - Author".
            if (text.getVisibility() == View.VISIBLE) line.append(line.length() > 0 ? " - " : "- ").append(text.getText());
        }
        return line.toString();
    }

    private static void awaitScan(LauncherActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress_bar);
        // The loop always sleeps and idles once before it checks the bar, so results that
        // background threads post to the main looper in those 20 ms get to run.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.getVisibility() == View.VISIBLE);
    }
}
