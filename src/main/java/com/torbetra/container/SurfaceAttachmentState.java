/*
 * Attachment stages of a surface; only LAYOUT_READY allows a start.
 */
package com.torbetra.container;

public enum SurfaceAttachmentState {
  DETACHED,
  ATTACHED,
  LAYOUT_READY
}
