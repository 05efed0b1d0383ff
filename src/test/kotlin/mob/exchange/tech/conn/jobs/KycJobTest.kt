/*
 * Walks one user through the whole KYC flow: a texted phone code, then the person, address and
 * identity steps with camera photos, then the verification summary with a proof of address.
 * Reviewer decisions set on the stub server follow, first information requested and then rejected.
 * The step screens are children of KycStepsRootFragment, so page() searches its child manager and
 * returns a step only while it is resumed. The mobile step nests its input and verify screens one
 * level deeper, found by tag. Every action is followed by waitUntil on the next fragment or
 * view-model state. takePhoto drives CameraActivity from the app's own intent and writes a
 * generated JPEG into the file the app prepared.
 */
package mob.exchange.tech.conn.jobs

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.robolectric.shadows.ShadowDialog
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.camera.CameraActivity
import mob.exchange.tech.conn.ui.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.ui.fragments.kyc.proof_of_address.KycProofOfAddressFragment
import mob.exchange.tech.conn.ui.fragments.kyc.reject.KycRejectFragment
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.KycSelectorCountryFragment
import mob.exchange.tech.conn.ui.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.address.KycAddressStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycIdentityStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.PhotoListView
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info.KycIdentityInfoFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.info.KycSelfieInfoFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input.KycInputMobileFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify.KycVerifyMobileFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.person.KycPersonStepFragment
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationCommentFragment
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@Config(qualifiers = "w411dp-h891dp")
class KycJobTest : AppTest() {

    /**
     * The same address is used for login and for the server's token and review lookups, so they
     * must match.
     */
    private val email = "trader@example.com"
    private fun current() = Navigation.getCurrentFragment()
    /**
     * Null whenever the current fragment is not the steps root, which makes page() null too.
     */
    private fun root() = current() as? KycStepsRootFragment
    /**
     * Returns the first child of type T, or null unless it is resumed, so waiting for a non-null
     * page waits until that step is active.
     */
    private inline fun <reified T : Fragment> page(): T? =
        root()?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull()?.takeIf { it.isResumed }
    /**
     * These helpers call requireView, so they throw if the fragment has no view yet.
     */
    private fun Fragment.click(id: Int) = tap(requireView().findViewById(id))
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    /** Taps a ProgressButtonView. */
    private fun Fragment.press(id: Int) = tap(requireView().findViewById<View>(id).findViewById(R.id.button))
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    /** The verification screen is on top, loaded, with [status]. */
    private fun shows(status: KycStatus) = (current() as? KycVerificationFragment)?.takeIf { it.isResumed }?.viewModel?.state?.value
        ?.let { !it.inProgress && it.state.status == status } == true
    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun string(id: Int) = activity.getString(id)

