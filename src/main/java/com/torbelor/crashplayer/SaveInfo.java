package com.torbelor.crashplayer;

import androidx.annotation.NonNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data class representing a save file.
 */
public class SaveInfo {
    private final String filename;
    private final File file;
    private final long size;
    private final long modifiedAt;

    /**
     * Size and timestamp are read once, so later file changes are not reflected; a missing file
     * gives 0 for both.
     */
    public SaveInfo(@NonNull File file) {
        this.file = file;
        this.filename = file.getName();
        this.size = file.length();
        this.modifiedAt = file.lastModified();
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns file size as a human-readable string (B, KB, or MB).
     */
    @NonNull
    public String getFormattedSize() {
        // Units are powers of 1024: 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        } else {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /**
     * Returns the last-modified date formatted as "MMM d, yyyy 'at' h:mm a".
     */
    @NonNull
    public String getFormattedDate() {
        // Locale.US keeps month and AM/PM text in English; the device's default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US);
        return sdf.format(new Date(modifiedAt));
    }

    /**
     * Returns a short label describing the file's likely type based on extension.
     */
    @NonNull
    public String getIconType() {
        int dot = filename.lastIndexOf('.');
        String ext = "";
        // With dot > 0, a name like ".sav" has no extension and maps to "file".
        if (dot > 0) {
            ext = filename.substring(dot + 1).toLowerCase(Locale.US);
        }
        switch (ext) {
            case "sav":
            case "save":
                return "save";
            case "dat":
            case "bin":
                return "binary";
            case "json":
                return "json";
            default:
                return "file";
        }
    }
}
