/*
 * Flags read from the init params during initialize and used by the monitors created afterwards.
 */
package com.weldedor.xmediator.tools.appharbr.utils

import com.weldedor.xmediator.tools.appharbr.initialization.AppHarbrInitParams

internal object AppHarbrToggles {
    /**
     * Whether a blocked interstitial or rewarded ad should be reloaded; false until read.
     */
    @Volatile
    var checkReloadFlag: Boolean = false
        private set

    fun readFrom(params: AppHarbrInitParams) {
        checkReloadFlag = params.checkReload
    }
}
