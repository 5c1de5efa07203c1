package com.talvora.displaystudio.ui.components

import android.view.Surface
import android.view.SurfaceHolder
import com.talvora.displaystudio.util.AppLogger

/**
 * Callback pour la surface vidéo HW.
 *
 * @param onSurfaceAvailable Callback dès que la surface est prête
 * @param onSurfaceDestroyed Callback quand la surface est détruite
 */
class HwVideoSurfaceCallback(
    private val onSurfaceAvailable: (Surface) -> Unit,
    private val onSurfaceDestroyed: () -> Unit,
) : SurfaceHolder.Callback {
    /**
     * The surface is handed over as soon as it is created. Consumers may start drawing into it
     * from this point.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        AppLogger.i("VideoPreviewBox", "HW Video Surface Ready: ${holder.surface}")
        onSurfaceAvailable(holder.surface)
    }

    /**
     * Only logged. New width and height are not passed on, so consumers never see the size change.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        AppLogger.i("VideoPreviewBox", "HW Video Surface geometry changed: ${width}x$height")
    }

    /**
     * Stop rendering in onSurfaceDestroyed. The surface is invalid once this method returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        AppLogger.w("VideoPreviewBox", "HW Video Surface destroyed: ${holder.surface}")
        onSurfaceDestroyed()
    }
}
