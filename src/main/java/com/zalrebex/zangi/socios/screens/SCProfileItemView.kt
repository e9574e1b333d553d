/*
 * Lays out a profile feed card by hand: a rounded image with an optional play overlay, a name line
 * with a menu button beside it, a multi-line description and a date. The views are built once in
 * `init`, then sized in `onMeasure` and placed in `onLayout` from fixed dp offsets. Each child's
 * rectangle is taken from the bottom edge of the child placed before it, so the layout order
 * matters. `configureImage` is the only public setter here: it loads the picture with Glide and
 * shows the play overlay for videos.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.isHide
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class SCProfileItemView(context: Context): FrameLayout(context) {
    lateinit var imageView: ImageView
    lateinit var nameView: TextView
    lateinit var menuImageView: Button
    lateinit var descriptionView: TextView
    lateinit var dateView: TextView
    lateinit var playButton: View

    /**
     * Side of the square play overlay, 60dp converted to pixels, used to centre it over the image
     * in `onLayout`.
     */
    val PLAY_BUTTON_SIZE = dpToPx(60)

    /**
     * Children are added in this order, so later views draw above earlier ones; the play button is
     * added last and so sits on top of the image.
     */
    init {
        createImageView()
        createMenuImageView()
        createNameView()
        createDescriptionView()
        createDateView()
        createPlayButton()
    }

    private fun createDateView() {
        val label = TextView(context)
        label.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        label.setTextSize(COMPLEX_UNIT_DIP, 10f)
        label.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        dateView = label
        addView(dateView)
    }

    private fun createDescriptionView() {
        val label = TextView(context)
        label.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        label.isSingleLine = false
        label.setTextSize(COMPLEX_UNIT_DIP, 14f)
        label.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        descriptionView = label
        addView(descriptionView)
    }

    private fun createImageView() {
        val imageView = ImageView(context)
        // Outline clipping exists only from Lollipop, so older devices show the image without the
        // rounded clip from the background drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.clipToOutline = true
        }
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.background = ContextCompat.getDrawable(context, R.drawable.sc_rounde_image_view_drawable)
        this.imageView = imageView
        addView(this.imageView)
    }

    private fun createMenuImageView() {
        val imageView = Button(context)
        imageView.bringToFront()
        imageView.isClickable = true
        imageView.background = ContextCompat.getDrawable(context, R.drawable.ic_sc_navigation_menu_vertical_small_black)
        menuImageView = imageView
        addView(menuImageView)
    }

    private fun createNameView() {
        val nameView = TextView(context)
        nameView.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        nameView.setTextSize(COMPLEX_UNIT_DIP, 14f)
        nameView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        this.nameView = nameView
        addView(this.nameView)
    }

    private fun createPlayButton() {
        val playButton = View(context)
        playButton.background = ContextCompat.getDrawable(context, R.drawable.play_button)
        this.playButton = playButton
        addView(playButton)
    }

    /**
     * Each child rectangle reads the `bottom` of a child laid out earlier in this method. The name
     * uses the image, the description uses the name, and the date uses the description or the
     * name. Reordering these calls would read stale positions from the previous pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val imageViewRect = imageViewRect
        imageView.layout(imageViewRect.left, imageViewRect.top, imageViewRect.right, imageViewRect.bottom)
        val nameViewRect = nameViewRect
        nameView.layout(nameViewRect.left, nameViewRect.top, nameViewRect.right, nameViewRect.bottom)
        val menuImageViewRect = menuImageViewRect
        menuImageView.layout(menuImageViewRect.left, menuImageViewRect.top, menuImageViewRect.right, menuImageViewRect.bottom)
        val descriptionRect = descriptionViewRect
        descriptionView.layout(descriptionRect.left, descriptionRect.top, descriptionRect.right, descriptionRect.bottom)
        val descriptionDateRect = getDateViewRect()
        dateView.layout(descriptionDateRect.left, descriptionDateRect.top, descriptionDateRect.right, descriptionDateRect.bottom)
        // With PLAY_BUTTON_SIZE at 60dp and an image 200dp tall, the top is (200 - 60) / 2 = 70dp,
        // which centres the overlay vertically on the image.
        val playButtonLeft = (imageViewRect.width() - PLAY_BUTTON_SIZE) / 2
        val playButtonTop = (imageViewRect.height() - PLAY_BUTTON_SIZE) / 2
        playButton.layout(playButtonLeft, playButtonTop, playButtonLeft + PLAY_BUTTON_SIZE, playButtonTop + PLAY_BUTTON_SIZE)
    }

    /**
     * Places the date 15dp under the description, or 15dp under the name when `isHide()` reports
     * the description hidden, so no gap is left for it. It spans from the image's left edge to
     * half the card width, using the height measured in `onMeasure`.
     */
    private fun getDateViewRect(): Rect {
        val rect = Rect()
        rect.left = imageView.left
        if (descriptionView.isHide()) {
            rect.top = nameView.bottom + dpToPx(15)
        } else {
            rect.top = descriptionView.bottom + dpToPx(15)
        }
        rect.right = width / 2
        rect.bottom = rect.top + dateView.height
        return rect
    }

    /**
     * Starts 15dp under the name and stops 60dp short of the card's right edge, matching the width
     * the description was measured with.
     */
    private val descriptionViewRect: Rect
        private get() {
            val rect = Rect()
            rect.left = imageView.left
            rect.top = nameView.bottom + dpToPx(15)
            rect.right = width - dpToPx(60)
            rect.bottom = rect.top + descriptionView.height
            return rect
        }

    /**
     * For a 360dp-wide card, the name starts at the image's left edge (16dp), 10dp under the
     * image's bottom (210dp), and ends at 180dp.
     */
    private val nameViewRect: Rect
        private get() {
            val rect = Rect()
            rect.left = imageView.left
            rect.top = imageView.bottom + dpToPx(10)
            rect.right = width / 2
            rect.bottom = rect.top + nameView.height
            return rect
        }

    /**
     * Right-aligned to the image and 5dp wide, matching its measured width. It shares the name's
     * top and height, so it lines up with the name row.
     */
    private val menuImageViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = imageView.right - dpToPx(5)
            rect.top = imageView.bottom + dpToPx(10)
            rect.right = imageView.right
            rect.bottom = rect.top + nameView.height
            return rect
        }

    /**
     * The image has a fixed 200dp height from the card's top and a 16dp inset on both sides; every
     * other rectangle is derived from it.
     */
    private val imageViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dpToPx(16)
            rect.top = 0
            rect.right = width - dpToPx(16)
            rect.bottom = dpToPx(200)
            return rect
        }

    /**
     * Children other than the play button get MeasureSpecs; the width and height of this card are
     * taken straight from the incoming specs whatever their mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // `resolveDefaultSize` returns the spec's size in every mode, so an UNSPECIFIED spec gives
        // whatever size that spec carries.
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(200), MeasureSpec.EXACTLY))
        // The AT_MOST caps let the text views wrap their content up to 50dp (300dp for the
        // description), and those heights are what the layout rectangles use.
        nameView.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(50), MeasureSpec.AT_MOST))
        menuImageView.measure(MeasureSpec.makeMeasureSpec(dpToPx(5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(50), MeasureSpec.AT_MOST))
        descriptionView.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(60), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(300), MeasureSpec.AT_MOST))
        dateView.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(50), MeasureSpec.AT_MOST))
        playButton.measure(dpToPx(60), dpToPx(60))
        setMeasuredDimension(width, height)
    }

    private fun resolveDefaultSize(spec: Int): Int {
        val specMode = MeasureSpec.getMode(spec)
        return when (specMode) {
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    /**
     * Glide bound to this view decodes the URL as a bitmap into the image view. The image may come
     * from the disk cache but never from Glide's memory cache.
     */
    fun configureImage(imageUrl: String?, isVideo: Boolean, createdAt: Long?) {
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(true)
        val requestBuilder = Glide.with(this)
            .asBitmap()
            .apply(requestOptions)
        val finishRequest = requestBuilder.load(imageUrl)
        finishRequest.into(imageView)

        // GONE rather than INVISIBLE is used for non-video items; the overlay's layout does not
        // depend on its visibility.
        if (isVideo) {
            playButton.visibility = View.VISIBLE
        } else {
            playButton.visibility = View.GONE
        }
    }
}
