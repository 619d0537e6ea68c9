/*
 * Wraps either a NullType or a NitroAvailablePurchasesAndroidOptions in a sealed class with
 * exactly two cases, First and Second. Values enter through the companion create overloads and
 * leave through isFirst/isSecond, the nullable accessors or match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant 'NullType | NitroAvailablePurchasesAndroidOptions'.
 */
@DoNotStrip
sealed class Variant_NullType_NitroAvailablePurchasesAndroidOptions {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_NitroAvailablePurchasesAndroidOptions()
  @DoNotStrip
  data class Second(@DoNotStrip val value: NitroAvailablePurchasesAndroidOptions) : Variant_NullType_NitroAvailablePurchasesAndroidOptions()
  
  val isFirst: Boolean get() = this is First
  val isSecond: Boolean get() = this is Second

  inline fun asFirstOrNull(): NullType? = (this as? First)?.value
  inline fun asSecondOrNull(): NitroAvailablePurchasesAndroidOptions? = (this as? Second)?.value
  
  /**
   * Because match is inline, both lambdas are inlined at the call site and may return from the
   * enclosing function.
   */
  inline fun <R> match(
    first: (NullType) -> R,
    second: (NitroAvailablePurchasesAndroidOptions) -> R
  ): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NullType): Variant_NullType_NitroAvailablePurchasesAndroidOptions = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NitroAvailablePurchasesAndroidOptions): Variant_NullType_NitroAvailablePurchasesAndroidOptions = Second(value)
  }
}
