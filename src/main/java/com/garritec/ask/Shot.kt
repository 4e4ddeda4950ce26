/*
 * Keeps the first back-facing camera open with a running preview so take can shoot a JPEG whenever
 * asked. open does nothing while a camera is held and must come before take. take hands over the
 * bytes with the mounting angle read at open time. close releases the camera so open can run
 * again.
 */
package com.garritec.ask

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.lifecycle.LifecycleOwner

/** 뒤 카메라로 사진 한 장(JPEG)을 찍는다. */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class Shot(context: Context, owner: LifecycleOwner) {

    private var cam: Camera? = null
    /** 카메라가 달린 각도(도). */
    private var rot = 0

    fun open(fail: (String) -> Unit) {
        if (cam != null) return
        try {
            val info = Camera.CameraInfo()
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: return fail("뒤 카메라가 없습니다")
            // Mounting angle in degrees, e.g. 90 for a sideways sensor; it is passed to ok beside
            // the JPEG and not applied to the image here.
            rot = info.orientation
            cam = Camera.open(id).apply { setPreviewTexture(SurfaceTexture(0)); startPreview() }
        } catch (e: RuntimeException) { fail("카메라를 열 수 없습니다: ${e.message}") }
    }

    fun take(ok: (ByteArray, Int) -> Unit, fail: (String) -> Unit) {
        val c = cam ?: return fail("카메라가 열려 있지 않습니다")
        try {
            c.takePicture(null, null, Camera.PictureCallback { j, _ ->
                // 찍고 나면 미리보기가 멈추므로 다음 찍기를 위해 다시 켠다.
                runCatching { c.startPreview() }
                if (j == null || j.isEmpty()) fail("사진을 찍지 못했습니다") else ok(j, rot)
            })
        } catch (e: RuntimeException) { fail("사진을 찍지 못했습니다: ${e.message}") }
    }

    fun close() {
        cam?.release()
        cam = null
    }
}
