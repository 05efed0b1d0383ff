/*
 * Shows a clickable row that opens the authenticator app when it is installed and its store page
 * otherwise. A host must call setup with a PackageManager, which sets the action label to either
 * the open text or the install text. The click handler runs onClickListener first, then checks
 * appIsInstalled again to choose between openGA and openGooglePlay. When setup was given an otp,
 * openGA views that otp as a URI instead of launching the app.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import mob.exchange.tech.conn.R

class GoogleAuthenticationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var onClickListener: (() -> Unit)? = null
    private lateinit var openText: String
    private var otp: String? = null
    private var packageManager: PackageManager? = null

    init {
        inflate(context, R.layout.view_google_authentication, this)

        val attrsArray = context.obtainStyledAttributes(
            attrs, R.styleable.GoogleAuthenticationView, defStyleAttr, 0)
        try {
            // The first styleable attribute overrides the label; a missing value or a read failure
            // falls back to R.string.open.
            openText = attrsArray.getString(0) ?: context.getString(R.string.open)
        } catch (e: Exception) {
            openText = context.getString(R.string.open)
            e.printStackTrace()
        }
        attrsArray.recycle()

        setOnClickListener {
            onClickListener?.invoke()
            if (appIsInstalled) {
                openGA()
            } else {
                openGooglePlay()
            }
        }

        findViewById<TextView>(R.id.tvAction).text = openText
    }

    fun setup(packageManager: PackageManager, otp: String? = null) {
        this.packageManager = packageManager
        this.otp = otp

        if (appIsInstalled) {
            findViewById<TextView>(R.id.tvAction).text = openText
        } else {
            findViewById<TextView>(R.id.tvAction).text = context.getString(R.string.install)
        }
    }

    private fun openGA() {
        try {
            val intent = if (otp == null) {
                // This return leaves openGA without starting anything when the package has no
                // launch intent.
                packageManager?.getLaunchIntentForPackage(GOOGLE_AUTHENTICATION_PLAY_MARKET_AUTHORITY)
                    ?: return
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(otp))
            }
            context.startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            // No activity handles the intent, so the store page is shown instead.
            openGooglePlay()
        }
    }

    private fun openGooglePlay() {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GOOGLE_AUTHENTICATION_PLAY_MARKET_AUTHORITY")))
        }
        catch (e: ActivityNotFoundException) {
            // Used when no app handles the market scheme; a failure at this step is not caught.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$GOOGLE_AUTHENTICATION_PLAY_MARKET_AUTHORITY")))
        }
    }

    val appIsInstalled: Boolean
        get() = try {
            // getPackageInfo throws for an absent package, which gives false; while packageManager
            // is still null the safe call throws nothing and the getter gives true.
            packageManager?.getPackageInfo(GOOGLE_AUTHENTICATION_PLAY_MARKET_AUTHORITY, 0)
            true
        } catch (e: Exception) {
            false
        }

    companion object {
        private const val GOOGLE_AUTHENTICATION_PLAY_MARKET_AUTHORITY = "com.google.android.apps.authenticator2"
    }
}
