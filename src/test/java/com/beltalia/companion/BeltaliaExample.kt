/*
 * Runs a manual transfer against the ShadowDashdeck device. It parses the file named by a system
 * property, connects, prints the HELLO and each slot, sends the package and prints the result. Any
 * exception is printed rather than failing the test.
 */
package com.beltalia.companion

import android.bluetooth.BluetoothAdapter
import com.beltalia.dashdeck.ShadowDashdeck
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Sends the package named by -Dbeltalia.file to the DASHDECK stand-in, into the slot of
 * -Dbeltalia.slot if given: mvn -q test -Dtest=BeltaliaExample -Dbeltalia.file=skin.beltalia
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDashdeck::class])
class BeltaliaExample {
    @Test
    fun send() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val connection = BeltaliaConnection(adapter, device,
            { sent, total -> println("Progress: $sent / $total bytes") },
            { attempt -> println("Retrying: attempt $attempt") })
        try {
            // The file is parsed before connecting, so a bad or missing file is reported without
            // opening Bluetooth. If the property is absent, File(null) throws, and that exception
            // is caught below.
            val packageFile = BeltaliaPackage.parse(File(System.getProperty("beltalia.file")).readBytes())
            connection.connectAndInitialize()
            println("Hello: ${connection.hello}")
            connection.skinSlots.forEach { println("Slot: $it") }
            // With no slot property, null is passed and the connection chooses the slot. A
            // non-numeric value throws NumberFormatException, which is caught below.
            val installed = connection.sendPackage(packageFile, System.getProperty("beltalia.slot")?.toInt())
            println(if (installed) "Result: already installed" else "Result: sent")
        } catch (exception: Exception) {
            println("Error: ${exception.message}")
        }
    }
}
