/*
 * The activity hosts a WebViewFragment and keeps it told whether any network with internet
 * capability exists. onCreate adds the fragment on first creation only, registers a callback for
 * internet-capable networks and posts one initial check. Each callback event reruns
 * checkNetworkChange, which scans all networks and hands the boolean to the fragment on the UI
 * thread. The callback stays registered until onDestroy removes it.
 */
package de.dalravo.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the callback is registered, so callback events and onDestroy
     * find it set.
     */
    private lateinit var connectivityManager: ConnectivityManager

    // Callback for network modifications
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            checkNetworkChange()
        }
        override fun onUnavailable() {
            checkNetworkChange()
        }
        override fun onLost(network: Network) {
            checkNetworkChange()
        }
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            checkNetworkChange()
        }
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            checkNetworkChange()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // After recreation the fragment manager restores the existing fragment, so it is only
        // added when there is no saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.web_view_fragment, WebViewFragment())
                    .commit()
        }

        // Set callback for network changes
        connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        // onAvailable is not overridden, so the initial state is computed here, once the window is
        // attached and the fragment's view exists to show it.
        window.decorView.post { checkNetworkChange() }
    }

    override fun onDestroy() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    private val TAG = "MITMALFILMAPP"

    private fun checkNetworkChange() {
        var isConnected = false
        for (network: Network in connectivityManager.allNetworks) {
            val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
            // One network reporting internet capability is enough for true; with no networks, or
            // only ones whose capabilities come back null, the result stays false.
            isConnected = isConnected || networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
        val fragment: WebViewFragment? = this.supportFragmentManager.findFragmentById(R.id.web_view_fragment) as WebViewFragment?
        runOnUiThread {
            if (fragment != null) {
                fragment.networkChange(isConnected)
            }
        }
    }
}
