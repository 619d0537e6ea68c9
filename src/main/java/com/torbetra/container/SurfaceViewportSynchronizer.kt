/*
 * Registers a pre-draw listener on the surface's tree observer, plus a draw listener when a
 * first-draw callback is given. Each pre-draw runs the geometry callback. In full mode it then
 * passes window position, size, insets, the layout-requested flag and a viewport overlap test to
 * the tracker, which answers request layout, stop tracking or nothing. Geometry-only mode skips
 * the tracker and drops the draw listener. Stop removes both listeners.
 */
package com.torbetra.container

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps a surface view's geometry in sync on pre-draw, requests a layout when its window viewport
 * changes, and reports the first draw in which the surface is actually visible.
 */
internal class SurfaceViewportSynchronizer(
  private val owner: ViewGroup,
  private val surfaceView: View,
  private val synchronizeGeometry: (() -> Unit)? = null,
  private val onFirstVisibleDraw: (() -> Unit)? = null,
) : ViewTreeObserver.OnPreDrawListener {
  /**
   * Reset on every restart and stop, so samples never carry across tracking sessions.
   */
  private val tracker = SurfaceViewportChangeTracker()
  /**
   * Buffers reused on each pre-draw or draw pass.
   */
  private val windowLocation = IntArray(2)
  private val globalVisibleRect = Rect()
  /**
   * True while registered as a pre-draw listener; prevents double registration.
   */
  private var viewportTracking = false
  private var geometryOnly = false
  /**
   * True while the draw listener is registered.
   */
  private var warmDrawTracking = false
  /**
   * Never reset, so the callback fires at most once per instance even if start is called again.
   */
  private var firstVisibleDrawDispatched = false
  private var insetLeft = 0
  private var insetTop = 0
  private var insetRight = 0
  private var insetBottom = 0
  private val firstVisibleDrawListener: ViewTreeObserver.OnDrawListener =
    ViewTreeObserver.OnDrawListener {
      if (firstVisibleDrawDispatched || !isSurfaceActuallyVisible()) {
        return@OnDrawListener
      }

      firstVisibleDrawDispatched = true
      onFirstVisibleDraw?.invoke()
      // Removal is posted because ViewTreeObserver rejects removing a draw listener during draw
      // dispatch.
      surfaceView.post {
        val observer = surfaceView.viewTreeObserver
        if (observer.isAlive) {
          observer.removeOnDrawListener(firstVisibleDrawListener)
        }
        warmDrawTracking = false
      }
    }

  fun start() {
    updateInsets(ViewCompat.getRootWindowInsets(owner))
    restartViewportTracking()
    if (onFirstVisibleDraw != null && !warmDrawTracking) {
      warmDrawTracking = true
      surfaceView.viewTreeObserver.addOnDrawListener(firstVisibleDrawListener)
    }
  }

  fun restartViewportTracking() {
    // Clears tracker history even when already registered, without adding a second listener.
    tracker.reset()
    if (viewportTracking) {
      return
    }

    viewportTracking = true
    surfaceView.viewTreeObserver.addOnPreDrawListener(this)
  }

  fun beginGeometryOnlyTracking() {
    geometryOnly = true
    val observer = surfaceView.viewTreeObserver
    // Removing from a dead observer throws, hence the isAlive check.
    if (warmDrawTracking && observer.isAlive) {
      observer.removeOnDrawListener(firstVisibleDrawListener)
    }
    warmDrawTracking = false
    restartViewportTracking()
  }

  fun resumeFullTracking() {
    geometryOnly = false
    restartViewportTracking()
  }

  fun updateInsets(windowInsets: WindowInsetsCompat?) {
    val insetTypes = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
    val insets = windowInsets?.getInsets(insetTypes)
    insetLeft = insets?.left ?: 0
    insetTop = insets?.top ?: 0
    insetRight = insets?.right ?: 0
    insetBottom = insets?.bottom ?: 0
  }

  fun stop() {
    stopViewportTracking()
    val observer = surfaceView.viewTreeObserver
    if (warmDrawTracking && observer.isAlive) {
      observer.removeOnDrawListener(firstVisibleDrawListener)
    }
    warmDrawTracking = false
  }

  private fun stopViewportTracking() {
    if (!viewportTracking) {
      return
    }

    viewportTracking = false
    val observer = surfaceView.viewTreeObserver
    if (observer.isAlive) {
      observer.removeOnPreDrawListener(this)
    }
    tracker.reset()
  }

  override fun onPreDraw(): Boolean {
    if (!viewportTracking) {
      return true
    }
    // Runs on every tracked pre-draw, before the geometry-only and laid-out checks.
    synchronizeGeometry?.invoke()
    if (geometryOnly) {
      return true
    }
    // Position and size are not meaningful before the first layout.
    if (!surfaceView.isLaidOut) {
      return true
    }

    surfaceView.getLocationInWindow(windowLocation)
    when (
      tracker.update(
        windowLocation[0],
        windowLocation[1],
        surfaceView.width,
        surfaceView.height,
        insetLeft,
        insetTop,
        insetRight,
        insetBottom,
        surfaceView.isLayoutRequested,
        isWithinWindowViewport(),
      )
    ) {
      SurfaceViewportDecision.REQUEST_LAYOUT -> surfaceView.requestLayout()
      SurfaceViewportDecision.STOP_TRACKING -> stopViewportTracking()
      SurfaceViewportDecision.NONE -> Unit
    }

    return true
  }

  private fun isWithinWindowViewport(): Boolean {
    val window = owner.rootView
    val windowWidth = window.width
    val windowHeight = window.height
    // An unmeasured root counts as outside the viewport.
    if (windowWidth <= 0 || windowHeight <= 0) {
      return false
    }

    val left = windowLocation[0]
    val top = windowLocation[1]
    // Strict overlap with the inset-trimmed window: with width 1080 and insetRight 0, left=1080 is
    // outside, and so is a 300-wide surface at left=-300.
    return left < windowWidth - insetRight &&
      left + surfaceView.width > insetLeft &&
      top < windowHeight - insetBottom &&
      top + surfaceView.height > insetTop
  }

  /**
   * Needs both views attached, shown and window-visible, and a non-empty on-screen rect;
   * getGlobalVisibleRect returns false when the view is fully clipped.
   */
  private fun isSurfaceActuallyVisible(): Boolean =
    owner.isAttachedToWindow &&
      surfaceView.isAttachedToWindow &&
      owner.isShown &&
      surfaceView.isShown &&
      owner.windowVisibility == View.VISIBLE &&
      surfaceView.windowVisibility == View.VISIBLE &&
      surfaceView.getGlobalVisibleRect(globalVisibleRect) &&
      globalVisibleRect.width() > 0 &&
      globalVisibleRect.height() > 0
}
