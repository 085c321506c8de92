/*
 * Checks the wire format shared with the device: frame encoding and decoding, parsing of HELLO and
 * LIST replies, and the messages built for device error codes. The byte arrays are hand-made so
 * that each offset the parsers read is pinned down.
 */
package com.beltalia.companion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BeltaliaProtocolTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun assertRefused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)

    @Test
    fun encodesAndDecodesFrames() {
        // The layout is magic d7 1f, type, a little-endian u16 payload length (02 00 = 2), the
        // payload, then a 4-byte CRC.
        val frame = bytes(0xd7, 0x1f, 0x03, 0x02, 0x00, 0xaa, 0xbb, 0x21, 0x7b, 0xd0, 0x23)
        assertArrayEquals(frame, encodeFrame(0x03, bytes(0xaa, 0xbb)))
        val decoded = decodeFrame(frame)
        assertEquals(0x03, decoded.type)
        assertArrayEquals(bytes(0xaa, 0xbb), decoded.payload)
        // An empty payload gives the 9-byte minimum of a 5-byte header and a 4-byte CRC.
        assertEquals(9, encodeFrame(0x8F).size)
        assertRefused("Payload protokol melebihi 600 byte.") { encodeFrame(0x03, ByteArray(601)) }
    }

    @Test
    fun decodeFrameRefusesBrokenFrames() {
        val frame = encodeFrame(0x83, bytes(1, 2, 3, 4))
        // 8 bytes is below the 9-byte minimum.
        assertRefused("Bingkai Bluetooth terlalu pendek.") { decodeFrame(frame.copyOf(8)) }
        assertRefused("Magic bingkai Bluetooth tidak valid.") { decodeFrame(frame.copyOf().also { it[1] = 0x1e }) }
        // One trailing byte makes the frame longer than its length field says.
        assertRefused("Panjang bingkai Bluetooth tidak valid.") { decodeFrame(frame + 0) }
        // Byte 6 is payload, so only the CRC check can catch the change.
        assertRefused("CRC bingkai Bluetooth tidak valid.") { decodeFrame(frame.copyOf().also { it[6]++ }) }
    }

    @Test
    fun parsesHello() {
        // HELLO is 22 bytes: protocol version, a 16-byte version string at 1..16, the u32 slot
        // size at 17 and the flags at 21.
        val payload = ByteArray(22)
        payload[0] = 1
        "2.1.0".toByteArray().copyInto(payload, 1)
        putU32(payload, 17, 0xffffffffL)
        payload[21] = 3
        assertEquals(BeltaliaHello(1, "2.1.0", 0xffffffffL, 3), parseHello(payload))

        "ABCDEFGHIJKLMNOP".toByteArray().copyInto(payload, 1)
        // A version filling all 16 bytes, with no zero after it, is still read whole.
        assertEquals("ABCDEFGHIJKLMNOP", parseHello(payload).firmwareVersion)
        assertRefused("Respons HELLO memiliki panjang yang salah.") { parseHello(payload.copyOf(21)) }
        assertRefused("Versi protokol DASHDECK tidak didukung: 2.") { parseHello(payload.also { it[0] = 2 }) }
    }

    @Test
    fun parsesSkinList() {
        // A count byte is followed by 50-byte entries. Entry 1 starts at 51, its name at 52 and
        // its hash at 69.
        val payload = ByteArray(101)
        payload[0] = 2
        payload[51] = 1
        "Malam".toByteArray().copyInto(payload, 52)
        payload[69] = 0xab.toByte()
        val slots = parseSkinList(payload)
        assertEquals(2, slots.size)
        assertFalse(slots[0].used)
        assertTrue(slots[1].used)
        assertEquals(1, slots[1].index)
        assertEquals("Malam", slots[1].name)
        assertEquals("ab" + "00".repeat(31), slots[1].sha256)
        // A count of zero is a valid, empty list, while a payload with no bytes at all is refused.
        assertEquals(emptyList<SkinSlot>(), parseSkinList(bytes(0)))

        assertRefused("Respons LIST kosong.") { parseSkinList(ByteArray(0)) }
        assertRefused("Respons LIST tidak valid.") { parseSkinList(payload.copyOf(100)) }
        // These 151 bytes fit three entries exactly, yet the list is still refused.
        assertRefused("Respons LIST tidak valid.") { parseSkinList(ByteArray(151).also { it[0] = 3 }) }
    }

    @Test
    fun remoteErrorDescribesTheCode() {
        // The detail text follows the code's text after ": ".
        assertEquals("hash tidak cocok: flash 2", BeltaliaRemoteError(6, 0, "flash 2").message)
        // For code 9 the expected offset goes in parentheses and the detail is left out.
        assertEquals("offset data tidak cocok (perlu byte 1024)", BeltaliaRemoteError(9, 1024, "1024").message)
        // Detail that is only blanks is dropped.
        assertEquals("skin yang sama sudah terpasang", BeltaliaRemoteError(12, 0, "  ").message)
        // An unknown code falls back to a generic message carrying its number.
        assertEquals("kesalahan perangkat 42", BeltaliaRemoteError(42, 0, "").message)
    }
}
