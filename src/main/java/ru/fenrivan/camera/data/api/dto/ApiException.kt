package ru.fenrivan.camera.data.api.dto

import java.io.IOException

/**
 * Carries a numeric HTTP status beside the string code; message stays non-null.
 * An IOException, because it is thrown inside an OkHttp interceptor: OkHttp passes IOExceptions
 * on to the caller of a suspend call, while any other exception kills its thread.
 */
class ApiException(val httpCode: Int, val code: String, override val message: String) :
  IOException(message)
