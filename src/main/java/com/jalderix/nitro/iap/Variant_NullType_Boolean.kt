/*
 * Wraps either a NullType or a Boolean in one sealed type that callers construct with create and
 * read with match or the OrNull accessors.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | Boolean".
 */
@DoNotStrip
sealed class Variant_NullType_Boolean {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType): Variant_NullType_Boolean()
  @DoNotStrip
  data class Second(@DoNotStrip val value: Boolean): Variant_NullType_Boolean()

  val isFirst: Boolean
    get() = this is First
  val isSecond: Boolean
    get() = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  /**
   * Returns null for First and the stored flag for Second, so null marks the case rather than
   * false: Second(false) gives false.
   */
  fun asSecondOrNull(): Boolean? = (this as? Second)?.value

  inline fun <R> match(first: (NullType) -> R, second: (Boolean) -> R): R {
    return when (this) {
      is First -> first(value)
      is Second -> second(value)
    }
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Boolean = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: Boolean): Variant_NullType_Boolean = Second(value)
  }
}
