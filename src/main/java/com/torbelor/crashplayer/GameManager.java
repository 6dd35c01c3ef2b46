package com.torbelor.crashplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton manager for game operations: scanning, importing, deleting.
 * Manages the Games/ and Saves/ directories in app private storage.
 */
public class GameManager {

    private static final String TAG = "GameManager";
    private static final String PREFS_NAME = "crashplayer_prefs";
    private static final String PREFS_SORT_OPTION = "sort_option";
    private static final String PREFS_LAST_PLAYED_PREFIX = "last_played_";
    /** Prefix for the persistent Arcade record: "arcade_game_<id>" → the installed .crashcart filename. */
    private static final String PREFS_ARCADE_PREFIX = "arcade_game_";

    public enum SortOption {
        NAME("Name"),
        AUTHOR("Author"),
        RECENTLY_PLAYED("Recently Played");

        private final String displayName;

        SortOption(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static GameManager instance;

    private final Context context;
    private final File gamesDirectory;
    private final File savesDirectory;
    private final List<GameInfo> games;
    private final SharedPreferences prefs;
    private SortOption currentSortOption;

    private GameManager(Context context) {
        // Only the application context is kept, so a singleton built from an Activity does not
        // hold that Activity.
        this.context = context.getApplicationContext();
        this.gamesDirectory = new File(context.getFilesDir(), "Games");
        this.savesDirectory = new File(context.getFilesDir(), "Saves");
        this.games = new ArrayList<>();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Load saved sort preference
        String savedSort = prefs.getString(PREFS_SORT_OPTION, SortOption.NAME.name());
        try {
            // A stored name that matches no enum constant falls back to NAME instead of failing.
            this.currentSortOption = SortOption.valueOf(savedSort);
        } catch (IllegalArgumentException e) {
            this.currentSortOption = SortOption.NAME;
        }

        // Ensure directories exist
        if (!gamesDirectory.exists()) {
            gamesDirectory.mkdirs();
            Log.i(TAG, "Created games directory: " + gamesDirectory.getAbsolutePath());
        }
        if (!savesDirectory.exists()) {
            savesDirectory.mkdirs();
            Log.i(TAG, "Created saves directory: " + savesDirectory.getAbsolutePath());
        }
    }

    /**
     * Gets the singleton instance.
     * @param context Application context
     * @return GameManager instance
     */
    public static synchronized GameManager getInstance(Context context) {
        // Synchronized so concurrent first calls build a single instance. Later calls ignore their
        // context argument.
        if (instance == null) {
            instance = new GameManager(context);
        }
        return instance;
    }

    /**
     * Gets the games directory.
     * @return The Games directory
     */
    public File getGamesDirectory() {
        return gamesDirectory;
    }

    /**
     * Gets the saves directory.
     * @return The Saves directory
     */
    public File getSavesDirectory() {
        return savesDirectory;
    }

    /**
     * Gets the save directory for a specific game.
     * @param gameId The game ID
     * @return The save directory for the game
     */
    public File getSavesDirectory(String gameId) {
        // Creates the folder as a side effect, so getSaveFiles and getTotalSavesSize leave an
        // empty folder for any id they are asked about.
        File gameSaves = new File(savesDirectory, gameId);
        if (!gameSaves.exists()) {
            gameSaves.mkdirs();
        }
        return gameSaves;
    }

    /**
     * Gets the list of discovered games.
     * @return List of GameInfo objects
     */
    public List<GameInfo> getGames() {
        // A copy, so callers cannot reorder or modify the internal list.
        return new ArrayList<>(games);
    }

    /**
     * Scans the Games directory and extracts metadata from all .crashcart files.
     */
    public void scanGames() {
        Log.i(TAG, "scanGames() called, clearing " + games.size() + " existing games");
        games.clear();

        FilenameFilter filter = (dir, name) -> name.toLowerCase().endsWith(".crashcart");
        File[] gameFiles = gamesDirectory.listFiles(filter);
        
        Log.i(TAG, "Found " + (gameFiles != null ? gameFiles.length : 0) + " .crashcart files on disk");

        if (gameFiles != null) {
            for (File gameFile : gameFiles) {
                // Carts whose metadata cannot be extracted are skipped and not listed.
                GameInfo info = MetadataExtractor.extractMetadata(gameFile);
                if (info != null) {
                    // Load last played from prefs
                    long lastPlayed = prefs.getLong(PREFS_LAST_PLAYED_PREFIX + info.getGameId(), 0);
                    info.setLastPlayed(lastPlayed);
                    
                    games.add(info);
                    Log.i(TAG, "Found game: " + info.getGameName());
                }
            }
        }

        sortGames();
        Log.i(TAG, "Loaded " + games.size() + " games");
    }

    /**
     * Imports a game from a URI (typically from file picker).
     * @param sourceUri The content URI of the .crashcart file
     * @return GameInfo if successful, null otherwise
     */
    public GameInfo importGame(Uri sourceUri) {
        return importGame(sourceUri, getFilenameFromUri(sourceUri));
    }

    /**
     * Imports a game from a URI under the given filename.
     * @param sourceUri The content URI of the .crashcart file
     * @param filename The filename to use (e.g., "mhm.crashcart")
     * @return GameInfo if successful, null otherwise
     */
    public GameInfo importGame(Uri sourceUri, String filename) {
        InputStream in = null;
        FileOutputStream out = null;
        
        try {
            // A filename is required
            if (filename == null) {
                Log.e(TAG, "Filename is null for URI: " + sourceUri);
                return null;
            }
            
            // Ensure .crashcart extension
            if (!filename.toLowerCase().endsWith(".crashcart")) {
                filename += ".crashcart";
            }

            // Sanitize filename
            filename = filename.replaceAll("[^a-zA-Z0-9._-]", "_");
            
            // Ensure extension again after sanitization (just in case)
            if (!filename.toLowerCase().endsWith(".crashcart")) {
                filename += ".crashcart";
            }

            File destFile = new File(gamesDirectory, filename);
            Log.i(TAG, "Attempting to import to: " + destFile.getAbsolutePath());

            in = context.getContentResolver().openInputStream(sourceUri);
            if (in == null) {
                Log.e(TAG, "Failed to open input stream for: " + sourceUri);
                Log.e(TAG, "URI scheme: " + sourceUri.getScheme() + ", authority: " + sourceUri.getAuthority());
                return null;
            }
            
            // An existing cart with the same sanitized name is overwritten.
            out = new FileOutputStream(destFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;
            
            // read blocks until at least one byte or end of stream, so > 0 ends the loop only at
            // end of stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            
            // Ensure all data is written to disk
            out.flush();
            Log.i(TAG, "Copied " + totalBytes + " bytes to: " + destFile.getAbsolutePath());
            Log.i(TAG, "File exists: " + destFile.exists() + ", size: " + destFile.length());
            
            // A zero-length copy is removed so the next scan does not pick it up.
            if (destFile.length() == 0) {
                Log.e(TAG, "File is empty after copy!");
                destFile.delete();
                return null;
            }

            // Extract metadata from imported game
            GameInfo info = MetadataExtractor.extractMetadata(destFile);
            if (info != null) {
                // The imported game is not added to games here; a scanGames call is needed for it
                // to appear in lists.
                return info;
            } else {
                Log.e(TAG, "MetadataExtractor returned null for: " + destFile.getAbsolutePath());
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to import game: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                Log.w(TAG, "Error closing streams: " + e.getMessage());
            }
        }
        
        return null;
    }

    /**
     * Deletes a game from storage.
     * @param gameInfo The game to delete
     * @return true if deleted successfully
     */
    public boolean deleteGame(GameInfo gameInfo) {
        try {
            File gameFile = gameInfo.getFileLocation();
            // Saves and the last-played entry are cleared only when the cart file was actually
            // deleted.
            if (gameFile.delete()) {
                Log.i(TAG, "Deleted game: " + gameInfo.getGameName());
                
                // Also delete associated saves
                File saveDir = getSavesDirectory(gameInfo.getGameId());
                deleteRecursive(saveDir);
                
                // Remove last played
                prefs.edit().remove(PREFS_LAST_PLAYED_PREFIX + gameInfo.getGameId()).apply();
                
                games.remove(gameInfo);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete game: " + e.getMessage());
        }
        return false;
    }

    /**
     * Updates the last played time for a game.
     * @param gameInfo The game
     */
    public void markAsPlayed(GameInfo gameInfo) {
        long now = System.currentTimeMillis();
        gameInfo.setLastPlayed(now);
        prefs.edit().putLong(PREFS_LAST_PLAYED_PREFIX + gameInfo.getGameId(), now).apply();
        // Sorted under every option; only RECENTLY_PLAYED order can change, since only lastPlayed
        // changed.
        sortGames(); // Resort if sorting by recently played
    }

    /**
     * Extracts filename from a content URI.
     * @param uri The content URI
     * @return The filename
     */
    private String getFilenameFromUri(Uri uri) {
        // Uri.getPath is decoded, so a document id such as "primary:Download/x.crashcart" still
        // yields "x.crashcart".
        String path = uri.getPath();
        if (path != null) {
            int separatorIndex = path.lastIndexOf('/');
            if (separatorIndex >= 0 && separatorIndex < path.length() - 1) {
                return path.substring(separatorIndex + 1);
            }
        }
        // Fallback to last path segment
        return uri.getLastPathSegment();
    }

    /**
     * Recursively deletes a directory.
     * @param dir The directory to delete
     */
    private void deleteRecursive(File dir) {
        // Children go first because File.delete fails on a non-empty directory.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        dir.delete();
    }

    // ==================== Sorting ====================

    /**
     * Gets the current sort option.
     */
    public SortOption getSortOption() {
        return currentSortOption;
    }

    /**
     * Sets the sort option and sorts the games list.
     */
    public void setSortOption(SortOption option) {
        this.currentSortOption = option;
        prefs.edit().putString(PREFS_SORT_OPTION, option.name()).apply();
        sortGames();
    }

    /**
     * Sorts the games list based on current sort option.
     */
    private void sortGames() {
        switch (currentSortOption) {
            case NAME:
                Collections.sort(games, (a, b) -> a.getGameName().compareToIgnoreCase(b.getGameName()));
                break;
            case AUTHOR:
                Collections.sort(games, (a, b) -> {
                    String authorA = a.getAuthor() != null ? a.getAuthor() : "Unknown";
                    String authorB = b.getAuthor() != null ? b.getAuthor() : "Unknown";
                    int authorCompare = authorA.compareToIgnoreCase(authorB);
                    if (authorCompare == 0) {
                        return a.getGameName().compareToIgnoreCase(b.getGameName());
                    }
                    return authorCompare;
                });
                break;
            case RECENTLY_PLAYED:
                Collections.sort(games, (a, b) -> {
                    if (a.getLastPlayed() != b.getLastPlayed()) {
                        // Descending order, so never-played games (0) sort after every played one.
                        // Ties fall back to name.
                        return Long.compare(b.getLastPlayed(), a.getLastPlayed()); // Most recent first
                    }
                    return a.getGameName().compareToIgnoreCase(b.getGameName());
                });
                break;
        }
    }

    // ==================== Search ====================

    /**
     * Filters games based on search query.
     * @param query The search query (empty = no filter)
     * @return Filtered list of games
     */
    public List<GameInfo> getFilteredGames(String query) {
        // An empty or null query returns a copy of all games in current sort order.
        if (query == null || query.isEmpty()) {
            return new ArrayList<>(games);
        }

        // Lowercasing with Locale.US keeps matching independent of the device locale, for example
        // the Turkish dotless i.
        String lowerQuery = query.toLowerCase(Locale.US);
        List<GameInfo> filtered = new ArrayList<>();

        for (GameInfo game : games) {
            if (game.getGameName().toLowerCase(Locale.US).contains(lowerQuery) ||
                game.getGameId().toLowerCase(Locale.US).contains(lowerQuery) ||
                (game.getAuthor() != null && game.getAuthor().toLowerCase(Locale.US).contains(lowerQuery)) ||
                (game.getDescription() != null && game.getDescription().toLowerCase(Locale.US).contains(lowerQuery))) {
                filtered.add(game);
            }
        }

        return filtered;
    }

    // ==================== Grouping ====================

    /**
     * Gets games grouped by the current sort option.
     * @param searchQuery The search query (empty = no filter)
     * @return List of ListItems (headers and games) for RecyclerView
     */
    public List<ListItem> getGroupedGames(String searchQuery) {
        List<GameInfo> filteredGames = getFilteredGames(searchQuery);
        List<ListItem> items = new ArrayList<>();

        // Grouping relies on games already being sorted by currentSortOption. getFilteredGames
        // keeps that order.
        switch (currentSortOption) {
            case NAME:
                // No grouping for name sort - just add all games
                for (GameInfo game : filteredGames) {
                    items.add(ListItem.game(game));
                }
                break;

            case AUTHOR:
                // Group by author
                Map<String, List<GameInfo>> byAuthor = new LinkedHashMap<>();
                for (GameInfo game : filteredGames) {
                    String author = game.getAuthor() != null ? game.getAuthor() : "Unknown Author";
                    byAuthor.computeIfAbsent(author, k -> new ArrayList<>()).add(game);
                }
                for (Map.Entry<String, List<GameInfo>> entry : byAuthor.entrySet()) {
                    items.add(ListItem.header(entry.getKey()));
                    for (GameInfo game : entry.getValue()) {
                        items.add(ListItem.game(game));
                    }
                }
                break;

            case RECENTLY_PLAYED:
                // Group by time periods
                long now = System.currentTimeMillis();
                // Day boundaries are the device's local midnights.
                Calendar midnight = Calendar.getInstance();
                midnight.setTimeInMillis(now);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                long today = midnight.getTimeInMillis();
                midnight.add(Calendar.DAY_OF_YEAR, -1);
                long yesterday = midnight.getTimeInMillis();
                // The 7- and 30-day cutoffs count back from now, not from today's boundary, so
                // they are rolling windows.
                long last7Days = now - (7 * DateUtils.DAY_IN_MILLIS);
                long last30Days = now - (30 * DateUtils.DAY_IN_MILLIS);

                // LinkedHashMap keeps groups in first-seen order. Games are already sorted most
                // recent first, so headers run Today to Earlier, and Never Played (lastPlayed 0)
                // comes last.
                Map<String, List<GameInfo>> byTime = new LinkedHashMap<>();
                
                for (GameInfo game : filteredGames) {
                    long lastPlayed = game.getLastPlayed();
                    String group;
                    
                    if (lastPlayed <= 0) {
                        group = "Never Played";
                    } else if (lastPlayed >= today) {
                        group = "Today";
                    } else if (lastPlayed >= yesterday) {
                        group = "Yesterday";
                    } else if (lastPlayed >= last7Days) {
                        group = "Last 7 Days";
                    } else if (lastPlayed >= last30Days) {
                        group = "Last 30 Days";
                    } else {
                        group = "Earlier";
                    }
                    
                    byTime.computeIfAbsent(group, k -> new ArrayList<>()).add(game);
                }

                for (Map.Entry<String, List<GameInfo>> entry : byTime.entrySet()) {
                    items.add(ListItem.header(entry.getKey()));
                    for (GameInfo game : entry.getValue()) {
                        items.add(ListItem.game(game));
                    }
                }
                break;
        }

        return items;
    }

    // ==================== Save Files ====================

    /**
     * Gets list of save files for a game.
     * @param gameId The game ID
     * @return List of SaveInfo objects
     */
    public List<SaveInfo> getSaveFiles(String gameId) {
        List<SaveInfo> saves = new ArrayList<>();
        File saveDir = getSavesDirectory(gameId);
        File[] files = saveDir.listFiles();
        
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    saves.add(new SaveInfo(file));
                }
            }
        }
        
        // Sort by most recent first
        Collections.sort(saves, (a, b) -> Long.compare(b.getModifiedAt(), a.getModifiedAt()));
        return saves;
    }

