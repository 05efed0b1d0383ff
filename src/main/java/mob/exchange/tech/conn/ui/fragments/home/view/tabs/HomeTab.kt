/*
 * Enumerates the home screen tabs, each overriding getTitle to build its display title from a
 * Context.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.tabs

import android.content.Context
import mob.exchange.tech.conn.R

enum class HomeTab {
    VOL_24H {
        override fun getTitle(context: Context): String =
            context.getString(R.string.top_vol24)
    },
    GAINERS {
        override fun getTitle(context: Context): String =
            context.getString(R.string.gainers)
    },
    LOSERS {
        override fun getTitle(context: Context): String =
            context.getString(R.string.losers)
    },
    FAVS {
        // FAVS ignores the context and returns a fixed literal, so its title does not follow the
        // locale.
        override fun getTitle(context: Context): String = "FAVS"
    };

    abstract fun getTitle(context: Context): String
}
