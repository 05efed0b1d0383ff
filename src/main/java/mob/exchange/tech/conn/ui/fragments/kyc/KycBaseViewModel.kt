/*
 * Runs the KYC session refresh shared by KYC screens. When a subclass result has an expired token,
 * resultIsCanceledOrExpired posts state true, and the fragment asks for a code. checkOtpCode then
 * sends that code to the interactor. On success it posts false and calls repeatRequest so the
 * subclass retries. A rejected code keeps state true with an error, and a 420 or 421 response logs
 * out.
 */
package mob.exchange.tech.conn.ui.fragments.kyc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import mob.exchange.tech.conn.domain.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.domain.models.kyc.KycBaseResult
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions

import retrofit2.HttpException

abstract class KycBaseViewModel(private val kycInteractor: KycSessionInteractor) : ViewModel() {

    /**
     * Each new code cancels the previous attempt, so only one refresh runs at a time.
     */
    protected var refreshJob: Job? = null

    var isRefreshState = false
        protected set
    protected var refreshState = MutableLiveData<KycUiState<Boolean>>()
    val liveRefreshState: LiveData<KycUiState<Boolean>>
        get() = refreshState

    abstract fun repeatRequest()

    fun checkOtpCode(otp: String) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            isRefreshState = true
            refreshState.postValue(KycUiState(state = true, inProgress = true))
            val result = kycInteractor.refreshKycSession(otp)
            when {
                // A cancelled result posts nothing more, leaving the in-progress state as the last
                // value.
                result.isCancel -> return@launch
                isSessionError(result.error?.throwable) -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.KycSessionIsExpired)
                    SharedActions.logout()
                }

                else -> {
                    result.logIfError()
                    if (result.value == true) {
                        isRefreshState = false
                        refreshState.postValue(KycUiState(state = false))
                        // The subclass must re-issue whatever request failed with the expired
                        // token.
                        repeatRequest()
                    } else {
                        isRefreshState = true
                        refreshState.postValue(KycUiState(state = true, isError = true))
                    }
                }
            }
        }
    }

    fun cancelRefreshing() {
        refreshJob?.cancel()
    }

    private fun isSessionError(error: Throwable?): Boolean {
        if (error is HttpException) {
            // Either status code ends the session instead of allowing another code.
            if (error.code() == 421 ||
                error.code() == 420
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true in both cases so the caller stops handling the result. Only expiry also posts
     * state true without progress, which makes the fragment show the code popup.
     */
    protected open fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        return when {
            result.isCancel -> true
            result.tokenIsExpired -> {
                isRefreshState = true
                refreshState.postValue(KycUiState(state = true))
                true
            }

            else -> false
        }
    }
}
