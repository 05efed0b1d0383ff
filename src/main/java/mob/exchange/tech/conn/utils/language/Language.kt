/*
 * Lists the supported languages. Each has the code that LanguageHelper stores and matches, and a
 * display name read from languages_list at a fixed index.
 */
package mob.exchange.tech.conn.utils.language

import android.content.Context
import mob.exchange.tech.conn.R

enum class Language(val shortName: String) {
    /**
     * Indices 0 to 6 must follow the array's order. A reordered array gives wrong names, and a
     * shorter one throws an index error.
     */
    ENGLISH("en") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[0] },
    PORTUGUESE("pt") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[1] },
    INDONESIAN("in") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[2] },
    SPANISH("es") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[3] },
    KOREAN("ko") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[4] },
    CHINESE("zh") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[5] },
    RUSSIAN("ru") { override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages_list)[6] },
    ;

    abstract fun getFull(context: Context): String
}
