// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry here serves.
// Initialising kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
