/*
 * Finds the Material bottom sheet container by R.id.design_bottom_sheet in a dialog and changes
 * its BottomSheetBehavior. Both disableScroll variants register a callback that snaps any drag
 * back to expanded. enableScroll registers a callback that writes each new state back to the
 * behavior and dismisses the fragment once the sheet is hidden. setState sets a state directly.
 * Each helper returns without doing anything when the dialog or the sheet view is missing.
 */
package mob.exchange.tech.conn.utils.extensions

import android.view.View
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R

fun BottomSheetDialog.disableScroll() {
    val bottomSheet: FrameLayout = findViewById(R.id.design_bottom_sheet) ?: return
    val behavior = BottomSheetBehavior.from(bottomSheet)

    // Expanding first makes the dialog open at full height, while the fragment variant below
    // leaves the current state unchanged.
    behavior.state = BottomSheetBehavior.STATE_EXPANDED

    behavior.setBottomSheetCallback(
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // A drag is reverted to expanded as soon as it starts, so the user cannot slide
                // the sheet down or swipe it away.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
    )
}

fun BottomSheetDialogFragment.disableScroll() {
    val bottomSheet: FrameLayout = dialog?.findViewById(R.id.design_bottom_sheet) ?: return
    val behavior = BottomSheetBehavior.from(bottomSheet)

    behavior.setBottomSheetCallback(
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
    )
}

fun BottomSheetDialogFragment.enableScroll() {
    val bottomSheet: FrameLayout = dialog?.findViewById(R.id.design_bottom_sheet) ?: return
    val behavior = BottomSheetBehavior.from(bottomSheet)

    behavior.setBottomSheetCallback(
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Once the sheet reaches the hidden state, the fragment is dismissed so that no
                // empty dialog stays open.
                behavior.state = newState
                if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) dismiss()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
    )
}

fun BottomSheetDialogFragment.getBottomSheetView(): FrameLayout? {
    return dialog?.findViewById(R.id.design_bottom_sheet)
}

fun BottomSheetDialogFragment.setState(state: Int) {
    // Nothing happens when the dialog or sheet view is absent; the state is expected to be a
    // BottomSheetBehavior STATE_ constant.
    getBottomSheetView()?.let { BottomSheetBehavior.from(it) }?.state = state
}
