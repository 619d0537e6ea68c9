/*
 * Holds either a NullType (First) or an array of NitroOneTimePurchaseOfferDetail (Second), built
 * through the create overloads and inspected through the is-flags, the OrNull accessors or match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

@DoNotStrip
sealed class Variant_NullType_Array_NitroOneTimePurchaseOfferDetail_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_Array_NitroOneTimePurchaseOfferDetail_()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Array<NitroOneTimePurchaseOfferDetail>) : Variant_NullType_Array_NitroOneTimePurchaseOfferDetail_()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  /**
   * Hands back the same array that Second holds, not a copy, so writes through it change the
   * variant.
   */
  fun asSecondOrNull(): Array<NitroOneTimePurchaseOfferDetail>? = (this as? Second)?.value

  inline fun <R> match(first: (NullType) -> R, second: (Array<NitroOneTimePurchaseOfferDetail>) -> R): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    /**
     * The overload is picked from the argument's static type: a NullType yields First, an array
     * yields Second.
     */
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_NitroOneTimePurchaseOfferDetail_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Array<NitroOneTimePurchaseOfferDetail>): Variant_NullType_Array_NitroOneTimePurchaseOfferDetail_ = Second(value)
  }
}
