/*
 * Hosts a web page in a WebView and exposes a JavaScript bridge named AndroidPrint, so the page
 * can ask for a paired printer's name and send ZPL text to it. onCreate sets up the WebView and
 * the bridge, then asks for permissions. Each bridge call uses buscarRL4 to pick a bonded device.
 * conectarEImprimir then opens an RFCOMM socket on a new thread, writes the text as ASCII bytes
 * and reports the outcome with a Toast on the UI thread. Without BLUETOOTH_CONNECT, the bridge
 * methods take their no-device or no-permission paths.
 */
package com.elnelor.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.OutputStream
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Service record UUID used by both the standard and the reflective socket creation, so both
     * paths ask for the same service.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)

        // JavaScript must be on or the page can never reach the AndroidPrint bridge.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Registra a interface nativa para o JavaScript chamar como "AndroidPrint"
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidPrint")

        // Ao terminar de carregar a página, registra no console que a ponte está ativa
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page load, so the log line repeats on each navigation.
                webView.evaluateJavascript("console.log('Ponte AndroidPrint Ativa');", null)
            }
        }

        webView.loadUrl("https://app.example")
        // The request is asynchronous and its result is not handled here; until the user grants
        // it, bridge calls hit the permission checks below.
        pedirPermissoes()
    }

    // Função interna: Localiza e devolve o dispositivo RL4 pareado
    private fun buscarRL4(): BluetoothDevice? {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter

        // Without BLUETOOTH_CONNECT the bonded list can't be read, so null comes back and
        // sendToPrinter shows its "not found" toast.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val pareados = adapter.bondedDevices
        // Picks the first bonded device whose name contains either substring, ignoring case;
        // "rl4-123" matches, and devices with a null name are skipped.
        var device = pareados.find { 
            val deviceName: String? = it.name
            deviceName != null &&
                (deviceName.contains("RL4", ignoreCase = true) || deviceName.contains("O'Neil", ignoreCase = true))
        }

        // Fallback: usa o primeiro da lista caso nenhum nome corresponda
        if (device == null && pareados.isNotEmpty()) {
            // If no name matches, whichever device the set yields first is used, so a single
            // unrelated paired device still receives the print.
            device = pareados.first()
        }

        return device
    }

    // Conecta e despeja os bytes ZPL via SPP/Serial
    private fun conectarEImprimir(device: BluetoothDevice, zpl: String) {
        // Connecting and writing block, so each call starts its own thread and opens its own
        // socket.
        Thread {
            var socket: BluetoothSocket? = null
            try {
                // return@Thread ends the thread without any toast.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return@Thread

                // Tenta criar o socket seguro
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: Exception) {
                    // Backup para tentar Socket Inseguro (Reflection)
                    val m = device.javaClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID::class.java)
                    // Only reached when the standard call throws; exceptions from the reflective
                    // lookup or invoke fall to the outer catch.
                    socket = m.invoke(device, SPP_UUID) as BluetoothSocket
                }

                socket?.connect()
                
                val out: OutputStream? = socket?.outputStream
                // Characters outside US-ASCII are replaced with '?' bytes.
                val bytes = zpl.toByteArray(Charsets.US_ASCII)
                out?.write(bytes)
                out?.flush()

                Thread.sleep(500) // Aguarda antes de fechar o socket
                socket?.close()

                runOnUiThread {
                    Toast.makeText(this, "Impresso com sucesso na RL4!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any failure from connecting or writing shows the exception message, then closes
                // the socket and ignores errors from close.
                runOnUiThread {
                    Toast.makeText(this, "Erro na RL4: ${e.message}", Toast.LENGTH_LONG).show()
                }
                try { socket?.close() } catch (se: Exception) {}
            }
        }.start()
    }

    private fun pedirPermissoes() {
        val permissoes = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        ActivityCompat.requestPermissions(this, permissoes, 1)
    }

    // Classe injetada no navegador via "AndroidPrint"
    inner class WebAppInterface(private val mContext: Context) {
        /**
         * WebView calls these methods off the UI thread, which is why Toasts go through
         * runOnUiThread.
         */
        @JavascriptInterface
        fun getPrinterName(): String {
            val device = buscarRL4()
            // buscarRL4 already returns null without permission; this check gives the page a
            // distinct no-permission text instead of "none paired".
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return "Sem Permissão"
            
            return device?.name ?: "Nenhuma RL4 pareada"
        }

        @JavascriptInterface
        fun sendToPrinter(zpl: String) {
            val device = buscarRL4()
            if (device != null) {
                // Returns at once; the page gets no result, only the Toast from the print thread.
                conectarEImprimir(device, zpl)
            } else {
                runOnUiThread {
                    Toast.makeText(mContext, "Impressora RL4 não encontrada nos pareados!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
