/*
 * Treats unknown host, socket timeout and connect failures as offline; any other Throwable gives
 * false.
 */
package mob.exchange.tech.conn.utils.extensions

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun isNetworkOffline(e: Throwable): Boolean {
    return e is UnknownHostException || e is SocketTimeoutException || e is ConnectException
}
