package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    private File gamesDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
        gamesDir = new File(TestSupport.context().getFilesDir(), "Games");
    }

    /** Starts the activity that the manifest names for the launcher intent. */
    static ActivityController<LauncherActivity> launch(Intent extra) throws Exception {
        Intent intent = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        assertNotNull(intent);
        if (extra != null) intent.fillIn(extra, Intent.FILL_IN_DATA | Intent.FILL_IN_ACTION);
        @SuppressWarnings("unchecked")
        Class<LauncherActivity> cls = (Class<LauncherActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        awaitScan(controller.get());
        return controller;
    }

    static void awaitScan(LauncherActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress_bar);
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    /** What the grid shows, row by row: "# header" or the game's name. */
    static List<String> rows(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.games_recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            rows.add(v instanceof TextView ? "# " + ((TextView) v).getText()
                    : ((TextView) v.findViewById(R.id.game_name)).getText().toString());
        }
        return rows;
    }

    static String countLabel(Activity activity) {
        TextView count = activity.findViewById(R.id.game_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private Uri download(String name, byte[] bytes) throws Exception {
        return Uri.fromFile(TestSupport.writeFile(downloads.getRoot(), name, bytes));
    }

    private void pick(LauncherActivity activity, Uri... uris) {
        activity.findViewById(R.id.fab_add_game).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void libraryListsCartsFromGamesFolder() throws Exception {
        TestSupport.placeCart("pong", "Pong", "");
        TestSupport.placeCart("maze", "Maze", ",\"author\":\"Ann\"");
        TestSupport.writeFile(gamesDir, "junk.crashcart", "not a cart".getBytes());
        LauncherActivity activity = launch(null).get();

        RecyclerView grid = activity.findViewById(R.id.games_recycler);
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of("Maze", "Pong"), rows(activity));
        assertEquals("2 games", countLabel(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyLibraryThenRescanOnReturnAndOnSwipe() throws Exception {
        ActivityController<LauncherActivity> controller = launch(null);
        LauncherActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("", countLabel(activity));

        TestSupport.placeCart("pong", "Pong", "");
        controller.pause().stop().restart().start().resume();
        awaitScan(activity);
        assertEquals(List.of("Pong"), rows(activity));

        TestSupport.placeCart("maze", "Maze", "");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        awaitScan(activity);
        assertEquals(List.of("Maze", "Pong"), rows(activity));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void importWithPickerCopiesCartsAndRescans() throws Exception {
        LauncherActivity activity = launch(null).get();
        pick(activity, download("pong.crashcart", TestSupport.cart("{\"gameId\":\"pong\",\"gameName\":\"Pong\"}")),
                download("notes.txt", "hello".getBytes()),
                download("maze.crashcart.tmp", TestSupport.cart("{\"gameId\":\"maze\",\"gameName\":\"Maze\"}")));
        assertEquals("Imported 2 game(s)", ShadowToast.getTextOfLatestToast());
        awaitScan(activity);
        assertEquals(List.of("Maze", "Pong"), rows(activity));
        assertTrue(new File(gamesDir, "pong.crashcart").exists());
        assertTrue(new File(gamesDir, "maze.crashcart").exists());
        assertFalse(new File(gamesDir, "notes.txt").exists());
    }

    @Test
    public void importMessagesForNonCartsAndUnreadableCarts() throws Exception {
        LauncherActivity activity = launch(null).get();
        pick(activity, download("notes.txt", "hello".getBytes()));
        assertEquals("No .crashcart files selected", ShadowToast.getTextOfLatestToast());

        pick(activity, Uri.fromFile(new File(downloads.getRoot(), "missing.crashcart")));
        assertEquals("Import failed - check logs for details", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openCartFromAnotherAppImportsIt() throws Exception {
        Uri pong = download("pong.crashcart", TestSupport.cart("{\"gameId\":\"pong\",\"gameName\":\"Pong\"}"));
        Intent view = new Intent(Intent.ACTION_VIEW, pong);
        assertEquals(LauncherActivity.class.getName(), TestSupport.context().getPackageManager()
                .queryIntentActivities(view, 0).get(0).activityInfo.name);

        ActivityController<LauncherActivity> controller = launch(view);
        assertEquals("Imported: Pong", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Pong"), rows(controller.get()));

        // A running launcher gets the next file through onNewIntent.
        Uri maze = download("maze.crashcart", TestSupport.cart("{\"gameId\":\"maze\",\"gameName\":\"Maze\"}"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, maze));
        assertEquals("Imported: Maze", ShadowToast.getTextOfLatestToast());
        awaitScan(controller.get());
        assertEquals(List.of("Maze", "Pong"), rows(controller.get()));
    }

    @Test
    public void searchFiltersAsOneTypes() throws Exception {
        TestSupport.placeCart("pong", "Pong", ",\"author\":\"Ann\"");
        TestSupport.placeCart("maze", "Maze", ",\"description\":\"A maze of anns\"");
        TestSupport.placeCart("tank", "Tank", "");
        LauncherActivity activity = launch(null).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        search.setQuery("ANN", false);
        assertEquals(List.of("Maze", "Pong"), rows(activity));
        assertEquals("2 games", countLabel(activity));
        search.setQuery("", false);
        assertEquals(3, rows(activity).size());
    }

    private static void chooseSort(LauncherActivity activity, int item) {
        TextView picker = activity.findViewById(R.id.sort_picker);
        picker.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void sortByAuthorGroupsAndIsRemembered() throws Exception {
        TestSupport.placeCart("pong", "Pong", ",\"author\":\"Zed\"");
        TestSupport.placeCart("maze", "Maze", ",\"author\":\"Ann\"");
        TestSupport.placeCart("tank", "Tank", "");
        LauncherActivity activity = launch(null).get();
        chooseSort(activity, 1);

        assertEquals("Author", ((TextView) activity.findViewById(R.id.sort_picker)).getText().toString());
        assertEquals(List.of("# Ann", "Maze", "# Unknown Author", "Tank", "# Zed", "Pong"), rows(activity));
        assertEquals("3 games", countLabel(activity));

        TestSupport.resetGameManager();
        assertEquals(GameManager.SortOption.AUTHOR, GameManager.getInstance(activity).getSortOption());
    }

    @Test
    public void longPressDeleteRemovesGameAndSavesAndKeepsGrouping() throws Exception {
        TestSupport.placeCart("pong", "Pong", ",\"author\":\"Ann\"");
        TestSupport.placeCart("maze", "Maze", ",\"author\":\"Ann\"");
        TestSupport.placeCart("tank", "Tank", ",\"author\":\"Bob\"");
        File save = TestSupport.writeFile(new File(TestSupport.context().getFilesDir(), "Saves/pong"), "slot1.sav", new byte[4]);
        LauncherActivity activity = launch(null).get();
        chooseSort(activity, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("ann", false);

        RecyclerView grid = activity.findViewById(R.id.games_recycler);
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, ListItem.TYPE_GAME);
        ((GameAdapter) grid.getAdapter()).onBindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.game_card).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Deleted: Pong", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(gamesDir, "pong.crashcart").exists());
        assertFalse(save.exists());
        assertEquals(List.of("# Ann", "Maze"), rows(activity));
        assertEquals("1 games", countLabel(activity));
    }

    @Test
    public void tapOpensDetailAndMenuOpensArcade() throws Exception {
        TestSupport.placeCart("pong", "Pong", "");
        LauncherActivity activity = launch(null).get();
        RecyclerView grid = activity.findViewById(R.id.games_recycler);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("pong", detail.getStringExtra("game_id"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_arcade));
        assertEquals(ArcadeAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
