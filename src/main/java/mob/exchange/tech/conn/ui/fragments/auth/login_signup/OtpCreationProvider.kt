package mob.exchange.tech.conn.ui.fragments.auth.login_signup

/**
 * A login/sign-up page that finishes its work with the access token the OTP creation flow gives.
 */
interface OtpCreationProvider {
    /**
     * Called by LoginRegFragment when the OTP flow ends with RESULT_OK.
     */
    fun setOtpAccessToken(accessToken: String)
}
