/*
 * Runs the game library screen, which shows imported games in a grid grouped under section headers
 * and supports search, sort, import, delete and an about dialog. GameManager holds the scanned
 * games and the sort option. getGroupedGames(currentSearchQuery) turns them into ListItem rows,
 * and GameAdapter displays those rows. A full rescan runs on a worker thread from onResume and
 * after each successful import, and scanInProgress keeps it to one at a time. Search, sort and
 * delete call filterGames instead, which regroups without calling gameManager.scanGames. Games
 * arrive either as an intent's data URI from another app or as URIs chosen in the document picker.
 */
package com.torbelor.crashplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

/**
 * Main launcher activity displaying the game library.
 * 
 * Shows all imported games in a grid, allows importing new games,
 * and opens the detail screen of a selected game.
 */
public class LauncherActivity extends AppCompatActivity 
        implements GameAdapter.OnGameClickListener {
    
    private static final String TAG = "LauncherActivity";
    
    private RecyclerView recyclerView;
    private GameAdapter adapter;
    private GameManager gameManager;
    private View emptyView;
    private ProgressBar progressBar;
    private TextView gameCountView;
    private TextView sortPicker;
    
    /**
     * Set and cleared only on the main thread (the clear happens inside runOnUiThread), so a
     * scanGames call made while a worker is still running returns at once instead of starting a
     * second thread.
     */
    private volatile boolean scanInProgress = false;
    /**
     * Passed to every getGroupedGames call, so both filterGames and a background rescan keep the
     * list narrowed to whatever the user last typed.
     */
    private String currentSearchQuery = "";
    
    // File picker launcher for importing games
    private final ActivityResultLauncher<String[]> filePickerLauncher = 
            registerForActivityResult(
                    new ActivityResultContracts.OpenMultipleDocuments(),
                    uris -> {
                        // Cancelling the picker delivers no URIs, and this check keeps importGames
                        // and its "No .crashcart files selected" toast from running then.
                        if (uris != null && !uris.isEmpty()) {
                            importGames(uris);
                        }
                    }
            );
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        
        // Every list, sort and delete operation in this screen goes through this one manager
        // instance.
        gameManager = GameManager.getInstance(this);
        
        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Setup RecyclerView with grid layout
        recyclerView = findViewById(R.id.games_recycler);
        emptyView = findViewById(R.id.empty_view);
        progressBar = findViewById(R.id.progress_bar);
        gameCountView = findViewById(R.id.game_count);
        sortPicker = findViewById(R.id.sort_picker);
        
        // Setup sort picker click
        updateSortPickerText();
        sortPicker.setOnClickListener(v -> showSortPopup());
        
        // Use grid layout with section header support
        int spanCount = getResources().getInteger(R.integer.game_grid_columns);
        // The column count comes from a resource, so it can differ by screen configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        // The lookup reads the adapter field only at layout time, which is after the adapter is
        // assigned below. With 3 columns, a header takes a whole row of 3 and each game takes one
        // cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span all columns, games span 1
                return adapter.isHeader(position) ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        
        adapter = new GameAdapter();
        adapter.setOnGameClickListener(this);
        recyclerView.setAdapter(adapter);
        
        // Setup swipe-to-refresh
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            // The spinner is hidden immediately because scanGames shows its own progress bar and
            // runs asynchronously. A pull made during a running scan is simply skipped.
            swipeRefresh.setOnRefreshListener(() -> {
                scanGames();
                swipeRefresh.setRefreshing(false);
            });
        }
        
        // Setup FAB for importing games
        FloatingActionButton fab = findViewById(R.id.fab_add_game);
        fab.setOnClickListener(v -> openFilePicker());
        
        // Handle window insets for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(fab, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // 16 dp converted to pixels. At density 2.75 that is 44 px, added to the system bar
            // size so the button clears the navigation bar in edge-to-edge mode.
            int margin = (int) (16 * getResources().getDisplayMetrics().density);
            mlp.bottomMargin = systemBars.bottom + margin;
            mlp.rightMargin = systemBars.right + margin;
            v.setLayoutParams(mlp);
            return insets;
        });
        
        // Handle intent (when opening .crashcart file from another app). A screen recreated from
        // saved state already imported it.
        if (savedInstanceState == null) handleIntent(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launcher, menu);
        
        // Setup search
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_games));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on every keystroke below.
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored first so that filterGames and any later rescan both use the new text.
                currentSearchQuery = newText;
                filterGames();
                return true;
            }
        });
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items return true to mark the event consumed, and anything else falls
        // through to the superclass.
        if (item.getItemId() == R.id.action_about) {
            showAboutDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_arcade) {
            startActivity(new Intent(this, ArcadeAccountActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Bound in the crashcore library, which MetadataExtractor's static initializer loads. It may
     * only be called after that load has succeeded.
     */
    private static native String nativeGetCrashcoreVersion();
    
    private void showAboutDialog() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            // Used when the package manager cannot report this app's own package info.
            version = "1.0.0";
        }
        
        String crashCoreVersion;
        try {
            // The engine is loaded with MetadataExtractor, which an empty library never touches.
            crashCoreVersion = MetadataExtractor.isReady() ? nativeGetCrashcoreVersion() : "unknown";
        } catch (Exception e) {
            crashCoreVersion = "unknown";
        }
        
        // Both version strings are filled in above, each falling back to a fixed value.
        String message = "Crash BASIC is a modern programming language " +
                "inspired by classic BASIC dialects. It’s designed to be easy to " +
                "learn while being powerful enough to create games, interactive " +
                "experiences, and creative applications.\n\n" +
                "Write once, run anywhere — your Crash BASIC programs run on the " +
                "web, desktop, and mobile devices.\n\n" +
                "• Game Development — Built-in graphics, sprites, audio, and input " +
                "handling\n" +
                "• Easy Distribution — Share games as .crashcart files\n" +
                "• Instant Play — No compilation needed, just tap and play\n\n" +
                "Visit lang-site.example to learn more!\n\n" +
                "CrashPlayer Android v" + version + "\n" +
                "CrashCore v" + crashCoreVersion + "\n" +
                "© 2026 Sample Works";
        
        new AlertDialog.Builder(this)
                .setTitle("About CrashPlayer")
                .setIcon(R.drawable.default_game_icon)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    
    private void filterGames() {
        // Runs on the main thread and reuses the manager's current data with the stored query and
        // sort option.
        List<ListItem> items = gameManager.getGroupedGames(currentSearchQuery);
        adapter.setItems(items);
        
        // Only game rows are counted, not headers. For example, 2 section headers with 5 games
        // give a count of 5.
        long gameCount = items.stream().filter(item -> item.getType() == ListItem.TYPE_GAME).count();
        updateEmptyState();
        updateGameCount((int) gameCount);
        updateSortPickerText();
    }
    
    private void showSortPopup() {
        PopupMenu popup = new PopupMenu(this, sortPicker);
        // The item ids 0, 1 and 2 are what the switch below maps to NAME, AUTHOR and
        // RECENTLY_PLAYED.
        popup.getMenu().add(0, 0, 0, "Name");
        popup.getMenu().add(0, 1, 1, "Author");
        popup.getMenu().add(0, 2, 2, "Recently Played");
        
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    gameManager.setSortOption(GameManager.SortOption.NAME);
                    break;
                case 1:
                    gameManager.setSortOption(GameManager.SortOption.AUTHOR);
                    break;
                case 2:
                    gameManager.setSortOption(GameManager.SortOption.RECENTLY_PLAYED);
                    break;
            }
            // filterGames regroups with the new option and also refreshes the picker label from
            // the manager.
            filterGames();
            // Forces the options menu to be rebuilt through onCreateOptionsMenu.
            invalidateOptionsMenu();
            return true;
        });
        
        popup.show();
    }
    
    private void updateSortPickerText() {
        // The null guard covers layouts where the view is absent.
        if (sortPicker != null) {
            sortPicker.setText(gameManager.getSortOption().getDisplayName());
        }
    }
    
    @Override
    protected void onResume() {
        // Also runs right after onCreate, so the first list shown comes from this scan.
        super.onResume();
        // Rescan games in case they changed
        scanGames();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets an already running launcher import a file opened from another app.
        handleIntent(intent);
    }
    
    /**
     * Handle incoming intent (file opened from another app).
     */
    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // A normal launch intent carries no data, so nothing is imported.
        if (uri != null) {
            Log.i(TAG, "Received file: " + uri);
            
            // Import the game
            GameInfo game = gameManager.importGame(uri);
            if (game != null) {
                Toast.makeText(this, "Imported: " + game.getGameName(), 
                        Toast.LENGTH_SHORT).show();
                scanGames();
            }
        }
    }
    
    /**
     * Scan for games and update the list.
     * Runs on background thread, updates UI on main thread.
     */
    private void scanGames() {
        // The flag is only read here on the main thread, so the check and the set below cannot
        // interleave with another caller.
        if (scanInProgress) {
            Log.d(TAG, "scanGames() skipped — already in progress");
            return;
        }
        scanInProgress = true;
        Log.i(TAG, "scanGames() starting");
        progressBar.setVisibility(View.VISIBLE);
        
        // Both the scan and the grouping run off the main thread, and the items and count are
        // captured for the UI task.
        new Thread(() -> {
            gameManager.scanGames();
            List<ListItem> items = gameManager.getGroupedGames(currentSearchQuery);
            long gameCount = items.stream().filter(item -> item.getType() == ListItem.TYPE_GAME).count();
            Log.i(TAG, "scanGames() got " + gameCount + " games, updating UI");
            
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                adapter.setItems(items);
                updateEmptyState();
                updateGameCount((int) gameCount);
                // Cleared last, after the list is shown, so any rescan request made before this
                // point is dropped rather than queued.
                scanInProgress = false;
                Log.i(TAG, "scanGames() UI update complete");
            });
        }).start();
    }
    
    private void updateGameCount(int count) {
        if (gameCountView != null) {
            gameCountView.setText(getString(R.string.game_count, count));
            // The count text is hidden when there are no games, and the empty view takes over.
            gameCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
    
    private void updateEmptyState() {
        // The count includes header rows, so setItems must have run first. A list holding only
        // headers would still count as non-empty.
        boolean isEmpty = adapter.getItemCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Open file picker to select .crashcart files.
     */
    private void openFilePicker() {
        // Allow any file type since .crashcart isn't a recognized MIME type
        filePickerLauncher.launch(new String[]{"*/*", "application/octet-stream"});
    }
    
    /**
     * Import games from URIs.
     */
    private void importGames(List<Uri> uris) {
        // Counts drive the final toast: any success wins, failures matter only if none succeeded,
        // and neither means nothing matched.
        int imported = 0;
        int failed = 0;
        
        for (Uri uri : uris) {
            // Take persistent permission to access the file
            try {
                // Providers that do not offer persistable grants throw SecurityException. The
                // failure is only logged, and the file is still checked and imported.
                getContentResolver().takePersistableUriPermission(uri, 
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.d(TAG, "Couldn't take persistent permission for: " + uri);
            }
            
            // Check if the file looks like a .crashcart file
            String fileName = getDisplayName(uri);
            
            Log.d(TAG, "Checking file: " + fileName + " (uri: " + uri + ")");
            Log.d(TAG, "  URI scheme: " + uri.getScheme() + ", authority: " + uri.getAuthority());
            
            boolean isCrashcart = false;
            
            // Check the filename if we got one
            if (fileName != null) {
                // Case-insensitive, so "Game.CRASHCART" also matches.
                isCrashcart = fileName.toLowerCase().endsWith(".crashcart");
            }
            
            // If no extension in filename, check the URI path
            if (!isCrashcart) {
                String uriString = uri.toString().toLowerCase();
                // Falls back to the URI text when the display name has no extension. Any URI
                // containing "crashcart" anywhere is accepted.
                if (uriString.contains(".crashcart") || uriString.contains("crashcart")) {
                    isCrashcart = true;
                    // Try to extract filename from URI
                    if (fileName == null || !fileName.toLowerCase().endsWith(".crashcart")) {
                        String path = uri.getPath();
                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            if (slash >= 0) {
                                String possibleName = path.substring(slash + 1);
                                if (possibleName.toLowerCase().contains(".crashcart")) {
                                    // Extract just the .crashcart part
                                    int extIndex = possibleName.toLowerCase().indexOf(".crashcart");
                                    // 10 is the length of ".crashcart". For path
                                    // "/x/mygame.crashcart.tmp", possibleName is
                                    // "mygame.crashcart.tmp", extIndex is 6, and the result is
                                    // "mygame.crashcart".
                                    fileName = possibleName.substring(0, extIndex + 10);
                                }
                            }
                        }
                    }
                }
            }
            
            // If we still don't have a filename, generate one
            if (fileName == null || fileName.isEmpty()) {
                // Reached when neither the provider nor the URI yielded a name. The current time
                // in milliseconds keeps repeated imports from sharing one name.
                fileName = "game_" + System.currentTimeMillis() + ".crashcart";
            }
            
            if (isCrashcart) {
                // Ensure filename has .crashcart extension
                if (!fileName.toLowerCase().endsWith(".crashcart")) {
                    // For example, a URI matched only by its text, whose name came from the last
                    // path segment, has ".crashcart" appended.
                    fileName = fileName + ".crashcart";
                }
                
                Log.d(TAG, "Importing crashcart: " + fileName);
                // The import runs on the main thread, one URI at a time, with the chosen file
                // name.
                GameInfo game = gameManager.importGame(uri, fileName);
                if (game != null) {
                    imported++;
                    Log.i(TAG, "Successfully imported: " + game.getGameName());
                } else {
                    failed++;
                    Log.e(TAG, "Failed to import: " + fileName);
                }
            } else {
                Log.d(TAG, "Skipping non-crashcart file: " + fileName);
            }
        }
        
        // A rescan is started only when at least one game was imported.
        if (imported > 0) {
            Toast.makeText(this, "Imported " + imported + " game(s)", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "Import complete, calling scanGames()");
            scanGames();
        } else if (failed > 0) {
            Toast.makeText(this, "Import failed - check logs for details", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "No .crashcart files selected", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Get the display name of a file from its URI.
     */
    private String getDisplayName(Uri uri) {
        String result = null;
        // A null projection returns all columns, and try-with-resources closes the cursor.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    result = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get display name: " + e.getMessage());
        }
        // Used when the query fails or has no display name. It can still be null for a URI without
        // a path, which importGames handles.
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }
    
    // GameAdapter.OnGameClickListener implementation
    
    @Override
    public void onGameClick(GameInfo game) {
        // Open game detail screen
        Intent intent = new Intent(this, GameDetailActivity.class);
        // Only the id is passed, so the detail screen looks the game up itself.
        intent.putExtra(GameDetailActivity.EXTRA_GAME_ID, game.getGameId());
        startActivity(intent);
    }
    
    @Override
    public void onGameLongClick(GameInfo game) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Game")
                .setMessage("Are you sure you want to delete \"" + game.getGameName() + "\"?\n\n" +
                        "This will also delete all save files.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // On success the list is regrouped without a rescan. A false result closes the
                    // dialog with no message.
                    if (gameManager.deleteGame(game)) {
                        Toast.makeText(this, "Deleted: " + game.getGameName(), 
                                Toast.LENGTH_SHORT).show();
                        filterGames();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
