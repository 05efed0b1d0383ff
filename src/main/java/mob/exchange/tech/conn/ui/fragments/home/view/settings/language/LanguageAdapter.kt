/*
 * Lists the translation languages in a RecyclerView and hands the tapped language to the caller's
 * callback. The row matching the current language at the time the adapter was built is marked as
 * selected.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings.language

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.common.getTranslationLanguages
import mob.exchange.tech.conn.utils.language.Language
import mob.exchange.tech.conn.utils.language.LanguageHelper

class LanguageAdapter(
    val onClickListener: (Language) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * The list and the selected language are both read once, at construction. A later locale
     * change does not re-mark rows unless a new adapter is created.
     */
    private val data = getTranslationLanguages()
    private var selectedLanguage = LanguageHelper.getLanguage()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
            .let {
                LanguageViewHolder(it).apply {
                    // The listener is set once per holder and reads adapterPosition at tap time. A
                    // recycled holder therefore reports whichever row it currently shows.
                    itemView.setOnClickListener { onClickListener.invoke(data[adapterPosition]) }
                }
            }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(data[position], selectedLanguage)
    }

    class LanguageViewHolder(
        view: View,
        private val tvLanguage: TextView = view.findViewById(R.id.tv_language)
    ) : RecyclerView.ViewHolder(view) {

        fun bind(language: Language, selectedLanguage: Language) {
            val context = itemView.context
            tvLanguage.text = language.getFull(context)
            // Equality with the stored language decides which row, if any, gets the selected
            // state, which the item layout can use for styling.
            tvLanguage.isSelected = language == selectedLanguage
        }
    }
}
