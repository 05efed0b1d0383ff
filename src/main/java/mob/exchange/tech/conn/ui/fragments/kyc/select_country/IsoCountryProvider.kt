/*
 * Declares a single callback that accepts one chosen IsoCountry.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.select_country

import mob.exchange.tech.conn.domain.models.kyc.IsoCountry

interface IsoCountryProvider {
    fun provideIsoCountry(isoCountry: IsoCountry)
}
