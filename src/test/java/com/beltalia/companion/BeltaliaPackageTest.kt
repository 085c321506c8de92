/*
 * Builds .beltalia files byte by byte and checks that BeltaliaPackage.parse accepts a signed
 * firmware and an unsigned skin. It also checks that parse rejects each malformed header or
 * content with its own message, and how beginPayload repacks the header for a BEGIN frame.
 */
package com.beltalia.companion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.MessageDigest

/** Builds the bytes of a .beltalia file: header, signature and content. */
fun packageBytes(kind: Int, content: ByteArray, signature: ByteArray = ByteArray(0)): ByteArray {
    // The 43-byte header holds the magic at 0..3, the version at 4, the kind at 5, the u32 content
    // size at 6..9, the SHA-256 at 10..41 and the signature length at 42.
    val header = ByteArray(43)
    "DRVX".toByteArray().copyInto(header)
    header[4] = 1
    header[5] = kind.toByte()
    putU32(header, 6, content.size.toLong())
    MessageDigest.getInstance("SHA-256").digest(content).copyInto(header, 10)
    // The signature length takes one byte, so toByte wraps any signature longer than 255 bytes.
    header[42] = signature.size.toByte()
    return header + signature + content
}

class BeltaliaPackageTest {
    private val content = ByteArray(1000) { it.toByte() }
    private val signature = ByteArray(64) { 7 }

    @Test
    fun parsesSignedFirmwareAndUnsignedSkin() {
        val firmware = BeltaliaPackage.parse(packageBytes(0, content, signature))
        assertEquals(0, firmware.kind)
        assertArrayEquals(content, firmware.content)
        assertArrayEquals(signature, firmware.signature)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), firmware.sha256)

        val skin = BeltaliaPackage.parse(packageBytes(1, content))
        assertEquals(1, skin.kind)
        assertEquals(0, skin.signature.size)
    }

    @Test
    fun refusesEachBrokenRule() {
        fun refused(bytes: ByteArray, message: String) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { BeltaliaPackage.parse(bytes) }.message)
        // 43 header bytes, 64 signature bytes and 1000 content bytes make 1107 bytes.
        val good = packageBytes(0, content, signature)

        // 42 bytes is one short of the header.
        refused(good.copyOf(42), "Berkas terlalu pendek untuk header .beltalia.")
        refused(good.copyOf().also { it[3] = 'Y'.code.toByte() }, "Magic berkas bukan DRVX.")
        refused(good.copyOf().also { it[4] = 2 }, "Versi paket .beltalia tidak didukung.")
        refused(good.copyOf().also { it[5] = 2 }, "Jenis paket .beltalia tidak dikenal.")
        // An empty skin is refused for its size of zero.
        refused(packageBytes(1, ByteArray(0)), "Ukuran paket tidak valid atau terlalu besar.")
        // 67108865 bytes is one over the 64 MiB limit.
        refused(good.copyOf().also { putU32(it, 6, 64L * 1024 * 1024 + 1) }, "Ukuran paket tidak valid atau terlalu besar.")
        refused(good + 0, "Ukuran isi paket tidak cocok dengan header .beltalia.")
        refused(good.copyOf(good.size - 1), "Ukuran isi paket tidak cocok dengan header .beltalia.")
        refused(packageBytes(0, content), "Paket firmware wajib memiliki tanda tangan.")
        // Changing the last content byte keeps every length right but breaks the hash.
        refused(good.copyOf().also { it[it.lastIndex]++ }, "Hash SHA-256 paket tidak cocok.")
    }

    @Test
    fun beginPayloadRepacksTheHeader() {
        val firmware = BeltaliaPackage.parse(packageBytes(0, content, signature))
        val begin = firmware.beginPayload()
        // Kind (1), size (4), hash (32), signature length (1) and signature (64) add up to 102
        // bytes.
        assertEquals(102, begin.size)
        assertEquals(0, begin[0].toInt())
        assertEquals(1000L, readU32(begin, 1))
        assertArrayEquals(firmware.sha256, begin.copyOfRange(5, 37))
        assertEquals(64, begin[37].toInt())
        assertArrayEquals(signature, begin.copyOfRange(38, 102))

        val skin = BeltaliaPackage.parse(packageBytes(1, content))
        // A skin adds a trailing slot byte, 1+4+32+1+0+1 = 39 bytes. Without a chosen slot that
        // byte is 0xff, which the shadow reads as "first free slot".
        assertEquals(39, skin.beginPayload(1).size)
        assertEquals(1, skin.beginPayload(1).last().toInt())
        assertEquals(0xff, skin.beginPayload().last().toInt() and 0xff)
    }
}
