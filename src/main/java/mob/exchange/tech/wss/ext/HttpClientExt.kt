package mob.exchange.tech.wss.ext

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * The client a SocketClient opens its WebSocket with when none is given; pings keep idle sockets
 * open.
 */
fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .pingInterval(30, TimeUnit.SECONDS)
    .build()
