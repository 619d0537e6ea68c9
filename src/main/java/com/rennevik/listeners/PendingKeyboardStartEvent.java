/*
 * Immutable value object holding a keyboard height, a progress value, a duration and a target,
 * with value-based equality. equals compares the doubles with Double.compare, so two NaN heights
 * count as equal while 0.0 and -0.0 do not, and hashCode mixes the same four fields with the
 * factor 31 so that equal objects hash alike.
 */
package com.rennevik.listeners;

final class PendingKeyboardStartEvent {
  private final double keyboardHeight;
  private final double progress;
  private final int duration;
  private final int target;

  public PendingKeyboardStartEvent(double keyboardHeight, double progress, int duration, int target) {
    this.keyboardHeight = keyboardHeight;
    this.progress = progress;
    this.duration = duration;
    this.target = target;
  }

  public final double getKeyboardHeight() {
    return this.keyboardHeight;
  }

  public final double getProgress() {
    return this.progress;
  }

  public final int getDuration() {
    return this.duration;
  }

  public final int getTarget() {
    return this.target;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PendingKeyboardStartEvent)) {
      return false;
    } else {
      PendingKeyboardStartEvent that = (PendingKeyboardStartEvent) other;
      // Double.compare rather than == keeps equals consistent with Double.hashCode, which is built
      // from the value's bit pattern.
      if (Double.compare(this.keyboardHeight, that.keyboardHeight) != 0) return false;
      if (Double.compare(this.progress, that.progress) != 0) return false;
      if (this.duration != that.duration) return false;
      return this.target == that.target;
    }
  }

  @Override
  public int hashCode() {
    int result = Double.hashCode(this.keyboardHeight);
    result = result * 31 + Double.hashCode(this.progress);
    result = result * 31 + Integer.hashCode(this.duration);
    result = result * 31 + Integer.hashCode(this.target);
    return result;
  }

  @Override
  public String toString() {
    return "PendingKeyboardStartEvent(keyboardHeight=" + this.keyboardHeight + ", progress=" + this.progress + ", duration=" + this.duration + ", target=" + this.target + ")";
  }
}
