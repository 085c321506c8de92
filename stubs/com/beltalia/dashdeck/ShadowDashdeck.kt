/*
 * A stand-in for a DASHDECK, not the device itself: a Robolectric shadow of BluetoothDevice for the
 * tests and the example. Each createRfcommSocketToServiceRecord gives a new socket and serves it on
 * a thread of its own, reading the app's frames and answering them as the companion's protocol
 * says, with the companion's own frame functions. Its Deck keeps the device's state across
 * connections. A skin it receives is listed under the name "skin-" and the first four bytes of its
 * SHA-256 in hex.
 */
package com.beltalia.dashdeck

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.beltalia.companion.BeltaliaFrame
import com.beltalia.companion.decodeFrame
import com.beltalia.companion.encodeFrame
import com.beltalia.companion.putU32
import com.beltalia.companion.readU16
import com.beltalia.companion.readU32
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread

@Implements(BluetoothDevice::class)
class ShadowDashdeck : ShadowBluetoothDevice() {

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // Robolectric's own socket is left unused; its call checks the BLUETOOTH_CONNECT permission.
        super.createRfcommSocketToServiceRecord(uuid)
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val current = deck
        if (current.refuseConnects > 0) {
            current.refuseConnects--
            shadow.setConnectException(IOException("The DASHDECK stand-in refused the connection."))
            socket.close()
        } else {
            thread(isDaemon = true) { serve(current, socket, shadow) }
        }
        return socket
    }

    private fun serve(deck: Deck, socket: BluetoothSocket, shadow: ShadowBluetoothSocket) {
        val fromApp = DataInputStream(shadow.outputStreamSink)
        var connected = false
        while (true) {
            if (fromApp.available() == 0) {
                // The thread starts before the app connects, and ends once the app has closed.
                if (connected && !socket.isConnected) return
                connected = socket.isConnected
                Thread.sleep(5)
                continue
            }
            val header = ByteArray(5).also { fromApp.readFully(it) }
            val rest = ByteArray(readU16(header, 3) + 4).also { fromApp.readFully(it) }
            val reply = deck.answer(decodeFrame(header + rest)) ?: continue
            shadow.inputStreamFeeder.write(reply)
            shadow.inputStreamFeeder.flush()
        }
    }

    private class Transfer(val kind: Int, val size: Long, val sha256: ByteArray, val slot: Int) {
        val received = ByteArrayOutputStream()
    }

    /** The device's state and settings; a test gives a new one for a fresh device. */
    class Deck {
        var protocolVersion = 1
        var firmwareVersion = "1.0.0"
        var slotSize = 1L shl 20
        var flags = 0
        /** The SHA-256 of the skin in each of the two slots, null where the slot is free. */
        val slots = arrayOfNulls<ByteArray>(2)
        var lastFirmware: ByteArray? = null
        /** How many connects are still to be refused. */
        var refuseConnects = 0
        /** A chunk starting here is lost once, so the device asks for it again with code 9. */
        var loseChunkAt: Long? = null
        val frameTypes: MutableList<Int> = Collections.synchronizedList(mutableListOf())
        private var transfer: Transfer? = null

        @Synchronized
        fun answer(frame: BeltaliaFrame): ByteArray? {
            frameTypes += frame.type
            val payload = frame.payload
            return when (frame.type) {
                0x01 -> encodeFrame(0x81, hello())
                0x06 -> encodeFrame(0x85, skinList())
                0x02 -> begin(payload)
                0x03 -> chunk(payload)
                0x04 -> end()
                0x05 -> null.also { transfer = null }
                else -> error(1)
            }
        }

        private fun hello(): ByteArray {
            val payload = ByteArray(22)
            payload[0] = protocolVersion.toByte()
            firmwareVersion.toByteArray(Charsets.US_ASCII).copyInto(payload, 1)
            putU32(payload, 17, slotSize)
            payload[21] = flags.toByte()
            return payload
        }

        private fun skinList(): ByteArray {
            val payload = ByteArray(1 + slots.size * 50)
            payload[0] = slots.size.toByte()
            slots.forEachIndexed { index, sha ->
                val offset = 1 + index * 50
                if (sha == null) return@forEachIndexed
                payload[offset] = 1
                skinName(sha).toByteArray(Charsets.US_ASCII).copyInto(payload, offset + 1)
                sha.copyInto(payload, offset + 18)
            }
            return payload
        }

        private fun begin(payload: ByteArray): ByteArray {
            val kind = payload[0].toInt() and 0xff
            val size = readU32(payload, 1)
            val sha = payload.copyOfRange(5, 37)
            val slot = if (kind == 1) payload.last().toInt() and 0xff else -1
            return when {
                kind == 0 && size > slotSize -> error(3)
                kind == 1 && slots.any { it.contentEquals(sha) } -> error(12)
                slot == 0xff && slots.none { it == null } -> error(10)
                else -> {
                    transfer = Transfer(kind, size, sha, slot)
                    encodeFrame(0x82, u32(0))
                }
            }
        }

        private fun chunk(payload: ByteArray): ByteArray {
            val current = transfer ?: return error(2)
            val expected = current.received.size().toLong()
            val offset = readU32(payload, 0)
            if (offset != expected || offset == loseChunkAt) {
                if (offset == loseChunkAt) loseChunkAt = null
                return error(9, expected, expected.toString())
            }
            current.received.write(payload, 4, payload.size - 4)
            return encodeFrame(0x83, u32(current.received.size().toLong()))
        }

        private fun end(): ByteArray {
            val current = transfer ?: return error(2)
            transfer = null
            val data = current.received.toByteArray()
            if (data.size.toLong() != current.size || !MessageDigest.getInstance("SHA-256").digest(data).contentEquals(current.sha256)) {
                return error(6)
            }
            when {
                current.kind == 0 -> lastFirmware = data
                current.slot == 0xff -> slots[slots.indexOfFirst { it == null }] = current.sha256
                else -> slots[current.slot] = current.sha256
            }
            return encodeFrame(0x84)
        }

        private fun error(code: Int, expected: Long = 0, message: String = "") =
            encodeFrame(0x8F, byteArrayOf(code.toByte()) + u32(expected) + message.toByteArray(Charsets.US_ASCII))

        private fun u32(value: Long) = ByteArray(4).also { putU32(it, 0, value) }
    }

    companion object {
        @Volatile
        var deck = Deck()

        fun skinName(sha256: ByteArray) = "skin-" + sha256.copyOfRange(0, 4).joinToString("") { "%02x".format(it) }
    }
}
