/*
 * The mediation setup the APS adapter runs under: X3M bids directly, MAX and LEVELPLAY hand the
 * APS response to their bridges, ADMOB only records the choice.
 */
package com.drabenex.xmediator.mediation.aps.entities

enum class TargetMediation { X3M, MAX, ADMOB, LEVELPLAY }
