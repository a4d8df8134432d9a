/*
 * Robolectric tests for MainActivity that build the activity, take its WebView and the bridge
 * object it registers as "AndroidPrint", and call that bridge against shadow Bluetooth state. The
 * pair helper sets the bonded devices and the connect permission before each lookup or print. The
 * socketOf helper gets the socket whose output a print test reads back. Printing is checked
 * through the toast it posts, which printAndWaitForToast waits for by running the main looper.
 */
package com.elnelor.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webview)
    /**
     * A getter, so the bridge is looked up again on each use.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidPrint") as MainActivity.WebAppInterface

    private fun pair(vararg names: String?, granted: Boolean = true): List<BluetoothDevice> {
        // With granted false the permission stays ungranted, which printerNameWithoutPermission
        // needs to get its message.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val devices = names.mapIndexed { i, name ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }
        // LinkedHashSet keeps the given order, and printerNameRules depends on it: with no
        // matching name, the first bonded device ("Headset") is returned.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(LinkedHashSet(devices))
        return devices
    }

    /**
     * The print tests read this socket's output sink, so they depend on the shadow device handing
     * the activity this same socket.
     */
    private fun socketOf(device: BluetoothDevice) = device.createRfcommSocketToServiceRecord(UUID.randomUUID())

    private fun printAndWaitForToast(zpl: String): String? {
        bridge.sendToPrinter(zpl)
        // Gives up after 5 seconds; on timeout the method returns whatever toast text exists,
        // possibly null.
        val end = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Idling the main looper runs the posted toast, since the print result shows up on the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startsTheWebAppWithTheBridgeAndAsksForPermissions() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("https://app.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidPrint") is MainActivity.WebAppInterface)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // The permission request must use request code 1.
        assertEquals(1, request.requestCode)
    }

    @Test
    fun announcesTheBridgeWhenThePageFinishes() {
        // Called directly to make the client act as if the page had finished loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example")
        assertEquals("console.log('Ponte AndroidPrint Ativa');", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun printerNameIsThePairedRl4() {
        pair("Phone", "RL4 Printer", "Headset")
        assertEquals("RL4 Printer", bridge.getPrinterName())
    }

    @Test
    fun printerNameRules() {
        pair("Phone", "o'neil printer")
        assertEquals("o'neil printer", bridge.getPrinterName())
        // The null-named device is skipped, and "my rl4" matches even though it is lowercase.
        pair(null, "Phone", "my rl4")
        assertEquals("my rl4", bridge.getPrinterName())
        pair("Headset", "Phone")
        assertEquals("Headset", bridge.getPrinterName())
        pair()
        assertEquals("Nenhuma RL4 pareada", bridge.getPrinterName())
    }

    @Test
    fun printerNameWithoutPermission() {
        pair("RL4", granted = false)
        assertEquals("Sem Permissão", bridge.getPrinterName())
    }

    @Test
    fun printsTheLabelAsAsciiOnTheRl4() {
        val socket = socketOf(pair("RL4")[0])
        assertEquals("Impresso com sucesso na RL4!", printAndWaitForToast("^XA^FDSão^FS^XZ"))
        // "São" encoded as US-ASCII becomes "S?o", so the 15 bytes read are "^XA^FDS?o^FS^XZ".
        assertEquals("^XA^FDS?o^FS^XZ", String(shadowOf(socket).outputStreamSink.readNBytes(15), Charsets.US_ASCII))
    }

    @Test
    fun printingWithNoPairedPrinter() {
        pair()
        assertEquals("Impressora RL4 não encontrada nos pareados!", printAndWaitForToast("^XA^XZ"))
    }

    @Test
    fun printingWhenTheConnectionFails() {
        val socket = socketOf(pair("RL4")[0]).apply { close() }
        shadowOf(socket).setConnectException(IOException("Connection refused"))
        // The toast puts the exception message after the "Erro na RL4: " prefix.
        assertEquals("Erro na RL4: Connection refused", printAndWaitForToast("^XA^XZ"))
    }
}
