/*
 * Report tab contract: receives filter events and root order page visibility changes.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs

import mob.exchange.tech.conn.ui.fragments.reports.filter.ReportFilterListener

interface ReportTab : ReportFilterListener {
    fun onRootOrderPageIsHidden()
    fun onRootOrderPageIsShowed()
}
