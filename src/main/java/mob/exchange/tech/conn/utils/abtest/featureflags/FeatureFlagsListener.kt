package mob.exchange.tech.conn.utils.abtest.featureflags

/**
 * Told after fetched feature flags have been applied to FeatureConstants.
 */
interface FeatureFlagsListener {
    /**
     * FeatureConstants already holds the new values when this is called.
     */
    fun onFeatureFlagsIsUpdated()
}
