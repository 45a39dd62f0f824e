package com.zalvavio.videoreverse.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

import com.zalvavio.videoreverse.R

/**
 * Custom view like SeekBar with two sliders. Shows progress between sliders.
 */
@SuppressLint("AppCompatCustomView")
class VideoRangeSeekbar(context: Context?, attributeSet: AttributeSet?) : AppCompatImageView(context!!, attributeSet) {
    private var thumbTop = 0
    private var playbackTop = 0

    /**
     * Slider being dragged: 0 - none, 1 - left slider, 2 - right slider
     */
    private var selectedThumb = 0
    private var thumbHalfWidth = 0
    private var playbackHalfWidth = 0
    private var seekBarChangeListener: ProgressListener? = null
    private var seekBarUserChangeListener: UserProgressListener? = null
    private var barTop = 0
    private var barBottom = 0
    private var sliceBlocked = false
    var playbackVisible = false
    private var minGapPx = 0
    private var leftThumbX = 0
    private var rightThumbX = 0
    var playbackX = 0
    private var leftProgress = 0
    private var rightProgress = 0

    /**
     * Image for left slider
     */
    private var leftThumbImage = BitmapFactory.decodeResource(resources, R.drawable.indicator_left)

    /**
     * Image for right slider
     */
    private val rightThumbImage = BitmapFactory.decodeResource(resources, R.drawable.indicator_right)

    /**
     * Image for showing current playback position
     */
    private var playbackImage = BitmapFactory.decodeResource(resources, R.drawable.playback_indicator)

    /**
     * minimal right progress - left progress value
     */
    private var progressMinDiff = 15

    /**
     * color of background
     */
    private var progressColor = resources.getColor(R.color.cat_button_border_disabled)

    /**
     * Color of progress between left and right sliders
     */
    private var secondaryProgressColor = resources.getColor(R.color.red_gradient_start)

    /**
     * Height of background line
     */
    private var progressHeight = 4

    /**
     * Default padding on left and right side
     */
    private var thumbPadding = resources.getDimensionPixelOffset(R.dimen.default_margin)

    /**
     * Maximal progress value
     */
    private var maxValue = 100

    /**
     * Paints for background and images
     */
    private val shapeDrawable = Paint()
    private val bitmapPaint = Paint()
    fun progressToPx(progress: Int): Int {
        // Maps progress in 0..maxValue to x in [thumbPadding, width - thumbPadding]. With width
        // 1000, padding 50 and maxValue 100, progress 15 gives 9.0 * 15 + 50 = 185.
        return (1.0 * (width - thumbPadding * 2) / maxValue * progress).toInt() + thumbPadding
    }

    private fun calculateProgress() {
        // Inverse of progressToPx, truncating toward zero. Needs width greater than 2 *
        // thumbPadding, or integer division by zero throws. With maxValue 7 and width 1000,
        // progress 3 maps to x 435, which reads back as 2.
        leftProgress = (leftThumbX - thumbPadding) * maxValue / (width - thumbPadding * 2)
        rightProgress = (rightThumbX - thumbPadding) * maxValue / (width - thumbPadding * 2)
    }

    // init after window focus change or new images
    private fun updateLayout() {
        // Height and half-width come from the left image only; the right image is drawn with the
        // same offsets.
        if (leftThumbImage.height > height) { //thumb height is higher then old height
            layoutParams.height = leftThumbImage.height //change current view height
        }
        thumbTop = height / 2 - leftThumbImage.height / 2
        playbackTop = height / 2 - playbackImage.height / 2
        thumbHalfWidth = leftThumbImage.width / 2
        playbackHalfWidth = playbackImage.width / 2
        // Zero means the thumbs were never placed, so they start at the full range.
        if (leftThumbX == 0 || rightThumbX == 0) { //showing 100% video length
            leftThumbX = thumbPadding
            rightThumbX = width - thumbPadding
        }
        // With width 1000, padding 50 and the default diff 15: 185 - 50 = 135 px.
        minGapPx = progressToPx(progressMinDiff) - thumbPadding
        // progressHeight is a half-height, so the default 4 draws an 8 px bar centred vertically.
        barTop = height / 2 - progressHeight
        barBottom = height / 2 + progressHeight
        invalidate()
    }

