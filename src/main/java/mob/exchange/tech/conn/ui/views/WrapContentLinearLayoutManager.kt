/*
 * Linear layout manager whose only change wraps child layout in a try/catch, so an
 * IndexOutOfBoundsException or any other Exception during layout is logged under the error tag and
 * that layout pass is abandoned.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.domain.models.common.TAG

class WrapContentLinearLayoutManager(val context: Context) : LinearLayoutManager(context) {
    // Layout failures caused by inconsistent adapter data are logged instead of crashing
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG.ERROR.tag, "IOOB in recycler again")

        } catch (e: java.lang.Exception) {
            Log.e(TAG.ERROR.tag, "Something in recycler again")

        }
    }
}
