package com.torbelor.crashplayer;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the "My library" list. Each row is one game the signed-in user
 * owns; Download is offered only for single-player games. Games already
 * downloaded are marked rather than re-offered.
 */
public class ArcadeGameAdapter extends RecyclerView.Adapter<ArcadeGameAdapter.ViewHolder> {

    /** Invoked when the user taps Download. */
    public interface OnDownloadListener {
        void onDownload(ArcadeGame game);
    }

    /**
     * Row state is kept by game id, not position, so it survives a refreshed or reordered list.
     */
    private final List<ArcadeGame> games = new ArrayList<>();
    /** Ids of downloaded games, so a finished row stays finished. */
    private final Set<String> downloaded = new HashSet<>();
    /** Ids of games currently downloading, so a re-bound row keeps that state. */
    private final Set<String> inFlight = new HashSet<>();
    private final OnDownloadListener listener;

    public ArcadeGameAdapter(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the list from a fresh library listing. {@code seed} holds the
     * ids of games to show as already downloaded.
     */
    public void setGames(List<ArcadeGame> newGames, Set<String> seed) {
        games.clear();
        games.addAll(newGames);
        // The downloaded set is replaced by the seed on each refresh. inFlight is kept, so a
        // download started before the refresh still shows as downloading.
        downloaded.clear();
        downloaded.addAll(seed);
        notifyDataSetChanged();
    }

    /** Marks a row as downloading or idle and rebinds. */
    public void setDownloading(String gameId, boolean isDownloading) {
        if (isDownloading) inFlight.add(gameId);
        else               inFlight.remove(gameId);
        notifyDataSetChanged();
    }

    /** Marks a row as downloaded and rebinds it to show the "In library" state. */
    public void markDownloaded(String gameId) {
        // The id is removed from inFlight first, because onBindViewHolder checks inFlight before
        // downloaded.
        inFlight.remove(gameId);
        downloaded.add(gameId);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_arcade_game, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {
        ArcadeGame game = games.get(pos);
        h.title.setText(game.title);

        if (game.author != null && !game.author.isEmpty()) {
            h.author.setText(game.author);
            h.author.setVisibility(View.VISIBLE);
        } else {
            h.author.setVisibility(View.GONE);
        }

        // Show the ESRB code, and flag anything above this app's rating.
        boolean exceeds = game.exceedsAppRating();
        // exceeds can only be true for a known, non-empty rating, so the red text and the warning
        // always appear together.
        if (game.contentRating != null && !game.contentRating.isEmpty()) {
            h.rating.setText(game.contentRating);
            h.rating.setVisibility(View.VISIBLE);
            h.rating.setTextColor(Color.parseColor(
                    exceeds ? "#E53935" : "#BBBBBB"));
        } else {
            h.rating.setVisibility(View.GONE);
        }
        h.ratingWarning.setVisibility(exceeds ? View.VISIBLE : View.GONE);

        // Exactly one of the action and the note is ever visible: a downloadable
        // game gets a Download button, and a multiplayer game gets an explanation.
        h.note.setVisibility(game.isPlayable() ? View.GONE : View.VISIBLE);
        if (!game.isPlayable()) {
            h.action.setVisibility(View.GONE);
            return;
        }

        // inFlight is checked first, so a game that is downloading again shows Downloading, not In
        // library.
        if (inFlight.contains(game.id)) {
            h.action.setVisibility(View.VISIBLE);
            h.action.setText(R.string.arcade_downloading);
            setActionEnabled(h, false);
            // The listener is cleared so a recycled button does not keep a listener bound to
            // another game.
            h.action.setOnClickListener(null);
        } else if (downloaded.contains(game.id)) {
            h.action.setVisibility(View.VISIBLE);
            h.action.setText(R.string.arcade_in_library);
            setActionEnabled(h, false);
            h.action.setOnClickListener(null);
        } else {
            h.action.setVisibility(View.VISIBLE);
            h.action.setText(R.string.arcade_download);
            setActionEnabled(h, true);
            // The lambda captures the game bound at this moment, not the position.
            h.action.setOnClickListener(v -> {
                if (listener != null) listener.onDownload(game);
            });
        }
    }

    private static void setActionEnabled(ViewHolder h, boolean enabled) {
        h.action.setEnabled(enabled);
        // Disabled buttons are dimmed to 45% opacity.
        h.action.setAlpha(enabled ? 1f : 0.45f);
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView author;
        final TextView rating;
        final TextView ratingWarning;
        final TextView note;
        final Button action;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.arcade_game_title);
            author = v.findViewById(R.id.arcade_game_author);
            rating = v.findViewById(R.id.arcade_game_rating);
            ratingWarning = v.findViewById(R.id.arcade_game_rating_warning);
            note = v.findViewById(R.id.arcade_game_note);
            action = v.findViewById(R.id.arcade_game_action);
        }
    }
}
