/*
 * Drives the settings area and the rate-us prompt end to end on a phone-sized Robolectric screen,
 * one step after another. Each step depends on the screen the one before left on top. Settings is
 * opened from the home gear, Spanish is picked in the language dialog, and the applied locale,
 * LanguageHelper and the stored preference are checked. The test then walks about, the licenses
 * list and one licence's text, and backs out to home. Last, it sets the login flag and the
 * counters the prompt reads, shows home afresh and answers the prompt with ask-later. It checks
 * that the session count is reset and that a second showing of home brings no prompt.
 */
package mob.exchange.tech.conn.jobs

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.feedback.RateUsFragment
import mob.exchange.tech.conn.ui.fragments.home.HomeWrapperFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.AboutFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.LicenseDetailFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.LicensesListFragment
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.utils.language.Language
import mob.exchange.tech.conn.utils.language.LanguageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric builds resources and lays out views for a 411 × 891 dp screen, so the ids found
 * below are inflated and measured.
 */
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobTest : AppTest() {

    /**
     * Gives null while any other fragment is on top, so it also serves as the condition in the
     * waits below.
     */
    private fun home() = Navigation.getCurrentFragment() as? HomeWrapperFragment

    /** Shows home afresh (as a tab switch does) and lets the rate-us minute pass. */
    private fun showHomeAMinute(): RateUsFragment? {
        tap(view(R.id.markets_menu_item)!!)
        // Waiting until home is gone before tapping its tab makes the next tap a real switch back,
        // not a tap on the tab already shown.
        waitUntil { home() == null }
        tap(view(R.id.home_menu_item)!!)
        waitUntil { home() != null }
        // idleFor moves the main looper's clock on by 61 seconds and runs every task posted for
        // that span, so a task delayed by one minute has run before the lookup below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Gives null when home's child manager holds no fragment under the prompt's tag; the last
        // assertion relies on that.
        return home()!!.childFragmentManager.findFragmentByTag(RateUsFragment.TAG) as? RateUsFragment
    }

    @Test
    fun `home gear opens settings, language chosen and kept, about and licenses, and rate us once put off stays away`() {
        // The larger limit covers app start-up; nothing is tapped until home is on top with the
        // bottom navigation visible.
        waitUntil(60) { home() != null && view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.btn_settings_home_main)!!)
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment }
        // The label is checked only for its ending, so any text before the version name is
        // allowed.
        assertTrue(view<TextView>(R.id.tv_build_version)!!.text.endsWith(BuildConfig.VERSION_NAME))

        // Language: the dialog lists the translation languages; picking one applies and stores it.
        tap(view(R.id.btn_language_settings)!!)
        // The plain cast is sound because the wait above proved settings is on top; the dialog is
        // its child, so lookups go through its childFragmentManager.
        val settings = Navigation.getCurrentFragment() as SettingsFragment
        // A DialogFragment is added before its view is created, so this waits for the view;
        // requireView below would throw without it.
        waitUntil { (settings.childFragmentManager.findFragmentByTag("LanguageDialog") as? DialogFragment)?.view != null }
        val rows = settings.childFragmentManager.findFragmentByTag("LanguageDialog")!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_languages)
        // One row per Language constant, so a new constant needs no change here.
        assertEquals(Language.values().size, rows.adapter!!.itemCount)
        // The enum ordinal is used as the adapter position; this holds only while the adapter
        // lists languages in declaration order.
        tap(rows.findViewHolderForAdapterPosition(Language.SPANISH.ordinal)!!.itemView)
        // The choice reaches the activity's configuration later, so the test waits for the first
        // locale to read "es".
        waitUntil { activity.resources.configuration.locales[0].language == "es" }
        assertEquals(Language.SPANISH, LanguageHelper.getLanguage())
        // Mode 0 is MODE_PRIVATE. The file name and key must match what the app writes.
        assertEquals("es", activity.getSharedPreferences("language", 0).getString("selectedLanguage", null))

        // About → licenses list → one licence's text.
        waitUntil { Navigation.getCurrentFragment() is SettingsFragment && view<View>(R.id.btn_licenses_settings) != null }
        // This button opens the about screen, not the list; the licenses list is one more tap
        // away.
        tap(view(R.id.btn_licenses_settings)!!)
        waitUntil { Navigation.getCurrentFragment() is AboutFragment }
        tap(view(R.id.btn_to_licenses)!!)
        waitUntil { Navigation.getCurrentFragment() is LicensesListFragment }
        // childCount counts only laid-out rows, and more than one is needed because the row at
        // index 1 is opened.
        waitUntil { view<ListView>(R.id.licenses_list)!!.childCount > 1 }
        tap(view<ListView>(R.id.licenses_list)!!.getChildAt(1))
        waitUntil { Navigation.getCurrentFragment() is LicenseDetailFragment }
        // The expected text ties the test to the list's order: row 1 must be a licence whose text
        // contains "Apache License".
        assertTrue(view<TextView>(R.id.text_license)!!.text.contains("Apache License"))
        // Goes back one screen per pass. waitUntil { true } ends on its first check, giving
        // AppTest's waiting one pass between back steps.
        while (Navigation.getCurrentFragment() !is HomeWrapperFragment) { Navigation.goBack(); waitUntil { true } }

        // Rate us: a logged-in user, two days and five sessions on, sees it a minute after home shows.
        val prefs = getKoin().get<PreferencesManager>()
        // The prompt is meant only for a logged-in user, so the login flag is set first.
        Settings.setLogin(true)
        // With five sessions and a last showing three days ago, both counters pass the
        // five-session and two-day marks named above.
        prefs.sessionCountAfterLastRateUs = 5
        prefs.rateUsLastAppearanceTime = System.currentTimeMillis() - Duration.ofDays(3).toMillis()
        // The !! fails the test here if no prompt fragment was found after the minute.
        val rateUs = showHomeAMinute()!!
        // Views inside the prompt are looked up next, so its view must exist first.
        waitUntil { rateUs.view != null }
        // Four stars offer rating and feedback; closing that step offers to ask later.
        rateUs.requireView().run {
            // A four-star tap is expected to show both the rate and the report choices at once,
            // which the next line checks.
            tap(findViewById(R.id.four))
            assertTrue(findViewById<View>(R.id.rate).isShown && findViewById<View>(R.id.report).isShown)
            tap(findViewById(R.id.close_rate_step))
            // Ask-later is reached only after the rating step is closed.
            tap(findViewById(R.id.ask_later))
        }
        // The prompt counts as gone once its tag no longer resolves in home's child manager.
        waitUntil { home()!!.childFragmentManager.findFragmentByTag(RateUsFragment.TAG) == null }

        // Put off: the clock and session count start again, so showing home again brings no second prompt.
        assertEquals(0, prefs.sessionCountAfterLastRateUs)
        // The count is back at 0 and the time was just reset, so after another minute on home no
        // prompt fragment is found and null comes back.
        assertNull(showHomeAMinute())
    }
}
