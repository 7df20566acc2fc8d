/*
 * Finds a device on the local network and opens its web page, or joins a saved Wi-Fi network when
 * no device is found. A scan sends HTTP probes to every private /24 subnet. The first host whose
 * reply contains the marker text is opened through an ACTION_VIEW intent. If no host matches, an
 * SSID is saved in "sf_prefs" and the device runs Android 10 or later, the activity requests a
 * Wi-Fi network with that SSID, asking for nearby-Wi-Fi permission first on Android 13 and later.
 * When that network becomes available, the process is bound to it and WebViewActivity starts. The
 * shared networkCallback must be released before each new request, when WebViewActivity returns
 * and when the activity is destroyed.
 */
package com.dorvetro.finder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var btnBuscar: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Holds the single network request that is currently registered, or null when there is none;
     * only releaseNetworkCallback clears it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The result is ignored, so however WebViewActivity finishes, the request is dropped, the
     * process is unbound and the screen returns to idle.
     */
    private val webViewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        releaseNetworkCallback()
        setIdle()
    }

    /**
     * If the user denies the permission, the not-found state is shown instead of connecting.
     */
    private val requestNearbyWifi = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) conectarWifiDorvetro()
        else mostrarNoEncontrado()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnBuscar = findViewById(R.id.btnBuscar)
        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        btnBuscar.setOnClickListener { buscarDorvetro() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseNetworkCallback()
    }

    /**
     * scanNetwork runs on the IO dispatcher, and the code after withContext resumes on the main
     * thread, so it can update views directly.
     */
    private fun buscarDorvetro() {
        setBusy(getString(R.string.status_searching))
        lifecycleScope.launch {
            val ip = withContext(Dispatchers.IO) { scanNetwork() }
            if (ip != null) {
                progress.visibility = View.GONE
                btnBuscar.isEnabled = true
                tvStatus.text = getString(R.string.status_found, ip)
                tvStatus.visibility = View.VISIBLE
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://$ip/"))
                )
            } else {
                val prefs = getSharedPreferences("sf_prefs", MODE_PRIVATE)
                val ssid = prefs.getString("ssid", "") ?: ""
                // WifiNetworkSpecifier is only available from Android 10 (Q), so older devices, or
                // devices with no saved SSID, go straight to not-found.
                if (ssid.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setBusy(getString(R.string.status_connecting_wifi, ssid))
                    checkPermissionsAndConnect()
                } else {
                    mostrarNoEncontrado()
                }
            }
        }
    }

    private fun checkPermissionsAndConnect() {
        // The NEARBY_WIFI_DEVICES runtime permission exists only from Android 13, so earlier
        // versions connect without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestNearbyWifi.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
                return
            }
        }
        conectarWifiDorvetro()
    }

    private fun conectarWifiDorvetro() {
        // This guard repeats the version check because the permission callback can also reach this
        // method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        val prefs = getSharedPreferences("sf_prefs", MODE_PRIVATE)
        val ssid = prefs.getString("ssid", "") ?: ""
        val password = prefs.getString("password", "") ?: ""

        // Dropping any earlier request first keeps at most one callback registered and clears any
        // earlier process binding.
        releaseNetworkCallback()

        val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // An empty password leaves the specifier without a passphrase, which describes an open
        // network.
        if (password.isNotEmpty()) builder.setWpa2Passphrase(password)

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(builder.build())
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // This routes the sockets of the whole process, WebViewActivity included, through
                // the requested network. It runs on a callback thread, which is why the launch is
                // posted to the UI thread.
                connectivityManager.bindProcessToNetwork(network)
                runOnUiThread {
                    webViewLauncher.launch(Intent(this@MainActivity, WebViewActivity::class.java))
                }
            }
            // Called when no matching network appears within the 15000 ms timeout given to
            // requestNetwork.
            override fun onUnavailable() {
                runOnUiThread { mostrarNoEncontrado() }
            }
        }

        try {
            connectivityManager.requestNetwork(request, networkCallback!!, 15000)
        } catch (e: Exception) {
            progress.visibility = View.GONE
            btnBuscar.isEnabled = true
            tvStatus.text = getString(R.string.status_connect_error, e.message)
            tvStatus.visibility = View.VISIBLE
        }
    }

    private fun mostrarNoEncontrado() {
        progress.visibility = View.GONE
        btnBuscar.isEnabled = true
        tvStatus.text = getString(R.string.status_not_found)
        tvStatus.visibility = View.VISIBLE
    }

    private fun setBusy(msg: String) {
        btnBuscar.isEnabled = false
        progress.visibility = View.VISIBLE
        tvStatus.text = msg
        tvStatus.visibility = View.VISIBLE
    }

    private fun setIdle() {
        btnBuscar.isEnabled = true
        progress.visibility = View.GONE
        tvStatus.visibility = View.GONE
    }

    private fun releaseNetworkCallback() {
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
        // The unbind runs even when no callback is registered, so the process always falls back to
        // the default network.
        try { connectivityManager.bindProcessToNetwork(null) } catch (_: Exception) {}
    }

    // Probes every host .1-.254 of each local /24 subnet; first match wins.
    private fun scanNetwork(): String? {
        val subnets = getPrivateSubnets()
        // With no private IPv4 address there is nothing to scan, so null is returned without
        // creating the thread pool.
        if (subnets.isEmpty()) return null

        val found = AtomicReference<String?>(null)
        // Each probe can block for about 500 ms to connect plus 500 ms to read. With 50 threads,
        // the 254 probes of one subnet need about 6 rounds, roughly 6 s in the worst case.
        val pool = Executors.newFixedThreadPool(50)

        for (subnet in subnets) {
            for (i in 1..254) {
                val ip = "$subnet.$i"
                pool.submit {
                    // Checking found first lets queued tasks skip the network once a match exists.
                    // compareAndSet keeps the first stored address if two hosts match.
                    if (found.get() == null && isDorvetro(ip)) {
                        found.compareAndSet(null, ip)
                    }
                }
            }
        }

        pool.shutdown()
        // shutdown cancels no queued task, so after 20 s the method returns whatever was found
        // while the remaining probes keep running.
        pool.awaitTermination(20, TimeUnit.SECONDS)
        return found.get()
    }

    private fun getPrivateSubnets(): List<String> {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { ia ->
                    val addr = ia.address
                    if (addr is Inet4Address && addr.isSiteLocalAddress) {
                        val parts = addr.hostAddress!!.split(".")
                        "${parts[0]}.${parts[1]}.${parts[2]}"
                    } else null
                }
                .distinct()
        } catch (_: Exception) { emptyList() }
    }

    private fun isDorvetro(ip: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("http://$ip/").openConnection() as HttpURLConnection
            // Short timeouts keep silent hosts from holding pool threads.
            conn.connectTimeout = 500
            conn.readTimeout = 500
            conn.requestMethod = "GET"
            conn.connect()
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return false }
            val buf = ByteArray(2048)
            // Only one read of at most 2048 bytes is checked, so the marker must arrive in that
            // first chunk. An empty body gives -1 and fails the n > 0 test.
            val n = conn.inputStream.read(buf)
            conn.disconnect()
            n > 0 && String(buf, 0, n, Charsets.UTF_8).contains("DorveTro", ignoreCase = true)
        } catch (_: Exception) { false } finally { conn?.disconnect() }
    }
}
