/*
 * Backs a RecyclerView list that mixes section header rows and game card rows, all kept as
 * ListItem entries in one list. Each row's ListItem type picks its layout in onCreateViewHolder,
 * and onBindViewHolder fills the holder that layout produced. Game cards send taps and long
 * presses to one shared click listener. Both setters replace the whole list and redraw every row.
 */
package com.torbelor.crashplayer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for displaying games and section dividers in a list.
 */
public class GameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<ListItem> items = new ArrayList<>();
    private OnGameClickListener listener;

    /** Set a mixed list of sections and games. */
    public void setItems(List<ListItem> newItems) {
        // The caller's entries are copied into the adapter's own list, so later changes to
        // newItems do not reach the adapter until a setter runs again.
        items.clear();
        items.addAll(newItems);
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** Convenience: set a plain game list with no section headers. */
    public void setGames(List<GameInfo> games) {
        items.clear();
        // Each GameInfo becomes one game row, in the same order as the input list.
        for (GameInfo g : games) items.add(ListItem.game(g));
        notifyDataSetChanged();
    }

    /**
     * Rows that are already bound keep the listener they were given in bind; a new listener only
     * reaches rows bound after this call.
     */
    public void setOnGameClickListener(OnGameClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The type code returned here is the viewType that onCreateViewHolder later compares with
        // TYPE_HEADER.
        return items.get(position).getType();
    }

    /** True if the row at this position is a section header (not a game card). */
    public boolean isHeader(int position) {
        // Positions at or past the end return false instead of throwing; for example, position 5
        // with 5 items is not a header.
        return position < items.size() && items.get(position).getType() == ListItem.TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header rows get the section header layout
        if (viewType == ListItem.TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_section_header, parent, false);
            return new HeaderViewHolder(v);
        }
        // Any view type other than TYPE_HEADER gets the game card layout.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game, parent, false);
        return new GameViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        // Binding is chosen by holder class rather than item type; the two agree because the
        // holder was created from this position's type.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(item.getHeaderTitle());
        } else if (holder instanceof GameViewHolder) {
            ((GameViewHolder) holder).bind(item.getGame(), listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** ViewHolder for a non-clickable section divider row. */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_title);
        }

        void bind(String title) {
            titleView.setText(title);
        }
    }

    /**
     * ViewHolder for individual game items.
     */
    static class GameViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView authorView;
        private final View cardView;

        GameViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.game_icon);
            nameView = itemView.findViewById(R.id.game_name);
            authorView = itemView.findViewById(R.id.game_author);
            cardView = itemView.findViewById(R.id.game_card);
        }

        void bind(GameInfo game, OnGameClickListener listener) {
            // Set game name
            nameView.setText(game.getGameName());
            
            // Set author name (hide if empty)
            if (game.hasAuthor()) {
                // Visibility is set in both branches because holders are recycled and may still
                // carry the previous game's hidden author.
                authorView.setText(game.getAuthor());
                authorView.setVisibility(View.VISIBLE);
            } else {
                authorView.setVisibility(View.GONE);
            }
            
            // Set game icon or default
            Bitmap icon = game.getIcon();
            // Both branches set an image, so a recycled card never keeps the previous game's icon.
            if (icon != null) {
                iconView.setImageBitmap(icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                iconView.setImageResource(R.drawable.default_game_icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            
            // Click listener
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onGameClick(game);
                }
            });

            // Long-click listener
            cardView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onGameLongClick(game);
                    return true;
                }
                // Returning false leaves the long press unconsumed when no listener is set.
                return false;
            });
        }
    }

    /**
     * Listener for game click events.
     */
    public interface OnGameClickListener {
        void onGameClick(GameInfo game);
        void onGameLongClick(GameInfo game);
    }
}
