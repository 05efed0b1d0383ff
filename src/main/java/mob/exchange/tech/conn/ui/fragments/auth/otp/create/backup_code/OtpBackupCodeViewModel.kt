/*
 * Reads the backup code once, at construction, from the OTP creation cache; it is empty when no
 * metadata exists.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.backup_code

import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache

class OtpBackupCodeViewModel(cache: OtpCreationCache) : ViewModel() {
    val backupCode: String = cache.otpMeta?.backupCode ?: ""
}
