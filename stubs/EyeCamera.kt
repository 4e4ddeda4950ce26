/*
 * 카메라 대역(stand-in): android.hardware.Camera 의 Robolectric 그림자. 실제 카메라 대신 그림 파일
 * 하나(see)를 본다. 미리보기는 그 그림을 미리보기 크기로 늘려 NV21(밝기는 그림에서, 색차는 128)로
 * 미리보기 콜백에 넘기고, takePicture 는 그 그림을 JPEG 로 넘긴다. 뒤 카메라 하나(0번, 90도)를 등록한다.
 */
package com.garritec.stubs

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@Suppress("DEPRECATION")
@Implements(Camera::class)
class EyeCamera : ShadowCamera() {

    @RealObject private lateinit var me: Camera

    @Implementation
    override fun startPreview() { super.startPreview(); live += this; feed() }

    @Implementation
    override fun release() { live -= this; super.release() }

    @Implementation
    override fun takePicture(s: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        stopPreview()
        s?.onShutter()
        val out = ByteArrayOutputStream()
        picture()?.let { ImageIO.write(flat(it, it.width, it.height, BufferedImage.TYPE_INT_RGB), "jpg", out) }
        jpeg?.onPictureTaken(out.toByteArray(), me)
    }

    /** 보이는 그림을 한 프레임 미리보기 콜백에 넘긴다(카메라를 연 스레드, 곧 메인 루퍼에서). */
    private fun feed() {
        val img = picture() ?: return
        val size = me.parameters.previewSize
        val n = size.width * size.height
        val y = (flat(img, size.width, size.height, BufferedImage.TYPE_BYTE_GRAY).raster.dataBuffer as DataBufferByte).data
        val nv21 = y.copyOf(n * 3 / 2).also { it.fill(128.toByte(), n, it.size) }
        Handler(Looper.getMainLooper()).post { if (isPreviewing) invokePreviewCallback(nv21) }
    }

    companion object {
        private val live = LinkedHashSet<EyeCamera>()
        private var file: File? = null

        /** 카메라 앞에 이 그림을 둔다. 미리보기 중인 카메라는 곧 새 그림을 본다. */
        @JvmStatic fun see(f: File) { file = f; live.toList().forEach { it.feed() } }

        private fun picture(): BufferedImage? = file?.let { ImageIO.read(it) }

        private fun flat(img: BufferedImage, w: Int, h: Int, type: Int) = BufferedImage(w, h, type).also {
            it.createGraphics().run { drawImage(img, 0, 0, w, h, null); dispose() }
        }

        @Implementation(methodName = "getNumberOfCameras") @JvmStatic
        fun backCamera(): Int {
            addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
            return 1
        }

        @Resetter @JvmStatic
        fun reset() { live.clear(); file = null }
    }
}
