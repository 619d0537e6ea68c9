/*
 * Carries either a NullType or a NitroAvailablePurchasesIosOptions as one sealed value with two
 * cases. Companion create builds it, and match, the is-checks or the OrNull accessors take it
 * apart.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant 'NullType | NitroAvailablePurchasesIosOptions'.
 */
@DoNotStrip
sealed class Variant_NullType_NitroAvailablePurchasesIosOptions {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_NitroAvailablePurchasesIosOptions()
  @DoNotStrip
  data class Second(@DoNotStrip val value: NitroAvailablePurchasesIosOptions) : Variant_NullType_NitroAvailablePurchasesIosOptions()
  
  val isFirst: Boolean get() = this is First
  val isSecond: Boolean get() = this is Second

  inline fun asFirstOrNull(): NullType? = (this as? First)?.value
  /**
   * A Second yields its options and a First yields null, since value is non-null in both cases.
   */
  inline fun asSecondOrNull(): NitroAvailablePurchasesIosOptions? = (this as? Second)?.value
  
  inline fun <R> match(
    first: (NullType) -> R,
    second: (NitroAvailablePurchasesIosOptions) -> R
  ): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  /**
   * Both overloads share the name create, and Kotlin resolves between them by argument type, so
   * passing a NullType always yields First.
   */
  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NullType): Variant_NullType_NitroAvailablePurchasesIosOptions = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NitroAvailablePurchasesIosOptions): Variant_NullType_NitroAvailablePurchasesIosOptions = Second(value)
  }
}
