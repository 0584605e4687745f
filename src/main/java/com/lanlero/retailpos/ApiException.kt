package com.lanlero.retailpos

/** An API error that carries a status code, so callers can react to it. */
class ApiException(val code: Int, message: String) : Exception(message)
