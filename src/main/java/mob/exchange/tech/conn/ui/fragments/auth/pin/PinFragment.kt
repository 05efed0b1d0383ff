/*
 * Drives a four-digit PIN screen that unlocks the app, creates or changes a PIN, or turns PIN
 * entry off, chosen once in checkPinStatus from the fragment arguments and the stored PIN. Digit
 * taps grow pin and fill dots in pinLayout. At four digits they go to checkPin for the verifying
 * states or to confirm for the SETUP then CONFIRM creation pair, and success ends in goToHome,
 * sometimes through a delayed runnable or the deferred navigateToHome flag. Three wrong entries
 * store a timestamp and bind the nested Timer service, whose broadcasts, received only while
 * resumed, replace the dots with a countdown until TIMER_FINISHED restores them. Fingerprint
 * unlock and a logout dialog backed by PinViewModel sit beside the keypad.
 */
package mob.exchange.tech.conn.ui.fragments.auth.pin

import android.app.AlertDialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.getViewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.dialogs.LogoutDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.HardwareUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

class PinFragment : BaseFragmentNavigation() {

    /**
     * Resolved against the parent fragment, so the view model is shared with it and not tied to
     * this fragment's own scope.
     */
    private val viewModel: PinViewModel by lazy { requireParentFragment().getViewModel<PinViewModel>() }

    lateinit var keyboard: ConstraintLayout
    lateinit var pinLayout: LinearLayout
    lateinit var pinText: TextView
    var pinDialog: PinDialog? = null

    /**
     * Set only by checkPinStatus for the CHANGE mode; it decides whether back is allowed and
     * whether a new PIN gets a snackbar or a dialog.
     */
    private var changeingPin = false
    /**
     * Set when navigation is not attached at the moment the next screen is wanted; onResume
     * consumes it and goes home instead of rebuilding the screen.
     */
    private var navigateToHome = false

    var state = States.UNKNOWN

    private var tapEnabled = AtomicBoolean(true)

    /**
     * Digits typed so far, at most four; every path that finishes or rejects an entry clears it.
     */
    var pin = ""
    /**
     * Grows by two characters per digit (digit plus "0"), so undo and the overflow branch drop
     * two: entering 1 then 2 gives "1020".
     */
    var pinTmp = ""
    var unconfirmedPin = ""
    /**
     * Wrong attempts since the last lockout; the third one triggers limitOver and resets this to
     * 0.
     */
    var tries = 0

    /**
     * Filled in by timerConnection once the service binds; the logout flow uses it to stop the
     * countdown early.
     */
    private var timer: Timer? = null
    /**
     * Created on first use and reused, so onTimerTick can tell by identity whether it is already
     * the only child of pinLayout.
     */
    val triesOverText: TextView by lazy {
        TextView(context).apply {
            text = getString(R.string.pin_tries_over, Settings.secondsLeft())
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            textSize = 12f
        }
    }

