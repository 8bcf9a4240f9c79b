/*
 * Reads the AppHarbr settings from the service configuration's params: api_key (a String,
 * required) and check_reload (true only for the string "true" in any case, else false).
 */
package com.weldedor.xmediator.tools.appharbr.initialization

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal data class AppHarbrInitParams(
    val apiKey: String,
    val checkReload: Boolean,
) {
    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, AppHarbrInitParams> {
            val apiKey = params["api_key"] as? String
            if (apiKey == null) {
                XMediatorLogger.error(Category.AppHarbr) { "Init: params error $params" }
                return error(AdapterLoadError.RequestFailed(reason = "invalid_params", errorMessage = "api_key is missing or not a String"))
            }
            return success(AppHarbrInitParams(apiKey, params["check_reload"].toString().toBoolean()))
        }
    }
}
