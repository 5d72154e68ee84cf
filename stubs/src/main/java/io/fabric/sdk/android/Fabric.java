// Stand-in for the Fabric crash-reporting entry point: answers Fabric.with(Context, Object...),
// which does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
