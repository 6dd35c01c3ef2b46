package com.torbelor.crashplayer;

import android.os.Build;

/**
 * Configuration for the Arcade integration. The device token is not kept
 * here; it is stored encrypted on-device (see {@link ArcadeTokenStore}).
 */
public final class ArcadeConfig {

    private ArcadeConfig() { }

    /** Arcade host; the system property crashplayer.arcade.url points it elsewhere. */
    public static final String BASE_URL = System.getProperty("crashplayer.arcade.url", "https://games-hub.example");

    /** Reported to the Arcade as the platform of the pairing request. */
    public static final String PLATFORM = "android";

    /** A human-readable name for this device, at most 100 characters. */
    public static String deviceName() {
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";
        String manufacturer = Build.MANUFACTURER != null
                ? Build.MANUFACTURER.trim() : "";
        // A model that already starts with the manufacturer is not prefixed twice. For example,
        // manufacturer "Acme" and model "Acme X1" give "Acme X1", while model "X1" gives "Acme
        // X1".
        String name = model.isEmpty() && manufacturer.isEmpty()
                ? "Android device"
                : model.isEmpty() ? manufacturer
                : (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase()))
                ? model : manufacturer + " " + model;
        // Longer names are cut at 100 characters.
        return name.length() > 100 ? name.substring(0, 100) : name;
    }
}
