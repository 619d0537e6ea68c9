/*
 * Watches a surface's window position, size and insets across repeated update calls and tells the
 * caller when to request a layout and when to stop tracking. The first call, or any size or inset
 * change, marks a sync as pending. A position change also marks a pending sync and clears
 * progress, but returns NONE until the position holds still. A pending sync becomes REQUEST_LAYOUT
 * once the view is attached and React is not laying out. After that, two further calls made
 * without layout in progress yield STOP_TRACKING.
 */
package com.torbetra.container;

public final class SurfaceViewportChangeTracker {

  private static final int REQUIRED_STABLE_FRAMES = 2;

  private boolean hasPrevious;
  private int previousWindowX;
  private int previousWindowY;
  private int previousWidth;
  private int previousHeight;
  private int previousInsetLeft;
  private int previousInsetTop;
  private int previousInsetRight;
  private int previousInsetBottom;
  private boolean pendingViewportSync;
  private boolean awaitingLayoutCompletion;
  private int settledFrames;

  public SurfaceViewportDecision update(
    int windowX,
    int windowY,
    int width,
    int height,
    int insetLeft,
    int insetTop,
    int insetRight,
    int insetBottom,
    boolean isReactLayoutInProgress,
    boolean isAttachedToWindow
  ) {
    // Zero or negative sizes are ignored without being recorded, so they never count as a change.
    if (width <= 0 || height <= 0) {
      return SurfaceViewportDecision.NONE;
    }

    boolean hadPrevious = hasPrevious;
    boolean positionChanged = hadPrevious &&
      (previousWindowX != windowX || previousWindowY != windowY);
    boolean changed = hadPrevious &&
      (previousWidth != width ||
        previousHeight != height ||
        previousInsetLeft != insetLeft ||
        previousInsetTop != insetTop ||
        previousInsetRight != insetRight ||
        previousInsetBottom != insetBottom);
    hasPrevious = true;
    previousWindowX = windowX;
    previousWindowY = windowY;
    previousWidth = width;
    previousHeight = height;
    previousInsetLeft = insetLeft;
    previousInsetTop = insetTop;
    previousInsetRight = insetRight;
    previousInsetBottom = insetBottom;

    if (!hadPrevious || changed) {
      pendingViewportSync = true;
      awaitingLayoutCompletion = false;
      settledFrames = 0;
    }

    // While the surface is still moving, wait for it to settle before requesting layout.
    if (positionChanged) {
      pendingViewportSync = true;
      awaitingLayoutCompletion = false;
      settledFrames = 0;
      return SurfaceViewportDecision.NONE;
    }

    if (pendingViewportSync && !isReactLayoutInProgress && isAttachedToWindow) {
      pendingViewportSync = false;
      awaitingLayoutCompletion = true;
      settledFrames = 0;
      return SurfaceViewportDecision.REQUEST_LAYOUT;
    }

    // Calls made while a layout is in progress neither count nor reset the counter. For example,
    // after REQUEST_LAYOUT, idle calls make settledFrames 1 (NONE) and then 2 (STOP_TRACKING).
    if (awaitingLayoutCompletion && !isReactLayoutInProgress) {
      settledFrames++;
      if (settledFrames >= REQUIRED_STABLE_FRAMES) {
        awaitingLayoutCompletion = false;
        settledFrames = 0;
        return SurfaceViewportDecision.STOP_TRACKING;
      }
    }
    return SurfaceViewportDecision.NONE;
  }

  /**
   * Keeps the stored geometry, but clearing hasPrevious makes the next update act as the first one
   * and request a sync.
   */
  public void reset() {
    hasPrevious = false;
    pendingViewportSync = false;
    awaitingLayoutCompletion = false;
    settledFrames = 0;
  }
}
