/*
 * The four KYC steps; their ordinals double as the pager page positions.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps

enum class KycStep {
    MOBILE,
    PERSON,
    ADDRESS,
    IDENTITY
}