    /**
     * Deletes a save file.
     * @param saveInfo The save to delete
     * @return true if deleted successfully
     */
    public boolean deleteSaveFile(SaveInfo saveInfo) {
        try {
            if (saveInfo.getFile().delete()) {
                Log.i(TAG, "Deleted save file: " + saveInfo.getFilename());
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete save file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Gets the total size of all saves for a game.
     * @param gameId The game ID
     * @return Total size in bytes
     */
    public long getTotalSavesSize(String gameId) {
        long total = 0;
        for (SaveInfo save : getSaveFiles(gameId)) {
            total += save.getSize();
        }
        return total;
    }

    /**
     * Finds a game by its ID.
     * @param gameId The game ID
     * @return The GameInfo or null if not found
     */
    public GameInfo findGameById(String gameId) {
        for (GameInfo game : games) {
            // Linear scan of the loaded list. A null id, or a game not yet scanned, yields null.
            if (game.getGameId().equals(gameId)) {
                return game;
            }
        }
        return null;
    }

    /**
     * Installs an Arcade-downloaded cart from a staged temp file into the Games library,
     * named after the game's slug, and records the arcade-id → filename mapping.
     *
     * @param tempFile the staged download
     * @param info     the Arcade metadata (supplies the stable prefs key + filename slug)
     * @return the parsed GameInfo, or null on failure
     */
    public GameInfo installArcadeGame(File tempFile, ArcadeGame info) {
        // Same sanitizing rule as importGame, so a manual import and an Arcade install with the
        // same name land on the same file.
        String filename = info.slug.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!filename.toLowerCase(Locale.US).endsWith(".crashcart")) filename += ".crashcart";
        File destFile = new File(gamesDirectory, filename);

        // Move into Games (rename is atomic; fall back to copy across filesystems).
        if (!tempFile.renameTo(destFile) && !copyFile(tempFile, destFile)) {
            Log.e(TAG, "Failed to install Arcade cart: " + info.slug);
            return null;
        }

        GameInfo gameInfo = MetadataExtractor.extractMetadata(destFile);
        if (gameInfo == null) {
            Log.e(TAG, "Arcade cart installed but metadata failed: " + destFile);
            destFile.delete();
            return null;
        }

        // The record is written only after metadata parses, so downloadedArcadeGameIds never
        // reports a cart that failed to load. The value is the sanitized filename, resolved
        // against gamesDirectory.
        prefs.edit().putString(PREFS_ARCADE_PREFIX + info.id, filename).apply();
        Log.i(TAG, "Installed Arcade game " + info.slug + " -> " + destFile.getName());
        return gameInfo;
    }

    /**
     * Arcade game ids that have a playable cart on disk. Removes stale records
     * whose cart file no longer exists.
     */
    public Set<String> downloadedArcadeGameIds() {
        Set<String> ids = new HashSet<>();
        SharedPreferences.Editor edit = null;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Other keys share this prefs file (sort_option, last_played_* longs). Only String
            // values under the arcade prefix are treated as records.
            if (!key.startsWith(PREFS_ARCADE_PREFIX) || !(entry.getValue() instanceof String)) continue;
            String id = key.substring(PREFS_ARCADE_PREFIX.length());
            if (new File(gamesDirectory, (String) entry.getValue()).exists()) {
                ids.add(id);
            } else {
                // The editor is created lazily, so nothing is written when no record is stale, and
                // all removals go out in one apply.
                if (edit == null) edit = prefs.edit();
                edit.remove(key);
            }
        }
        if (edit != null) edit.apply();
        return ids;
    }

    /**
     * Copies source to dest with a byte stream. Returns false on any exception, after deleting
     * dest.
     */
    private boolean copyFile(File source, File dest) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Copy failed: " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
            return false;
        } finally {
            // Each close has its own try, so out is closed even if closing in throws.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
