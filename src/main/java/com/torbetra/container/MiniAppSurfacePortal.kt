/*
 * Finds or creates one full-size overlay in the activity's content root and places mount views
 * inside it over their owner views. obtain walks context wrappers to an Activity, reuses the first
 * portal child of android.R.id.content, or adds a new one. attach adds a mount view once and
 * refuses one parented elsewhere. synchronize converts the owner's window position into portal
 * coordinates and pushes it to the mount view, hiding the view whenever no usable frame exists.
 * onLayout replays each stored frame so portal relayouts keep views in place.
 */
package com.torbetra.container

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * App-root overlay added to the activity content view. Mini-app mount views are placed here and
 * positioned over their owner views.
 */
class MiniAppSurfacePortal private constructor(context: Context) : FrameLayout(context) {
    companion object {
        /**
         * Returns null when the context chain reaches no Activity or the activity has no content
         * root.
         */
        fun obtain(context: Context): MiniAppSurfacePortal? {
            val activity = findActivity(context) ?: return null
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
            for (index in 0 until root.childCount) {
                (root.getChildAt(index) as? MiniAppSurfacePortal)?.let { return it }
            }
            return MiniAppSurfacePortal(activity).also { portal ->
                root.addView(portal, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }

        private fun findActivity(context: Context): Activity? {
            var current = context
            while (current !is Activity) {
                // A context that is neither an Activity nor a ContextWrapper ends the search with
                // null.
                current = (current as? ContextWrapper)?.baseContext ?: return null
            }
            return current
        }
    }

    private val portalWindowLocation = IntArray(2)
    private val ownerWindowLocation = IntArray(2)

    init {
        clipChildren = true
        clipToPadding = true
    }

    fun attach(mountView: MiniAppSurfaceMountView, owner: View): Boolean {
        if (mountView.parent == null) {
            // Zero-size params are a placeholder; the first synchronize with a non-zero owner size
            // counts as a size change and sets real params.
            addView(mountView, LayoutParams(0, 0))
        } else if (mountView.parent !== this) {
            return false
        }
        // The most recently attached or reattached view is drawn above the other mount views.
        mountView.bringToFront()
        synchronize(mountView, owner)
        return true
    }

    fun synchronize(mountView: MiniAppSurfaceMountView, owner: View): Boolean {
        // A detached owner or an unsized portal gives no reliable window position, so the view is
        // hidden and reports false.
        if (mountView.parent !== this || !owner.isAttachedToWindow || width <= 0 || height <= 0) {
            mountView.visibility = INVISIBLE
            return false
        }
        val nextWidth = owner.width
        val nextHeight = owner.height
        if (nextWidth <= 0 || nextHeight <= 0) {
            mountView.visibility = INVISIBLE
            return false
        }

        // Both positions share the window origin, so their difference is the offset inside the
        // portal; e.g. portal at (0, 80) and owner at (16, 200) give a frame at (16, 120).
        getLocationInWindow(portalWindowLocation)
        owner.getLocationInWindow(ownerWindowLocation)
        mountView.updateFrame(
            ownerWindowLocation[0] - portalWindowLocation[0],
            ownerWindowLocation[1] - portalWindowLocation[1],
            nextWidth,
            nextHeight,
        )
        mountView.visibility = android.view.View.VISIBLE
        return true
    }

    fun hide(mountView: MiniAppSurfaceMountView) {
        if (mountView.parent === this) mountView.visibility = android.view.View.INVISIBLE
    }

    /**
     * Takes the spec size in every mode and measures no children; mount views measure themselves
     * in updateFrame.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (index in 0 until childCount) {
            // The cast throws if a child other than a mount view is added.
            val child = getChildAt(index) as MiniAppSurfaceMountView
            child.layout(
                child.frameLeft,
                child.frameTop,
                child.frameLeft + child.frameWidth,
                child.frameTop + child.frameHeight,
            )
        }
    }
}
