/*
 * Wraps a WebRTC SurfaceViewRenderer that fills the layout, and acts as a VideoSink. The stored
 * EGL context acts as the switch: init() sets it, release() clears it, and onFrame() and capture()
 * do no drawing while it is null.
 */
package com.sendbird.calls

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A view that shows a call's local or remote video. Frames are drawn only after the call has
 * attached the view.
 */
class SendBirdVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), VideoSink {

    private val renderer = SurfaceViewRenderer(context)

    /**
     * Volatile so onFrame, which is not synchronized, reads the latest value set by init or
     * release.
     */
    @Volatile
    private var eglBaseContext: EglBase.Context? = null

    init {
        addView(renderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setMirror(mirror: Boolean) {
        renderer.setMirror(mirror)
    }

    @Synchronized
    fun release() {
        // Releasing an unattached view does nothing, so release() can be called any number of
        // times.
        if (eglBaseContext == null) return
        eglBaseContext = null
        renderer.release()
    }

    override fun onFrame(frame: VideoFrame) {
        if (eglBaseContext != null) renderer.onFrame(frame)
    }

    /**
     * Attaches the renderer to a call's EGL context, releasing an earlier one first.
     */
    @Synchronized
    internal fun init(sharedContext: EglBase.Context) {
        // Re-attaching to the same context keeps the renderer as it is instead of tearing it down.
        if (eglBaseContext === sharedContext) return
        release()
        renderer.init(sharedContext, null)
        eglBaseContext = sharedContext
    }

    /**
     * Hands back the last or next frame drawn, or null when the view is not attached.
     */
    internal fun capture(callback: (Bitmap?) -> Unit) {
        if (eglBaseContext == null) return callback(null)
        // A scale of 1f asks for the bitmap at full frame size.
        renderer.addFrameListener({ bitmap -> callback(bitmap) }, 1f)
    }
}
