package app.jaltezo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import app.adapter.listener.cropToBoundingBox
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * rectAspectRatio is the width over height of the cut-out shape.
 */
class RectTransform(rectAspectRatio: Float) : BitmapTransformation() {
    private var shapeWidth: Float = 1f
    private var shapeHeight: Float = 1f
    private var offsetX: Float = 1f
    private var offsetY: Float = 1f
    private var frameHeight = 1f
    private var frameWidth = 1f
    private var aspectRatio: Float = rectAspectRatio // Target aspect ratio (width/height)

    override fun transform(
        pool: BitmapPool,
        source: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // Default height proportion for the frame
        val defaultHeightProportion = 0.635f

        // Default width proportion for the frame
        val defaultWidthProportion = 0.958f

        // Default Vertical offset as a proportion of the image height
        val defaultOffsetProportion = 0.131f

        // Calculate target dimensions from the image shape
        val frameHeight = source.height * defaultHeightProportion // Default height specified
        // The local shadows the field, so it is copied to the instance here.
        this.frameHeight = frameHeight
        this.frameWidth = source.width * defaultWidthProportion // Default width specified

        // Calculate the effective aspect ratio from the width and height factors
        val frameAspectRatio = frameWidth / frameHeight

        // Adjust shapeWidth and shapeHeight to match the target aspect ratio
        if (frameAspectRatio < aspectRatio) {
            // Width is smaller, adjust the height
            shapeWidth = frameWidth
            // With a ratio of 1.5 the frame is relatively narrower, so the shape is 958 wide and
            // about 638.7 tall.
            shapeHeight = frameWidth / aspectRatio
        } else {
            // Height is smaller, adjust the width
            shapeHeight = frameHeight
            shapeWidth = frameHeight * aspectRatio
        }

        // Calculate offsets to center the shape horizontally inside the frame
        val defaultOffsetY =
            source.height * defaultOffsetProportion
        // Centred across the whole source, which also centres it in the frame because the frame is
        // 95.8% of the width; (1000 - 958) / 2 = 21.
        this.offsetX = (source.width - shapeWidth) / 2
        // Centres the shape vertically in the frame, then moves it down by 13.1% of the height:
        // (952.5 - 638.7) / 2 + 196.5 is about 353.4.
        this.offsetY = ((frameHeight - shapeHeight) / 2) + defaultOffsetY

        // Define the target rectangle for mapping
        val targetRect = RectF(offsetX, offsetY, offsetX + shapeWidth, offsetY + shapeHeight)

        // Create output bitmap
        val output = Bitmap.createBitmap(
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888
        )
        val destRect = Rect(0, 0, source.width, source.height)

        // Setup paint
        val paint = Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            isFilterBitmap = true
        }

        // Draw the source bitmap into the rounded rectangle
        val canvas = Canvas(output)

        // Fixed in pixels, so the rounding looks smaller on larger images.
        val cornerRadius = 25f
        val roundRectRect = RectF(
            targetRect.left,   // Left
            targetRect.top,    // Top
            targetRect.right,  // Right
            targetRect.bottom  // Bottom
        )
        // The rounded rectangle is drawn first so that SRC_IN keeps source pixels only inside it
        // and makes everything else transparent.
        canvas.drawRoundRect(roundRectRect, cornerRadius, cornerRadius, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, null, destRect, paint)

        // Crop the output bitmap to the bounding box
        val resultBitmap = Bitmap.createBitmap(
            output,
            targetRect.left.toInt(),
            targetRect.top.toInt(),
            shapeWidth.toInt(),
            shapeHeight.toInt()
        )

        // Each edge is truncated with toInt, so the box is shapeWidth.toInt() by
        // shapeHeight.toInt() pixels; the example gives left 21, top 353, 958 by 638.
        val boundingBox = Rect(
            targetRect.left.toInt(),
            targetRect.top.toInt(),
            targetRect.left.toInt() + shapeWidth.toInt(),
            targetRect.top.toInt() + shapeHeight.toInt()
        )

        return output.cropToBoundingBox(boundingBox, 0.0F, 0.0F)
    }

    override fun equals(other: Any?): Boolean {
        // The aspect ratio alone decides the shape, whatever image was transformed last.
        return other is RectTransform && aspectRatio == other.aspectRatio
    }

    override fun hashCode(): Int {
        return Util.hashCode(727566063, Util.hashCode(aspectRatio))
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key holds the class name, the 4-byte aspect ratio and a 2-byte char; the name keeps
        // it apart from OvalTransform keys.
        val dimensions = listOf(
            ID_BYTES,
            ByteBuffer.allocate(Float.SIZE_BYTES / Byte.SIZE_BYTES).putFloat(aspectRatio).array(),
            ByteBuffer.allocate(Char.SIZE_BYTES / Byte.SIZE_BYTES).putChar('f').array()
        )

        // Update the MessageDigest with each byte array
        for (byteArray in dimensions) {
            messageDigest.update(byteArray)
        }
    }

    companion object {
        private val ID_BYTES = "com.jaltezo.common.ui.RectTransform".toByteArray(Charsets.UTF_8)
    }
}
