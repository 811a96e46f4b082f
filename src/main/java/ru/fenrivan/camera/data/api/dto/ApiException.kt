package ru.fenrivan.camera.data.api.dto

/**
 * Carries a numeric HTTP status beside the string code; message stays non-null.
 */
class ApiException(val httpCode: Int, val code: String, override val message: String) :
  RuntimeException(message)