    @Test
    fun `kyc steps from settings to verification, a wrong phone code and an empty field refused, then a reviewer's request and rejection`() {
        logIn(email)
        // Grants camera and storage permissions in the shadow application before any photo step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openKyc()
        // No KYC yet: the start screen creates it and shows the four steps as missing.
        waitUntil { (current() as? KycStartFragment)?.viewModel?.state?.value?.inProgress == false }
        // A hidden tick for the person step means that step is not yet filled.
        assertEquals(View.GONE, current()!!.requireView().findViewById<View>(R.id.ivPersonFilledStep).visibility)
        current()!!.press(R.id.btnStartKyc)

        // Mobile: country from the list, number, then the texted code (a wrong one first).
        fun input() = page<KycMobileStepFragment>()?.childFragmentManager?.findFragmentByTag("KycInputMobileFragment") as? KycInputMobileFragment
        waitUntil { input()?.isResumed == true }
        input()!!.click(R.id.btnCountry)
        pickCountry("Germany")
        // Picking Germany fills the phone code field with 49.
        waitUntil { input()?.isResumed == true && input()!!.text(R.id.etPhoneCode) == "49" }
        input()!!.type(R.id.etPhone, "15112345678")
        input()!!.click(R.id.btnNext)
        fun verify() = page<KycMobileStepFragment>()?.childFragmentManager?.findFragmentByTag("KycVerifyMobileFragment") as? KycVerifyMobileFragment
        // Waits both for the verify screen and for the server to have issued a phone_code token.
        waitUntil { verify()?.isResumed == true && server.latestToken(email, "phone_code") != null }
        val code = server.latestToken(email, "phone_code")!!
        // Each digit is moved up by one modulo 10, so "1239" becomes "2340"; every digit differs
        // from the real code.
        enterDigits(verify()!!, code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        waitUntil { toast() == string(R.string.incorrect_verification_code) }
        // The correct code is entered next, which moves the flow on to the person step.
        enterDigits(verify()!!, code)

        // Person: an empty last name is refused on the spot; filled in, it is saved.
        waitUntil { page<KycPersonStepFragment>() != null }
        page<KycPersonStepFragment>()!!.run {
            type(R.id.etFirstName, "Anna")
            // updateDate takes a zero-based month, so 3 is the fourth month; the dialog's window
            // must be laid out before its OK button is tapped.
            click(R.id.btnCalendar)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1990, 3, 25); waitUntil { window!!.decorView.height > 0 }; tap(getButton(DialogInterface.BUTTON_POSITIVE)) }
            click(R.id.btnNationality)
        }
        pickCountry("France")
        // Waits until the chosen nationality is shown back on the person screen.
        waitUntil { page<KycPersonStepFragment>()?.text(R.id.btnNationality) == "France" }
        page<KycPersonStepFragment>()!!.click(R.id.btnNext)
        // Asserted without waiting, so the empty-field check answers on the spot rather than after
        // a request.
        assertEquals(string(R.string.please_fill_all_detail), toast())
        // The refused form keeps the person step on screen.
        assertTrue(page<KycPersonStepFragment>() != null)
        page<KycPersonStepFragment>()!!.run { type(R.id.etLastName, "Schmidt"); click(R.id.btnNext) }

        // Address (POST /kyc/update with the person).
        waitUntil { page<KycAddressStepFragment>() != null }
        // Fills the address fields first; the country is chosen last, through the selector.
        page<KycAddressStepFragment>()!!.run {
            type(R.id.etAddressFirst, "Hauptstrasse 5")
            type(R.id.etCity, "Berlin")
            type(R.id.etPostcode, "10115")
            click(R.id.btnCountry)
        }
        pickCountry("Germany")
        waitUntil { page<KycAddressStepFragment>()?.text(R.id.btnCountry) == "Germany" }
        // Next sends the person and address together and leads to the identity step.
        page<KycAddressStepFragment>()!!.click(R.id.btnNext)

        // Identity: a document photo taken, viewed and deleted, another from the document info screen, a selfie from its info screen.
        waitUntil { page<KycIdentityStepFragment>()?.viewModel?.state?.value?.inProgress == false }
        // This instance is reused after visiting the viewer and info screens, so the test relies
        // on the same fragment coming back.
        val identity = page<KycIdentityStepFragment>()!!
        // Opens the photo choose dialog that takePhoto waits for.
        identity.click(R.id.btnUploadIdentity)
        takePhoto(identity)
        // Null while the identity page is not resumed, so the waits below treat that as not done.
        fun rows(list: Int) = page<KycIdentityStepFragment>()?.requireView()?.findViewById<PhotoListView>(list)
        // photoIsLoaded guards against tapping a row whose upload has not finished.
        waitUntil { rows(R.id.identityPhotoList)?.childCount == 1 && identity.viewModel.photoIsLoaded }
        tap(rows(R.id.identityPhotoList)!!.getChildAt(0))
        waitUntil { current() is KycPhotoViewerFragment }
        tap(current()!!.requireView().findViewById<View>(R.id.toolbarKyc).findViewById(R.id.btn_back))
        waitUntil { page<KycIdentityStepFragment>() != null && rows(R.id.identityPhotoList)?.childCount == 1 }
        tap(rows(R.id.identityPhotoList)!!.getChildAt(0).findViewById(R.id.btnDelete))
        // The delete dialog lives in the identity step's child manager; first throws if it has not
        // been added yet.
        val delete = identity.childFragmentManager.fragments.filterIsInstance<KycDeletePhotoDialog>().first()
        waitUntil { delete.requireView().height > 0 }
        delete.click(R.id.btnDelete)
        // Both the list and the view model must agree that no identity photo remains.
        waitUntil { rows(R.id.identityPhotoList)?.childCount == 0 && identity.viewModel.identityIsEmpty }

