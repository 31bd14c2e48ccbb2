// Stand-in for the game engine's Java side (com.april), which is not in this repository: the engine's
// activity, which runs the registered hooks and takes the game archive's path.
package com.april;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class Activity extends android.app.Activity implements IActivityEvents {
    /** The path last handed to forceArchivePath. */
    public String archivePath;

    private final List<Function<Bundle, Void>> createHooks = new ArrayList<>();
    private final List<Supplier<Void>> destroyHooks = new ArrayList<>();

    public Activity() {
        NativeInterface.activity = this;
        NativeInterface.aprilActivity = this;
    }

    @Override
    public void registerOnCreate(Function<Bundle, Void> onCreate) {
        createHooks.add(onCreate);
    }

    @Override
    public void registerOnDestroy(Supplier<Void> onDestroy) {
        destroyHooks.add(onDestroy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeInterface.apkPath = getApplicationInfo().sourceDir;
        for (Function<Bundle, Void> hook : createHooks)
            hook.apply(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        for (Supplier<Void> hook : destroyHooks)
            hook.get();
        super.onDestroy();
    }

    /** Engine call that reads the game archive from this path. */
    public void forceArchivePath(String path) {
        archivePath = path;
        Log.i("april", "Game archive: " + path);
    }
}
