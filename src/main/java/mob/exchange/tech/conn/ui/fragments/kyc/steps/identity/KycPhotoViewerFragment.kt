/*
 * Full-screen viewer for a single KYC photo, loaded with Glide from the file path passed in the
 * arguments. onCreate sets a change-bounds shared element transition and fades for entering and
 * leaving. The enter transition is postponed until Glide reports success or failure, or until 250
 * ms have passed, so the image from the list can animate into place. The toolbar back button
 * leaves the screen.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.transition.TransitionInflater
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.extensions.showToast

class KycPhotoViewerFragment : BaseFragmentNavigation(R.layout.fragment_kyc_photo_viewer) {

    companion object {
        private const val FILE_PATH = "filePath"
        /**
         * Must equal the name the photo lists pass to SharedAnimation, otherwise the shared
         * element cannot be matched.
         */
        const val TRANSITION_NAME = "kycPhotoImage"

        fun getInstance(filePath: String): KycPhotoViewerFragment {
            val fragment = KycPhotoViewerFragment()
            val args = Bundle()
            args.putString(FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        val imageBounds = inflater.inflateTransition(R.transition.image_change_bounds)
        // One fade instance is used for both the enter and the exit transition.
        val exitTransition = inflater.inflateTransition(android.R.transition.fade)
        sharedElementEnterTransition = imageBounds
        this.enterTransition = exitTransition
        this.exitTransition = exitTransition
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Gives the target image the shared name before loading, so the postponed transition can
        // find it.
        ViewCompat.setTransitionName(requireView().findViewById(R.id.image), TRANSITION_NAME)
        // Without a path nothing is loaded and the enter transition is not postponed.
        arguments?.getString(FILE_PATH)?.let { filePath ->
            postponeEnterTransition(250L, TimeUnit.MILLISECONDS)
            Glide
                .with(this)
                .load(filePath)
                .addListener(object : RequestListener<Drawable?> {
                    // The transition is resumed here as well, so a failed load does not hold the
                    // screen; returning true means Glide does not set an error drawable on the
                    // target.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        startPostponedEnterTransition()
                        showToast(R.string.something_went_wrong)
                        return true
                    }

                    // Returning true means Glide does not set the drawable itself, so it is set on
                    // the image view here before the transition resumes.
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        requireView().findViewById<AppCompatImageView>(R.id.image).setImageDrawable(resource)
                        startPostponedEnterTransition()
                        return true
                    }
                })
                .into(requireView().findViewById<AppCompatImageView>(R.id.image))
        }
        requireView()
            .findViewById<ToolbarView>(R.id.toolbarKyc)
            .setBtnBackClicked {
                Navigation.goBack()
            }
    }

}