        identity.click(R.id.btnIdentityInfo)
        waitUntil { current() is KycIdentityInfoFragment && current()!!.isResumed }
        // The info screen hosts its own photo dialog, so takePhoto gets that fragment as host.
        current()!!.click(R.id.btnUpload)
        takePhoto(current()!!)
        waitUntil { page<KycIdentityStepFragment>() != null && rows(R.id.identityPhotoList)?.childCount == 1 }
        identity.click(R.id.btnSelfieInfo)
        waitUntil { current() is KycSelfieInfoFragment && current()!!.isResumed }
        current()!!.click(R.id.btnUpload)
        takePhoto(current()!!)
        // The selfie goes to a separate list, checked together with the identity list's load
        // state.
        waitUntil { page<KycIdentityStepFragment>() != null && rows(R.id.selfiePhotoList)?.childCount == 1 && identity.viewModel.photoIsLoaded }
        identity.click(R.id.btnNext)

        // Verification: the summary, a proof of address, then the request.
        waitUntil { shows(KycStatus.INIT) }
        // The summary shows the full name built from the person step.
        assertTrue(texts().any { it.endsWith("Anna Schmidt") })
        current()!!.click(R.id.btnUploadAddressPhoto)
        waitUntil { (current() as? KycProofOfAddressFragment)?.viewModel?.state?.value?.inProgress == false }
        val proof = current()!!
        proof.click(R.id.btnUploadAddress)
        takePhoto(proof)
        // The cast is needed to reach the proof screen's view model.
        waitUntil { proof.requireView().findViewById<PhotoListView>(R.id.addressPhotoList).childCount == 1 && (proof as KycProofOfAddressFragment).viewModel.photoIsLoaded }
        tap(proof.requireView().findViewById<View>(R.id.toolbar).findViewById(R.id.btn_back))
        // The verification screen picks up the one address photo after returning.
        waitUntil { (current() as? KycVerificationFragment)?.view?.findViewById<PhotoListView>(R.id.listAddressPhoto)?.childCount == 1 }
        // The first submit moves the status to PENDING; the second press, on a pending request,
        // leaves for settings.
        current()!!.press(R.id.btnSubmit)
        waitUntil { shows(KycStatus.PENDING) }
        current()!!.press(R.id.btnSubmit)
        waitUntil { current() is SettingsFragment }

        // The reviewer asks for more: the comment shows, and an edit resets the status so it can be requested again.
        server.reviewKyc(email, "information_requested", "Please send a sharper passport photo")
        // Settings is already current here, so openKyc skips the home gear.
        openKyc()
        waitUntil { shows(KycStatus.INFORMATION_REQUEST) }
        current()!!.click(R.id.btnShowComments)
        waitUntil { current() is KycVerificationCommentFragment && current()!!.isResumed }
        // The reviewer's comment set on the server appears as written.
        assertEquals("Please send a sharper passport photo", current()!!.text(R.id.tvComments))
        current()!!.click(R.id.btnOk)
        waitUntil { current() is KycVerificationFragment && current()!!.isResumed }
        // Editing returns to the step root with the person step active.
        current()!!.click(R.id.btnEditPerson)
        waitUntil { page<KycPersonStepFragment>() != null }
        page<KycPersonStepFragment>()!!.run { type(R.id.etLastName, "Schmidt-Weber"); click(R.id.btnNext) }
        waitUntil { shows(KycStatus.INIT) }
        // The summary now carries the edited last name.
        assertTrue(texts().any { it.endsWith("Anna Schmidt-Weber") })
        current()!!.press(R.id.btnSubmit)
        // The edited request is submitted again and shows as pending.
        waitUntil { shows(KycStatus.PENDING) }

