package mob.exchange.tech.conn.data.network.sockets.dto.response.order

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this without calling the constructor, so the default values apply only when the
 * class is constructed in Kotlin, and a missing non-null field can still arrive as null.
 */
data class Order(
    @SerializedName("id") val id: Long, //Id номер ордера
    @SerializedName("symbol") val symbol: String, //Торговая пара
    @SerializedName("quantity_cumulative") val cumQuantity: String, //Исполненное количество
    @SerializedName("side") val side: Side, //Либо sell либо buy тип ордера
    @SerializedName("quantity") val quantity: String, //Количество, которое покупается или продаётся
    @SerializedName("client_order_id") val clientOrderId: String, //Клиентский Id ордера
    @SerializedName("type") val type: Type? = null, //limit - лимитированный по цене, market - рыночный
    @SerializedName("post_only") val postOnly: Boolean, //true - если ордер обязан быть мейкером.
    @SerializedName("report_type") val reportType: ReportType? = null, // тип отчёта
    @SerializedName("created_at") val createdAt: String, //Дата создания ордера
    @SerializedName("price") val price: String?, // цена, может отсутствовать
    @SerializedName("time_in_force") val timeInForce: TimeInForce, //Специальное слово, описывающее правила исполнения заявки
    @SerializedName("status") val status: Status, //Статус заявки
    @SerializedName("updated_at") val updatedAt: String, //Дата обновления ордера
    @SerializedName("reduce_only") val reduceOnly: Boolean = false,
    @SerializedName("display_quantity") val displayQuantity: String? = null
) {
    enum class Side {
        @SerializedName("sell") SELL,
        @SerializedName("buy") BUY
    }

    /**
     * Each constant repeats its wire name in string, so code can send or compare the server
     * spelling without going through Gson.
     */
    enum class Status(val string: String) {
        @SerializedName("new") NEW("new"),
        @SerializedName("suspended") SUSPENDED("suspended"),
        @SerializedName("partiallyFilled") PARTIALLY_FILLED("partiallyFilled"),
        @SerializedName("filled") FILLED("filled"),
        @SerializedName("canceled") CANCELED("canceled"),
        @SerializedName("expired") EXPIRED("expired")
    }

    /**
     * Type is nullable on the order, so a missing or unrecognised type string deserializes to null
     * instead of failing.
     */
    enum class Type(val string: String) {
        @SerializedName("limit") LIMIT("limit"),
        @SerializedName("market") MARKET("market"),
        @SerializedName("stopLimit") STOP_LIMIT("stopLimit"),
        @SerializedName("stopMarket") STOP_MARKET("stopMarket")
    }

    /**
     * DAY is written on the wire as "Day", unlike the other upper-case values.
     */
    enum class TimeInForce {
        @SerializedName("GTC") GTC,
        @SerializedName("IOC") IOC,
        @SerializedName("FOK") FOK,
        @SerializedName("Day") DAY,
        @SerializedName("GTD") GTD
    }

    /**
     * Several names overlap with Status, but ReportType describes the event that produced the
     * report, not the order's state.
     */
    enum class ReportType {
        @SerializedName("status") STATUS,
        @SerializedName("new") NEW,
        @SerializedName("canceled") CANCELED,
        @SerializedName("expired") EXPIRED,
        @SerializedName("suspended") SUSPENDED,
        @SerializedName("trade") TRADE,
        @SerializedName("replaced") REPLACED,
    }
}
