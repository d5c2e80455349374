// Stand-in for Fabric's SDK entry point (not served here): it logs how many kits it is given and
// sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns nothing here; the real with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "stand-in: " + kits.length + " kit(s), nothing is reported");
    }
}