        // Rejected: opening KYC shows the reviewer's reason.
        server.reviewKyc(email, "rejected", "Documents do not match")
        // The server already holds the rejection, but the screen still shows pending until KYC is
        // reopened.
        current()!!.press(R.id.btnSubmit)
        waitUntil { current() is SettingsFragment }
        openKyc()
        // Reopening after a rejection lands on KycRejectFragment instead of the verification
        // screen.
        waitUntil { current() is KycRejectFragment && current()!!.isResumed }
        assertEquals("Documents do not match", current()!!.text(R.id.tvReject))
    }

    /** Home gear → settings → KYC row. */
    private fun openKyc() {
        // Skips the gear when settings is already showing, as it is after a submit.
        if (current() !is SettingsFragment) {
            tap(view<View>(R.id.btn_settings_home_main)!!)
            waitUntil { current() is SettingsFragment && current()!!.isResumed }
        }
        // The KYC row may appear after settings opens, so the tap waits until it is visible.
        waitUntil { current()?.view?.findViewById<View>(R.id.btn_kyc_settings)?.visibility == View.VISIBLE }
        current()!!.click(R.id.btn_kyc_settings)
    }

    private fun pickCountry(name: String) {
        // A missing list counts as zero items, so the wait lasts until the selector screen has
        // loaded its countries.
        waitUntil { (current() as? KycSelectorCountryFragment)?.view?.findViewById<RecyclerView>(R.id.rvCounties)?.adapter?.itemCount ?: 0 > 0 }
        // Typing filters the list; the name must match exactly one country for the next wait to
        // end.
        current()!!.type(R.id.etSearch, name)
        val list = current()!!.requireView().findViewById<RecyclerView>(R.id.rvCounties)
        // A non-null view holder means the single row is laid out and can be tapped.
        waitUntil { list.adapter!!.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        // A resumed root means the selector has closed and the step is back.
        waitUntil { root()?.isResumed == true }
    }

    /**
     * Fills the four one-digit fields in order; a code shorter than four characters throws, and
     * any extra characters are ignored.
     */
    private fun enterDigits(screen: Fragment, code: String) =
        listOf(R.id.digitOne, R.id.digitTwo, R.id.digitThree, R.id.digitFour).forEachIndexed { i, id -> screen.type(id, code[i].toString()) }

    /**
     * Picks the camera in the photo dialog that [host] shows; CameraActivity opens from the app's intent, the camera device
     * writes its picture (a noisy JPEG of about 0.65 MB) into the file the app prepared, and the shutter hands it back.
     */
    private fun takePhoto(host: Fragment) {
        // Waits until the dialog has a laid-out view, so the camera button can be tapped.
        waitUntil { host.childFragmentManager.fragments.any { it is KycPhotoChooseDialog && (it.view?.height ?: 0) > 0 } }
        // Pictures are named by the second they are taken in.
        val second = System.currentTimeMillis() / 1000
        // Waiting into a new second gives consecutive photos different names, and the same second
        // also seeds the noise below.
        waitUntil { System.currentTimeMillis() / 1000 > second }
        host.childFragmentManager.fragments.filterIsInstance<KycPhotoChooseDialog>().first().click(R.id.btnCamera)
        // The app starts the camera for a result, which the shadow activity records.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // Confirms the intent targets CameraActivity.
        assertEquals(CameraActivity::class.java.name, started.intent.component!!.className)
        // Builds CameraActivity from the app's own intent, and setup takes it through its
        // lifecycle to resumed.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        // The file comes from the storage registered in Koin under "kycUploadedFiles"; the !!
        // fails the test if no file was prepared.
        val file: File = getKoin().get<IKycPhotoStorage>(named("kycUploadedFiles")).getPictureFile()!!
        val image = BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB)
        val random = Random(second)
        // Every one of the 1200×900 pixels gets a random colour, and the seed differs for each
        // photo.
        for (x in 0 until 1200) for (y in 0 until 900) image.setRGB(x, y, random.nextInt())
        ImageIO.write(image, "jpg", file)
        // The shutter click sets the camera activity's result.
        camera.findViewById<View>(R.id.btnCameraShutter).performClick()
        // Hands the camera's result code and intent back to the app's activity as the answer to
        // the original request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }
}
