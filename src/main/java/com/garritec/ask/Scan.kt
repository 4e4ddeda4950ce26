/*
 * Opens the default camera and decodes every preview frame as a QR code until one parses as a
 * setup; it then releases the camera and calls ok. Frames without a readable QR are skipped
 * silently. A readable QR that is not a setup calls fail and scanning goes on, so fail may fire
 * many times.
 */
package com.garritec.ask

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** 카메라 미리보기(NV21)에서 설정 QR 을 찾는다. 설정이 아닌 QR 은 까닭을 알리고 계속 찾는다. */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class Scan(context: Context, owner: LifecycleOwner) {

    private var cam: Camera? = null

    fun start(ok: (Setup.Conf) -> Unit, fail: (String) -> Unit) {
        val c = try { Camera.open() ?: return fail("카메라가 없습니다") }
            catch (e: RuntimeException) { return fail("카메라를 열 수 없습니다: ${e.message}") }
        cam = c
        val size = c.parameters.previewSize
        c.setPreviewTexture(SurfaceTexture(0))
        c.setPreviewCallback { data, _ ->
            val text = try {
                // Only the luminance plane is read: an NV21 frame starts with width×height Y
                // bytes, which is all a full-frame PlanarYUVLuminanceSource needs.
                val src = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src))).text
            } catch (e: ReaderException) { return@setPreviewCallback }
            val conf = Setup.parse(text) ?: return@setPreviewCallback fail("설정 QR 이 아닙니다")
            // Shot 이 같은 카메라를 열 수 있게 먼저 놓는다.
            stop(); ok(conf)
        }
        c.startPreview()
    }

    fun stop() {
        cam?.run { setPreviewCallback(null); release() }
        cam = null
    }
}
