/*
 * One parsed slot record, with its digest as lowercase hex.
 */
package com.beltalia.companion

data class SkinSlot(
    val index: Int,
    val used: Boolean,
    val name: String,
    val sha256: String
)