    private var logoutDialog: AlertDialog? = null
    val timerReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Falls back to the stored seconds left, then to 0, when the intent or its extra
                // is missing.
                onTimerTick(intent?.getIntExtra(Utils.SECONDS, Settings.secondsLeft() ?: 0) ?: Settings.secondsLeft()
                ?: 0)
            }
        }
    }

    val timerFinished: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                onTimerFinished()
            }
        }
    }

    var handler = Handler()
    private val SPACE_WIDTH = 16
    /**
     * Posted two seconds after a new PIN is saved; canGoBack and goNextScreen remove it so it
     * never runs twice.
     */
    val runnable = Runnable {
        if (pinDialog?.isShowing() == true) {
            pinDialog?.dialog?.dismiss()
        }
        goNextScreen()
    }

    val timerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast holds because this connection is only bound to the nested Timer service,
            // whose binder is a TimerBinder.
            timer = (service as Timer.TimerBinder).getTimer()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_pin,
            container,
            false
        )

        // The state must be known before the setup calls below, since the back button and label
        // depend on it.
        state = checkPinStatus(arguments)

        pinText = view.findViewById(R.id.pin_tw)
        keyboard = view.findViewById(R.id.keyboard_layout)
        pinLayout = view.findViewById(R.id.pin_dots)

        setupKeyboard(keyboard)
        setupPinLayout(pinLayout)
        setupBackButton(view.findViewById(R.id.pin_back))
        setupPinDialog()

        // Runs after setupKeyboard, so it replaces any listener that setupKeyboardBtn put on this
        // same button: tapping it starts fingerprint auth rather than confirm.
        view.findViewById<ImageButton>(R.id.pin_confirm).setOnClickListener {
            prepareFingerprintAuth()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


            // The logout link only makes sense for a logged-in session, so it is hidden and made
            // unclickable otherwise.
            if(!Settings.logined()){
                requireView().findViewById<TextView>(R.id.log_out_tv_pin).gone()
                requireView().findViewById<TextView>(R.id.log_out_tv_pin).isClickable = false
            }
            requireView().findViewById<TextView>(R.id.log_out_tv_pin).setOnClickListener {
                onLogoutClicked()
            }


        view.findViewById<ImageButton>(R.id.pin_confirm).apply {
            // The when covers every state, so adding a value to States forces a decision about
            // this icon.
            setImageDrawable(ContextCompat.getDrawable(this@PinFragment.context!!, when (state) {
                States.CHANGE, States.SETUP, States.CONFIRM, States.UNKNOWN -> R.drawable.empty_background
                States.COMMON, States.DISABLE -> R.drawable.ic_fingerprint_black_24dp
            }))
            // Shown only when the device can use a fingerprint and the user turned touch ID on;
            // otherwise the button is gone.
            visibility = if (HardwareUtils.canUseFingerprint(requireContext()) && Settings.touchIdEnabled()) View.VISIBLE else View.GONE
        }

        // Bound to the view lifecycle so a recreated view does not stack observers.
        viewModel.onLogout.observe(viewLifecycleOwner, logoutObserver)
    }

    fun onNumberClick(v: View) {
        // Ignores taps while onPinChanged is swapping a dot.
        if (!tapEnabled.get()) return

        // During a lockout pinLayout holds triesOverText instead of dot layouts, so taps only
        // shake the row.
        if (pinLayout.getChildAt(0) !is ConstraintLayout) {
            animate(pinLayout, R.anim.shake_animation)
            return
        }

        val clicked = (v as FrameLayout).getChildAt(0) as Button
        val text = clicked.text
        pin += text
        pinTmp += "$text" + "0"

        when {
            // The fourth digit fills its dot and is submitted at once, with no tap on a confirm
            // button needed.
            pin.length == 4 -> {
                onPinChanged()

                when (state) {
                    States.COMMON, States.DISABLE, States.CHANGE -> checkPin()
                    States.SETUP, States.CONFIRM -> confirm()
                    else -> {
                    }
                }
            }
            // Defensive branch: the extra digit is removed again and the row shakes with a click
            // vibration.
            pin.length > 4 -> {
                animate(pinLayout, R.anim.shake_animation)
                vibrate(true)
                pin = pin.dropLast(1)
                pinTmp = pinTmp.dropLast(2)
                animate(keyboard.findViewById<View>(R.id.pin_confirm), R.anim.confirm_pin_animation)
            }
            else -> {
                vibrate(true)
                onPinChanged()
            }
        }
    }

    fun onPinChanged() {
        tapEnabled.set(false)
        // Replaces the empty dot at the index of the newest digit with a filled one; with pin
        // "123" that is index 2.
        pinLayout.removeViewAt(pin.length - 1)
        pinLayout.addView(circle(true), pin.length - 1)
        tapEnabled.set(true)
    }

    fun setupPinDialog() {
        // The dialog gets goNextScreen as its callback, so closing it leads to the same navigation
        // as the timed runnable.
        pinDialog = PinDialog(this::goNextScreen)
    }

    override fun onResume() {
        super.onResume()
        if (navigateToHome) {
            // Skips receiver registration and the timer check, since the screen is being left.
            goToHome()
            return
        }
        pinText.text = providePinlLabel()
        prepareFingerprintAuth()
        val timerFilter = IntentFilter(Utils.BROADCAST)
        val timerFinishedFilter = IntentFilter(Utils.TIMER_FINISHED)
        // Registered here and unregistered in onPause, so countdown broadcasts only reach the
        // fragment while it is resumed.
        activity?.registerReceiver(timerReceiver, timerFilter)
        activity?.registerReceiver(timerFinished, timerFinishedFilter)

        // A non-zero stored time means a lockout may still be running; binding makes the service
        // work out the seconds left.
        val incorrectPinTime = Settings.getIncorrectPinTime() ?: 0L
        if (incorrectPinTime != 0L) {
            activity?.bindService(Intent(context, Timer::class.java), timerConnection, Context.BIND_AUTO_CREATE)
            try {
                triesOverText.text = getString(R.string.pin_tries_over, incorrectPinTime)
            } catch (e: Exception) {
                ErrorWrapper.onError(e)
            }
        } else {
            // No lockout pending: this clears any leftover timer state and redraws four empty
            // dots.
            onTimerFinished()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that is not registered throws, so failures are reported and not
        // rethrown.
        try {
            activity?.unregisterReceiver(timerReceiver)
            activity?.unregisterReceiver(timerFinished)
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }

    override fun canGoBack(): Boolean {
        // In change mode back is allowed, and the pending auto-navigation is cancelled first so it
        // does not fire afterwards.
        return if (changeingPin) {
            handler.removeCallbacks(runnable)
            true
        } else {
            // On the unlock screen back never pops; it asks to leave the app.
            Navigation.exitWithConfirmation()
            false
        }
    }

    fun providePinlLabel() = resources.getString(when (state) {
        States.COMMON, States.DISABLE, States.UNKNOWN -> R.string.pin_common
        States.SETUP -> R.string.pin_request
        States.CONFIRM -> R.string.pin_repeat
        States.CHANGE -> R.string.pin_old
    })

    fun checkPinStatus(args: Bundle?) = when {
        // Checks run in order: a change request wins, then an explicit PIN_ENABLED of false (a
        // missing key counts as true), then no stored PIN, then a non-empty one; an empty stored
        // PIN falls through to UNKNOWN.
        args != null && args.getBoolean(TAG.PIN_REQUEST.tag) -> {
            changeingPin = true
            States.CHANGE
        }

        args != null && !args.getBoolean(TAG.PIN_ENABLED.tag, true) -> States.DISABLE
        Settings.getPin() == null -> States.SETUP
        Settings.getPin()?.length ?: 0 > 0 -> States.COMMON
        else -> States.UNKNOWN
    }

    fun setupKeyboard(v: ConstraintLayout) {
        for (i in 0 until v.childCount) {
            val btn = v.getChildAt(i)
            setupKeyboardBtn(btn)
        }
    }

    fun setupPinLayout(v: LinearLayout) {
        (0..3).forEach { _ ->
            v.addView(circle(false))
        }
    }

    /**
     * Only CHANGE shows a working back button; every other state hides it and gives it a no-op
     * listener.
     */
    fun setupBackButton(btn: TextView) {
        when (state) {
            States.COMMON, States.SETUP, States.CONFIRM, States.UNKNOWN, States.DISABLE -> {
                btn.invisible()
                btn.setOnClickListener { }
            }
            States.CHANGE -> {
                btn.visible()
                btn.setOnClickListener {
                    Navigation.goBack()
                }
            }
        }
    }

    fun setupKeyboardBtn(btn: View) {
        btn.setOnClickListener {
            // Digit keys are FrameLayouts wrapping a Button; onNumberClick reads the digit from
            // that child.
            if (it is FrameLayout) onNumberClick(it)
            if (it is ImageButton) {
                if (it.id == R.id.pin_undo) undo()
                else if (it.id == R.id.pin_confirm) confirm()
            }
        }
    }

    fun undo() {
        // Nothing to remove, so there is no vibration or layout change.
        if (pin.isEmpty()) return

        vibrate(true)
        // Turns the last filled dot back into an empty one before the digit is dropped, while
        // pin.length still points at it.
        pinLayout.removeViewAt(pin.length - 1)
        pinLayout.addView(circle(false), pin.length - 1)
        pin = pin.dropLast(1)
        pinTmp = pinTmp.dropLast(2)
    }

    fun confirm() {
        // Used both by the confirm key and by onNumberClick at four digits; shorter entries are
        // ignored.
        if (pin.length < 4) return

        when (state) {
            States.SETUP -> {
                // The first entry is only remembered; shake(false) then clears the dots without
                // animation so the user can type it again.
                unconfirmedPin = pin
                state = States.CONFIRM
                pinText.text = providePinlLabel()
                shake(false)
            }
            States.CONFIRM -> {
                // A matching repeat turns all four dots positive and saves the PIN; a mismatch
                // discards the first entry and restarts at SETUP.
                if (pin == unconfirmedPin) {
                    pinLayout.removeAllViews()
                    repeat(4) {
                        pinLayout.addView(positiveCircle())
                    }
                    onPinCreated(pin)
                } else {
                    unconfirmedPin = ""
                    state = States.SETUP
                    shake()

                    pinText.text = providePinlLabel()
                }
            }
            States.UNKNOWN -> {
                shake()
            }
            else -> {
            }
        }
    }

    /**
     * Serves COMMON, DISABLE and CHANGE; what a correct PIN does depends on the state.
     */
    fun checkPin() {
        AnalyticsManager.sendEvent(Event.PinPasswordUsed)
        if (Settings.checkPin(pin)) {
            when (state) {
                States.DISABLE -> {
                    Settings.setPinEnabled(false)
                    goToHome()
                }
                States.CHANGE -> {
                    // The old PIN was verified, so the flow moves to SETUP and the next four
                    // digits go through confirm.
                    state = States.SETUP
                    pinText.text = providePinlLabel()
                    shake(true)
                }
                else -> {
                    pinLayout.removeAllViews()
                    repeat(4) {
                        pinLayout.addView(positiveCircle())
                    }
                    goToHome()
                }
            }
        } else {
            // A wrong PIN counts towards the three-attempt lockout.
            incorrectPin()
        }
    }

    fun onPinCreated(pin: String) {
        // Blocks a second confirm while the success feedback is shown.
        keyboard.findViewById<ImageButton>(R.id.pin_confirm).isClickable = false
        Settings.setPin(pin)
        if (changeingPin) {
            // Without a view there is nowhere to show the snackbar, so the method returns before
            // the delayed navigation is posted.
            view?: return
            SharedActions.showCustomSnackbar(view!!, getString(R.string.PIN_changed), requireActivity(), scope = lifecycleScope)
        } else {
            pinDialog?.getDialog(context!!, false)
            pinDialog?.show()
        }
        // Two seconds after the PIN is saved the runnable closes the dialog if it is showing and
        // navigates on.
        handler.postDelayed(runnable, 2000)
    }

    private fun goNextScreen() {
        handler.removeCallbacks(runnable)
        pinDialog?.hide()
        // If navigation is not attached, going home waits for the next onResume through
        // navigateToHome.
        if (Navigation.isAttached) {
            goToHome()
        } else {
            navigateToHome = true
        }
    }

    /**
     * Inflated without a parent so it can be inserted at a chosen index in pinLayout; the cast
     * depends on each dot layout having a ConstraintLayout root.
     */
    private fun circle(filled: Boolean) = layoutInflater.inflate(
        if (filled) R.layout.pin_active else R.layout.pin_stroke,
        null, false
    ) as ConstraintLayout

    private fun positiveCircle() = layoutInflater.inflate(
        R.layout.pin_positive,
        null, false
    ) as ConstraintLayout

    private fun negativeCircle() = layoutInflater.inflate(
        R.layout.pin_negative,
        null, false
    ) as ConstraintLayout

    /**
     * Resets the entry on a short coroutine delay. With wrong it first shows four negative dots
     * and keeps the keyboard unclickable for 600 ms, then always restores four empty dots and
     * re-enables the keys. Runs in lifecycleScope, so it is cancelled if the fragment is destroyed
     * mid-delay.
     */
    @JvmOverloads
    fun shake(anim: Boolean = true, wrong: Boolean = false) {
        lifecycleScope.launch {
            delay(60)

            if (wrong) {
                pinLayout.removeAllViews()
                repeat(4) {
                    pinLayout.addView(negativeCircle(), it)
                }
            }

            if (anim) animate(pinLayout, R.anim.shake_animation)
            vibrate(false)
            pin = ""
            pinTmp = ""

            if (wrong) {
                disableKeyboard()

                delay(600)
            }
            pinLayout.removeAllViews()
            setupPinLayout(pinLayout)

            enableKeyboard()
        }
    }

    fun disableKeyboard() {
        for (i in 0 until keyboard.childCount) {
            keyboard.getChildAt(i).isClickable = false
        }
    }

    private fun prepareFingerprintAuth() {
        // Prompts only on the unlock screen, with touch ID enabled in settings and usable on the
        // device; the other states need a typed PIN.
        if (state != States.COMMON || !Settings.touchIdEnabled() || !HardwareUtils.canUseFingerprint(requireContext())) return

        val executor = ContextCompat.getMainExecutor(requireContext())
        // Only success is handled; errors or cancel leave the user on the keypad.
        BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                AnalyticsManager.sendEvent(Event.PinTouchIdUsed)
                goToHome()
            }
        }).apply {
            authenticate(BiometricPrompt.PromptInfo.Builder()
                .setTitle(requireContext().getString(R.string.biometrics_title))
                .setSubtitle(requireContext().getString(R.string.biometrics_subtitle))
                .setNegativeButtonText(requireContext().getString(R.string.biometrics_use_pin))
                .setConfirmationRequired(false)
                .build()
            )

        }
    }

    private fun goToHome() {
        // Cleared first so a later onResume does not navigate a second time.
        navigateToHome = false
        Navigation.replaceCurrentFlow(FlowTag.HOME)
    }

    fun enableKeyboard() {
        for (i in 0 until keyboard.childCount) {
            keyboard.getChildAt(i).isClickable = true
        }
    }

    /**
     * Devices below API 26 lack VibrationEffect and use the older duration overload.
     */
    fun vibrate(duration: Long) {
        val v = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(duration)
        }
    }

    fun vibrate(click: Boolean) {
        // 50 ms for a key click, 300 ms for a rejection.
        if (click) vibrate(50) else vibrate(300)
    }

    fun animate(view: View, anim: Int) {
        view.startAnimation(AnimationUtils.loadAnimation(view.context, anim))
    }

    fun incorrectPin() {
        pin = ""
        pinTmp = ""
        tries += 1

        // On the third wrong attempt the lockout starts instead of the red-dot shake.
        if (tries >= 3) {
            limitOver()
            tries = 0
        } else {
            shake(true, true)
        }
    }

    private fun limitOver() {
        // The timestamp lets the service work out the time left when it is bound again later,
        // including from onResume.
        Settings.saveIncorrectPinTime(System.currentTimeMillis())
        activity?.bindService(Intent(context, Timer::class.java), timerConnection, Context.BIND_AUTO_CREATE)
    }

    fun onTimerTick(seconds: Int) {
        // The dots are swapped for the message only once; later ticks just update its text.
        if (pinLayout.getChildAt(0) != triesOverText) {
            pinLayout.removeAllViews()
            pinLayout.addView(triesOverText)
        }
        activity?.runOnUiThread { triesOverText.text = getString(R.string.pin_tries_over, seconds) }
    }

    fun onTimerFinished() {
        try {
            // Unbinding when not bound throws, which is expected when this runs from onResume with
            // no lockout.
            activity?.unbindService(timerConnection)
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
        Settings.resetStartTimerSeconds()
        pinLayout.removeAllViews()
        setupPinLayout(pinLayout)
    }
    private fun onLogoutClicked() {
        // Prevents a second dialog while one is already showing.
        if (logoutDialog != null && logoutDialog!!.isShowing()) {
            return
        }
        AnalyticsManager.sendEvent(Event.SettingsMainLogout)
        logoutDialog = LogoutDialog(requireActivity()) {
            // Turning isActive off stops tick broadcasts before finishTimer ends the service.
            timer?.isActive = false
            timer?.finishTimer()
            try {
                activity?.unbindService(timerConnection)
            } catch (e: Exception) {
                ErrorWrapper.onError(e)
            }
            onTimerFinished()
            Settings.resetStartTimerSeconds()
            // The outcome arrives later through logoutObserver.
            viewModel.logout()
        }
            .getCustomDialog()
        if(logoutDialog!=null){
            logoutDialog!!.show()
        }

    }

    private val logoutObserver = Observer<Boolean> {
        logout(it)
    }

    private fun logout(success: Boolean){
        // Logs out locally when the request succeeded or the network is reported connected; a null
        // connection state counts as not connected.
        if (success || NetworkBroadcast.isConnected() == true) {
            AnalyticsManager.sendEvent(Event.AccountSettingsLogOutClicked)
            SharedActions.logout()
        }
        // Dismissed in either case, so a failed offline logout still closes the dialog.
        logoutDialog?.dismiss()
    }

    enum class States {
        COMMON,
        SETUP,
        CONFIRM,
        DISABLE,
        UNKNOWN,
        CHANGE
    }

    class Timer : Service() {
        /**
         * While false, countdown ticks no longer update settings or broadcast.
         */
        var isActive = true
        val binder = TimerBinder()

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // Asks the system to restart the service if it is killed while started.
            return START_STICKY
        }

        override fun onBind(intent: Intent?): IBinder? {


                var nowTime = System.currentTimeMillis()
                // Seconds since the lockout began; without a stored time it counts from now.
                // Stored 45 000 ms ago gives 45 elapsed and 15 left; 70 s ago gives -10, so the
                // timer finishes at once.
                var secondsSinceStartTimer = (nowTime - (Settings.getIncorrectPinTime() ?: nowTime)) / 1000
                var secondsLeft = 60 - secondsSinceStartTimer


            if (secondsLeft > 0) {
                startTimer(secondsLeft)
            } else {
                finishTimer()
            }

            return binder
        }

        private fun startTimer(secondsLeft: Long) {
            // Ticks each second; onTick gets the remaining milliseconds, sent as whole seconds.
            object : CountDownTimer(secondsLeft * 1000, 1000) {
                override fun onFinish() {
                    finishTimer()
                }

                override fun onTick(millisUntilFinished: Long) {
                    if (isActive) {
                        onTimerTick((millisUntilFinished / 1000).toInt())
                    }
                }
            }.start()
        }

        private fun onTimerTick(seconds: Int) {
            // The stored countdown is only updated when a value already exists.
            if (Settings.secondsLeft() != null) {
                Settings.setSecondsLeft(seconds)
            }

            sendBroadcast(Intent(Utils.BROADCAST).apply {
                putExtra(Utils.SECONDS, seconds)
            })
        }

        /**
         * Clears the stored lockout state, tells the fragment to restore the dots, then stops the
         * service.
         */
        fun finishTimer() {
            Settings.resetStartTimerSeconds()
            Settings.resetSecondsLeft()
            sendBroadcast(Intent(Utils.TIMER_FINISHED))
            stopSelf()
        }

        inner class TimerBinder : Binder() {
            /**
             * Hands the bound client the service instance itself so it can stop the countdown.
             */
            fun getTimer(): Timer = this@Timer
        }
    }
}
