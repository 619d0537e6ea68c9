/*
 * Holds either a NullType (First) or an array of NitroSubscriptionStatus (Second), built through
 * the create overloads and read back through the is-flags, the OrNull accessors or match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

@DoNotStrip
sealed class Variant_NullType_Array_NitroSubscriptionStatus_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_Array_NitroSubscriptionStatus_()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Array<NitroSubscriptionStatus>) : Variant_NullType_Array_NitroSubscriptionStatus_()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  /**
   * Returns null for Second, and asSecondOrNull returns null for First.
   */
  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): Array<NitroSubscriptionStatus>? = (this as? Second)?.value

  inline fun <R> match(first: (NullType) -> R, second: (Array<NitroSubscriptionStatus>) -> R): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_NitroSubscriptionStatus_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Array<NitroSubscriptionStatus>): Variant_NullType_Array_NitroSubscriptionStatus_ = Second(value)
  }
}
