/*
 * Holds exactly one of two values, a NullType or an InitConnectionConfig, as a sealed two-case
 * type. The create overloads build a case, and isFirst/isSecond, the OrNull accessors or match
 * read it back.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant 'NullType | InitConnectionConfig'.
 */
@DoNotStrip
sealed class Variant_NullType_InitConnectionConfig {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_InitConnectionConfig()
  @DoNotStrip
  data class Second(@DoNotStrip val value: InitConnectionConfig) : Variant_NullType_InitConnectionConfig()
  
  val isFirst: Boolean get() = this is First
  val isSecond: Boolean get() = this is Second

  /**
   * The wrapped value is non-null, so a null result here means only that the variant is a Second.
   */
  inline fun asFirstOrNull(): NullType? = (this as? First)?.value
  inline fun asSecondOrNull(): InitConnectionConfig? = (this as? Second)?.value
  
  /**
   * The class is sealed with two subclasses, so the when covers every case without an else. Adding
   * a case stops this from compiling until the new case is handled here.
   */
  inline fun <R> match(
    first: (NullType) -> R,
    second: (InitConnectionConfig) -> R
  ): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NullType): Variant_NullType_InitConnectionConfig = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(`value`: InitConnectionConfig): Variant_NullType_InitConnectionConfig = Second(value)
  }
}
