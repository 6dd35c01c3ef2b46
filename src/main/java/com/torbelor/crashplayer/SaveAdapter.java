/*
 * Shows save-file entries in a RecyclerView. setSaves copies the given list into the adapter's own
 * list and redraws every row. Each row is inflated from item_save, and bind fills in the filename,
 * date and size text and wires a long-press to the listener. A row keeps the listener that was
 * current when it was last bound, so set the listener before rows bind.
 */
package com.torbelor.crashplayer;

import android.annotation.SuppressLint;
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
 * Adapter for the RecyclerView that displays the list of save files.
 */
public class SaveAdapter extends RecyclerView.Adapter<SaveAdapter.SaveViewHolder> {

    public interface OnSaveClickListener {
        void onSaveLongClick(SaveInfo saveInfo);
    }

    /**
     * The adapter owns this list, so changes to the caller's list appear only after setSaves runs
     * again.
     */
    private final List<SaveInfo> saves = new ArrayList<>();
    private OnSaveClickListener listener;

    @SuppressLint("NotifyDataSetChanged")
    public void setSaves(List<SaveInfo> newSaves) {
        saves.clear();
        saves.addAll(newSaves);
        // This redraws the whole list with no per-item diff, so every visible row binds again.
        notifyDataSetChanged();
    }

    public void setOnSaveClickListener(OnSaveClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SaveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_save, parent, false);
        return new SaveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SaveViewHolder holder, int position) {
        // The listener is passed on every bind, so a row rebound after setOnSaveClickListener
        // picks up the new listener.
        holder.bind(saves.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return saves.size();
    }

    static class SaveViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView filenameView;
        private final TextView dateView;
        private final TextView sizeView;

        SaveViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.save_icon);
            filenameView = itemView.findViewById(R.id.save_filename);
            dateView = itemView.findViewById(R.id.save_date);
            sizeView = itemView.findViewById(R.id.save_size);
        }

        void bind(SaveInfo saveInfo, OnSaveClickListener listener) {
            filenameView.setText(saveInfo.getFilename());
            dateView.setText(saveInfo.getFormattedDate());
            sizeView.setText(saveInfo.getFormattedSize());

            // Holders are recycled, so this replaces the long-press handler left from the row's
            // previous item. Returning false when there is no listener leaves the press
            // unconsumed.
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onSaveLongClick(saveInfo);
                    return true;
                }
                return false;
            });
        }
    }
}
