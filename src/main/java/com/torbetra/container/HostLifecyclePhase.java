/*
 * Constants naming three host lifecycle phases.
 */
package com.torbetra.container;

public enum HostLifecyclePhase {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED
}
