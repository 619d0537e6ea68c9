/*
 * Holds either a NullType (First) or an array of AndroidSubscriptionOfferInput (Second), built
 * through the create overloads and read back through the is-flags, the OrNull accessors or match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

@DoNotStrip
sealed class Variant_NullType_Array_AndroidSubscriptionOfferInput_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_Array_AndroidSubscriptionOfferInput_()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Array<AndroidSubscriptionOfferInput>) : Variant_NullType_Array_AndroidSubscriptionOfferInput_()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): Array<AndroidSubscriptionOfferInput>? = (this as? Second)?.value

  /**
   * Needs no else branch because the class is sealed, and the inlined lambdas run in the caller.
   */
  inline fun <R> match(first: (NullType) -> R, second: (Array<AndroidSubscriptionOfferInput>) -> R): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_AndroidSubscriptionOfferInput_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Array<AndroidSubscriptionOfferInput>): Variant_NullType_Array_AndroidSubscriptionOfferInput_ = Second(value)
  }
}
