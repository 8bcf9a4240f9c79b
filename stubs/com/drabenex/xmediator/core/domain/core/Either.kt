/*
 * Stand-in for the XMediator host SDK's Either (not served by any registry): a result that is
 * either an error or a success value, with the builders the adapters call.
 */
package com.drabenex.xmediator.core.domain.core

sealed class Either<out E, out S> {
    data class Error<out E>(val error: E) : Either<E, Nothing>()
    data class Success<out S>(val value: S) : Either<Nothing, S>()
}

fun <E> error(error: E): Either<E, Nothing> = Either.Error(error)

@JvmName("asError")
fun <E> E.error(): Either<E, Nothing> = Either.Error(this)

fun <S> success(value: S): Either<Nothing, S> = Either.Success(value)
