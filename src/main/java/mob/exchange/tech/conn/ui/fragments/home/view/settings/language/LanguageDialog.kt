/*
 * Shows the language list in a bottom sheet. Picking a language applies its short name as the new
 * locale and closes the sheet.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings.language

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.language.LanguageHelper

class LanguageDialog : BottomSheetDialogFragment() {

    /**
     * The adapter is created along with the fragment, before any view exists. The same instance is
     * reattached whenever the view is rebuilt.
     */
    private val languageAdapter = LanguageAdapter {
        LanguageHelper.updateLocale(it.shortName)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_language_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView() returns the view passed in here, since onCreateView has already supplied
        // it.
        requireView().findViewById<RecyclerView>(R.id.rv_languages).adapter = languageAdapter
    }

}
