package net.garvilin.app.ontime.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that draws its bitmap as a circle
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private var canvasSize = 0
    private val paint = Paint()

    init {
        this.paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Nothing is drawn without a drawable, without a bitmap, or while the view has zero width or
     * height. A drawable that is not a bitmap (vector, shape, colour) is drawn as ImageView draws it.
     */
    override fun onDraw(canvas: Canvas?) {
        val drawable = drawable ?: return
        if (drawable !is BitmapDrawable) {
            super.onDraw(canvas)
            return
        }
        if (drawable.bitmap == null) {
            return
        }
        if (width == 0 || height == 0) {
            return
        }
        val sourceBitmap = drawable.bitmap
        val bitmap = getSquareBitmap(sourceBitmap)
        canvas ?: return
        // The circle's side is the smaller canvas dimension, so it always fits. Once drawn, the same
        // value is what measurement reports for UNSPECIFIED specs.
        canvasSize = canvas.width
        if (canvas.height < canvasSize) {
            canvasSize = canvas.height
        }
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, canvasSize, canvasSize, false)
        val shader = BitmapShader(resizedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        val circleCenter = canvasSize / 2f
        // Radius is half the side minus one pixel. For a 100 px side: center 50, radius 49.
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - 1f, paint)
    }

    private fun getSquareBitmap(srcBitmap: Bitmap): Bitmap {
        if (srcBitmap.width == srcBitmap.height) {
            return srcBitmap
        }
        val smallerBitmapSize = srcBitmap.width.coerceAtMost(srcBitmap.height)
        val bitmap = Bitmap.createBitmap(smallerBitmapSize, smallerBitmapSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A negative offset shifts the source so the middle is kept. For 300x200: side 200, left =
        // (200 - 300) / 2 = -50, trimming 50 px on each side.
        val left = if (srcBitmap.width > smallerBitmapSize) (smallerBitmapSize - srcBitmap.width) / 2f else 0f
        val top = if (srcBitmap.height > smallerBitmapSize) (smallerBitmapSize - srcBitmap.height) / 2f else 0f
        canvas.drawBitmap(srcBitmap, left, top, null)
        return bitmap
    }

    private fun measureWidth(mSpec: Int): Int {
        val mode = MeasureSpec.getMode(mSpec)
        var width = MeasureSpec.getSize(mSpec)
        when (mode) {
            // canvasSize is 0 until onDraw has run once; until then the image's own size is used.
            MeasureSpec.UNSPECIFIED -> width = if (canvasSize > 0) canvasSize else maxOf(drawable?.intrinsicWidth ?: 0, 0)
            MeasureSpec.AT_MOST -> { }
            MeasureSpec.EXACTLY -> { }
            else -> width = canvasSize
        }
        return width
    }

    private fun measureHeight(mSpec: Int): Int {
        val mode = MeasureSpec.getMode(mSpec)
        var height = MeasureSpec.getSize(mSpec)
        when (mode) {
            MeasureSpec.UNSPECIFIED -> height = if (canvasSize > 0) canvasSize else maxOf(drawable?.intrinsicHeight ?: 0, 0)
            MeasureSpec.AT_MOST -> { }
            MeasureSpec.EXACTLY -> { }
            else -> height = canvasSize
        }
        return height
    }
}
