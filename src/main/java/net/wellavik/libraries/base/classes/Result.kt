package net.wellavik.libraries.base.classes

/**
 * The outcome of a use case: a value on success or an error on failure, handed on as a normal value.
 */
sealed class Result<out T, out E>

data class Success<out T>(val value: T) : Result<T, Nothing>()

data class Failure<out E>(val error: E) : Result<Nothing, E>()
