package com.dorvetro.finder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

// The test JVM has a network namespace of its own (src/test/netns/bin/java): the scan covers
// 10.9.9.1-254, and the device's stand-in is a page served on 10.9.9.1 port 80.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Stays null when a test serves no page, and stopServer then does nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // A delay of 0 stops at once, freeing port 80 for the next test's server or socket.
        server?.stop(0)
    }

    private fun serve(page: String) {
        server = HttpServer.create(InetSocketAddress("10.9.9.1", 80), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, page.length.toLong())
                exchange.responseBody.use { it.write(page.toByteArray()) }
            }
            start()
        }
    }

    // Starts the manifest's launcher activity, as the launcher does.
    @Suppress("UNCHECKED_CAST")
    private fun launch(ssid: String? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the SSID is stored before the activity is created.
        if (ssid != null) app.getSharedPreferences("sf_prefs", Activity.MODE_PRIVATE).edit().putString("ssid", ssid).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() runs create, start, resume and visible, so the views and the toolbar menu exist
        // when the test begins.
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.tvStatus)

    private fun button(activity: Activity) = activity.findViewById<Button>(R.id.btnBuscar)

    // Clicks the search button, runs during, and waits for the scan to end.
    private fun search(activity: MainActivity, during: () -> Unit = {}): String {
        button(activity).performClick()
        during()
        // The wait lasts at most 60 seconds. Idling the main looper runs the tasks queued on the
        // main thread, so the status can change between checks; a scan that ends after 3 s leaves
        // after about 60 rounds of 50 ms.
        val end = System.currentTimeMillis() + 60_000
        while (status(activity).text == activity.getString(R.string.status_searching) && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If time runs out, the searching text itself comes back and fails the caller's assertion.
        return status(activity).text.toString()
    }

    private fun callbacks(activity: Activity) =
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    // Answers the NEARBY_WIFI_DEVICES request that a search with a kept SSID ends in.
    @Suppress("DEPRECATION")
    private fun answerPermission(activity: MainActivity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // single() fails unless exactly one permission was requested.
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions.single())
        // The result is delivered directly, as the system would after the user answers the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun startShowsSearchButtonOnly() {
        val activity = launch()
        assertTrue(button(activity).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, status(activity).visibility)
    }

    @Test
    fun searchFindsDevicePageAndOpensIt() {
        // Serving a page whose title holds the marker is enough for the search to count it as the
        // device.
        serve("<title>dorvetro</title>")
        val activity = launch()
        assertEquals(activity.getString(R.string.status_found, "10.9.9.1"), search(activity))
        // The found device opens in an outside viewer through ACTION_VIEW, not in WebViewActivity.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://10.9.9.1/", browser.dataString)
    }

    @Test
    fun noDeviceAndNoSsidEndsNotFound() {
        val activity = launch()
        assertEquals(activity.getString(R.string.status_not_found), search(activity))
        assertTrue(button(activity).isEnabled)
    }

    @Test
    fun pageWithoutMarkerIsNoDevice() {
        val activity = launch()
        // A page that stalls is no device either, and its connection is closed.
        ServerSocket(80).use { page ->
            search(activity) {
                page.accept().use {
                    // Only a status line and blank line are sent, never a body. readBytes then
                    // returns once the scanner closes its end, and a 5 s timeout would throw and
                    // fail the test.
                    it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray())
                    it.soTimeout = 5000
                    it.getInputStream().readBytes()
                }
            }
        }
        // A complete page whose title lacks the marker also ends not found.
        serve("<title>Router</title>")
        assertEquals(activity.getString(R.string.status_not_found), search(activity))
    }

    @Test
    fun settingsFromMenuKeepWifiThatSearchThenJoins() {
        val main = launch()
        // The settings item lives in the appcompat toolbar's menu, found by its action bar id.
        val menu = main.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings))
        val opened = shadowOf(main).nextStartedActivity
        // Building from the started intent runs SettingsActivity as the menu item launched it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        settings.findViewById<EditText>(R.id.etSsid).setText("Device AP")
        settings.findViewById<Button>(R.id.btnGuardar).performClick()
        assertTrue(settings.isFinishing)
        // With an SSID now saved and no page served, the search ends by trying to join that
        // network, named in the status.
        assertEquals(main.getString(R.string.status_connecting_wifi, "Device AP"), search(main))
    }

    @Test
    fun refusedPermissionOrUnavailableWifiEndsNotFound() {
        val activity = launch("DorveTro-AP")
        search(activity)
        // A refusal ends at not found and registers no network request, so the callback list stays
        // empty.
        answerPermission(activity, PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.status_not_found), status(activity).text)
        assertTrue(callbacks(activity).isEmpty())

        search(activity)
        answerPermission(activity, PERMISSION_GRANTED)
        // onUnavailable reports that the requested network could not be joined, which also ends at
        // not found.
        callbacks(activity).single().onUnavailable()
        assertEquals(activity.getString(R.string.status_not_found), status(activity).text)
    }

    @Test
    fun joinsDeviceWifiShowsItsPageAndReturnsIdle() {
        val activity = launch("DorveTro-AP")
        assertEquals(activity.getString(R.string.status_connecting_wifi, "DorveTro-AP"), search(activity))
        answerPermission(activity, PERMISSION_GRANTED)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        // Delivering the network is what binds the process to it, as the next line checks.
        callbacks(activity).single().onAvailable(network)
        assertEquals(network, connectivity.boundNetworkForProcess)

        // The page is started for a result, so its return is where MainActivity's teardown is
        // checked.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.9.9.1"), "wlan0"))
        })
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        // WebViewActivity uses the WebView itself as its content, so it is the content frame's
        // first child.
        val webView = page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("http://10.9.9.1/", shadowOf(webView as WebView).lastLoadedUrl)

        // Returning from the page unregisters the callback, unbinds the process and puts the
        // screen back to idle.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertTrue(callbacks(activity).isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
        assertEquals(View.GONE, status(activity).visibility)
        assertTrue(button(activity).isEnabled)

        // Leaving the app with a request pending and the process bound drops both.
        search(activity)
        answerPermission(activity, PERMISSION_GRANTED)
        callbacks(activity).single().onAvailable(network)
        // Destroying without a finish or result checks that the drop happens on destroy alone.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity)
        assertTrue(callbacks(activity).isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
    }
}
