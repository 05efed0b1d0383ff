/*
 * Shows that withdrawals of one currency are blocked, naming the currency and giving a support
 * email that opens a mail app chooser when tapped. The currency id comes from the arguments and is
 * turned into its short name through the cache; an unknown id leaves the name empty. The message
 * text is built first, then a clickable span is placed over the email part, and the view is only
 * set visible after that.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.visible

class DisabledWithdrawFragment: BaseFragmentNavigation(R.layout.fragment_disabled_withdraw) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val currency = arguments?.getString("currency") ?: ""
        val currencyName = RXCache.getCurrency(currency)?.shortName ?: ""
        requireView().findViewById<TextView>(R.id.tvWithdrawCurrency).text = currencyName.uppercase()
        requireView().findViewById<View>(R.id.btnBack).setOnClickListener {
            Navigation.goBack()
        }
        val supportEmail = getString(R.string.support_email_generated)
        val text = getString(R.string.blocked_withdraw, currencyName.uppercase(), supportEmail)
        requireView().findViewById<TextView>(R.id.tvBlockWithdraw).apply {
            val spannable = SpannableString(text)
            // If the email is not found in the message, the span starts at 0, so the whole text is
            // clickable; the span always runs to the end, so any text after the email is clickable
            // too.
            val startIndex = text.indexOf(supportEmail).takeIf { it != -1 } ?: 0
            val endIndex = text.length

            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // ACTION_SENDTO with a mailto URI offers only apps that can send email to that
                    // address.
                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:$supportEmail")
                    }
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_support)))
                }

                // Draws the link in the primary color without the default underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = requireContext().color(R.color.primary)
                }
            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            this.text = spannable
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireView().findViewById<TextView>(R.id.tvBlockWithdraw).visible()
        super.onViewCreated(view, savedInstanceState)
    }
}
