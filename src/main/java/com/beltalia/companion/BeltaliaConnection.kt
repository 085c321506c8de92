/*
 * Runs a Bluetooth RFCOMM session with the device. connectAndInitialize opens the socket, retries
 * transport failures and runs a two-step handshake that fills hello and skinSlots. sendPackage
 * then streams a package as offset-tagged chunks, waiting for acknowledgements after each window
 * of chunks. All traffic passes through send and receive, which share the stored socket streams.
 * receive gives each frame a deadline through readExact, and requireResponse turns 0x8F frames
 * into remote errors. sendPackage needs a finished handshake, and it closes the socket after a
 * completed transfer, so each later transfer needs a new connectAndInitialize.
 */
package com.beltalia.companion

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * onProgress receives (confirmed bytes, total bytes), and onRetry receives the number of the
 * attempt about to start.
 */
class BeltaliaConnection(
    private val adapter: BluetoothAdapter,
    private val device: BluetoothDevice,
    private val onProgress: (Int, Int) -> Unit,
    private val onRetry: (Int) -> Unit
) {
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    var hello: BeltaliaHello? = null
        private set
    var skinSlots: List<SkinSlot> = emptyList()
        private set
    /**
     * True from the begin frame until the transfer ends or is given up; a failure sends the abort
     * frame only while this is set.
     */
    private var transferActive = false

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun connectAndInitialize() {
        var lastError: IOException? = null

        // Only IOException leads to another attempt, five at most. Any other failure closes the
        // connection and is thrown at once.
        for (attempt in 1..5) {
            var newSocket: BluetoothSocket? = null
            try {
                // Discovery is cancelled before each connect because a running scan slows RFCOMM
                // connections.
                adapter.cancelDiscovery()
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                newSocket.connect()
                // The streams are stored before the handshake because send and receive read them
                // from these fields.
                socket = newSocket
                input = newSocket.inputStream
                output = newSocket.outputStream
                // Handshake order: 0x01 must get 0x81 (hello), then 0x06 must get 0x85 (skin slot
                // list).
                send(0x01)
                hello = parseHello(expect(0x81).payload)
                send(0x06)
                skinSlots = parseSkinList(expect(0x85).payload)
                return
            } catch (exception: BeltaliaRemoteError) {
                close()
                throw IOException(exception.message, exception)
            } catch (exception: IllegalArgumentException) {
                close()
                throw IOException("Respons perangkat tidak sesuai protokol DASHDECK.", exception)
            } catch (exception: SecurityException) {
                close()
                throw IOException("Izin Bluetooth dicabut. Berikan izin lalu sambungkan ulang.", exception)
            } catch (exception: IOException) {
                lastError = exception
                close()
                // The wait grows by one second per attempt: 3 s after the first failure, 6 s after
                // the fourth, and none after the fifth.
                if (attempt < 5) {
                    onRetry(attempt + 1)
                    try {
                        Thread.sleep(1_000L * (attempt + 2))
                    } catch (interrupted: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw IOException("Koneksi dibatalkan.", interrupted)
                    }
                }
            } finally {
                // A socket that did not become the active connection is released here.
                if (newSocket != null && socket !== newSocket) {
                    try {
                        newSocket.close()
                    } catch (exception: IOException) {
                    }
                }
            }
        }

        // The last transport error is kept as the cause.
        throw IOException("Gagal menyambung setelah 5 percobaan. Dekatkan ponsel dan pastikan layar Update OTA terbuka.", lastError)
    }

    @Throws(IOException::class)
    fun sendPackage(packageFile: BeltaliaPackage, skinSlot: Int? = null): Boolean {
        val currentHello = hello ?: throw IOException("Sesi DASHDECK belum siap.")
        // Only kind 0 packages are checked against the slot size reported in hello.
        if (packageFile.kind == 0 && packageFile.size > currentHello.slotSize) {
            throw IOException("Firmware (${packageFile.size} byte) melebihi slot perangkat (${currentHello.slotSize} byte).")
        }

        transferActive = true
        try {
            send(0x02, packageFile.beginPayload(skinSlot))
            val begin = receive()
            // The reply to begin is either an error frame or 0x82 carrying a 4-byte offset that
            // must be zero.
            if (begin.type == 0x8F) {
                val remote = parseRemoteError(begin.payload)
                // A kind 1 package answered with code 12 returns true without sending any data and
                // without closing the socket.
                if (packageFile.kind == 1 && remote.code == 12) {
                    transferActive = false
                    return true
                }
                throw remote
            }
            requireResponse(begin, 0x82)
            if (begin.payload.size != Int.SIZE_BYTES || readU32(begin.payload, 0) != 0L) {
                throw IOException("Perangkat mengembalikan offset awal yang tidak valid.")
            }

            var offset = 0
            var confirmed = 0L
            onProgress(0, packageFile.size)
            // Each window sends up to WINDOW_SIZE chunks. For a 3000-byte package, the first
            // window ends at 2048 and the second sends 512 bytes and then 440 bytes, ending at
            // 3000.
            while (offset < packageFile.size) {
                val batchOffsets = mutableListOf<Int>()
                repeat(WINDOW_SIZE) {
                    if (offset >= packageFile.size) return@repeat
                    // Each chunk carries its start offset as a u32, followed by up to
                    // DATA_CHUNK_SIZE content bytes.
                    val length = minOf(DATA_CHUNK_SIZE, packageFile.size - offset)
                    val chunk = ByteArray(Int.SIZE_BYTES + length)
                    putU32(chunk, 0, offset.toLong())
                    packageFile.content.copyInto(chunk, Int.SIZE_BYTES, offset, offset + length)
                    send(0x03, chunk)
                    offset += length
                    batchOffsets.add(offset)
                }

                var resumeOffset: Long? = null
                // One response is read for each chunk sent in this window.
                repeat(batchOffsets.size) {
                    val response = receive()
                    if (response.type == 0x8F) {
                        val remote = parseRemoteError(response.payload)
                        // Code 9 carries the offset the device wants the transfer to resume from.
                        if (remote.code == 9) {
                            resumeOffset = remote.expected
                            // This leaves only the current iteration, so the remaining responses
                            // are still read. If several code-9 errors arrive, the last one wins.
                            return@repeat
                        }
                        throw remote
                    }
                    requireResponse(response, 0x83)
                    if (response.payload.size != Int.SIZE_BYTES) {
                        throw IOException("ACK tidak valid.")
                    }
                    val acknowledged = readU32(response.payload, 0)
                    // Acknowledged offsets must rise strictly and may not pass the end of the data
                    // sent so far.
                    if (acknowledged <= confirmed || acknowledged > offset) {
                        throw IOException("Offset ACK di luar urutan.")
                    }
                    confirmed = acknowledged
                    onProgress(confirmed.toInt(), packageFile.size)
                }

                // A resume moves both offset and confirmed. For example, a resume to 1024 after a
                // window ending at 2048 resends from 1024.
                resumeOffset?.let { resume ->
                    if (resume !in 0..packageFile.size.toLong()) {
                        throw IOException("Offset pemulihan dari perangkat tidak valid.")
                    }
                    offset = resume.toInt()
                    confirmed = resume
                }

                // A window counts as done only when the device has confirmed everything sent up to
                // offset.
                if (confirmed != offset.toLong()) {
                    throw IOException("Perangkat belum mengonfirmasi seluruh data.")
                }
            }

            // The end frame 0x04 must be answered with 0x84.
            send(0x04)
            requireResponse(receive(), 0x84)
            transferActive = false
        } catch (exception: SkinSlotFullException) {
            transferActive = false
            throw exception
        } catch (exception: Exception) {
            if (transferActive) {
                abort()
            }
            transferActive = false
            // Any other failure reaches the caller as an IOException.
            throw if (exception is IOException) exception else IOException(exception.message ?: "Transfer gagal.", exception)
        }

        // After a completed transfer the socket is closed and progress is reported as complete.
        // false means the data was sent.
        close()
        onProgress(packageFile.size, packageFile.size)
        return false
    }

    /**
     * The fields are cleared before the socket is closed, so later send or receive calls fail at
     * once and close can be called repeatedly.
     */
    fun close() {
        val currentSocket = socket
        socket = null
        input = null
        output = null
        try {
            currentSocket?.close()
        } catch (exception: IOException) {
            // The socket is dropped either way.
        }
    }

    /**
     * Tries the abort frame 0x05 once. The finally block closes the connection even if that send
     * fails.
     */
    private fun abort() {
        try {
            send(0x05)
        } catch (exception: IOException) {
            return
        } finally {
            close()
        }
    }

    @Throws(IOException::class)
    private fun send(type: Int, payload: ByteArray = ByteArray(0)) {
        val currentOutput = output ?: throw IOException("Koneksi Bluetooth tidak aktif.")
        currentOutput.write(encodeFrame(type, payload))
        currentOutput.flush()
    }

    private fun receive(): BeltaliaFrame {
        val currentInput = input ?: throw IOException("Koneksi Bluetooth tidak aktif.")
        // One deadline covers both the header and the body, so a whole frame must arrive within
        // RESPONSE_TIMEOUT_MS.
        val deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS
        val header = readExact(currentInput, 5, deadline)
        if ((header[0].toInt() and 0xFF) != 0xD7 || (header[1].toInt() and 0xFF) != 0x1F) {
            throw IOException("Magic bingkai Bluetooth tidak valid.")
        }
        // The payload length is a u16 read from header bytes 3 and 4. It is checked against 600
        // before the body buffer is allocated.
        val payloadLength = readU16(header, 3)
        if (payloadLength > 600) {
            throw IOException("Payload dari perangkat melebihi batas protokol.")
        }
        // The body is the payload plus four trailing bytes. For example, a 4-byte ACK payload
        // means 8 more bytes are read, and decodeFrame then checks the full frame.
        val body = readExact(currentInput, payloadLength + 4, deadline)
        return try {
            decodeFrame(header + body)
        } catch (exception: IllegalArgumentException) {
            throw IOException(exception.message ?: "Bingkai Bluetooth rusak.", exception)
        }
    }

    @Throws(IOException::class)
    private fun readExact(stream: InputStream, count: Int, deadline: Long): ByteArray {
        val buffer = ByteArray(count)
        var filled = 0
        while (filled < count) {
            if (Thread.currentThread().isInterrupted) throw IOException("Operasi dibatalkan.")
            // The stream is polled with available() instead of a blocking read, so the deadline
            // and thread interrupts are checked at least every 25 ms.
            val available = stream.available()
            if (available > 0) {
                val read = stream.read(buffer, filled, minOf(count - filled, available))
                if (read < 0) throw IOException("Perangkat menutup koneksi Bluetooth.")
                filled += read
            } else {
                if (System.currentTimeMillis() >= deadline) {
                    throw IOException("Tidak ada respons dari perangkat selama ${RESPONSE_TIMEOUT_MS / 1_000} detik.")
                }
                try {
                    Thread.sleep(25L)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException("Operasi dibatalkan.", interrupted)
                }
            }
        }
        return buffer
    }

    @Throws(IOException::class)
    private fun expect(type: Int): BeltaliaFrame {
        val frame = receive()
        requireResponse(frame, type)
        return frame
    }

    @Throws(IOException::class)
    private fun requireResponse(frame: BeltaliaFrame, expectedType: Int) {
        // Error frames are thrown as remote errors before the type is compared.
        if (frame.type == 0x8F) throw parseRemoteError(frame.payload)
        if (frame.type != expectedType) {
            throw IOException("Respons protokol tidak sesuai: 0x${frame.type.toString(16)}.")
        }
    }

    // Error payload: code byte, expected offset (u32), then a NUL-terminated ASCII message.
    @Throws(IOException::class)
    private fun parseRemoteError(payload: ByteArray): BeltaliaRemoteError {
        if (payload.size < 5) {
            throw IOException("Respons galat perangkat tidak valid.")
        }
        val code = payload[0].toInt() and 0xFF
        val expected = readU32(payload, 1)
        // The message stops at the first NUL byte, and a payload of exactly 5 bytes gives an empty
        // message.
        val messageBytes = payload.copyOfRange(5, payload.size).takeWhile { it != 0.toByte() }.toByteArray()
        val message = String(messageBytes, Charsets.US_ASCII)
        // Code 10 is thrown as SkinSlotFullException instead of being returned.
        if (code == 10) {
            throw SkinSlotFullException()
        }
        return BeltaliaRemoteError(code, expected, message)
    }

    companion object {
        private const val DATA_CHUNK_SIZE = 512
        /**
         * With 512-byte chunks, at most 2048 bytes are unacknowledged in each window.
         */
        private const val WINDOW_SIZE = 4
        private const val RESPONSE_TIMEOUT_MS = 20_000L
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
