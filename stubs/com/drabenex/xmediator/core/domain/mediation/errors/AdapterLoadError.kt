/*
 * Stand-in for the XMediator host SDK's adapter load errors (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterLoadError {
    data object Initialization : AdapterLoadError()

    data class RequestFailed(
        val errorCode: Int? = null,
        val reason: String? = null,
        val error: String? = null,
        val errorMessage: String? = null,
    ) : AdapterLoadError()

    data class Skipped(val reason: String) : AdapterLoadError()
}
