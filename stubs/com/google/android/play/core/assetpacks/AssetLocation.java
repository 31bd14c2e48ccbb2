// Stand-in for Play asset delivery, which no registry here serves.
package com.google.android.play.core.assetpacks;

/**
 * Unlike Play's AssetLocation, which also has offset() and size(), this stub gives only path().
 */
public class AssetLocation {
    private final String path;

    AssetLocation(String path) {
        this.path = path;
    }

    /** The file that holds the asset. */
    public String path() {
        return path;
    }
}
