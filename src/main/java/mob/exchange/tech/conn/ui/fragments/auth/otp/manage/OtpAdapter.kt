/*
 * Shows Otp items in a RecyclerView, each row with its name, an active or not-active status badge
 * and a delete button. setOtpList replaces the whole backing list and redraws every row. Delete
 * taps go to the callback passed to the adapter.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.auth.otp.Otp
import mob.exchange.tech.conn.domain.models.auth.otp.OtpStatus

class OtpAdapter(private val deleteClickListener: (Otp) -> Unit) :
    RecyclerView.Adapter<OtpAdapter.OtpViewHolder>() {

    private val data = ArrayList<Otp>()

    class OtpViewHolder(
        view: View,
        val deleteClickListener: (Otp) -> Unit,
        private val type: TextView = view.findViewById(R.id.tv_type),
        private val name: TextView = view.findViewById(R.id.tv_name),
        private val status: TextView = view.findViewById(R.id.tv_status),
        private val btnDelete: TextView = view.findViewById(R.id.btn_delete),
    ) : RecyclerView.ViewHolder(view) {

        // Set by bind. The click listener reads it at click time, so a recycled holder reports the
        // item it currently shows, and a tap before any bind does nothing.
        var itemOtp: Otp? = null

        init {
            btnDelete.setOnClickListener {
                itemOtp?.apply {
                    deleteClickListener.invoke(this)
                }
            }
        }

        fun bind(otp: Otp) {
            itemOtp = otp

            name.text = otp.name
            // Any status other than ACTIVE gets the not-active label and the neutral background.
            if (otp.status == OtpStatus.ACTIVE) {
                status.setText(R.string.active)
                status.setBackgroundResource(R.drawable.bg_positive_rounded_2)
            } else {
                status.setText(R.string.not_active)
                status.setBackgroundResource(R.drawable.bg_text_primare_rounded_2)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtpViewHolder {
        return OtpViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_otp, parent, false),
            deleteClickListener
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: OtpViewHolder, position: Int) {
        holder.bind(data[position])
    }

    fun setOtpList(list: List<Otp>) {
        // Elements are copied into the adapter's own list, so later changes to the caller's list
        // do not show until this is called again.
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }
}
