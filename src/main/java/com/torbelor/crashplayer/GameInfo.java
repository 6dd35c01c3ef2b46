package com.torbelor.crashplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a game in the library
 */
public class GameInfo implements Serializable {
    /**
     * Fixed so the serialized form passed through Intent extras stays readable while the fields
     * are unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    private final String gameId;        // Unique identifier
    private final String gameName;      // Display name
    private final String orientation;   // Screen orientation
    /**
     * Kept as a String so the object stays Serializable; getFileLocation builds a new File on each
     * call.
     */
    private final String filePath;      // Path to the game file (stored as string for serialization)
    private final String iconBase64;    // Icon as base64 string
    private final String author;        // Optional: game author
    private final String version;       // Optional: game version
    private final String description;   // Optional: game description
    /**
     * This is the only mutable field; everything else is fixed at construction.
     */
    private long lastPlayed;            // Timestamp of last play
    
    // Transient fields (not serialized)
    private transient Bitmap iconBitmap;    // Decoded bitmap (lazy loaded)
    
    public GameInfo(String gameId, String gameName, String orientation, 
                    File fileLocation, String iconBase64) {
        this(gameId, gameName, orientation, fileLocation, iconBase64, null, null, null);
    }
    
    public GameInfo(String gameId, String gameName, String orientation, 
                    File fileLocation, String iconBase64,
                    String author, String version, String description) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.orientation = orientation;
        // A null file gives a null path, and getFileLocation then returns null.
        this.filePath = fileLocation != null ? fileLocation.getAbsolutePath() : null;
        this.iconBase64 = iconBase64;
        this.author = author;
        this.version = version;
        this.description = description;
        this.lastPlayed = 0;
    }
    
    /**
     * Parse game info from JSON; returns null if the JSON is invalid
     */
    public static GameInfo fromJson(String json, File fileLocation) {
        try {
            JSONObject obj = new JSONObject(json);
            
            // Fallbacks: the ID defaults to "unknown", the name to the ID, and the orientation to
            // "landscape".
            String gameId = obj.optString("gameId", "unknown");
            String gameName = obj.optString("gameName", gameId);
            String orientation = obj.optString("orientation", "landscape");
            // The isNull check turns an explicit JSON null into Java null; org.json's optString
            // would otherwise return the text "null".
            String iconBase64 = obj.isNull("iconBase64") ? null : obj.optString("iconBase64", null);
            String author = obj.isNull("author") ? null : obj.optString("author", null);
            String version = obj.isNull("version") ? null : obj.optString("version", null);
            String description = obj.isNull("description") ? null : obj.optString("description", null);
            
            return new GameInfo(gameId, gameName, orientation, fileLocation, iconBase64, 
                               author, version, description);
        } catch (JSONException e) {
            // Callers must handle null for unparseable JSON.
            return null;
        }
    }
    
    // Getters
    public String getGameId() { return gameId; }
    public String getGameName() { return gameName; }
    public String getOrientation() { return orientation; }
    public File getFileLocation() { return filePath != null ? new File(filePath) : null; }
    public String getAuthor() { return author; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public long getLastPlayed() { return lastPlayed; }
    
    /**
     * Set the last played timestamp
     */
    public void setLastPlayed(long timestamp) {
        this.lastPlayed = timestamp;
    }
    
    /**
     * Get decoded icon bitmap (scaled down for display)
     */
    public Bitmap getIcon() {
        // The icon is decoded once and cached. A failed decode leaves it null, so the decode is
        // tried again on the next call.
        if (iconBitmap == null && iconBase64 != null && !iconBase64.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(iconBase64, Base64.DEFAULT);
                
                // Decode with inSampleSize to save memory
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This first pass reads only the dimensions, without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                
                // Calculate sample size to keep icon reasonably sized
                int targetSize = 256; // Max dimension
                // If the bounds could not be read, outWidth is -1, so the loop is skipped and the
                // sample size stays 1.
                int origSize = Math.max(opts.outWidth, opts.outHeight);
                int sampleSize = 1;
                // The sample size doubles until the largest side fits. For example, 1000 px gives
                // 1000, 500, then 250, so the sample size is 4.
                while (origSize / sampleSize > targetSize) {
                    sampleSize *= 2;
                }
                
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                // decodeByteArray returns null for undecodable data, which also leaves the cache
                // empty.
                iconBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } catch (Exception e) {
                // Ignore - will return null
            }
        }
        return iconBitmap;
    }
    
    /**
     * Check if icon is available
     */
    public boolean hasIcon() {
        // True here does not guarantee that getIcon returns a bitmap, since the data may fail to
        // decode.
        return iconBase64 != null && !iconBase64.isEmpty();
    }
    
    /**
     * Check if author info is available
     */
    public boolean hasAuthor() {
        return author != null && !author.isEmpty();
    }
    
    /**
     * Check if version is available
     */
    public boolean hasVersion() {
        return version != null && !version.isEmpty();
    }
    
    /**
     * Check if description is available
     */
    public boolean hasDescription() {
        // Unlike author and version, this also rejects the literal text "null".
        return description != null && !description.isEmpty() && !"null".equals(description);
    }
}
