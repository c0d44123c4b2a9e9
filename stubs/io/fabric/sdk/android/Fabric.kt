// Stand-in for Fabric (io.fabric.sdk.android), a crash-reporting service: starting it does nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Returns Unit, where Fabric's with returns the Fabric instance.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
    }
}
