package com.torbelor.crashplayer;

import android.util.Log;

import java.io.File;

/**
 * Utility class for extracting metadata from .crashcart files.
 * 
 * Uses the CrashCore native library to read the embedded metadata
 * from the .crashcart file.
 */
public class MetadataExtractor {
    
    private static final String TAG = "MetadataExtractor";
    
    /**
     * Set once by the static block. It stays false if either library fails to load, and every
     * extraction then returns null.
     */
    private static boolean nativeLibraryLoaded = false;
    
    static {
        // Load the native CrashCore library
        try {
            // Load C++ shared library first (dependency)
            System.loadLibrary("c++_shared");
            // Load CrashCore
            System.loadLibrary("crashcore");
            nativeLibraryLoaded = true;
            Log.i(TAG, "Native libraries loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native libraries: " + e.getMessage());
        }
    }
    
    /**
     * Check if native library is loaded and ready.
     */
    public static boolean isReady() {
        return nativeLibraryLoaded;
    }
    
    /**
     * Extract metadata from a .crashcart file.
     * 
     * @param crashcartFile The .crashcart file
     * @return GameInfo with extracted metadata, or null if extraction failed
     */
    public static GameInfo extractMetadata(File crashcartFile) {
        if (!nativeLibraryLoaded) {
            Log.e(TAG, "Native library not loaded, cannot extract metadata");
            return null;
        }
        
        if (crashcartFile == null || !crashcartFile.exists()) {
            Log.e(TAG, "File does not exist: " + crashcartFile);
            return null;
        }
        
        try {
            // Call native method to extract the metadata as JSON
            String jsonContent = nativeExtractMetadata(crashcartFile.getAbsolutePath());
            
            // Native failure arrives as null or empty text, and both map to null.
            if (jsonContent == null || jsonContent.isEmpty()) {
                Log.e(TAG, "Failed to extract metadata from: " + crashcartFile.getName());
                return null;
            }
            
            // Parse the JSON content into a GameInfo object
            GameInfo gameInfo = GameInfo.fromJson(jsonContent, crashcartFile);
            
            if (gameInfo != null) {
                Log.i(TAG, "Extracted metadata: " + gameInfo.getGameName() + " (" + gameInfo.getGameId() + ")");
            }
            
            return gameInfo;
        } catch (Exception e) {
            Log.e(TAG, "Error extracting metadata: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Native method to extract metadata from a .crashcart file.
     * 
     * @param path Path to the .crashcart file
     * @return JSON string containing the metadata, or null on failure
     */
    private static native String nativeExtractMetadata(String path);
}
