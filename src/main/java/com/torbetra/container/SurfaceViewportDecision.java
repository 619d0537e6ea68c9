/*
 * Results of SurfaceViewportChangeTracker.update telling the caller what to do.
 */
package com.torbetra.container;

public enum SurfaceViewportDecision {
  NONE,
  REQUEST_LAYOUT,
  STOP_TRACKING
}
