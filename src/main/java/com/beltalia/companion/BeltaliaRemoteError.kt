/*
 * Exception whose message errorDescription builds from code and deviceMessage.
 */
package com.beltalia.companion

data class BeltaliaRemoteError(
    val code: Int,
    val expected: Long,
    val deviceMessage: String
) : Exception(errorDescription(code, deviceMessage))
