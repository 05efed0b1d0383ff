/*
 * Bottom sheet where the user picks an order type (market or limit, each with an optional stop
 * variant), a time in force, a good-till-date expiry and a post-only flag. newInstance seeds the
 * private-set fields before any view exists. onViewCreated then paints the buttons and switches
 * from those fields and wires the click, switch and date-picker handlers. Clicks and switch
 * toggles end in updateListener, which sends an OrderTypeSettings to the parent fragment if it
 * implements OrderTypeSettingsListener. Dismissing the sheet sends one last update.
 */
package mob.exchange.tech.conn.ui.fragments.trades

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Date
import kotlinx.android.synthetic.main.dialog_order_type.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.domain.models.order.OrderTypeSettings
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.date.CalendarUtils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.disableScroll
import mob.exchange.tech.conn.utils.extensions.enableScroll
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class OrderTypeSettingsDialog : BottomSheetDialogFragment(), View.OnClickListener {

	var timeInForce: Order.TimeInForce = Order.TimeInForce.GTC
		private set
	var orderType: Order.Type = Order.Type.LIMIT
		private set
	/**
	 * Defaults to the next half-hour boundary, which matches the picker's 30-minute step set in
	 * onViewCreated.
	 */
	var gtdTime: Date = CalendarUtils.roundUpToNextThirtyMinutes()
		private set
	/**
	 * Tracks whether orderType is a STOP_ variant and is kept in step by newInstance and the
	 * stop-price switch.
	 */
	var stopPrice = false
		private set
	var postOnly = false
		private set

	private var listener: OrderTypeSettingsListener? = null
	/**
	 * Maps each time in force to its view. GTD maps to a container rather than a TextView, so
	 * selectTimeInForce colours it through its inner texts.
	 */
	private val tifViews = HashMap<Order.TimeInForce, View>()

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? = inflater.inflate(R.layout.dialog_order_type, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Only the parent fragment is checked, so if it does not implement the listener every
		// update is dropped.
		listener = parentFragment as? OrderTypeSettingsListener
		tifViews[Order.TimeInForce.GTC] = requireView().btn_gtc
		tifViews[Order.TimeInForce.IOC] = requireView().btn_ioc
		tifViews[Order.TimeInForce.FOK] = requireView().btn_fok
		tifViews[Order.TimeInForce.DAY] = requireView().btn_day
		tifViews[Order.TimeInForce.GTD] = requireView().container_gtd

		// Any type other than the two market variants counts as limit, so STOP_LIMIT highlights
		// the limit button and shows the limit group.
		if (orderType != Order.Type.MARKET && orderType != Order.Type.STOP_MARKET) {
			changeTextViewColor(requireView().btn_market, false)
			changeTextViewColor(requireView().btn_limit, true)
			changeLimitVisibility(true)
		} else {
			changeTextViewColor(requireView().btn_market, true)
			changeTextViewColor(requireView().btn_limit, false)
			changeLimitVisibility(false)
		}
		selectTimeInForce(timeInForce)
		requireView().switch_price.isChecked = stopPrice
		requireView().switch_post.isChecked = postOnly

		changePostAvailability()

		requireView().btn_gtd_time.text = Formatter.dateOrderFragment(gtdTime)

		requireView().btn_market.setOnClickListener(this)
		requireView().btn_limit.setOnClickListener(this)
		tifViews.forEach {
			it.value.setOnClickListener(this)
		}
		requireView().btn_gtdt_back.setOnClickListener(this)

		val picker = requireView().single_day_picker
		picker.setStepMinutes(30)
		picker.setDefaultDate(gtdTime)
		// Date changes only store gtdTime. The label is refreshed on the back button, and the
		// parent sees the new time on the next click, toggle or dismiss.
		picker.addOnDateChangedListener { _, date ->
			gtdTime = date
		}

		// For example, LIMIT with the switch turned on becomes STOP_LIMIT, and turning it off
		// gives LIMIT again. Post availability needs no refresh here because the market or limit
		// side does not change.
		requireView().switch_price.setOnCheckedChangeListener { _, isChecked ->
			stopPrice = isChecked
			// Toggle between the plain and the stop variant of the current order type
			orderType = when {
				(orderType == Order.Type.MARKET && stopPrice) -> Order.Type.STOP_MARKET
				(orderType == Order.Type.LIMIT && stopPrice) -> Order.Type.STOP_LIMIT
				(orderType == Order.Type.STOP_LIMIT && !stopPrice) -> Order.Type.LIMIT
				(orderType == Order.Type.STOP_MARKET && !stopPrice) -> Order.Type.MARKET
				else -> orderType
			}
			AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeStopPriceClicked, isChecked)
			updateListener()
		}
		requireView().switch_post.setOnCheckedChangeListener { _, isChecked ->
			postOnly = isChecked
			updateListener()
		}
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.btn_market -> {
				// Reads the switch rather than stopPrice, but both agree because the switch
				// listener writes stopPrice.
				orderType = if (requireView().switch_price.isChecked) Order.Type.STOP_MARKET else Order.Type.MARKET
				changeTextViewColor(requireView().btn_market, true)
				changeTextViewColor(requireView().btn_limit, false)
				changeLimitVisibility(false)
			}
			R.id.btn_limit -> {
				orderType = if (requireView().switch_price.isChecked) Order.Type.STOP_LIMIT else Order.Type.LIMIT
				changeTextViewColor(requireView().btn_market, false)
				changeTextViewColor(requireView().btn_limit, true)
				changeLimitVisibility(true)
			}
			R.id.btn_gtc -> {
				timeInForce = Order.TimeInForce.GTC
				selectTimeInForce(Order.TimeInForce.GTC)
			}
			R.id.btn_ioc -> {
				timeInForce = Order.TimeInForce.IOC
				selectTimeInForce(Order.TimeInForce.IOC)
			}
			R.id.btn_fok -> {
				timeInForce = Order.TimeInForce.FOK
				selectTimeInForce(Order.TimeInForce.FOK)
			}
			R.id.btn_day -> {
				timeInForce = Order.TimeInForce.DAY
				selectTimeInForce(Order.TimeInForce.DAY)
			}
			// Besides selecting GTD, this swaps the sheet to the date-picker page. Scrolling stays
			// disabled until btn_gtdt_back calls enableScroll.
			R.id.container_gtd -> {
				timeInForce = Order.TimeInForce.GTD
				selectTimeInForce(Order.TimeInForce.GTD)
				requireView().group_header.gone()
				requireView().group_limit.gone()
				requireView().group_switch.gone()
				requireView().group_gtdt.visible()
				disableScroll()
			}
			// Writes the picked time into the label and restores the hidden groups, while
			// timeInForce stays GTD.
			R.id.btn_gtdt_back -> {
				requireView().btn_gtd_time.text = Formatter.dateOrderFragment(gtdTime)
				requireView().group_header.visible()
				requireView().group_limit.visible()
				requireView().group_switch.visible()
				requireView().group_gtdt.gone()
				enableScroll()
			}
		}
		// Must run before updateListener, which reads the post switch's enabled state. It also
		// runs for clicks on ids not handled above.
		changePostAvailability()
		updateListener()
	}

	fun show(manager: FragmentManager) {
		show(manager, this::class.java.simpleName)
	}

	/**
	 * Makes a repeated show on an instance that is already attached do nothing.
	 */
	override fun show(manager: FragmentManager, tag: String?) {
		if (isAdded) return
		super.show(manager, tag)
	}

	/**
	 * Sends the final state before dropping the listener, so a GTD time picked without pressing
	 * back still reaches the parent.
	 */
	override fun onDismiss(dialog: DialogInterface) {
		updateListener()
		listener = null
		super.onDismiss(dialog)
	}

	private fun changeLimitVisibility(visibility: Boolean) {
		// The fade runs only when the limit group appears; hiding it is immediate.
		if (visibility) TransitionManager.beginDelayedTransition(requireView().root_order_dialog, Fade())
		if (visibility) requireView().group_limit.visible() else requireView().group_limit.gone()
	}

	private fun changeTextViewColor(btn : TextView, isSelected: Boolean) {
		btn.isSelected = isSelected
		if (isSelected)
			btn.setTextColor(requireContext().color(R.color.textAccent))
		else
			btn.setTextColor(requireContext().color(R.color.textAdditional_50))
	}

	/**
	 * TextView entries toggle through changeTextViewColor. The GTD container gets its selected
	 * state set, and its two inner texts are coloured directly.
	 */
	private fun selectTimeInForce(selectedTimeInForce: Order.TimeInForce) {
		tifViews.forEach { (timeInForce, view) ->
			if (view is TextView) changeTextViewColor(view, selectedTimeInForce == timeInForce)
			else {
				if (timeInForce == Order.TimeInForce.GTD) {
					if (timeInForce == selectedTimeInForce) {
						view.isSelected = true
						requireView().tv_gtd.setTextColor(requireContext().color(R.color.textAccent))
						requireView().btn_gtd_time.setTextColor(requireContext().color(R.color.textAccent))
					} else {
						view.isSelected = false
						requireView().tv_gtd.setTextColor(requireContext().color(R.color.textAdditional_50))
						requireView().btn_gtd_time.setTextColor(requireContext().color(R.color.textAdditional_50))
					}
				}
			}
		}
	}

	/**
	 * For example, LIMIT with GTC enables post-only, while LIMIT with IOC or STOP_MARKET with GTC
	 * disables it.
	 */
	private fun changePostAvailability() {
		requireView().switch_post.isEnabled = (timeInForce != Order.TimeInForce.IOC
				&& timeInForce != Order.TimeInForce.FOK && orderType != Order.Type.MARKET &&
				orderType != Order.Type.STOP_MARKET)
	}

	private fun updateListener() {
		// A disabled switch forces false in what is sent, but postOnly and the switch's checked
		// state are kept. Re-enabling the switch therefore brings back the user's earlier choice.
		val effectivePostOnly = if (requireView().switch_post.isEnabled) postOnly else false
		listener?.orderTypeSettingsIsChanged(
			OrderTypeSettings(
				orderType,
				timeInForce,
				effectivePostOnly,
				gtdTime.time
			)
		)
	}

	/**
	 * Implemented by the hosting parent fragment, which receives a new OrderTypeSettings on each
	 * update.
	 */
	interface OrderTypeSettingsListener {

		fun orderTypeSettingsIsChanged(orderType: OrderTypeSettings)
	}

	companion object {

		/**
		 * Runs before the view exists, so onViewCreated paints from these values. stopPrice is
		 * derived from the type, so STOP_LIMIT gives true. expireTime is read as epoch
		 * milliseconds through Date(Long).
		 */
		fun newInstance(orderType: OrderTypeSettings): OrderTypeSettingsDialog  = OrderTypeSettingsDialog().apply {
			this.orderType = orderType.type
			this.timeInForce = orderType.timeInForce
			this.gtdTime = Date(orderType.expireTime)
			this.stopPrice = orderType.type == Order.Type.STOP_MARKET || orderType.type == Order.Type.STOP_LIMIT
			this.postOnly = orderType.postOnly
		}
	}
}
