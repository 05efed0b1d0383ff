/*
 * Builds a two-page pager tied to a tab strip, with login at index 0 and sign-up at index 1, and
 * sends the OTP creation result back to one of those pages. openOtpCreation records which page was
 * showing, then pushes the OTP flow with this fragment as its target. onActivityResult later looks
 * for that page among the child fragments that implement OtpCreationProvider. The token reaches
 * the right page only if openOtpCreation ran first, because otpRequester is set nowhere else.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration.RegistrationFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment

/**
 * Login and sign-up tabs. A page that needs a first OTP calls openOtpCreation; the access token the
 * OTP flow returns goes back to the page that asked for it.
 */
class LoginRegFragment : BaseFragmentNavigation(R.layout.fragment_login_reg) {

    /**
     * Pager index of the page that asked for the OTP: 0 selects the login page, and any other
     * value selects the first provider that is not a LoginFragment.
     */
    private var otpRequester = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pager = view.findViewById<ViewPager>(R.id.vpLoginReg)!!
        val titles = listOf(getString(R.string.login_tab_title), getString(R.string.sign_up_tab_title))
        // The pages are created through childFragmentManager, which is why onActivityResult can
        // find them in its fragments list.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getItem(position: Int): Fragment = if (position == 0) LoginFragment() else RegistrationFragment()
            override fun getPageTitle(position: Int) = titles[position]
        }
        view.findViewById<TabLayout>(R.id.tabLoginReg)!!.setupWithViewPager(pager)
    }

    fun openOtpCreation() {
        // If the view is already gone, this falls back to 0, and the token then goes to the login
        // page.
        otpRequester = view?.findViewById<ViewPager>(R.id.vpLoginReg)?.currentItem ?: 0
        Navigation.goForward(OtpCreateRootFragment.getInstanceForFirstCreate().apply {
            // The target fragment and request code send the OTP flow's result to this fragment's
            // onActivityResult.
            setTargetFragment(this@LoginRegFragment, OTP_CREATION_REQUEST_CODE)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != OTP_CREATION_REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val token = data?.getStringExtra(OtpCreateRootFragment.ACCESS_TOKEN_KEY) ?: return
        // For example, with otpRequester 1 the test asks for a provider that is not a
        // LoginFragment. If no matching page is attached, page is null and the token is dropped.
        val page = childFragmentManager.fragments.filterIsInstance<OtpCreationProvider>()
            .firstOrNull { (it is LoginFragment) == (otpRequester == 0) }
        page?.setOtpAccessToken(token)
    }

    companion object {
        private const val OTP_CREATION_REQUEST_CODE = 1235
    }
}
