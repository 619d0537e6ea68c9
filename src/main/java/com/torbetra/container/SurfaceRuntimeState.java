/*
 * Runtime stages of a surface session, advanced by SurfaceSessionStateMachine.
 */
package com.torbetra.container;

public enum SurfaceRuntimeState {
  CREATED,
  STARTING,
  STARTED,
  CLOSING,
  CLOSED
}
