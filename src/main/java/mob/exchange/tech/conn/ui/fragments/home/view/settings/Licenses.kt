package mob.exchange.tech.conn.ui.fragments.home.view.settings

/**
 * Open-source libraries shown in settings, keyed by name. The detail screen builds the text from
 * the "copyright" string and the "license_<type>" string of each entry.
 */
object Licenses {

    /**
     * Adding a type needs a matching license string resource; for example, MIT is looked up
     * through its "mit" value.
     */
    enum class LicenseType(val type: String) { APACHE2("apache2"), MIT("mit") }

    class License(
        val name: String,
        val licenseType: LicenseType,
        val copyrightYears: String = "",
        val copyrightOwner: String = ""
    ) {
        val hasCopyright: Boolean get() = copyrightOwner.isNotEmpty()
    }

    /**
     * The JVM getter is renamed because the default one would clash with getLicenses() below. The
     * LinkedHashMap keeps list order, and a repeated name would keep only its last entry.
     */
    @get:JvmName("licensesMap")
    val licenses: Map<String, License> = listOf(
        License("ANRWatchDog", LicenseType.MIT, "2016", "Salomon BRYS"),
        License("Gson", LicenseType.APACHE2, "2008", "Google Inc."),
        License("Hawk", LicenseType.APACHE2, "2016", "Orhan Obut"),
        License("JWTDecode.Android", LicenseType.MIT, "2015", "Auth0, Inc."),
        License("Koin", LicenseType.APACHE2, "2017", "Kotzilla and contributors"),
        License("MPAndroidChart", LicenseType.APACHE2, "2020", "Philipp Jahoda"),
        License("OkHttp", LicenseType.APACHE2, "2019", "Square, Inc."),
        License("Retrofit", LicenseType.APACHE2, "2013", "Square, Inc."),
        License("RxAndroid", LicenseType.APACHE2, "2015", "The RxAndroid authors"),
        License("RxJava", LicenseType.APACHE2, "2016", "RxJava Contributors"),
        License("ThreeTenABP", LicenseType.APACHE2, "2015", "Jake Wharton"),
        License("Timber", LicenseType.APACHE2, "2013", "Jake Wharton"),
        License("ZXing", LicenseType.APACHE2, "2007", "ZXing authors")
    ).associateByTo(LinkedHashMap()) { it.name }

    /**
     * Returns the same map instance as the property.
     */
    fun getLicenses(): Map<String, License> = licenses
}
