/*
 * Contract for screens that can show and hide a loading indicator.
 */
package mob.exchange.tech.conn.ui.views

interface BaseView {
    fun showLoading()

    fun hideLoading()
}
