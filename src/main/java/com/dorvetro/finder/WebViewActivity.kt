/*
 * Shows the device's web page inside the app. It finds the default gateway of the network the
 * process is bound to and loads that address over plain HTTP in a full-screen WebView. If no such
 * gateway exists, it closes at once.
 */
package com.dorvetro.finder

import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // The device is the access point of the Wi-Fi that MainActivity bound the process to, so
        // its page is served at that network's gateway.
        val gateway = connectivityManager
            .getLinkProperties(connectivityManager.boundNetworkForProcess)
            ?.routes?.firstOrNull { it.isDefaultRoute && it.hasGateway() }
            ?.gateway?.hostAddress
        // Missing link properties, or no route that is both default and has a gateway, land here
        // and close the screen without showing a page.
        if (gateway == null) {
            finish()
            return
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links stay here, since only this process is bound to the device's network.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl("http://$gateway/")
    }
}
