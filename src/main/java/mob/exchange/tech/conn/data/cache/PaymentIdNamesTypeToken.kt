/*
 * Gson TypeToken that keeps the HashMap<String, CryptoPaymentIdName> type through erasure so Gson
 * can deserialize that map.
 */
package mob.exchange.tech.conn.data.cache

import com.google.gson.reflect.TypeToken

import java.util.HashMap

import mob.exchange.tech.conn.domain.models.CryptoPaymentIdName

class PaymentIdNamesTypeToken internal constructor() : TypeToken<HashMap<String, CryptoPaymentIdName>>()
