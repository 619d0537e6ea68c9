/*
 * Wraps a renderer view that fills the frame and positions itself at a frame given in portal
 * coordinates. updateFrame stores the frame in the read-only fields and then measures and lays out
 * the view directly. MiniAppSurfacePortal.onLayout reads those fields again, so a later relayout
 * of the portal keeps the same frame.
 */
package com.torbetra.container

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Minimal native surface mounted into [MiniAppSurfacePortal].
 *
 * The frame is given in portal coordinates.
 */
class MiniAppSurfaceMountView(context: Context, rendererView: View) : FrameLayout(context) {
    var frameLeft = 0
        private set
    var frameTop = 0
        private set
    var frameWidth = 0
        private set
    var frameHeight = 0
        private set

    init {
        addView(rendererView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun updateFrame(frameLeft: Int, frameTop: Int, frameWidth: Int, frameHeight: Int) {
        val originChanged = this.frameLeft != frameLeft || this.frameTop != frameTop
        val sizeChanged = this.frameWidth != frameWidth || this.frameHeight != frameHeight
        // A pending layout request still forces the pass even when the frame is unchanged.
        if (!originChanged && !sizeChanged && !isLayoutRequested) return

        this.frameLeft = frameLeft
        this.frameTop = frameTop
        this.frameWidth = frameWidth
        this.frameHeight = frameHeight

        // Writing the params back keeps them in line with the size used for the exact measure
        // below.
        if (sizeChanged) {
            val params = layoutParams as LayoutParams
            params.width = frameWidth
            params.height = frameHeight
            layoutParams = params
        }
        // Moving only the origin needs no remeasure; layout alone repositions the view.
        if (sizeChanged || isLayoutRequested) {
            measure(
                MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY),
            )
        }
        layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight)
    }
}
