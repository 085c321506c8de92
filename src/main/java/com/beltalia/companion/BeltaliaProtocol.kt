/*
 * Builds and checks the framed byte messages exchanged over Bluetooth, and decodes the payloads of
 * HELLO and LIST replies. encodeFrame and decodeFrame mirror each other: both use the same magic,
 * the same 600-byte payload cap and the same CRC32 span, so a frame from encodeFrame passes
 * decodeFrame. The little-endian helpers are also used by BeltaliaPackage. errorDescription turns a
 * device error code and its text into the message of BeltaliaRemoteError.
 */
package com.beltalia.companion

import java.util.zip.CRC32

// Frame: magic (2), type, payload length (u16), payload, CRC32 over type..payload
fun encodeFrame(type: Int, payload: ByteArray = ByteArray(0)): ByteArray {
    require(payload.size <= 600) { "Payload protokol melebihi 600 byte." }
    // The fixed overhead is 9 bytes (2 magic, 1 type, 2 length, 4 CRC), so an empty payload gives
    // a 9-byte frame.
    val frame = ByteArray(9 + payload.size)
    frame[0] = 0xd7.toByte()
    frame[1] = 0x1f
    // Only the low 8 bits of type are kept.
    frame[2] = type.toByte()
    putU16(frame, 3, payload.size)
    payload.copyInto(frame, 5)
    val crc = CRC32()
    // The CRC starts at offset 2 and runs 3 + payload.size bytes, so it covers type, length and
    // payload but not the magic.
    crc.update(frame, 2, 3 + payload.size)
    putU32(frame, 5 + payload.size, crc.value)
    return frame
}

fun decodeFrame(frame: ByteArray): BeltaliaFrame {
    require(frame.size >= 9) { "Bingkai Bluetooth terlalu pendek." }
    require(frame[0].toInt() and 0xff == 0xd7 && frame[1].toInt() and 0xff == 0x1f) { "Magic bingkai Bluetooth tidak valid." }
    val length = readU16(frame, 3)
    // The size must match exactly, so truncated frames and frames with trailing bytes are both
    // rejected.
    require(length <= 600 && frame.size == 9 + length) { "Panjang bingkai Bluetooth tidak valid." }
    val received = readU32(frame, frame.size - 4)
    val crc = CRC32()
    crc.update(frame, 2, 3 + length)
    require(received == crc.value) { "CRC bingkai Bluetooth tidak valid." }
    return BeltaliaFrame(frame[2].toInt() and 0xff, frame.copyOfRange(5, 5 + length))
}

fun parseHello(payload: ByteArray): BeltaliaHello {
    require(payload.size == 22) { "Respons HELLO memiliki panjang yang salah." }
    val protocol = payload[0].toInt() and 0xff
    require(protocol == 1) { "Versi protokol DASHDECK tidak didukung: $protocol." }
    // The 16 bytes are cut at the first NUL. If there is no NUL, all 16 are used.
    val version = payload.copyOfRange(1, 17).takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.US_ASCII)
    return BeltaliaHello(
        protocol,
        version,
        readU32(payload, 17),
        payload[21].toInt() and 0xff
    )
}

// Each slot record is 50 bytes after the count byte: used flag, name (17), sha256 (32)
fun parseSkinList(payload: ByteArray): List<SkinSlot> {
    require(payload.isNotEmpty()) { "Respons LIST kosong." }
    val count = payload[0].toInt() and 0xff
    // Only zero to two records are accepted, and the size must match exactly: a count of 2 needs 1
    // + 2 * 50 = 101 bytes.
    require(count <= 2 && payload.size == 1 + count * 50) { "Respons LIST tidak valid." }
    return (0 until count).map { index ->
        val offset = index * 50
        val installed = payload[offset + 1].toInt() != 0
        val name = payload.copyOfRange(offset + 2, offset + 19).takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.US_ASCII)
        // The 32 digest bytes become 64 lowercase hex characters.
        val digest = payload.copyOfRange(offset + 19, offset + 51).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        SkinSlot(index, installed, name, digest)
    }
}

fun readU16(bytes: ByteArray, offset: Int) =
    (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

/**
 * Reads little-endian into a Long, so values up to 0xffffffff stay non-negative.
 */
fun readU32(bytes: ByteArray, offset: Int) =
    (bytes[offset].toLong() and 0xff) or
        ((bytes[offset + 1].toLong() and 0xff) shl 8) or
        ((bytes[offset + 2].toLong() and 0xff) shl 16) or
        ((bytes[offset + 3].toLong() and 0xff) shl 24)

/**
 * Writes the low byte first, and any bits above 16 are dropped.
 */
fun putU16(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = value.toByte()
    bytes[offset + 1] = (value ushr 8).toByte()
}

fun putU32(bytes: ByteArray, offset: Int, value: Long) {
    repeat(4) { bytes[offset + it] = (value ushr (8 * it)).toByte() }
}

internal fun errorDescription(code: Int, message: String): String {
    val base = when (code) {
        1 -> "bingkai rusak"
        2 -> "urutan perintah salah"
        3 -> "ukuran tidak valid"
        4 -> "tanda tangan tidak valid"
        5 -> "penulisan flash gagal"
        6 -> "hash tidak cocok"
        7 -> "skin tidak valid"
        8 -> "ponsel belum dipasangkan dengan DASHDECK"
        9 -> "offset data tidak cocok (perlu byte $message)"
        10 -> "slot skin penuh"
        11 -> "nama skin sudah ada di slot lain"
        12 -> "skin yang sama sudah terpasang"
        else -> "kesalahan perangkat $code"
    }
    // Code 9 already embeds the message in its text, so it is not appended again. A blank message
    // is never appended.
    return if (message.isNotBlank() && code != 9) "$base: $message" else base
}
