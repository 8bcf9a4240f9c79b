/*
 * Turns a raw parameter map into APS init settings. create reads app_id, target_mediation, test
 * and verbose from the map and fails with an initialization error only when app_id is absent or
 * not a String. toTargetMediation turns the target name into an enum value, with X3M as the
 * fallback.
 */
package com.drabenex.xmediator.mediation.aps.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.aps.utils.aps
import java.util.Locale

internal data class ApsInitParams(
    val appId: String,
    val targetMediation: TargetMediation,
    val test: Boolean,
    val verbose: Boolean,
) {
    companion object {
        fun create(params: Map<String, Any>): Either<AdapterLoadError, ApsInitParams> {
            val appId = params["app_id"] as? String
            val targetMediation = toTargetMediation(params["target_mediation"]?.toString())
            // A null or non-boolean entry gives false, because null.toString() is "null" and
            // toBoolean() is true only for "true" in any case: "TRUE" gives true, 1 gives false.
            val test = params["test"].toString().toBoolean()
            val verbose = params["verbose"].toString().toBoolean()

            // The target name is parsed before this check, so a bad target name is logged even
            // when the call then fails for a missing app_id.
            if (appId == null) {
                XMediatorLogger.error(Category.aps) { "Init: params error $params" }
                return error(AdapterLoadError.Initialization)
            }

            return success(
                ApsInitParams(
                    appId = appId,
                    targetMediation = targetMediation,
                    test = test,
                    verbose = verbose,
                )
            )
        }

        private fun toTargetMediation(value: String?): TargetMediation {
            if (value == null)
                return TargetMediation.X3M
            // Matching ignores case under a fixed locale, so "levelplay" and "LevelPlay" both give
            // LEVELPLAY. Any other name is logged and mapped to X3M.
            return when (value.uppercase(Locale.ENGLISH)) {
                "MAX" -> TargetMediation.MAX
                "X3M" -> TargetMediation.X3M
                "ADMOB" -> TargetMediation.ADMOB
                "LEVELPLAY" -> TargetMediation.LEVELPLAY
                else -> {
                    XMediatorLogger.error(Category.aps) { "Init: params error: Target mediation $value not found. Defaulting to x3m." }
                    TargetMediation.X3M
                }
            }
        }
    }
}
