/*
 * Holds either a NullType or a string-to-string map behind one sealed type. The two create
 * overloads choose the case from the argument's static type, and match or the accessors unwrap it.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant 'NullType | Map<string, string>'.
 */
@DoNotStrip
sealed class Variant_NullType_Map_String__String_ {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_Map_String__String_()
  /**
   * As a data class, Second compares its map with the map's own equals, and a First never equals a
   * Second.
   */
  @DoNotStrip
  data class Second(@DoNotStrip val value: Map<String, String>) : Variant_NullType_Map_String__String_()
  
  val isFirst: Boolean get() = this is First
  val isSecond: Boolean get() = this is Second

  inline fun asFirstOrNull(): NullType? = (this as? First)?.value
  inline fun asSecondOrNull(): Map<String, String>? = (this as? Second)?.value
  
  inline fun <R> match(
    first: (NullType) -> R,
    second: (Map<String, String>) -> R
  ): R = when (this) {
    is First -> first(this.value)
    is Second -> second(this.value)
  }

  companion object {
    @DoNotStrip
    @JvmStatic
    fun create(`value`: NullType): Variant_NullType_Map_String__String_ = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(`value`: Map<String, String>): Variant_NullType_Map_String__String_ = Second(value)
  }
}
