package com.torbelor.crashplayer;

import org.json.JSONObject;

/**
 * One game owned by the signed-in user, as returned by GET /api/me/library.
 * Multiplayer games are listed but not offered for download.
 */
public class ArcadeGame {

    /** ESRB order from least to most mature. */
    private static final String[] RATING_ORDER = {"E", "E10+", "T", "M", "AO"};
    /**
     * This is an index into RATING_ORDER: 2 is "T", so only M (3) and AO (4) exceed it.
     */
    private static final int MAX_RATING_FOR_THIS_APP = 2; // T

    public final String id;
    public final String slug;
    public final String title;
    public final String author;
    public final String description;
    public final String previewUrl;
    public final String approvalStatus;
    public final int plays;
    /** true for multiplayer games, which this app does not download. */
    public final boolean multiplayerEnabled;
    /** ESRB code (E, E10+, T, M, AO) or null when none was given. */
    public final String contentRating;

    private ArcadeGame(String id, String slug, String title, String author,
                       String description, String previewUrl, String approvalStatus,
                       int plays, boolean multiplayerEnabled, String contentRating) {
        this.id = id;
        this.slug = slug;
        this.title = title;
        this.author = author;
        this.description = description;
        this.previewUrl = previewUrl;
        this.approvalStatus = approvalStatus;
        this.plays = plays;
        this.multiplayerEnabled = multiplayerEnabled;
        this.contentRating = contentRating;
    }

    /** Parses one entry from the {@code games} array; returns null if id, slug or title is missing. */
    public static ArcadeGame fromJson(JSONObject json) {
        String id = json.optString("id", null);
        String slug = json.optString("slug", null);
        String title = json.optString("title", null);
        // Returning null drops the entry; myLibrary skips nulls instead of failing the whole list.
        if (id == null || slug == null || title == null) return null;

        return new ArcadeGame(
                id,
                slug,
                title,
                json.isNull("author") ? null : json.optString("author", null),
                json.isNull("description") ? null : json.optString("description", null),
                json.isNull("preview_url") ? null : json.optString("preview_url", null),
                json.optString("approval_status", "unknown"),
                json.optInt("plays", 0),
                json.optBoolean("multiplayer_enabled", false),
                json.isNull("content_rating") ? null : json.optString("content_rating", null)
        );
    }

    /** True for games this app will download. */
    public boolean isPlayable() {
        return !multiplayerEnabled;
    }

    /**
     * True when the game's rating is known and above T. Unknown ratings
     * count as not exceeding.
     */
    public boolean exceedsAppRating() {
        if (contentRating == null) return false;
        for (int i = 0; i < RATING_ORDER.length; i++) {
            // Matching ignores case, so "m" is index 3 and exceeds. A code outside the list falls
            // through to false.
            if (RATING_ORDER[i].equalsIgnoreCase(contentRating)) {
                return i > MAX_RATING_FOR_THIS_APP;
            }
        }
        return false;
    }
}
