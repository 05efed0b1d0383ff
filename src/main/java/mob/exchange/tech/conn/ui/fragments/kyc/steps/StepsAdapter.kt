/*
 * Supplies the four KYC step fragments to the view pager, created once in KycStep order, and keeps
 * the array pointing at the instances actually shown. Every step but mobile gets the edit-mode
 * flag in its arguments.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.kyc.steps.address.KycAddressStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycIdentityStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.person.KycPersonStepFragment

/**
 * Only the visible page is resumed; the other pages stay at most started.
 */
class StepsAdapter(fm: FragmentManager, private val editMode: Boolean) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Index order must match KycStep ordinals, since the root fragment indexes this array by pager
     * position.
     */
    val fragments = arrayOf<BaseFragmentNavigation>(KycMobileStepFragment(),
            getFragmentWithEditMode(KycPersonStepFragment()),
            getFragmentWithEditMode(KycAddressStepFragment()),
            getFragmentWithEditMode(KycIdentityStepFragment()))

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]

    // Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as BaseFragmentNavigation }

    private fun <T> getFragmentWithEditMode(fragment: KycStepFragment<T>): KycStepFragment<T> =
            fragment.apply {
                arguments = Bundle().apply {
                    putBoolean(KycStepFragment.EDIT_MODE_KEY, editMode)
                }
            }
}
