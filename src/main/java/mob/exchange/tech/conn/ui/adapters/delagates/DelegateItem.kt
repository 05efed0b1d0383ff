/*
 * Base for rows. The adapter sets viewType from the concrete class name's hash.
 */
package mob.exchange.tech.conn.ui.adapters.delagates

open class DelegateItem {
    public var viewType = 0
    fun initViewType(className: String){
        viewType = className.hashCode()
    }
}
