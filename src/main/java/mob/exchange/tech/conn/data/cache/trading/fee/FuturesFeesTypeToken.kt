/*
 * Keeps the full List<Fee> type at runtime for Gson parsing of futures fees.
 */
package mob.exchange.tech.conn.data.cache.trading.fee

import com.google.gson.reflect.TypeToken
import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee

class FuturesFeesTypeToken : TypeToken<List<Fee>>()
