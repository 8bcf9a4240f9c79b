/*
 * Stand-in for the XMediator host SDK's consent settings (not served by any registry).
 */
package com.drabenex.xmediator.core.domain.consent

data class ConsentConfiguration(
    val isChildDirected: Boolean? = null,
    val doNotSell: Boolean? = null,
)
