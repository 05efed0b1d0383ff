/*
 * Builds a live, fully computed margin position for one symbol and delivers it to a single
 * listener on the Android main thread. The position and ticker streams are joined with the
 * symbol's fee and config. Unrealized and realized PnL and risk are computed by the two helper
 * interactors, and the mapper assembles the result. Call subscribe to start delivery; unsubscribe
 * stops it and drops the listener.
 */
package mob.exchange.tech.conn.domain.interactors.trading.position

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Ticker
import mob.exchange.tech.conn.data.repository.reports.position.IPositionsRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.UnrlPnlInteractor
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.mappers.position.MarginAccountToPositionFullMapper

class PositionInteractor(
  private val repository: IPositionsRepository,
  private val tickerRepository: ISymbolTickerRepository,
  private val commissionRepository: ICommissionRepository,
  private val configRepository: IConfigRepository,
  private val unrlPnlInteractor: UnrlPnlInteractor,
  private val riskInteractor: RiskInteractor,
) : IPositionInteractor {
  private val mapper = MarginAccountToPositionFullMapper()
  /**
   * Holds the one active subscription; subscribe replaces it, so only one symbol is tracked at a
   * time.
   */
  private var disposable: Disposable? = null
  private var positionListener: IPositionInteractor.Listener? = null

  override fun subscribe(symbolId: String, listener: IPositionInteractor.Listener) {
    positionListener = listener
    // Disposing first stops the previous symbol's stream from still calling the newly set
    // listener.
    disposable?.dispose()
    // Errors are only printed, and an error ends the stream, so no further updates arrive until
    // subscribe is called again.
    disposable = getFullPosition(symbolId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ positionListener?.onPositionChanged(it) }, { it.printStackTrace() })
  }

  override fun unsubscribe() {
    disposable?.dispose()
    positionListener = null
  }

  private fun getFullPosition(symbolId: String): Observable<MarginPositionFull> {
    // combineLatest emits nothing until every source has emitted at least once, then emits again
    // whenever any source emits, reusing the latest values of the others.
    return Observable.combineLatest(
      repository.subscribeToPosition(symbolId),
      tickerRepository.subscribeToTicker(symbolId),
      commissionRepository.getTradingCommission(symbolId).toObservable(),
      configRepository.getConfig(symbolId).toObservable()
    ) { account: Account, ticker: Ticker?, fee: FeeResponse, config: ConfigResponse ->
      Result(account, ticker, fee, config)
    }
      .subscribeOn(Schedulers.computation())
      .filter { it.account.position != null }
      .map {
        // Yields null while no ticker has arrived, so no position is sent until ticker data
        // exists.
        val fullPosition = it.let { data ->
          val ticker = data.ticker ?: return@let null
          val fee = data.fee
          val config = data.config
          val account = data.account
          val position = account.position ?: return@let null

          // A missing ask or bid is passed as 0.0 instead of skipping the update, and the same
          // defaults go to the risk calculation.
          val (unrl, rlz) = unrlPnlInteractor.getUnrlPnl(
            position = position,
            balance = account.marginBalance,
            ask = ticker.ask ?: 0.0,
            bid = ticker.bid ?: 0.0,
            takerFee = fee.takeLiquidityRate,
            makerFee = fee.provideLiquidityRate
          )
          val risk = riskInteractor.getRisk(
            config = config,
            position = position,
            accountLeverage = account.leverage,
            balance = account.marginBalance,
            ask = ticker.ask ?: 0.0,
            bid = ticker.bid ?: 0.0,
            makerFee = fee.provideLiquidityRate,
            takerFee = fee.takeLiquidityRate
          )

          return@let mapper.map(account, config, unrl, rlz, risk)
        }
        // RxJava 2 rejects null items, so the possibly null result is wrapped here, then filtered
        // and unwrapped in the next two steps.
        NullableFullPosition(fullPosition)
      }
      .filter { it.value != null }
      .map { it.value!! }
  }

  /**
   * Bundles one combined emission of the four sources for the mapping step; the ticker may be
   * null.
   */
  private data class Result(
    val account: Account,
    val ticker: Ticker?,
    val fee: FeeResponse,
    val config: ConfigResponse,
  )

  /**
   * Carrier for a possibly absent position; a null value marks an update to drop.
   */
  private class NullableFullPosition(val value: MarginPositionFull? = null)
}