    /**
     * Keeps both thumbs inside [thumbPadding, width - thumbPadding]. It then recomputes progress
     * from pixels, so ProgressListener also fires for programmatic changes.
     */
    private fun clampAndNotify() {
        if (leftThumbX < thumbPadding) leftThumbX = thumbPadding
        if (rightThumbX < thumbPadding) rightThumbX = thumbPadding
        if (leftThumbX > width - thumbPadding) leftThumbX = width - thumbPadding
        if (rightThumbX > width - thumbPadding) rightThumbX = width - thumbPadding
        invalidate()
        calculateProgress()
        if (seekBarChangeListener != null) seekBarChangeListener!!.onProgressChanged(leftProgress, rightProgress)
    }

    /**
     * return left progress
     */
    fun getLeftProgress(): Int {
        return leftProgress
    }

    /**
     * return right progress
     */
    fun getRightProgress(): Int {
        return rightProgress
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        shapeDrawable.color = progressColor
        canvas.drawRect(Rect(thumbPadding, barTop, leftThumbX, barBottom), shapeDrawable) //background left of left button
        canvas.drawRect(Rect(rightThumbX, barTop, width - thumbPadding, barBottom), shapeDrawable) //background right of right button
        shapeDrawable.color = secondaryProgressColor
        canvas.drawRect(Rect(leftThumbX, barTop, rightThumbX, barBottom), shapeDrawable) //background between buttons
        if (!sliceBlocked) {
            canvas.drawBitmap(leftThumbImage, (leftThumbX - thumbHalfWidth).toFloat(), thumbTop.toFloat(), bitmapPaint)
            canvas.drawBitmap(rightThumbImage, (rightThumbX - thumbHalfWidth).toFloat(), thumbTop.toFloat(), bitmapPaint)
        }
        if (playbackVisible) canvas.drawBitmap(playbackImage, (playbackX - playbackHalfWidth).toFloat(), playbackTop.toFloat(), bitmapPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touch is still consumed while blocked, so the view receives no drag.
        if (sliceBlocked) return true
        var isMouseUp = false
        val mouseX = event.x.toInt()
        when (event.action) {
            // A press on or left of the left thumb picks it; one on or right of the right thumb
            // picks it. Between them, the nearer thumb edge wins; an exact tie leaves the
            // selection unchanged.
            MotionEvent.ACTION_DOWN -> if ((mouseX >= leftThumbX - thumbHalfWidth && mouseX <= leftThumbX + thumbHalfWidth) || mouseX < leftThumbX - thumbHalfWidth) {
                selectedThumb = 1
            } else if ((mouseX >= rightThumbX - thumbHalfWidth && mouseX <= rightThumbX + thumbHalfWidth) || mouseX > rightThumbX + thumbHalfWidth) {
                selectedThumb = 2
            } else if (mouseX - leftThumbX - thumbHalfWidth < rightThumbX - thumbHalfWidth - mouseX) {
                selectedThumb = 1
            } else if (mouseX - leftThumbX - thumbHalfWidth > rightThumbX - thumbHalfWidth - mouseX) {
                selectedThumb = 2
            }
            MotionEvent.ACTION_MOVE -> {
                // Dropping the drag once the thumb comes within minGapPx plus half a thumb of the
                // other keeps the thumbs from crossing. The user must press again to resume.
                if (mouseX <= leftThumbX + thumbHalfWidth + minGapPx && selectedThumb == 2 || mouseX >= rightThumbX - thumbHalfWidth - minGapPx && selectedThumb == 1) {
                    selectedThumb = 0
                }
                if (selectedThumb == 1) leftThumbX = mouseX
                else if (selectedThumb == 2) rightThumbX = mouseX
            }
            MotionEvent.ACTION_UP -> {
                selectedThumb = 0
                isMouseUp = true
            }
            else -> {
            }
        }
        clampAndNotify()
        if (leftThumbX < thumbPadding) leftThumbX = thumbPadding
        if (rightThumbX < thumbPadding) rightThumbX = thumbPadding
        if (leftThumbX > width - thumbPadding) leftThumbX = width - thumbPadding
        if (rightThumbX > width - thumbPadding) rightThumbX = width - thumbPadding
        invalidate()
        calculateProgress()
        // isFinished is true only for ACTION_UP, letting listeners tell a finished drag from
        // intermediate moves.
        if (seekBarUserChangeListener != null) seekBarUserChangeListener!!.onUserProgressChanged(leftProgress, rightProgress, isMouseUp)
        // Returning true for ACTION_DOWN is what delivers the following MOVE and UP events.
        return true
    }

    public override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Width and height are known here, so pixel positions are laid out now.
        updateLayout()
    }

