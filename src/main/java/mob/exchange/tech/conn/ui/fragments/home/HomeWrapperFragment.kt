/*
 * Home screen fragment that swaps its toolbar between a login prompt and a logged-in layout with
 * balances and deposit and withdraw buttons, driven by the login state in RXCache. While the
 * fragment is visible, it shows estimate balances from BalanceScheduler and observes access rights
 * from ApiRightsStateScheduler. The flags withdrawAllowed and paymentInformationAllowed are
 * written by the rights observer and read by balance updates, button-state checks and click
 * handlers. Showing the fragment (or regaining network while visible) starts the balance
 * subscription and the rights observer, and hiding it disposes both.
 */
package mob.exchange.tech.conn.ui.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_home_main.*

import kotlin.math.min

import org.koin.android.ext.android.getKoin

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.ApiRights.WITHDRAW
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.State.ALLOWED
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.State.DENIED
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler
import mob.exchange.tech.conn.data.shedulers.EstimateBalance
import mob.exchange.tech.conn.domain.common.markets.FlavorConfig
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.deposit.SelectDepositCurrencyFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Placeholder written into both balance fields whenever payment-information rights are denied.
 */
private const val NO_BALANCE_VALUE = "-.------"

class HomeWrapperFragment : BaseFragmentNavigation(R.layout.fragment_home_main) {

