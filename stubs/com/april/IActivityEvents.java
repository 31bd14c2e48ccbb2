// Stand-in for the game engine's Java side (com.april), which is not in this repository: the hooks
// that the engine's activity runs at its create and destroy.
package com.april;

import android.os.Bundle;

import java.util.function.Function;
import java.util.function.Supplier;

public interface IActivityEvents {
    void registerOnCreate(Function<Bundle, Void> onCreate);

    void registerOnDestroy(Supplier<Void> onDestroy);
}
