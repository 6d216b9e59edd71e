// Stand-in for Fabric (crash reporting host, not served): with(...) only remembers the kits.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    /**
     * Returns void and starts no kit, unlike Fabric's with.
     */
    public static void with(Context context, Object... kits) {
        Collections.addAll(Fabric.kits, kits);
    }
}
