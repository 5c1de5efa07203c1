/*
 * Embeds a SurfaceView in Compose, sized to the video's aspect ratio according to the scale mode,
 * and hands its surface lifecycle to the caller through two callbacks. A renderer attaches in
 * onSurfaceAvailable and must let go in onSurfaceDestroyed, because the holder's own Surface is
 * passed out directly. While the connection state is anything other than STREAMING, a standby
 * overlay with dashed guides and the state label is drawn over the video area.
 */
package com.talvora.displaystudio.ui.components

import android.graphics.PixelFormat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.VideoScaleMode
import com.talvora.displaystudio.util.AppLogger

@Composable
fun VideoSurfaceView(
    connectionState: StreamConnectionState,
    videoWidth: Int = 1280,
    videoHeight: Int = 720,
    scaleMode: VideoScaleMode = VideoScaleMode.FIT_HEIGHT,
    onSurfaceAvailable: (Surface) -> Unit,
    onSurfaceDestroyed: () -> Unit,
    modifier: Modifier = Modifier
) {
    var surfaceCreated by remember { mutableStateOf(false) }
    // Zero or negative dimensions fall back to 16:9. The default 1280x720 also gives 1.777…, so
    // the default and the fallback lay out the same.
    val videoAspectRatio = if (videoWidth > 0 && videoHeight > 0) {
        videoWidth.toFloat() / videoHeight.toFloat()
    } else {
        16f / 9f
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // ORIGINAL only fixes the ratio and leaves the size to the parent's constraints. FIT_WIDTH
        // fills the width and derives the height, so 1080 px wide gives 607.5 px high. FIT_HEIGHT
        // fills the height, so 720 px high gives 1280 px wide. Space left over shows the black Box
        // background.
        val surfaceModifier = when (scaleMode) {
            VideoScaleMode.ORIGINAL -> Modifier.aspectRatio(videoAspectRatio)
            VideoScaleMode.FIT_WIDTH -> Modifier.fillMaxWidth().aspectRatio(videoAspectRatio)
            VideoScaleMode.FIT_HEIGHT -> Modifier.fillMaxHeight().aspectRatio(videoAspectRatio)
        }

        // The factory runs only when the view is created, so these callbacks capture the
        // onSurfaceAvailable and onSurfaceDestroyed passed on that composition.
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    // Place the surface in the media overlay layer
                    setZOrderMediaOverlay(true)
                    // Requests 32-bit buffers with an alpha channel for the surface.
                    holder.setFormat(PixelFormat.RGBA_8888)
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            surfaceCreated = true
                            AppLogger.i("SurfaceView", "Hardware surface ready: ${holder.surface}")
                            // This can fire again after surfaceDestroyed if the view is recreated,
                            // so the consumer may receive several Surfaces over its life.
                            onSurfaceAvailable(holder.surface)
                        }

                        // Size and format changes are only logged and never reach the caller.
                        // Consumers learn the frame size from videoWidth and videoHeight instead.
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                            AppLogger.i("SurfaceView", "Surface geometry: ${width}x${height}")
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            surfaceCreated = false
                            AppLogger.w("SurfaceView", "Surface destroyed")
                            // The holder callback returns before the surface is released, so the
                            // consumer should stop drawing to it within onSurfaceDestroyed.
                            onSurfaceDestroyed()
                        }
                    })
                }
            },
            modifier = surfaceModifier
        )

        // Standby overlay shown while not streaming
        if (connectionState != StreamConnectionState.STREAMING) {
            CyberStandbyOverlay(connectionState)
        }
    }
}

/**
 * Draws full-size dashed center guides and a 120 dp dashed ring on a canvas, with a dark
 * translucent label box on top that names the current state.
 */
@Composable
private fun CyberStandbyOverlay(state: StreamConnectionState) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Subtle crosshair rendering via Canvas
        Canvas(modifier = Modifier.fillMaxSize()) {
            val canvasWidth = size.width
            val canvasHeight = size.height

            // ARGB color with a low alpha byte, so the guide lines stay faint over the black
            // background.
            val crosshairColor = Color(0x2200E5FF) // very soft cyan tracks
            val strokeWidth = 1.dp.toPx()
            // The dash intervals are raw pixels, 12 on and 12 off, and are not scaled by density
            // the way the dp stroke widths are.
            val dashEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f), 0f)

            // Horizontal & Vertical centering cross-tracks
            drawLine(
                color = crosshairColor,
                start = Offset(0f, canvasHeight / 2f),
                end = Offset(canvasWidth, canvasHeight / 2f),
                strokeWidth = strokeWidth,
                pathEffect = dashEffect
            )
            drawLine(
                color = crosshairColor,
                start = Offset(canvasWidth / 2f, 0f),
                end = Offset(canvasWidth / 2f, canvasHeight),
                strokeWidth = strokeWidth,
                pathEffect = dashEffect
            )

            // Dashed center ring
            drawCircle(
                color = Color(0x3300E5FF),
                radius = 120.dp.toPx(),
                center = Offset(canvasWidth / 2f, canvasHeight / 2f),
                style = Stroke(width = 1.5.dp.toPx(), pathEffect = dashEffect)
            )
        }

        // Center status HUD
        Box(
            modifier = Modifier
                .background(Color(0x990A101D))
                .padding(horizontal = 24.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The second line shows state.label, so every non-streaming state keeps the same
            // header with a different tag.
            Text(
                text = "⚡ AOA 2.0 ZERO-COPY PIPELINE READY ⚡\n[ ${state.label} ]",
                color = Color(0xFF00E5FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                lineHeight = 22.sp
            )
        }
    }
}
