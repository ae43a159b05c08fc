/*
 * Draws the dimmed camera overlay with a transparent rounded square cut out for QR scanning. It
 * also stores, finds and loads bitmaps in a "temp" folder under the app's files directory.
 * saveTempBitmap returns only the generated file name, which callers pass back to getTempFile,
 * loadTempBitmap or loadTempBitmapForDisplay to resolve the same path. The overlay is sized from
 * the target view's current width and height, so it must be built after that view has been laid
 * out.
 */
package com.dranetor.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import android.view.WindowManager
import androidx.core.content.getSystemService
import com.dranetor.app.R
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.size.AspectRatio
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

object QrBitmapHelper {
    fun createQrOverlayBitmap(targetView: View, topOffset: Int, aspectX: Int = 1, aspectY: Int = 1, showBadges: Boolean? = false): Bitmap {
        val ctx = targetView.context
        val bitmapHeight = targetView.height
        val bitmapWidth = targetView.width

        val size = if  (bitmapHeight > bitmapWidth) { AspectRatio.of(aspectY, aspectX).toFloat() } else { AspectRatio.of(aspectX, aspectY).toFloat() }
        val padding = 32F.dp

        val paintRect = Paint()
        paintRect.color = Color.TRANSPARENT
        // SRC_IN with a fully transparent source gives zero alpha wherever the shape is drawn, so
        // the round rect below punches a clear hole in the dark backdrop.
        paintRect.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        paintRect.isAntiAlias = true

        val bitmap: Bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Fills the whole bitmap with black at about half opacity to dim the camera preview around
        // the cut-out.
        canvas.drawARGB(128, 0, 0, 0)

        val qrFrame = ctx.getDrawable(R.drawable.qr_cut_out)!!
        val qr = ctx.getDrawable(R.drawable.ic_barcode_qr)!!
        val icPayBadge = ctx.getDrawable(R.drawable.ic_pay_badge)!!

        // The cut-out is square: its height, bitmapWidth minus 48dp, equals its width. At 3x
        // density and a width of 1080, it spans 72..1008 horizontally and starts at 261 plus
        // topOffset.
        val rect = RectF(24.dp.toFloat(), 87.dp + topOffset.toFloat(), bitmapWidth.toFloat() - 24.dp, (bitmapWidth - 48.dp).toFloat() + 87.dp + topOffset.toFloat())
        qrFrame.setBounds(24.dp, 87.dp + topOffset, bitmapWidth - 24.dp, bitmapWidth - 48.dp + 87.dp + topOffset)
        // The QR glyph is also square, bitmapWidth minus 215dp on each side, inset about 83dp
        // inside the frame.
        qr.setBounds(107.dp, 171.dp + topOffset, bitmapWidth - 108.dp, bitmapWidth - 215.dp + 171.dp + topOffset)
        // The badge sits 24dp below the frame's bottom edge and is 38dp tall.
        icPayBadge.setBounds(79.dp, bitmapWidth - 48.dp + 87.dp + topOffset + 24.dp, bitmapWidth - 79.dp, bitmapWidth - 48.dp + 87.dp + topOffset + 62.dp)
        canvas.drawRoundRect(rect, 10.71.dp.toFloat(), 10.71.dp.toFloat(), paintRect)

        qrFrame.setTintMode(PorterDuff.Mode.SRC_IN)
        qrFrame.draw(canvas)
        // The nullable flag counts only when it is exactly true; null and false both hide the QR
        // glyph and the badge.
        if (showBadges == true) {
            qr.draw(canvas)
            icPayBadge.draw(canvas)
        }
        return bitmap
    }

    /**
     * The file name is resolved under the same "temp" folder that saveTempBitmap writes to.
     */
    fun getTempFile(context: Context, fileName: String): File {
        val x: String = context.filesDir.toString() + "/temp"
        return File(x, fileName)
    }

    fun loadTempBitmap(context: Context, fileName: String): Bitmap {
        val x: String = context.filesDir.toString() + "/temp"
        return BitmapFactory.decodeFile(x + "/" + fileName)
    }

    fun loadTempBitmapForDisplay(context: Context, fileName: String): Bitmap {
        val x = context.filesDir.toString() + "/temp"
        val byteArray = File(x, fileName).readBytes()
        val size = Point()
        context.getSystemService<WindowManager>()!!.defaultDisplay.getRealSize(size)
        // Decodes the stored bytes at a size bounded by the display's real pixel size rather than
        // at full resolution.
        return CameraUtils.decodeBitmap(byteArray, size.x, size.y)!!
    }

    fun saveTempBitmap(context: Context, bitmap: Bitmap): String {
        val x = context.filesDir.toString() + "/temp"
        // A random UUID keeps file names unique, so earlier files are never overwritten.
        val file = File(x, UUID.randomUUID().toString() + ".jpg")

        // Creates the "temp" folder on first use, because FileOutputStream fails if the parent
        // folder is missing.
        file.parentFile.mkdirs()
        file.createNewFile()
        val out: OutputStream = FileOutputStream(file)

        try {
            // Quality 100 gives the least JPEG loss; closing in finally releases the stream even
            // if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)

            out.flush()
        } finally {
            out.close()
        }

        // return the name of the written file
        return file.name
    }
}
