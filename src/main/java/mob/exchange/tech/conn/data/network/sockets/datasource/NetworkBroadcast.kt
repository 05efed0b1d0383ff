/*
 * Receives connectivity broadcasts and decides whether the active network uses Wi-Fi, cellular or
 * Ethernet transport. Each broadcast stores the answer in a companion value shared by every
 * instance, then passes it to the one callback set through bind. Because the value lives in the
 * companion, isConnected() reports the latest result from any registered receiver and stays null
 * until the first broadcast arrives.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetworkBroadcast : BroadcastReceiver() {
    private var networkListener: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * Shared by all instances; null means no broadcast has been handled yet.
         */
        private var isConnected: Boolean? = null
        fun isConnected(): Boolean? {
            return isConnected
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        isConnected = isInternetAvailable(context)
        isConnected?.let {
            networkListener?.invoke(it)
        }
    }

    /**
     * Holds a single callback, so a second bind replaces the first, and unbind stops delivery
     * without clearing the stored state.
     */
    fun bind(listener: (Boolean) -> Unit) {
        networkListener = listener
    }

    fun unbind() {
        networkListener = null
    }

    private fun isInternetAvailable(context: Context?): Boolean {
        // A missing context or connectivity service counts as disconnected.
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // API 23 and above read the active network's transports; older versions use the legacy
        // network type, which only counts Wi-Fi and mobile, not Ethernet.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
        }
    }
}
