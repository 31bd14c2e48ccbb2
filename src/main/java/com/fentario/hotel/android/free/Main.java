/*
 * Runs the game's Android activity: loading the class loads the native game library, the
 * constructor registers the store bridge's create and destroy callbacks, and onCreate hands the
 * engine the archive path from the aab_data asset pack, or the APK path when that pack is missing.
 */
package com.fentario.hotel.android.free;

import android.os.Bundle;
import android.os.Debug;

import com.april.Activity;
import com.obnetia.NativeInterface;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

public class Main extends Activity {
    public static final String GAME_NAME = "hotel_gplay";

    static {
        // Runs once at class initialisation, so native methods are bound before any instance is
        // built.
        System.loadLibrary(GAME_NAME);
    }

    public Main() {
        NativeInterface.init();
    }

    // Get Bundle path, falling back to the APK path when the asset pack is missing
    public final String getDataPath() {
        AssetPackManager mgr = AssetPackManagerFactory.getInstance(com.april.NativeInterface.activity.getApplicationContext());
        AssetLocation location = mgr.getAssetLocation("aab_data", "aab.cfg");
        // The dialog appears only under a debugger; either way the APK path is returned.
        if (location == null) {
            if (Debug.isDebuggerConnected()) {
                com.april.NativeInterface.showMessageBox("ERROR", "No aab_data bundle found, did you forget to change app deploy method to 'bundle' in Android Studio?", "ok", "", "", "", 0);
            }
            return com.april.NativeInterface.apkPath;
        }
        else {
            return location.path();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forceArchivePath(getDataPath()); // Engine call to read the game archive from this path
    }
}
