/*
 * Keeps the full domain list and a filtered copy, and only the copy is bound to rows and reported
 * on taps. setEmails fills both, filter narrows the copy by prefix, clearFilter restores it, and
 * each redraws the whole list.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view.email.suggestion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R

class SuggestionAdapter(val emailIsClicked: (String) -> Unit)
    : RecyclerView.Adapter<SuggestionAdapter.EmailViewHolder>() {

    private val emails = arrayListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LayoutInflater.from(parent.context).inflate(R.layout.item_email_suggestion, parent, false).run {
                EmailViewHolder(this).apply {
                    // Attached once per holder; adapterPosition is read at tap time, so the item
                    // currently bound to that row is reported.
                    itemView.setOnClickListener {
                        emailIsClicked(filteredEmails[adapterPosition])
                    }
                }
            }

    override fun getItemCount() = filteredEmails.size

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        holder.bind(filteredEmails[position])
    }

    fun setEmails(emails: ArrayList<String>) {
        this.emails.clear()
        this.emails.addAll(emails)
        filteredEmails.clear()
        filteredEmails.addAll(emails)
        notifyDataSetChanged()
    }

    private val filteredEmails = arrayListOf<String>()

    /**
     * Checks the full list rather than the filtered one, and needs an exact match.
     */
    fun contains(email: String) = emails.contains(email)

    fun filter(email: String) {
        // With ["gmail.com", "mail.ru"], "g" leaves only "gmail.com", while "x" matches nothing
        // and the full list is shown again instead of an empty one.
        emails.filter { it.startsWith(email) }.takeIf { it.isNotEmpty() }?.run {
            filteredEmails.clear()
            filteredEmails.addAll(this)
            notifyDataSetChanged()
        } ?: run {
            filteredEmails.clear()
            filteredEmails.addAll(emails)
            notifyDataSetChanged()
        }
    }

    fun clearFilter() {
        filteredEmails.clear()
        filteredEmails.addAll(emails)
        notifyDataSetChanged()
    }

    /**
     * The text view is looked up once, through the default argument, when the holder is created.
     */
    class EmailViewHolder(view: View,
                          private val tvEmail: TextView = view.findViewById(mob.exchange.tech.conn.R.id.etEmail))
        : RecyclerView.ViewHolder(view) {

        fun bind(email: String) {
            tvEmail.text = email
        }
    }
}
