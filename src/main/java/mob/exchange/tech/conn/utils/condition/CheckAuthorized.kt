/*
 * Chain link that stops with false when Settings reports no login, and otherwise hands over to the
 * next condition.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.data.storage.hawk.Settings

class CheckAuthorized : Condition() {

    companion object {
        private val TAG: String = CheckAuthorized::class.java.simpleName
    }

    public override fun check(): Boolean {
        return if (!Settings.isLogin()) {
            Log.i(TAG, "Authorization condition failed. User is not logged in")
            false
        } else {
            checkNext()
        }
    }
}
