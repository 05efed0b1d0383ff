/*
 * Hosts the app's single activity: it builds the root fragment flows in Navigation, routes the
 * user after login state changes and deep links, and drives the bottom navigation bar. Login,
 * session-expiry, OTP and logout events come in through LiveData-style observers registered in
 * onCreate. The activity keeps Navigation, RXCache's login event and Settings in step with one
 * another. Lifecycle calls come in pairs. onStart attaches Navigation and starts the schedulers,
 * and onStop detaches and disposes them. onResume registers the connectivity receiver, and onPause
 * unregisters it. Network and feature-flag changes go to the socket holder and to whichever
 * fragment is current.
 */
package mob.exchange.tech.conn.ui

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.data.network.sockets.datasource.SocketsHolder
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler
import mob.exchange.tech.conn.data.shedulers.TickerScheduler
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.ActiveFlowListener
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.account.AccountRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify.RegistrationVerificationFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password.RecoveryNewPasswordFragment
import mob.exchange.tech.conn.ui.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.ui.fragments.home.view.HomeRootFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsRootFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsRootFragment
import mob.exchange.tech.conn.ui.fragments.splash.SplashFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.abtest.RemoteConfig
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener
import mob.exchange.tech.conn.utils.date.ClockProvider
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isGone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.language.LanguageHelper
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.threeten.bp.Duration

/**
 * Implements the listener interfaces so that Navigation, the network broadcast and the feature
 * flags can call back into the activity, and so that fragments can show or hide the bottom bar.
 */
