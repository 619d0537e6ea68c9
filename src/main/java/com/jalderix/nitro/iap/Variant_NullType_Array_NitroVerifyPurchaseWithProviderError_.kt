/*
 * Holds exactly one of two cases, a NullType or an array of NitroVerifyPurchaseWithProviderError,
 * as a sealed pair of data classes. Callers build one through the static create overloads, then
 * test it with isFirst or isSecond, read the payload with the OrNull accessors, or branch with
 * match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | NitroVerifyPurchaseWithProviderError[]".
 */
@DoNotStrip
sealed class Variant_NullType_Array_NitroVerifyPurchaseWithProviderError_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType): Variant_NullType_Array_NitroVerifyPurchaseWithProviderError_()
  /**
   * Data-class equality compares this array by reference, so two Second values whose arrays hold
   * equal contents are still unequal unless they share one array.
   */
  @DoNotStrip
  data class Second(@DoNotStrip val value: Array<NitroVerifyPurchaseWithProviderError>): Variant_NullType_Array_NitroVerifyPurchaseWithProviderError_()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): Array<NitroVerifyPurchaseWithProviderError>? = (this as? Second)?.value

  inline fun <R> match(first: (NullType) -> R, second: (Array<NitroVerifyPurchaseWithProviderError>) -> R): R {
    return when (this) {
      is First -> first(value)
      is Second -> second(value)
    }
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_NitroVerifyPurchaseWithProviderError_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Array<NitroVerifyPurchaseWithProviderError>): Variant_NullType_Array_NitroVerifyPurchaseWithProviderError_ = Second(value)
  }
}
