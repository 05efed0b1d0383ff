/*
 * Shows futures market figures, passed in as preformatted strings, in a bottom sheet. getInstance
 * stores seven strings in the fragment arguments under private keys, and onViewCreated reads each
 * one back into its TextView. onCreateView also sets the peek height to the sheet's full height
 * once the dialog is shown, so the collapsed sheet displays all of its content.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R

class InfoBottomSheetDialog : BottomSheetDialogFragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Relies on the dialog having been created in onCreateDialog before onCreateView, which the !!
    // turns into a hard requirement.
    val dialogFragment = dialog!!
    dialogFragment.setOnShowListener {
      val bottomSheetDialog = it as BottomSheetDialog

      // design_bottom_sheet is the Material library's container view for the sheet; its height is
      // read at show time, after it has been measured.
      val bottomSheetInternal: FrameLayout = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet) as FrameLayout
      val parent = (bottomSheetInternal.parent as CoordinatorLayout)
      val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal)
      bottomSheetBehavior.peekHeight = bottomSheetInternal.height
      // Requests a layout from the coordinator's parent so the new peek height takes effect.
      parent.parent.requestLayout()
    }
    return inflater.inflate(R.layout.dialog_futures_info, container, false)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val args = arguments
    // Missing arguments or missing keys give empty text rather than null.
    val markPrice = args?.getString(MARK_PRICE, "") ?: ""
    val indexPrice = args?.getString(INDEX_PRICE, "") ?: ""
    val fundingRate = args?.getString(FUNDING_RATE, "") ?: ""
    val openInt = args?.getString(OPEN_INT, "") ?: ""
    val countdown = args?.getString(COUNTDOWN, "") ?: ""
    val high = args?.getString(HIGH, "") ?: ""
    val low = args?.getString(LOW, "") ?: ""

    view.findViewById<TextView>(R.id.markPrice).text = markPrice
    view.findViewById<TextView>(R.id.indexPrice).text = indexPrice
    view.findViewById<TextView>(R.id.fundingRate).text = fundingRate
    view.findViewById<TextView>(R.id.openInt).text = openInt
    view.findViewById<TextView>(R.id.countDown).text = countdown
    view.findViewById<TextView>(R.id.high).text = high
    view.findViewById<TextView>(R.id.low).text = low

  }

  companion object {
    private const val MARK_PRICE = "mark_price"
    private const val INDEX_PRICE = "index_price"
    private const val FUNDING_RATE = "funding_rate"
    private const val OPEN_INT = "open_int"
    private const val COUNTDOWN = "countdown"
    private const val HIGH = "high"
    private const val LOW = "low"

    /**
     * Parameters must be passed in this order, which puts countdown before openInt, unlike the
     * display order; each value is stored under its own key, so the order of the putString calls
     * does not matter.
     */
    fun getInstance(
      markPrice: String,
      indexPrice: String,
      fundingRate: String,
      countdown: String,
      openInt: String,
      high: String,
      low: String,
    ): InfoBottomSheetDialog {
      val bottomSheetDialog = InfoBottomSheetDialog()
      val arguments = Bundle()
      arguments.putString(MARK_PRICE, markPrice)
      arguments.putString(INDEX_PRICE, indexPrice)
      arguments.putString(OPEN_INT, openInt)
      arguments.putString(FUNDING_RATE, fundingRate)
      arguments.putString(COUNTDOWN, countdown)
      arguments.putString(HIGH, high)
      arguments.putString(LOW, low)
      bottomSheetDialog.arguments = arguments
      return bottomSheetDialog
    }
  }
}
