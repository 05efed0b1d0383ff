/*
 * Declares the exchange's REST endpoints as a Retrofit interface: wallet, spot and futures
 * balances, margin and futures configs, withdrawals, order and trade history, deposit addresses,
 * transactions, public market data, conversion, trading fees and transfers between accounts.
 * Nearly every call returns an RxJava Observable or Single that emits the decoded JSON body, while
 * transfer is a suspend function. Where a path has a {type} segment, the caller supplies that
 * segment, in the same position that spot or futures take in the fixed paths. Retrofit leaves out
 * nullable query and form parameters passed as null, so those parameters work as optional filters.
 */
package mob.exchange.tech.conn.data.network.rest.datasource

import io.reactivex.Observable
import io.reactivex.Single

import java.math.BigDecimal

import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.ConfigsResponse
import mob.exchange.tech.conn.data.network.rest.dto.ConvertResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.network.rest.dto.DepositResponse
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfo
import mob.exchange.tech.conn.data.network.rest.dto.OrderHistoryResponse
import mob.exchange.tech.conn.data.network.rest.dto.Rate
import mob.exchange.tech.conn.data.network.rest.dto.SymbolResponse
import mob.exchange.tech.conn.data.network.rest.dto.TransactionHistoryResponse
import mob.exchange.tech.conn.data.network.rest.dto.AVAILABLE_SUBTYPES
import mob.exchange.tech.conn.data.network.rest.dto.AVAILABLE_TYPES
import mob.exchange.tech.conn.data.network.rest.dto.WithdrawResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface API
{
    // Exchange methods
    @GET("/api/3/wallet/balance")
    fun getBalance(): Observable<List<BalanceResponse>>

    @GET("/api/3/margin/config")
    fun getMarginConfig(): Single<ConfigsResponse>

    @GET("/api/3/futures/config")
    fun getFuturesConfig(): Single<ConfigsResponse>

    @GET("/api/3/spot/balance")
    fun getSpotBalance(): Observable<List<BalanceResponse>>

    @GET("/api/3/futures/balance")
    fun getDerivativesBalance(): Observable<List<BalanceResponse>>

    // Form-encoded POST, so amount goes out as the Double's string form. A null paymentId or
    // networkCode is dropped from the form, and includeFee is sent as true unless the caller
    // overrides it.
    @POST("/api/3/wallet/crypto/withdraw")
    @FormUrlEncoded
    fun withdrawRx(
        @Field("currency")      currency    : String,
        @Field("amount")        amount      : Double,
        @Field("address")       address     : String,
        @Field("payment_id")    paymentId   : String?,
        @Field("network_code")  networkCode : String?,
        @Field("include_fee")   includeFee  : Boolean? = true
    ) : Observable<WithdrawResponse>

    // Every filter is optional and omitted from the URL when null, so a bare call sends only
    // by=timestamp. Passing null for by removes that sort key as well.
    @GET("/api/3/{type}/history/order")
    fun getOrderHistory(
        @Path("type")       type: String,
        @Query("symbol")    symbol     : String?   = null,
        @Query("from")      from       : String?   = null,
        @Query("till")      till       : String?   = null,
        @Query("by")        by         : String?   = "timestamp",
        @Query("limit")     limit      : Int?      = null,
        @Query("clientOrderId") clientOrderId : String? = null,

        @Query("offset") offset : Int? = null
    ): Observable<List<ActiveOrdersResponse>>

    // Unlike order history, limit and offset are required non-null, so every call requests an
    // explicit page, for example limit 50 with offset 100 for the third page.
    @GET("/api/3/{type}/history/trade")
    fun getTradesHistory(
        @Path("type") type : String,
        @Query("limit") limit       : Int,
        @Query("offset") offset     : Int,
        @Query("from") from         : String?   = null,
        @Query("till") till         : String?   = null,
        @Query("by") by             : String?   = "timestamp"
    ): Single<List<OrderHistoryResponse>>


    // With a null symbol the query parameter is left out, so the request is not narrowed to one
    // symbol.
    @GET("/api/3/spot/order")
    fun getActiveSpotOrders( @Query( "symbol" ) currency : String? = null ): Observable<List<ActiveOrdersResponse>>

    @DELETE("/api/3/spot/order/{client_order_id}")
    fun cancelOrder( @Path( "client_order_id" ) orderID : String ): Observable<ActiveOrdersResponse>

    // The query string carries networkCode only when it is non-null. The result is a list, even
    // though newDepositAddress below returns a single DepositResponse.
    @GET("/api/3/wallet/crypto/address")
    fun getDepositAddress(
        @Query( "currency"  ) currency : String,
        @Query( "network_code" ) networkCode : String?
    ): Observable<List<DepositResponse>>

    @POST("/api/3/wallet/crypto/address")
    @FormUrlEncoded
    fun newDepositAddress( @Field( "currency" ) currency: String ) : Observable<DepositResponse>

    // The limit defaults to 100, and types and subtypes default to the shared constants. Passing
    // null for any of them removes that filter from the request.
    @GET("/api/3/wallet/transactions")
    @Headers("Content-Type: application/json")
    fun getTransactionHistory(
        @Query("till")      till       : String?   = null,
        @Query("limit")     limit      : Int?      = 100,
        @Query("offset")    offset     : Int?      = null,
        @Query("from")      from       : String?   = null,
        @Query("statuses")  statuses   : String?   = null,
        @Query("currencies") currencies: String?   = null,
        @Query("types")     types      : String?   = AVAILABLE_TYPES,
        @Query("subtypes")  subtypes   : String?   = AVAILABLE_SUBTYPES
    ): Observable<List<TransactionHistoryResponse>>

    // The response JSON object becomes a map keyed by its property names, with one
    // CurrencyResponse per key.
    @GET("/api/3/public/currency")
    fun getCurrencies( @Query( "extended" ) extended: Boolean = true ): Observable<HashMap<String, CurrencyResponse>>

    @GET("/api/3/public/int/currency/{symbol}")
    fun getCurrency( @Path( "symbol" ) symbol: String, @Query( "extended" ) extended: Boolean = true ): Single<CurrencyResponse>

    @GET("/api/3/public/symbol")
    fun getSymbols(): Observable<HashMap<String, SymbolResponse>>

    @GET("/api/3/public/ticker")
    fun getTicker(): Observable<HashMap<String, Ticker>>

    // The optional fromCurrencies comes before the required toCurrency, so a caller that omits the
    // first one must pass toCurrency by name.
    @GET("/api/3/public/price/rate")
    fun getRates(
        @Query( "from"  ) fromCurrencies: String? = null,
        @Query( "to"    ) toCurrency: String
    ): Observable<Map<String, Rate>>

    // This path has no leading slash, so Retrofit resolves it against the base URL's path. The
    // paths with a leading slash resolve from the host root. The amount is sent as a String,
    // exactly as the caller formats it.
    @POST("wallet/convert")
    @FormUrlEncoded
    fun convert(
        @Field("from_currency") fromCurrency: String,
        @Field("to_currency") toCurrency: String,
        @Field("amount") amount: String
    ): Observable<ConvertResponse>

    // Both path segments are required: the account section and the symbol whose fee is requested.
    @GET("/api/3/{type}/fee/{symbol}")
    fun getTradingCommission( @Path( "type" ) type: String, @Path( "symbol" ) symbol: String ): Single<FeeResponse>

    @GET("/api/3/public/futures/info")
    fun getFuturesInfo(): Observable<Map<String, FuturesInfo>>

    // As a suspend function returning the body type directly, a non-2xx reply surfaces as a thrown
    // HttpException rather than as a value.
    @POST("/api/3/wallet/transfer")
    @FormUrlEncoded
    suspend fun transfer(
        @Field( "currency"       ) currency: String,
        @Field( "amount"         ) amount: BigDecimal,
        @Field( "source"         ) source: String,
        @Field( "destination"    ) destination: String
    ): List<String>
}
