/*
 * Fetches remote feature flags and pushes them into FeatureConstants. The first use of the object
 * applies fetch settings. init then fetches and activates the values and maps each Feature to its
 * remote boolean. On success it tells the activity through onFeatureFlagsIsUpdated.
 */
package mob.exchange.tech.conn.utils.abtest

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import mob.exchange.tech.conn.utils.abtest.featureflags.Feature
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureConstants
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener

object RemoteConfig {

    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Cached values are reused for at least one hour between fetches.
     */
    private val configSettings = FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(3600)
        .build()

    init {
        // Runs once, on first access, before any fetch that init starts.
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    fun<T> init(activity: T)
    where T: Activity, T: FeatureFlagsListener {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // A failed fetch leaves the flags unchanged and sends the activity no
                    // callback.
                    FeatureConstants.updateFeatureFlags(retrieveValues(remoteConfig.all))
                    activity.onFeatureFlagsIsUpdated()
                }
            }
    }

    private fun retrieveValues(rcValues: MutableMap<String, FirebaseRemoteConfigValue>): HashMap<Feature, Any?> {
        return HashMap<Feature, Any?>().apply {
            // A key absent from the remote map yields null, which updateFeatureFlags skips.
            Feature.values().forEach { value ->
                this[value] = when (value) {
                    Feature.SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE ->
                        rcValues[value.value]?.asBoolean()
                    Feature.SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE ->
                        rcValues[value.value]?.asBoolean()
                }
            }
        }
    }
}
