// Stand-in for Play asset delivery, which no registry here serves: an install-time pack is installed
// when its split APK, split_<pack>.apk, lies beside the app's APK.
package com.google.android.play.core.assetpacks;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class AssetPackManager {
    private final Context context;

    AssetPackManager(Context context) {
        this.context = context;
    }

    /** The location of the asset in the installed pack, or null when either is missing. */
    public AssetLocation getAssetLocation(String packName, String assetPath) {
        File apk = new File(context.getApplicationInfo().sourceDir);
        File split = new File(apk.getParentFile(), "split_" + packName + ".apk");
        if (!split.isFile())
            return null;
        try (ZipFile zip = new ZipFile(split)) {
            return zip.getEntry("assets/" + assetPath) == null ? null : new AssetLocation(split.getPath());
        } catch (IOException e) {
            return null;
        }
    }
}
