package com.torbelor.crashplayer;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * In-game video players. Every player that a game has open is kept here, so that the game screen
 * can stop and release them all when the game ends.
 */
public final class VideoPlayer {

    private static final String TAG = "VideoPlayer";

    /** The players still open, guarded by itself. */
    static final Set<MediaPlayer> OPEN_PLAYERS = new HashSet<>();

    private VideoPlayer() { }

    /** Stops and releases every in-game video player still open. */
    public static void stopAll() {
        synchronized (OPEN_PLAYERS) {
            for (MediaPlayer player : OPEN_PLAYERS) {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    // A player that never started cannot be stopped; it is still released.
                    Log.d(TAG, "stop: " + e.getMessage());
                }
                player.release();
            }
            OPEN_PLAYERS.clear();
        }
    }
}
