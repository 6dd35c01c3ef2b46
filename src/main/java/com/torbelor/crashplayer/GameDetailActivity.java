/*
 * Shows one game's details and saved files, and lets the user launch the game, delete it or delete
 * single saves. onCreate resolves the game, then builds the toolbar, the detail views and the save
 * list. It finishes at once if no game can be found. onResume fetches the game again by id and
 * reloads the saves, so the last-played time and any saves written during play appear on return.
 * The game field is shared by every handler, and all reads and deletions of games and saves go
 * through GameManager.
 */
package com.torbelor.crashplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Game detail screen with save file management
 */
public class GameDetailActivity extends AppCompatActivity implements SaveAdapter.OnSaveClickListener {

    /**
     * Callers may pass either key; the id is tried first so the screen shows GameManager's current
     * copy, and the serialized GameInfo under EXTRA_GAME is used only when the id is absent or not
     * found.
     */
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_GAME = "game";
    
    private GameManager gameManager;
    private GameInfo game;
    
    private SaveAdapter saveAdapter;
    private RecyclerView savesRecycler;
    private LinearLayout savesEmpty;
    private TextView saveCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_detail);
        
        gameManager = GameManager.getInstance(this);
        
        // Try to get game by ID first (fresh data), fallback to serialized game
        String gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        if (gameId != null) {
            game = gameManager.findGameById(gameId);
        }
        if (game == null) {
            game = (GameInfo) getIntent().getSerializableExtra(EXTRA_GAME);
        }
        
        // With neither source there is nothing to show, and returning here skips the setup calls,
        // which all dereference game.
        if (game == null) {
            finish();
            return;
        }
        
        // setupViews must run before loadSaveFiles because it creates saveAdapter and the list
        // views that loadSaveFiles writes to.
        setupToolbar();
        setupViews();
        loadSaveFiles();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Refresh game data
        GameInfo refreshedGame = gameManager.findGameById(game.getGameId());
        // If the lookup fails, for example for a game that came only from the serialized extra,
        // the old object and its last-played time are kept; saves are reloaded either way.
        if (refreshedGame != null) {
            game = refreshedGame;
            updateLastPlayed();
        }
        loadSaveFiles();
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is blanked so the game name shows only through the collapsing
            // toolbar set below.
            getSupportActionBar().setTitle("");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(game.getGameName());
        
        // Set header background from icon
        ImageView headerBg = findViewById(R.id.header_background);
        Bitmap icon = game.getIcon();
        // Without an icon the header keeps whatever background the layout gives it.
        if (icon != null) {
            headerBg.setImageBitmap(icon);
        }
    }
    
    private void setupViews() {
        // Game icon
        ImageView gameIcon = findViewById(R.id.game_icon);
        Bitmap icon = game.getIcon();
        if (icon != null) {
            gameIcon.setImageBitmap(icon);
        } else {
            gameIcon.setImageResource(R.drawable.default_game_icon);
        }
        
        // Game name
        TextView gameName = findViewById(R.id.game_name);
        gameName.setText(game.getGameName());
        
        // Author
        TextView gameAuthor = findViewById(R.id.game_author);
        // The author, version and description views are only ever made visible here, so when a
        // field is missing they keep the layout's default visibility; hasDescription also treats
        // the literal text "null" as missing.
        if (game.hasAuthor()) {
            gameAuthor.setText(game.getAuthor());
            gameAuthor.setVisibility(View.VISIBLE);
        }
        
        // Version
        TextView gameVersion = findViewById(R.id.game_version);
        if (game.hasVersion()) {
            gameVersion.setText("v" + game.getVersion());
            gameVersion.setVisibility(View.VISIBLE);
        }
        
        // Description
        TextView gameDesc = findViewById(R.id.game_description);
        if (game.hasDescription()) {
            gameDesc.setText(game.getDescription());
            gameDesc.setVisibility(View.VISIBLE);
        }
        
        // Orientation (always visible)
        TextView gameOrientation = findViewById(R.id.game_orientation);
        String orientation = game.getOrientation();
        if (orientation != null && !orientation.isEmpty()) {
            // Normalizes case to one capital letter, for example "LANDSCAPE" or "landscape" both
            // become "Landscape"; a null or empty value shows "Landscape", the same default
            // GameInfo.fromJson uses.
            gameOrientation.setText(orientation.substring(0, 1).toUpperCase() + orientation.substring(1).toLowerCase());
        } else {
            gameOrientation.setText("Landscape");
        }
        
        // Last played
        updateLastPlayed();
        
        // Play button
        findViewById(R.id.play_button).setOnClickListener(v -> playGame());
        
        // Delete button
        findViewById(R.id.delete_button).setOnClickListener(v -> confirmDeleteGame());
        
        // Saves list
        savesRecycler = findViewById(R.id.saves_recycler);
        savesEmpty = findViewById(R.id.saves_empty);
        saveCount = findViewById(R.id.save_count);
        
        savesRecycler.setLayoutManager(new LinearLayoutManager(this));
        saveAdapter = new SaveAdapter();
        saveAdapter.setOnSaveClickListener(this);
        savesRecycler.setAdapter(saveAdapter);
    }
    
    private void updateLastPlayed() {
        LinearLayout lastPlayedRow = findViewById(R.id.last_played_row);
        TextView lastPlayed = findViewById(R.id.game_last_played);

        long lastPlayedTime = game.getLastPlayed();
        // Zero is the value GameInfo starts with and means never played, so the whole row is
        // hidden; any negative value is hidden too.
        if (lastPlayedTime <= 0) {
            lastPlayedRow.setVisibility(View.GONE);
        } else {
            // The fixed US locale gives a month abbreviation, day, year, then 12-hour time with
            // AM/PM, whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US);
            lastPlayed.setText(sdf.format(new Date(lastPlayedTime)));
            lastPlayedRow.setVisibility(View.VISIBLE);
        }
    }
    
    private void loadSaveFiles() {
        // The list is used directly, so getSaveFiles must return an empty list rather than null
        // when there are no saves.
        List<SaveInfo> saves = gameManager.getSaveFiles(game.getGameId());
        saveAdapter.setSaves(saves);
        
        if (saves.isEmpty()) {
            savesRecycler.setVisibility(View.GONE);
            savesEmpty.setVisibility(View.VISIBLE);
            saveCount.setText("0");
        } else {
            savesRecycler.setVisibility(View.VISIBLE);
            savesEmpty.setVisibility(View.GONE);
            saveCount.setText(String.valueOf(saves.size()));
        }
    }
    
    private void playGame() {
        // Mark game as played
        gameManager.markAsPlayed(game);
        
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameActivity.EXTRA_GAME_PATH, game.getFileLocation().getAbsolutePath());
        // Saves go to a per-game directory from GameManager, so each game's saves stay separate
        // and match what loadSaveFiles lists.
        intent.putExtra(GameActivity.EXTRA_SAVES_PATH, gameManager.getSavesDirectory(game.getGameId()).getAbsolutePath());
        intent.putExtra(GameActivity.EXTRA_ORIENTATION, game.getOrientation());
        startActivity(intent);
    }
    
    private void confirmDeleteGame() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_game)
            .setMessage(getString(R.string.delete_game_confirm, game.getGameName()))
            .setPositiveButton(R.string.delete, (dialog, which) -> {
                // On success the screen closes because its game no longer exists; on failure it
                // stays open with the game unchanged.
                if (gameManager.deleteGame(game)) {
                    Toast.makeText(this, R.string.game_deleted, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
    
    @Override
    public void onSaveLongClick(SaveInfo save) {
        // Confirm deletion
        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_save)
            .setMessage(getString(R.string.delete_save_confirm, save.getFilename()))
            .setPositiveButton(R.string.delete, (dialog, which) -> {
                // Reloading on success refreshes the list, the count and the empty-state view
                // together.
                if (gameManager.deleteSaveFile(save)) {
                    Toast.makeText(this, R.string.save_deleted, Toast.LENGTH_SHORT).show();
                    loadSaveFiles();
                } else {
                    Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item does the same as the toolbar's navigation listener set in setupToolbar.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
