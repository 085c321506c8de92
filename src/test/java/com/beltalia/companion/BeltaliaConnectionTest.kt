/*
 * Runs BeltaliaConnection against the ShadowDashdeck device under Robolectric, covering the
 * handshake, connect retries, package transfers and the ways each can fail. Every test installs
 * its own Deck in setUp, then changes that Deck's settings before calling connected(), because the
 * shadow reads those settings while it serves the socket. The progress and retries lists record
 * what the connection reports through its two callbacks. connected() builds the connection and
 * runs the handshake, so any test that does not expect a throw needs that handshake to succeed.
 */
package com.beltalia.companion

import android.bluetooth.BluetoothAdapter
import com.beltalia.dashdeck.ShadowDashdeck
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDashdeck::class])
class BeltaliaConnectionTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Deck with two free
     * slots.
     */
    private val deck = ShadowDashdeck.Deck()
    private val progress = mutableListOf<Int>()
    private val retries = mutableListOf<Int>()
    /**
     * 3000 bytes of content with a 64-byte signature; a firmware package must be signed to parse.
     */
    private val firmware = BeltaliaPackage.parse(packageBytes(0, ByteArray(3000) { (it * 7).toByte() }, ByteArray(64) { 1 }))
    private val skin = BeltaliaPackage.parse(packageBytes(1, ByteArray(700) { it.toByte() }))
    private val otherSkin = ByteArray(32) { 9 }
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice("00:11:22:33:44:55")

    @Before
    fun setUp() {
        // createRfcommSocketToServiceRecord reads the companion deck when it creates a socket, so
        // this must be set before any connect.
        ShadowDashdeck.deck = deck
    }

    private fun connected(): BeltaliaConnection {
        // The first callback receives bytes sent and the total; only sent is kept. The second
        // receives the attempt number.
        val connection = BeltaliaConnection(adapter, device, { sent, _ -> progress += sent }, { retries += it })
        connection.connectAndInitialize()
        return connection
    }

    @Test
    fun handshakeFillsHelloAndSkinSlots() {
        deck.slots[1] = skin.sha256
        val connection = connected()
        assertEquals(emptyList<Int>(), retries)
        // These values are the Deck defaults: protocol 1, version "1.0.0", slot size 1 MiB, flags
        // 0.
        assertEquals(BeltaliaHello(1, "1.0.0", 1L shl 20, 0), connection.hello)
        assertFalse(connection.skinSlots[0].used)
        // The shadow lists a skin as "skin-" plus the hex of the first four hash bytes; the slot
        // reports the full hash as 64 lowercase hex digits.
        assertEquals(SkinSlot(1, true, ShadowDashdeck.skinName(skin.sha256), skin.sha256.joinToString("") { "%02x".format(it) }), connection.skinSlots[1])
    }

    @Test
    fun refusedConnectIsRetried() {
        // The first socket's connect throws, so the connection reports its second attempt as 2.
        deck.refuseConnects = 1
        connected()
        assertEquals(listOf(2), retries)
    }

    @Test
    fun replyOffTheProtocolEndsTheHandshakeAtOnce() {
        // A HELLO reporting protocol 2 is refused, and that refusal must not trigger a retry.
        deck.protocolVersion = 2
        val error = assertThrows(IOException::class.java) { connected() }
        assertEquals("Respons perangkat tidak sesuai protokol DASHDECK.", error.message)
        assertEquals(emptyList<Int>(), retries)
    }

    @Test
    fun revokedPermissionEndsTheConnectAtOnce() {
        // The shadow's super call now throws a SecurityException, which the connection must report
        // as an IOException without retrying.
        Shadow.extract<ShadowDashdeck>(device).setShouldThrowSecurityExceptions(true)
        val error = assertThrows(IOException::class.java) { connected() }
        assertEquals("Izin Bluetooth dicabut. Berikan izin lalu sambungkan ulang.", error.message)
        assertEquals(emptyList<Int>(), retries)
    }

    @Test
    fun sendsFirmware() {
        assertFalse(connected().sendPackage(firmware))
        // With 512-byte chunks, 3000 bytes go as five full chunks and one of 440 bytes. Progress
        // starts at 0, is reported after each chunk, and is reported at 3000 once more at the end.
        assertEquals(listOf(0, 512, 1024, 1536, 2048, 2560, 3000, 3000), progress)
        assertArrayEquals(firmware.content, deck.lastFirmware)
    }

    @Test
    fun refusesFirmwareLargerThanTheSlotBeforeAnyFrame() {
        // This is one byte below the content size. The connection must refuse using the slot size
        // from HELLO, because no BEGIN frame (0x02) may be sent.
        deck.slotSize = 2999
        val connection = connected()
        assertThrows(IOException::class.java) { connection.sendPackage(firmware) }
        assertFalse(0x02 in deck.frameTypes)
    }

    @Test
    fun sendsSkinToAFreeSlot() {
        // With slot 0 taken, a send that names no slot must land in slot 1, the first free slot.
        deck.slots[0] = otherSkin
        assertFalse(connected().sendPackage(skin))
        assertArrayEquals(skin.sha256, deck.slots[1])
    }

    @Test
    fun fullSlotsLeaveTheConnectionOpenForAChosenSlot() {
        deck.slots[0] = otherSkin
        deck.slots[1] = otherSkin
        val connection = connected()
        // When both slots are full, the connection stays usable and the same skin can be sent to a
        // named slot, replacing what is there.
        assertThrows(SkinSlotFullException::class.java) { connection.sendPackage(skin) }
        assertFalse(connection.sendPackage(skin, 0))
        assertArrayEquals(skin.sha256, deck.slots[0])
    }

    @Test
    fun sameSkinAgainReturnsTrue() {
        deck.slots[0] = skin.sha256
        // The shadow answers code 12 when the hash already sits in any slot, and sendPackage turns
        // that into true.
        assertTrue(connected().sendPackage(skin))
    }

    @Test
    fun resumesWhenTheDeviceAsksForAChunkAgain() {
        // The shadow rejects the chunk at offset 1024 once, with code 9 naming byte 1024. The
        // transfer must resume and still deliver the exact firmware.
        deck.loseChunkAt = 1024
        assertFalse(connected().sendPackage(firmware))
        assertEquals(8, deck.frameTypes.count { it == 0x03 })
        assertArrayEquals(firmware.content, deck.lastFirmware)
    }

    @Test
    fun deviceErrorAbortsTheTransfer() {
        // An all-zero hash fails the shadow's END check, and code 6 with empty detail becomes the
        // message "hash tidak cocok".
        val wrongHash = firmware.copy(sha256 = ByteArray(32))
        val error = assertThrows(IOException::class.java) { connected().sendPackage(wrongHash) }
        assertEquals("hash tidak cocok", error.message)
        // The ABORT frame (0x05) is recorded on the shadow's serving thread, so the test polls for
        // up to about a second.
        repeat(100) { if (deck.frameTypes.last() != 0x05) Thread.sleep(10) }
        assertEquals(0x05, deck.frameTypes.last())
    }

    @Test
    fun closeEndsTheConnection() {
        val connection = connected()
        // A second close must not throw, and later sends fail with the inactive-connection
        // message.
        connection.close()
        connection.close()
        assertEquals("Koneksi Bluetooth tidak aktif.", assertThrows(IOException::class.java) { connection.sendPackage(skin) }.message)
    }
}
