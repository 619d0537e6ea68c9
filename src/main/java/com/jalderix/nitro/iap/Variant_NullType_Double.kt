/*
 * Wraps either a NullType or a Double in one sealed type; the static create overloads choose First
 * or Second, and match or the OrNull accessors read it back.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | Double".
 */
@DoNotStrip
sealed class Variant_NullType_Double {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType): Variant_NullType_Double()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Double): Variant_NullType_Double()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): Double? = (this as? Second)?.value

  inline fun <R> match(first: (NullType) -> R, second: (Double) -> R): R {
    return when (this) {
      is First -> first(value)
      is Second -> second(value)
    }
  }

  companion object {
    /**
     * JvmStatic lets Java call create on the class directly, and overload resolution by argument
     * type means create(2.5) yields Second(2.5).
     */
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Double = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Double): Variant_NullType_Double = Second(value)
  }
}
