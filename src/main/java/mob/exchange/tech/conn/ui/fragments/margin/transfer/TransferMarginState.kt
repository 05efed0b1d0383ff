/*
 * Holds one snapshot of the margin transfer screen: the pair's currencies, balance, config and the
 * amount typed, plus current versus expected power, liquidation price and risk, with nullable
 * flags saying whether the last two rise.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.margin.MarginBalance

data class TransferMarginState(
    var baseCurrency: String = "",
    var quoteCurrency: String = "",
    var balance: String = "",
    var marginBalance: MarginBalance? = null,
    var config: ConfigResponse? = null,
    var amountToTransfer: String = "",

    var currentPower: String = "",
    var expectedPower: String = "",

    var currentLiqPrice: String = "",
    var expectedLiqPrice: String = "",
    var liqPriceIncrease: Boolean? = null,

    var currentRisk: String = "",
    var expectedRisk: String = "",
    var riskIncrease: Boolean? = null,

    private val isError: Boolean = false,
    private val isAmountNotValid: Boolean = false,
) {
    /**
     * Both flags are wrapped in Action once, when the object is built, so copy() with new flag
     * values yields fresh wrappers.
     */
    val error: Action = Action(isError)
    val amountNotValid: Action = Action(isAmountNotValid)
}
