/*
 * Compresses a bitmap to JPEG at quality 70 on the 0–100 scale, then encodes those bytes as Base64
 * with DEFAULT line breaks.
 */
package com.obrirel.rechargemaster.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtil {
    /** The picture as Base64 text of its JPEG bytes. */
    fun convert(bitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
    }
}
