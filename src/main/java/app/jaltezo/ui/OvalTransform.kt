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

class OvalTransform : BitmapTransformation() {
    private var ovalWidth = 1f
    private var ovalHeight = 1f
    /**
     * Top edge of the oval as a fraction of the image height.
     */
    private var topOffsetRatio = 0.13f // 13% from top

    override fun transform(
        pool: BitmapPool,
        source: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // Calculate oval dimensions based on the image
        val maxWidth = source.width
        val maxOvalHeight = (source.height * 0.45f) // 45% of the image height
        val availableWidth = maxWidth * 0.73f // 73% of the image width

        // Ensure the oval fills most of the image while maintaining the aspect ratio
        val aspectRatio = 0.77f // Ideal aspect ratio for the oval
        // Width over height of the available area; the oval itself always ends up at 0.77. For a
        // 1000x1000 source, 730 / 450 is about 1.62, so the else branch gives 450 tall and 346.5
        // wide.
        val currentAspectRatio = availableWidth / maxOvalHeight

        // Adjust the dimensions to maintain aspect ratio but ensure the oval is large enough
        if (currentAspectRatio < aspectRatio) {
            // Width is the limiting factor
            ovalWidth = availableWidth
            // Taken only when the source's width over height is below about 0.47; a 400x1000
            // source gives 292 wide and about 379.2 tall.
            ovalHeight = availableWidth / aspectRatio
        } else {
            // Height is the limiting factor
            ovalHeight = maxOvalHeight
            ovalWidth = maxOvalHeight * aspectRatio
        }

        // Position oval starting 13% from the top
        val ovalLeft = (source.width - ovalWidth) / 2
        val ovalTop = source.height * topOffsetRatio // Start at 13% from top
        val ovalRight = ovalLeft + ovalWidth
        val ovalBottom = ovalTop + ovalHeight

        // Define the actual oval shape
        val ovalRect = RectF(
            ovalLeft,
            ovalTop,
            ovalRight,
            ovalBottom
        )

        // Create output bitmap
        val output = Bitmap.createBitmap(
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888
        )
        val destRect = Rect(0, 0, source.width, source.height)

        // Setup paints
        val paint = Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            isFilterBitmap = true
        }

        val borderPaint = Paint().apply {
            color = Color.parseColor("#D8D8DC")
            isAntiAlias = true
            strokeWidth = 5f
            style = Paint.Style.STROKE
        }

        // Draw the original image into the oval
        val canvas = Canvas(output)
        // The white oval must come first, because SRC_IN then keeps source pixels only where the
        // oval is opaque and leaves the rest transparent.
        canvas.drawOval(ovalRect, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, null, destRect, paint)

        // Draw the border
        canvas.drawArc(ovalRect, 0f, 360f, false, borderPaint)

        Bitmap.createBitmap(
            output,
            ovalLeft.toInt(),
            ovalTop.toInt(),
            ovalWidth.toInt(),
            ovalHeight.toInt()
        )

        // The 5f border stroke reaches 2.5 px outside the oval, and the 5 px margin keeps it
        // inside the crop.
        val expandedRect = RectF(
            ovalRect.left - 5,
            ovalRect.top - 5,
            ovalRect.right + 5,
            ovalRect.bottom + 5
        )


        val boundingBox = Rect()
        // roundOut rounds left and top down and right and bottom up; for the 1000x1000 example the
        // box is (321, 125, 679, 585).
        expandedRect.roundOut(boundingBox) // Convert RectF to Rect

        return output.cropToBoundingBox(boundingBox, 0.0F, 0.0F)
    }

    override fun equals(other: Any?): Boolean {
        // Equality and the cache key use the size from the most recent transform call; before any
        // call both fields are 1f.
        return other is OvalTransform && ovalWidth == other.ovalWidth && ovalHeight == other.ovalHeight
    }

    override fun hashCode(): Int {
        return Util.hashCode(378257473, Util.hashCode(ovalWidth, Util.hashCode(ovalHeight)))
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key holds the class name, two 4-byte floats and a 2-byte char; the name keeps it
        // apart from RectTransform keys.
        val dimensions = listOf(
            ID_BYTES,
            ByteBuffer.allocate(Float.SIZE_BYTES / Byte.SIZE_BYTES).putFloat(ovalWidth).array(),
            ByteBuffer.allocate(Float.SIZE_BYTES / Byte.SIZE_BYTES).putFloat(ovalHeight).array(),
            ByteBuffer.allocate(Char.SIZE_BYTES / Byte.SIZE_BYTES).putChar('f').array()
        )

        // Update the MessageDigest with each byte array
        for (byteArray in dimensions) {
            messageDigest.update(byteArray)
        }
    }

    companion object {
        private val ID_BYTES = "com.jaltezo.common.ui.OvalTransform".toByteArray(Charsets.UTF_8)
    }
}
