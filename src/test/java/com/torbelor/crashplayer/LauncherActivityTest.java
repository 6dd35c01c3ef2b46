package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
    }

    /** Starts the activity that the manifest names for the launcher intent. */
    static ActivityController<LauncherActivity> launch(Intent extra) throws Exception {
        Intent intent = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        assertNotNull(intent);
        if (extra != null) intent.fillIn(extra, Intent.FILL_IN_DATA | Intent.FILL_IN_ACTION);
        @SuppressWarnings("unchecked")
        Class<LauncherActivity> cls = (Class<LauncherActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static RecyclerView grid(LauncherActivity activity) {
        return activity.findViewById(R.id.games_recycler);
    }

    static void awaitScan(LauncherActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress_bar);
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void libraryListsCartsFromGamesFolder() throws Exception {
        TestSupport.placeCart("pong", "Pong", "");
        TestSupport.placeCart("maze", "Maze", ",\"author\":\"Ann\"");
        LauncherActivity activity = launch(null).get();
        awaitScan(activity);

        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals("2 games", ((TextView) activity.findViewById(R.id.game_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
