/*
 * Carries either a NullType or an array of strings; the static create overloads pick the case by
 * argument type, and match or the OrNull accessors read it back.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | String[]".
 */
@DoNotStrip
sealed class Variant_NullType_Array_String_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType): Variant_NullType_Array_String_()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Array<String>): Variant_NullType_Array_String_()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): Array<String>? = (this as? Second)?.value

  /**
   * The when needs no else branch because the class is sealed, and adding a third subclass makes
   * this fail to compile until it is handled.
   */
  inline fun <R> match(first: (NullType) -> R, second: (Array<String>) -> R): R {
    return when (this) {
      is First -> first(value)
      is Second -> second(value)
    }
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_String_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Array<String>): Variant_NullType_Array_String_ = Second(value)
  }
}
