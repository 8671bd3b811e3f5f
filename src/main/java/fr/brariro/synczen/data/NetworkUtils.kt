package fr.brariro.synczen.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Lie le processus au réseau Wi-Fi actif.
 */
object NetworkUtils {

    /** Retourne `true` si le réseau a été lié avec succès. */
    fun bindToWifiIfAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        // Only a Wi-Fi network the system has validated qualifies; otherwise nothing is bound and
        // false is returned.
        val wifiNetwork = cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: return false

        return cm.bindProcessToNetwork(wifiNetwork)
    }

    /** Libère la liaison. */
    fun unbind(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // Null clears the process binding, so traffic goes back to the default network.
        cm.bindProcessToNetwork(null)
    }
}
