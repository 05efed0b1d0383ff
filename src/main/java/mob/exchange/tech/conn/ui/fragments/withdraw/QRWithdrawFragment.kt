/*
 * Scans one QR code with the back camera, turns the decoded text into a withdrawal address and
 * optional payment id, passes them to WithdrawFragment through its static setters and then
 * navigates back. newInstance puts the currency name and code into the arguments, and
 * onViewCreated reads them, sets up the scanner and attaches the decode and error callbacks. The
 * decode callback runs its parsing on the UI thread. Each scan either stores a result and leaves,
 * or shows a dialog that restarts the preview. onResume starts the preview and clears the stored
 * address, and onPause releases the camera.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton

import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.zxing.BarcodeFormat

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation

class QRWithdrawFragment : BaseFragmentNavigation() {

    companion object {
        fun newInstance(
            currencyName: String,
            currencyCode: String
        ) = QRWithdrawFragment().apply {
            arguments = Bundle().apply {
                putString(CURRENCY_NAME_KEY, currencyName)
                putString(CURRENCY_CODE_KEY, currencyCode)
            }
        }
    }

    /**
     * Created in onViewCreated; onResume, onPause and the dialog callbacks use it, so they rely on
     * the view having been created first.
     */
    private lateinit var codeScanner: CodeScanner
    private lateinit var currencyName: String
    private lateinit var currencyCode: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_qr_withdraw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageButton>(R.id.qr_back).setOnClickListener {
            doBack()
        }
        requireView().findViewById<TextView>(R.id.qr_scan_title).text = getString(R.string.addres_from_qr)
        // Missing arguments become empty strings rather than failing.
        currencyName = arguments?.getString(CURRENCY_NAME_KEY) ?: ""
        currencyCode = arguments?.getString(CURRENCY_CODE_KEY) ?: ""
        codeScanner = CodeScanner(requireContext(), requireView().findViewById(R.id.scanner_view))
        codeScanner.apply {
            camera = CodeScanner.CAMERA_BACK
            formats = arrayListOf(BarcodeFormat.QR_CODE)
            autoFocusMode = AutoFocusMode.SAFE
            // Single mode stops after one decode, which is why the preview is restarted on retry,
            // on cancel, on a tap and on resume.
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
        }
        // Accepts either a bare address or "<currency>:<address>?<param>=<paymentId>"
        codeScanner.decodeCallback = DecodeCallback {
            activity?.runOnUiThread {
                // For "btc:abc?memo=1" this gives ["btc", "abc?memo=1"]; only the first two parts
                // are used, so "a:b:c" yields data "b".
                val qr = it.text.split(":")
                val size = qr.size
                // Text with no colon is used whole as the address, unless it starts with "private"
                // or "pub".
                if (size < 2) {
                    if ((it.text).startsWith("private") || (it.text).startsWith("pub")) {
                        showWrongQr()
                        return@runOnUiThread
                    }
                    WithdrawFragment.setQrAddress(it.text)
                    WithdrawFragment.setQrPaymentId("")
                    doBack()
                    return@runOnUiThread
                }
                val currencyNameFromQr = qr[0]
                val data = qr[1]
                // The prefix may match either the name or the code, ignoring case, so "BTC" is
                // accepted when the code is "btc".
                if (currencyNameFromQr.equals(other = currencyName, ignoreCase = true).not() &&
                    currencyNameFromQr.equals(other = currencyCode, ignoreCase = true).not()
                ) {
                    showWrongQr()
                    return@runOnUiThread
                }
                val addrData = data.split("?")
                // With no "?" the whole data part is the address.
                if (addrData.size < 2) {
                    WithdrawFragment.setQrAddress(data)
                    WithdrawFragment.setQrPaymentId("")
                } else {
                    // A first non-amount parameter with no "=" yields a null from getOrNull(1), so
                    // the payment id becomes empty.
                    WithdrawFragment.setQrAddress(addrData[0])
                    // Takes the value of the first parameter that is not an amount: "abc?amount=1&memo=42"
                    // gives address "abc" and payment id "42".
                    WithdrawFragment.setQrPaymentId(addrData[1].split("&").map { param -> param.split("=") }
                        .firstOrNull { param -> param[0].contains("amount", ignoreCase = true).not() }
                        ?.getOrNull(1) ?: "")
                }

                // Leaves only after a result has been stored; the wrong-QR paths return before
                // this line and stay on the scanner.
                doBack()
            }
        }
        // Rate-limit errors are not shown to the user
        codeScanner.errorCallback =
            ErrorCallback {
                activity?.runOnUiThread {
                    // Any other error text is shown to the user as a short toast.
                    if (it.toString().contains("429").not() && it.toString().contains("too many request").not()) {
                        Toast.makeText(
                            requireContext(), it.toString(),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        // Tapping the scanner restarts a preview that single mode has stopped.
        requireView().findViewById<CodeScannerView>(R.id.scanner_view).setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
        // Runs on every resume, so any previously stored address is cleared before a new scan can
        // set one.
        WithdrawFragment.clearQrAddress()
    }

    override fun onPause() {
        // Releases the camera before the fragment pauses, and onResume opens it again.
        codeScanner.releaseResources()
        super.onPause()
    }

    private fun doBack() {
        Navigation.goBack()
    }

    /**
     * The message includes currencyName. Dismissing the dialog with retry or cancelling it both
     * restart the preview.
     */
    private fun showWrongQr() {
        AlertDialog.Builder(activity)
            .setMessage(String.format(getString(R.string.wrong_qr_currency_message), currencyName))
            .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                dialog.dismiss()
                codeScanner.startPreview()
            }
            .setOnCancelListener {
                codeScanner.startPreview()
            }
            .create()
            .show()
    }
}
