/*
 * Constants naming host lifecycle actions, NONE among them.
 */
package com.torbetra.container;

public enum HostLifecycleAction {
  NONE,
  RESUME,
  PAUSE,
  DESTROY
}