    companion object {
        private const val IS_FUTURES = "isFutures"

        /**
         * Stores the flag in the arguments bundle under IS_FUTURES, so it is kept when the
         * fragment is recreated from its arguments.
         */
        fun getInstance(isFutures: Boolean = false) : HomeWrapperFragment {
            val fragment = HomeWrapperFragment()
            val args = Bundle().apply {
                putBoolean(IS_FUTURES, isFutures)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Becomes true the first time the denied-payment alert is actually shown, so each instance
     * shows that alert at most once.
     */
    private var accessRightsShowed = false
    /**
     * Both flags start true so the buttons work until a rights emission arrives, and only a DENIED
     * state sets one to false.
     */
    private var withdrawAllowed = true
    private var paymentInformationAllowed = true

    private val rateUsConditionHandler : RateUsConditionHandler by lazy { getKoin().get() }
    /**
     * Lazy, so requireContext is called only after the fragment is attached; the pages are hosted
     * by childFragmentManager.
     */
    private val adapter: HomeTabsAdapter by lazy {
        HomeTabsAdapter(requireContext(), childFragmentManager)
    }
    /**
     * Holds the current balance subscription so it can be disposed when replaced or when the
     * fragment is hidden.
     */
    private var balanceDisposable : Disposable? = null

    /**
     * Titles are recreated before the adapter is attached, and tabs are linked to the pager only
     * when at least two tradings are available. Every login-state emission rebuilds the toolbar
     * container from scratch.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(true)
        adapter.recreateTitles()
        vpExchange.adapter = adapter
        if (FlavorConfig.isLeastTwoTradingsAvailable())
            tabLayoutExchange.setupWithViewPager(vpExchange)
        else
            tabLayoutExchange.gone()
        setClickListeners()
        initCollapsingToolbar()

        RXCache.isLogined().observe(this) {
            if (it.value) setLoggedView()
            else setUnloggedView()
        }
    }

    /**
     * clickAllowed is passed through to showActionDisabled; it defaults to true, so the button
     * looks disabled but still receives clicks.
     */
    private fun showWithdrawDisabled(clickAllowed : Boolean = true) {
        val btnWithdraw = layout_toolbar_container?.findViewById<TextView>(R.id.btn_withdraw_home)
        btnWithdraw?.let {
            it.showActionDisabled(clickAllowed)
        }
    }

    private fun setWithdrawEnabled() {
        // Both lookups are null-safe, so nothing happens when the container or the button is
        // absent.
        val btnWithdraw = layout_toolbar_container?.findViewById(R.id.btn_withdraw_home) as TextView?
        btnWithdraw?.showActionEnabled()
    }

    private fun showWithdrawAccessNotGained() {
        SharedActions.showKeyAlert(requireContext(), R.string.locked_withdraw_key, false)
    }

    private fun subscribeToAccessRights() {
        // Observers of an earlier call are removed first, so a reconnect adds no second one.
        ApiRightsStateScheduler.accessRightsObservable.removeObservers(this)
        ApiRightsStateScheduler.accessRightsObservable.observe(this) {
            // Each emission pairs a right with its state; only WITHDRAW and PAYMENT_INFORMATION
            // are handled, and other rights are ignored.
            when(it?.first) {
                WITHDRAW -> {
                    withdrawAllowed = it.second != DENIED
                    checkWithdrawAvailable()
                }
                PAYMENT_INFORMATION -> {
                    paymentInformationAllowed = it.second != DENIED

                    when(it.second) {
                        DENIED -> {

                            // accessRightsShowed is set only if the fragment is current, so a
                            // denial that arrives while another screen is on top can still raise
                            // the alert on a later emission.
                            if(!accessRightsShowed) {
                                if (Navigation.checkFragmentIsCurrent(this)) {
                                    accessRightsShowed = true
                                    if (Navigation.checkFragmentIsCurrent(this@HomeWrapperFragment))
                                        SharedActions.showKeyAlert(requireContext(), R.string.locked_balance_trading_balance)
                                }
                            }

                            (layout_toolbar_container?.findViewById(R.id.btn_deposit_home) as TextView?)?.alpha = 0.5F
                            (layout_toolbar_container?.findViewById(R.id.text_view_balance) as TextView?)?.text = NO_BALANCE_VALUE
                            (layout_toolbar_container?.findViewById(R.id.text_view_balance_usd) as TextView?)?.text = NO_BALANCE_VALUE
                        }
                        // Only the deposit alpha is restored here; the balance text stays as the
                        // placeholder until the next updateBalances call rewrites it.
                        ALLOWED -> {
                            (layout_toolbar_container?.findViewById(R.id.btn_deposit_home) as TextView?)?.alpha = 1F

                        }
                        else -> {}
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Posts to the UI thread through the activity, so nothing runs if the activity is gone.
     * requireView throws without a view, which is why both callers check view first. It also
     * refreshes the withdraw button, because empty-balance checks feed that state.
     */
    private fun updateBalances(estimateBalance : EstimateBalance) {
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.tvEstBalanceCurrency).text = "BTC"
            checkWithdrawAvailable()

            if(paymentInformationAllowed) {
                requireView().findViewById<TextView>(R.id.text_view_balance)?.text = estimateBalance.btc
                requireView().findViewById<TextView>(R.id.text_view_balance_usd)?.text = estimateBalance.usdt
            } else {
                requireView().findViewById<TextView>(R.id.text_view_balance)?.text = NO_BALANCE_VALUE
                requireView().findViewById<TextView>(R.id.text_view_balance_usd)?.text = NO_BALANCE_VALUE
            }
        }
    }

    /**
     * The withdraw state is refreshed even when the user is logged out. The method returns if the
     * login state is unknown (null) or false. Otherwise a cached estimate is shown at once, before
     * the live subscription delivers its first value.
     */
    private fun requestBalances() {
        checkWithdrawAvailable()
        val logined = RXCache.isLogined().value?.value ?: return
        if (!logined) return

        val currentEstimateBalance = BalanceScheduler.currentEstimateBalance
        if(currentEstimateBalance != null && context != null && view != null)
            updateBalances(currentEstimateBalance)

        // The previous disposable is disposed before being replaced; the current one is disposed
        // when the fragment becomes hidden.
        balanceDisposable?.dispose()
        balanceDisposable = BalanceScheduler
                .subscribeToBalanceUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { estimateBalance ->
                    if(context == null || view == null) return@subscribe
                    // Updates arriving after the view or context is gone are dropped.
                    updateBalances(estimateBalance)
                }
    }

    /**
     * Visible: clears the status bar colour, starts the rate-us handler only when this fragment is
     * current, then restarts balances and rights. Hidden: undoes each of these steps.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if(visible) {
            requireActivity().window.statusBarColor = resources.getColor(R.color.transparent)
            if(Navigation.checkFragmentIsCurrent(this)) {
                rateUsConditionHandler.fragmentManager = childFragmentManager
                rateUsConditionHandler.start()
            }

            requestBalances()
            subscribeToAccessRights()
        } else {
            requireActivity().window.statusBarColor = resources.getColor(R.color.backgroundLight)
            rateUsConditionHandler.dismiss()
            balanceDisposable?.dispose()
            ApiRightsStateScheduler.accessRightsObservable.removeObservers(this)
        }
    }

    /**
     * Only acts while visible. Each call replaces its earlier subscription or observer, so
     * repeated reconnects do not stack them.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if(connected && fragmentIsVisible) {
            requestBalances()
            subscribeToAccessRights()
        }
    }

    private fun openWithdrawFragment() {
        // The event is sent before the access check, so blocked clicks are counted too.
        AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainWithdrawClicked)

        if(RXCache.accessBalanceDenied) {
            SharedActions.showKeyAlert(requireContext(), R.string.locked_withdraw_key, false)
            return
        }
        Navigation.goForward(SelectCurrencyWithdrawFragment())
    }

    /**
     * Decision: withdrawAllowed false gives disabled but clickable; both the balance and the
     * trading balance empty gives disabled and not clickable; only the balance empty gives
     * disabled but clickable; otherwise enabled. Without a container (no view) it does nothing.
     */
    private fun checkWithdrawAvailable() {
        layout_toolbar_container?.let {
            if(!withdrawAllowed) showWithdrawDisabled()
            else {
                if(RXCache.balanceIsEmpty()){
                    if (RXCache.tradingBalanceIsEmpty())
                        showWithdrawDisabled(false)
                    else showWithdrawDisabled()
                }
                else setWithdrawEnabled()
            }
        }
    }

    private fun initCollapsingToolbar() {
        // Fade the toolbar content while the app bar collapses
        layout_home_toolbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, _ ->
            val y = appBarLayout.y
            // Example: with totalScrollRange 500 the threshold is 400; y of -200 gives result -0.5
            // and alpha 0.5, and y of -400 gives alpha 0, so the content vanishes at four fifths
            // of the collapse.
            val totalScrollActions = appBarLayout.totalScrollRange * 4F / 5

            val result = y / totalScrollActions
            layout_toolbar_container.alpha = 1 + min(1F, result)
        })
    }

    private fun setClickListeners() {
        btn_settings_home_main.setOnClickListener {
            Navigation.goForward(SettingsFragment())
        }
    }

    private fun setUnloggedView() {
        ivUnloggedBackground.visible()

        // Clearing the container first keeps exactly one toolbar layout in it; the inflate does
        // not attach, and the view is added explicitly at the end.
        layout_toolbar_container.removeAllViews()
        val loginView = LayoutInflater.from(context)
            .inflate(
                R.layout.layout_home_unlogined,
                layout_toolbar_container,
                false
            )
        loginView.findViewById<Button>(R.id.btn_connect_your_account_home).setOnClickListener {
            Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
        }
        layout_toolbar_container.addView(loginView)
    }

    private fun setLoggedView() {
        ivUnloggedBackground.gone()

        layout_home_toolbar.setBackgroundResource(R.color.backgroundDark)
        layout_toolbar_container.removeAllViews()
        val logginView = LayoutInflater.from(context)
            .inflate(
                R.layout.layout_home_logined,
                layout_toolbar_container,
                false
            )

        logginView.findViewById<TextView>(R.id.secondary_currency).text =
                requireContext().getString(R.string.fee_currency_generated)

        logginView.findViewById<TextView>(R.id.btn_deposit_home).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainDepositClicked)
            // The flag is read at click time, so rights that change after inflation take effect
            // without a rebuild.
            if(paymentInformationAllowed) Navigation.goForward(SelectDepositCurrencyFragment())
            else SharedActions.showKeyAlert(requireContext(), R.string.locked_deposit, false)
        }
        logginView.findViewById<TextView>(R.id.btn_withdraw_home)?.setOnClickListener {
            if (withdrawAllowed)
                // With both balances empty the click is ignored; otherwise openWithdrawFragment
                // still applies its own accessBalanceDenied check.
                if (!RXCache.balanceIsEmpty() || !RXCache.tradingBalanceIsEmpty()) openWithdrawFragment()
                else return@setOnClickListener
            else
                showWithdrawAccessNotGained()
        }

        layout_toolbar_container.addView(logginView)
    }
}
