/*
 * Shows email domain suggestions read from the "email_list" asset and narrows them as the user
 * types. textIsChanged sends the text after the first "@" to SuggestionAdapter as a prefix filter,
 * contains checks that text for an exact known domain, and taps come back through emailIsClicked.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view.email.suggestion

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mob.exchange.tech.conn.R

class EmailSuggestionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The JVM name keeps this function's signature apart from the setter generated for the
     * emailIsClicked property.
     */
    @JvmName("setEmailIsClickedFn") fun setEmailIsClicked(value: ((String) -> Unit)?) { emailIsClicked = value }
    var emailIsClicked: ((String) -> Unit)? = null

    /**
     * The callback is read at tap time, so one assigned after construction still receives clicks.
     */
    private val adapter = SuggestionAdapter { email ->
        emailIsClicked?.invoke(email)
    }

    init {
        View.inflate(context, R.layout.view_email_suggestion, this)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.setEmails(getEmails(context))
    }

    fun contains(s: String): Boolean {

        // Without "@" the index is -1 and the whole string is compared; an empty string or a
        // trailing "@" gives false.
        val nameDomain = s.indexOf("@")
        return if (nameDomain != s.lastIndex) {
            adapter.contains(s.substring(nameDomain + 1))
        } else {
            false
        }
    }

    fun textIsChanged(s: String) {

        if (s.isEmpty()) {
            adapter.clearFilter()
            return
        }

        // Without "@" the current filter is left unchanged; "ann@gm" filters by "gm", while "ann@"
        // shows every domain.
        val nameDomain = s.indexOf("@")
        if (nameDomain != -1) {
            if (nameDomain != s.lastIndex) {
                adapter.filter(s.substring(nameDomain + 1))
            } else {
                adapter.clearFilter()
            }
        }
    }

    private fun getEmails(context: Context): ArrayList<String> {
        val countries: ArrayList<Country> = Gson().fromJson<ArrayList<Country>>(
                context.assets.open("email_list").bufferedReader().readText(),
                object : TypeToken<ArrayList<Country>>() {}.type
        )
        countries.sortBy { it.id }
        return countries.map { it.domainName }.toCollection(ArrayList())
    }

    internal data class Country(val id: Int, val domainName: String)
}
