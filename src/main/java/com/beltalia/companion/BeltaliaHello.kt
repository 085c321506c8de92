/*
 * Holds device details parsed from the handshake's hello reply, including slot size.
 */
package com.beltalia.companion

data class BeltaliaHello(
    val protocolVersion: Int,
    val firmwareVersion: String,
    val slotSize: Long,
    val flags: Int
)
