/*
 * Connects a SurfaceHolder's lifecycle to two lambdas from the caller. surfaceCreated logs and
 * hands the holder's Surface to onJpegSurfaceAvailable, and surfaceDestroyed logs and then calls
 * onJpegSurfaceDestroyed.
 */
package com.talvora.displaystudio.ui.components

import android.view.Surface
import android.view.SurfaceHolder
import com.talvora.displaystudio.util.AppLogger

class JpegVideoSurfaceCallback(
    private val onJpegSurfaceAvailable: (Surface) -> Unit,
    private val onJpegSurfaceDestroyed: () -> Unit,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        AppLogger.i("VideoPreviewBox", "JPEG Surface Ready: ${holder.surface}")
        onJpegSurfaceAvailable(holder.surface)
    }

    /**
     * Size changes are only logged and never forwarded, so callers keep the Surface they got at
     * creation.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        AppLogger.i("VideoPreviewBox", "JPEG Surface geometry changed: ${width}x$height")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        AppLogger.w("VideoPreviewBox", "JPEG Surface destroyed: ${holder.surface}")
        onJpegSurfaceDestroyed()
    }
}
