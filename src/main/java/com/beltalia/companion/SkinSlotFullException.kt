/*
 * Exception with a fixed message; it carries no slot data.
 */
package com.beltalia.companion

class SkinSlotFullException : Exception("Kedua slot skin sudah terisi.")