    /**
     * Sets left slider progress
     *
     * @param val new left progress
     */
    fun setLeftProgress(`val`: Int) {
        // The thumb moves only while the gap to the right progress stays above progressMinDiff.
        // Listeners are notified even when it does not move.
        if (`val` < rightProgress - progressMinDiff) leftThumbX = progressToPx(`val`)
        clampAndNotify()
    }

    /**
     * Sets maximal progress value.
     * 100 by default
     */
    fun setMaxValue(value: Int) {
        maxValue = value
    }

    /**
     * set color of background line
     */
    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    /**
     * set height of progress line
     */
    fun setProgressHeight(height: Int) {
        // Stored as half the requested height, because the bar extends this amount both above and
        // below the centre.
        progressHeight = height / 2
        invalidate()
    }

    /**
     * set minimal difference between min and max progress
     */
    fun setProgressMinDiff(value: Int) {
        progressMinDiff = value
        minGapPx = progressToPx(progressMinDiff) - thumbPadding
    }

    /**
     * Sets right slider progress
     *
     * @param val new right progress
     */
    fun setRightProgress(`val`: Int) {
        // The thumb moves only while the gap to the left progress stays above progressMinDiff.
        // Listeners are notified even when it does not move.
        if (`val` > leftProgress + progressMinDiff) rightThumbX = progressToPx(`val`)
        clampAndNotify()
    }

    /**
     * set color for bar between sliders
     */
    fun setSecondaryProgressColor(color: Int) {
        secondaryProgressColor = color
        invalidate()
    }

    fun setSeekBarChangeListener(listener: ProgressListener?) {
        seekBarChangeListener = listener
    }

    fun setSeekBarUserChangeListener(listener: UserProgressListener?) {
        seekBarUserChangeListener = listener
    }

    /**
     * set that thumbs should disappear (e.g. for playback/playing preview)
     */
    fun setSliceBlocked(isBlocked: Boolean) {
        sliceBlocked = isBlocked
        invalidate()
    }

    /**
     * set image for video playback indicator
     */
    fun setThumbCurrentVideoPosition(thumbCurrentVideoPosition: Bitmap) {
        // Playback offsets depend on image size, so the layout is recomputed.
        playbackImage = thumbCurrentVideoPosition
        updateLayout()
    }

    /**
     * set padding between image and ends of bar
     */
    fun setThumbPadding(padding: Int) {
        thumbPadding = padding
        invalidate()
    }

    /**
     * set image for the left slider
     */
    fun setThumbSlice(thumbSlice: Bitmap) {
        // Thumb offsets depend on image size, so the layout is recomputed.
        leftThumbImage = thumbSlice
        updateLayout()
    }

    fun interface ProgressListener {
        /**
         * Called when the left or right progress is changed
         *
         * @param leftProgress  Current left progress [0;maxValue]
         * @param rightProgress Current right progress [0;maxValue]
         */
        fun onProgressChanged(leftProgress: Int, rightProgress: Int)
    }

    fun interface UserProgressListener {
        /**
         * Called when the left or right progress is changed
         *
         * @param leftProgress  Current left progress [0;maxValue]
         * @param rightProgress Current right progress [0;maxValue]
         */
        fun onUserProgressChanged(leftProgress: Int, rightProgress: Int, isFinished: Boolean)
    }
}