class MainActivity : AppCompatActivity(),
    ActiveFlowListener, NetworkListener, BottomNavigationController, FeatureFlagsListener {

    private val viewModel: MainActivityViewModel by viewModel()

    /**
     * Bound and registered in onResume, then unbound and unregistered in onPause, so connectivity
     * callbacks arrive only while the activity is resumed.
     */
    private val br: NetworkBroadcast = NetworkBroadcast()
    /**
     * One holder per activity instance. It is set up in onCreate and receives each network change,
     * plus the onStop and onDestroy steps.
     */
    private val socketsHolder = SocketsHolder()
    private val prefs: PreferencesManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        socketsHolder.setup()

        Navigation.exitMessage = R.string.exit_confirmation

        // If base data is not ready, any flows Navigation still holds are dropped and rebuilt, and
        // the login flow opens on the splash screen. Otherwise the existing flows are reused and
        // onStart attaches them again.
        if (!RXCache.baseDataIsReady()) {
            Navigation.attach(this, R.id.main_host)
            Navigation.removeFlows()
            createFlows()
            Navigation.setActiveFlow(FlowTag.LOGIN, SplashFragment())
        }

        // Every emission updates the reports and account items and the API-rights scheduler. The
        // routing below runs only when valueIfNotHandled is non-null, so a repeated delivery of
        // the same event does not navigate again.
        RXCache.isLogined().observe(this) { data ->
            val token = Deeplink.getRegistrationToken(intent)
            val resetToken = Deeplink.getResetToken(intent)
            val twoFaToken = Deeplink.get2faCreateToken(intent)
            data?.run {
                if (data.value) {
                    setCheckedMenuItem(R.id.reports_menu_item, true)
                    setCheckedMenuItem(R.id.account_menu_item, true)
                    startApiRightScheduler()
                } else {
                    setCheckedMenuItem(R.id.reports_menu_item, false)
                    setCheckedMenuItem(R.id.account_menu_item, false)
                    ApiRightsStateScheduler.cancel()
                }
                data.valueIfNotHandled?.run {
                    // With a PIN set for a logged-in user, the PIN screen replaces the top of the
                    // login flow first. Each deep-link token present then queues its own screen,
                    // so more than one can open.
                    if (Settings.isPinEnabled() && Settings.isLogin()) {
                        Navigation.replaceTop(PinFragment(), FlowTag.LOGIN)
                        token?.let { openPrivacyScreen(it) }
                        resetToken?.let { openResetPasswordScreen(it) }
                        twoFaToken?.let { open2faConfirmedCreateScreen(it) }
                    } else {
                        // Without a PIN, routing happens only while the login flow is active or no
                        // flow is active yet. The first non-null token wins, in this order:
                        // registration, reset, 2FA create. For example, with both a reset token
                        // and a 2FA token, only the reset screen opens. With no token the user
                        // moves to home. In any other flow nothing changes.
                        when (Navigation.getActiveFlow() ?: FlowTag.LOGIN) {
                            FlowTag.LOGIN -> {
                                when {
                                    token != null -> openPrivacyScreen(token)
                                    resetToken != null -> openResetPasswordScreen(resetToken)
                                    twoFaToken != null -> open2faConfirmedCreateScreen(twoFaToken)
                                    else -> {
                                        Navigation.replaceCurrentFlow(FlowTag.HOME)
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }

        // An expired session is reported to analytics and then logged out, once per event.
        viewModel.sessionIsExpired.observe(this) { isSessionExpired ->
            isSessionExpired.valueIfNotHandled?.let { sessionExpired ->
                if (sessionExpired) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationSessionIsExpired)
                    SharedActions.logout()
                }
            }
        }

        viewModel.otpIsDisabled.observe(this) { isOtpDisabled ->
            isOtpDisabled.valueIfNotHandled?.let { emailOtpIsDisabled ->
                if (emailOtpIsDisabled) {
                    // The message is attached to the activity's content root, so it is shown
                    // whatever fragment is on top while logout runs.
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.turn_on_2fa),
                        Snackbar.LENGTH_LONG
                    ).show()
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationOtpIsDisabled)
                    SharedActions.logout()
                }
            }
        }

        // On logout every flow is recreated, so no screen from the previous session survives, and
        // the splash screen is pushed onto the login flow.
        RXCache.onLogout.observe(this) { isLogout ->
            isLogout.valueIfNotHandled?.let { loggedOut ->
                if (loggedOut) {
                    Navigation.removeFlows()
                    createFlows()
                    Navigation.goForward(SplashFragment(), FlowTag.LOGIN)
                }
            }
        }

        // setupLanguage inflates the bottom menu, through changeLanguage, before setupBottomNav
        // attaches the selection listener.
        setupLanguage()
        setupBottomNav()
        setupRateUs()
        checkNewAuthApiMigration()
        handlePushPermission()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.SessionStart, Settings.logined())
    }

    /**
     * Keeps the bar's selection in line with navigation changes that did not come from a tap.
     * LOGIN and any other tag map to null and leave the selection as it is.
     */
    override fun activeFlowChanged(newActiveFlow: FlowTag) {
        val bottomNavItemId: Int? = when (newActiveFlow) {
            FlowTag.HOME -> R.id.home_menu_item
            FlowTag.MARKETS -> R.id.markets_menu_item
            FlowTag.EXCHANGE -> R.id.trades_menu_item
            FlowTag.ORDERS -> R.id.reports_menu_item
            FlowTag.ACCOUNT -> R.id.account_menu_item
            else -> null
        }

        bottomNavItemId?.run {
            findViewById<BottomNavigationView>(R.id.bottom_nav)?.menu?.findItem(bottomNavItemId)?.isChecked =
                true
        }
    }

    /**
     * One network change fans out to the sockets, to the current fragment if it listens, and to
     * the offline banner, which is visible only while disconnected.
     */
    override fun onNetworkChanged(isConnected: Boolean) {
        socketsHolder.onNetworkChanged(isConnected)
        val currentFragment = Navigation.getCurrentFragment()
        if (currentFragment is NetworkListener) {
            currentFragment.onNetworkChanged(isConnected)
        }
        findViewById<AppCompatTextView>(R.id.internet_availability).visibility =
            if (isConnected) View.GONE else View.VISIBLE
    }

    /**
     * Feature-flag updates reach only the fragment that is current at this moment.
     */
    override fun onFeatureFlagsIsUpdated() {
        val currentFragment = Navigation.getCurrentFragment()
        if (currentFragment is FeatureFlagsListener) {
            currentFragment.onFeatureFlagsIsUpdated()
        }
    }

    /**
     * The bar and its border always change together. The check skips the work when the bar is
     * already shown.
     */
    override fun showBottomNavigation() {
        if (findViewById<BottomNavigationView>(R.id.bottom_nav).isGone()) {
            findViewById<BottomNavigationView>(R.id.bottom_nav).visible()
            findViewById<View>(R.id.bottom_nav_border).visible()
        }
    }

    override fun hideBottomNavigation() {
        if (findViewById<BottomNavigationView>(R.id.bottom_nav).isVisible()) {
            findViewById<BottomNavigationView>(R.id.bottom_nav).gone()
            findViewById<View>(R.id.bottom_nav_border).gone()
        }
    }

    override fun onStart() {
        super.onStart()
        LanguageHelper.attach(this)

        // Restarts the API-rights scheduler that onStop cancelled, but only for a logged-in user.
        val isLogined = RXCache.isLogined().value
        if (isLogined?.value == true) {
            startApiRightScheduler()
        }

        // Attached on every start because onStop detaches.
        Navigation.attach(this, R.id.main_host)
        val addedFlowsCount = Navigation.addedFlowsCount()
        // With no flows in Navigation, they are created here and a fresh login event is posted
        // from Settings, which makes the login observer route the user again.
        if (addedFlowsCount == 0) {
            createFlows()
            RXCache.isLogined().value = SingleEvent(Settings.isLogin())
        }
        // The active flow may be null if no flow has been activated yet.
        viewModel.checkAccountSession(Navigation.getActiveFlow())

        RemoteConfig.init(this)

        Navigation.subscribeToFlowListener(this)
        BalanceScheduler.subscribeToBalanceUpdate()
        // The subscription is keyed by this instance's hashCode, and onStop disposes the same key.
        TickerScheduler.subscribeToTickerUpdate(hashCode())
    }

    /**
     * Unlike the login observer, each token type here is checked on its own, so several screens
     * can open, and the 2FA delete token is handled only here. Each handler defers its work until
     * Navigation is attached.
     */
    override fun onNewIntent(intent: Intent?) {
        val token = Deeplink.getRegistrationToken(intent)
        if (token != null) {
            openPrivacyScreen(token)
        }
        val resetToken = Deeplink.getResetToken(intent)
        if (resetToken != null) {
            openResetPasswordScreen(resetToken)
        }
        val twoFaCreateToken = Deeplink.get2faCreateToken(intent)
        if (twoFaCreateToken != null) {
            open2faConfirmedCreateScreen(twoFaCreateToken)
        }
        val twoFaDeleteToken = Deeplink.get2faDeleteToken(intent)
        if (twoFaDeleteToken != null) {
            open2faConfirmedDeleteScreen(twoFaDeleteToken)
        }

        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The handler is bound before registering. CONNECTIVITY_ACTION is a sticky broadcast, so
        // the current state is delivered right after registration.
        br.bind { onNetworkChanged(it) }
        registerReceiver(br, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume in reverse: unbind, then unregister.
        br.unbind()
        unregisterReceiver(br)
    }

    override fun onStop() {
        super.onStop()
        // Teardown mirrors onStart: sockets, language helper, Navigation, and all three
        // schedulers.
        socketsHolder.onStop()

        LanguageHelper.detach()
        Navigation.detach(this)
        ApiRightsStateScheduler.cancel()
        TickerScheduler.dispose(hashCode())
        BalanceScheduler.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        socketsHolder.onDestroy()
    }

    /**
     * Back is handled entirely by Navigation. super is not called, so the default finish-on-back
     * never runs here.
     */
    override fun onBackPressed() {
        Navigation.goBack()
    }

    /**
     * Delays the first API-rights request until one minute after the stored login time. Example: a
     * login 20 s ago gives diff 0, so the delay is 60000 − 20000 = 40000 ms. A login 90 s ago
     * gives diff 1, so the delay is 0. A login time in the future makes the duration negative, so
     * the delay exceeds 60000 ms.
     */
    private fun startApiRightScheduler() {
        val now = ClockProvider.clock.millis()
        val lastLoginTime = Settings.getLoginCredentialsTimeMillis()
        val durationSinceLastRequest = now - lastLoginTime
        val diff = Duration.ofMillis(durationSinceLastRequest).toMinutes()
        // wait until at least one minute has passed since the last login
        val firstRequestDelay =
            if (diff < 1L) Duration.ofMinutes(1L).toMillis() - durationSinceLastRequest else 0L
        ApiRightsStateScheduler.start(firstRequestDelay)
    }

    /**
     * Toggles the look of a bar item between available and dimmed. It changes no click behaviour;
     * taps are filtered in setupBottomNav.
     */
    private fun setCheckedMenuItem(menuItemId: Int, isEnabled: Boolean) {
        val activeReportsMenuItem =
            findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(menuItemId)
        if (isEnabled) {
            activeReportsMenuItem.icon?.clearColorFilter()
            activeReportsMenuItem.icon?.alpha = 0xFF
            // reset
            activeReportsMenuItem.title = activeReportsMenuItem.title.toString()
        } else {
            val color = color(this@MainActivity, R.color.textPrimary_30)
            // BlendModeColorFilter exists only from API 29. Older versions use the PorterDuff
            // overload, with the same SRC_IN tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activeReportsMenuItem.icon?.colorFilter =
                    BlendModeColorFilter(color, BlendMode.SRC_IN)
            } else {
                activeReportsMenuItem.icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
            // An alpha of 76 out of 255 dims the icon on top of the tint.
            activeReportsMenuItem.icon?.alpha = 76
            val spanTitle = SpannableString(activeReportsMenuItem.title)
            spanTitle.setSpan(ForegroundColorSpan(color), 0, spanTitle.length, 0)
            activeReportsMenuItem.title = spanTitle
        }
    }

    /**
     * Returning false keeps the current selection. That happens when the user reselects the same
     * item, and when reports is tapped while the history and place/cancel-order rights are both
     * DENIED; in that case a key alert is shown instead. A guest tapping orders or account is sent
     * to the login screen, but true is still returned, so the tapped item appears selected.
     */
    private fun setupBottomNav() {
        findViewById<BottomNavigationView>(R.id.bottom_nav).setOnNavigationItemSelectedListener { menu ->
            if (menu.itemId == findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId) {
                return@setOnNavigationItemSelectedListener false
            }
            if (ApiRightsStateScheduler.history == ApiRightsStateScheduler.State.DENIED &&
                ApiRightsStateScheduler.placeCancelOrder == ApiRightsStateScheduler.State.DENIED &&
                menu.itemId == R.id.reports_menu_item
            ) {
                SharedActions.showKeyAlert(this@MainActivity, R.string.locked_active_orders_key)
                return@setOnNavigationItemSelectedListener false
            }
            val flowTag = when (menu.itemId) {
                R.id.account_menu_item -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMain)
                    FlowTag.ACCOUNT
                }
                R.id.home_menu_item -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMain)
                    FlowTag.HOME
                }
                R.id.markets_menu_item -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMain)
                    FlowTag.MARKETS
                }
                R.id.reports_menu_item -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersMain)
                    FlowTag.ORDERS
                }
                R.id.trades_menu_item -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.TradesMain)
                    FlowTag.EXCHANGE
                }
                else -> FlowTag.HOME
            }
            if (!Settings.isLogin() && (flowTag == FlowTag.ORDERS || flowTag == FlowTag.ACCOUNT)) {
                Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
            } else {
                Navigation.setActiveFlow(flowTag)
            }

            return@setOnNavigationItemSelectedListener true
        }
    }

    /**
     * Applies the stored language now. A later language change re-localizes everything and asks
     * Navigation to reattach the top fragments.
     */
    private fun setupLanguage() {
        LanguageHelper.attach(this)
        changeLanguage()
        LanguageHelper.onLanguageChanged = {
            changeLanguage()
            Navigation.reattachTopFragments()
        }
    }

    /**
     * Only Android 13 and later need the runtime notification permission, and it is asked for only
     * while notifications are off. The call runs from onCreate, as registerForActivityResult
     * requires registration before the activity is started. The result is not used.
     */
    private fun handlePushPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                }.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Both the application and activity contexts get the new locale. The menu is cleared and
     * re-inflated so item titles use the new strings. Inflation resets the dimmed styling, so it
     * is reapplied from the current login value, and a null value counts as logged out.
     */
    private fun changeLanguage() {
        LanguageHelper.changeContextLocale(applicationContext)
        LanguageHelper.changeContextLocale(this@MainActivity)
        Formatter.changedLanguage()

        findViewById<BottomNavigationView>(R.id.bottom_nav).menu.clear()
        findViewById<BottomNavigationView>(R.id.bottom_nav).inflateMenu(R.menu.bottom_menu_nav)

        val isLogined = RXCache.isLogined().value
        val isAvailable = isLogined?.value == true
        setCheckedMenuItem(R.id.reports_menu_item, isAvailable)
        setCheckedMenuItem(R.id.account_menu_item, isAvailable)
    }

    /**
     * The first launch stamps the time once, because 0 means never set. The session counter grows
     * on every onCreate, not on every return to the foreground.
     */
    private fun setupRateUs() {
        if (prefs.rateUsLastAppearanceTime == 0L) {
            prefs.rateUsLastAppearanceTime = System.currentTimeMillis()
        }
        prefs.sessionCountAfterLastRateUs = prefs.sessionCountAfterLastRateUs + 1
    }

    /**
     * A pending migration flag forces one logout and is then cleared, so later launches skip it.
     */
    private fun checkNewAuthApiMigration() {
        if (prefs.authMigration) {
            SharedActions.logout()
            prefs.authMigration = false
        }
    }

    /**
     * New root fragment instances are built on each call, and Navigation.initFlows receives them
     * in this order.
     */
    private fun createFlows() {
        val flows: List<BaseRootFragmentNavigation> = arrayListOf(
            HomeRootFragment(),
            MarketsRootFragment(),
            TradesRootFragment(),
            ReportsRootFragment(),
            AccountRootFragment(),
            LoginRootFragment()
        )
        Navigation.initFlows(flows)
    }

    /**
     * doOnAttach holds the work until Navigation is attached. The verification screen replaces the
     * current screen in the login flow.
     */
    private fun openPrivacyScreen(token: String) {
        Navigation.doOnAttach {
            Navigation.replaceMyself(RegistrationVerificationFragment.getInstance(token), FlowTag.LOGIN)
        }
    }

    private fun openResetPasswordScreen(token: String) {
        Navigation.doOnAttach {
            Navigation.goForward(RecoveryNewPasswordFragment.getInstance(token),
                FlowTag.LOGIN)
        }
    }

    /**
     * If the OTP creation screen is already current, it verifies the token in place. Otherwise a
     * new instance replaces the current screen.
     */
    private fun open2faConfirmedCreateScreen(token: String) {
        Navigation.doOnAttach {
            val currentFragment = Navigation.getCurrentFragment()
            if (currentFragment is OtpCreateRootFragment) {
                currentFragment.verifyCreation(token)
            } else {
                Navigation.replaceMyself(OtpCreateRootFragment.getInstanceForConfirmCreate(token))
            }
        }
    }

    private fun open2faConfirmedDeleteScreen(token: String) {
        Navigation.doOnAttach {
            Navigation.replaceMyself(TwoFaConfirmDeleteFragment.getInstance(token))
        }
    }

    companion object {

        private const val PROPORTION: Float = 0.91f
    }
}
