/*
 * Holds one decoded protocol frame: its type code and raw payload bytes.
 */
package com.beltalia.companion

data class BeltaliaFrame(val type: Int, val payload: ByteArray)
