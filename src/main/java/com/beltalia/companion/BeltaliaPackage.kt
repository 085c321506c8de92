/*
 * Reads a .beltalia package file and rebuilds a shorter header from it to send ahead of the content.
 * parse checks the magic, version, kind, declared size, signature length and the SHA-256 of the
 * content before it builds an instance. Any BeltaliaPackage that parse returns therefore has content
 * whose digest matches sha256, and a signature of at most 255 bytes, because that length came from
 * one byte. beginPayload repacks the same fields without the content.
 */
package com.beltalia.companion

import java.security.MessageDigest

data class BeltaliaPackage(
    val kind: Int,
    val content: ByteArray,
    val sha256: ByteArray,
    val signature: ByteArray
) {
    val size: Int get() = content.size

    // Layout: kind, size (u32), sha256 (32), signature length, signature, optional skin slot for skins
    fun beginPayload(skinSlot: Int? = null): ByteArray {
        val signatureOffset = 38
        // Only skin packages (kind 1) get the extra slot byte. For example, kind 1 with a 64-byte
        // signature gives 38 + 64 + 1 = 103 bytes, and kind 0 gives 102.
        val trailer = if (kind == 1) 1 else 0
        val payload = ByteArray(signatureOffset + signature.size + trailer)
        payload[0] = kind.toByte()
        putU32(payload, 1, size.toLong())
        sha256.copyInto(payload, 5)
        payload[37] = signature.size.toByte()
        signature.copyInto(payload, signatureOffset)
        // A null skinSlot is written as 0xff.
        if (kind == 1) payload[payload.lastIndex] = (skinSlot ?: 0xff).toByte()
        return payload
    }

    companion object {
        private const val MAX_PACKAGE_SIZE = 64 * 1024 * 1024

        fun parse(bytes: ByteArray): BeltaliaPackage {
            require(bytes.size >= 43) { "Berkas terlalu pendek untuk header .beltalia." }
            require(bytes.copyOfRange(0, 4).contentEquals(byteArrayOf('D'.code.toByte(), 'R'.code.toByte(), 'V'.code.toByte(), 'X'.code.toByte()))) {
                "Magic berkas bukan DRVX."
            }
            val version = bytes[4].toInt() and 0xff
            require(version == 1) { "Versi paket .beltalia tidak didukung." }
            val kind = bytes[5].toInt() and 0xff
            require(kind == 0 || kind == 1) { "Jenis paket .beltalia tidak dikenal." }
            val size = readU32(bytes, 6)
            // Zero-length content is rejected, as is anything over 64 MiB.
            require(size in 1..MAX_PACKAGE_SIZE) { "Ukuran paket tidak valid atau terlalu besar." }
            val sha = bytes.copyOfRange(10, 42)
            val signatureLength = bytes[42].toInt() and 0xff
            val contentOffset = 43 + signatureLength
            // The file must end exactly where the content ends. With a 64-byte signature and 1000
            // bytes of content it must be 43 + 64 + 1000 = 1107 bytes, so both extra and missing
            // bytes fail.
            require(bytes.size.toLong() == contentOffset + size) { "Ukuran isi paket tidak cocok dengan header .beltalia." }
            // Kind 0 must be signed, while kind 1 may have an empty signature.
            require(kind != 0 || signatureLength > 0) { "Paket firmware wajib memiliki tanda tangan." }
            val content = bytes.copyOfRange(contentOffset, bytes.size)
            require(MessageDigest.getInstance("SHA-256").digest(content).contentEquals(sha)) { "Hash SHA-256 paket tidak cocok." }
            return BeltaliaPackage(kind, content, sha, bytes.copyOfRange(43, contentOffset))
        }
    }
}
