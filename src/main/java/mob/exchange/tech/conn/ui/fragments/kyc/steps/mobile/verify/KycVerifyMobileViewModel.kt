/*
 * Drives the phone-code verification screen by publishing verify and resend states through
 * LiveData. Network requests run one at a time in currentJob, and the resend countdown runs
 * separately in countDownJob. Because verifyCode and resendCode share currentJob, starting one
 * cancels the other. Construction starts a countdown, so resending stays blocked until seconds
 * reaches 0. setPhone must be called before resendCode, because the resend request sends the
 * stored code and phone.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.data.network.rest.dto.kyc.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseViewModel

/**
 * Countdown length in seconds, used on construction and after each successful resend.
 */
private const val RESEND_PERIOD = 60

class KycVerifyMobileViewModel(
    private val mobileInteractor: IKycMobileInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val verifyCodeState = MutableLiveData<VerifyMobileCodeState>()
    val verifyState: LiveData<VerifyMobileCodeState>
        get() {
            return verifyCodeState
        }

    private val resendCodeState = MutableLiveData<ResendMobileCodeState>()
    private var currentJob: Job? = null
    private var countDownJob: Job? = null

    private var mobileCode = ""
    private var mobilePhone = ""

    init {
        startCountDownTimer(RESEND_PERIOD)
    }

    fun getResendCodeState(): LiveData<ResendMobileCodeState> = resendCodeState

    fun setPhone(mobileCode: String, mobilePhone: String) {
        this.mobileCode = mobileCode
        this.mobilePhone = mobilePhone
    }

    fun verifyCode(code: String) {
        currentJob?.cancel()
        // Verifying cancels a pending resend, so the resend state is reset to an idle state with
        // zero seconds, which lets resendCode run again later.
        if (resendCodeState.value?.inProgress == true) {
            resendCodeState.value = ResendMobileCodeState(seconds = 0)
        }
        // The code is kept in the state so repeatRequest can send it again.
        verifyCodeState.value = VerifyMobileCodeState(code, inProgress = true)
        currentJob = viewModelScope.launch {
            val result = mobileInteractor.verifyCode(code)
            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }

            val verified = result.value == KycVerifyMobileResult.OK
            val incorrectCode = result.value == KycVerifyMobileResult.INCORRECT_CODE
            // Any result other than OK or INCORRECT_CODE, including a null value, counts as a
            // general error.
            val isError = !verified && !incorrectCode
            result.logIfError()

            verifyCodeState.value = VerifyMobileCodeState(
                isError = isError,
                codeIsIncorrect = incorrectCode,
                success = verified
            )
        }
    }

    fun resendCode() {
        // Resending is allowed only when no verification is running and the countdown shows
        // exactly 0; a null state also blocks it.
        if (verifyCodeState.value?.inProgress == true) {
            return
        }

        if (resendCodeState.value?.seconds != 0) {
            return
        }

        resendCodeState.value = ResendMobileCodeState(inProgress = true)
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = mobileInteractor.resendCode(mobileCode, mobilePhone)
            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }

            if (result.error != null) {
                // The error state has seconds = 0, so the user can retry at once without waiting
                // for a new countdown.
                resendCodeState.value = ResendMobileCodeState(isError = true)
                return@launch
            }

            result.logIfError()
            startCountDownTimer(RESEND_PERIOD)
        }
    }

    fun cancelVerifying() {
        // cancelWork also stops the countdown, so it is restarted from the last published value:
        // with 42 seconds left, it resumes from 42.
        cancelWork()

        val seconds = resendCodeState.value?.seconds ?: 0
        if (seconds == 0) {
            resendCodeState.value = ResendMobileCodeState()
        } else {
            startCountDownTimer(seconds)
        }
        verifyCodeState.value = VerifyMobileCodeState()
    }

    override fun repeatRequest() {
        // Re-runs whichever request was in progress, checking verification first.
        if (verifyCodeState.value?.inProgress == true) {
            verifyCodeState.value?.code?.let {
                verifyCode(it)
            }

        } else if (resendCodeState.value?.inProgress == true) {
            resendCode()
        }
    }

    fun cancelWork() {
        refreshJob?.cancel()
        currentJob?.cancel()
        countDownJob?.cancel()
    }

    private fun startCountDownTimer(seconds: Int) {
        resendCodeState.value = ResendMobileCodeState(seconds = seconds)
        countDownJob?.cancel()
        // For example, seconds = 60 gives startTime = 59, so the loop publishes 59 down to 0, and
        // 0 arrives 60 seconds after the start.
        val startTime = (resendCodeState.value?.seconds ?: 0) - 1
        // Publishes the remaining seconds once per second until zero
        countDownJob = viewModelScope.launch {
            for (i in startTime downTo 0) {
                delay(1000)
                // The same state object is changed in place and then assigned again, so observers
                // get notified.
                resendCodeState.value = resendCodeState.value?.apply {
                    this.seconds = i
                }
            }
        }
    }
}
