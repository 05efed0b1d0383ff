/*
 * Shows a vertical list of rows, one per KycPhoto, each inflated from item_kyc_photo with a
 * thumbnail, a name, a size or status line, and delete and reload buttons. setPhotos rebuilds
 * every row, while addPhoto, deletePhoto and updatePhoto change single rows found through
 * viewHash. Clicks on a row or its buttons go to the three nullable callbacks the host sets. An
 * empty setPhotos hides the whole view, and adding a first row shows it again.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.identity

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycPhoto
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class PhotoListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The JvmName is needed because a function named setPhotoClickListener would have the same JVM
     * signature as the property's generated setter; the same holds for the two setters below.
     */
    @JvmName("setPhotoClickListenerFn") fun setPhotoClickListener(value: ((KycPhoto, photoView: ImageView) -> Unit)?) { photoClickListener = value }
    /**
     * Gets the photo and its thumbnail view, whose transition name is set in createPhotoView.
     */
    var photoClickListener: ((KycPhoto, photoView: ImageView) -> Unit)? = null
    @JvmName("setDeleteClickListenerFn") fun setDeleteClickListener(value: ((KycPhoto) -> Unit)?) { deleteClickListener = value }
    var deleteClickListener: ((KycPhoto) -> Unit)? = null
    @JvmName("setReloadClickListenerFn") fun setReloadClickListener(value: ((KycPhoto) -> Unit)?) { reloadClickListener = value }
    var reloadClickListener: ((KycPhoto) -> Unit)? = null

    /**
     * showDivider is read only in setPhotos and showDeleteButton only in createPhotoView, so rows
     * that already exist ignore later changes to either.
     */
    var showDivider = true
    var showDeleteButton = true

    /**
     * Lookups rely on KycPhoto's equals and hashCode, so a photo that is not equal to the one
     * stored gets a new row from addPhoto instead of an update.
     */
    private val viewHash = hashMapOf<KycPhoto, View>()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
    }

    /**
     * Example with three photos and showDivider true: rows 0 and 1 keep their divider as inflated,
     * and row 2 has it hidden because it is last.
     */
    fun setPhotos(photos: ArrayList<KycPhoto>) {
        removeAllViews()
        viewHash.clear()

        if (photos.isEmpty()) {
            gone()
        } else {
            visible()

            photos.forEachIndexed { index, photo ->
                // The last item never shows a divider
                val hide = !showDivider || index == photos.lastIndex
                createPhotoView(photo)
                updatePhoto(photo, hide)
            }
        }
    }

    /**
     * An equal photo that is already listed is only refreshed; hideDivider defaults to false,
     * which leaves its divider as it was.
     */
    fun addPhoto(kycPhoto: KycPhoto) {
        if (viewHash[kycPhoto] != null) {
            return updatePhoto(kycPhoto)
        }

        // The current last row is about to stop being last, so its divider is shown, whatever
        // showDivider says.
        getChildAt(childCount - 1)?.findViewById<View>(R.id.border)?.visible()
        // Undoes the gone() that an empty setPhotos applies.
        if (childCount == 0) visible()

        createPhotoView(kycPhoto)
        updatePhoto(kycPhoto, true)
    }

    fun deletePhoto(kycPhoto: KycPhoto) {
        val view = viewHash.remove(kycPhoto) ?: return

        // Index childCount - 2 is the row before the last; when the deleted row is the last one,
        // that row becomes last and loses its divider.
        getChildAt(childCount - 2)?.findViewById<View>(R.id.border)?.gone()
        // The row view and its viewHash entry are both removed, so a later addPhoto for this
        // photo adds a new row.
        removeView(view)
    }

    /**
     * Does nothing for a photo with no row. The status text takes the first true flag in the order
     * delete, upload, download; for example, a photo with both isDelete and isUpload shows the
     * deleting text.
     */
    fun updatePhoto(kycPhoto: KycPhoto, hideDivider: Boolean = false) {
        val view = viewHash[kycPhoto] ?: return
        view.findViewById<TextView>(R.id.tvFileName).text = kycPhoto.name

        if (kycPhoto.progress) {
            val text: Int = when {
                kycPhoto.isDelete -> R.string.deleting
                kycPhoto.isUpload -> R.string.uploading
                kycPhoto.isDownload -> R.string.downloading
                else -> R.string.loading
            }
            view.findViewById<TextView>(R.id.tvFileDescription).setText(text)
            view.findViewById<FrameLayout>(R.id.progress).visible()
        } else {
            // The size value is printed as it is, with " Mb" appended and no conversion.
            view.findViewById<TextView>(R.id.tvFileDescription).text = "${kycPhoto.size} Mb"
            view.findViewById<FrameLayout>(R.id.progress).gone()
        }

        // A false value leaves the divider's visibility unchanged instead of showing it.
        if (hideDivider) {
            view.findViewById<View>(R.id.border).gone()
        }

        // The error branch runs after the progress branch, so its messages replace both the name
        // and the status text set above.
        if (kycPhoto.error) {
            view.findViewById<AppCompatImageView>(R.id.btnReload).visible()
            view.findViewById<View>(R.id.border).visible()

            val text = when {
                kycPhoto.isDelete -> R.string.delete_failed
                kycPhoto.isUpload -> R.string.upload_failed
                kycPhoto.isDownload -> R.string.download_failed
                else -> R.string.error
            }
            view.findViewById<TextView>(R.id.tvFileName).text = context.getString(text)
            view.findViewById<TextView>(R.id.tvFileDescription).text = context.getString(R.string.try_again)

            val color = context.color(R.color.red)
            view.findViewById<View>(R.id.border).setBackgroundColor(color)
            view.findViewById<TextView>(R.id.tvFileName).setTextColor(color)
            view.findViewById<TextView>(R.id.tvFileDescription).setTextColor(color)
        } else {
            // Rows are updated in place, so the normal colours must be restored here after an
            // earlier error painted them red.
            view.findViewById<AppCompatImageView>(R.id.btnReload).gone()

            val border = view.findViewById<View>(R.id.border)
            border.setBackgroundColor(context.color(R.color.border))

            val tvFileName = view.findViewById<TextView>(R.id.tvFileName)
            tvFileName.setTextColor(context.color(R.color.textHeader))

            val tvFileDescription = view.findViewById<TextView>(R.id.tvFileDescription)
            tvFileDescription.setTextColor(context.color(R.color.textPrimary_50))
        }

        val ivPhoto = view.findViewById<AppCompatImageView>(R.id.ivPhoto)
        setPhotoPreview(ivPhoto, kycPhoto.file)
    }

    /**
     * The click closures capture this photo instance, so later updatePhoto calls with an equal but
     * newer instance do not change what they pass on or check.
     */
    private fun createPhotoView(photo: KycPhoto) {
        val view = LayoutInflater.from(context).inflate(R.layout.item_kyc_photo, this, false)

        // The transition name uses uploadedName unless it is empty, in which case it falls back to
        // the local name.
        val name = when {
            photo.uploadedName.isEmpty() -> photo.name
            else -> photo.uploadedName
        }

        val ivPhoto = view.findViewById<AppCompatImageView>(R.id.ivPhoto)
        ViewCompat.setTransitionName(ivPhoto, name)

        if (showDeleteButton) {
            view.findViewById<AppCompatImageView>(R.id.btnDelete).setOnClickListener {
                deleteClickListener?.invoke(photo)
            }
        } else {
            view.findViewById<AppCompatImageView>(R.id.btnDelete).gone()
        }

        view.setOnClickListener {
            if (photo.error || photo.progress) return@setOnClickListener

            val ivPhoto = view.findViewById<AppCompatImageView>(R.id.ivPhoto)
            photoClickListener?.invoke(photo, ivPhoto)
        }

        view.findViewById<AppCompatImageView>(R.id.btnReload).setOnClickListener {
            reloadClickListener?.invoke(photo)
        }

        addView(view)
        // updatePhoto looks the row up in this map, so a row must be created here before it can be
        // filled.
        viewHash[photo] = view
    }

    private fun setPhotoPreview(ivPhoto: ImageView, file: File?) {
        // A row that is not yet attached, as during a setPhotos call made before layout, keeps no
        // thumbnail until a later updatePhoto.
        if (!ivPhoto.isAttachedToWindow) return

        if (file == null) {
            return setPhotoPlaceholder(ivPhoto)
        }

        // Glide.with(this) ties the request to this view's lifecycle. The image is scaled to 48dp,
        // and encodeQuality sets the quality of the encoded copy Glide stores in its disk cache.
        Glide.with(this@PhotoListView)
            .load(file)
            .override(48.dip(), 48.dip())
            .centerInside()
            .encodeQuality(30)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    setPhotoPlaceholder(ivPhoto)
                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error drawable.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivPhoto.setImageDrawable(resource)
                    ivPhoto.setBackgroundResource(R.drawable.bg_background_dark_r4)
                    // Returning true means Glide does not set the drawable itself, so the call
                    // above is the only one that places it.
                    return true
                }
            })
            .into(ivPhoto)
    }

    /**
     * Shows a generic file icon, centred over the dark rounded background.
     */
    private fun setPhotoPlaceholder(ivPhoto: ImageView) {
        ivPhoto.setBackgroundResource(R.drawable.bg_background_dark_r4)
        ivPhoto.setImageResource(R.drawable.ic_file)
        ivPhoto.scaleType = ImageView.ScaleType.CENTER
    }
}
