package net.wellavik.libraries.base.classes

/**
 * Any error a use case reports. Domain errors extend CustomError.
 */
abstract class ErrorResponse {
    class Unexpected(val throwable: Throwable) : ErrorResponse()
}

abstract class CustomError : ErrorResponse()

class Unexpected(val message: String? = null, val exception: Throwable? = null) : CustomError()
